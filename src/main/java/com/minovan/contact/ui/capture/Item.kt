/*
 * Shared supertype for capture list entries, each exposing an integer type code.
 */
package com.minovan.contact.ui.capture

interface Item {
    val type:Int
}
