// Stand-in for the Easemob helpdesk SDK's result callback (com.hyphenate.helpdesk.callback).
package com.hyphenate.helpdesk.callback;

public interface ValueCallBack<T> {
    void onSuccess(T value);

    void onError(int code, String error);
}
