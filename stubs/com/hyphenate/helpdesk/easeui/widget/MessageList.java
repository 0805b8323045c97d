// Stand-in for the Easemob helpdesk UI kit's message list (easeui.widget): one line of text per
// message of the conversation, rebuilt by refresh().
package com.hyphenate.helpdesk.easeui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.Message;

public class MessageList extends LinearLayout {
    public MessageList(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void refresh() {
        new Handler(Looper.getMainLooper()).post(() -> {
            removeAllViews();
            for (Message message : ChatManager.getInstance().getMessages()) {
                TextView line = new TextView(getContext());
                line.setText(message.getBody() == null ? "" : message.getBody().getMessage());
                addView(line);
            }
        });
    }
}
