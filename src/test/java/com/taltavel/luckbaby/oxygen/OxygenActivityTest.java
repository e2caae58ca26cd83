/*
 * Drives OxygenActivity through BleTestHost. Each test opens the screen, lets a device advertise
 * as "Luck-spo2" and connect on the fff2 characteristic, then feeds raw notification bytes. It
 * checks the SpO2 and pulse texts, the signal bars and the wave view. Feeds reach the screen once
 * BleTestHost.idle() runs the pending work, and the wave buffer is polled with waitFor because it
 * fills on its own 40 ms sampling. Teardown stops the activity before closing the host.
 */
package com.taltavel.luckbaby.oxygen;

import static com.taltavel.luckbaby.BleTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.luckbaby.BleTestHost;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Listener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.LinkedList;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OxygenActivityTest {
    private ActivityController<OxygenActivity> controller;
    private OxygenActivity activity;
    private BleTestHost host;

    @Before
    public void connect() {
        host = new BleTestHost(OxygenBleService.class);
        controller = Robolectric.buildActivity(OxygenActivity.class).setup();
        activity = controller.get();
        host.advertise("Luck-spo2");
        host.connect("0000fff2-0000-1000-8000-00805f9b34fb", null);
    }

    @After
    public void close() {
        // Pausing, stopping and destroying the activity before host.close() tears the screen down
        // while the link is still open.
        controller.pause().stop().destroy();
        host.close();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A wave frame: 55 AA, ten pleth samples in b5..b14; b12 is also the pulse, b13 the SpO2. */
    private static int[] wave(int pr, int spo2, int last) {
        // With pr 140, spo2 98 and last 200 the frame is 55 AA 0F 16 00 0A 14 1E 28 32 3C 46 8C 62
        // C8, whose 15 bytes match the 0x0F in b2; b14 is the newest pleth sample.
        return new int[]{0x55, 0xAA, 0x0F, 0x16, 0x00, 10, 20, 30, 40, 50, 60, 70, pr, spo2, last};
    }

    @Test
    public void framesShowSpo2PulseWaveAndSignal() throws Exception {
        assertEquals(R.drawable.cure_bluetooth1,
                shadowOf(((ImageView) activity.findViewById(R.id.iv_blue)).getDrawable()).getCreatedFromResId());
        // a pulse above 127 reads unsigned
        host.feed(wave(140, 98, 200));
        // The six-byte frame 1 2 3 4 5 9 carries the strength, 9, in its last byte.
        host.feed(1, 2, 3, 4, 5, 9);
        // a six-byte signal frame may begin like a wave frame
        host.feed(0x55, 0xAA, 3, 4, 5, 9);
        BleTestHost.idle();
        assertEquals("98", text(R.id.tv_spo2));
        assertEquals("140", text(R.id.tv_pr));
        // strength 9 of 15 lights 5 of the 8 bars
        assertEquals(5, ((SignalView) activity.findViewById(R.id.signal_view)).getCurrentSignal());
        // the wave view samples the newest pleth value every 40 ms
        final LinkedList<Listener.TimeData> wave = ReflectionHelpers.getField(activity.findViewById(R.id.fhrview), "dataList");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                synchronized (wave) {
                    // Holds the list's lock while reading so the check does not race the view's
                    // sampling; the newest entry must carry b14, 200.
                    return !wave.isEmpty() && wave.getLast().heartRate == 200;
                }
            }
        });
    }

    @Test
    public void noReadingShowsDashesAndLosingTheLinkClearsTheScreen() {
        // With 0x9C in both the pulse and SpO2 bytes, both fields show "---", and the next
        // ordinary frame must replace the dashes.
        host.feed(wave(0x9C, 0x9C, 0));
        BleTestHost.idle();
        assertEquals("---", text(R.id.tv_spo2));
        assertEquals("---", text(R.id.tv_pr));
        host.feed(wave(72, 97, 0));
        BleTestHost.idle();
        assertEquals("72", text(R.id.tv_pr));

        // Simulates the link dropping; one second of main-looper time lets the disconnect reach
        // the screen before the pulse is expected back at "---".
        shadowOf(host.gatt).notifyDisconnection(host.device.getAddress());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals("---", text(R.id.tv_pr));
        // it scans again while the screen is open (the shadow's gatt.connect() also relinks at once)
        assertTrue(shadowOf(host.adapter).getLeScanCallbacks().size() > 0);
    }
}
