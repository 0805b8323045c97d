package com.minovan.contact.util

import android.content.Context
import com.minovan.contact.R

/**
 * Password strength: 8 to 20 characters, with at least one letter and one digit.
 */
object StrongPwdValidator {
    /** "" when the password is strong enough, else the message to show. */
    fun isValidPwd(context: Context, password: String): String {
        // Only ASCII letters and digits count, and other characters are allowed. "abcdefg1"
        // passes; "abcdefgh" and "é1234567" fail.
        val strong = password.length in 8..20 && password.any { it in 'a'..'z' || it in 'A'..'Z' } &&
            password.any { it in '0'..'9' }
        return if (strong) "" else context.getString(R.string.password_rule_err)
    }
}
