/*
 * Gives Gson the generic type ArrayList<SiteOutputBean> through a TypeToken subclass.
 */
package com.minovan.contact.ui.home

import com.google.gson.reflect.TypeToken
import com.minovan.contact.bean.SiteOutputBean
import java.util.ArrayList

class SiteOutputListType : TypeToken<ArrayList<SiteOutputBean>>() {
}
