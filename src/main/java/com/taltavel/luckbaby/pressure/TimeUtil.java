package com.taltavel.luckbaby.pressure;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class TimeUtil {

    /**
     * Re-formats a time string, e.g. ("yyyy-MM-dd HH:mm:ss", "2017-03-05 08:30:00", "MM-dd")
     * gives "03-05". Both patterns use the phone's time zone.
     *
     * @return the time in outPattern, or null if time is null or does not match inPattern
     */
    public static String getTimeLocalString(String inPattern, String time, String outPattern) {
        if (time == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(outPattern).format(new SimpleDateFormat(inPattern).parse(time));
        } catch (ParseException e) {
            return null;
        }
    }
}
