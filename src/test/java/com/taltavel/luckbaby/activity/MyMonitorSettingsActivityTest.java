/*
 * Drives the monitor settings list by tapping its rows, the way the ListView itself would, and
 * checks what lands in the "config" SharedPreferences. Option rows open a panel with up to four
 * choices (rl_item0 to rl_item3), while switch rows flip a stored value on each tap. open() must
 * run before any tap, because it builds the activity, fills the list field and idles the main
 * looper so the rows are laid out. Every helper idles the looper after a click, so the row's
 * handlers have run before the test asserts.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import com.taltavel.luckbaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MyMonitorSettingsActivityTest {

    /**
     * Maps an option index in ROWS to the view id inside a row's panel, so option 3 means
     * rl_item3.
     */
    private static final int[] OPTIONS = {R.id.rl_item0, R.id.rl_item1, R.id.rl_item2, R.id.rl_item3};

    private ListView list;

    private SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    private void open() {
        MyMonitorSettingsActivity activity = Robolectric.buildActivity(MyMonitorSettingsActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.listview);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row as the list does and returns the row. */
    private View tapRow(int position) {
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible position; with every row on screen the offset is 0.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private void choose(int position, int option) {
        View row = tapRow(position);
        // Tapping an option row must first open its toolbar panel; the option is clicked only
        // after that is confirmed.
        assertEquals(View.VISIBLE, row.findViewById(R.id.toolbar).getVisibility());
        row.findViewById(OPTIONS[option]).performClick();
    }

    /** Row, option tapped in its panel (-1: a switch row, tapped once), key, value stored. */
    private static final Object[][] ROWS = {
            {0, 3, "toco_reset", 3}, {1, 1, "fm_count", 1}, {2, 2, "monitoring_the_length", 1810},
            {3, 1, "interfaceSettings", 1}, {4, 2, "curve_interval", 2}, {5, -1, "toco", 0}, {6, -1, "afm", 1},
            {7, -1, "online_status", "true"}, {8, -1, "alarm", 1}, {9, 2, "alarm_level", 2}, {10, 3, "alarm_high", 3},
            {11, 0, "alarm_lower", 0}, {12, 1, "alarm_delay", 1}, {13, 1, "alarm_volume", 1}};

    @Test
    public void everyRowStoresItsSetting() {
        open();
        // Fourteen rows are expected, matching the fourteen entries of ROWS.
        assertEquals(14, list.getAdapter().getCount());
        for (Object[] r : ROWS) {
            if ((Integer) r[1] < 0) {
                tapRow((Integer) r[0]);
            } else {
                choose((Integer) r[0], (Integer) r[1]);
            }
            // The stored value is compared with its runtime type, so online_status must be held as
            // the String "true" while the other keys are Integers. A failure message names the
            // key.
            assertEquals(String.valueOf(r[2]), r[3], config().getAll().get(r[2]));
        }
        // the row labelled single/double also switches the curve mode
        assertEquals(1, config().getInt("single_double", -1));
        // Child 7 is the online_status row, which the loop switched on.
        assertTrue(((Checkable) list.getChildAt(7).findViewById(R.id.switch_button2)).isChecked());
    }

    @Test
    public void switchesFlipFromTheStoredState() {
        // commit() writes the preferences synchronously, so the activity reads these values when
        // it is built.
        config().edit().putString("online_status", "true").putInt("alarm", 1).putInt("toco", 0).commit();
        open();
        assertTrue(((Checkable) list.getChildAt(7).findViewById(R.id.switch_button2)).isChecked());

        // Each switch inverts what was stored: online_status goes from "true" to "false", alarm
        // from 1 to 0, and toco from 0 to 1.
        tapRow(7);
        tapRow(8);
        tapRow(5);

        assertEquals("false", config().getString("online_status", null));
        assertEquals(0, config().getInt("alarm", -1));
        assertEquals(1, config().getInt("toco", -1));
        assertFalse(((Checkable) list.getChildAt(7).findViewById(R.id.switch_button2)).isChecked());
    }

    @Test
    public void optionRowsShowTheirChoicesAndSwitchRowsTheirSwitch() {
        open();
        View row = tapRow(12);
        // Row 12 (alarm_delay) offers only two choices, so its third option view is hidden while
        // the second one shows.
        assertEquals(View.GONE, row.findViewById(R.id.rl_item2).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_item1).getVisibility());
        // Row 10 is read without being tapped; its fourth option view is visible, so that row
        // offers all four choices.
        assertEquals(View.VISIBLE, list.getChildAt(10).findViewById(R.id.rl_item3).getVisibility());
        // the switch rows show their switch in place of the arrow
        assertEquals(View.GONE, list.getChildAt(6).findViewById(R.id.menu_icon).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(6).findViewById(R.id.switch_afm).getVisibility());
        // Row 9 (alarm_level) is an option row, so its switch stays hidden.
        assertEquals(View.GONE, list.getChildAt(9).findViewById(R.id.switch_afm).getVisibility());
    }
}
