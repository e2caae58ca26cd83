package com.taltavel.luckbaby;

import android.content.Context;
import android.os.Looper;

import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.https.FileFormat;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.Utils;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Records as the monitor leaves them in Utils.RecordFile (a {@code <name>.fhr} and a same-name
 * {@code .mp3}, listed only when both are there), for the tests.
 */
public final class TestRecords {

    private TestRecords() {
    }

    /**
     * The record folder. Utils.RecordFile is fixed when Utils is first loaded, while Robolectric
     * gives each test new external storage: the storage is pointed back at that folder, so the
     * app's Utils.getRecordDir() and Utils.RecordFile stay one folder, as on a phone.
     */
    public static File dir() {
        Utils.RecordFile.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(Utils.RecordFile.getParentFile().getParentFile().toPath());
        return Utils.RecordFile;
    }

    /** Due date such that today is the given gestational week and day. */
    public static void setWeek(int week, int day) {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 280 - (week * 7 + day));
        BabyApplication.pregnant.setDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Writes {@code <name>.fhr} (a version 3 header, the zero first record, then 4 records a second of
     * [fhr, 0, 0, toco, status1, status2]) and a {@code <name>.mp3} the player knows to last
     * {@code seconds}.
     */
    public static void make(String name, int seconds, int fhr, int toco) throws IOException {
        File fhrFile = new File(dir(), name + ".fhr");
        String[] parts = name.split("_");
        new FhrHeader(0, 0, "iFM", Long.parseLong(parts[parts.length - 1])).writeToFile(fhrFile);
        byte[] body = new byte[6 + seconds * 24];
        body[4] = 0x40;
        for (int i = 6; i + 6 <= body.length; i += 6) {
            body[i] = (byte) fhr;
            body[i + 3] = (byte) toco;
            body[i + 4] = 0x01;
            body[i + 5] = 0x53;
        }
        try (FileOutputStream out = new FileOutputStream(fhrFile, true)) {
            out.write(body);
        }
        File mp3 = new File(dir(), name + ".mp3");
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            out.write(new byte[]{'I', 'D', '3'});
        }
        registerAudio(mp3, seconds);
    }

    /** Lets MediaPlayer prepare this file as audio of the given length. */
    public static void registerAudio(File audio, int seconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    private static int users;

    /** A record name as the monitor makes it (prefix_week_day_startMs), started now. */
    public static String name(String prefix) {
        return prefix + "_0_0_" + (System.currentTimeMillis() + users++);
    }

    /**
     * A new stand-in server user with this quota ("null" days: no day limit), logged in as the app
     * keeps a login (config uid and token, BabyApplication uid and pwd). Returns the uid.
     */
    public static String login(int usableCount, String usableDay) {
        StandIn.ensureRunning();
        String uid = "139" + String.format("%08d", (System.nanoTime() / 1000 + users++) % 100000000L);
        StandIn.setUser(uid, "pwd", "123456", "usableCount", String.valueOf(usableCount), "usableDay", usableDay);
        Context context = RuntimeEnvironment.getApplication();
        Pregnant.putStringValue(context, "uid", uid);
        Pregnant.putStringValue(context, "token", StandIn.login(uid, "123456"));
        BabyApplication.uid = uid;
        BabyApplication.pwd = "123456";
        return uid;
    }

    /**
     * Puts a local record on the stand-in server as the app's upload leaves it: its _fhr.json and
     * .mp3 under their keys, then saveRecord (save "1", no quota used). Returns the mid.
     */
    public static String upload(String uid, String name, int seconds, String question) throws Exception {
        File json = new File(dir(), name + "_fhr.json");
        FileFormat.fhrFileFormatConversion(json, new File(dir(), name + ".fhr"));
        String token = new JSONObject(StandIn.call("qiniu/getQiNiuToken.do", null, null)).getString("token");
        UploadManager uploads = new UploadManager(HttpUtils.qiniuConfig());
        uploads.syncPut(json, name + "_fhr.json", token, null);
        uploads.syncPut(new File(dir(), name + ".mp3"), name + ".mp3", token, null);
        json.delete();
        return save(uid, name, seconds, question);
    }

    /** saveRecord alone (a listed record whose files are not fetched). Returns the mid. */
    public static String save(String uid, String name, int seconds, String question) throws Exception {
        return new JSONObject(StandIn.call("record/saveRecord.do", null, null, "uid", uid, "pwd", "123456",
                "save", "1", "enquire", question, "beginDate", name.substring(name.lastIndexOf('_') + 1), "timeLong", String.valueOf(seconds),
                "fhrpath", name + "_fhr.json", "audioPath", name + ".mp3", "source", "2")).getString("mid");
    }

    /** Idles the main looper until the condition holds, for at most 10 s (HTTP and worker threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
