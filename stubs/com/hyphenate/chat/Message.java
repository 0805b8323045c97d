// Stand-in for the Easemob helpdesk SDK's message (com.hyphenate.chat.Message): a text message
// with its direction, sender, time, status, attributes and read mark (a received message is unread
// until the conversation is marked read); only the members the app calls.
package com.hyphenate.chat;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Message {
    public enum Type { TXT }
    public enum Direct { SEND, RECEIVE }
    public enum Status { CREATE, SUCCESS }

    private final Direct direct;
    private String from;
    private String to;
    private EMTextMessageBody body;
    private long msgTime = System.currentTimeMillis();
    private Status status = Status.CREATE;
    private String msgId;
    private final Map<String, JSONObject> attributes = new HashMap<>();
    private boolean unread;

    private Message(Direct direct) {
        this.direct = direct;
        unread = direct == Direct.RECEIVE;
    }

    public static Message createReceiveMessage(Type type) { return new Message(Direct.RECEIVE); }

    public static Message createTxtSendMessage(String content, String to) {
        Message message = new Message(Direct.SEND);
        message.to = to;
        message.body = new EMTextMessageBody(content);
        return message;
    }

    public Direct direct() { return direct; }

    /** The helpdesk's official account of a received message: none here. */
    public OfficialAccount getOfficialAccount() { return null; }

    public void setFrom(String from) { this.from = from; }

    public void addBody(EMTextMessageBody body) { this.body = body; }

    public EMTextMessageBody getBody() { return body; }

    public void setMsgTime(long msgTime) { this.msgTime = msgTime; }

    public void setStatus(Status status) { this.status = status; }

    public void setMsgId(String msgId) { this.msgId = msgId; }

    public void setAttribute(String key, JSONObject value) { attributes.put(key, value); }

    public JSONObject getJSONObjectAttribute(String key) { return attributes.get(key); }

    public boolean isUnread() { return unread; }

    void setUnread(boolean unread) { this.unread = unread; }
}
