// Stand-in for the Easemob helpdesk SDK's chat manager (com.hyphenate.chat.ChatManager): a plain
// in-memory conversation (messages sent and saved, read marks) with only the members called.
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.ValueCallBack;

import java.util.ArrayList;
import java.util.List;

public class ChatManager {
    private static final ChatManager INSTANCE = new ChatManager();
    private final List<Message> messages = new ArrayList<>();
    private int unread;

    public static ChatManager getInstance() { return INSTANCE; }

    /** "" while no agent has taken the conversation (no agent exists here). */
    public void getCurrentSessionId(String service, ValueCallBack<String> callback) { callback.onSuccess(""); }

    public synchronized void saveMessage(Message message) {
        messages.add(message);
        if (message.direct() == Message.Direct.RECEIVE) unread++;
    }

    public synchronized void sendMessage(Message message) { messages.add(message); }

    public synchronized List<Message> getMessages() { return new ArrayList<>(messages); }

    public synchronized int getUnreadMessageCount() { return unread; }

    public synchronized void markAllConversationsAsRead() { unread = 0; }

    public void unbindChat() { }
}
