/*
 * Checks that the blood-pressure unit chosen in NibpSettingActivity, stored as the int "unit" in
 * the "config" preferences, changes what NibpMonitorActivity and NibpManagementActivity show. It
 * also checks that the maintenance screen starts the monitor with a "nibp" extra. The settings
 * activity stays open through the first test, so its row can switch the unit back at the end.
 */
package com.taltavel.luckbaby.pressure;

import static com.taltavel.luckbaby.BleTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.BleTestHost;
import com.taltavel.luckbaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NibpSettingActivityTest {

    @Test
    public void kPaChosenInSettingsIsWhatTheMonitorAndHistoryShow() throws Exception {
        NibpSettingActivity settings = Robolectric.buildActivity(NibpSettingActivity.class).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.listview);
        View row = list.getChildAt(0);
        // Clicking the first row shows its toolbar of unit choices, where the first choice,
        // rl_item0, is kPa.
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.toolbar).getVisibility());
        assertEquals("kPa", ((TextView) row.findViewById(R.id.tv0)).getText().toString());
        row.findViewById(R.id.rl_item0).performClick();
        // The default of 1 in getInt makes the check fail if nothing was written; the later check
        // uses a default of 0 for the same reason.
        assertEquals(0, settings.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("unit", 1));

        BleTestHost host = new BleTestHost(NibpBleService.class);
        ActivityController<NibpMonitorActivity> controller = Robolectric.buildActivity(NibpMonitorActivity.class).setup();
        final NibpMonitorActivity monitor = controller.get();
        host.advertise("LuckNibp");
        host.connect("0000fff2-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb");
        // The monitor picks up the unit when it opens, so it labels kPa before any frame arrives.
        assertEquals("kPa", ((TextView) monitor.findViewById(R.id.tv_unit)).getText().toString());
        // 120/80 mmHg, PR 72
        host.feed(0x55, 0xAA, 0x0C, 0x22, 0x00, 0x78, 0x00, 0x48, 0x00, 0x00, 0x00, 0x50);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) monitor.findViewById(R.id.tv_sys)).getText().toString().equals("16.0");
            }
        });
        assertEquals("10.6", ((TextView) monitor.findViewById(R.id.tv_dia)).getText().toString());
        assertEquals("72", ((TextView) monitor.findViewById(R.id.tv_pr)).getText().toString());
        controller.pause().stop().destroy();
        host.close();

        String uid = "13800000704";
        // The reading is stored in mmHg, so the history converts it for display, and the unit
        // label beside chart2 ends in "/kPa".
        NibpManagementActivityTest.reading(uid, NibpManagementActivityTest.signIn(uid), 1, 120, 80, 72);
        final NibpManagementActivity history = Robolectric.buildActivity(NibpManagementActivity.class).setup().get();
        final ListView rows = (ListView) history.findViewById(R.id.listview);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() == 1;
            }
        });
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("16.0", ((TextView) first.findViewById(R.id.nibp_lv_sys)).getText().toString());
        assertEquals("10.6", ((TextView) first.findViewById(R.id.nibp_lv_dia)).getText().toString());
        assertEquals(history.getString(R.string.blood_pressure) + "/kPa",
                ((TextView) ((View) history.findViewById(R.id.chart2).getParent()).findViewById(R.id.tv_unit)).getText().toString());

        // Switches back to the second choice, which is written as 1.
        row.findViewById(R.id.rl_item1).performClick();
        assertEquals(1, settings.getSharedPreferences("config", Context.MODE_PRIVATE).getInt("unit", 0));
    }

    @Test
    public void maintenanceOpensTheMonitorWithItsExtra() {
        NibpMaintenanceActivity maintenance = Robolectric.buildActivity(NibpMaintenanceActivity.class).setup().get();
        maintenance.findViewById(R.id.nibp_maintenance).performClick();
        Intent next = shadowOf(maintenance).getNextStartedActivity();
        assertEquals(NibpMonitorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("nibp", next.getStringExtra("nibp"));
    }
}
