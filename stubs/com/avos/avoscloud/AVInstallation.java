// Stand-in for the cloud messaging SDK, which no registry here serves: this device's installation in the cloud.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AVInstallation {
    private static final AVInstallation CURRENT = new AVInstallation();
    final List<String> channels = new ArrayList<>();
    private String objectId;

    public static AVInstallation getCurrentInstallation() {
        return CURRENT;
    }

    public String getObjectId() {
        return objectId;
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /** The first save gives the installation its objectId. */
    public void saveInBackground(SaveCallback callback) {
        AVException e = AVOSCloud.notInitialized();
        if (e == null && objectId == null) {
            objectId = UUID.randomUUID().toString();
        }
        if (callback != null) {
            callback.done(e);
        }
    }
}
