/*
 * Stand-in for Tencent Bugly's CrashReport (its served AAR holds no classes, and its init posts
 * to the vendor's host). Crash reporting is not rebuilt: init only remembers that it ran.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    private static boolean initialised;

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        initialised = true;
    }

    public static boolean isInitialised() {
        return initialised;
    }
}
