// Stand-in for the cloud messaging SDK, which no registry here serves. The phone maker's push service is not on this
// machine: registering only keeps the arguments.
package com.avos.avoscloud;

import android.content.Context;

public class AVMixPushManager {
    static String xiaomiAppId;
    static String xiaomiAppKey;
    static String xiaomiProfile;

    public static void registerXiaomiPush(Context context, String appId, String appKey, String profile) {
        xiaomiAppId = appId;
        xiaomiAppKey = appKey;
        xiaomiProfile = profile;
    }
}
