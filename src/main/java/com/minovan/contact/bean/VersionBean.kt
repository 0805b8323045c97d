/*
 * Serializable record of a version entry: id, newest version and URL.
 */
package com.minovan.contact.bean

import java.io.Serializable

data class VersionBean(
    val id: String?,
    val newestVersion: String?,
    val url: String?
) : Serializable
