/*
 * Hosts MyFragment in a resumed FragmentActivity and checks what it does on resume. After a stored
 * logout flag it sends the user to LoginActivity and finishes the host. Otherwise it loads the
 * user's record from StandIn into BabyApplication's static fields and the due-week label. The
 * second test signs in through Steps and seeds the user in StandIn. It then waits with Steps.until
 * for the background request to finish before reading the fields.
 */
package com.taltavel.luckbaby.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.activity.LoginActivity;
import com.taltavel.luckbaby.activity.MyUserInfoActivity;
import com.taltavel.luckbaby.activity.Steps;
import com.taltavel.luckbaby.bean.Pregnant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import standin.StandIn;

/** The My tab, hosted as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private ActivityController<FragmentActivity> host() {
        // setup() resumes the host first, so commitNow brings the fragment straight to resumed and
        // runs its resume code before host() returns.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        MyFragment my = new MyFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, my).commitNow();
        return host;
    }

    @Test
    public void afterLogOutTheMyTabOpensLogin() {
        // Setting "finish" to "yes" is what makes the tab treat the user as logged out.
        Pregnant.putStringValue(app, "finish", "yes");
        ActivityController<FragmentActivity> host = host();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.get().isFinishing());
        // The flag is consumed: it is reset to an empty string so the next launch does not
        // redirect again.
        assertEquals("", Pregnant.getStringValue(app, "finish", ""));
    }

    @Test
    public void resumingRefreshesTheDueDateAndQuotaFromTheServer() throws Exception {
        String uid = "13800000841";
        Calendar due = Calendar.getInstance();
        // A due date 140 days ahead puts today on day 280 - 140 = 140, shown as 20+0 weeks because
        // 140 = 20 × 7.
        due.add(Calendar.DAY_OF_MONTH, 140);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(due.getTime());
        Steps.signIn(app, uid);
        StandIn.setUser(uid, "trueName", "Anna", "expectedDate", date, "usableCount", "4",
                "usableDay", "30", "proxyUid", "p1");
        BabyApplication.uid = uid; // as MainActivity loads it from the saved login

        ActivityController<FragmentActivity> host = host();
        // The request is asynchronous, so wait until usableCount's "4" appears in
        // BabyApplication.remain before reading the other fields.
        assertTrue(Steps.until(() -> "4".equals(BabyApplication.remain)));
        assertEquals("30", BabyApplication.usableDay);
        assertEquals("p1", BabyApplication.proxyUid);
        assertEquals(140, BabyApplication.pregnant.getTimeInt());
        assertEquals("20+0" + app.getString(R.string.week),
                ((TextView) host.get().findViewById(R.id.data)).getText().toString());

        host.get().findViewById(R.id.my_information).performClick();
        assertEquals(MyUserInfoActivity.class.getName(),
                shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
