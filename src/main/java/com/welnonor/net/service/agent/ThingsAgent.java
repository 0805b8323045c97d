/*
 * Wraps the native ThingsSDK behind a lazily created singleton that receives the SDK's callbacks
 * and routes them to the app's managers. initialize must run first: it makes this object the SDK's
 * callback target and creates the argument store, the pending request list and both managers,
 * which several later methods skip work without. A login call stores the listener, configures and
 * connects the SDK, and onConnect reports the outcome. onFlowedEnd then fetches the user profile
 * and server info before announcing that login is complete. Requests sent through addRequest are
 * matched back to their callbacks in onResponse by the id the SDK returns.
 */
package com.welnonor.net.service.agent;

import android.app.Application;
import android.util.Log;

import com.welnonor.net.service.constant.Api;
import com.welnonor.net.service.constant.Keys;
import com.welnonor.net.service.entity.Version;
import com.welnonor.net.service.entity.user.ServerInfo;
import com.welnonor.net.service.entity.user.UserProfileResult;
import com.welnonor.net.service.listener.FlowedUpdateCallback;
import com.welnonor.net.service.listener.LoginListener;
import com.welnonor.net.service.listener.OnLoginCompleteCallback;
import com.welnonor.net.service.manager.MessageManager;
import com.welnonor.net.service.manager.ThingsManager;
import com.welnonor.net.service.request.Request;
import com.welnonor.net.service.request.RequestNode;
import com.welnonor.net.service.utils.SPUtils;
import com.welnonor.sdk.ThingsImp;
import com.welnonor.sdk.ThingsSDK;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * ThingsSDK 的Java封装
 * 备选命名: Commander  Terminal
 */
public class ThingsAgent implements ThingsImp, FlowedUpdateCallback {
    private static final String TAG = "ThingsAgent";

    /**
     * Created on the first getInstance call and never assigned anywhere else in this class.
     */
    private static ThingsAgent mInstance;//单例

    /**
     * Kept from initialize so that cancelLogin has a context for clearing the saved centre name
     * preference.
     */
    private Application app;

    // 参数管理
    private Arguments mArguments;

    //业务管理单元
    private ThingsManager mThingsManager;

    //消息管理
    private MessageManager mMessageManager;

    /**
     * Replaced by each login call; onConnect does nothing while it is null, and onFlowedEnd
     * reports completion to it.
     */
    private LoginListener mLoginListener;
    /**
     * A second completion listener, told after mLoginListener once the profile request succeeds.
     */
    private OnLoginCompleteCallback mOnLoginCompleteCallback;

    /**
     * Pending requests paired with the id that ThingsSDK.request returned; an entry is dropped
     * after its first response.
     */
    private List<RequestNode> mRequestNodeList;

    //获取实例
    public static ThingsAgent getInstance() {
        // Double-checked creation: the second null test inside the class lock stops two threads
        // that both saw null from each building an instance.
        if (mInstance == null) {
            synchronized (ThingsAgent.class) {
                if (mInstance == null) {
                    mInstance = new ThingsAgent();
                }
            }
        }
        return mInstance;
    }

    /**
     * Must run before any login or request, because it creates the fields those methods read and
     * registers this object to receive the SDK callbacks.
     */
    public void initialize(Application application) {
        this.app = application;
        ThingsSDK.init();
        ThingsSDK.setDebug(true);
        ThingsSDK.setThingsImp(this);
        mRequestNodeList = new ArrayList<>();
        mArguments = new Arguments(application);
        mThingsManager = new ThingsManager(application, this);
        mMessageManager = new MessageManager(application);
        Log.w(TAG, "=============================");
        Log.w(TAG, "| CWNet version:" + Version.version + "  code:" + Version.code + "|");
        Log.w(TAG, "=============================");
    }

    public void setOnLoginComplete(OnLoginCompleteCallback onLoginCompleteCallback) {
        mOnLoginCompleteCallback = onLoginCompleteCallback;
    }

    public Arguments getArguments() {
        return mArguments;
    }

    public ThingsManager getThingsManager() {
        return mThingsManager;
    }

    public MessageManager getMessageManager() {
        return mMessageManager;
    }

    /**
     * 通过IP端口进行登录
     */
    public void login(String token, String ip, String port, LoginListener loginListener) {
        mLoginListener = loginListener;
        // Starts a fresh SDK instance before setting credentials; the address argument is built as
        // host:<ip>;port:<port>.
        ThingsSDK.newThing();
        // The fixed string goes in the user-name slot and the token in the password slot, the same
        // positions the account login below uses for name and password.
        ThingsSDK.setLoginInfo("host:" + ip + ";port:" + port, "\ntoken", token);
        // connectServer only starts the connection; its result arrives later through onConnect.
        ThingsSDK.connectServer();
        // Only the address is stored here, so any account and password saved by an earlier login
        // stay as they were.
        if (mArguments != null) {
            mArguments.setIp(ip);
            mArguments.setPort(port);
        }
    }

    /**
     * 通过账号登录
     */
    public void login(String userName, String password, String ip, String port, LoginListener listener) {
        mLoginListener = listener;
        ThingsSDK.newThing();
        ThingsSDK.setLoginInfo("host:" + ip + ";port:" + port, userName, password);
        ThingsSDK.connectServer();
        if (mArguments != null) {
            mArguments.setAccount(userName);
            mArguments.setPassword(password);
            mArguments.setIp(ip);
            mArguments.setPort(port);
        }


    }

    /**
     * 取消登录
     */
    public void cancelLogin() {
        // Stops the connection attempt and releases the instance made by newThing, then clears the
        // cached arguments and saves an empty centre name.
        ThingsSDK.cancelConnectServer();
        ThingsSDK.releaseThing();
        mArguments.clearCache();
        SPUtils.savePref(app, Keys.centerName, "");
    }

    /**
     * A positive code means connected: conIP is decoded as UTF-8 into the session and the tid is
     * read from the SDK before success is reported. Codes -2 and -3 tear down through cancelLogin
     * and report 2 or 3. Zero, -1 and other negative codes are only logged.
     */
    @Override
    public void onConnect(int code, byte[] conIP) {
        Log.d(TAG, "onConnect() code is " + code);
        if (mLoginListener == null) {
            return;
        }
        if (code > 0) {
            try {
                if (mArguments != null) {
                    mArguments.setSession(new String(conIP, "UTF-8"));
                    mArguments.setTid(ThingsSDK.getSyncVar("", ""));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mLoginListener.onSucceed();
        } else if (code == -2) {
            cancelLogin();
            mLoginListener.onFailed(2);
        } else if (code == -3) {
            cancelLogin();
            mLoginListener.onFailed(3);
        }
    }


    /**
     * Converts filter and payload bytes to strings with the platform default charset and hands
     * both to MessageManager.
     */
    @Override
    public void onThingsPost(byte[] filter, byte[] dat) {
        if (mMessageManager != null) {
            mMessageManager.message(new String(filter), new String(dat));
        }
    }

    @Override
    public void onFlowedUpdate(int msg, String idPart) {
        if (mThingsManager != null) {
            mThingsManager.onFlowedUpdate(msg, idPart);
        }
    }

    /**
     * Sends two independent requests; login completion is announced only from the profile
     * request's onSuccess, whatever happens to the server-info request.
     */
    @Override
    public void onFlowedEnd() {
        // 获取用户信息
        new Request<UserProfileResult>(Api.GET_USER_PROFILE) {
            @Override
            public void onSuccess(UserProfileResult userProfileResult) {
                super.onSuccess(userProfileResult);
                if (userProfileResult != null && mArguments != null) {
                    mArguments.parserProfile(userProfileResult.getUserProfile());
                }
                // 登录完成
                if (mLoginListener != null) {
                    mLoginListener.onLoginComplete();
                }
                if (mOnLoginCompleteCallback != null) {
                    mOnLoginCompleteCallback.onLoginComplete();
                }
            }

            @Override
            public void onResponse(int statusCode, String data, String context) {
                super.onResponse(statusCode, data, context);
                // With status 200 the raw body is also parsed for configuration, apart from the
                // typed profile handled in onSuccess.
                if (statusCode == 200) {
                    if (mArguments != null) {
                        mArguments.parserNBConfig(data);
                    }
                }
            }
        }.send();

        new Request<ServerInfo>(Api.GET_SERVER_INFO) {
            @Override
            public void onSuccess(ServerInfo serverInfo) {
                super.onSuccess(serverInfo);
                if (serverInfo != null && mArguments != null) {
                    mArguments.setPicturePort(serverInfo.getDefaultJpgDownloadPort());
                }
            }
        }.send();

    }

    /**
     * Left empty, so the connection id is not used.
     */
    @Override
    public void onConnectImmediately(int cid) {

    }

    /**
     * Finds the first pending node whose id matches, forwards status, body and context to its
     * callback and removes it; returning right after the removal ends the loop before it steps
     * over the changed list. Responses with no matching id are only logged.
     */
    @Override
    public void onResponse(int statusCode, int reqId, byte[] data, byte[] context) {
        Log.d(TAG, "onResponse() statusCode:" + statusCode + "  reqId:" + reqId + "  body:" + new String(data) + "  context:" + new String(context));
        if (mRequestNodeList != null && mRequestNodeList.size() > 0) {
            for (RequestNode rn : mRequestNodeList) {
                if (rn != null && rn.getRequestId() == reqId) {
                    rn.getRequestCallback().onCallback(statusCode, data, context);
                    mRequestNodeList.remove(rn);
                    return;
                }
            }
        }
    }

    @Override
    public void onVarsPost(int flag, byte[] varName) {
        if (mThingsManager != null) {
            mThingsManager.onThingsUpdate(flag, new String(varName));
        }
    }

    /**
     * Sends at once through the SDK and records the returned id so that onResponse can route the
     * reply; before initialize the list is null, and the request is neither sent nor recorded.
     */
    public void addRequest(Request request) {
        if (mRequestNodeList != null) {
            int id = ThingsSDK.request(request.getAddress(), request.getCmd(), request.getContext());
            mRequestNodeList.add(new RequestNode(request, id));
        }
    }
}
