// Stand-in for the cloud messaging SDK, which no registry here serves: the handlers that receive messages and
// conversation events for the clients of this process.
package com.avos.avoscloud.im.v2;

import java.util.ArrayList;
import java.util.List;

public class AVIMMessageManager {
    private static final List<Class<? extends AVIMMessage>> classes = new ArrayList<>();
    private static final List<AVIMTypedMessageHandler> handlers = new ArrayList<>();
    static AVIMConversationEventHandler eventHandler;

    public static void registerMessageHandler(Class<? extends AVIMMessage> cls, AVIMTypedMessageHandler handler) {
        classes.add(cls);
        handlers.add(handler);
    }

    public static void unregisterMessageHandler(Class<? extends AVIMMessage> cls, AVIMTypedMessageHandler handler) {
        for (int i = handlers.size() - 1; i >= 0; i--) {
            if (classes.get(i) == cls && handlers.get(i) == handler) {
                classes.remove(i);
                handlers.remove(i);
            }
        }
    }

    public static void setConversationEventHandler(AVIMConversationEventHandler handler) {
        eventHandler = handler;
    }

    /** Hands a message to each handler registered for its class or a superclass of it. */
    @SuppressWarnings("unchecked")
    static void dispatch(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        for (int i = 0; i < handlers.size(); i++) {
            if (classes.get(i).isInstance(message)) {
                handlers.get(i).onMessage((AVIMTypedMessage) message, conversation, client);
            }
        }
    }
}
