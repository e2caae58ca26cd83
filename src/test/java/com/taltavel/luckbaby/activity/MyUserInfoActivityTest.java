/*
 * Runs the user-info screen against a StandIn server account to check two things: that a newly
 * picked due date reaches the server, the saved preferences and Pregnant's calendar, and that
 * logging out ends the session on both sides. Each test first sets the user up, both on the server
 * and in the saved values, and only then builds the activity, so the screen starts with that user
 * loaded. Date picks go through the real DatePickerDialog that the ll_pDate row opens, and the
 * looper is idled so the picker's callback has run before the next step.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MyUserInfoActivityTest {

    @Test
    public void newDueDateIsStoredOnTheServer() throws Exception {
        StandIn.ensureRunning();
        String uid = "13800000301";
        // Creates the server account with password "123456" and a due date of 2030-01-01, and
        // mirrors that date locally so both sides start out equal.
        StandIn.setUser(uid, "pwd", "123456", "expectedDate", "2030-01-01");
        Pregnant.putStringValue(RuntimeEnvironment.getApplication(), "uid", uid);
        // The token comes from a real login on the server, so the later submit is accepted as this
        // user.
        Pregnant.putStringValue(RuntimeEnvironment.getApplication(), "token", StandIn.login(uid, "123456"));
        Pregnant.putStringValue(RuntimeEnvironment.getApplication(), "expectedDate", "2030-01-01");
        MyUserInfoActivity activity = Robolectric.buildActivity(MyUserInfoActivity.class).setup().get();

        Calendar due = Calendar.getInstance();
        // 100 days from today is a valid due date; that is the date expected at the end.
        due.add(Calendar.DAY_OF_MONTH, 100);
        activity.findViewById(R.id.ll_pDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // a date past the limit is refused, and the one picked before stays
        Calendar late = Calendar.getInstance();
        // 300 days ahead is beyond what the screen accepts, so after this pick the stored choice
        // must still be the 100-day date.
        late.add(Calendar.DAY_OF_MONTH, 300);
        activity.findViewById(R.id.ll_pDate).performClick();
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(late.get(Calendar.YEAR), late.get(Calendar.MONTH), late.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.submit).performClick();
        // Submitting finishes the activity only after the server answers, so the loop idles the
        // main looper every 10 ms for at most 10 seconds, and the assertion below reports a
        // timeout.
        for (long end = System.currentTimeMillis() + 10000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        // All three checks format the date as yyyy-MM-dd, so each must agree on the date alone,
        // whatever the time of day.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(due.getTime());
        assertTrue(activity.isFinishing());
        assertEquals(date, new JSONObject(StandIn.user(uid)).getString("expectedDate"));
        assertEquals(date, Pregnant.getStringValue(activity, "expectedDate", ""));
        assertEquals(date, new SimpleDateFormat("yyyy-MM-dd").format(new Pregnant(activity).getCalendar().getTime()));
    }

    @Test
    public void logOutEndsTheSessionAndForgetsTheUser() throws Exception {
        String uid = "13800000831";
        Steps.signIn(RuntimeEnvironment.getApplication(), uid);
        // Set by hand because MainActivity, which normally loads the uid, is not started in this
        // test.
        BabyApplication.uid = uid; // as MainActivity loads it from the saved login
        MyUserInfoActivity activity = Robolectric.buildActivity(MyUserInfoActivity.class).setup().get();
        // The phone field shows the uid, which confirms the signed-in user was loaded before
        // logging out.
        assertEquals(uid, ((TextView) activity.findViewById(R.id.info_tv_phone)).getText().toString());

        activity.findViewById(R.id.ll_relogin).performClick();
        // Confirming the dialog must clear the local token, set "finish" to "yes" and close the
        // screen, while the server side is polled until its token is null.
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_dlg_posi_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals("", Pregnant.getStringValue(activity, "token", ""));
        assertEquals("yes", Pregnant.getStringValue(activity, "finish", ""));
        assertTrue(Steps.until(() -> new JSONObject(StandIn.user(uid)).isNull("token")));
    }
}
