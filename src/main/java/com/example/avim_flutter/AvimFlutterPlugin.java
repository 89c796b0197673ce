/*
 * Bridges a Flutter method channel named "avim_flutter" to the AVOSCloud instant-messaging and
 * push SDK on Android. registerWith stores the context, activity and channel in static fields and
 * installs one instance as the call handler. onMethodCall then routes each method name to a
 * helper, which usually looks up a conversation by objectId through the client stored by
 * openClient, calls the SDK asynchronously and answers the Flutter Result from the SDK callback.
 * Failures are reported through result.success with null or a message string; result.error is
 * never called. Incoming text messages, conversation events and push intents flow the other way
 * through channel.invokeMethod, with JSON payloads turned into maps and lists the channel codec
 * can carry.
 */
package com.example.avim_flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVMixPushManager;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMConversationEventHandler;
import com.avos.avoscloud.im.v2.AVIMConversationsQuery;
import com.avos.avoscloud.im.v2.AVIMException;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.AVIMMessageManager;
import com.avos.avoscloud.im.v2.AVIMMessageOption;
import com.avos.avoscloud.im.v2.AVIMTypedMessage;
import com.avos.avoscloud.im.v2.AVIMTypedMessageHandler;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class AvimFlutterPlugin implements MethodChannel.MethodCallHandler {
    /**
     * Set by registerWith and read by the initialize branch, so registerWith must run before
     * initialize is called.
     */
    static Context context;
    static Activity activity;
    /**
     * Null until openClient succeeds. closeClient, createConversation and getConversations check
     * for null; the other helpers call it directly, so openClient must have succeeded before they
     * run.
     */
    AVIMClient client;
    public static MethodChannel channel;
    /**
     * Set by openClient and used by closeClient as the name of a push channel to unsubscribe from.
     */
    String loginUsername = "";
    /**
     * Makes the SDK and push setup in initialize run once per plugin instance; later calls only
     * return the stored installation objectId.
     */
    boolean isInitialize = false;
    public static AvimFlutterPlugin instance;
    /**
     * Static entry point that initializes the SDK with the application context, for use without
     * the channel; it does no push setup.
     */
    public static void init(Context context, String appid, String appkey) {
        AVOSCloud.initialize(context.getApplicationContext(),appid,appkey);
    }
    /**
     * Creates the channel and a single handler instance. The static channel field is also what the
     * push hooks and the event listeners use to call into Dart.
     */
    public static void registerWith(final PluginRegistry.Registrar registrar) {
        context = registrar.context();
        activity = registrar.activity();
        channel = new MethodChannel(registrar.messenger(), "avim_flutter");
        instance = new AvimFlutterPlugin();
        channel.setMethodCallHandler(instance);
        instance.channel = channel;
    }

    /**
     * Dispatches on call.method by exact string match; any name not listed is answered with
     * notImplemented.
     */
    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {

        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("initialize")) {
            if(!isInitialize){
                // The app id and key come from the call arguments "appid" and "appkey".
                AVOSCloud.initialize(context.getApplicationContext(), call.argument("appid"), call.argument("appkey"));
                AVMixPushManager.registerXiaomiPush(context, "YOUR_XIAOMI_APP_ID", "YOUR_XIAOMI_APP_KEY", "xiaomi");
                // Turns on unread-notification mode so that unread counts reach the conversation
                // event handler below.
                AVIMClient.setUnreadNotificationEnabled(true);
                // Pushes default to opening the host activity's class, on a notification channel
                // id equal to the package name.
                PushService.setDefaultPushCallback(context, activity.getClass());
                PushService.setDefaultChannelId(context, context.getPackageName());
                // The "public" subscription made here is removed again by closeClient.
                PushService.subscribe(context, "public", activity.getClass());
                // Save the current installation and return its objectId
                AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
                    @Override
                    public void done(AVException e) {
                        if (null != e) {
                            e.printStackTrace();
                            // A failed save still answers with success, but with null in place of
                            // the objectId.
                            result.success(null);

                        } else {
                            Log.e("test", "绑定设备成功");
                            result.success(AVInstallation.getCurrentInstallation().getObjectId());
                        }
                    }
                });
                // The flag flips as soon as the save is started, not when it finishes, so a second
                // initialize call never repeats the setup.
                isInitialize = !isInitialize;
            }else{
                // A repeat call answers at once with the current installation's objectId and does
                // not save again.
                result.success(AVInstallation.getCurrentInstallation().getObjectId());
            }

        } else if (call.method.equals("openClient")) {
            openClient(call, result);
        } else if (call.method.equals("closeClient")) {
            closeClient(call, result);
        } else if (call.method.equals("createConversation")) {
            createConversation(call, result);
        } else if (call.method.equals("sendMessage")) {
            sendMessage(call, result);
        } else if (call.method.equals("conversationRead")) {
            conversationRead(call, result);
        } else if (call.method.equals("getConversationById")) {
            getConversationById(call, result);
        } else if (call.method.equals("conversationMute")) {
            conversationMute(call, result);
        } else if (call.method.equals("conversationUnMute")) {
            conversationUnMute(call, result);
        } else if (call.method.equals("setConversationName")) {
            setConversationName(call, result);
        } else if (call.method.equals("setConversationAttr")) {
            setConversationAttr(call, result);
        } else if (call.method.equals("getConversations")) {
            getConversations(call, result);
        } else if (call.method.equals("getHistoryMessage")) {
            getHistoryMessage(call, result);
        } else {
            result.notImplemented();
        }
    }

    /**
     * This sends a message to the conversation whose objectId is given. It replies "" on success
     * and the SDK error message on send failure. If the lookup fails or finds nothing, or the type
     * is not text, it replies with a fixed text.
     */
    private void sendMessage(final MethodCall call, final MethodChannel.Result result) {

        // One option object is made per call and only used when a text message is actually sent.
        AVIMConversationsQuery query = client.getConversationsQuery();
        final AVIMMessageOption option = new AVIMMessageOption();
        query.whereEqualTo("objectId", (String) call.argument("conversationid"));
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (null == e && null != list && !list.isEmpty()) {
                    final AVIMConversation conversation = list.get(0);
                    // Only "textMessage" is handled. Any other messageType finds the conversation,
                    // sends nothing and gets the fixed text.
                    if ("textMessage".equals(call.argument("messageType"))) {
                        final AVIMTextMessage textMessage = new AVIMTextMessage();
                        // The message is marked as sending before it is handed to the SDK.
                        textMessage.setMessageStatus(AVIMMessage.AVIMMessageStatus.AVIMMessageStatusSending);
                        textMessage.setText(call.argument("text"));
                        // Receipt is set on the option for every text message sent through this
                        // path.
                        option.setReceipt(true);
                        if (null != call.argument("attrs")) {
                            // Attributes are attached only when the caller passed "attrs";
                            // otherwise the message carries none.
                            textMessage.setAttrs(call.argument("attrs"));
                        }
                        conversation.sendMessage(textMessage, option, new AVIMConversationCallback() {
                            @Override
                            public void done(AVIMException e) {
                                if (null != e) {
                                    result.success(e.getMessage());
                                    e.printStackTrace();
                                } else {
                                    result.success("");
                                }
                            }
                        });

                    } else {
                        result.success("发送文本消息失败");
                    }
                } else {
                    result.success("发送文本消息失败");
                }
            }
        });
    }

    /**
     * Creates a conversation whose only listed member is the "username" argument, with an optional
     * "name" and the caller's attrs. It answers with the conversation map from JsonUtils, or null
     * when there is no client or after repeated failures.
     */
    private void createConversation(final MethodCall call, final MethodChannel.Result result) {
        Log.e("test", "createConversation");
        if (null == this.client) {
            Log.e("test", "client==null");

            result.success(null);
        } else {
            // A missing "name" argument leaves the name null for the SDK call.
            String conversationName = null;
            if (null != call.argument("name")) {
                conversationName = call.argument("name");
            }
            Map<String, Object> map = new HashMap<>();
            // The attributes go under the key "customAttrs", as setConversationAttr writes them.
            map.put("customAttrs", call.argument("attrs"));
            // The two boolean flags are passed as false and true to the SDK's transient and unique
            // options.
            this.client.createConversation(Arrays.asList((String) call.argument("username")), conversationName, map, false, true, new AVIMConversationCreatedCallback() {
                @Override
                public void done(AVIMConversation avimConversation, AVIMException e) {
                    if (null != e) {
                        // errorCount counts failures in a row. Example: first failure makes it 1
                        // and retries after 100 ms, the second makes it 2 and retries, the third
                        // makes it 3, which is over 2, so it resets to 0 and answers null; at most
                        // three attempts in total. Each retry reuses the same call and result.
                        errorCount++;
                        if (errorCount > 2) {
                            errorCount = 0;
                            result.success(null);
                        } else {
                            // Retry shortly after a failure
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    createConversation(call, result);
                                }
                            }, 100);

                        }

                    } else {
                        // Resetting on success lets the next createConversation start its failure
                        // count from zero.
                        errorCount = 0;
                        result.success(JsonUtils.AVIMConversationToJson(avimConversation));
                    }
                }
            });
        }
    }

    /**
     * Gets the SDK client for the "username" argument and opens it. Only on success are the client
     * and username stored and the listeners installed; the reply is "" on success or the SDK error
     * message.
     */
    private void openClient(final MethodCall call, final MethodChannel.Result result) {

        AVIMClient client = AVIMClient.getInstance(call.argument("username"));
        client.open(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (null == e) {
                    AvimFlutterPlugin.this.client = avimClient;
                    loginUsername = call.argument("username");
                    // Installed after a successful open so events are routed only once a client
                    // exists.
                    setMessageReceiverListener();
                    result.success("");
                } else {
                    e.printStackTrace();
                    result.success(e.getMessage());

                }
            }
        });
    }

    /**
     * This closes the open client. It replies "" on success, the error message on failure, and null
     * when no client was opened.
     */
    private void closeClient(final MethodCall call, final MethodChannel.Result result) {
        if (client == null) {
            result.success(null);
            return;
        }
        client.close(new AVIMClientCallback() {
            @Override
            public void done(AVIMClient avimClient, AVIMException e) {
                if (e == null) {
                    // The reply is sent before unsubscribing, so Dart sees success even though the
                    // push cleanup is still under way.
                    result.success("");
                    PushService.unsubscribe(context, loginUsername);
                    PushService.unsubscribe(context, "public");
                    // Saving the installation after both unsubscribes sends the changed channel
                    // subscriptions to the server.
                    AVInstallation.getCurrentInstallation().saveInBackground();
                } else {
                    result.success(e.getMessage());
                }
            }
        });
    }

    /**
     * This looks up the conversation by objectId and marks it read. It replies "" once marked, and
     * null if the conversation is not found.
     */
    private void conversationRead(MethodCall call, final MethodChannel.Result result) {
        AVIMConversationsQuery query = client.getConversationsQuery();
        query.whereEqualTo("objectId", (String) call.argument("conversationid"));
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (null == e && null != list && !list.isEmpty()) {
                    AVIMConversation conversation = list.get(0);
                    // read() takes no callback here, so "" is answered right after the call,
                    // without waiting for the server.
                    conversation.read();
                    result.success("");
                } else {
                    result.success(null);
                }
            }
        });
    }

    /**
     * Looks up the conversation by the "conversationid" argument and answers with its map from
     * JsonUtils, or null when the lookup fails or finds nothing.
     */
    private void getConversationById(final MethodCall call, final MethodChannel.Result result) {
        AVIMConversationsQuery query = client.getConversationsQuery();
        query.whereEqualTo("objectId", (String) call.argument("conversationid"));
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (null == e && null != list && !list.isEmpty()) {
                    AVIMConversation conversation = list.get(0);
                    result.success(JsonUtils.AVIMConversationToJson(conversation));
                } else {
                    result.success(null);
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Finds the conversation, then mutes it. The reply is "" once the SDK confirms, the error
     * message if muting fails, and null if the conversation is not found.
     */
    private void conversationMute(MethodCall call, final MethodChannel.Result result) {
        AVIMConversationsQuery query = client.getConversationsQuery();
        query.whereEqualTo("objectId", (String) call.argument("conversationid"));
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (null == e && null != list && !list.isEmpty()) {
                    AVIMConversation conversation = list.get(0);
                    conversation.mute(new AVIMConversationCallback() {
                        @Override
                        public void done(AVIMException e) {
                            if (e == null) {
                                result.success("");
                            } else {
                                result.success(e.getMessage());
                            }
                        }
                    });
                } else {
                    result.success(null);
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The same as conversationMute, but calls unmute; answers "", the error message or null in the
     * same cases.
     */
    private void conversationUnMute(MethodCall call, final MethodChannel.Result result) {
        AVIMConversationsQuery query = client.getConversationsQuery();
        query.whereEqualTo("objectId", (String) call.argument("conversationid"));
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (null == e && null != list && !list.isEmpty()) {
                    AVIMConversation conversation = list.get(0);
                    conversation.unmute(new AVIMConversationCallback() {
                        @Override
                        public void done(AVIMException e) {
                            if (e == null) {
                                result.success("");
                            } else {
                                result.success(e.getMessage());
                            }
                        }
                    });
                } else {
                    result.success(null);
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sets the "name" argument on the found conversation locally, then updateInfoInBackground
     * sends it to the server. Unlike mute, a failed lookup answers with a fixed failure text
     * instead of null.
     */
    private void setConversationName(final MethodCall call, final MethodChannel.Result result) {
        AVIMConversationsQuery query = client.getConversationsQuery();
        query.whereEqualTo("objectId", (String) call.argument("conversationid"));
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (null == e && null != list && !list.isEmpty()) {
                    AVIMConversation conversation = list.get(0);
                    conversation.setName(call.argument("name"));
                    conversation.updateInfoInBackground(new AVIMConversationCallback() {
                        @Override
                        public void done(AVIMException e) {
                            if (e == null) {
                                result.success("");
                            } else {
                                result.success(e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    result.success("获取会话失败，修改失败");
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Wraps the "attrs" argument in a map under the key customAttrs, the same shape
     * createConversation uses, sets it on the found conversation and saves it with
     * updateInfoInBackground.
     */
    private void setConversationAttr(final MethodCall call, final MethodChannel.Result result) {
        AVIMConversationsQuery query = client.getConversationsQuery();
        query.whereEqualTo("objectId", (String) call.argument("conversationid"));
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (null == e && null != list && !list.isEmpty()) {
                    AVIMConversation conversation = list.get(0);
                    Map<String, Object> map = new HashMap<>();
                    map.put("customAttrs", call.argument("attrs"));
                    conversation.setAttributes(map);
                    conversation.updateInfoInBackground(new AVIMConversationCallback() {
                        @Override
                        public void done(AVIMException e) {
                            if (e == null) {
                                result.success("");
                            } else {
                                // An empty error message is replaced by a fixed text, so a failure
                                // is never answered with "", which callers read as success.
                                if (!TextUtils.isEmpty(e.getMessage())) {
                                    result.success(e.getMessage());
                                } else {
                                    result.success("设置自定义属性失败");
                                }
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    result.success("获取会话失败，设置自定义属性失败");
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Pages through the client's conversations. Missing "limit" and "skip" default to 10 and 0;
     * for example limit 20 with skip 40 gives the third page of 20. The reply is a list of
     * conversation maps, or null when there is no client or the query fails.
     */
    private void getConversations(final MethodCall call, final MethodChannel.Result result) {

        if (client == null) {
            result.success(null);
            return;
        }
        AVIMConversationsQuery conversationsQuery = client.getConversationsQuery();
        if (call.argument("limit") != null) {
            conversationsQuery.setLimit(call.argument("limit"));
        } else {
            conversationsQuery.setLimit(10);
        }
        if (call.argument("skip") != null) {
            conversationsQuery.setSkip(call.argument("skip"));
        } else {
            conversationsQuery.setSkip(0);
        }
        // Goes to the network first and falls back to the local cache when the network request
        // fails.
        conversationsQuery.setQueryPolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
        // Asks the query to refresh each conversation's last message, so the maps built below
        // carry it.
        conversationsQuery.setWithLastMessagesRefreshed(true);
        conversationsQuery.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (e == null) {
                    List<HashMap> hashMapList = new ArrayList<>();
                    for (AVIMConversation conversation : list) {
                        hashMapList.add(JsonUtils.AVIMConversationToJson(conversation));
                    }
                    result.success(hashMapList);
                } else {
                    e.printStackTrace();
                    result.success(null);
                }
            }
        });


    }

    /**
     * Finds the conversation by "conversationid", then queries its messages with the "messageId",
     * "timestamp" and "limit" arguments. The reply is a list of message maps from JsonUtils, or
     * null if either the conversation lookup or the message query fails.
     */
    private void getHistoryMessage(final MethodCall call, final MethodChannel.Result result) {
        AVIMConversationsQuery query = client.getConversationsQuery();
        query.whereEqualTo("objectId", (String) call.argument("conversationid"));
        query.findInBackground(new AVIMConversationQueryCallback() {
            @Override
            public void done(List<AVIMConversation> list, AVIMException e) {
                if (null == e && null != list && !list.isEmpty()) {
                    AVIMConversation conversation = list.get(0);
                    String messageId = call.argument("messageId");
                    Long timestamp = call.argument("timestamp");
                    Integer limit = call.argument("limit");
                    AVIMMessagesQueryCallback callback = new AVIMMessagesQueryCallback() {
                        @Override
                        public void done(List<AVIMMessage> list, AVIMException e) {
                            if (null == e) {
                                final List<HashMap> messageList = new ArrayList<>();
                                for (AVIMMessage avimMessage : list) {
                                    messageList.add(JsonUtils.AVIMMessageToJson(avimMessage));
                                }
                                result.success(messageList);
                            } else {
                                Log.e("test", e.getMessage());
                                e.printStackTrace();
                                result.success(null);
                            }
                        }
                    };
                    // Page from a given message when an id is passed, otherwise load the latest messages
                    if (!TextUtils.isEmpty(messageId)) {
                        conversation.queryMessages(messageId, timestamp, limit, callback);
                    } else {
                        conversation.queryMessages(limit, callback);
                    }
                } else {
                    if (e != null) {
                        Log.e("test", e.getMessage());
                        e.printStackTrace();
                    }
                    result.success(null);
                }
            }
        });
    }

    /**
     * Receives every typed message after the base handler has run, but forwards only text messages
     * to Dart as "onReceiveMessage" with the map from JsonUtils; other typed messages are not sent
     * on.
     */
    AVIMTypedMessageHandler<AVIMTypedMessage> messageListener = new AVIMTypedMessageHandler<AVIMTypedMessage>() {
        @Override
        public void onMessage(AVIMTypedMessage message, AVIMConversation conversation, AVIMClient client) {
            super.onMessage(message, conversation, client);
            if (message instanceof AVIMTextMessage) {
                channel.invokeMethod("onReceiveMessage", JsonUtils.AVIMMessageToJson(message));
            }
        }
    };

    private void setMessageReceiverListener() {
        // Replaces the SDK's conversation event handler with this instance's handler on every
        // successful open.
        AVIMMessageManager.setConversationEventHandler(avimConversationEventHandler);
        // Unregistering first keeps messageListener from being registered twice when openClient
        // succeeds more than once.
        AVIMMessageManager.unregisterMessageHandler(AVIMTypedMessage.class, messageListener);
        AVIMMessageManager.registerMessageHandler(AVIMTypedMessage.class, messageListener);
    }

    /**
     * Membership events (invite, join, leave, kick) are received and ignored. Info changes,
     * last-read updates and unread-count updates call the base handler first, then send the
     * conversation's map to Dart under a method of the same name.
     */
    AVIMConversationEventHandler avimConversationEventHandler = new AVIMConversationEventHandler() {
        @Override
        public void onInvited(AVIMClient client, AVIMConversation conversation, String operator) {
        }

        @Override
        public void onMemberLeft(AVIMClient client, AVIMConversation conversation, List<String> members, String kickedBy) {
        }

        @Override
        public void onMemberJoined(AVIMClient client, AVIMConversation conversation, List<String> members, String invitedBy) {
        }

        @Override
        public void onKicked(AVIMClient client, AVIMConversation conversation, String kickedBy) {
        }
        @Override
        public void onInfoChanged(AVIMClient client, AVIMConversation conversation, JSONObject updatedAttr, String updateBy){
            super.onInfoChanged(client,conversation,updatedAttr,updateBy);
            channel.invokeMethod("onConversationInfoChanged", JsonUtils.AVIMConversationToJson(conversation));
        }

        @Override
        public void onLastReadAtUpdated(AVIMClient client, AVIMConversation conversation) {
            super.onLastReadAtUpdated(client, conversation);
            channel.invokeMethod("onLastReadAtUpdated", JsonUtils.AVIMConversationToJson(conversation));
        }

        @Override
        public void onUnreadMessagesCountUpdated(AVIMClient client, AVIMConversation conversation) {
            super.onUnreadMessagesCountUpdated(client, conversation);
            channel.invokeMethod("onUnreadMessagesCountUpdated", JsonUtils.AVIMConversationToJson(conversation));
        }
    };
    /**
     * Shared by all createConversation calls on this instance, including the retries scheduled by
     * its callback.
     */
    int errorCount = 0;

    /**
     * Static so push receivers can call it without the plugin instance. It does nothing until
     * registerWith has set the channel, and any exception from conversion or invokeMethod is
     * printed and dropped.
     */
    public static void onReceiverCustomPush(org.json.JSONObject json) {
        if (channel != null) {
            try {
               channel.invokeMethod("onReceiverCustomPush", jsonToMap(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards the payload of the intent that launched the app as "onPushLaunch". Only
     * JSONException is caught here, while onClickPush catches any Exception.
     */
    public static void onPushLaunch(Intent intent) {
        if (channel != null) {
            // The push payload is a JSON string stored in the extra "com.avoscloud.Data". It is
            // parsed only when it is present and non-empty.
            Bundle bundle = intent.getExtras();
            if (bundle != null && !TextUtils.isEmpty(bundle.getString("com.avoscloud.Data"))) {
                try {
                    org.json.JSONObject json = new org.json.JSONObject(bundle.getString("com.avoscloud.Data"));
                    channel.invokeMethod("onPushLaunch", jsonToMap(json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the same "com.avoscloud.Data" extra as onPushLaunch but sends the map to Dart as
     * "onClickPush".
     */
    public static void onClickPush(Intent intent) {
        if (channel != null) {
            Bundle bundle = intent.getExtras();
            if (null != bundle && !TextUtils.isEmpty(bundle.getString("com.avoscloud.Data"))) {
                try {
                    org.json.JSONObject json = new org.json.JSONObject(bundle.getString("com.avoscloud.Data"));
                    channel.invokeMethod("onClickPush", jsonToMap(json));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This converts nested JSON objects into nested maps and arrays into lists, so that the
     * channel's codec can send them. JSON null becomes null, other values are stored as they are,
     * a null input gives an empty map, and a key whose value cannot be read is skipped.
     * For example, {"a":{"b":[1]}} becomes {a={b=[1]}}.
     */
    static HashMap jsonToMap(org.json.JSONObject jsonObject) {
        HashMap map = new HashMap();
        if (null == jsonObject) {
            return map;
        }
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                // Objects and arrays are tested before isNull because JSONObject.NULL is neither;
                // it then reaches the isNull branch and becomes a plain null.
                if (jsonObject.get(key) instanceof org.json.JSONObject) {
                    map.put(key, jsonToMap(jsonObject.getJSONObject(key)));
                } else if (jsonObject.get(key) instanceof JSONArray) {
                    map.put(key, jsonToList(jsonObject.getJSONArray(key)));
                } else if (jsonObject.isNull(key)) {
                    map.put(key, null);
                } else {
                    map.put(key, jsonObject.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Applies the same conversion as jsonToMap to each index in order, for example [1,{"x":2}]
     * becomes [1, {x=2}]. A JSONException propagates to jsonToMap, whose catch then skips the
     * whole key that held the array.
     */
    static List jsonToList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            if (array.get(i) instanceof org.json.JSONObject) {
                list.add(jsonToMap(array.getJSONObject(i)));
            } else if (array.get(i) instanceof JSONArray) {
                list.add(jsonToList(array.getJSONArray(i)));
            } else {
                // JSONObject.NULL elements become null, so the list holds only values the channel
                // codec knows.
                list.add(array.isNull(i) ? null : array.get(i));
            }
        }
        return list;
    }
}
