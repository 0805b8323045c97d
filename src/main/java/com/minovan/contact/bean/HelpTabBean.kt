/*
 * Serializable pair of nullable id and typeName strings for a help tab.
 */
package com.minovan.contact.bean

import java.io.Serializable

data class HelpTabBean(
    val id: String?,
    val typeName: String?
): Serializable{
}
