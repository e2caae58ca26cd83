/*
 * Tests the live cuff screen. open() connects a device advertised as "LuckNibp" through
 * BleTestHost on both the fff2 and fff1 characteristics, and the tests feed cuff frames and wait
 * for the text views to change. A result frame must show the three values and store one row in the
 * local FELLINFO table. It must also upload them, so that StandIn's week list contains them. The
 * history button then opens NibpManagementActivity.
 */
package com.taltavel.luckbaby.pressure;

import static com.taltavel.luckbaby.BleTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.luckbaby.BleTestHost;
import com.taltavel.luckbaby.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NibpMonitorActivityTest {
    private ActivityController<NibpMonitorActivity> controller;
    private NibpMonitorActivity activity;
    private BleTestHost host;

    /** Opens the screen as Home does and connects the cuff. */
    private void open() {
        host = new BleTestHost(NibpBleService.class);
        controller = Robolectric.buildActivity(NibpMonitorActivity.class).setup();
        activity = controller.get();
        host.advertise("LuckNibp");
        host.connect("0000fff2-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.close();
    }

    /**
     * Returns a condition for waitFor that compares the view's whole text; the view is looked up
     * anew at each call.
     */
    private Callable<Boolean> shows(final int id, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) activity.findViewById(id)).getText().toString().equals(text);
            }
        };
    }

    @Test
    public void livePressureThenResultIsShownStoredAndUploaded() throws Exception {
        final String uid = "13800000703";
        // A signed-in session is needed here so the result can be uploaded under this uid.
        final String token = NibpManagementActivityTest.signIn(uid);
        open();
        assertEquals(R.drawable.cure_bluetooth1,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_blue)).getDrawable()).getCreatedFromResId());
        assertEquals("mmHg", ((TextView) activity.findViewById(R.id.tv_unit)).getText().toString());
        // A pressure frame, command 0x20, holds the cuff pressure big-endian in [4..5]: 00 64 is
        // 100, and 01 2C is 300, which needs the high byte.
        host.feed(0x55, 0xAA, 0x06, 0x20, 0x00, 0x64);
        waitFor(shows(R.id.tv_pressure, "100"));
        waitFor(shows(R.id.tv_status, activity.getString(R.string.nibp_measuring)));
        host.feed(0x55, 0xAA, 0x06, 0x20, 0x01, 0x2C);
        waitFor(shows(R.id.tv_pressure, "300"));
        // result: SYS 120, PR 72, DIA 80
        host.feed(0x55, 0xAA, 0x0C, 0x22, 0x00, 0x78, 0x00, 0x48, 0x00, 0x00, 0x00, 0x50);
        waitFor(shows(R.id.tv_sys, "120"));
        waitFor(shows(R.id.tv_status, activity.getString(R.string.nibp_done)));
        assertEquals("80", ((TextView) activity.findViewById(R.id.tv_dia)).getText().toString());
        assertEquals("72", ((TextView) activity.findViewById(R.id.tv_pr)).getText().toString());

        Cursor c = new DBOpenHelper(activity).getReadableDatabase().query(DBOpenHelper.FELLINFO.TABLE_NAME,
                new String[]{"MY_SYS", "MY_DIA", "MY_HR"}, null, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // MY_DIA is read as an int and the other two as strings, joined into the same "120/80/72"
        // form.
        assertEquals("120/80/72", c.getString(0) + "/" + c.getInt(1) + "/" + c.getString(2));
        c.close();

        // The upload is asynchronous, so the week list is polled until it holds the reading, with
        // all three values as strings.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return StandIn.call("bp/bpList.do", uid, token, "uid", uid, "queryType", "w")
                        .contains("\"sbp\":\"120\",\"dbp\":\"80\",\"pulse\":\"72\"");
            }
        });

        activity.findViewById(R.id.btn_history).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NibpManagementActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anAbortIsReported() throws Exception {
        open();
        host.feed(0x55, 0xAA, 0x06, 0x20, 0x00, 0x78);
        waitFor(shows(R.id.tv_pressure, "120"));
        // The four-byte frame with command 0x21 reports an abort; the result fields keep "---".
        host.feed(0x55, 0xAA, 0x04, 0x21);
        waitFor(shows(R.id.tv_status, activity.getString(R.string.nibp_aborted)));
        assertEquals("---", ((TextView) activity.findViewById(R.id.tv_sys)).getText().toString());
    }
}
