/*
 * Checks two paths inside MainActivity. With "selectFragmentIndex" set to "2", tapping the
 * fetal-monitor tile moves the pager to page 1, checks the monitor radio button and resets the
 * stored index to "0". Then the My tab shows page 3. Page 4, reached by setting the pager
 * directly, shows the ali_pay view while My stays checked.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import com.taltavel.luckbaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Home's joins inside MainActivity: the fetal-monitor tile and the classes page after My. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityHomeTest {

    @Test
    public void fetalMonitorTileOpensMonitoringAndClassesFollowMy() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // commit() writes synchronously, so the tile's click handler sees "2" already stored.
        main.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("selectFragmentIndex", "2").commit();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);

        main.findViewById(R.id.ll_fetal_monitor).performClick();
        // The page change is posted, so the looper is idled before the pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(((RadioButton) main.findViewById(R.id.radio_btn_monitor)).isChecked());
        assertEquals("0", main.getSharedPreferences("config", Context.MODE_PRIVATE).getString("selectFragmentIndex", null));

        main.findViewById(R.id.radio_btn_my).performClick();
        assertEquals(3, pager.getCurrentItem());
        // No tab leads to page 4, so the pager is moved there directly.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        // isShown needs the view and all its ancestors to be visible, so this proves page 4 is
        // really on screen.
        assertTrue(main.findViewById(R.id.ali_pay).isShown());
        assertTrue(((RadioButton) main.findViewById(R.id.radio_btn_my)).isChecked());
    }
}
