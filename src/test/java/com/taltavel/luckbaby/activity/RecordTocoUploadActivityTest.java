/*
 * Tests RecordTocoUploadActivity, the screen shown after monitoring, against the StandIn server.
 * It covers consulting with quota left and with none, the one-to-one password mode with a wrong
 * password and a record sent twice, the minimum length for upload, and the interpretation path
 * that needs a gestation week and a record length before opening the reply list. open starts the
 * screen by record name; consult and sendAs drive the two dialogs the upload button shows, chosen
 * by the "scene" preference. Results are read back from the .fhr header, the server's stored
 * record and files, and the user's quota.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.bean.Pregnant;
import com.taltavel.luckbaby.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandIn;

/** Consulting a doctor about a record right after monitoring (MonitorTocoActivity opens this screen). */
@RunWith(RobolectricTestRunner.class)
public class RecordTocoUploadActivityTest {

    /**
     * Only the record name is passed; the tests later read that record's header from
     * Utils.RecordFile by the same name.
     */
    private static RecordTocoUploadActivity open(String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordTocoUploadActivity.class);
        intent.putExtra("f_name", name);
        return Robolectric.buildActivity(RecordTocoUploadActivity.class, intent).setup().get();
    }

    /** Taps consult, waits for the quota query, types the question and confirms. */
    private static AlertDialog consult(RecordTocoUploadActivity activity, String question, String remain) throws Exception {
        activity.findViewById(R.id.record_upload_btn).performClick();
        // The consult dialog is shown within the click, so the latest dialog is the one just
        // opened.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final TextView remainTv = dialog.findViewById(R.id.query_dlg_text);
        // The expected text is query_remain_number formatted with the remaining count, for example
        // remain "2" gives the string with 2 in it; waiting for it means the quota query has
        // answered before the question is typed.
        final String expected = String.format(activity.getString(R.string.query_remain_number), Integer.parseInt(remain));
        TestRecords.waitFor(() -> expected.equals(remainTv.getText().toString()));
        ((EditText) dialog.findViewById(R.id.query_dlg_edit)).setText(question);
        ((Button) dialog.findViewById(R.id.query_dlg_posi_btn)).performClick();
        // Returned so a caller can check whether the dialog stayed open after confirming.
        return dialog;
    }

    @Test
    public void consultUploadsBothFilesSavesTheRecordAndKeepsItsMid() throws Exception {
        // login's first argument sets the user's quota: 2 here, read back as 1 after one
        // consultation.
        String uid = TestRecords.login(2, "null");
        TestRecords.setWeek(30, 1);
        String name = TestRecords.name(uid);
        TestRecords.make(name, 130, 138, 15);
        RecordTocoUploadActivity activity = open(name);

        consult(activity, "Is the heart rate normal?", "2");
        final Button upload = activity.findViewById(R.id.record_upload_btn);
        // The button text switches to "consulted" once the upload finishes on another thread, so
        // it is polled rather than read once.
        TestRecords.waitFor(() -> activity.getString(R.string.consulted).equals(upload.getText().toString()));

        FhrHeader header = new FhrHeader();
        header.readFromFile(new File(Utils.RecordFile, name + ".fhr"));
        // The mid comes from the header the screen wrote, with no "share" suffix, unlike a shared
        // record.
        String mid = String.valueOf(header.mid, 0, header.midLength);
        JSONObject record = new JSONObject(StandIn.record(mid));
        assertEquals(uid, record.getString("uid"));
        // A consultation is saved with "0" and carries the typed question as its enquiry.
        assertEquals("0", record.getString("save"));
        assertEquals("Is the heart rate normal?", record.getString("enquire"));
        assertEquals(130, record.getInt("timeLong"));
        assertEquals(name + "_fhr.json", record.getString("fhrpath"));
        // The uploaded JSON file keeps the same 130-second length as the record entry.
        assertEquals(130, new JSONObject(new String(StandIn.fetch("/files/" + name + "_fhr.json"), "UTF-8"))
                .getInt("tlong"));
        assertNotNull(StandIn.fetch("/files/" + name + ".mp3"));
        // One consultation costs one from the quota: 2 becomes 1.
        assertEquals(1, new JSONObject(StandIn.user(uid)).getInt("usableCount"));
    }

    @Test
    public void consultIsRefusedWithNoQuotaLeft() throws Exception {
        String uid = TestRecords.login(0, "null");
        String name = TestRecords.name(uid);
        TestRecords.make(name, 130, 138, 15);
        RecordTocoUploadActivity activity = open(name);

        AlertDialog dialog = consult(activity, "Anything?", "0");
        // With nothing left, only a toast is shown and the dialog stays open; the missing mp3
        // shows that no file was uploaded.
        assertEquals(activity.getString(R.string.query_remain_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertNull(StandIn.fetch("/files/" + name + ".mp3"));
    }

    /** One-to-one mode (scene 1): the mother's phone (from the record name) and password are typed. */
    private static void sendAs(RecordTocoUploadActivity activity, String uid, String pwd) {
        activity.findViewById(R.id.record_upload_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // In this mode the phone field starts filled in with the uid.
        assertEquals(uid, ((EditText) dialog.findViewById(R.id.cnd_content_et_phone)).getText().toString());
        ((EditText) dialog.findViewById(R.id.cnd_content_et_pwd)).setText(pwd);
        ((Button) dialog.findViewById(R.id.cnd_posi_btn)).performClick();
    }

    private static void waitForToast(final String text) throws Exception {
        // The count is taken before the action; waiting for it to grow keeps an earlier toast from
        // passing the check.
        final int shown = ShadowToast.shownToastCount();
        TestRecords.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneToOneUploadReportsAWrongPasswordAndARecordSentTwice() throws Exception {
        String uid = TestRecords.login(3, "null");
        // commit writes synchronously, so scene 1 is set before the screen opens and its button
        // shows the password dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putInt("scene", 1).commit();
        String name = TestRecords.name(uid);
        TestRecords.make(name, 130, 138, 15);
        final RecordTocoUploadActivity activity = open(name);

        sendAs(activity, uid, "wrong");
        // A wrong password is answered with the please_number toast.
        waitForToast(activity.getString(R.string.please_number));

        sendAs(activity, uid, "123456");
        final Button upload = activity.findViewById(R.id.record_upload_btn);
        TestRecords.waitFor(() -> activity.getString(R.string.consulted).equals(upload.getText().toString()));

        // A second screen on the same record sends it again; the server reports it exists, and the
        // quota goes from 3 to 2 only once.
        sendAs(open(name), uid, "123456");
        waitForToast(activity.getString(R.string.file_exist));
        assertEquals(2, new JSONObject(StandIn.user(uid)).getInt("usableCount"));
    }

    @Test
    public void recordsUnder118SecondsAreNotUploaded() throws Exception {
        String uid = TestRecords.login(2, "null");
        String name = TestRecords.name(uid);
        // 117 seconds is one second under the 118-second minimum, so a toast is shown and no
        // dialog opens.
        TestRecords.make(name, 117, 138, 15);
        RecordTocoUploadActivity activity = open(name);

        activity.findViewById(R.id.record_upload_btn).performClick();
        assertEquals(activity.getString(R.string.parent2), ShadowToast.getTextOfLatestToast());
        // Relies on no dialog having been shown earlier in this test.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void interpretationNeeds32WeeksAnd18MinutesThenOpensTheReplies() throws Exception {
        String uid = TestRecords.login(2, "null");
        Context context = RuntimeEnvironment.getApplication();
        // With this pid stored, the button runs the interpretation checks below instead of opening
        // a dialog.
        Pregnant.putStringValue(context, "pid", "lcdoctor01");

        // 31 weeks 6 days is one day short of 32 weeks, so even 1080 seconds (18 minutes) is
        // refused with parent.
        TestRecords.setWeek(31, 6);
        String young = TestRecords.name(uid);
        TestRecords.make(young, 1080, 138, 15);
        RecordTocoUploadActivity activity = open(young);
        activity.findViewById(R.id.record_upload_btn).performClick();
        assertEquals(activity.getString(R.string.parent), ShadowToast.getTextOfLatestToast());

        TestRecords.setWeek(32, 0);
        String shortOne = TestRecords.name(uid);
        // 32 weeks 0 days meets the week rule, but 1079 seconds is one second short of 18 minutes,
        // giving parent1.
        TestRecords.make(shortOne, 1079, 138, 15);
        activity = open(shortOne);
        activity.findViewById(R.id.record_upload_btn).performClick();
        assertEquals(activity.getString(R.string.parent1), ShadowToast.getTextOfLatestToast());

        String name = TestRecords.name(uid);
        TestRecords.make(name, 1080, 138, 15);
        final RecordTocoUploadActivity doctor = open(name);
        doctor.findViewById(R.id.record_upload_btn).performClick();
        // The screen finishes itself once the upload is done and the reply list has been started.
        TestRecords.waitFor(doctor::isFinishing);
        Intent replies = shadowOf(doctor).getNextStartedActivity();
        assertEquals(DoctorReplyListActivity.class.getName(), replies.getComponent().getClassName());
        // tLong carries the length as minutes and seconds, 1080 s as "18:00", while toatTLong
        // carries the raw seconds.
        assertEquals("18:00", replies.getStringExtra("tLong"));
        assertEquals("1080", replies.getStringExtra("toatTLong"));
        // An interpretation upload is saved with "2".
        assertEquals("2", new JSONObject(StandIn.record(replies.getStringExtra("f_id"))).getString("save"));
    }
}
