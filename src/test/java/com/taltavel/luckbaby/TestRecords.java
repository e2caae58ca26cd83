package com.taltavel.luckbaby;

import android.os.Looper;

import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.utils.Utils;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Records as the monitor leaves them in Utils.RecordFile (notes/records.md §5), for the tests. */
public final class TestRecords {

    private TestRecords() {
    }

    /** The record folder, made again for each test (Robolectric clears its storage after each). */
    public static File dir() {
        Utils.RecordFile.mkdirs();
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

    /** A record name as the monitor makes it, started {@code minutesAgo} minutes ago. */
    public static String name(String prefix, int minutesAgo) {
        long start = System.currentTimeMillis() - minutesAgo * 60000L;
        return prefix + "_0_0_" + start;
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
