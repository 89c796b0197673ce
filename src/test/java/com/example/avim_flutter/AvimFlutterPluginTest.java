package com.example.avim_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.avos.avoscloud.AVOSCloud;

import io.flutter.plugin.common.MethodCall;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin's calls and events through the example's Flutter host; the SDK stand-in keeps its cloud for the whole run. */
@RunWith(RobolectricTestRunner.class)
public class AvimFlutterPluginTest {
    /**
     * Rebuilt before every test, so its events list starts empty for each one.
     */
    ExampleHost.Host host;
    /**
     * A fresh JUnit instance per test gives fresh ids, so a unique conversation between these two
     * can never be one that an earlier test created and filled with messages.
     */
    String alice = "alice-" + UUID.randomUUID();
    String bob = "bob-" + UUID.randomUUID();

    /**
     * Pairs alternate items as key and value, so args("a", 1, "b", 2) gives {a=1, b=2}; an odd
     * count throws on the last key's missing value, and a repeated key keeps its later value.
     */
    static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The arguments of the latest event of that name that reached Dart, or null. */
    Map<String, Object> event(String method) {
        // Only tests clear host.events, so an event from an earlier step of the same test can
        // still be the match.
        Map<String, Object> found = null;
        for (MethodCall call : host.events) {
            if (call.method.equals(method)) {
                found = (Map<String, Object>) call.arguments;
            }
        }
        return found;
    }

    Map<String, Object> call(String method, Object... keysAndValues) {
        // Suits methods that reply with a conversation map; a null reply stays null, while a
        // string reply would fail the cast.
        return (Map<String, Object>) host.call(method, args(keysAndValues));
    }

    /** Opens bob, then alice through the plugin, and gives their conversation's id. */
    String conversation() {
        // bob is opened first only so that he is an open member who gets events; alice, opened
        // last, is the client the later calls are expected to act for.
        host.call("openClient", args("username", bob));
        host.call("openClient", args("username", alice));
        // Only bob is given as a member; the stub adds the creating client, so the conversation
        // holds both.
        return (String) call("createConversation", "username", bob, "name", "lunch").get("conversationId");
    }

    void send(String conversationId, String text) {
        // sendMessage replies with an empty string on success, so the assertion shows the failure
        // text otherwise.
        assertEquals("", host.call("sendMessage", args("conversationid", conversationId, "messageType", "textMessage", "text", text)));
    }

    @Before
    public void setUp() {
        host = new ExampleHost.Host();
        // The reply, an installation id, is not needed here;
        // initializeRepliesTheSameInstallationId checks it.
        host.call("initialize", args("appid", "test-app", "appkey", "test-key"));
    }

    @Test
    public void platformVersionAndUnknownMethod() {
        // The release comes from the Robolectric device; an unknown method reaches notImplemented,
        // which Host turns into that string.
        assertEquals("Android " + Build.VERSION.RELEASE, host.call("getPlatformVersion", null));
        assertEquals("notImplemented", host.call("noSuchMethod", null));
    }

    @Test
    public void initializeRepliesTheSameInstallationId() {
        Object id = host.call("initialize", args("appid", "test-app", "appkey", "test-key"));
        assertNotNull(id);
        // A second host gets the same id because the stub's AVInstallation is one static instance
        // whose objectId is set only by its first successful save.
        assertEquals(id, new ExampleHost.Host().call("initialize", args("appid", "test-app", "appkey", "test-key")));
    }

    @Test
    public void openClientNeedsTheSdkThatInitSetsUp() throws Exception {
        // Clearing the static applicationId by reflection makes AVOSCloud.notInitialized return an
        // error, which the stub's AVIMClient.open passes on, so openClient must reply with
        // something other than the empty string.
        Field appId = AVOSCloud.class.getDeclaredField("applicationId");
        appId.setAccessible(true);
        appId.set(null, null);
        assertNotEquals("", host.call("openClient", args("username", alice)));
        // The plugin's static init is expected to set the app again, after which opening succeeds.
        AvimFlutterPlugin.init(host.activity, "test-app", "test-key");
        assertEquals("", host.call("openClient", args("username", alice)));
    }

    @Test
    public void closeClientEndsSending() {
        String id = conversation();
        assertEquals("", host.call("closeClient", null));
        // The closed client meets closedError in the stub's sendMessage, and the plugin replies
        // with its fixed send failure text.
        assertEquals("发送文本消息失败", host.call("sendMessage", args("conversationid", id, "messageType", "textMessage", "text", "late")));
    }

    @Test
    public void createConversationIsUniqueAndNullWithoutAnOpenClient() {
        // With no client opened yet in this test, creating gives null, and it does again after
        // closeClient below.
        assertNull(host.call("createConversation", args("username", bob)));
        host.call("openClient", args("username", alice));
        // The attrs given at creation are expected back wrapped under customAttrs, and the members
        // include alice though only bob was named.
        Map<String, Object> created = call("createConversation", "username", bob, "attrs", args("topic", "lunch"));
        assertTrue(((List<?>) created.get("members")).containsAll(Arrays.asList(alice, bob)));
        assertEquals(args("customAttrs", args("topic", "lunch")), created.get("attributes"));
        // Creating again with the same members gives the first conversation, because the stub
        // matches a unique one by its member set, creator included.
        assertEquals(created.get("conversationId"), call("createConversation", "username", bob).get("conversationId"));
        host.call("closeClient", null);
        assertNull(host.call("createConversation", args("username", bob)));
    }

    @Test
    public void historyGivesTheNewestAndPagesBack() {
        String id = conversation();
        send(id, "one");
        send(id, "two");
        send(id, "three");
        // With three messages and limit 2, the stub takes subList(1, 3), so two then three, oldest
        // first.
        List<Map<String, Object>> newest = (List<Map<String, Object>>) host.call("getHistoryMessage", args("conversationid", id, "limit", 2));
        assertEquals("two", newest.get(0).get("text"));
        assertEquals("three", newest.get(1).get("text"));
        // Paging back from two, the scan stops at index 1 where the id matches, and subList(max(0,
        // 1 - 2), 1) leaves only one.
        List<Map<String, Object>> before = (List<Map<String, Object>>) host.call("getHistoryMessage", args("conversationid", id, "limit", 2,
                "messageId", newest.get(0).get("messageId"), "timestamp", newest.get(0).get("timestamp")));
        assertEquals(1, before.size());
        assertEquals("one", before.get(0).get("text"));
        // An unknown conversation fails sending with the text but gives null for history.
        assertEquals("发送文本消息失败", host.call("sendMessage", args("conversationid", "unknown", "messageType", "textMessage", "text", "x")));
        assertNull(host.call("getHistoryMessage", args("conversationid", "unknown", "limit", 2)));
    }

    @Test
    public void theOtherClientReceivesAndReads() {
        String id = conversation();
        send(id, "hi");
        // alice sent, so bob, the other open member, is expected to get the message and an unread
        // count of 1; the stub sends that count only when unread notification is enabled.
        assertEquals("hi", event("onReceiveMessage").get("text"));
        assertEquals(1, event("onUnreadMessagesCountUpdated").get("unreadMessagesCount"));
        // Reopening bob makes him the client conversationRead acts for; clearing leaves only the
        // read's events to check.
        host.call("openClient", args("username", bob));
        host.events.clear();
        assertEquals("", host.call("conversationRead", args("conversationid", id)));
        assertEquals(0, event("onUnreadMessagesCountUpdated").get("unreadMessagesCount"));
        // alice is told, and her view of last read time is the latest read by any other member,
        // bob's just now, so it is positive.
        assertTrue((Long) event("onLastReadAtUpdated").get("lastReadAt") > 0);
        assertEquals(0, call("getConversationById", "conversationid", id).get("unreadMessagesCount"));
        // An unknown conversation gives null here, not an error text.
        assertNull(host.call("conversationRead", args("conversationid", "unknown")));
    }

    @Test
    public void muteNameAndAttributesShowInTheConversation() {
        String id = conversation();
        assertEquals("", host.call("conversationMute", args("conversationid", id)));
        // The stub keeps mute per client, so the lookup shows the flag of the client that muted.
        assertEquals(true, call("getConversationById", "conversationid", id).get("muted"));
        assertEquals("", host.call("conversationUnMute", args("conversationid", id)));
        assertEquals(false, call("getConversationById", "conversationid", id).get("muted"));
        assertEquals("", host.call("setConversationName", args("conversationid", id, "name", "dinner")));
        // The stub fires onInfoChanged for the other open member, bob, so the new name reaches
        // Dart as his event.
        assertEquals("dinner", event("onConversationInfoChanged").get("name"));
        assertEquals("", host.call("setConversationAttr", args("conversationid", id, "attrs", args("at", "eight"))));
        Map<String, Object> found = call("getConversationById", "conversationid", id);
        assertEquals("dinner", found.get("name"));
        // Attributes set later read back under customAttrs, like those given at creation.
        assertEquals(args("customAttrs", args("at", "eight")), found.get("attributes"));

        // Lookup, mute and unmute of an unknown conversation give null, while renaming and setting
        // attributes reply with fixed failure texts.
        assertNull(host.call("getConversationById", args("conversationid", "unknown")));
        assertNull(host.call("conversationMute", args("conversationid", "unknown")));
        assertNull(host.call("conversationUnMute", args("conversationid", "unknown")));
        assertEquals("获取会话失败，修改失败", host.call("setConversationName", args("conversationid", "unknown", "name", "x")));
        assertEquals("获取会话失败，设置自定义属性失败", host.call("setConversationAttr", args("conversationid", "unknown", "attrs", null)));
    }

    @Test
    public void getConversationsPagesWithLastMessages() {
        assertNull(host.call("getConversations", args("limit", 10, "skip", 0)));
        String first = conversation();
        // Two more conversations with fresh partners make three for this test's fresh alice.
        for (String other : Arrays.asList("carol", "dave")) {
            host.call("createConversation", args("username", other + UUID.randomUUID()));
        }
        send(first, "hello");
        List<Map<String, Object>> all = (List<Map<String, Object>>) host.call("getConversations", args());
        assertEquals(3, all.size());
        // The conversation just messaged is expected first, carrying hello as its lastMessage.
        assertEquals("hello", ((Map<String, Object>) all.get(0).get("lastMessage")).get("text"));
        List<Map<String, Object>> page = (List<Map<String, Object>>) host.call("getConversations", args("limit", 1, "skip", 1));
        // limit 1 with skip 1 must give exactly the second item of the full list, so both calls
        // keep one order.
        assertEquals(Arrays.asList(all.get(1)), page);
        host.call("closeClient", null);
        assertNull(host.call("getConversations", args()));
    }

    @Test
    public void pushHooksForwardTheirPayload() throws Exception {
        AvimFlutterPlugin.onReceiverCustomPush(new JSONObject("{\"alert\":\"hi\",\"data\":{\"room\":{\"id\":7}},\"to\":[\"a\",{\"b\":null}],\"badge\":null}"));
        // Nested objects and arrays become maps and lists, and JSON null becomes a Java null both
        // inside a list and at the top level.
        assertEquals(args("alert", "hi", "data", args("room", args("id", 7)), "to", Arrays.asList("a", args("b", null)), "badge", null),
                event("onReceiverCustomPush"));
        AvimFlutterPlugin.onPushLaunch(ExampleHost.pushIntent(new JSONObject("{\"alert\":\"launch\"}")));
        assertEquals(args("alert", "launch"), event("onPushLaunch"));
        // An intent without the push data extra is expected to send nothing, and so is
        // pushIntent(null) below, which the assertNull checks.
        AvimFlutterPlugin.onPushLaunch(new Intent().putExtra("other", "x"));
        AvimFlutterPlugin.onClickPush(ExampleHost.pushIntent(null));
        assertNull(event("onClickPush"));
        AvimFlutterPlugin.onClickPush(ExampleHost.pushIntent(new JSONObject("{\"alert\":\"click\"}")));
        assertEquals(args("alert", "click"), event("onClickPush"));
    }
}
