package com.minovan.contact.util

/**
 * The code's hidden strings (keys and ids of the outside services). Every caller passes "": this
 * decodes nothing and holds no text, it hands back what it is given.
 */
object AESCrypt {
    /**
     * Returns the very String object passed in.
     */
    fun decrypt(value: String): String = value
}
