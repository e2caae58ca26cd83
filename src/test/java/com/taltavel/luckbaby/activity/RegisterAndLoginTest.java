/*
 * Walks registration across LoginActivity, PerfectUserInfoActivity and RegistActivity, and logging
 * in, against the StandIn server. next takes each screen's started intent and checks its target,
 * so the following screen is built from exactly what the previous one sent; daysAhead formats
 * dates as the screens report them. Checks land in intent extras, the server's stored user and the
 * Pregnant preferences. The last test covers a wrong password, a refused role, a malformed phone
 * and a wrong SMS code, each leaving no session or new user.
 */
package com.taltavel.luckbaby.activity;

import static com.taltavel.luckbaby.activity.Steps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.StandIn;

/** Register (PerfectUserInfo → Regist → Login) and log in, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndLoginTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void server() {
        // Runs before each test, ahead of any screen that talks to the server.
        StandIn.ensureRunning();
    }

    private static Intent next(Activity a, Class<?> expected) {
        // Taking the intent removes it from Robolectric's queue; if nothing was started it is null
        // and getComponent throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String daysAhead(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Counts days from today in the default calendar and formats the result as zero-padded
        // year-month-day, the form the screens send.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    @Test
    public void registerFromLoginThroughTheScreens() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_regist).performClick();
        // Confirms the choice dialog the register link shows before moving on to the profile
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.choice_dlg_posi_btn).performClick();
        PerfectUserInfoActivity info = Robolectric.buildActivity(PerfectUserInfoActivity.class,
                next(login, PerfectUserInfoActivity.class)).setup().get();

        type(info, R.id.et_name, "Anna");
        type(info, R.id.et_age, "30");
        info.findViewById(R.id.tv_pregnant).performClick();
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 100);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, the same as DatePickerDialog's month, so the values pass
        // through unchanged.
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the date listener run before next reads the chosen date.
        shadowOf(Looper.getMainLooper()).idle();
        info.findViewById(R.id.next).performClick();
        Intent toRegist = next(info, RegistActivity.class);
        Bundle userInfo = toRegist.getBundleExtra("userInfo");
        assertEquals(daysAhead(100), userInfo.getString("expectedDate"));
        String today = daysAhead(0);
        // Age 30 becomes a birthday of today's month and day, 30 years back: the year part is
        // today's year minus 30, and substring(4) keeps the "-MM-DD" tail.
        assertEquals((Integer.parseInt(today.substring(0, 4)) - 30) + today.substring(4), userInfo.getString("userBirthday"));

        String uid = "13800000801";
        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class, toRegist).setup().get();
        type(regist, R.id.et_num, uid);
        regist.findViewById(R.id.get_code).performClick();
        // The sent toast is message_send followed by the phone number.
        assertTrue(Steps.toast(regist.getString(R.string.message_send) + uid));
        // The code button is disabled right after sending, for the countdown.
        assertFalse("60 s countdown", regist.findViewById(R.id.get_code).isEnabled());
        // The code is read from the server for this number, so the typed code matches.
        type(regist, R.id.input_code, StandIn.smsCode(uid));
        type(regist, R.id.password, "123456");
        type(regist, R.id.password_ok, "123456");
        regist.findViewById(R.id.next).performClick();
        assertTrue(Steps.until(regist::isFinishing));
        next(regist, LoginActivity.class);
        JSONObject stored = new JSONObject(StandIn.user(uid));
        assertEquals("Anna", stored.getString("trueName"));
        assertEquals(daysAhead(100), stored.getString("expectedDate"));
        // A new user is stored with role 3; the refused test shows role 2 is turned away.
        assertEquals(3, stored.getInt("role"));
    }

    private LoginActivity logIn(String uid, String pwd) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_uid_et, uid);
        type(login, R.id.login_password_et, pwd);
        login.findViewById(R.id.login_next_btn).performClick();
        return login;
    }

    @Test
    public void logInStoresTheProfileAndOpensMain() throws Exception {
        String uid = "13800000802";
        // setUser takes key/value pairs; parent is a JSON array of two doctors.
        StandIn.setUser(uid, "pwd", "123456", "trueName", "Anna", "tel", uid, "expectedDate", daysAhead(70),
                "hospitalName", "H", "parent", "[{\"pid\":\"doc01\",\"trueName\":\"B\"},{\"pid\":\"doc02\",\"trueName\":\"C\"}]");
        LoginActivity login = logIn(uid, "123456");
        assertTrue(Steps.until(login::isFinishing));
        next(login, MainActivity.class);

        assertEquals(new JSONObject(StandIn.user(uid)).getString("token"), Pregnant.getStringValue(app, "token", ""));
        assertEquals(uid, Pregnant.getStringValue(app, "uid", ""));
        assertEquals("Anna", Pregnant.getStringValue(app, "trueName", ""));
        // pid and doctorName come from the second, last entry in the parent list, not the first.
        assertEquals("doc02", Pregnant.getStringValue(app, "pid", ""));
        assertEquals("C", Pregnant.getStringValue(app, "doctorName", ""));
        assertEquals("123456", new Pregnant(app).getProObject(app).getProperty("password"));
        // 210 plus the 70 days left before the due date makes 280.
        assertEquals(210, new Pregnant(app).getTimeInt());
        assertFalse(app.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("First", true));
    }

    @Test
    public void refusedBeforeOrByTheServer() throws Exception {
        String uid = "13800000803";
        StandIn.setUser(uid, "pwd", "123456", "expectedDate", daysAhead(70));
        LoginActivity login = logIn(uid, "654321");
        assertTrue(Steps.toast(login.getString(R.string.please_number)));
        // Only the role changes: the same password now gets past the password check and is refused
        // with power_error instead.
        StandIn.setUser(uid, "role", "2");
        login = logIn(uid, "123456");
        assertTrue(Steps.toast(login.getString(R.string.power_error)));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("a refused login stores no session", "", Pregnant.getStringValue(app, "token", ""));

        RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
        // Five digits are refused before any request, so the server holds no code for this number.
        type(regist, R.id.et_num, "12345");
        regist.findViewById(R.id.get_code).performClick();
        assertTrue(Steps.toast(regist.getString(R.string.input_correct_phone)));
        assertNull(StandIn.smsCode("12345"));
        type(regist, R.id.et_num, "13800000804");
        regist.findViewById(R.id.get_code).performClick();
        assertTrue(Steps.toast(regist.getString(R.string.message_send) + "13800000804"));
        // The leading "x" makes the typed code wrong, so registration stops with code_not_correct.
        type(regist, R.id.input_code, "x" + StandIn.smsCode("13800000804"));
        type(regist, R.id.password, "123456");
        type(regist, R.id.password_ok, "123456");
        regist.findViewById(R.id.next).performClick();
        assertTrue(Steps.toast(regist.getString(R.string.code_not_correct)));
        // The server reports the string "null" for a number with no account, so no user was
        // created.
        assertEquals("null", StandIn.user("13800000804"));
    }
}
