/*
 * Exercises the system settings list: option rows that store "scene" and "bluetoothMode", rows
 * that start other screens, a password dialog in front of blood pressure maintenance, an update
 * check against the StandIn server, and clearing the data of a signed-in user. Before each test,
 * loggedIn() clears "forgetpwd" and builds a fresh activity, and tests may call it again to reopen
 * the screen so it reads back what was stored. Started activities are read in order from the
 * shadow's queue by started(), and dialog clicks idle the main looper so their handlers finish
 * before the checks.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.pressure.NibpMaintenanceActivity;
import com.taltavel.luckbaby.pressure.NibpSettingActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MySystemSettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private MySystemSettingsActivity settings;
    private ListView list;

    @Before
    public void loggedIn() {
        // what a login leaves: settings stays open only when forgetpwd is not "yes"
        Pregnant.putStringValue(app, "forgetpwd", "");
        // Rebuilds the activity and the list each time it is called, so a second call shows the
        // state saved by the earlier taps.
        settings = Robolectric.buildActivity(MySystemSettingsActivity.class).setup().get();
        list = (ListView) settings.findViewById(R.id.listview);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences config() {
        return app.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    private View tapRow(int position) {
        // The rows are read by child index with no offset, which relies on the tall screen from
        // @Config putting every row on screen.
        View row = list.getChildAt(position);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private String started() {
        // Pops the next queued start intent; each call takes one, so its calls must follow the
        // taps in order.
        return shadowOf(settings).getNextStartedActivity().getComponent().getClassName();
    }

    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rowsStoreTheirChoiceAndOpenTheirScreens() {
        tapRow(3).findViewById(R.id.rl_item1).performClick();
        assertEquals(1, config().getInt("scene", -1));
        tapRow(4).findViewById(R.id.rl_item1).performClick();
        assertEquals(1, config().getInt("bluetoothMode", -1));
        // Reopens the screen so the row is drawn from the stored scene of 1, which must show the
        // selected icon on the hospital choice.
        loggedIn();
        View hospital = tapRow(3).findViewById(R.id.iv1);
        assertEquals(R.drawable.select_list_btn_s, shadowOf(hospital.getBackground()).getCreatedFromResId());

        tapRow(0);
        assertEquals(ForgetPasswordActivity.class.getName(), started());
        // Besides opening ForgetPasswordActivity, row 0 stores "forget" as "yes".
        assertEquals("yes", Pregnant.getStringValue(app, "forget", ""));
        tapRow(2);
        assertEquals(MyAboutActivity.class.getName(), started());
        tapRow(6);
        assertEquals(NibpSettingActivity.class.getName(), started());
        tapRow(8);
        // Row 8 shows the version in a dialog; "1.1.11" is the same value that the update check
        // below treats as installed.
        assertEquals("1.1.11", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.choice_dlg_content_tv))
                .getText().toString());
    }

    @Test
    public void onlineDoctorUsersCannotChooseTheHospitalScene() {
        // A "pid" of "lcdoctor01" marks an online doctor user, so a later choice of option 1 for
        // the scene must be refused.
        config().edit().putString("pid", "lcdoctor01").commit();
        settings = Robolectric.buildActivity(MySystemSettingsActivity.class).setup().get();
        list = (ListView) settings.findViewById(R.id.listview);
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(3).findViewById(R.id.rl_item1).performClick();
        assertEquals(settings.getString(R.string.online_users), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The default of 0 is read back, so the check only passes if no scene was written at all.
        assertEquals(0, config().getInt("scene", 0));
    }

    @Test
    public void nibpMaintenanceNeedsItsPassword() {
        tapRow(5);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_pwd)).setText("1234");
        click(dialog, R.id.cnd_posi_btn);
        assertEquals(settings.getString(R.string.pwd_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        tapRow(5);
        ((TextView) dialog.findViewById(R.id.et_pwd)).setText("11223344");
        click(dialog, R.id.cnd_posi_btn);
        assertEquals(NibpMaintenanceActivity.class.getName(), started());
    }

    @Test
    public void updateCheckComparesTheServerVersion() throws Exception {
        StandIn.ensureRunning();
        // Sets the version the StandIn server reports for this package to 1.1.11, equal to the
        // shown version, so the check must answer with the "latest" toast.
        StandIn.fetch("/standin/appversion?app=" + app.getPackageName() + "&versionName=1.1.11");
        tapRow(7);
        assertTrue(Steps.toast(settings.getString(R.string.update_latest, "1.1.11")));

        // With 1.1.12 on the server, the check must open an AlertDialog whose message names the
        // new version first and the current one second.
        StandIn.fetch("/standin/appversion?app=" + app.getPackageName() + "&versionName=1.1.12");
        tapRow(7);
        // The check answers off the main thread, so Steps.until polls for the dialog rather than
        // asserting at once.
        assertTrue(Steps.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(settings.getString(R.string.update_found, "1.1.12", "1.1.11"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void clearDataLogsOutAndForgetsTheUser() throws Exception {
        String uid = "13800000811";
        Steps.signIn(app, uid);
        // Set by hand because MainActivity, which normally loads the uid, is not started in this
        // test.
        BabyApplication.uid = uid; // as MainActivity loads it from the saved login

        tapRow(1);
        click(ShadowDialog.getLatestDialog(), R.id.choice_dlg_posi_btn);
        assertTrue(settings.isFinishing());
        // Confirming the clear dialog must empty the saved uid, set "finish" to "yes", close the
        // screen, and have the server drop the token, which is polled for.
        assertEquals("", Pregnant.getStringValue(app, "uid", ""));
        assertEquals("yes", Pregnant.getStringValue(app, "finish", ""));
        assertTrue(Steps.until(() -> new JSONObject(StandIn.user(uid)).isNull("token")));
    }
}
