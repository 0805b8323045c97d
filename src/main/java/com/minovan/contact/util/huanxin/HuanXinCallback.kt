/*
 * Declares one callback taking a type, a message and a success flag.
 */
package com.minovan.contact.util.huanxin

interface HuanXinCallback {
    fun onHuanXinSDKCallback(type: String, msg: String, success: Boolean)
}
