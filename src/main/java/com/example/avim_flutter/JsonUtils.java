/*
 * Turns a conversation and a message into plain HashMaps keyed by field name, the form the plugin
 * replies to Dart with. AVIMConversationToJson nests the map built by AVIMMessageToJson under
 * lastMessage, and both put the SDK's values as returned, with the members list and attributes map
 * not copied here.
 */
package com.example.avim_flutter;

import com.avos.avoscloud.im.v2.AVIMConversation;
import com.avos.avoscloud.im.v2.AVIMMessage;
import com.avos.avoscloud.im.v2.messages.AVIMTextMessage;

import java.util.HashMap;

/**
 * This turns conversations and messages into the maps that go to the Dart side. Times are in
 * milliseconds.
 */
public class JsonUtils {

    /**
     * Every key is put even when its value is null, so each conversation map has the same key set
     * on the Dart side.
     */
    public static HashMap AVIMConversationToJson(AVIMConversation conversation) {
        HashMap map = new HashMap();
        map.put("conversationId", conversation.getConversationId());
        map.put("name", conversation.getName());
        map.put("creator", conversation.getCreator());
        map.put("members", conversation.getMembers());
        map.put("attributes", conversation.getAttributes());
        map.put("muted", conversation.isMuted());
        map.put("unreadMessagesCount", conversation.getUnreadMessagesCount());
        map.put("lastReadAt", conversation.getLastReadAt());
        // The last message is null until one is sent
        AVIMMessage lastMessage = conversation.getLastMessage();
        map.put("lastMessage", null == lastMessage ? null : AVIMMessageToJson(lastMessage));
        return map;
    }

    public static HashMap AVIMMessageToJson(AVIMMessage message) {
        HashMap map = new HashMap();
        map.put("messageId", message.getMessageId());
        map.put("conversationId", message.getConversationId());
        map.put("from", message.getFrom());
        map.put("timestamp", message.getTimestamp());
        // Only text messages gain text and attrs; any other message type gives just the four
        // common keys.
        if (message instanceof AVIMTextMessage) {
            map.put("text", ((AVIMTextMessage) message).getText());
            map.put("attrs", ((AVIMTextMessage) message).getAttrs());
        }
        return map;
    }
}
