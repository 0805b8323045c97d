/*
 * Abstract base for login-related screens that adds empty hooks for registering, going back from
 * registration, logging in and changing the password; subclasses override only the ones they need.
 */
package com.minovan.contact.base

import android.os.Bundle
import android.os.PersistableBundle

/**
 * 登陆相关界面基类
 */
abstract class BaseLoginActivity : BaseActivity() {

    /**
     * The platform calls this overload only for activities that persist across reboots; it adds
     * nothing to the superclass.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
    }

    /**
     * 注册
     */
    protected open fun regist() {}

    /**
     * 注册回退
     */
    protected open fun registBack() {}

    /**
     * 登陆
     */
    protected open fun login() {}

    /**
     * 修改密码
     */
    protected open fun pwdModify() {}
}
