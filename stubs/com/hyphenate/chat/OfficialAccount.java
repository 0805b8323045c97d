// Stand-in for the Easemob helpdesk SDK's official account (com.hyphenate.chat.OfficialAccount).
package com.hyphenate.chat;

public class OfficialAccount {
    private final String img;

    public OfficialAccount(String img) { this.img = img; }

    public String getImg() { return img; }
}
