package com.taltavel.luckbaby.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Locale;

public class ActivityUtils {

    /**
     * Slides the next screen in; a Context that is not an Activity has no transition to set.
     */
    public static void enterAnim(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
        }
    }

    public static void exitAnim(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    public static void startActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    // 与 UserManualPopupWindow.isZh 相同: 只比较语言代码
    public static boolean isZh(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return locale.getLanguage().endsWith("zh");
    }
}
