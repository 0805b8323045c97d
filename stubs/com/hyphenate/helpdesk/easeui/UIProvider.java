// Stand-in for the Easemob helpdesk UI kit's provider (com.hyphenate.helpdesk.easeui.UIProvider):
// holds the visitor's details and the nick/avatar provider the chat screen sets.
package com.hyphenate.helpdesk.easeui;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.hyphenate.chat.Message;

public class UIProvider {
    private static final UIProvider INSTANCE = new UIProvider();

    /** The visitor as the helpdesk shows them. */
    public static class UserInfo {
        public final String name;
        public final String phone;
        public final String site;

        public UserInfo(String name, String phone, String site) {
            this.name = name;
            this.phone = phone;
            this.site = site;
        }
    }

    public interface UserProfileProvider {
        void setNickAndAvatar(Context context, Message message, ImageView userAvatarView, TextView usernickView);
    }

    public UserInfo userInfo;
    private UserProfileProvider userProfileProvider;

    public static UIProvider getInstance() { return INSTANCE; }

    public void setUserProfileProvider(UserProfileProvider provider) { userProfileProvider = provider; }

    public UserProfileProvider getUserProfileProvider() { return userProfileProvider; }
}
