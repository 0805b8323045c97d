package com.minovan.contact.util

import android.content.Context
import android.os.Build
import org.json.JSONObject

/**
 * The device's parameters as a JSON text, sent with a notification visit.
 */
object DeviceParamsManager {
    fun deviceParams(context: Context): String {
        // The system field is "Android " plus the release. A null value leaves its key out, as
        // JSONObject.put removes it.
        return JSONObject()
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("system", "Android " + Build.VERSION.RELEASE)
            .put("appVersion", Utils.getAppVersionName(context))
            .toString()
    }
}
