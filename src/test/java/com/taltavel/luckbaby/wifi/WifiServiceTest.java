/*
 * Runs WifiService under Robolectric with a Probe client on a real socket. listen stores
 * probe_type, starts the service with a recording callback and connects. Each test sends identify
 * and value frames and reads the bytes the service answers, while the log in calls shows which
 * probes were connected and where each value went. stop() unbinds and destroys the service and
 * clears the field, so calling it inside a test leaves @After nothing to do.
 */
package com.taltavel.luckbaby.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's server for the WiFi probe: which probes it starts, what it acks, where the values go. */
@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    /**
     * The 16 bytes the service sends each probe it starts; the tests compare them whole.
     */
    private static final byte[] START = {0x55, (byte) 0xAA, 8, 0, 0, 0x66, 0, 0x6D, 0x55, (byte) 0xAA, 8, 0, 0, 0x10, 1, 0x18};

    private final List<String> calls = new CopyOnWriteArrayList<>();
    private WifiService service;

    private final WifiService.Callback callback = new WifiService.Callback() {
        public void dispFhr1Data(int data) { calls.add("fhr1 " + data); }
        public void dispFhr2Data(int data) { calls.add("fhr2 " + data); }
        public void dispTocoData(int data) { calls.add("toco " + data); }
        public void dispServiceStatus(String s) { }
        public void dispConnectStatus(int status) { calls.add("connect " + status); }
        public void dispFHR1DeviceBattery(int b) { calls.add("battery1 " + b); }
        public void dispFHR2DeviceBattery(int b) { calls.add("battery2 " + b); }
        public void dispTOCODeviceBattery(int b) { calls.add("batteryToco " + b); }
    };

    /** The service as WiFiConnentFragment binds it, with the probe_type setting. */
    private Probe listen(int probeType) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putInt("probe_type", probeType).commit();
        service = Robolectric.setupService(WifiService.class);
        service.setCallback(callback);
        service.start();
        return new Probe();
    }

    @After
    public void stop() {
        if (service != null) {
            service.onUnbind(null);
            service.onDestroy();
            service = null;
        }
    }

    @Test
    public void theProbeTypeSettingDecidesWhichProbesAreStarted() throws Exception {
        // probe_type 0: FHR1 only; 1: FHR1 and TOCO; 2: FHR1, FHR2 and TOCO. Probe types: 0 FHR1,
        // 1 FHR2, 2 TOCO, 3 FHR3.
        boolean[][] started = {{true, false, false, false}, {true, false, true, false}, {true, true, true, false}};
        for (int setting = 0; setting < 3; setting++) {
            // Each setting runs with a fresh log and service; the stop() at the end of the loop
            // lets the next listen() set up a new one.
            calls.clear();
            int connects = 0;
            try (Probe probe = listen(setting)) {
                for (int type = 0; type < 4; type++) {
                    probe.identify(type);
                    if (started[setting][type]) {
                        // A started probe's identify is answered with START before anything else.
                        assertArrayEquals("setting " + setting + ", type " + type, START, probe.read(16));
                        connects++;
                    }
                    // the next answer is this ack: nothing was sent to a probe not started
                    Probe.assertAck(0x0C, probe.values(0x0C, 50, 0, 0, 0, 0));
                }
            }
            stop();
            // Each started probe adds one "connect -95" to the log, so the count must match the
            // STARTs read.
            assertEquals(connects, calls.stream().filter(c -> c.equals("connect -95")).count());
        }
    }

    @Test
    public void dataFramesAreAckedWithTheirNumberAndGoToTheProbesValues() throws Exception {
        try (Probe probe = listen(2)) {
            probe.identify(0);
            probe.read(16);
            // FHR values 140 to 143 with battery 90, sent as packet 1.
            byte[] ack = probe.values(0x03, 90, 140, 141, 142, 143);
            Probe.assertAck(0x03, ack);
            // The ack echoes the packet number big-endian in [6..7]; the TOCO frame after it is
            // packet 2.
            assertEquals(probe.number(), ((ack[6] & 0xFF) << 8) | (ack[7] & 0xFF));
            ack = probe.values(0x0C, 60, 10, 11, 12, 200);
            Probe.assertAck(0x0C, ack);
            assertEquals(probe.number(), ((ack[6] & 0xFF) << 8) | (ack[7] & 0xFF));
            // identify(1) sends the following 03 frames to FHR2; its START must be read off first
            // so the next read gets the ack.
            probe.identify(1);
            probe.read(16);
            Probe.assertAck(0x03, probe.values(0x03, 70, 120, 121, 122, 123));
        }
        // Each frame's four values are reported one by one and then its battery, and each started
        // probe first logs a connect.
        assertEquals(java.util.Arrays.asList("connect -95",
                "fhr1 140", "fhr1 141", "fhr1 142", "fhr1 143", "battery1 90",
                "toco 10", "toco 11", "toco 12", "toco 200", "batteryToco 60",
                "connect -95", "fhr2 120", "fhr2 121", "fhr2 122", "fhr2 123", "battery2 70"), calls);
    }
}
