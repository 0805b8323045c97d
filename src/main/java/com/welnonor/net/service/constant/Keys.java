/*
 * Shared key strings, each equal to its own field name, for storing and reading saved values;
 * ThingsAgent.cancelLogin resets the centerName entry by saving an empty string.
 */
package com.welnonor.net.service.constant;

/**
 * 键值库
 */

public interface Keys {

    //当前机构名
    String centerName = "centerName";

    // 定制化设备名称 key 值
    String deviceCustomName = "deviceCustomName";

    // 客户端设备列表是否已进入编辑模式
    String deviceTabEditMine = "deviceTabEditMine";

    // 云端设备列表是否已进入编辑模式
    String deviceTabEditMore = "deviceTabEditMore";

    //联动图片的缓存
    String thumbnail = "thumbnail";

    //存储未读消息的数目
    String unreadMessageCount = "unreadMessageCount";

    String unreadMessageCountWithHome = "unreadMessageCountWithHome";



}
