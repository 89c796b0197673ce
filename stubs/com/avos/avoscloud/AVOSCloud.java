// Stand-in for the cloud messaging SDK, which no registry here serves: records the app that the cloud serves.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {
    static String applicationId;
    static String clientKey;

    public static void initialize(Context context, String appId, String appKey) {
        applicationId = appId;
        clientKey = appKey;
    }

    /** The error that a call to the cloud meets before initialize, or null after it. */
    public static AVException notInitialized() {
        return applicationId == null ? new AVException("AVOSCloud.initialize has not been called") : null;
    }
}
