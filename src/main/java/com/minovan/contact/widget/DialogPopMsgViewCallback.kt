/*
 * Declares one callback for reacting to a close click.
 */
package com.minovan.contact.widget

interface DialogPopMsgViewCallback {
  fun onCloseClick()
}
