/*
 * Runs MonitorTocoActivity against a bonded SPP doppler named "LC01" whose bytes the test writes
 * itself. @Before empties the record folder, grants Bluetooth connect and fills a one-second 200
 * Hz tone table. open() binds a real SPPBluetoothService, launches the activity with the device,
 * and waits for the service's socket. That socket's Robolectric streams become toApp (what the app
 * reads) and fromApp (the app's 8-byte commands). monitor() feeds FhrPacketMaker frames while
 * idling the looper. record() wraps start, monitor and the stop dialog, returning the single .fhr
 * file. The online tests also sign a user in to StandIn and read back the live packets and the
 * uploaded record.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.doppler.FhrPacketMaker;
import com.taltavel.lmtpdecorder.data.FhrCommandMaker;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.bluetooth.SPPBluetoothService;
import com.taltavel.luckbaby.fragment.BluetoothConnentFragment;
import com.taltavel.luckbaby.utils.Utils;

import de.sciss.jump3r.Main;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Live monitoring and recording with an SPP doppler fed through Robolectric's Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTocoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Builds sound frames from the tone table; fhr and echo frames come from FhrPacketMaker's
     * static methods.
     */
    private final FhrPacketMaker device = new FhrPacketMaker();
    /**
     * One second of audio at 4000 samples per second.
     */
    private final short[] tone = new short[4000];
    private BluetoothDevice doppler;
    private SPPBluetoothService service;
    private ActivityController<MonitorTocoActivity> controller;
    private MonitorTocoActivity activity;
    /**
     * Bytes written here arrive on the socket's input stream, which the app reads as device data.
     */
    private OutputStream toApp;
    /**
     * The socket's output sink, where the app's commands to the device land.
     */
    private InputStream fromApp;

    @Before
    public void bondedDoppler() {
        // the record folder is fixed when Utils loads, so it outlives each test's storage
        for (File f : Utils.RecordFile.listFiles()) {
            // Emptying the folder is what lets record() expect exactly one .fhr.
            f.delete();
        }
        // Android's Bluetooth name and connect calls check BLUETOOTH_CONNECT on newer API levels,
        // so it is granted to the application.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        doppler = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(doppler).setName("LC01");
        shadowOf(doppler).setBondState(BluetoothDevice.BOND_BONDED);
        for (int i = 0; i < tone.length; i++) {
            // Amplitude 6000, 200 Hz at 4000 samples per second: 20 samples per cycle, so the
            // table holds 200 whole cycles.
            tone[i] = (short) (6000 * Math.sin(2 * Math.PI * 200 * i / 4000.0));
        }
    }

    @After
    public void close() {
        if (controller != null) {
            // Runs the remaining lifecycle so the activity does not outlive the test; controller
            // is null when a test failed before open().
            controller.pause().stop().destroy();
        }
    }

    /** Opens the screen as BluetoothConnentFragment does for a bonded SPP doppler, until it is connected. */
    private void open() throws Exception {
        // Sets the static device name the way BluetoothConnentFragment would before opening the
        // screen.
        BabyApplication.mBluetoothDeviceName = doppler.getName();
        service = Robolectric.setupService(SPPBluetoothService.class);
        // Makes the activity's bindService for SPPBluetoothService receive this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SPPBluetoothService.class), service.onBind(null));
        Intent intent = new Intent(app, MonitorTocoActivity.class);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, doppler);
        // BLEMARK is passed as the string "false" for an SPP device.
        intent.putExtra(BluetoothConnentFragment.BLEMARK, "false");
        controller = Robolectric.buildActivity(MonitorTocoActivity.class, intent).setup();
        activity = controller.get();
        // The connection is made off the main thread, so the private mSocket field is polled for
        // up to 5 s.
        long end = System.currentTimeMillis() + 5000;
        BluetoothSocket socket;
        while ((socket = (BluetoothSocket) field(service, "mSocket")) == null && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertNotNull("not connected", socket);
        toApp = shadowOf(socket).getInputStreamFeeder();
        fromApp = shadowOf(socket).getOutputStreamSink();
        // Processes the main-looper messages the connection posted.
        idle();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    /**
     * The device's stream for the given seconds: an FHR frame and five 50 ms sound frames per quarter
     * second, sent four times as fast as a device does; the last FHR frame carries lastFhr.
     */
    private void monitor(int seconds, int fhr, int lastFhr, int toco) throws Exception {
        // seconds × 4 quarter-seconds; for example, seconds = 2 writes 8 FHR frames and 40 sound
        // frames.
        for (int q = 0; q < seconds * 4; q++) {
            // Only the last FHR frame carries lastFhr, so its arrival on screen marks that every
            // frame was handled.
            toApp.write(FhrPacketMaker.fhr(q == seconds * 4 - 1 ? lastFhr : fhr, 0, toco, 0, 3, 2));
            for (int s = 0; s < 5; s++) {
                // The offset walks through the tone in 200-sample (50 ms) steps; for example, q =
                // 5, s = 3 starts at 1000 + 600 = 1600.
                toApp.write(device.sound(tone, (q % 4) * 1000 + s * 200));
            }
            toApp.flush();
            // The pause gives the app's reader thread time to consume the bytes before posted UI
            // work is run.
            Thread.sleep(60);
            idle();
        }
        // until the last frame is on screen
        toApp.write(device.sound(tone, 0));
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until the heart-rate text equals lastFhr; the assertion after it
        // fails if it never does.
        while (!text(R.id.fl_heart_rate_tv).getText().toString().equals("" + lastFhr)
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("" + lastFhr, text(R.id.fl_heart_rate_tv).getText().toString());
    }

    private int imageOf(int id) {
        // Compares drawable resource ids: getCreatedFromResId gives the R.drawable id the
        // ImageView's drawable was inflated from.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private byte[] command() throws Exception {
        byte[] cmd = new byte[8];
        // Each command must arrive whole, as exactly 8 bytes in one read.
        assertEquals(8, fromApp.read(cmd));
        return cmd;
    }

    /** Start, monitor, stop through the stop dialog; returns the .fhr of the recording. */
    private File record(int seconds) throws Exception {
        activity.findViewById(R.id.fl_contorl_btn).performClick();
        assertArrayEquals(FhrCommandMaker.makeSatrtOrStopCmd(true, 0), command());
        // The device echoes the start before frames are fed.
        toApp.write(FhrPacketMaker.echo(true));
        // Records at rate 140 with TOCO 20, ending on a 150 frame, which the test of record
        // contents relies on.
        monitor(seconds, 140, 150, 20);
        activity.findViewById(R.id.fl_contorl_btn).performClick();
        AlertDialog stop = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the stop and saves the recording.
        stop.findViewById(R.id.choice_dlg_posi_btn).performClick();
        idle();
        File[] fhr = Utils.RecordFile.listFiles((dir, name) -> name.endsWith(".fhr"));
        assertEquals(1, fhr.length);
        return fhr[0];
    }

    private byte[] records(File fhr) throws Exception {
        byte[] all = Files.readAllBytes(fhr.toPath());
        // Strips the header; what remains is 6-byte records.
        byte[] records = new byte[all.length - FhrHeader.LENGTH];
        System.arraycopy(all, FhrHeader.LENGTH, records, 0, records.length);
        return records;
    }

    @Test
    public void framesShowNumbersSignalBatteryHeartbeatAndTheCurve() throws Exception {
        open();
        // Two seconds of frames with TOCO 25 and a final rate of 141.
        monitor(2, 140, 141, 25);

        assertEquals("25", text(R.id.fl_toco_tv).getText().toString());
        assertEquals(R.drawable.signal4, imageOf(R.id.fl_signal_iv));
        assertEquals(R.drawable.battery2, imageOf(R.id.fl_battery));
        assertTrue(activity.findViewById(R.id.fl_contorl_btn).isEnabled());
        List<?> curve = (List<?>) field(activity, "dataList");
        // At least two points must have been plotted, and the first carries rate 140.
        assertTrue("points " + curve.size(), curve.size() >= 2);
        assertEquals(140, ((Listener.TimeData) curve.get(0)).heartRate);
        // the heart icon beats at the rate
        long end = System.currentTimeMillis() + 3000;
        // Polls for up to 3 s for the heart_beat2 frame of the animation.
        while (imageOf(R.id.fl_heart_beat_iv) != R.drawable.heart_beat2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(R.drawable.heart_beat2, imageOf(R.id.fl_heart_beat_iv));
    }

    @Test
    public void movementMarkAndTocoZeroReachTheRecordAndTheDevice() throws Exception {
        open();
        monitor(1, 140, 141, 20);
        activity.findViewById(R.id.fl_contorl_btn).performClick();
        // The start command is checked, but no echo is sent in this test.
        assertArrayEquals(FhrCommandMaker.makeSatrtOrStopCmd(true, 0), command());
        monitor(1, 140, 142, 20);

        activity.findViewById(R.id.fl_beat_ib).performClick();
        // The movement mark has no device command; TOCO zero sends tocoReset(1), read back on the
        // next line.
        activity.findViewById(R.id.fl_tocoreset_ib).performClick();
        // TOCO zero with the default setting (index 1, 10)
        assertArrayEquals(FhrCommandMaker.tocoReset(1), command());
        assertEquals("1", text(R.id.fl_beat_times_tv).getText().toString());
        monitor(1, 140, 143, 20);
        activity.findViewById(R.id.fl_contorl_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.choice_dlg_posi_btn).performClick();
        idle();
        // Confirming the stop sends the stop command to the device.
        assertArrayEquals(FhrCommandMaker.makeSatrtOrStopCmd(false, 0), command());

        File[] files = Utils.RecordFile.listFiles((dir, name) -> name.endsWith(".fhr"));
        byte[] records = records(files[0]);
        int movement = 0;
        int tocoZero = 0;
        // Starts at 6 to skip the leading record and steps one 6-byte record at a time. Byte r+4
        // is status1: bit 0x08 counts a movement and bit 0x10 a TOCO zero, so a status of 0x18
        // adds 1 to both.
        for (int r = 6; r < records.length; r += 6) {
            movement += (records[r + 4] & 0x08) >> 3;
            tocoZero += (records[r + 4] & 0x10) >> 4;
        }
        assertEquals(1, movement);
        assertEquals(1, tocoZero);
    }

    @Test
    public void aHighRateForTheDelayRaisesTheHighAlarm() throws Exception {
        // Writes the alarm settings before open() so the activity reads these values.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putInt("alarm", 1).putInt("alarm_high", 0).putInt("alarm_delay", 0).commit();
        open();
        monitor(1, 185, 186, 20);
        TextView high = text(R.id.fl_fh_high_tv);
        // Right after the high rate arrives, the high label is still hidden, so the alarm waits
        // for its delay.
        assertEquals(View.INVISIBLE, high.getVisibility());

        // Advancing the looper clock 15 s runs the delayed alarm checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        assertEquals(View.VISIBLE, high.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_alarm_light).getVisibility());
    }

    @Test
    public void aRecordingLeavesFhrAndPlayableMp3AndOpensTheUpload() throws Exception {
        open();
        monitor(1, 140, 141, 20);
        // The earlier second of monitoring happens before start, so only record(3)'s frames are
        // saved: 3 × 4 = 12, giving 6 × (1 + 12) = 78 bytes.
        File fhr = record(3);

        String name = fhr.getName().replace(".fhr", "");
        FhrHeader header = new FhrHeader();
        header.readFromFile(fhr);
        assertEquals(3, header.getVersion());
        assertEquals("LC01", String.valueOf(header.bluetoothName, 0, header.bluetoothNameLength));
        byte[] records = records(fhr);
        // a leading record (no TOCO probe flag), then one per frame: fhr1, fhr2, afm, toco, status1, status2
        assertEquals(6 * (1 + 12), records.length);
        // Byte 4 of the leading record (its status1) must be 0x40.
        assertEquals(0x40, records[4]);
        assertEquals(140, records[6] & 0xFF);
        // Index 9 is the first frame's TOCO byte (6 + 3), which is 20 as fed.
        assertEquals(20, records[9]);
        // The last record's fhr1 is 150, the lastFhr record() feeds.
        assertEquals(150, records[records.length - 6] & 0xFF);
        // Index 10 is the first frame's status1; its low two bits must be 0x03.
        assertEquals(0x03, records[10] & 0x03);

        File mp3 = new File(Utils.RecordFile, name + ".mp3");
        File wav = new File(Utils.RecordFile, "decoded.wav");
        // jump3r decodes the recorded mp3 into a WAV so its length can be measured.
        new Main().run(new String[]{"--decode", "--silent", mp3.getPath(), wav.getPath()});
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // In a standard 44-byte WAV header, offset 24 holds the little-endian sample rate,
            // hence reverseBytes. Dividing the data bytes by 2 per sample and by the rate gives
            // seconds; for example, 48000 bytes at 8000 Hz is 3.0 s.
            f.seek(24);
            int rate = Integer.reverseBytes(f.readInt());
            assertEquals(3.0, (f.length() - 44) / 2.0 / rate, 0.3);
        }
        // The recording's own .wav must not be left next to the mp3.
        assertTrue(!new File(Utils.RecordFile, name + ".wav").exists());

        // Stopping opens RecordTocoUploadActivity with the record name in "f_name" and finishes
        // the monitor screen.
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordTocoUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(name, upload.getStringExtra("f_name"));
        assertTrue(activity.isFinishing());
    }

    /**
     * A signed-in stand-in user with online monitoring on in the settings, and the quota the Record
     * tab takes from getUserDetail.
     */
    private void onlineUser(String uid, String usableCount) throws Exception {
        StandIn.ensureRunning();
        StandIn.setUser(uid, "pwd", "123456", "expectedDate", "2030-01-01", "usableCount", usableCount,
                "usableDay", "null", "proxyUid", "doctor01");
        // The token returned by the login is stored, so the app's calls are made as this user.
        String token = StandIn.login(uid, "123456");
        Pregnant.putStringValue(app, "uid", uid);
        Pregnant.putStringValue(app, "token", token);
        BabyApplication.uid = uid;
        BabyApplication.pwd = "123456";
        // Copies usableCount, usableDay and proxyUid from getUserDetail into BabyApplication's
        // statics. opt makes a missing usableDay become "null" instead of throwing.
        JSONObject user = new JSONObject(StandIn.call("user/getUserDetail.do", uid, token, "uid", uid))
                .getJSONObject("user");
        BabyApplication.remain = String.valueOf(user.get("usableCount"));
        BabyApplication.usableDay = String.valueOf(user.opt("usableDay"));
        BabyApplication.proxyUid = String.valueOf(user.get("proxyUid"));
        // online_status "true" makes the start button take the online path.
        app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("online_status", "true").commit();
    }

    /** Start tapped: the quota dialog, once the live socket has its address from the server. */
    private AlertDialog startOnline() throws Exception {
        activity.findViewById(R.id.fl_contorl_btn).performClick();
        // Reaches the private mClientSockThread and its isOnline flag by reflection, then polls it
        // for up to 10 s.
        Object socket = field(activity, "mClientSockThread");
        Field online = socket.getClass().getDeclaredField("isOnline");
        online.setAccessible(true);
        for (long end = System.currentTimeMillis() + 10000; !online.getBoolean(socket) && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("live socket not connected", online.getBoolean(socket));
        // The latest dialog at this point is the quota dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void onlineMonitoringSendsTheTraceLiveAndUploadsTheRecord() throws Exception {
        onlineUser("13800000461", "2");
        open();
        monitor(1, 140, 141, 20);
        AlertDialog quota = startOnline();
        // The quota message is formatted with 2, the usableCount set for this user.
        assertEquals(activity.getString(R.string.query_remain_number, 2),
                ((TextView) quota.findViewById(R.id.query_dlg_text)).getText().toString());
        quota.findViewById(R.id.query_dlg_posi_btn).performClick();
        String mid = null;
        // fMid is set once the server answers saveRecord; it is polled for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; mid == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
            mid = (String) field(activity, "fMid");
        }
        assertNotNull("saveRecord gave no mid", mid);

        // the trace goes out every second plotted point
        JSONObject live = new JSONObject();
        // Up to ten one-second rounds until StandIn holds packets for the mid, where "null" or an
        // empty array means keep waiting. Each round ends on a different rate (150 + i), so
        // monitor's final wait sees a new frame each time.
        for (int i = 0; i < 10 && live.optJSONArray("packets") == null; i++) {
            monitor(1, 140, 150 + i, 20);
            String sent = StandIn.live(mid);
            live = "null".equals(sent) || new JSONObject(sent).getJSONArray("packets").length() == 0
                    ? live : new JSONObject(sent);
        }
        assertEquals("13800000461", live.getString("uid"));
        JSONObject packet = live.getJSONArray("packets").getJSONObject(0);
        // The first packet's first data entry must carry the first fed rate, 140, in fhr1.
        assertEquals(140, packet.getJSONArray("data").getJSONObject(0).getJSONArray("fhr1").getInt(0));

        activity.findViewById(R.id.fl_contorl_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.choice_dlg_posi_btn).performClick();
        JSONObject record = null;
        // Polls for up to 15 s until the record has a non-zero timeLong and the live session is
        // marked stopped.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            idle();
            record = new JSONObject(StandIn.record(mid));
            if (!"0".equals(record.optString("timeLong", "0")) && new JSONObject(StandIn.live(mid)).getBoolean("stopped")) {
                break;
            }
        }
        assertEquals(mid, record.getString("mid"));
        // The uploaded record's fhrpath must end in "_fhr.json".
        assertTrue(record.getString("fhrpath").endsWith("_fhr.json"));
        assertTrue(Integer.parseInt(record.getString("timeLong")) > 0);
        assertTrue(new JSONObject(StandIn.live(mid)).getBoolean("stopped"));
    }

    @Test
    public void onlineMonitoringDoesNotStartWithoutQuota() throws Exception {
        onlineUser("13800000462", "0");
        open();
        monitor(1, 140, 141, 20);
        // With usableCount "0", confirming the quota dialog must not start recording.
        startOnline().findViewById(R.id.query_dlg_posi_btn).performClick();
        idle();
        assertEquals(activity.getString(R.string.query_remain_empty), ShadowToast.getTextOfLatestToast());
        // No mid was obtained, and the button still offers start_record.
        assertNull(field(activity, "fMid"));
        assertEquals(activity.getString(R.string.start_record),
                ((TextView) activity.findViewById(R.id.fl_contorl_btn)).getText().toString());
    }
}
