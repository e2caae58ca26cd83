/*
 * Drives HealthActivity and HealthService through BleTestHost: advertise and connect present a
 * device, feed delivers bytes from it in one notification, and written and wrote expose what the
 * app sent. Before each test the device connects and the activity's 200 ms status poll runs three
 * times. frame builds device frames, so tests can feed status replies and match the command frames
 * that screen controls write. close tears down the activity before the host.
 */
package com.taltavel.luckbaby.health;

import static com.taltavel.luckbaby.BleTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.luckbaby.BleTestHost;
import com.taltavel.luckbaby.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest {
    private ActivityController<HealthActivity> controller;
    private HealthActivity activity;
    private BleTestHost host;

    /** A device frame: 55 AA 01, the length, the body, then the checksum. */
    static int[] frame(int... body) {
        // Six bytes of framing: three header bytes, a zero byte, the total length and, last, the
        // checksum; the body starts at index 5.
        int[] f = new int[body.length + 6];
        f[0] = 0x55;
        f[1] = 0xAA;
        f[2] = 0x01;
        f[4] = f.length;
        System.arraycopy(body, 0, f, 5, body.length);
        int sum = 0;
        for (int i = 0; i < f.length - 1; i++) {
            sum += f[i];
        }
        // The checksum is the low byte of the sum of all preceding bytes; for the poll, 0x55 +
        // 0xAA + 0x01 + 0x00 + 0x07 + 0xE1 = 0x1E8, which gives the 0xE8 checked in connect.
        f[f.length - 1] = sum & 0xFF;
        return f;
    }

    private Callable<Boolean> wrote(final int... body) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // Rebuilds the frame on every call; host.wrote reports whether the app has sent
                // exactly that frame.
                return host.wrote(frame(body));
            }
        };
    }

    private int polls() {
        int n = 0;
        // Holds the list's lock so frames appended by the app's writes cannot disturb the count;
        // byte 5 is the command byte, 0xE1 for the status poll.
        synchronized (host.written) {
            for (byte[] w : host.written) {
                n += w[5] == (byte) 0xE1 ? 1 : 0;
            }
        }
        return n;
    }

    @Before
    public void connect() throws Exception {
        host = new BleTestHost(HealthService.class);
        controller = Robolectric.buildActivity(HealthActivity.class).setup();
        activity = controller.get();
        host.advertise("LCL7A-0001");
        host.connect("0000fed6-0000-1000-8000-00805f9b34fb", "0000fed5-0000-1000-8000-00805f9b34fb");
        // the 200 ms poll runs, and its hold-offs have run out after three polls
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return polls() >= 3;
            }
        });
        // The poll is frame(0xE1): total length 7 with no bytes after the command.
        assertTrue(host.wrote(0x55, 0xAA, 0x01, 0x00, 0x07, 0xE1, 0xE8));
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        host.close();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void statusShowsOnScreenAndControlsSendTheirCommands() throws Exception {
        assertEquals(R.drawable.cure_bluetooth1, icon(R.id.bluetooth_icon));
        // 1230 s left, strength 25, item 2, stopped with alarm 3, battery 3, double output
        host.feed(frame(0xE1, 0x04, 0xCE, 0x19, 0x02, 0x06, 0x03, 0x10));
        final ArcProgress arc = (ArcProgress) view(R.id.circleProgress);
        // The fed frame is handled asynchronously, so wait for the dial text first; 0x04 0xCE read
        // high byte first is 1230 s, which is 20 min 30 s.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return arc.getText().equals("20:30");
            }
        });
        assertEquals(R.drawable.battery30, icon(R.id.battery_icon));
        Button alarm = (Button) view(R.id.btn_alarm);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        assertEquals(activity.getString(R.string.fall), alarm.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.pink), ((TextView) view(R.id.tv_zgfj)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.pink), ((TextView) view(R.id.tv_slsc)).getCurrentTextColor());

        view(R.id.btn_function_item).performClick();
        waitFor(wrote(0xE6, 0x01, 0x00));
        view(R.id.btn_output).performClick();
        waitFor(wrote(0xE7, 0x01));
        view(R.id.add).performClick();
        // The strength of 25 from the status plus one gives 26; sub then brings it back to 25.
        waitFor(wrote(0xE5, 26, 0x00));
        view(R.id.sub).performClick();
        waitFor(wrote(0xE5, 25, 0x00));

        // dragging the dial to its top (half way) sets 30 minutes, sent as 1800 s
        float x = arc.getWidth() / 2f;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // y = 1 is at the dial's top edge; the events go through dispatchTouchEvent just as a
            // real touch would.
            arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 1, 0));
        }
        // 0x07 0x08 read high byte first is 1800 = 30 × 60.
        waitFor(wrote(0xE4, 0x07, 0x08, 0x00));
        assertEquals(30, arc.getProgress());

        view(R.id.start).performClick();
        // The label changes at once on the click, before the two start frames are written.
        assertEquals(activity.getString(R.string.stop), ((TextView) view(R.id.tv_start)).getText().toString());
        waitFor(wrote(0xE2, 0x03, 0x00));
        waitFor(wrote(0xE9, 0x00));
        view(R.id.start).performClick();
        waitFor(wrote(0xE3, 0x00));
        assertEquals(activity.getString(R.string.start), ((TextView) view(R.id.tv_start)).getText().toString());
    }

    @Test
    public void runningLocksTheSwitchesSingleOutputShowsOnlyTheFullDetachAndChargingShows() throws Exception {
        // running, single output, alarm 1 (one channel: not shown in single mode), battery 1
        host.feed(frame(0xE1, 0x00, 0x3C, 0x05, 0x01, 0x03, 0x01, 0x00));
        final TextView start = (TextView) view(R.id.tv_start);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return start.getText().toString().equals(activity.getString(R.string.stop));
            }
        });
        assertEquals(R.drawable.battery1, icon(R.id.battery_icon));
        assertFalse(view(R.id.btn_alarm).getVisibility() == View.VISIBLE);
        // While running, the switches have no click listeners at all, so they ignore taps.
        assertFalse(view(R.id.btn_function_item).hasOnClickListeners());
        assertFalse(view(R.id.btn_output).hasOnClickListeners());

        // the charging frame opens its dialog
        host.feed(frame(0xE8));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing();
            }
        });
    }

    @Test
    public void aChargingFrameAheadOfAStatusAnswerInOneNotificationStillShows() throws Exception {
        // Both frames arrive in a single feed with the charging frame first; the dialog must still
        // open even though a second frame follows in the same bytes.
        host.feed(IntStream.concat(Arrays.stream(frame(0xE8)),
                Arrays.stream(frame(0xE1, 0x00, 0x3C, 0x05, 0x01, 0x03, 0x01, 0x00))).toArray());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing();
            }
        });
    }
}
