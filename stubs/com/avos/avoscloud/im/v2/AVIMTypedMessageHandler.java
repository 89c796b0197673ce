// Stand-in for the cloud messaging SDK, which no registry here serves: receives the typed messages of the class that
// it is registered for.
package com.avos.avoscloud.im.v2;

public class AVIMTypedMessageHandler<T extends AVIMTypedMessage> {
    public void onMessage(T message, AVIMConversation conversation, AVIMClient client) {
    }
}
