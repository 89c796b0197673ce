// Stand-in for the cloud messaging SDK, which no registry here serves: finds the conversations of which a client is a
// member, in the order they were created.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.im.v2.callback.AVIMConversationQueryCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the conversation list by the client's membership and an optional objectId, then pages it
 * by skip and limit; the cache policy and last-message flag are stored but ignored, unlike the
 * SDK.
 */
public class AVIMConversationsQuery {
    private final AVIMClient client;
    private String objectId;
    private int limit = 10;
    private int skip;
    private AVQuery.CachePolicy policy;
    private boolean withLastMessagesRefreshed;

    AVIMConversationsQuery(AVIMClient client) {
        this.client = client;
    }

    /** Only the key "objectId" is queried here. */
    public void whereEqualTo(String key, Object value) {
        if ("objectId".equals(key)) {
            objectId = (String) value;
        }
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public void setQueryPolicy(AVQuery.CachePolicy policy) {
        this.policy = policy;
    }

    public void setWithLastMessagesRefreshed(boolean refreshed) {
        withLastMessagesRefreshed = refreshed;
    }

    public void findInBackground(AVIMConversationQueryCallback callback) {
        AVIMException e = client.closedError();
        if (e != null) {
            callback.done(null, e);
            return;
        }
        List<AVIMConversation> found = new ArrayList<>();
        for (AVIMConversation.Data data : AVIMConversation.cloud) {
            if (data.members.contains(client.clientId) && (objectId == null || objectId.equals(data.id))) {
                found.add(new AVIMConversation(client, data));
            }
        }
        int from = Math.min(skip, found.size());
        callback.done(new ArrayList<>(found.subList(from, Math.min(from + limit, found.size()))), null);
    }
}
