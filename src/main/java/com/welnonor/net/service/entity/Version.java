/*
 * Human-readable version name and numeric code, printed in the log banner by
 * ThingsAgent.initialize.
 */
package com.welnonor.net.service.entity;

/**
 * 版本号
 */

public interface Version {
    // 便于阅读的版本
    String version = "1.2";
    int code = 3;
}
