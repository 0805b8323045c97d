/*
 * Keeps one lazily created shared instance that holds at most one message-issue interceptor and
 * passes messages to it. Registering replaces any earlier interceptor, and unregistering clears
 * it.
 */
package com.welnonor.net.service.manager;

import com.welnonor.net.service.entity.Message;
import com.welnonor.net.service.interceptor.MessageIssueInterceptor;

public class MessageIssueManager {

    private static final String TAG = "MessageIssueManager";

    private static MessageIssueManager mInstance;

    private MessageIssueInterceptor mMessageIssueInterceptor;

    public static MessageIssueManager getInstance() {
        if (null == mInstance) {
            synchronized (MessageIssueManager.class) {
                if (null == mInstance) {
                    mInstance = new MessageIssueManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * 注册消息发送拦截器
     *
     * @param messageIssueInterceptor
     */
    public void registerMessageIssueInterceptor(final MessageIssueInterceptor messageIssueInterceptor) {
        mMessageIssueInterceptor = messageIssueInterceptor;
    }

    public void unregisterMessageIssueInterceptor() {
        mMessageIssueInterceptor = null;
    }

    /**
     * Returns the registered interceptor's verdict. With no interceptor registered it returns
     * false, so callers treat the message as not intercepted.
     */
    public boolean interceptor(final Message message) {
        boolean result = false;
        if (mMessageIssueInterceptor != null) {
            result = mMessageIssueInterceptor.issue(message);
        }
        return result;
    }
}
