// Stand-in for the Easemob helpdesk UI kit's helpers (easeui.util.CommonUtils).
package com.hyphenate.helpdesk.easeui.util;

import android.app.Activity;

public class CommonUtils {
    /** Whether the activity is the only one of its task. */
    public static boolean isSingleActivity(Activity activity) { return activity.isTaskRoot(); }
}
