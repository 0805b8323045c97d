/*
 * Message type labels, each the lowercase form of its field name.
 */
package com.welnonor.net.service.constant;

/**
 * 消息类型
 */

public interface Type {
    String USER = "user";
    String DEVICE = "device";
    String GROUP = "group";
}
