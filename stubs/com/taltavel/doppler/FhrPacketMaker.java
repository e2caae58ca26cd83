/*
 * Stand-in for the Bluetooth doppler's side of the link (the device is not rebuilt): builds the
 * frames the device sends, from values, in the layouts the app's decoder reads (LMTPDecoder,
 * FhrByteDataBuffer). Sound is ADPCM-encoded by trying each code through the
 * app's own ADPCM decoder and keeping the closest, so the frames decode to the given samples.
 */
package com.taltavel.doppler;

import com.taltavel.luckbaby.bean.ADPCM;

public class FhrPacketMaker {
    private static final int[] INDEX_4BIT = {-1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] INDEX_2BIT = {-1, 2};

    /** Encoder state: the last decoded sample and the step index. */
    private int predictor = 0;
    private int index = 0;

    /** FHR frame, type 03: signal 0-3, battery 0-4; FHR1 and TOCO are marked present. */
    public static byte[] fhr(int fhr1, int fhr2, int toco, int afm, int signal, int battery) {
        byte[] p = header(0x03, 10);
        status(p, 3, fhr1, fhr2, toco, afm, signal, battery);
        return p;
    }

    /** FHR frame with an index, type 13, ending in the sum of the bytes before it. */
    public static byte[] indexedFhr(int index, int fhr1, int fhr2, int toco, int afm, int signal, int battery) {
        byte[] p = header(0x13, 12);
        p[3] = (byte) index;
        p[4] = (byte) (index >> 8);
        status(p, 5, fhr1, fhr2, toco, afm, signal, battery);
        return checksum(p);
    }

    /** The device's echo of a start (true) or stop command, types 30/31. */
    public static byte[] echo(boolean start) {
        return checksum(header(start ? 0x30 : 0x31, 8));
    }

    /** 50 ms sound frame, type 09: 200 samples from pcm[off], 4-bit ADPCM. */
    public byte[] sound(short[] pcm, int off) {
        byte[] p = header(0x09, 107);
        seeds(p);
        for (int i = 0; i < 200; i++) {
            int best = 0;
            int bestSample = 0;
            for (int code = 0; code < 16; code++) {
                short[] out = new short[2];
                ADPCM.decodeAdpcm(out, 0, new byte[]{(byte) code}, 0, 1, predictorByte(0), predictorByte(1),
                        (byte) index);
                if (Math.abs(out[0] - pcm[off + i]) < Math.abs(bestSample - pcm[off + i]) || code == 0) {
                    best = code;
                    bestSample = out[0];
                }
            }
            p[3 + i / 2] |= (byte) (best << (4 * (i % 2)));
            predictor = bestSample;
            index = Math.max(0, Math.min(88, index + INDEX_4BIT[best & 7]));
        }
        return p;
    }

    /** 100 ms sound frame, type 19: 400 samples from pcm[off], 2-bit ADPCM at 10 bits. */
    public byte[] sound100ms(short[] pcm, int off) {
        byte[] p = header(0x19, 107);
        seeds(p);
        for (int i = 0; i < 400; i++) {
            int best = 0;
            int bestSample = 0;
            for (int code = 0; code < 4; code++) {
                short[] out = new short[4];
                ADPCM.decodeAdpcmFor10Or12BitAnd100ms(out, 0, new byte[]{(byte) code}, 0, 1, predictorByte(0), predictorByte(1),
                        (byte) index, (byte) 10);
                if (Math.abs(out[0] - pcm[off + i]) < Math.abs(bestSample - pcm[off + i]) || code == 0) {
                    best = code;
                    bestSample = out[0];
                }
            }
            p[3 + i / 4] |= (byte) (best << (2 * (i % 4)));
            predictor = bestSample >> 6;
            index = Math.max(0, Math.min(88, index + INDEX_2BIT[best & 1]));
        }
        return p;
    }

    /** The decoder state before the frame: previous sample low, high, step index. */
    private void seeds(byte[] p) {
        p[104] = predictorByte(0);
        p[105] = predictorByte(1);
        p[106] = (byte) index;
    }

    private byte predictorByte(int half) {
        return (byte) (predictor >> (8 * half));
    }

    private static byte[] header(int type, int length) {
        byte[] p = new byte[length];
        p[0] = (byte) 0x55;
        p[1] = (byte) 0xAA;
        p[2] = (byte) type;
        return p;
    }

    private static void status(byte[] p, int at, int fhr1, int fhr2, int toco, int afm, int signal, int battery) {
        p[at] = (byte) fhr1;
        p[at + 1] = (byte) fhr2;
        p[at + 2] = (byte) toco;
        p[at + 3] = (byte) afm;
        p[at + 4] = (byte) (signal & 0x03);
        p[at + 5] = (byte) ((battery & 0x0F) | 0x10 | 0x40);
    }

    private static byte[] checksum(byte[] p) {
        byte sum = 0;
        for (int i = 0; i < p.length - 1; i++) {
            sum += p[i];
        }
        p[p.length - 1] = sum;
        return p;
    }
}
