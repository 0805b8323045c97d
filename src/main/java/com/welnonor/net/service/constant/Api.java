/*
 * Holds request addresses: one absolute lookup URL and two paths that ThingsAgent.onFlowedEnd
 * requests after login.
 */
package com.welnonor.net.service.constant;

/**
 * 网络地址大管理
 */

public class Api {
    // 域名查询
    public final static String DOMAIN_QUERY = "https://api.cloudhost.example/opid2host";

    // 获取服务器信息
    public final static String GET_SERVER_INFO = "/get_server_info";

    public final static String GET_USER_PROFILE = "/sys/get-profile";


}
