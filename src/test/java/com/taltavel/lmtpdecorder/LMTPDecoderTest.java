/*
 * Each test gets a new decoder, prepared and started, whose listener queues decoded frames and
 * records every command it asks to send; release runs after each test. Packets are built by
 * FhrPacketMaker and pushed through putData. flush follows the last real packet with filler, so
 * that packet is parsed. next waits for a frame instead of expecting one at once. The tests then
 * check the decoded fields, which indexed packets reach the listener, the exact command bytes, and
 * an MP3 decoded back to measure its length and loudness.
 */
package com.taltavel.lmtpdecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taltavel.doppler.FhrPacketMaker;
import com.taltavel.lmtpdecorder.data.FhrData;

import de.sciss.jump3r.Main;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The decoder's rules: packet types, the indexed packets' checksum, index and ack, sound to MP3. */
@RunWith(RobolectricTestRunner.class)
public class LMTPDecoderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final LinkedBlockingQueue<FhrData> frames = new LinkedBlockingQueue<>();
    /**
     * Commands are kept in the order they were sent, so get(0) is the start command and later
     * entries are the acks that follow it.
     */
    private final List<byte[]> commands = new CopyOnWriteArrayList<>();
    private LMTPDecoder decoder;

    @Before
    public void startDecoder() {
        decoder = new LMTPDecoder();
        decoder.prepare();
        decoder.setLMTPDecoderListener(new LMTPDecoderListener() {
            @Override
            public void fhrDataChanged(FhrData fhrData) {
                frames.add(fhrData);
            }

            @Override
            public void sendCommand(byte[] cmd) {
                commands.add(cmd);
            }
        });
        decoder.startWork();
    }

    @After
    public void stopDecoder() {
        decoder.release();
    }

    /** Packets are parsed while more than 107 bytes follow, as a running device keeps sending. */
    private void feed(byte[]... packets) {
        for (byte[] p : packets) {
            decoder.putData(p, 0, p.length);
        }
    }

    private void flush() {
        // The 120 zero bytes exceed the 107 the parser needs after a packet, so the last real
        // packet before them is parsed.
        feed(new byte[120]);
    }

    private FhrData next() throws InterruptedException {
        // Returns null after 5 s, so a missing frame fails the first field read or assertion that
        // follows.
        return frames.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void fhrPacketCarriesValuesStatusBitsAndOnePendingMark() throws Exception {
        // The mark set here is expected as fmFlag 1 on the first frame only.
        decoder.setFM();
        feed(FhrPacketMaker.fhr(150, 0, 20, 3, 2, 4), new byte[]{0x55, (byte) 0xAA, 0x77},
                FhrPacketMaker.fhr(141, 0, 120, 0, 3, 1));
        flush();

        FhrData first = next();
        assertEquals(150, first.fhr1);
        assertEquals(20, first.toco);
        assertEquals(3, first.afm);
        assertEquals(2, first.fhrSignal);
        assertEquals(4, first.devicePower);
        assertEquals(1, first.isHaveFhr1);
        assertEquals(0, first.isHaveFhr2);
        assertEquals(1, first.isHaveToco);
        assertEquals(1, first.fmFlag);
        // the unknown type 77 is skipped; the mark went with the first packet only
        FhrData second = next();
        assertEquals(141, second.fhr1);
        assertEquals(120, second.toco);
        assertEquals(0, second.fmFlag);
    }

    @Test
    public void indexedPacketsAreAckedAndBadSumsAndGapsDropped() throws Exception {
        decoder.sendStartOrStopCmd(true);
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 0x0A, 0x30, 0, 0, 0, (byte) 0x39}, commands.get(0));
        // startCmdLost is true right after the start command and has been cleared by the time the
        // fed packets are handled.
        assertTrue(decoder.startCmdLost);

        byte[] badSum = FhrPacketMaker.indexedFhr(1, 139, 0, 10, 0, 3, 4);
        // Changing one byte after the packet is built makes its checksum fail.
        badSum[11]++;
        feed(FhrPacketMaker.echo(true),
                FhrPacketMaker.indexedFhr(0, 138, 0, 10, 0, 3, 4),
                badSum,
                FhrPacketMaker.indexedFhr(2, 140, 0, 10, 0, 3, 4),
                FhrPacketMaker.indexedFhr(3, 141, 0, 10, 0, 3, 4));
        flush();

        assertEquals(138, next().fhr1);
        // index 1 failed its sum, so 2 is a gap: dropped, numbering resumes at 3
        assertEquals(141, next().fhr1);
        // No third frame arrives within 200 ms, which shows index 2 produced nothing.
        assertNull(frames.poll(200, TimeUnit.MILLISECONDS));
        assertFalse(decoder.startCmdLost);
        // every packet with a good sum is acknowledged by its index, little-endian
        assertEquals(4, commands.size());
        // The third command is the ack for index 2, the first entry after the ack for index 0.
        assertArrayEquals(new byte[]{0x55, (byte) 0xAA, 0x0A, 0x13, 2, 0, 0, 0, 0, 0, 0, (byte) 0x1E},
                commands.get(2));

        // after a stop the device's packets get the stop command again instead of an ack
        decoder.sendStartOrStopCmd(false);
        // The stop command is entry 4, and this packet's reply becomes entry 5.
        feed(FhrPacketMaker.indexedFhr(4, 141, 0, 10, 0, 3, 4));
        flush();
        long end = System.currentTimeMillis() + 5000;
        // Commands can come after feed returns, so this polls for up to 5 s until six are there.
        while (commands.size() < 6 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Byte 3 differs from the start command's 0x30 checked at the top of this test.
        assertEquals(0x31, commands.get(5)[3]);
    }

    @Test
    public void soundFramesOfBothFormsAreRecordedToAPlayableMp3() throws Exception {
        File dir = folder.getRoot();
        // Recording uses this name; after finishRecordWave only the .mp3 remains, since the .wav
        // is asserted absent.
        assertTrue(decoder.beginRecordWave(dir, "0_30_2_1700000000000"));
        FhrPacketMaker device = new FhrPacketMaker();
        short[] tone = new short[4000];
        for (int i = 0; i < tone.length; i++) {
            // The 4000 samples make one second, so a 50 ms frame holds 200 samples (20 frames) and
            // a 100 ms frame holds 400 (10 frames).
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 250 * i / 4000.0));
        }
        // one second as 50 ms frames, then one as 100 ms frames
        for (int off = 0; off < 4000; off += 200) {
            feed(device.sound(tone, off));
        }
        for (int off = 0; off < 4000; off += 400) {
            feed(device.sound100ms(tone, off));
        }
        // A frame from this later packet shows that all the sound before it was consumed.
        feed(FhrPacketMaker.fhr(140, 0, 0, 0, 3, 4));
        flush();
        assertNotNull("frames after the sound were not reached", next());
        decoder.finishRecordWave();

        File mp3 = new File(dir, "0_30_2_1700000000000.mp3");
        assertFalse(new File(dir, "0_30_2_1700000000000.wav").exists());
        File wav = new File(dir, "decoded.wav");
        // jump3r decodes the MP3 back to a WAV so its length and level can be measured.
        new Main().run(new String[]{"--decode", "--silent", mp3.getPath(), wav.getPath()});
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            f.seek(24);
            // Byte 24 of a WAV header holds the sample rate, little-endian, hence reverseBytes.
            // The length counts 16-bit mono samples after the 44-byte header: 32000 data bytes at
            // 8000 Hz give 2.0 s.
            int rate = Integer.reverseBytes(f.readInt());
            double seconds = (f.length() - 44) / 2.0 / rate;
            assertEquals(2.0, seconds, 0.2);
            // the tone is there, not silence
            f.seek(44 + rate);
            int peak = 0;
            for (int i = 0; i < 400; i++) {
                peak = Math.max(peak, Math.abs(Short.reverseBytes(f.readShort())));
            }
            assertTrue("peak " + peak, peak > 3000);
        }
    }
}
