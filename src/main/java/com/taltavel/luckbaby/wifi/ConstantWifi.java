package com.taltavel.luckbaby.wifi;

public class ConstantWifi {
    public static final byte FHR = 0x03;
    public static final byte FHR1 = 0x01;
    public static final byte SOUND = 0x09;
    public static final byte SOUND1 = 0x08;
    public static final byte CMD = 0x0A;
    /**
     * Packets start with 0x55 followed by 0xAA. The buffer scans for this pair at its read
     * position.
     */
    public static final byte HEADER1 = (byte) 0x55;
    public static final byte HEADER2 = (byte) 0xAA;
    public static final int FHR_LENGTH = 18;
    /**
     * Full size of a sound packet. The packet buffers in WifiData use this size.
     */
    public static final int SOUND_LENGTH = 113;
    /**
     * The phone's server for the probe: port 5050 on every interface. The settings luckbaby.wifi.host
     * and luckbaby.wifi.port (Java system properties) move it, e.g. to loopback under test.
     */
    public static final String HOST = System.getProperty("luckbaby.wifi.host");
    public static final int PORT = Integer.getInteger("luckbaby.wifi.port", 5050);

}
