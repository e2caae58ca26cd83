/*
 * These tests check that FhrHeader writes a header, reads it back, and rewrites the mid in place
 * without moving the records after the header. They also check that a file with no header reads as
 * version 0 with length 0.
 */
package com.taltavel.luckbaby.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FhrHeaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerRoundTripsAndTheMidIsRewrittenInPlace() throws Exception {
        File f = folder.newFile("0_30_2_1700000000000.fhr");
        new FhrHeader(30, 2, "iFM10B", 1700000000000L).writeToFile(f);
        byte[] records = {(byte) 140, 0, 0, 20, 0x01, 0x53};
        // Appending in append mode puts one 6-byte record right after the header, where the record
        // data of a real file begins.
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            out.write(records);
        }

        FhrHeader read = new FhrHeader();
        read.readFromFile(f);
        assertEquals(3, read.getVersion());
        assertEquals(FhrHeader.LENGTH, read.length);
        assertEquals("iFM10B", String.valueOf(read.bluetoothName, 0, read.bluetoothNameLength));
        assertEquals(1700000000000L, read.startTime);
        // −1 means no mid has been written yet.
        assertEquals(-1, read.midLength);

        read.writeMid(f, "m42");
        FhrHeader again = new FhrHeader();
        again.readFromFile(f);
        assertEquals("m42", String.valueOf(again.mid, 0, again.midLength));
        byte[] all = Files.readAllBytes(f.toPath());
        // The length is unchanged and the record bytes are the same, so writeMid overwrites header
        // bytes only and never shifts the records.
        assertEquals(FhrHeader.LENGTH + 6, all.length);
        assertArrayEquals(records, Arrays.copyOfRange(all, FhrHeader.LENGTH, all.length));
    }

    @Test
    public void aFileOfRecordsOnlyIsVersionZero() throws Exception {
        File f = folder.newFile("30_2_1700000000000.fhr");
        Files.write(f.toPath(), new byte[24 * 40]);
        FhrHeader read = new FhrHeader();
        read.readFromFile(f);
        // Zero bytes alone carry no header, so the file is treated as records only.
        assertEquals(0, read.getVersion());
        assertEquals(0, read.length);
    }
}
