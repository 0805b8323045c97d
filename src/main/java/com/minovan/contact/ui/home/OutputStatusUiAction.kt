/*
 * Runs on the UI thread for OutputStatusCallback and ignores the passed Context, refreshing only
 * the callback's fragment with a fixed success message.
 */
package com.minovan.contact.ui.home

import android.content.Context

internal class OutputStatusUiAction(
    private val callback: OutputStatusCallback
) : (Context) -> Unit {
    override fun invoke(context: Context) {
        callback.fragment.refreshAlarmCloudUI("请求发送成功")
    }
}
