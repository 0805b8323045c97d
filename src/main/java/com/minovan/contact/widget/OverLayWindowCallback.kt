package com.minovan.contact.widget

interface OverLayWindowCallback {
    fun onAgreeClick()
    fun onCloseClick()
}
