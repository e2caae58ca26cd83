/*
 * Stand-in for Tencent Bugly's CrashReport. Bugly is served (com.tencent.bugly:crashreport, its
 * code in its AAR's libs/ jar), but its init posts to its vendor's host. Crash reporting is not
 * rebuilt: init does nothing.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
