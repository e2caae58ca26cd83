/*
 * These tests pin down the two ADPCM decoders: the 4-bit IMA-step decoder, and the 2-bit decoder
 * whose output is shifted up to 16 bits. Two tests check exact samples for hand-worked code bytes.
 * The third runs a tone through FhrPacketMaker's two sound frame makers and requires the decoded
 * output to match the tone within a relative squared-error bound.
 */
package com.taltavel.luckbaby.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.taltavel.doppler.FhrPacketMaker;

import org.junit.Test;

public class ADPCMTest {

    @Test
    public void fourBitCodesFollowTheImaSteps() {
        short[] out = new short[4];
        // from sample 0, step index 0 (step 7): code 7 adds 0+1+3+7, index +8 (step 16) ...
        ADPCM.decodeAdpcm(out, 0, new byte[]{0x77, (byte) 0x8F}, 0, 2, (byte) 0, (byte) 0, (byte) 0);
        // ... then 2+4+8+16; code F continues from 41 with step 34: -(4+8+17+34); code 8: -(step 73 >> 3)
        assertArrayEquals(new short[]{11, 41, -22, -31}, out);
    }

    @Test
    public void twoBitCodesDecodeAtTenBitsAndScaleTo16() {
        short[] out = new short[4];
        // codes 01, 11, 00, 00 from 0: +21/2, -27/2, +11/2, +10/2, shifted left by 6
        ADPCM.decodeAdpcmFor10Or12BitAnd100ms(out, 0, new byte[]{0x0D}, 0, 1, (byte) 0, (byte) 0, (byte) 0, (byte) 10);
        // Running sums: 10, 10−13 = −3, −3+5 = 2, 2+5 = 7. Shifted left by 6 they give 640, −192,
        // 128, 448.
        assertArrayEquals(new short[]{640, -192, 128, 448}, out);
    }

    @Test
    public void framesWithTheirSeedsDecodeBackToTheTone() {
        short[] tone = new short[4000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 250 * i / 4000.0));
        }
        FhrPacketMaker device = new FhrPacketMaker();
        double error4 = 0;
        double error2 = 0;
        double power = 0;
        // The first half goes out as ten 4-bit frames of 200 samples each: 100 code bytes at
        // offset 3, two codes per byte. The three bytes after them are passed as the decoder's
        // starting state.
        for (int off = 0; off < 2000; off += 200) {
            byte[] p = device.sound(tone, off);
            short[] out = new short[200];
            ADPCM.decodeAdpcm(out, 0, p, 3, 100, p[104], p[105], p[106]);
            for (int i = 0; i < 200; i++) {
                error4 += Math.pow(out[i] - tone[off + i], 2);
                power += Math.pow(tone[off + i], 2);
            }
        }
        // The second half goes out as five 2-bit frames of 400 samples each: 100 code bytes, four
        // codes per byte.
        for (int off = 2000; off < 4000; off += 400) {
            byte[] p = device.sound100ms(tone, off);
            short[] out = new short[400];
            ADPCM.decodeAdpcmFor10Or12BitAnd100ms(out, 0, p, 3, 100, p[104], p[105], p[106], (byte) 10);
            for (int i = 0; i < 400; i++) {
                error2 += Math.pow(out[i] - tone[off + i], 2);
            }
        }
        // Power is summed over the first half only. The 250 Hz tone at 4000 samples repeats every
        // 16 samples, and 2000 samples is 125 whole periods, so both halves have the same power.
        assertTrue("4-bit error " + error4 / power, error4 / power < 0.01);
        assertTrue("2-bit error " + error2 / power, error2 / power < 0.3);
    }
}
