package com.minovan.contact.ui.web

enum class WebType(val value : Int) {
    DATA(1),
    AGREEMENT(2),
    PRIVICY(3),
    ABOUTUS(4),
    CONTACT(5)
}
