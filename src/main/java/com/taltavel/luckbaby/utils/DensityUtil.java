package com.taltavel.luckbaby.utils;

import android.content.res.Resources;

public class DensityUtil {

    /**
     * dp to px with the system density, so callers need no Context.
     */
    public static int dip2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
