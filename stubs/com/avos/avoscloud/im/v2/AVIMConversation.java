// Stand-in for the cloud messaging SDK, which no registry here serves: a conversation as one client sees it. Data is
// the conversation in the cloud, which all its members share; the cloud is the list of them.
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCallback;
import com.avos.avoscloud.im.v2.callback.AVIMMessagesQueryCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AVIMConversation {
    static final List<Data> cloud = new ArrayList<>();
    private final AVIMClient client;
    private final Data data;
    /** What setName and setAttributes changed here and updateInfoInBackground has not stored. */
    private final JSONObject pending = new JSONObject();

    static final class Data {
        final String id = UUID.randomUUID().toString();
        String name;
        final String creator;
        final List<String> members;
        Map<String, Object> attributes;
        final List<AVIMMessage> messages = new ArrayList<>();
        final Map<String, Integer> unread = new HashMap<>();
        final Map<String, Long> readAt = new HashMap<>();
        final Set<String> mutedBy = new HashSet<>();

        Data(String name, String creator, List<String> members, Map<String, Object> attributes) {
            this.name = name;
            this.creator = creator;
            this.members = members;
            this.attributes = attributes;
        }
    }

    AVIMConversation(AVIMClient client, Data data) {
        this.client = client;
        this.data = data;
    }

    public String getConversationId() {
        return data.id;
    }

    public String getName() {
        return pending.containsKey("name") ? pending.getString("name") : data.name;
    }

    public String getCreator() {
        return data.creator;
    }

    public List<String> getMembers() {
        return data.members;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getAttributes() {
        return pending.containsKey("attr") ? (Map<String, Object>) pending.get("attr") : data.attributes;
    }

    public AVIMMessage getLastMessage() {
        return data.messages.isEmpty() ? null : data.messages.get(data.messages.size() - 1);
    }

    public int getUnreadMessagesCount() {
        return data.unread.getOrDefault(client.clientId, 0);
    }

    /** When another member last read the conversation, in milliseconds; 0 if none has. */
    public long getLastReadAt() {
        long last = 0;
        for (Map.Entry<String, Long> read : data.readAt.entrySet()) {
            if (!read.getKey().equals(client.clientId)) {
                last = Math.max(last, read.getValue());
            }
        }
        return last;
    }

    public boolean isMuted() {
        return data.mutedBy.contains(client.clientId);
    }

    public void setName(String name) {
        pending.put("name", name);
    }

    public void setAttributes(Map<String, Object> attributes) {
        pending.put("attr", attributes);
    }

    /** Stores what changed for all members and tells the other open ones. */
    public void updateInfoInBackground(AVIMConversationCallback callback) {
        AVIMException e = client.closedError();
        if (e == null) {
            data.name = getName();
            data.attributes = getAttributes();
            JSONObject changed = new JSONObject(new HashMap<>(pending));
            pending.clear();
            for (AVIMClient other : otherOpenMembers()) {
                if (AVIMMessageManager.eventHandler != null) {
                    AVIMMessageManager.eventHandler.onInfoChanged(other, new AVIMConversation(other, data), changed, client.clientId);
                }
            }
        }
        callback.done(e);
    }

    public void mute(AVIMConversationCallback callback) {
        setMuted(true, callback);
    }

    public void unmute(AVIMConversationCallback callback) {
        setMuted(false, callback);
    }

    private void setMuted(boolean muted, AVIMConversationCallback callback) {
        AVIMException e = client.closedError();
        if (e == null && muted) {
            data.mutedBy.add(client.clientId);
        } else if (e == null) {
            data.mutedBy.remove(client.clientId);
        }
        callback.done(e);
    }

    /**
     * This stub changes the shared counts and fires the events at once, while the real SDK sends
     * the read to the cloud and its events come back from there.
     */
    public void read() {
        data.unread.put(client.clientId, 0);
        data.readAt.put(client.clientId, System.currentTimeMillis());
        AVIMConversationEventHandler handler = AVIMMessageManager.eventHandler;
        if (handler != null) {
            handler.onUnreadMessagesCountUpdated(client, this);
            for (AVIMClient other : otherOpenMembers()) {
                handler.onLastReadAtUpdated(other, new AVIMConversation(other, data));
            }
        }
    }

    /**
     * Unlike the real SDK, which sends over its connection to the cloud and calls back later, this
     * stub stores the message, raises the other members' unread counts, fires the other open
     * members' events and calls back, all before returning.
     */
    public void sendMessage(AVIMMessage message, AVIMMessageOption option, AVIMConversationCallback callback) {
        AVIMException e = client.closedError();
        if (e == null) {
            message.messageId = UUID.randomUUID().toString();
            message.conversationId = data.id;
            message.from = client.clientId;
            message.timestamp = System.currentTimeMillis();
            data.messages.add(message);
            for (String member : data.members) {
                if (!member.equals(client.clientId)) {
                    data.unread.merge(member, 1, Integer::sum);
                }
            }
            for (AVIMClient other : otherOpenMembers()) {
                AVIMConversation seen = new AVIMConversation(other, data);
                AVIMMessageManager.dispatch(message, seen, other);
                if (AVIMClient.unreadNotificationEnabled && AVIMMessageManager.eventHandler != null) {
                    AVIMMessageManager.eventHandler.onUnreadMessagesCountUpdated(other, seen);
                }
            }
        }
        callback.done(e);
    }

    /** The newest limit messages, oldest first. */
    public void queryMessages(int limit, AVIMMessagesQueryCallback callback) {
        page(data.messages.size(), limit, callback);
    }

    /** Up to limit of the messages sent before the given one, oldest first. */
    public void queryMessages(String messageId, long timestamp, int limit, AVIMMessagesQueryCallback callback) {
        int end = 0;
        while (end < data.messages.size() && !data.messages.get(end).messageId.equals(messageId)
                && data.messages.get(end).timestamp <= timestamp) {
            end++;
        }
        page(end, limit, callback);
    }

    private void page(int end, int limit, AVIMMessagesQueryCallback callback) {
        AVIMException e = client.closedError();
        callback.done(e == null ? new ArrayList<>(data.messages.subList(Math.max(0, end - limit), end)) : null, e);
    }

    private List<AVIMClient> otherOpenMembers() {
        List<AVIMClient> others = new ArrayList<>();
        for (String member : data.members) {
            AVIMClient other = AVIMClient.clients.get(member);
            if (other != null && other.open && other != client) {
                others.add(other);
            }
        }
        return others;
    }
}
