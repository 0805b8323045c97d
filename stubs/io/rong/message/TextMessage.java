// Stand-in for RongCloud's io.rong.message.TextMessage: a text with its extra data.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class TextMessage extends MessageContent {
    private final String content;
    private final String extra;

    public TextMessage(String content, String extra) {
        this.content = content;
        this.extra = extra;
    }

    public String getContent() { return content; }

    public String getExtra() { return extra; }
}
