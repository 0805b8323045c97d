// Stand-in for the Easemob helpdesk SDK's chat manager (com.hyphenate.chat.ChatManager): keeps each
// logged-in user's conversation with the service in memory: the messages sent, saved and received,
// their read marks and unread count, and the agent's session, which starts with the first message
// an agent sends. With no server, receiveMessage is where an agent's message comes in (the agent's
// side calls it); it tells the message listeners.
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.ValueCallBack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
    public interface MessageListener {
        void onMessage(List<Message> messages);
    }

    private static final ChatManager INSTANCE = new ChatManager();
    private final Map<String, List<Message>> conversations = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final List<MessageListener> listeners = new CopyOnWriteArrayList<>();
    private String user;

    public static ChatManager getInstance() { return INSTANCE; }

    synchronized void open(String user) { this.user = user; }

    private List<Message> conversation() {
        return conversations.computeIfAbsent(String.valueOf(user), k -> new ArrayList<>());
    }

    /** The agent's session of the conversation, "" while no agent has taken it. */
    public void getCurrentSessionId(String service, ValueCallBack<String> callback) {
        String session;
        synchronized (this) { session = sessions.getOrDefault(String.valueOf(user), ""); }
        callback.onSuccess(session);
    }

    /** Keeps a message in the conversation without sending it. */
    public synchronized void saveMessage(Message message) { conversation().add(message); }

    /** Sends the user's message to the service: with no server, it is kept as sent. */
    public synchronized void sendMessage(Message message) {
        message.setStatus(Message.Status.SUCCESS);
        conversation().add(message);
    }

    /** An agent's message arrives: kept unread, and the listeners hear of it. */
    public void receiveMessage(Message message) {
        synchronized (this) {
            conversation().add(message);
            sessions.putIfAbsent(String.valueOf(user), UUID.randomUUID().toString());
        }
        for (MessageListener l : listeners) l.onMessage(Collections.singletonList(message));
    }

    public synchronized List<Message> getMessages() { return new ArrayList<>(conversation()); }

    public synchronized int getUnreadMessageCount() {
        int n = 0;
        for (Message m : conversation()) if (m.isUnread()) n++;
        return n;
    }

    public synchronized void markAllConversationsAsRead() {
        for (List<Message> c : conversations.values()) for (Message m : c) m.setUnread(false);
    }

    public void addMessageListener(MessageListener listener) { if (!listeners.contains(listener)) listeners.add(listener); }

    public void removeMessageListener(MessageListener listener) { listeners.remove(listener); }

    /** Leaves the chat window's binding to the service; the conversation stays. */
    public void unbindChat() { }
}
