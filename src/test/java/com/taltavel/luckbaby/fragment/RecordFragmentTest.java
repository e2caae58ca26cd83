/*
 * Exercises the Record tab of a full MainActivity against StandIn's user data and record files
 * written by TestRecords. The first test checks the consultation count, the remaining days and the
 * local record count, then refreshes after the server's count changes. The second holds the HTTP
 * client's worker threads until the activity is destroyed, and checks that the late answers still
 * reach BabyApplication.remain. The third makes the saved token invalid and expects a return to
 * login. Label checks join the same string resources the tab uses, so they hold in any locale.
 */
package com.taltavel.luckbaby.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.activity.LoginActivity;
import com.taltavel.luckbaby.activity.MainActivity;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandIn;

/** The Record tab of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class RecordFragmentTest {

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void recordTabShowsTheServerCountsAndTheLocalRecords() throws Exception {
        final String uid = TestRecords.login(4, "30");
        // Prepares the record folder and empties it, so only the files made here are counted.
        TestRecords.dir();
        Utils.deleteAllFiles();
        String first = TestRecords.name(uid);
        TestRecords.make(first, 130, 140, 10);
        // Two records for the same uid; together with the copies below, the tab must still count
        // just these two.
        TestRecords.make(TestRecords.name(uid), 60, 140, 10);
        // a copy whose time part is not a number is no record
        for (String ext : new String[]{".fhr", ".mp3"}) {
            // Files.copy fails if the target already exists, which the cleanup above rules out.
            Files.copy(new File(Utils.RecordFile, first + ext).toPath(), new File(Utils.RecordFile, first + " (1)" + ext).toPath());
        }

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_btn_record).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final String four = main.getString(R.string.can_consulting) + "4" + main.getString(R.string.times);
        // The counts arrive asynchronously, so wait for the consult label before checking the
        // others.
        TestRecords.waitFor(() -> four.equals(text(main, R.id.tv_net_consult)));
        assertEquals(main.getString(R.string.remaining_days) + "30" + main.getString(R.string.day), text(main, R.id.tv_net_days));
        assertEquals(main.getString(R.string.saved) + "2" + main.getString(R.string.records), text(main, R.id.tv_local_item));

        // the refresh button in the title asks the server again
        StandIn.setUser(uid, "usableCount", "3");
        main.findViewById(R.id.home_select_btn).performClick();
        final String three = main.getString(R.string.can_consulting) + "3" + main.getString(R.string.times);
        TestRecords.waitFor(() -> three.equals(text(main, R.id.tv_net_consult)));
    }

    @Test
    public void countsThatArriveAfterTheAppClosedAreKeptWithoutTheTabs() throws Exception {
        StandIn.setUser(TestRecords.login(6, "30"), "expectedDate", "2027-05-20");
        // Cleared so that the later "6" can only come from this run's answer.
        BabyApplication.remain = null;
        // the server's answers wait until the app has closed
        final CountDownLatch closed = new CountDownLatch(1);
        ExecutorService pool = BabyApplication.asyncHttpClient.getThreadPool();
        // The factory wraps each worker so that its thread blocks on the latch before running,
        // which keeps every request sent while the activity lives queued until countDown; an
        // interrupt drops the worker without running it.
        final ThreadPoolExecutor held = (ThreadPoolExecutor) Executors.newCachedThreadPool(r -> new Thread(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                return;
            }
            r.run();
        }));
        // asyncHttpClient is shared static state, so the finally block restores the original pool
        // for later tests.
        BabyApplication.asyncHttpClient.setThreadPool(held);
        try {
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            closed.countDown();
            // the Record and My tabs both asked
            TestRecords.waitFor(() -> held.getTaskCount() > 0 && held.getCompletedTaskCount() == held.getTaskCount());
            assertEquals("6", BabyApplication.remain);
        } finally {
            BabyApplication.asyncHttpClient.setThreadPool(pool);
        }
    }

    @Test
    public void anExpiredSessionGoesBackToLogin() throws Exception {
        TestRecords.login(1, "null");
        // The token is overwritten after login, so the Record tab's request goes out with a token
        // the server does not accept.
        Pregnant.putStringValue(org.robolectric.RuntimeEnvironment.getApplication(), "token", "expired");
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.radio_btn_record).performClick();
        // Waits until MainActivity has finished itself.
        TestRecords.waitFor(main::isFinishing);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The redirect also clears the saved uid.
        assertTrue(Pregnant.getStringValue(main, "uid", "").isEmpty());
    }
}
