// Stand-in for the Easemob helpdesk UI kit's message list (easeui.widget): one row per message of
// the conversation (the avatar and nick that UIProvider's profile provider sets, then the text; a
// robot menu shows its title; the user's own messages lean right), rebuilt by refresh() on the
// main thread.
package com.hyphenate.helpdesk.easeui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.easeui.UIProvider;

import org.json.JSONObject;

public class MessageList extends LinearLayout {
    public MessageList(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public void refresh() {
        new Handler(Looper.getMainLooper()).post(() -> {
            removeAllViews();
            for (Message message : ChatManager.getInstance().getMessages()) addView(row(message));
        });
    }

    private LinearLayout row(Message message) {
        Context c = getContext();
        LinearLayout row = new LinearLayout(c);
        row.setGravity(message.direct() == Message.Direct.SEND ? Gravity.END : Gravity.START);
        row.setPadding(16, 8, 16, 8);
        ImageView avatar = new ImageView(c);
        TextView nick = new TextView(c);
        TextView text = new TextView(c);
        JSONObject menu = message.getJSONObjectAttribute("msgtype");
        String body = message.getBody() == null ? "" : message.getBody().getMessage();
        text.setText(body.isEmpty() && menu != null ? menu.optJSONObject("choice").optString("title") : body);
        UIProvider.UserProfileProvider profile = UIProvider.getInstance().getUserProfileProvider();
        if (profile != null) profile.setNickAndAvatar(c, message, avatar, nick);
        row.addView(avatar, new LayoutParams(64, 64));
        LinearLayout texts = new LinearLayout(c);
        texts.setOrientation(VERTICAL);
        texts.addView(nick);
        texts.addView(text);
        row.addView(texts);
        return row;
    }
}
