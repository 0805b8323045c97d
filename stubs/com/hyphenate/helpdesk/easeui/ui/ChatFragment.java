// Stand-in for the Easemob helpdesk UI kit's chat fragment (easeui.ui.ChatFragment): the
// conversation's message list, refreshed when an agent's message arrives, over an input line whose
// send button sends the text to the service named by the "extra_service_im_number" argument.
package com.hyphenate.helpdesk.easeui.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.Message;
import com.hyphenate.helpdesk.easeui.widget.MessageList;

public class ChatFragment extends Fragment {
    public MessageList messageList;
    private final ChatManager.MessageListener received = messages -> messageList.refresh();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        messageList = new MessageList(c);
        ScrollView scroll = new ScrollView(c);
        scroll.addView(messageList);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout input = new LinearLayout(c);
        EditText text = new EditText(c);
        Button send = new Button(c);
        send.setText("发送");
        send.setOnClickListener(v -> {
            String content = text.getText().toString();
            if (content.trim().isEmpty()) return;
            String to = getArguments() == null ? "" : getArguments().getString("extra_service_im_number", "");
            ChatClient.getInstance().chatManager().sendMessage(Message.createTxtSendMessage(content, to));
            text.setText("");
            messageList.refresh();
        });
        input.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        input.addView(send);
        root.addView(input);
        ChatClient.getInstance().chatManager().addMessageListener(received);
        messageList.refresh();
        return root;
    }

    @Override
    public void onDestroyView() {
        ChatClient.getInstance().chatManager().removeMessageListener(received);
        super.onDestroyView();
    }

    public void onBackPressed() { }
}
