/*
 * Serves as the message-centre service that AlarmManager starts. When created, it registers itself
 * with the agent for issued messages, network connects and disconnects, device updates and
 * removals, and login completion. It also installs a CmdInterceptor so that cmd instructions in
 * pulled messages are parsed. Each callback logs its event, and issue also reads the message
 * target.
 */
package com.minovan.contact.util.alarmcloud;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.welnonor.net.service.agent.ThingsAgent;
import com.welnonor.net.service.entity.Message;
import com.welnonor.net.service.interceptor.CmdInterceptor;
import com.welnonor.net.service.listener.IssueMessageListener;
import com.welnonor.net.service.listener.NetworkConnectListener;
import com.welnonor.net.service.listener.OnLoginCompleteCallback;
import com.welnonor.net.service.listener.ThingsUpdateListener;

public class AppService extends IntentService implements IssueMessageListener, NetworkConnectListener, ThingsUpdateListener, OnLoginCompleteCallback {
    private static final String TAG = "AppService";

    public AppService() {
        // Android needs this no-argument constructor to create the service; the name is passed to
        // IntentService for its worker thread.
        super("AppService");
    }

    /**
     * Lets a caller choose the worker thread name passed to IntentService.
     */
    public AppService(String name) {
        super(name);
    }


    /**
     * 服务创建时执行的设置
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //添加消息中心监听和客户端消息拉取拦截器（解析消息中的cmd指令）
        ThingsAgent.getInstance().getMessageManager().setIssueMessageListener(this);
        // The same instance serves as listener for several managers, so its callbacks may arrive
        // from the agent rather than through intents.
        ThingsAgent.getInstance().getMessageManager().setNetworkConnectListener(this);
        ThingsAgent.getInstance().getMessageManager().setInterceptor(new CmdInterceptor());
        ThingsAgent.getInstance().getThingsManager().setThingsUpdateListener(this);
        ThingsAgent.getInstance().setOnLoginComplete(this);
    }
    /**
     * 登录完毕
     */
    @Override
    public void onLoginComplete() {
        Log.d(TAG, "onLoginComplete()");
    }

    /**
     * 网络连接
     */
    @Override
    public void onConnect() {
        Log.d(TAG, "onConnect()");
    }
    /**
     * 网络未连接
     */
    @Override
    public void onDisconnect() {
        Log.d(TAG, "onDisconnect()");
    }
    /**
     * 设备变化
     */
    @Override
    public void onUpdate(String id) {
        Log.d(TAG, "onUpdate()  Tid:"+id);
    }
    /**
     * 设备移除
     */
    @Override
    public void onRemove(String id) {
        Log.d(TAG, "onRemove() Tid:"+id);
    }
    /**
     * 收到消息
     */
    @Override
    public void issue(Message message) {
        // Logs the whole message through its toString.
        Log.d(TAG, message.toString());
        message.getTarget();
    }

    /**
     * Intents delivered to the service are not processed here; all work happens in the listener
     * callbacks.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }

}
