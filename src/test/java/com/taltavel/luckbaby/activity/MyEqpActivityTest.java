/*
 * Checks that the equipment screen loads a bundled HTML manual chosen by the device language into
 * its WebView, and that lifting a touch anywhere on the screen closes it. The helper reads the URL
 * the WebView last loaded through Robolectric's shadow, and each test also confirms that the file
 * exists among the assets.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.taltavel.luckbaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MyEqpActivityTest {

    /**
     * Returns the URL the WebView last loaded through Robolectric's shadow, so the test can see
     * the manual without rendering it.
     */
    private static String manual(MyEqpActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.user_manual_web)).getLastLoadedUrl();
    }

    @Test
    public void showsTheManualAndATouchOutsideCloses() throws Exception {
        MyEqpActivity activity = Robolectric.buildActivity(MyEqpActivity.class).setup().get();
        // With no qualifier the English manual is expected.
        assertEquals("file:///android_asset/instructions/user_manual_en.html", manual(activity));
        ClassKnowledgeActivityTest.assertAssetExists(manual(activity));
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (10, 10) is passed straight to the activity's onTouchEvent, so no view
        // is hit and the touch counts as outside the content.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseDevicesGetTheChineseManual() throws Exception {
        MyEqpActivity activity = Robolectric.buildActivity(MyEqpActivity.class).setup().get();
        assertEquals("file:///android_asset/instructions/user_manual_zh.html", manual(activity));
        ClassKnowledgeActivityTest.assertAssetExists(manual(activity));
    }
}
