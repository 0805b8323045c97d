/*
 * Gives Gson the full generic type of SiteBean through a TypeToken subclass.
 */
package com.minovan.contact.ui.home

import com.google.gson.reflect.TypeToken
import com.minovan.contact.bean.SiteBean

class SiteBeanType : TypeToken<SiteBean>() {
}
