/*
 * Reads an EditText's text and strips leading and trailing characters at or below the space
 * character, following the same rule as Java's String.trim(). The phone, password and code entry
 * points all share one private trimmer.
 */
package com.minovan.contact.util

import android.widget.EditText

/**
 * 防止界面文字被trim()处理过后的一些文字
 */
object TrimGetUtils {

    /**
     * 获取手机号码文字
     */
    fun getPhoneNum(phoneNum: EditText): String {
        return getTextNoTrim(phoneNum.text.toString())
    }

    /**
     * 获取密码文字
     *
     * @param pwd
     * @return
     */
    fun getPassword(pwd: EditText): String {
        return getTextNoTrim(pwd.text.toString())
    }

    /**
     * 获取验证码文字
     *
     * @param identify
     * @return
     */
    fun getIdentify(identify: EditText): String {
        return getTextNoTrim(identify.text.toString())
    }

    /**
     * 去掉首尾的空白及控制字符（<= ' '）
     * @param s
     * @return
     */
    private fun getTextNoTrim(s: String): String {
        // State 0 moves st past low characters, and the first other character switches to state 1,
        // which walks end back; "  ab\n" gives "ab", and blank or empty input leaves st at end +
        // 1, so the result is empty.
        var st = 0
        var state = 0
        var end = s.length - 1

        while (st <= end) {
            val index = if (state == 0) st else end
            val match = s[index] <= ' '

            if (state == 0) {
                if (match) {
                    st++
                } else {
                    state = 1
                }
            } else {
                if (match) {
                    end--
                } else {
                    break
                }
            }
        }

        return s.subSequence(st, end + 1).toString()
    }
}
