/*
 * Tests the blood-pressure history screen against readings stored through StandIn. signIn
 * registers and logs in a user and writes its uid and token where the app reads them. reading
 * posts one measurement dated some days back, and only then is the activity built, so its first
 * load sees the data. The week, month and custom-range queries are checked on the list adapter,
 * the line charts chart1 and chart2 and the bar charts, with waitFor covering the asynchronous
 * loads.
 */
package com.taltavel.luckbaby.pressure;

import static com.taltavel.luckbaby.BleTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.BleTestHost;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NibpManagementActivityTest {
    private NibpManagementActivity activity;

    /** A stand-in user, signed in as the app keeps it; returns the token. */
    static String signIn(String uid) {
        StandIn.ensureRunning();
        StandIn.setUser(uid, "pwd", "123456");
        String token = StandIn.login(uid, "123456");
        // The session goes to both places the app keeps it: the preferences under "uid" and
        // "token", and the static BabyApplication.uid.
        Pregnant.putStringValue(RuntimeEnvironment.getApplication(), "uid", uid);
        Pregnant.putStringValue(RuntimeEnvironment.getApplication(), "token", token);
        BabyApplication.uid = uid;
        return token;
    }

    static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        // Counts back from the current moment, so daysAgo(2) keeps today's time of day, two days
        // earlier.
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    /** Readings as another measurement of the user's would have stored them. */
    static void reading(String uid, String token, int days, int sbp, int dbp, int pulse) {
        // The upload time is formatted as yyyy-MM-dd HH:mm:ss in the default time zone, and the
        // numbers go as strings, for example "120".
        StandIn.call("bp/addBPInfo.do", uid, token, "uid", uid, "sbp", "" + sbp, "dbp", "" + dbp, "pulse", "" + pulse,
                "uploadTm", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(daysAgo(days).getTime()));
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listview);
    }

    private void waitForRows(final int rows) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is null until the first load finishes, so it is checked before its
                // count.
                return list().getAdapter() != null && list().getAdapter().getCount() == rows;
            }
        });
    }

    /** Row i of the list page as "sys/dia/pr". */
    private String row(int i) {
        // Builds the row view fresh from the adapter instead of reading a laid-out child, so rows
        // that are not on screen can be checked too.
        View v = list().getAdapter().getView(i, null, list());
        return ((TextView) v.findViewById(R.id.nibp_lv_sys)).getText() + "/"
                + ((TextView) v.findViewById(R.id.nibp_lv_dia)).getText() + "/"
                + ((TextView) v.findViewById(R.id.nibp_lv_hr)).getText();
    }

    private void pick(int id, int days) {
        activity.findViewById(id).performClick();
        Calendar c = daysAgo(days);
        // The click must have opened a DatePickerDialog, the latest dialog; confirming it sets
        // that field, and idle() runs the main-looper work this causes.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BleTestHost.idle();
    }

    @Test
    public void weekMonthAndRangeFillTheLineBarAndListPages() throws Exception {
        String uid = "13800000701";
        String token = signIn(uid);
        // Readings 2, 20 and 60 days back: the week holds only the first, the month the first two,
        // and the range from 70 to 10 days back the last two.
        reading(uid, token, 2, 120, 80, 72);
        reading(uid, token, 20, 130, 85, 75);
        reading(uid, token, 60, 110, 70, 66);
        activity = Robolectric.buildActivity(NibpManagementActivity.class).setup().get();

        // the week opens first
        waitForRows(1);
        // Rows come newest first.
        assertEquals("120/80/72", row(0));
        LineChart line = (LineChart) activity.findViewById(R.id.chart2);
        // chart2 carries systolic in data set 0 and diastolic in set 1, chart1 the pulse; the x
        // label at index 0 is the reading's date as MM-dd.
        assertEquals(120f, line.getData().getDataSets().get(0).getEntryForIndex(0).getY(), 0);
        assertEquals(80f, line.getData().getDataSets().get(1).getEntryForIndex(0).getY(), 0);
        assertEquals(new SimpleDateFormat("MM-dd").format(daysAgo(2).getTime()),
                line.getXAxis().getValueFormatter().getFormattedValue(0, line.getXAxis()));
        assertEquals(72f, ((LineChart) activity.findViewById(R.id.chart1)).getData().getDataSets().get(0).getEntryForIndex(0).getY(), 0);
        BarChart bars = (BarChart) activity.findViewById(R.id.barChart2);
        assertEquals(2, bars.getData().getDataSets().size());
        // Asks the bar chart for the label of diastolic entry 0, which must show as the whole
        // number "80".
        assertEquals("80", bars.getValueText(bars.getData().getDataSets().get(1), 1, bars.getData().getDataSets().get(1).getEntryForIndex(0)));

        activity.findViewById(R.id.tv_month).performClick();
        waitForRows(2);
        assertEquals("120/80/72", row(0));
        assertEquals("130/85/75", row(1));
        assertEquals(2, ((BarChart) activity.findViewById(R.id.barChart1)).getData().getDataSets().get(0).getEntryCount());

        pick(R.id.tv_StartDate, 70);
        pick(R.id.tv_EndDate, 10);
        activity.findViewById(R.id.btn_ok).performClick();
        // Waits on the first row changing rather than on the count, because the month view already
        // showed two rows.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(0).equals("130/85/75");
            }
        });
        assertEquals(2, list().getAdapter().getCount());
        // Newest first again: the reading from 20 days back, then the one from 60.
        assertEquals("110/70/66", row(1));
    }

    @Test
    public void aRangeNeedsBothDatesAndAnEndBeforeTheStartFindsNothing() throws Exception {
        String uid = "13800000702";
        String token = signIn(uid);
        reading(uid, token, 3, 125, 82, 70);
        activity = Robolectric.buildActivity(NibpManagementActivity.class).setup().get();
        waitForRows(1);

        // With no start date picked, OK only toasts and sends no query; with a start but no end it
        // toasts again.
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals(activity.getString(R.string.select_start_date), ShadowToast.getTextOfLatestToast());
        pick(R.id.tv_StartDate, 1);
        activity.findViewById(R.id.btn_ok).performClick();
        assertEquals(activity.getString(R.string.select_end_date), ShadowToast.getTextOfLatestToast());

        // An end 10 days back is earlier than the start 1 day back; the query still runs, empties
        // the list, toasts no_data and leaves chart2 without data.
        pick(R.id.tv_EndDate, 10);
        activity.findViewById(R.id.btn_ok).performClick();
        waitForRows(0);
        assertEquals(activity.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
        assertNull(((LineChart) activity.findViewById(R.id.chart2)).getData());
    }
}
