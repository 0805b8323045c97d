package com.minovan.contact.util.alarmcloud;

import com.welnonor.net.service.entity.Message;

import java.util.List;

/**
 * The reply of /message/last: the device's latest messages.
 */
public class MessageResult {

    private List<Message> result;

    public List<Message> getResult() {
        // Returns the held list itself, so changes to it change this result.
        return result;
    }
}
