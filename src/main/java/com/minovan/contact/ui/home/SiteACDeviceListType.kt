/*
 * Gives Gson the generic type ArrayList<SiteACDeviceBean> through a TypeToken subclass.
 */
package com.minovan.contact.ui.home

import com.google.gson.reflect.TypeToken
import com.minovan.contact.bean.SiteACDeviceBean
import java.util.ArrayList

class SiteACDeviceListType : TypeToken<ArrayList<SiteACDeviceBean>>() {
}
