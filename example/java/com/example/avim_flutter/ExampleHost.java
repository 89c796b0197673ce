package com.example.avim_flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example host does the Flutter host's part and no more. It registers the plugin, sends each
 * line of the calls file named by the system property "calls" on the channel "avim_flutter", and
 * prints the reply and the events that the plugin sends to Dart. A line is a method name and
 * optional JSON arguments; "#" starts a comment. "$key" in a line stands for the value of that key
 * in the latest reply that had one (the first item of a list), since the cloud makes the ids.
 * init, onReceiverCustomPush, onPushLaunch and onClickPush are the app's static calls instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** The Flutter host: a registrar over an activity, and the messenger that keeps the events for Dart. */
    public static class Host implements PluginRegistry.Registrar, BinaryMessenger {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<MethodCall> events = new ArrayList<>();
        MethodChannel.MethodCallHandler handler;

        Host() {
            AvimFlutterPlugin.registerWith(this);
        }

        public Context context() {
            return activity;
        }

        public Activity activity() {
            return activity;
        }

        public BinaryMessenger messenger() {
            return this;
        }

        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if ("avim_flutter".equals(channel)) {
                this.handler = handler;
            }
        }

        public void send(String channel, MethodCall call) {
            events.add(call);
        }

        /** Sends a call as Dart does, runs the main looper's tasks of the next second, and gives the reply. */
        Object call(String method, Map<String, Object> arguments) {
            final Object[] reply = {"(no reply)"};
            handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
                public void success(Object result) {
                    reply[0] = result;
                }

                public void notImplemented() {
                    reply[0] = "notImplemented";
                }
            });
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
            return reply[0];
        }
    }

    static Intent pushIntent(JSONObject json) {
        Intent intent = new Intent();
        if (json != null) {
            intent.putExtra("com.avoscloud.Data", json.toString());
        }
        return intent;
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();
        Map<String, Object> values = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            for (Map.Entry<String, Object> value : values.entrySet()) {
                line = line.replace("$" + value.getKey(), String.valueOf(value.getValue()));
            }
            String[] parts = line.split(" ", 2);
            String method = parts[0];
            JSONObject json = parts.length > 1 ? new JSONObject(parts[1]) : null;
            Object reply = "(app call)";
            if (method.equals("init")) {
                AvimFlutterPlugin.init(host.activity, json.getString("appid"), json.getString("appkey"));
            } else if (method.equals("onReceiverCustomPush")) {
                AvimFlutterPlugin.onReceiverCustomPush(json);
            } else if (method.equals("onPushLaunch")) {
                AvimFlutterPlugin.onPushLaunch(pushIntent(json));
            } else if (method.equals("onClickPush")) {
                AvimFlutterPlugin.onClickPush(pushIntent(json));
            } else {
                reply = host.call(method, json == null ? null : AvimFlutterPlugin.jsonToMap(json));
            }
            System.out.println("> " + line + "\n  reply: " + reply);
            for (MethodCall event : host.events) {
                System.out.println("  event: " + event.method + " " + event.arguments);
            }
            host.events.clear();
            Object first = reply instanceof List && !((List) reply).isEmpty() ? ((List) reply).get(0) : reply;
            if (first instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) first).entrySet()) {
                    if (entry.getValue() instanceof String || entry.getValue() instanceof Number) {
                        values.put((String) entry.getKey(), entry.getValue());
                    }
                }
            }
        }
    }
}
