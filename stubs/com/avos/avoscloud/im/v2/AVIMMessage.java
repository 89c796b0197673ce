// Stand-in for the cloud messaging SDK, which no registry here serves: a message; the cloud sets its id, conversation,
// sender and time when it is sent.
package com.avos.avoscloud.im.v2;

public class AVIMMessage {
    String messageId;
    String conversationId;
    String from;
    long timestamp;
    AVIMMessageStatus status;

    public enum AVIMMessageStatus {
        AVIMMessageStatusSending
    }

    public String getMessageId() {
        return messageId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getFrom() {
        return from;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setMessageStatus(AVIMMessageStatus status) {
        this.status = status;
    }
}
