// Stand-in for the Easemob helpdesk SDK's DensityUtil (com.hyphenate.util, not served): dp to pixels
// with the display's density.
package com.hyphenate.util;

import android.content.Context;

public class DensityUtil {
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
