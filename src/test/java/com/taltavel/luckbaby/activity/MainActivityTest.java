/*
 * Covers app start and MainActivity. launch() clears the static login fields, resolves the
 * package's launcher intent, checks that it names MainActivity, builds it and idles the looper.
 * The tests check several behaviours. BabyApplication's statics and the stored push client id are
 * set. Each of four tabs shows its pager page, title and one view. One back press only toasts, and
 * a second calls System.exit(0), caught by a temporary SecurityManager. A pushed payload becomes a
 * notification opening RecordNetListActivity, and permission results for codes 101–103 show a tip
 * only when refused.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.igexin.sdk.PushManager;
import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.push.DemoIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application; the first test asserts it is a BabyApplication.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        StandIn.ensureRunning();
        // a new process: nobody logged in (earlier tests leave the statics set)
        BabyApplication.uid = null;
        BabyApplication.pwd = null;
        // Taken from the manifest, so the next line proves MainActivity is the launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Runs the startup work MainActivity posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Checks only the view's own visibility; isShown, used elsewhere, also needs every ancestor to
     * be visible.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void startsOnHomeEachTabShowsItsPageAndBackTwiceExits() {
        assertTrue(app instanceof BabyApplication);
        assertNotNull(BabyApplication.asyncHttpClient);
        assertNotNull(BabyApplication.pregnant);
        // The "cid" stored in the "config" preferences must equal PushManager's client id, showing
        // the app saved it at start.
        assertEquals(PushManager.getInstance().getClientid(app),
                app.getSharedPreferences("config", Context.MODE_PRIVATE).getString("cid", null));

        MainActivity main = launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(BabyApplication.pregnant.getTimeStr(), ((TextView) main.findViewById(R.id.titleName)).getText().toString());
        assertTrue(main.findViewById(R.id.ll_fetal_monitor).isShown());

        // Each row holds the radio button, the expected pager index, the title view id and a view
        // on that page. Home comes last, so the loop ends back on page 0.
        int[][] tabs = {{R.id.radio_btn_monitor, 1, R.id.titleNameBT, R.id.connect_bluetooth},
                {R.id.radio_btn_record, 2, R.id.titleNameRecord, R.id.list_item_local},
                {R.id.radio_btn_my, 3, R.id.titleNameMy, R.id.my_eqp},
                {R.id.radio_btn_home, 0, R.id.titleName, R.id.ll_fetal_monitor}};
        for (int[] tab : tabs) {
            main.findViewById(tab[0]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tab[1], pager.getCurrentItem());
            assertTrue(shown(main, tab[2]));
            assertTrue(main.findViewById(tab[3]).isShown());
        }
        assertEquals(main.getString(R.string.connect_mode), ((TextView) main.findViewById(R.id.titleNameBT)).getText().toString());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the exit toast and leaves the activity running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Saved so the finally block can restore whatever manager was installed before.
        SecurityManager before = System.getSecurityManager();
        // checkPermission is overridden to allow everything, so only checkExit refuses.
        // System.exit(0) then becomes a SecurityException carrying the status, and the test JVM
        // keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only if the second back press returns without calling System.exit.
            throw new AssertionError("the second back must exit");
        } catch (SecurityException exit) {
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The exception stops onKeyDown at the exit call, so finish() must already have been
        // called before System.exit.
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushedPayloadBecomesANotificationOpeningServerRecords() {
        // the handler is static: one made by an earlier test's activity would post to that test's app
        ReflectionHelpers.setStaticField(MainActivity.class, "handler", null);
        launch();
        // deliver() returns true once the payload has been handed to the app.
        assertTrue(PushManager.getInstance().deliver(app, "A doctor replied".getBytes()));
        // the last intent started for the push service carries the payload (the first, the client id)
        Intent started = null;
        // Drains every started service intent and keeps the last one addressed to
        // DemoIntentService.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (DemoIntentService.class.getName().equals(i.getComponent().getClassName())) {
                started = i;
            }
        }
        assertNotNull(started);
        // Runs the service's intent handling synchronously on the test thread; the idle afterwards
        // runs what it posted to the main looper.
        Robolectric.buildIntentService(DemoIntentService.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up under id 0.
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("A doctor replied", shadowOf(n).getContentText().toString());
        // The saved intent behind the content PendingIntent is the one that would open on a tap.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(RecordNetListActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void permissionResultsShowTheirTipOnlyWhenRefused() {
        MainActivity main = launch();
        // Launching requests permissions with request code 101.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);

        // Each row pairs a request code with the tip string expected for it.
        int[][] cases = {{101, R.string.read_write}, {102, R.string.camra}, {103, R.string.record_audio}};
        for (int[] c : cases) {
            // Resetting clears the previous iteration's dialog, so getLatestDialog reflects only
            // this code.
            ShadowDialog.reset();
            // Results of all 0 (PERMISSION_GRANTED) must show no dialog.
            main.onRequestPermissionsResult(c[0], new String[]{Manifest.permission.CAMERA}, new int[]{0});
            assertNull(ShadowDialog.getLatestDialog());
            // A -1 (PERMISSION_DENIED) after the 0 must show the code's tip dialog.
            main.onRequestPermissionsResult(c[0], new String[]{Manifest.permission.CAMERA}, new int[]{0, -1});
            Dialog tip = ShadowDialog.getLatestDialog();
            assertNotNull(tip);
            assertTrue(tip.isShowing());
            assertEquals(main.getString(c[1]), shadowOf((android.app.AlertDialog) tip).getMessage().toString());
        }
    }
}
