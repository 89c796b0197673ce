// Stand-in for the cloud messaging SDK, which no registry here serves: receives what happens to a client's conversations.
package com.avos.avoscloud.im.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public abstract class AVIMConversationEventHandler {
    public abstract void onInvited(AVIMClient client, AVIMConversation conversation, String operator);

    public abstract void onMemberLeft(AVIMClient client, AVIMConversation conversation, List<String> members, String kickedBy);

    public abstract void onMemberJoined(AVIMClient client, AVIMConversation conversation, List<String> members, String invitedBy);

    public abstract void onKicked(AVIMClient client, AVIMConversation conversation, String kickedBy);

    public void onInfoChanged(AVIMClient client, AVIMConversation conversation, JSONObject updatedAttr, String updateBy) {
    }

    public void onLastReadAtUpdated(AVIMClient client, AVIMConversation conversation) {
    }

    public void onUnreadMessagesCountUpdated(AVIMClient client, AVIMConversation conversation) {
    }
}
