// Stand-in for the Flutter engine's PluginRegistry: the host that loads the plugin is not served here.
package io.flutter.plugin.common;

import android.app.Activity;
import android.content.Context;

public interface PluginRegistry {
    interface Registrar {
        Context context();

        Activity activity();

        BinaryMessenger messenger();
    }
}
