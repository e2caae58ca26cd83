package com.taltavel.luckbaby.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltavel.luckbaby.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * 孕期: the due date (预产期) and the gestational age counted from it, 280 days to term.
 * The key/value store is the "config" preferences; the login credentials live in a properties file.
 */
public class Pregnant {

    public static final int PREGNANT_DAYS = 280;
    private static final String CONFIG = "config";
    private static final String KEY_DUE_DATE = "birthDay";
    private static final String USER_FILE = "user.properties";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** The profile keys Login and My store through putStringValue. */
    private static final String[] USER_KEYS = {"uid", "token", "trueName", "tel", "expectedDate",
            "userBirthday", "pid", "doctorName", "hospitalName"};

    public String pregnantAge;
    private final Context context;
    private final Calendar calendar = Calendar.getInstance();

    public Pregnant(Context context) {
        this.context = context.getApplicationContext();
        String dueDate = getStringValue(this.context, KEY_DUE_DATE, "");
        Date date = parse(dueDate);
        if (date != null) {
            calendar.setTime(date);
        } else {
            setDefaultDate();
        }
    }

    /** With no due date the pregnancy starts today: day index 1, never outside 1..280. */
    private void setDefaultDate() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DAY_OF_MONTH, PREGNANT_DAYS - 1);
    }

    /** The due date; callers may change it and then call setDate/save. */
    public Calendar getCalendar() {
        return calendar;
    }

    public void setDate(int year, int month, int day) {
        calendar.clear();
        calendar.set(year, month, day);
    }

    public void save() {
        putStringValue(context, KEY_DUE_DATE, format("yyyy-MM-dd", calendar.getTime()));
    }

    /** Forgets the due date, the saved login and the stored profile. */
    public void clear() {
        SharedPreferences.Editor editor = context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit();
        editor.remove(KEY_DUE_DATE);
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.commit();
        new File(context.getFilesDir(), USER_FILE).delete();
        pregnantAge = null;
        setDefaultDate();
    }

    /** {weeks, days} of gestation at the date {@code at}, for the due date {@code dueDate}. */
    public static int[] getTime(Calendar dueDate, Calendar at) {
        return getTime(dueDate.getTimeInMillis(), at.getTimeInMillis());
    }

    public static int[] getTime(long dueDateMs, long atMs) {
        int days = Math.max(0, gestationDays(dueDateMs, atMs));
        return new int[]{days / 7, days % 7};
    }

    private static int gestationDays(long dueDateMs, long atMs) {
        return PREGNANT_DAYS - (int) (startOfDay(dueDateMs) / DAY_MS - startOfDay(atMs) / DAY_MS);
    }

    // 按本地日期计算, 不受时刻影响
    private static long startOfDay(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return ms + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
    }

    /** Today's gestational day, 1..280. */
    public int getTimeInt() {
        return getTimeInt(Calendar.getInstance());
    }

    public int getTimeInt(Calendar at) {
        int days = gestationDays(calendar.getTimeInMillis(), at.getTimeInMillis());
        return Math.min(PREGNANT_DAYS, Math.max(1, days));
    }

    public String getTimeStr() {
        return getTimeStr(Calendar.getInstance());
    }

    public String getTimeStr(Calendar at) {
        int[] time = getTime(calendar, at);
        return time[0] + context.getString(R.string.week) + time[1] + context.getString(R.string.day);
    }

    /** The My tab's form: weeks+days. */
    public String getTimeStrMy() {
        int[] time = getTime(calendar, Calendar.getInstance());
        return time[0] + "+" + time[1] + context.getString(R.string.week);
    }

    /** Weeks of gestation today for a due date given as yyyy-MM-dd; 0 when it can't be read. */
    public int getPregnantAge(String expectedDate) {
        Date date = parse(expectedDate);
        if (date == null) {
            return 0;
        }
        return getTime(date.getTime(), System.currentTimeMillis())[0];
    }

    /** yyyy-MM-dd to milliseconds as text. */
    public String dateToStamp(String date) {
        Date d = parse(date);
        return d == null ? null : String.valueOf(d.getTime());
    }

    /** Milliseconds as text to yyyy-MM-dd HH:mm:ss. */
    public String stampToDate(String stamp) {
        try {
            return format("yyyy-MM-dd HH:mm:ss", new Date(Long.parseLong(stamp.trim())));
        } catch (NumberFormatException e) {
            return stamp;
        }
    }

    public void saveProUserInfo(Context context, String uid, String pwd) {
        Properties properties = new Properties();
        properties.setProperty("username", uid);
        properties.setProperty("password", pwd);
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), USER_FILE))) {
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The saved login, or null before any. */
    public Properties getProObject(Context context) {
        File file = new File(context.getFilesDir(), USER_FILE);
        if (!file.exists()) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
            return properties;
        } catch (IOException e) {
            return null;
        }
    }

    public static String getStringValue(Context context, String key, String defValue) {
        return context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putStringValue(Context context, String key, String value) {
        context.getSharedPreferences(CONFIG, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private static Date parse(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
