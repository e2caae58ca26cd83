/*
 * These tests drive the WiFi monitor screen against a Probe that plays the device side of the
 * link. Two tests reach the screen the way a user does: the main activity's WiFi page, with the
 * hotspot state taken from ShadowHotspot.enabled and WifiService bound through the shadow
 * application. The third builds the monitor directly, with the service in the fragment's static
 * field. Each test keeps the main activity, the monitor and the probe in fields, and close tears
 * them down in that order. Frames go out through the probe, the test idles or waits on the main
 * looper, and then it checks the text views and the files recorded under Utils.RecordFile.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.fragment.WiFiConnentFragment;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.wifi.Probe;
import com.taltavel.luckbaby.wifi.ShadowHotspot;
import com.taltavel.luckbaby.wifi.WifiService;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** WiFi monitoring: the phone's hotspot is on, the probe joins the phone's server and sends its frames. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowHotspot.class)
public class WiFiMonitorActivityTest {

    /**
     * Tests share this one application, so the static ShadowHotspot.enabled and the bound-service
     * table are set again by each test that uses them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private MainActivity host;
    private ActivityController<WiFiMonitorActivity> controller;
    private Probe probe;

    @After
    public void close() throws Exception {
        // The monitor goes first, before the WiFi page that owns the service connection.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (main != null) {
            // the WiFi page unbinds the service when it goes
            main.pause().stop().destroy();
        }
        // The probe is closed last, after both screens that were talking to it are gone.
        if (probe != null) {
            probe.close();
        }
    }

    /** The app started, Monitor tab, WiFi connection. */
    private MainActivity wifiPage() {
        // The wired test's helper starts the launcher activity and picks the WiFi connection
        // instead of the wired one.
        main = WiredMonitorActivityTest.monitorTab(app, R.id.connect_wifi);
        return main.get();
    }

    private TextView text(int id) {
        return (TextView) controller.get().findViewById(id);
    }

    @Test
    public void aProbeOnTheHotspotIsShownRecordedAndZeroed() throws Exception {
        // The recording is later found by listing .fhr files and expecting exactly one, so older
        // records must not remain.
        for (File f : TestRecords.dir().listFiles()) {
            f.delete();
        }
        ShadowHotspot.enabled = true;
        WifiService service = Robolectric.setupService(WifiService.class);
        // Binding to WifiService now hands the page this already created service's binder, so the
        // page and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiService.class), service.onBind(null));
        host = wifiPage();
        host.findViewById(R.id.img_load).performClick();
        // The tap is handled on the main looper, so idling lets the page bind and start listening
        // before the probe joins.
        shadowOf(Looper.getMainLooper()).idle();

        // the probe joins and says it is an FHR1 probe: the phone starts its FHR and its sound
        probe = new Probe();
        probe.identify(0);
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 8, 0, 0, 0x66, 0, 0x6D}, probe.read(8));
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 8, 0, 0, 0x10, 1, 0x18}, probe.read(8));
        final Intent[] monitor = new Intent[1];
        // The lambda cannot assign a local variable, so it writes the started Intent into a
        // one-element array.
        TestRecords.waitFor(() -> (monitor[0] = WiredMonitorActivityTest.started(host, WiFiMonitorActivity.class)) != null);
        controller = Robolectric.buildActivity(WiFiMonitorActivity.class, monitor[0]).setup();

        // The last value of each frame is the one shown: 143 for the FHR frame, and 23 for the
        // TOCO frame below.
        Probe.assertAck(0x03, probe.values(0x03, 80, 140, 141, 142, 143));
        Probe.assertAck(0x0C, probe.values(0x0C, 80, 20, 21, 22, 23));
        TestRecords.waitFor(() -> "23".equals(text(R.id.fl_toco_tv).getText().toString()));
        assertEquals("143", text(R.id.textFhr).getText().toString());
        assertEquals(R.drawable.battery04, shadowOf(((ImageView) controller.get().findViewById(R.id.toco_battery))
                .getDrawable()).getCreatedFromResId());

        // record: FHR frames, the heart sound, TOCO zero (the default setting, 10) between them
        text(R.id.fl_contorl_btn).performClick();
        // From here on, FHR frames carry 150 and then 151, so which value is in the file shows
        // whether a record came before or after the zeroing.
        probe.values(0x03, 80, 150, 150, 150, 150);
        // the first FHR value of the recording opens its files; the sound goes to the .mp3 from then on
        TestRecords.waitFor(() -> "150".equals(text(R.id.textFhr).getText().toString()));
        short[] tone = new short[4000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (6000 * Math.sin(2 * Math.PI * 200 * i / 4000.0));
        }
        // The 4000-sample tone goes out as ten 200-sample pieces at offsets 0, 200, …, 1800. The
        // 20 ms pause spreads them out in time.
        for (int s = 0; s < 10; s++) {
            probe.sound(tone, s * 200);
            Thread.sleep(20);
        }
        text(R.id.fl_tocoreset_ib).performClick();
        byte[] zero = probe.read(8);
        // The reset tap must send this exact frame to the probe before any more values are sent.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 8, 0, 0, (byte) 0xA3, 1, (byte) 0xAB}, zero);
        probe.values(0x03, 80, 151, 151, 151, 151);
        TestRecords.waitFor(() -> "151".equals(text(R.id.textFhr).getText().toString()));
        text(R.id.fl_contorl_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.choice_dlg_posi_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File[] fhr = Utils.RecordFile.listFiles((dir, name) -> name.endsWith(".fhr"));
        // Exactly one recording exists because the directory was emptied at the start.
        assertEquals(1, fhr.length);
        byte[] all = Files.readAllBytes(fhr[0].toPath());
        // the leading record, then one per FHR value: fhr1, fhr2, afm, toco, status1, status2
        assertEquals(FhrHeader.LENGTH + 6 * (1 + 8), all.length);
        // This skips the leading record, so it points at the record of the first 150.
        int first = FhrHeader.LENGTH + 6;
        assertEquals(150, all[first] & 0xFF);
        // Offset 3 is the TOCO byte, which still holds 23, the last TOCO value the probe sent.
        assertEquals(23, all[first + 3]);
        assertEquals(151, all[all.length - 6] & 0xFF);
        int zeroed = 0;
        for (int r = first; r < all.length; r += 6) {
            // Bit 0x10 of status1 (offset 4) is counted over every record. Only the one written at
            // the zeroing may carry it.
            zeroed += (all[r + 4] & 0x10) >> 4;
        }
        assertEquals(1, zeroed);

        String name = fhr[0].getName().replace(".fhr", "");
        double seconds = WiredMonitorActivityTest.mp3Seconds(name);
        // The threshold only checks that the sound sent after recording began reached the .mp3.
        assertTrue("mp3 of " + seconds + " s", seconds > 0.2);
        // Finishing a recording opens the upload screen with the recording's base name.
        Intent upload = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(RecordTocoUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(name, upload.getStringExtra("f_name"));
    }

    @Test
    public void withTheHotspotOffThePageAsksForItAndBindsNothing() {
        // With the hotspot reported off, the tap must stop at a toast and never call bindService.
        ShadowHotspot.enabled = false;
        host = wifiPage();
        host.findViewById(R.id.img_load).performClick();
        assertEquals(app.getString(R.string.hot_connect_note), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void valuesOutsideTheirRangesShowNoData() throws Exception {
        // as WiFiConnentFragment leaves the service once the probe has identified
        WifiService service = Robolectric.setupService(WifiService.class);
        // The fragment's static field is where the monitor looks for the service, so setting it
        // here stands in for the WiFi page.
        WiFiConnentFragment.mWifiService = service;
        service.start();
        controller = Robolectric.buildActivity(WiFiMonitorActivity.class,
                new Intent(app, WiFiMonitorActivity.class).putExtra("connectStatus", -95)).setup();
        probe = new Probe();
        probe.identify(0);
        // This consumes the two 8-byte frames the phone sends back once the probe identifies, as
        // in the first test.
        probe.read(16);

        // FHR is shown from 30 to 300, TOCO from 0 to 100; the values of a frame are queued before its ack
        probe.values(0x03, 80, 140, 140, 140, 30);
        probe.values(0x0C, 80, 50, 50, 50, 100);
        shadowOf(Looper.getMainLooper()).idle();
        // 30 and 100 are the inclusive bounds, so they are still shown as numbers.
        assertEquals("30", text(R.id.textFhr).getText().toString());
        assertEquals("100", text(R.id.fl_toco_tv).getText().toString());
        // 29 and 101 are each one past a bound, and both must show the no-data string.
        probe.values(0x03, 80, 140, 140, 140, 29);
        probe.values(0x0C, 80, 50, 50, 50, 101);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.data_none), text(R.id.textFhr).getText().toString());
        assertEquals(app.getString(R.string.data_none), text(R.id.fl_toco_tv).getText().toString());
    }
}
