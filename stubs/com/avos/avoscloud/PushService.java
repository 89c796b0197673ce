// Stand-in for the cloud messaging SDK, which no registry here serves: push settings and the channels that the
// current installation subscribes.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

public class PushService {
    static Class<? extends Activity> defaultCallback;
    static String defaultChannelId;

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        defaultCallback = cls;
    }

    public static void setDefaultChannelId(Context context, String channelId) {
        defaultChannelId = channelId;
    }

    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        if (!AVInstallation.getCurrentInstallation().channels.contains(channel)) {
            AVInstallation.getCurrentInstallation().channels.add(channel);
        }
    }

    public static void unsubscribe(Context context, String channel) {
        AVInstallation.getCurrentInstallation().channels.remove(channel);
    }
}
