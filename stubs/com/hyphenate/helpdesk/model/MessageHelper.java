// Stand-in for the Easemob helpdesk SDK's message helpers (helpdesk.model.MessageHelper).
package com.hyphenate.helpdesk.model;

import com.hyphenate.chat.Message;

public class MessageHelper {
    /** The agent who wrote a received message: no agents exist here, so none. */
    public static AgentInfo getAgentInfo(Message message) { return null; }
}
