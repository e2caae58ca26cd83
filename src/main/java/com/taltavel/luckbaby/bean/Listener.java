package com.taltavel.luckbaby.bean;

/**
 * Counts a monitoring session: the time since startT as seconds and as mm:ss, and the movement
 * marks the screens add to beatTimes. Each plotted point is a TimeData.
 */
public class Listener {

    public long startT = System.currentTimeMillis();
    public int secTime;
    public String timing = formatTime(0);
    public int beatTimes;

    public void addBeat(TimeData data) {
        secTime = (int) ((System.currentTimeMillis() - startT) / 1000);
        timing = formatTime(secTime);
    }

    /** 75 s gives "01:15"; minutes are not capped. */
    public static String formatTime(int s) {
        return String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    /**
     * One point of the trace: the two heart rates, TOCO and AFM, the two status bytes of the .fhr
     * record, and the manual (beatZd) and automatic (beatBd) movement marks.
     */
    public static class TimeData {
        public int heartRate;
        public int heartRate2;
        public int tocoWave;
        public int afmWave;
        public int status1;
        public int status2;
        public int beatZd;
        public int beatBd;

        public TimeData() {
        }

        public TimeData(int heartRate, int tocoWave, int afmWave) {
            this.heartRate = heartRate;
            this.tocoWave = tocoWave;
            this.afmWave = afmWave;
        }

        public TimeData(int heartRate, int heartRate2, int afmWave, int tocoWave, int status1, int status2) {
            this(heartRate, tocoWave, afmWave);
            this.heartRate2 = heartRate2;
            this.status1 = status1;
            this.status2 = status2;
        }
    }
}
