package com.taltavel.luckbaby.health;

/**
 * One frame of the therapy device, in either direction. Read frames carry the type Healthbuffer
 * gives them (1 status, 2-6 acks, 7 charging, 8 version); frames to send carry the command code
 * (0xE1-0xE9) that WriteThread turns into bytes.
 */
public class HealthData {
    public byte dataType;
    public int time;
    public byte strength;
    public byte curentStatus;
    public int alarmStatus;
    public int StartOrStop;
    public byte battery;
    public byte single_double;
    public String version;
    public int charging;

    public HealthData(int type) {
        dataType = (byte) type;
    }
}
