/*
 * Application subclass that hands itself to HuanXinMgr.init once onCreate runs.
 */
package com.minovan.contact.base

import android.app.Application

import com.minovan.contact.bean.OrderTypeBean
import com.minovan.contact.util.huanxin.HuanXinMgr

class Data : Application() {

    /**
     * Starts empty and is shared by every reader of this Application, with no locking.
     */
    var cat = arrayListOf<OrderTypeBean>()

    override fun onCreate() {
        super.onCreate()
        HuanXinMgr.init(this)
    }
}
