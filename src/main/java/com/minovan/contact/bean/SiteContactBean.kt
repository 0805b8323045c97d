/*
 * Holds one site contact. toMap flattens it into a string map keyed by the property names and
 * replaces every null field with an empty string, so the map always has all six keys and never
 * holds a null value.
 */
package com.minovan.contact.bean

import java.io.Serializable

class SiteContactBean(val id: String?,
                      val siteNo: String?,
                      var contactId: String?,
                      var contactName: String?,
                      var contactTel: String?,
                      var contactTel1: String?,
                      ) : Serializable {


    fun toMap(): HashMap<String,String> {
        val map = HashMap<String,String>()
        map["id"] = id ?: ""
        map["siteNo"] = siteNo ?: ""
        map["contactId"] = this?.contactId ?: ""
        map["contactName"] = this?.contactName ?: ""
        map["contactTel"] = this?.contactTel ?: ""
        map["contactTel1"] = this?.contactTel1 ?: ""
        return map
    }
}
