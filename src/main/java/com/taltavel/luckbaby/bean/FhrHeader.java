package com.taltavel.luckbaby.bean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The header at the start of a .fhr file, followed by the 6-byte records.
 * Version 0 files have no header (they start with records); later ones start with MAGIC, then
 * version, header length, gestational week and day, start time, the Bluetooth name and the record
 * mid (version 2 on). Every field has a fixed place, so writeMid rewrites the mid in place.
 * New files are version 3: records [fhr1, fhr2, afm, toco, status1, status2].
 */
public class FhrHeader {

    public static final int VERSION = 3;
    private static final int MAGIC = 0x4C434648; // "LCFH"
    private static final int NAME_CHARS = 32;
    private static final int MID_CHARS = 32;
    // magic, version, length, week, day (ints), startTime (long), name length + name
    private static final int MID_OFFSET = 4 * 5 + 8 + 4 + NAME_CHARS * 2;
    public static final int LENGTH = MID_OFFSET + 4 + MID_CHARS * 2;

    private int version;
    /** Header bytes before the first record: 0 for version 0, LENGTH for the others. */
    public int length;
    public int week;
    public int day;
    public long startTime;
    public char[] bluetoothName = new char[NAME_CHARS];
    public int bluetoothNameLength;
    public char[] mid = new char[MID_CHARS];
    /** -1: no mid stored. */
    public int midLength = -1;

    public FhrHeader() {
    }

    public FhrHeader(int week, int day, String bluetoothName, long startTime) {
        this.version = VERSION;
        this.length = LENGTH;
        this.week = week;
        this.day = day;
        this.startTime = startTime;
        bluetoothNameLength = copy(bluetoothName, this.bluetoothName);
    }

    public int getVersion() {
        return version;
    }

    /** A file without the header reads as version 0. */
    public void readFromFile(File file) {
        version = 0;
        length = 0;
        midLength = -1;
        if (file == null || file.length() < LENGTH) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != MAGIC) {
                return;
            }
            version = in.readInt();
            length = in.readInt();
            week = in.readInt();
            day = in.readInt();
            startTime = in.readLong();
            bluetoothNameLength = readChars(in, bluetoothName);
            int stored = readChars(in, mid);
            midLength = version >= 2 && stored > 0 ? stored : -1;
        } catch (IOException e) {
            version = 0;
            length = 0;
        }
    }

    /** Starts the file with this header; records are appended after it. */
    public void writeToFile(File file) {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(MAGIC);
            out.writeInt(version);
            out.writeInt(LENGTH);
            out.writeInt(week);
            out.writeInt(day);
            out.writeLong(startTime);
            writeChars(out, bluetoothName, bluetoothNameLength);
            writeChars(out, mid, Math.max(midLength, 0));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Stores the server's record id in the file's header, leaving the records as they are. */
    public void writeMid(File file, String newMid) {
        midLength = copy(newMid, mid);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(MID_OFFSET);
            raf.writeInt(midLength);
            for (char c : mid) {
                raf.writeChar(c);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static int copy(String from, char[] to) {
        java.util.Arrays.fill(to, '\0');
        int n = from == null ? 0 : Math.min(from.length(), to.length);
        if (n > 0) {
            from.getChars(0, n, to, 0);
        }
        return n;
    }

    private static int readChars(DataInputStream in, char[] to) throws IOException {
        int n = in.readInt();
        for (int i = 0; i < to.length; i++) {
            to[i] = in.readChar();
        }
        return Math.max(0, Math.min(n, to.length));
    }

    private static void writeChars(DataOutputStream out, char[] from, int n) throws IOException {
        out.writeInt(n);
        for (char c : from) {
            out.writeChar(c);
        }
    }
}
