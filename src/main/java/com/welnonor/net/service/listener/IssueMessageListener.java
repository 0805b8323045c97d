/*
 * Single callback that receives each Message passed to issue.
 */
package com.welnonor.net.service.listener;

import com.welnonor.net.service.entity.Message;

public interface IssueMessageListener {

    void issue(Message msg);
}
