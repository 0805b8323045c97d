/*
 * Reports login success, completion or failure; onFailed receives a code such as the network or
 * account error constants.
 */
package com.welnonor.net.service.listener;

public interface LoginListener {

    int LOGIN_NETWORK_ERROR = 2; //网络连接超时或网络不可用

    int LOGIN_ACCOUNT_ERROR = 3; // 登陆账号密码不正确

    void onSucceed();

    void onLoginComplete();

    void onFailed(int code);

}
