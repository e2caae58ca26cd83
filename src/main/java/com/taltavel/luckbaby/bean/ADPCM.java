package com.taltavel.luckbaby.bean;

/**
 * IMA ADPCM decoder for the dopplers' sound packets (Bluetooth and WiFi). A packet carries its
 * decoder state beside the data: the previous sample as two bytes, low byte first (predictorLow,
 * predictorHigh), and the step index (stepIndex).
 */
public class ADPCM {

    private static final int[] INDEX_TABLE_4BIT = {-1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] INDEX_TABLE_2BIT = {-1, 2};

    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    /**
     * 4-bit IMA: each of the n bytes gives two 16-bit samples, low nibble first, so 100 bytes give
     * 200 samples (50 ms at 4000 Hz).
     */
    public static void decodeAdpcm(short[] out, int outOff, byte[] in, int inOff, int n,
                                   byte predictorLow, byte predictorHigh, byte stepIndex) {
        int predictor = (short) ((predictorLow & 0xFF) | (predictorHigh << 8));
        int index = clampIndex(stepIndex);
        for (int i = 0; i < n; i++) {
            for (int half = 0; half < 2; half++) {
                int code = (in[inOff + i] >> (4 * half)) & 0x0F;
                int step = STEP_TABLE[index];
                int diff = step >> 3;
                if ((code & 1) != 0) diff += step >> 2;
                if ((code & 2) != 0) diff += step >> 1;
                if ((code & 4) != 0) diff += step;
                predictor = clamp((code & 8) != 0 ? predictor - diff : predictor + diff, 16);
                index = clampIndex(index + INDEX_TABLE_4BIT[code & 7]);
                out[outOff++] = (short) predictor;
            }
        }
    }

    /**
     * 2-bit IMA for the 100 ms packets: each of the n bytes gives four samples, lowest bits first,
     * so 100 bytes give 400 samples (100 ms at 4000 Hz). The device samples with 10 or 12 bits
     * (bits); the predictor (predictorLow, predictorHigh) and the decoding stay at that resolution,
     * and the samples are scaled up to 16 bits.
     */
    public static void decodeAdpcmFor10Or12BitAnd100ms(short[] out, int outOff, byte[] in, int inOff, int n,
                                                       byte predictorLow, byte predictorHigh,
                                                       byte stepIndex, byte bits) {
        int predictor = (short) ((predictorLow & 0xFF) | (predictorHigh << 8));
        int index = clampIndex(stepIndex);
        for (int i = 0; i < n; i++) {
            for (int quarter = 0; quarter < 4; quarter++) {
                int code = (in[inOff + i] >> (2 * quarter)) & 0x03;
                int step = STEP_TABLE[index];
                int diff = ((2 * (code & 1) + 1) * step) >> 1;
                predictor = clamp((code & 2) != 0 ? predictor - diff : predictor + diff, bits);
                index = clampIndex(index + INDEX_TABLE_2BIT[code & 1]);
                out[outOff++] = (short) (predictor << (16 - bits));
            }
        }
    }

    private static int clampIndex(int index) {
        return index < 0 ? 0 : (index > 88 ? 88 : index);
    }

    /** Clips to the signed range of the given bit count. */
    private static int clamp(int value, int bits) {
        int max = (1 << (bits - 1)) - 1;
        return value > max ? max : (value < -max - 1 ? -max - 1 : value);
    }
}
