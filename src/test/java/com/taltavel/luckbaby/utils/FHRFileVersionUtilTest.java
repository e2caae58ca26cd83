/*
 * Builds .fhr files for header versions 0, 1 and 3 and checks what FHRFileVersionUtil.getDatas
 * returns for each. write puts an FhrHeader with the forced version for version 1 and up, then
 * appends eight six-byte records in the byte layout the test passes. assertCommon then checks the
 * results that every layout shares.
 */
package com.taltavel.luckbaby.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Listener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Reading .fhr files of each layout: one entry per 500 ms, the skipped record's status OR-ed in. */
public class FHRFileVersionUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Two seconds (8 records); record 3 carries a manual mark, record 5 an automatic movement. */
    private File write(int version, int[] layout) throws IOException {
        File f = tmp.newFile("0_30_2_1700000000000.fhr");
        if (version > 0) {
            FhrHeader header = new FhrHeader(30, 2, "iFM", 1700000000000L);
            // The version is set in the header's field by reflection before the header is saved.
            ReflectionHelpers.setField(header, "version", version);
            header.writeToFile(f);
        }
        // layout gives the offsets, within each record, of fhr1, toco, the third value and the
        // status byte; record r holds 130+r, 10+r and 200+r.
        byte[] body = new byte[8 * 6];
        for (int r = 0; r < 8; r++) {
            body[r * 6 + layout[0]] = (byte) (130 + r); // fhr1
            body[r * 6 + layout[1]] = (byte) (10 + r);  // toco
            body[r * 6 + layout[2]] = (byte) (200 + r); // fhr2 (v1/v2) or afm (v0/v3)
        }
        // Counting from zero, record 2 gets status 0x08 and record 5 gets 0x04.
        body[2 * 6 + layout[3]] = 0x08;
        body[5 * 6 + layout[3]] = 0x04;
        // Appending keeps the header written above; version 0 has none, so its records start the
        // file.
        try (FileOutputStream out = new FileOutputStream(f, version > 0)) {
            out.write(body);
        }
        return f;
    }

    private static void assertCommon(Listener.TimeData[] datas, int[] per) {
        assertArrayEquals(new int[]{2, 1, 1}, per);
        assertEquals(4, datas.length);
        // records 1, 3, 5, 7 are kept
        assertEquals(131, datas[0].heartRate);
        assertEquals(11, datas[0].tocoWave);
        // Record 7 gives 130 + 7 = 137.
        assertEquals(137, datas[3].heartRate);
        // Record 2 is skipped, so its 0x08 is OR-ed into kept record 3, datas[1], setting beatZd;
        // record 5 is kept as datas[2] and sets beatBd; record 7 has no status.
        assertEquals(1, datas[1].beatZd);
        assertEquals(1, datas[2].beatBd);
        assertEquals(0, datas[3].beatZd + datas[3].beatBd);
    }

    @Test
    public void version0HasNoHeaderAndFhrTocoAfm() throws IOException {
        int[] per = new int[3];
        Listener.TimeData[] datas = FHRFileVersionUtil.getDatas(write(0, new int[]{0, 1, 2, 3}), per);
        assertCommon(datas, per);
        assertEquals(201, datas[0].afmWave);
    }

    @Test
    public void version1SkipsTheHeaderAndReadsTheSecondRate() throws IOException {
        int[] per = new int[3];
        Listener.TimeData[] datas = FHRFileVersionUtil.getDatas(write(1, new int[]{0, 1, 2, 3}), per);
        assertCommon(datas, per);
        assertEquals(201, datas[0].heartRate2);
    }

    @Test
    public void version3ReadsFhr1Fhr2AfmTocoAndStatusInBytes4And5() throws IOException {
        int[] per = new int[3];
        // Version 3 puts the third value at offset 2, toco at 3 and the status at 4.
        Listener.TimeData[] datas = FHRFileVersionUtil.getDatas(write(3, new int[]{0, 3, 2, 4}), per);
        assertCommon(datas, per);
        assertEquals(201, datas[0].afmWave);
    }

    @Test
    public void aFileWithoutAWholeSecondHasNoTrace() throws IOException {
        File f = tmp.newFile("short.fhr");
        // A header with no records makes getDatas return null and leave per[0] at 0.
        new FhrHeader(30, 2, "iFM", 0L).writeToFile(f);
        int[] per = new int[3];
        assertNull(FHRFileVersionUtil.getDatas(f, per));
        assertEquals(0, per[0]);
    }
}
