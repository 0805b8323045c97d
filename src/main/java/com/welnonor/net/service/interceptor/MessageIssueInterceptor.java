/*
 * Returns a yes-or-no decision about issuing each Message passed to it.
 */
package com.welnonor.net.service.interceptor;

import com.welnonor.net.service.entity.Message;

public interface MessageIssueInterceptor {
    public boolean issue(Message chat);
}
