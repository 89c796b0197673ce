// Stand-in for the Flutter engine's BinaryMessenger: the transport between a channel and Dart,
// implemented by the host that loads the plugin.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Takes the handler of the calls that Dart makes on the named channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Delivers a call from the plugin to Dart on the named channel. */
    void send(String channel, MethodCall call);
}
