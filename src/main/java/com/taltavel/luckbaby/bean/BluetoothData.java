/*
 * Holds one Bluetooth data unit: dataType gives its kind as a DataType code and starts at
 * TYPE_NONE, mValue holds its bytes, and isHandled starts as true.
 */
package com.taltavel.luckbaby.bean;

public class BluetoothData {
    public static final byte SOUND1 = (byte) 0x09;
    public static final byte FHR1 = (byte) 0x03;
    public static final byte SOUND = (byte) 0x08;
    public static final byte HEADER1 = (byte) 0x55;
    public static final byte HEADER2 = (byte) 0xAA;
    public static final byte FHR = (byte) 0x01;
    public static final byte CMD = (byte) 0x0A;
    /**
     * Evaluates to 107. mValue is sized to this value, the larger of the two lengths, so a 10-byte
     * FHR payload also fits.
     */
    public static final int SOUND_LENGTH = 110 - 3;
    public static final int FHR_LENGTH = 10;

    public class DataType {
        public static final int TYPE_NONE = 0;
        public static final int TYPE_SOUND = 1;
        public static final int TYPE_FHR = 2;
    }

    public int dataType = DataType.TYPE_NONE;
    public boolean isHandled = true;
    public byte[] mValue = new byte[SOUND_LENGTH];

    public BluetoothData() {
    }

}
