// Stand-in for RongCloud's io.rong.common.SystemUtils (the push/IM service is not served): the
// application context that RongIMClient.init was given.
package io.rong.common;

import android.content.Context;

public class SystemUtils {
    private static Context applicationContext;

    public static void setApplicationContext(Context context) { applicationContext = context.getApplicationContext(); }

    public static Context getApplicationContext() { return applicationContext; }
}
