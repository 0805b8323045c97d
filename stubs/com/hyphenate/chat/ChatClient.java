// Stand-in for the Easemob helpdesk SDK's client (com.hyphenate.chat.ChatClient), which is not
// served: a plain local session (login, logout, token) with only the members the app calls.
package com.hyphenate.chat;

import com.hyphenate.helpdesk.callback.ValueCallBack;

public class ChatClient {
    private static final ChatClient INSTANCE = new ChatClient();
    private String user;

    public static ChatClient getInstance() { return INSTANCE; }

    public ChatManager chatManager() { return ChatManager.getInstance(); }

    public void login(String userName, ValueCallBack<String> callback) {
        user = userName;
        callback.onSuccess(userName);
    }

    public void logout(ValueCallBack<String> callback) {
        user = null;
        callback.onSuccess("");
    }

    /** The session's token: empty while nobody is logged in. */
    public String accessToken() { return user == null ? "" : Integer.toHexString(user.hashCode()); }
}
