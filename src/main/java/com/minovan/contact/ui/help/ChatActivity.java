package com.minovan.contact.ui.help;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.hyphenate.chat.ChatClient;
import com.hyphenate.chat.ChatManager;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.Message;
import com.hyphenate.chat.OfficialAccount;
import com.hyphenate.helpdesk.callback.ValueCallBack;
import com.hyphenate.helpdesk.easeui.UIProvider;
import com.hyphenate.helpdesk.easeui.recorder.MediaManager;
import com.hyphenate.helpdesk.easeui.ui.BaseActivity;
import com.hyphenate.helpdesk.easeui.ui.ChatFragment;
import com.hyphenate.helpdesk.easeui.util.CommonUtils;
import com.hyphenate.helpdesk.model.AgentInfo;
import com.hyphenate.helpdesk.model.MessageHelper;
import com.minovan.contact.R;
import com.minovan.contact.base.BaseActivityManager;
import com.minovan.contact.util.AESCrypt;
import com.minovan.contact.util.Utils;
import com.minovan.contact.util.huanxin.HuanXinMgr;
import com.minovan.contact.widget.DialogTopMessage;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * 环信聊天页面
 */
public class ChatActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    protected BaseActivityManager baseActivityManager = BaseActivityManager.Companion.getActivityManager();

    public static ChatActivity instance;
    private ChatFragment chatFragment;
    String toChatUsername;
    DialogTopMessage topMsgDialog;//权限申请弹窗
    String notificationMsg;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_activity_chat);
        instance = this;
        baseActivityManager.addActivity(this);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            toChatUsername = bundle.getString("extra_service_im_number");
            if (bundle.containsKey("notificationMsg")) {
                notificationMsg = bundle.getString("notificationMsg");
            }
        }
        chatFragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("chatFragment");
        if (chatFragment == null) {
            chatFragment = new CustomChatFragment();
            //传入参数
            chatFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment, "chatFragment").commit();
        }

        //需要设置UIProvider提供必要的信息
        setEaseUIProvider(this);

        UIProvider.getInstance().userInfo = HuanXinMgr.Companion.getInstance().getUserInfo();

        ChatClient.getInstance().chatManager().getCurrentSessionId(toChatUsername, new ValueCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                Log.e("TAG  value:", s);

                if (s.isEmpty()) {
                    //说明会话还在机器人阶段,用户可能再次打开app，需要重新显示一遍欢迎语
                    getNewRobotWelcome();
                } else {
                    Log.i("ChatActivity", "会话咨询中，不显示欢迎语");
                    showConnetedPersonMessage();
                }
                if (!TextUtils.isEmpty(notificationMsg)) {
                    sendTextMessage(notificationMsg, false);
                }
            }

            @Override
            public void onError(int i, String s) {
                Log.i("ChatActivity", "获取会话Session Error : " + s);
                getNewRobotWelcome();
                if (!TextUtils.isEmpty(notificationMsg)) {
                    sendTextMessage(notificationMsg, false);
                }
            }
        });

        ChatManager.getInstance().markAllConversationsAsRead();

        checkAudioPermissions();

    }

    @Override
    protected void onStop() {
        super.onStop();
        clearUnreadCount();
    }

    private void checkAudioPermissions() {
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // 有权限，直接do anything.
            checkCameraPermissions();
        } else {
            // 没有权限，申请权限。
            topMsgDialog = Utils.INSTANCE.showTopMessage(this, getResources().getString(R.string.permission_desc), getResources().getString(R.string.permission_record_audio));
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.permission_record_audio),
                    6, perms);
        }
    }

    private void checkCameraPermissions() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            // 没有权限，申请权限。
            topMsgDialog = Utils.INSTANCE.showTopMessage(this, getResources().getString(R.string.permission_desc), getResources().getString(R.string.permission_camera_album));
            EasyPermissions.requestPermissions(this, getResources().getString(R.string.permission_camera_album),
                    1, perms);
        }
    }

    private void setEaseUIProvider(final Context context) {
        UIProvider.getInstance().setUserProfileProvider(new UIProvider.UserProfileProvider() {
            @Override
            public void setNickAndAvatar(final Context context, final Message message, final ImageView userAvatarView, final TextView usernickView) {

                if (message.direct() == Message.Direct.RECEIVE) {
                    AgentInfo agent = MessageHelper.getAgentInfo(message);
                    OfficialAccount account = message.getOfficialAccount();
                    if (usernickView != null) {
                        if (agent != null) {
                            String nickname = agent.getNickname();
                            if (!TextUtils.isEmpty(nickname)) {
                                usernickView.setText(nickname);
                            } else {
                                usernickView.setText("在线客服");
                            }
                        } else {
                            usernickView.setText("在线客服");
                        }
                    }
                    if (userAvatarView != null) {
                        userAvatarView.setImageResource(R.drawable.hd_default_avatar);
                        if (account != null && !TextUtils.isEmpty(account.getImg())) {
                            String avatar = account.getImg();
                            if (!TextUtils.isEmpty(avatar)) {
                                if (!avatar.startsWith("http")) {
                                    avatar = "http:" + avatar;
                                }
                                Glide.with(context).load(avatar)
                                        .apply(RequestOptions.placeholderOf(R.drawable.hd_default_avatar)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL))
                                        .into(userAvatarView);
                            }
                        }
                        if (agent != null && !TextUtils.isEmpty(agent.getAvatar())) {
                            String avatar = agent.getAvatar();
                            if (!TextUtils.isEmpty(avatar)) {
                                if (!avatar.startsWith("http")) {
                                    avatar = "http:" + avatar;
                                }
                                Glide.with(context).load(avatar)
                                        .apply(RequestOptions.placeholderOf(R.drawable.hd_default_avatar)
                                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                                .circleCrop())
                                        .into(userAvatarView);
                            }
                        }
                    }
                } else {
                    if (userAvatarView != null) {
                        userAvatarView.setImageResource(R.drawable.hd_default_avatar);
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MediaManager.release();
        instance = null;
        baseActivityManager.removeActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String service = intent.getStringExtra("extra_service_im_number");
        if (toChatUsername.equals(service)) { //点击推送，可以是不同的service
            super.onNewIntent(intent);
        } else {
            // make sure only one chat activity is opened
            ChatManager.getInstance().markAllConversationsAsRead();
            finish();
            startActivity(intent);
        }

    }

    @Override
    public void onBackPressed() {
        if (chatFragment != null) {
            chatFragment.onBackPressed();
        }
        if (CommonUtils.isSingleActivity(this)) {
            ChatManager.getInstance().unbindChat();
            finish();

        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 用户已进入会话
     */
    public void showConnetedPersonMessage() {
        sendTextMessage(getString(R.string.huanxin_chat_connect_person), true);
    }

    /**
     * isReceive 为 true 时作为收到的消息保存到本地，否则发送出去
     */
    public void sendTextMessage(String message, Boolean isReceive) {
        if (isReceive) {
            Message mMessage = Message.createReceiveMessage(Message.Type.TXT);
            EMTextMessageBody messageBody = new EMTextMessageBody(message);
            mMessage.setFrom(AESCrypt.INSTANCE.decrypt(""));
            mMessage.addBody(messageBody);
            mMessage.setMsgTime(System.currentTimeMillis());
            mMessage.setStatus(Message.Status.SUCCESS);
            mMessage.setMsgId(UUID.randomUUID().toString());
            ChatClient.getInstance().chatManager().saveMessage(mMessage);
        } else {
            Message mMessage = Message.createTxtSendMessage(message, AESCrypt.INSTANCE.decrypt(""));
            ChatClient.getInstance().chatManager().sendMessage(mMessage);
        }

        if (chatFragment.messageList != null) {
            chatFragment.messageList.refresh();
        }
    }

    /**
     * 人工客服界面消息，直接保存本地，不影响消息发件箱
     */
    public void saveMessage(String message) {
        Message mMessage = Message.createReceiveMessage(Message.Type.TXT);
        EMTextMessageBody messageBody = null;
        if (!isRobotMenu(message)) {
            messageBody = new EMTextMessageBody(message);
        } else {
            try {
                messageBody = new EMTextMessageBody("");
                JSONObject menuObject = new JSONObject(message);
                mMessage.setAttribute("msgtype", menuObject);

            } catch (Exception e) {
                Toast.makeText(this, "exception=" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

        mMessage.setFrom(AESCrypt.INSTANCE.decrypt(""));
        mMessage.addBody(messageBody);
        mMessage.setMsgTime(System.currentTimeMillis());
        mMessage.setStatus(Message.Status.SUCCESS);
        mMessage.setMsgId(UUID.randomUUID().toString());
        ChatClient.getInstance().chatManager().saveMessage(mMessage);

        if (chatFragment.messageList != null) {
            chatFragment.messageList.refresh();
        }
    }


    private boolean isRobotMenu(String message) {
        try {
            JSONObject object = new JSONObject(message);
            JSONObject choiceObject = object.getJSONObject("choice");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 获取会话侧所设置的欢迎语，并且转化为本地消息发送
     */
    public void getNewRobotWelcome() {
        final String urlplus = "/v1/webimplugin/tenants/robots/welcome?channelType=easemob&originType=app&tenantId=%s&orgName=%s&appName=%s&userName=%s&token=%s";
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                final String url = System.getProperty("contact.helpdesk", "https://kefu.easemob.com") + urlplus;
                String formatUrl = String.format(url, AESCrypt.INSTANCE.decrypt(""),
                        AESCrypt.INSTANCE.decrypt(""),
                        AESCrypt.INSTANCE.decrypt(""),
                        AESCrypt.INSTANCE.decrypt(""),
                        ChatClient.getInstance().accessToken());
                Request request = new Request.Builder()
                        .url(formatUrl)
                        .get()//默认就是GET请求，可以不写
                        .build();
                try {
                    Response response = client.newCall(request).execute();
                    String str = response.body().string();
                    JSONObject object = new JSONObject(str);
                    Log.d("ChatActivity", object.getJSONObject("entity").getString("greetingText"));
                    int type = object.getJSONObject("entity").getInt("greetingTextType");
                    String welcomeText = object.getJSONObject("entity").getString("greetingText");
                    if (type == 0) {
                        HuanXinPreferences.getInstance().setRobotWelcome(welcomeText);
                        saveMessage(welcomeText);
                    } else if (type == 1) {
                        welcomeText = welcomeText.replaceAll("&amp;quot;", "\"");
                        JSONObject menuObject = new JSONObject(welcomeText);
                        JSONObject extObject = menuObject.getJSONObject("ext");
                        String msgType = extObject.getJSONObject("msgtype").toString();
                        if (!msgType.isEmpty()) {
                            saveMessage(msgType);
                        }

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    void clearUnreadCount() {
        //inform conversation list clear unread count
        ChatManager.getInstance().markAllConversationsAsRead();

        HuanXinMgr instance = HuanXinMgr.Companion.getInstance();
        if (instance != null) {
            instance.reloadUnreadCount();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 把回调结果传递给EasyPermissions处理
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d("EasyPermissions.PermissionCallbacks", "申请成功时调用");
        if (topMsgDialog != null) {
            topMsgDialog.dismiss();
            topMsgDialog = null;
        }
        if (requestCode == 6) {
            checkCameraPermissions();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d("EasyPermissions.PermissionCallbacks", "申请拒绝时调用");
        if (topMsgDialog != null) {
            topMsgDialog.dismiss();
            topMsgDialog = null;
        }
        if (requestCode == 6) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this).setTitle(getString(R.string.permission_title)).setRationale(getString(R.string.permission_record_audio)).build().show();
            }
            checkCameraPermissions();
        } else if (requestCode == 1) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                new AppSettingsDialog.Builder(this).setTitle(getString(R.string.permission_title)).setRationale(getString(R.string.permission_camera)).build().show();

            }
        }


    }
}
