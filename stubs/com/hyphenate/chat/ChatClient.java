// Stand-in for the Easemob helpdesk SDK's client (com.hyphenate.chat.ChatClient), which is not
// served and whose server can't be had: a local session. login opens the user's conversation (kept
// by ChatManager while the process lives) under a new token; logout closes it. Only the members
// the app calls.
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.ValueCallBack;

import java.util.UUID;

public class ChatClient {
    private static final ChatClient INSTANCE = new ChatClient();
    private String token = "";

    public static ChatClient getInstance() { return INSTANCE; }

    public ChatManager chatManager() { return ChatManager.getInstance(); }

    public void login(String userName, ValueCallBack<String> callback) {
        synchronized (this) {
            token = UUID.randomUUID().toString().replace("-", "");
            chatManager().open(userName);
        }
        callback.onSuccess(userName);
    }

    public void logout(ValueCallBack<String> callback) {
        synchronized (this) {
            token = "";
            chatManager().open(null);
        }
        callback.onSuccess("");
    }

    /** The session's token: empty while nobody is logged in. */
    public synchronized String accessToken() { return token; }
}
