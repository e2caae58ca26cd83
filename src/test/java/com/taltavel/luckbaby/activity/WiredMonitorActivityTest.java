/*
 * These tests drive the wired monitor screen, with Robolectric's AudioRecord source playing a
 * synthetic doppler instead of a microphone. Each test empties the record directory, posts a
 * sticky headset-plugged broadcast and grants RECORD_AUDIO before it runs. The app is then opened
 * through monitorTab and the wired page, and started() pulls the monitor's Intent from the host's
 * queue of started activities. Checks wait on the text views through TestRecords.waitFor, read the
 * .fhr records directly, and decode the .mp3 with jump3r to measure its length. monitorTab,
 * started and mp3Seconds are package-level so the WiFi test reuses them.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.utils.Utils;

import de.sciss.jump3r.Main;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * Wired monitoring: the doppler on the headset jack is the microphone, fed through Robolectric's
 * AudioRecord source; the rate shown comes from the native library (the stand-in in stubs/native).
 */
@RunWith(RobolectricTestRunner.class)
public class WiredMonitorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WiredMonitorActivity> controller;
    private WiredMonitorActivity activity;

    /** The doppler's sound: 80 ms bursts of a 400 Hz tone at bpm (0: silence), 16 kHz, 8 times real time. */
    private static class Doppler implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The field is volatile because the test thread changes it while the capture thread reads
         * it.
         */
        volatile int bpm;
        /**
         * Counts samples across calls, so the beat pattern continues from one read to the next.
         */
        private long t;

        Doppler(int bpm) {
            this.bpm = bpm;
        }

        @Override
        public int readInShortArray(short[] audio, int off, int n, boolean blocking) {
            for (int i = 0; i < n; i++, t++) {
                double s = t / 16000.0;
                // Each beat period is 60/bpm seconds, and only its first 0.08 s sounds. At 140 bpm
                // the period is about 0.4286 s, so samples between 0.08 s and 0.4286 s into each
                // period are silent.
                boolean beat = bpm > 0 && s % (60.0 / bpm) < 0.08;
                audio[off + i] = beat ? (short) (8000 * Math.sin(2 * Math.PI * 400 * s)) : 0;
            }
            try {
                // At 16 kHz, n samples last n/16 ms; eight times faster than real time gives n/128
                // ms. For example, 1024 samples stand for 64 ms and sleep 8 ms.
                Thread.sleep(n / 128);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread that owns the capture can still see
                // it.
                Thread.currentThread().interrupt();
            }
            return n;
        }
    }

    @Before
    public void headsetPlugged() {
        // Tests count .fhr files and expect exactly one, so earlier recordings must go.
        for (File f : TestRecords.dir().listFiles()) {
            f.delete();
        }
        // the system's headset state is a sticky broadcast
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // Without the grant, the app would stop at a permission request instead of starting the
        // monitor.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Clears the audio source so the next test does not read this test's doppler or throwing
        // source.
        ShadowAudioRecord.clearSource();
    }

    /** The app started, Monitor tab, wired connection, its icon tapped. */
    private MainActivity tapWiredPage() {
        // The tap on img_load is what asks the page to open the monitor. It checks the headset
        // state posted in the setup method.
        MainActivity main = monitorTab(app, R.id.connect_wired).get();
        main.findViewById(R.id.img_load).performClick();
        return main;
    }

    /** The screen of this class that the activity started (past the permission requests), or null. */
    static Intent started(Activity activity, Class<?> screen) {
        // Each call drains the queue up to the matching Intent. Intents skipped over, or taken by
        // an earlier call, are not seen again.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                return i;
            }
        }
        return null;
    }

    /** The app as the launcher starts it, on the Monitor tab with the given connection chosen. */
    static ActivityController<MainActivity> monitorTab(Application app, int connection) {
        StandIn.ensureRunning();
        // a new process: nobody logged in (earlier tests leave the statics set)
        BabyApplication.uid = null;
        BabyApplication.pwd = null;
        // Starting from the package's launch Intent reaches MainActivity as the launcher would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main.get().findViewById(R.id.radio_btn_monitor).performClick();
        // Each click is handled on the main looper. Idling after each one lets the tab and then
        // the connection page appear before the next click.
        shadowOf(Looper.getMainLooper()).idle();
        main.get().findViewById(connection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The monitor as the wired page opens it, with the doppler playing. */
    private void open(Doppler doppler) {
        ShadowAudioRecord.setSource(doppler);
        MainActivity host = tapWiredPage();
        Intent intent = started(host, WiredMonitorActivity.class);
        controller = Robolectric.buildActivity(WiredMonitorActivity.class, intent).setup();
        activity = controller.get();
    }

    /** The length of the recording's .mp3, decoded by jump3r. */
    static double mp3Seconds(String name) throws Exception {
        File wav = new File(Utils.RecordFile, "decoded.wav");
        new Main().run(new String[]{"--decode", "--silent", new File(Utils.RecordFile, name + ".mp3").getPath(), wav.getPath()});
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // Offset 24 of the standard 44-byte WAV header holds the sample rate, stored
            // little-endian, hence reverseBytes.
            f.seek(24);
            // This takes the data bytes after the header, halves them for 16-bit samples, and
            // divides by the rate. For example, 32,044 bytes at 16000 Hz give (32000 / 2) / 16000
            // = 1.0 s.
            return (f.length() - 44) / 2.0 / Integer.reverseBytes(f.readInt());
        }
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.textFhr)).getText().toString();
    }

    private void waitShown(final String rate) throws Exception {
        TestRecords.waitFor(() -> rate.equals(shown()));
    }

    @Test
    public void thePulsedToneShowsItsRateAndARecordingLeavesFhrAndMp3() throws Exception {
        open(new Doppler(140));
        waitShown("140");

        // The first tap starts recording. The wait below needs the .fhr to hold the leading record
        // plus at least five more.
        activity.findViewById(R.id.fl_contorl_btn).performClick();
        final File[] fhr = new File[1];
        TestRecords.waitFor(() -> {
            File[] files = Utils.RecordFile.listFiles((dir, name) -> name.endsWith(".fhr"));
            fhr[0] = files.length == 1 ? files[0] : null;
            // records reach the file five at a time: the first five blocks after the leading record
            return fhr[0] != null && fhr[0].length() >= FhrHeader.LENGTH + 6 * 5;
        });
        // The second tap asks to stop, and the dialog's positive button confirms it.
        activity.findViewById(R.id.fl_contorl_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.choice_dlg_posi_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // one record per quarter second, after the leading one: the rate of each block
        byte[] all = Files.readAllBytes(fhr[0].toPath());
        // Subtracting one drops the leading record. For example, a file of LENGTH + 54 bytes holds
        // 9 records, so 8 are checked.
        int records = (all.length - FhrHeader.LENGTH) / 6 - 1;
        assertTrue("records " + records, records >= 5);
        for (int r = 1; r <= records; r++) {
            assertEquals(140, all[FhrHeader.LENGTH + 6 * r] & 0xFF);
        }
        String name = fhr[0].getName().replace(".fhr", "");
        // the sound of each block (the last one may not have reached the .fhr), and the encoder's padding
        assertEquals(records * 0.25, mp3Seconds(name), 0.5);
        Intent upload = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecordTocoUploadActivity.class.getName(), upload.getComponent().getClassName());
        assertEquals(name, upload.getStringExtra("f_name"));
    }

    @Test
    public void noBeatShowsDashesAndARateAboveTheLineRaisesTheHighAlarm() throws Exception {
        Doppler doppler = new Doppler(0);
        open(doppler);
        TextView status = (TextView) activity.findViewById(R.id.fhr_status_tv);
        // With silence, the status changes to the testing string while the rate stays at dashes.
        TestRecords.waitFor(() -> activity.getString(R.string.testing).equals(status.getText().toString()));
        assertEquals("---", shown());

        // The capture thread picks up the new rate on its next read.
        doppler.bpm = 185;
        waitShown("185");
        TextView high = (TextView) activity.findViewById(R.id.fl_fh_high_tv);
        assertEquals(View.INVISIBLE, high.getVisibility());
        // The high alarm is still hidden when 185 first appears. It shows only after the main
        // looper's clock moves 15 s on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(View.VISIBLE, high.getVisibility());
        assertEquals(activity.getString(R.string.high), high.getText().toString());
    }

    @Test
    public void aCaptureThatFailsSaysSo() throws Exception {
        // Every read throws, so capture fails from its very first read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int off, int n, boolean blocking) {
                throw new IllegalStateException("the microphone is taken");
            }
        });
        Intent intent = started(tapWiredPage(), WiredMonitorActivity.class);
        controller = Robolectric.buildActivity(WiredMonitorActivity.class, intent).setup();
        final String failed = app.getString(R.string.service_read_data_fail);
        // The failure appears as a dialog holding a toast_content_tv, not as a system toast, so
        // the wait looks in the latest dialog.
        TestRecords.waitFor(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            TextView text = shown == null ? null : (TextView) shown.findViewById(R.id.toast_content_tv);
            return text != null && failed.equals(text.getText().toString());
        });
    }

    @Test
    public void withNothingOnTheJackThePageAsksForTheDevice() {
        // This sticky broadcast replaces the plugged one sent in the setup method, so the page
        // sees an empty jack.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        MainActivity host = tapWiredPage();
        assertEquals(app.getString(R.string.connect_device), ShadowToast.getTextOfLatestToast());
        assertNull(started(host, WiredMonitorActivity.class));
    }
}
