// Stand-in for the cloud messaging SDK, which no registry here serves: a chat client, one per client id. The clients of
// this process share the cloud, kept in memory by AVIMConversation.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.im.v2.callback.AVIMClientCallback;
import com.avos.avoscloud.im.v2.callback.AVIMConversationCreatedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AVIMClient {
    static final Map<String, AVIMClient> clients = new HashMap<>();
    static boolean unreadNotificationEnabled;
    final String clientId;
    boolean open;

    private AVIMClient(String clientId) {
        this.clientId = clientId;
    }

    public static AVIMClient getInstance(String clientId) {
        return clients.computeIfAbsent(clientId, AVIMClient::new);
    }

    public static void setUnreadNotificationEnabled(boolean enabled) {
        unreadNotificationEnabled = enabled;
    }

    public void open(AVIMClientCallback callback) {
        AVException e = AVOSCloud.notInitialized();
        if (e == null) {
            open = true;
        }
        callback.done(this, e == null ? null : new AVIMException(e.getMessage()));
    }

    public void close(AVIMClientCallback callback) {
        open = false;
        callback.done(this, null);
    }

    public AVIMConversationsQuery getConversationsQuery() {
        return new AVIMConversationsQuery(this);
    }

    /** The members are the given ones and this client; a unique one is found by its members. */
    public void createConversation(List<String> members, String name, Map<String, Object> attributes,
                                   boolean isTransient, boolean isUnique, AVIMConversationCreatedCallback callback) {
        AVIMException e = closedError();
        if (e != null) {
            callback.done(null, e);
            return;
        }
        List<String> all = new ArrayList<>(members);
        if (!all.contains(clientId)) {
            all.add(clientId);
        }
        for (AVIMConversation.Data data : AVIMConversation.cloud) {
            if (isUnique && new HashSet<>(data.members).equals(new HashSet<>(all))) {
                callback.done(new AVIMConversation(this, data), null);
                return;
            }
        }
        AVIMConversation.Data data = new AVIMConversation.Data(name, clientId, all, attributes);
        AVIMConversation.cloud.add(data);
        callback.done(new AVIMConversation(this, data), null);
    }

    /** The error that a client which is not open meets in the cloud, or null when it is open. */
    AVIMException closedError() {
        return open ? null : new AVIMException("client " + clientId + " is not open");
    }
}
