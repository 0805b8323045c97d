/*
 * Declares a class with no members, so it holds no state.
 */
package com.minovan.contact.widget

class FullScreenPlayer {
}
