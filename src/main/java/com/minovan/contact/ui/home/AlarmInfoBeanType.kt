/*
 * Gives Gson the full generic type of AlarmInfoBean through a TypeToken subclass.
 */
package com.minovan.contact.ui.home

import com.google.gson.reflect.TypeToken
import com.minovan.contact.bean.AlarmInfoBean

class AlarmInfoBeanType : TypeToken<AlarmInfoBean>() {
}
