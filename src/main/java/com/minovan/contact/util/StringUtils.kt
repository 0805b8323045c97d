/*
 * Static string helpers validate phone numbers, telephone numbers and user names with
 * java.util.regex patterns, detect emoji, strip a fixed set of punctuation and control characters,
 * reject null-like text and format seconds as mm:ss. isNumeric does a digit-and-length scan before
 * it hands off to isPhoneNum's regex. One helper resolves a content Uri to its MediaStore DATA
 * path through a ContentResolver query. No state is kept, and each regex is compiled again on
 * every call.
 */
package com.minovan.contact.util

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import java.util.regex.Pattern

object StringUtils {

    /**
     * 是否是由数字组成的11位手机号
     */
    fun isNumeric(str: String): Boolean {
        // Scans backwards and leaves with false at the first non-digit, so the i < 0 branch is
        // reached only when every character is a digit; an empty string also ends there and fails
        // the length test.
        var i = str.length

        do {
            --i
            if (i < 0) {
                if (str.length != 11) {
                    return false
                } else {
                    // Eleven digits alone are not enough: "12345678901" still fails because the
                    // regex needs a leading 13 to 19.
                    return isPhoneNum(str)
                }
            }
        } while (Character.isDigit(str[i]))

        return false
    }

    /**
     * 判断是不是手机号
     *
     * @param phone
     * @return
     */
    fun isPhoneNum(phone: String): Boolean {
        // Exactly 11 digits whose first two are 13 through 19, e.g. "13912345678"; matches() must
        // cover the whole input.
        val pattern = Pattern.compile("^(13|14|15|16|17|18|19)\\d{9}$")
        val matcher = pattern.matcher(phone)

        return matcher.matches()
    }

    /**
     * 判断是不是电话号码或手机号
     *
     * @param phone
     * @return
     */
    fun isTelOrPhoneNum(phone: String): Boolean {
        // First branch: an optional +, not starting with 1 or -, then 7 to 32 digits or hyphens,
        // e.g. "010-12345678". Second branch: an optional +/2-4 digit prefix not starting with 1,
        // then 1, a digit 3-9 and nine digits, e.g. "+8613912345678".
        val p2 = Pattern.compile("^((\\+?(?!(1|-))[0-9-]{7,32}))$|^((\\+?(?!1)[0-9]{2,4}))?1(3|4|5|6|7|8|9)\\d{9}$")
        val m2 = p2.matcher(phone)
        return m2.matches()
    }

    /**
     * 判断用户名
     *
     * @param userName
     * @return
     */
    fun isValidUserName(userName: String): Boolean {
        // Accepts 6 to 50 characters drawn only from ASCII letters, digits, hyphen, dot,
        // underscore and @.
        val pattern = Pattern.compile("^[A-Za-z0-9-._@]{6,50}$")
        return pattern.matcher(userName).matches()
    }

    /**
     * 获取文件完整路径
     *
     * @param selectedVideoUri
     * @return
     */
    fun getFilePathFromContentUri(selectedVideoUri: Uri, contentResolver: android.content.ContentResolver): String {
        val filePath: String
        val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA)

        val cursor = contentResolver.query(selectedVideoUri, filePathColumn, null, null, null)
        // The query must return a cursor, or the !! throws; the DATA column of its first row is
        // returned.
        cursor!!.moveToFirst()

        val columnIndex = cursor.getColumnIndex(filePathColumn[0])
        filePath = cursor.getString(columnIndex)
        cursor.close()
        return filePath
    }

    /**
     * 过滤特殊字符
     *
     * @param str
     * @return
     */
    fun stringFilter(str: String): String {
        // Empty input returns at once; otherwise each character is kept unless it is one of / \ :
        // * ? < > | " newline or tab.
        if (str == "") {
            return ""
        }

        val sb = StringBuffer()
        for (i in 0 until str.length) {
            if ("/\\:*?<>|\"\n\t".indexOf(str[i]) < 0) {
                sb.append(str[i])
            }
        }
        return sb.toString()
    }


    fun isValidStr(str: String?): Boolean {
        // Only the exact spellings "null" and "NULL" are rejected as text; "Null" passes.
        return str != null && !str.isEmpty() && str != "null" && str != "NULL"
    }


    /**
     * 判断字符串中是否存在emoji
     */
    fun hasEmoji(content: String): Boolean {
        // find() succeeds at the first match anywhere, so one character from either range is
        // enough.
        val pattern = Pattern.compile("[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]")
        val matcher = pattern.matcher(content)
        return matcher.find()
    }

    fun secondToTime(second: Int) : String{
        var timeShow: String
        // Minutes are not capped: 125 gives "02:05" and 3600 gives "60:00", while 45 gives
        // "00:45".
        if (second >= 60) {
            val mm = String.format("%02d", second / 60)
            val ss = String.format("%02d", second % 60)
            timeShow = mm + ":" + ss
        } else {
            val ss = String.format("%02d", second)
            timeShow = "00:" + ss
        }
        return timeShow
    }

}
