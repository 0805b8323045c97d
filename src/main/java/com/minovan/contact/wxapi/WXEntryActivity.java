/*
 * Runs the WeChat sign-in flow for either a login/registration or an account-bind request, chosen
 * by the "action" intent extra. onCreate stores that action in SharedPrefs and sends an auth
 * request. onResp receives the authorization code, and getResult trades it on a worker thread for
 * openid and access_token. The Handler hands those to getUID, which fetches the user's profile on
 * a second thread and posts it back. The Handler then saves the profile, starts an avatar
 * download, and calls the app backend to log in or bind. Each outcome finishes every activity
 * tracked by GodFinger, sometimes after opening another screen first.
 */
package com.minovan.contact.wxapi;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.minovan.contact.MainActivity;
import com.minovan.contact.R;
import com.minovan.contact.bean.UserBean;
import com.minovan.contact.ui.login.LoginTop;
import com.minovan.contact.ui.login.PhoneBindActivity;
import com.minovan.contact.util.AESCrypt;
import com.minovan.contact.util.DataCleanManager;
import com.minovan.contact.util.NetworkCallback;
import com.minovan.contact.util.OkHttpClientUtil;
import com.minovan.contact.util.SharedPrefs;
import com.minovan.contact.widget.GodFinger;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Implements IWXAPIEventHandler so that api.handleIntent can deliver SDK callbacks to onReq and
 * onResp.
 */
public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    private static final String TAG = "wechat";
    /** 记录进行判断返回值的标识 */
    protected static final int RETURN_OPENID_ACCESSTOKEN = 0;
    /**
     * These two values go into Message.what and select the Handler branch: 0 after the
     * code-for-token exchange, 1 after the profile fetch.
     */
    protected static final int RETURN_NICKNAME_UID = 1;
    /** 微信apI对象 */
    private IWXAPI api;
    /** 向微信请求登陆的参数 */
    private SendAuth.Req req;

    /**
     * Written by the Handler when the token message arrives, and read later in the profile branch
     * and the backend callbacks. Because it is static, every instance shares it, and it keeps its
     * last value until the Handler overwrites it.
     */
    private static String openId = "";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_wechat);
        // Fades the window alpha from fully opaque to half over 500 ms; see dimBackground.
        dimBackground(1f, .5f);
        // Registers this activity with GodFinger, because every exit path below finishes the
        // activities returned by GodFinger.Companion.getActivity().
        GodFinger.Companion.addActivity(this);
        getSupportActionBar().setTitle(getString(R.string.user_reg));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.abc_vector_test);
//        到上一个activity界面需要使用的参数
        String action = getIntent().getStringExtra("action");
        Log.i("wechat", "action::::::::" + action);
        getSupportActionBar().hide();
//        注册app到微信
        String appid = AESCrypt.INSTANCE.decrypt("");
        // The app id comes from AESCrypt; the same decrypted value is later passed to registerApp.
        api = WXAPIFactory.createWXAPI(this, appid, false);
        // If WeChat is missing, this shows the on-screen notice and stores an error message in
        // SharedPrefs for another screen. It then finishes the tracked activities and returns
        // before registerApp, so no auth request is sent.
        if (!api.isWXAppInstalled()) {
            findViewById(R.id.wechat_notinstall).setVisibility(View.VISIBLE);
            SharedPrefs.INSTANCE.setWeixinErroMsg(getApplicationContext(), getString(R.string.weixin_notinstall));
            List<Activity> activities = GodFinger.Companion.getActivity();
            for (Activity activity : activities){
                activity.finish();
            }
            return;
        }
        api.registerApp(appid);
        try {
            // Lets the SDK inspect the launching intent and call onReq or onResp if the intent
            // carries a WeChat callback; a NullPointerException from this call is only logged.
            api.handleIntent(getIntent(), this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // Both recognised actions take the same steps. The action is stored in SharedPrefs because
        // popToRoot and the Handler read it from there, not from the intent. A null or unknown
        // action sends no request.
        if (action != null){
            if (action.equals("regOrLogin")){
                SharedPrefs.INSTANCE.setAction(getApplicationContext(), action);
                sendAuth();
            } else if (action.equals("bundle")){
                SharedPrefs.INSTANCE.setAction(getApplicationContext(), action);
                sendAuth();
            }
        }
    }

    /** 向微信发出请求登陆的方法 */
    private void sendAuth() {
        Log.i("wechat","sendAuth");
        String scope =AESCrypt.INSTANCE.decrypt("");
        String state =AESCrypt.INSTANCE.decrypt("");
        // Builds the auth request with scope and state decrypted by AESCrypt and keeps it in a
        // field. WeChat returns the state unchanged in its reply.
        req = new SendAuth.Req();
        /* 授权作用域 */
        req.scope = scope;
        /* 用于保持请求和回调的状态，授权请求后原样带回给第三方。 */
        req.state = state;
        // Hands the request to WeChat; the result arrives later through onResp.
        api.sendReq(req);
    }

    /**
     * Used after a successful bind. It saves only the profile JSON and leaves the stored token
     * alone, unlike saveUserData. A null response writes nothing.
     */
    private void bindSaveUserData(JSONObject jsonUserData) {
        if (jsonUserData != null) {
            UserBean.Companion.saveSharedPrefsJson(getApplicationContext(), jsonUserData);
        }
    }
    private void saveUserData(JSONObject jsonUserData) {
        if (jsonUserData != null) {
            // Reads the token from the "accessToken" key. optString gives an empty string when the
            // key is absent, so a reply without it stores "".
            SharedPrefs.INSTANCE.setToken(WXEntryActivity.this, jsonUserData.optString("accessToken"));
            UserBean.Companion.saveSharedPrefsJson(getApplicationContext(), jsonUserData);
        }
    }

    /**
     * Every menu item, including the home/up arrow, simply finishes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests from WeChat are only logged; nothing acts on them.
        Log.i("wechat", "onReq " + baseReq);
    }

    /** 第三方应用发送到微信的请求处理后，响应结果会回调到该方法 */
    @Override
    public void onResp(BaseResp resp) {
        Log.i("wechat", "onResp" + resp);
        /** 判断发送/请求是否成功 */
        SendAuth.Resp authResp = (SendAuth.Resp)resp;
        // A non-empty code starts the token exchange. A null or empty code shows a failure toast
        // and unwinds through popToRoot.
        if (authResp.code != null && !authResp.code.equals("")){
            getResult(authResp.code);
        }  else {
            Toast.makeText(getApplicationContext(), "获取微信授权失败", Toast.LENGTH_LONG).show();
            popToRoot();
        }
    }

    /**
     * Only the stored action "regOrLogin" reopens LoginTop, and it starts that screen before
     * finishing the tracked activities. Any other action, or none, just finishes them.
     */
    private void popToRoot() {
        if (SharedPrefs.INSTANCE.getAction(getApplicationContext()) != null) {
            String action = SharedPrefs.INSTANCE.getAction(getApplicationContext());
            if (Objects.equals(action, "regOrLogin")) {
                Intent intent = new Intent(getApplicationContext(), LoginTop.class);
                startActivity(intent);
                List<Activity> activities = GodFinger.Companion.getActivity();
                for (Activity activity : activities) {
                    activity.finish();
                }
            } else {
                List<Activity> activities = GodFinger.Companion.getActivity();
                for (Activity activity : activities) {
                    activity.finish();
                }
            }
        } else {
            List<Activity> activities = GodFinger.Companion.getActivity();
            for (Activity activity : activities) {
                activity.finish();
            }
        }

    }

    private void getResult(String code) {
        // Network calls cannot run on Android's main thread, so the exchange runs on a new Thread
        // and the results return through the Handler.
        Log.i("wechat", "getResult");
//        通过code获取access_token，openid
        if (code == null) {
            popToRoot();
        } else {
            new Thread() {
                @Override
                public void run() {
                    // Builds the OAuth access_token URL from the decrypted app id and secret, the
                    // code just received and grant_type=authorization_code.
                    String initUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" +
                            AESCrypt.INSTANCE.decrypt("")+ "&secret="+AESCrypt.INSTANCE.decrypt("") + "&code=" +
                            code +"&grant_type=authorization_code";
                    try {
                        // If this returns null, or getString throws for a missing key, no message
                        // is posted; the exception is printed and the flow stops here.
                        JSONObject jsonObject = JsonUtils.initSSLWithHttpClinet(initUrl);
                        if (jsonObject != null) {
                            // This local openId hides the static field, which is only assigned
                            // later on the Handler's thread.
                            String openId = jsonObject.getString("openid").toString().trim();
                            String accessToken = jsonObject.getString("access_token").toString().trim();
                            Log.i("wechat", "openid = " + openId);
                            Log.i("wechat", "access_token received");
                            // The values travel in a Bundle in msg.obj. The Handler was created
                            // during activity construction, so its messages run on the thread that
                            // built the activity.
                            Message msg = handler.obtainMessage();
                            msg.what = RETURN_OPENID_ACCESSTOKEN; //识别获取openid，access——token
                            Bundle data = new Bundle();
                            data.putString("openid", openId);
                            data.putString("access_token", accessToken);
                            msg.obj = data;
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    /**
     * Acts as a two-step state machine keyed on msg.what. Step 0 starts the profile fetch, and
     * step 1 stores the profile and contacts the backend.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i("wechat", "微信返回值： " + msg.what);
            switch (msg.what) {
                case RETURN_OPENID_ACCESSTOKEN:
                    Log.i("wechat", "RETURN_OPENID_ACCESSTOKEN");
                    Bundle data = (Bundle)msg.obj;
                    String access_token = data.getString("access_token");
                    // Sets the shared static openId before getUID, so the step-1 branch and its
                    // callbacks can read it.
                    openId = data.getString("openid");
                    getUID(openId, access_token);//调用方法，跳入另一个线程中
                    break;
                case RETURN_NICKNAME_UID:
                    Log.i("wechat", "RETURN_NICKNAME_UID");
                    Bundle data1 = (Bundle)msg.obj;
                    final String nick = data1.getString("nickname");
                    final String uid = data1.getString("unionid");
                    final String headImg = data1.getString("headimgurl");
                    Log.i("wechat", "nickname::" + nick);
                    Log.i("wechat", "getDisplayName::" + SharedPrefs.INSTANCE.getDisplayName(getApplicationContext()));
                    // The uid preference is filled with the unionid value from the profile, not
                    // the openid.
                    SharedPrefs.INSTANCE.setUid(getApplicationContext(), uid);
                    SharedPrefs.INSTANCE.setHead(getApplicationContext(), headImg);
                    Log.i("wechat", "headimgurl::" + headImg);
                    String fileName = "wechat.jpg";
                    // Uses a fixed file name in the app's external Pictures folder, so each
                    // sign-in replaces the previous avatar. Any existing file is deleted before
                    // the new download is requested.
                    File file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
                    if (file.exists()) {
                        DataCleanManager.INSTANCE.deleteDir(file);
                    }
                    SharedPrefs.INSTANCE.setFileName(getApplicationContext(), fileName);
                    if (headImg != null && (headImg.startsWith("http://") || headImg.startsWith("https://"))) {
                        DownloadManager.Request imgDownload = new DownloadManager.Request(Uri.parse(headImg));
                        imgDownload.setDestinationUri(Uri.fromFile(file));
                        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        manager.enqueue(imgDownload);
                        SharedPrefs.INSTANCE.setHead(getApplicationContext(), file.getPath());
                    }
                    // The action saved in onCreate decides between logging in and binding.
                    if (SharedPrefs.INSTANCE.getAction(getApplicationContext()).equals("regOrLogin")) {
                        Log.i("#############action", "regOrLogin");
                        // Treats null, "", "null" and "-" as a missing openId. In login mode that
                        // sets the login-failed message and closes the flow without calling the
                        // backend.
                        if (openId == null || openId.equals("") || openId.equals("null") || openId.equals("-")) {
                            SharedPrefs.INSTANCE.setWeixinErroMsg(getApplicationContext(), getResources().getString(R.string.userdetail_wechat_login_fail));
                            List<Activity> activities = GodFinger.Companion.getActivity();
                            for (Activity activity : activities){
                                activity.finish();
                            }
                        } else {
                            //        进行网络请求
                            OkHttpClientUtil.Companion okHttpClientUtil = OkHttpClientUtil.Companion;
                            // On success it saves the token and profile, opens MainActivity, and
                            // then finishes the tracked activities.
                            okHttpClientUtil.loginWechat(getApplicationContext(), openId, nick, headImg, new NetworkCallback() {
                                @Override
                                public void onNetworkSuccess(String res, JSONObject jObject) {
                                    saveUserData(jObject);
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    startActivity(intent);
                                    List<Activity> activities = GodFinger.Companion.getActivity();
                                    for (Activity activity : activities){
                                        activity.finish();
                                    }
                                }

                                @Override
                                public void onNetworkFail(String res, String msg, int error) {
                                    // Error code -1 sends the user to PhoneBindActivity with nick,
                                    // openId and headImg as extras. Any other code stores a
                                    // generic retry message and closes the flow.
                                    if (error == -1) {
                                        Intent intent = new Intent(getApplicationContext(), PhoneBindActivity.class);
                                        intent.putExtra("nick", nick);
                                        intent.putExtra("openId", openId);
                                        intent.putExtra("headImg", headImg);
                                        startActivity(intent);
                                        List<Activity> activities = GodFinger.Companion.getActivity();
                                        for (Activity activity : activities){
                                            activity.finish();
                                        }
                                    } else  {
                                        SharedPrefs.INSTANCE.setWeixinErroMsg(getApplicationContext(),"微信登录失败，请重试！");
                                        List<Activity> activities = GodFinger.Companion.getActivity();
                                        for (Activity activity : activities){
                                            activity.finish();
                                        }
                                    }
                                }
                            });
                        }
                    } else if (SharedPrefs.INSTANCE.getAction(getApplicationContext()).equals("bundle")) {
                        Log.i("#############action", "bundle");
                        // Binding uses the same openId validity test as login. If it passes,
                        // bindWechat attaches this WeChat account to the current user.
                        if (openId != null && !openId.equals("") && !openId.equals("null") && !openId.equals("-")) {
                            //        进行网络请求
                            OkHttpClientUtil.Companion okHttpClientUtil = OkHttpClientUtil.Companion;
                            okHttpClientUtil.bindWechat(getApplicationContext(), openId, nick, headImg, new NetworkCallback() {
                                @Override
                                public void onNetworkSuccess(String res, JSONObject jObject) {
                                    // Success stores the returned profile and a bind-success
                                    // message in SharedPrefs. Failure stores the backend's msg
                                    // text. Both then finish the tracked activities.
                                    bindSaveUserData(jObject);
                                    SharedPrefs.INSTANCE.setWeixinErroMsg(getApplicationContext(), getResources().getString(R.string.userdetail_wechat_bind_success));
                                    List<Activity> activities = GodFinger.Companion.getActivity();
                                    for (Activity activity : activities){
                                        activity.finish();
                                    }
                                }
                                @Override
                                public void onNetworkFail(String res, String msg, int error) {
                                    SharedPrefs.INSTANCE.setWeixinErroMsg(getApplicationContext(), msg);
                                    List<Activity> activities = GodFinger.Companion.getActivity();
                                    for (Activity activity : activities){
                                        activity.finish();
                                    }
                                }
                            });
                        }
                    }
                default:
                    Log.d("WXEntryActivity","进入了Default");
            }
        }
    };

    /**
     * 通过openid和accessToken获取微信用户信息
     * @param openId 用户的openid
     * @param access_token 授权得到的accessToken
     */
    private void getUID(final String openId, final String access_token) {
        // The second network step, also on its own thread. It needs the openid and access_token
        // from step 0 and posts step 1 with nickname, unionid and headimgurl.
        Log.i("wechat", "getUID");
        new Thread() {
            @Override
            public void run() {
                String getUserUrl = "https://api.weixin.qq.com/sns/userinfo?access_token=" + access_token + "&openid=" + openId;
                try {
                    // If the request returns null, or a profile key is missing, the resulting
                    // exception is caught and printed, and no step-1 message is sent.
                    JSONObject obj = JsonUtils.initSSLWithHttpClinet(getUserUrl);
                    String nickname = obj.getString("nickname");
                    String uid = obj.getString("unionid");
                    String headimg = obj.getString("headimgurl");
                    Log.i("wechat", "nickname = " + nickname);
                    Log.i("wechat", "unionid = " + uid);
                    Log.i("wechat", "headimgurl = " + headimg);
                    Message msg = handler.obtainMessage();
                    msg.what = RETURN_NICKNAME_UID;
                    Bundle data = new Bundle();
                    data.putString("nickname", nickname);
                    data.putString("unionid", uid);
                    data.putString("headimgurl", headimg);
                    msg.obj = data;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void dimBackground(final Float from, final Float to) {
        final Window window = getWindow();
        // The animated value runs from from to to over 500 ms. With the default
        // accelerate-decelerate curve, halfway through, at 250 ms, 1f→.5f gives an alpha of 0.75.
        ValueAnimator backgroundAnime = ValueAnimator.ofFloat(from, to);
        backgroundAnime.setDuration(500);
        backgroundAnime.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Every frame copies the window attributes with the new alpha and reapplies them,
                // since changing the alpha alone does not update the window.
                attributes.alpha = (Float) animation.getAnimatedValue();
                window.setAttributes(attributes);
            }
        });
        backgroundAnime.start();
    }
}
