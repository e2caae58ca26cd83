/*
 * Holds one packet from the ring buffer: a DataType code and a 113-byte value sized for a sound
 * packet.
 */
package com.taltavel.luckbaby.wifi;

/**
 * 数据包类型，数据实体
 * 
 */
public class WifiData {

    public int dataType = DataType.TYPE_NONE;
    public byte[] mValue = new byte[ConstantWifi.SOUND_LENGTH];

    public class DataType {
        public static final int TYPE_NONE = 0;
        public static final int TYPE_SOUND = 1;
        public static final int TYPE_FHR = 2;
    }
}
