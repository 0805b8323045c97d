package com.minovan.contact.bean

/**
 * 警云服务器: the alarm-cloud address of a site (/site/alarmInfo "detail") and the login token.
 */
class AlarmInfoBean(val ip: String = "", val port: String = "", val token: String? = null)
