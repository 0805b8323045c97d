/*
 * Single no-argument callback signalling that a login has completed.
 */
package com.welnonor.net.service.listener;

/**
 * 后台登陆完成
 */
public interface OnLoginCompleteCallback {

    void onLoginComplete();

}
