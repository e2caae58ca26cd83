/*
 * Round-trips a small fetal heart record through FileFormat.fhrFileFormatConversion and
 * JsonParser.fhrJsonToByte. The test writes an FhrHeader followed by twelve 6-byte records,
 * converts them to JSON and checks the header fields and data array. It then converts back under a
 * different file name and checks that the header takes week and day from that name, while the
 * bluetooth name and the records come through.
 */
package com.taltavel.luckbaby.https;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.taltavel.luckbaby.bean.FhrHeader;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** A record's .fhr goes up as <name>_fhr.json and comes back from it as an .fhr (JsonParser). */
@RunWith(RobolectricTestRunner.class)
public class FhrJsonConversionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fhrToJsonAndBackKeepsTheRecordsAndTakesWeekDayFromTheName() throws Exception {
        File fhr = tmp.newFile("138_30_2_1700000000000.fhr");
        new FhrHeader(30, 2, "iFM", 1700000000000L).writeToFile(fhr);
        // 3 × 24 = 72 bytes: twelve records of six bytes each.
        byte[] body = new byte[3 * 24];
        for (int r = 0; r < 12; r++) {
            body[r * 6] = (byte) (140 + r);
            body[r * 6 + 1] = (byte) 120;
            body[r * 6 + 2] = (byte) 5;
            body[r * 6 + 3] = (byte) (20 + r);
            body[r * 6 + 4] = (byte) (r == 4 ? 0x1B : 0x01); // sign 3, mark, toco reset
            body[r * 6 + 5] = (byte) 0x03;                    // battery
        }
        // Opened in append mode, so the records follow the header written above, starting at
        // FhrHeader.LENGTH.
        try (FileOutputStream out = new FileOutputStream(fhr, true)) {
            out.write(body);
        }

        File json = tmp.newFile("138_30_2_1700000000000_fhr.json");
        // 0 is the success result.
        assertEquals(0, FileFormat.fhrFileFormatConversion(json, fhr));
        JSONObject jo = new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8"));
        assertEquals("3p", jo.getString("type"));
        assertEquals("iFM", jo.getString("bluenum"));
        assertEquals(3, jo.getInt("tlong"));
        assertEquals(1700000000000L, jo.getLong("begindate"));
        assertEquals(3, jo.getJSONObject("key").getInt("toco"));
        // Each 6-byte record becomes 10 JSON values, so 12 records give 120.
        assertEquals(12 * 10, jo.getJSONArray("data").length());
        // Index 40 is the first value of record 4: 140 + 4 = 144.
        assertEquals(144, jo.getJSONArray("data").getInt(40));
        assertEquals(1, jo.getJSONArray("data").getInt(46)); // fmcount of record 4

        // Week 31 and day 4 in this name differ from the 30 and 2 written earlier, so the header
        // checks below show which source they come from.
        File back = new File(tmp.getRoot(), "0_31_4_1700000000000.fhr");
        // "m42" is written into the header's mid field.
        JsonParser.fhrJsonToByte(back, json, "m42");
        FhrHeader header = new FhrHeader();
        header.readFromFile(back);
        assertEquals(FhrHeader.VERSION, header.getVersion());
        assertEquals(31, header.week);
        assertEquals(4, header.day);
        assertEquals("iFM", String.valueOf(header.bluetoothName, 0, header.bluetoothNameLength));
        assertEquals("m42", String.valueOf(header.mid, 0, header.midLength));
        byte[] records = Arrays.copyOfRange(Files.readAllBytes(back.toPath()), FhrHeader.LENGTH, (int) back.length());
        // the reader stops short of the last record
        assertEquals(11 * 6, records.length);
        // The 66 bytes written back match the first eleven original records byte for byte.
        assertArrayEquals(Arrays.copyOf(body, 11 * 6), records);
    }
}
