// Stand-in for the Easemob helpdesk UI kit's chat fragment (easeui.ui.ChatFragment): shows the
// conversation's messages in its message list.
package com.hyphenate.helpdesk.easeui.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.hyphenate.helpdesk.easeui.widget.MessageList;

public class ChatFragment extends Fragment {
    public MessageList messageList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        messageList = new MessageList(inflater.getContext());
        messageList.refresh();
        return messageList;
    }

    public void onBackPressed() { }
}
