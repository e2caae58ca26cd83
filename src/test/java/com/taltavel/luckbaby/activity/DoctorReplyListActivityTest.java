/*
 * Drives the doctor-reply screen end to end. A 1080-second record is made and uploaded with a
 * question, its local .fhr is deleted, and two replies are queued on StandIn: one plain text and
 * one JSON auto-score reply from speaker "LCAS". The server record list's reply button then
 * launches DoctorReplyListActivity with the intent it built. The test checks the question and
 * reply rows, that the .fhr is fetched back, and that the auto-score link opens
 * AutoScoreHtmlActivity. A second test passes an unknown record id and expects the server's answer
 * as a toast, with the dialog closed.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.https.HttpUtils;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.StandIn;

/** The replies to a server record, opened from its row in the server list. */
@RunWith(RobolectricTestRunner.class)
public class DoctorReplyListActivityTest {

    /**
     * Builds a fresh row view from the adapter for that position instead of reading the ListView's
     * children, so it works whether or not rows have been laid out; returns the TextView with the
     * given id inside that row.
     */
    private static TextView text(ListView list, int row, int id) {
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    @Test
    public void repliesShowTheQuestionTheDoctorAndTheAutoScoreLink() throws Exception {
        String uid = TestRecords.login(0, "null");
        TestRecords.setWeek(36, 0);
        String name = TestRecords.name(uid);
        // The 1080 here is what later appears as "tLong": 1080 s is 18 minutes and 0 seconds,
        // shown as "18:00".
        TestRecords.make(name, 1080, 140, 10);
        String mid = TestRecords.upload(uid, name, 1080, "Is it normal?");
        // Deleting the local .fhr means the wait further down can only pass if the reply screen
        // downloads the record again.
        new File(Utils.RecordFile, name + ".fhr").delete();
        StandIn.addReply(mid, "content", "The trace is reactive.");
        // This reply's content is JSON with asctype "2", and it carries speakerid and roleId; the
        // test expects it rendered as a line starting with the this_results string, with a
        // clickable span.
        StandIn.addReply(mid, "content", "{\"asctype\":\"2\",\"result\":\"ok\"}", "speakerid", "LCAS", "roleId", "9");

        RecordNetListActivity netList = Robolectric.buildActivity(RecordNetListActivity.class).setup().get();
        final XListView records = netList.findViewById(R.id.xListview);
        // The list fills asynchronously, so the test polls until the adapter reports three rows;
        // row 1 is the one holding the reply button.
        TestRecords.waitFor(() -> records.getAdapter().getCount() == 3);
        View replyButton = records.getAdapter().getView(1, null, records).findViewById(R.id.item_reply_tv);
        assertEquals(View.VISIBLE, replyButton.getVisibility());
        replyButton.performClick();
        Intent open = shadowOf(netList).getNextStartedActivity();
        assertEquals("18:00", open.getStringExtra("tLong"));

        // The reply screen is built from the exact intent the list started, so its extras are the
        // ones the list sets.
        DoctorReplyListActivity replies = Robolectric.buildActivity(DoctorReplyListActivity.class, open).setup().get();
        final ListView list = replies.findViewById(R.id.reply_lv);
        // The rows come in this order: the uploaded question, the plain doctor reply, then the
        // auto-score reply.
        TestRecords.waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Is it normal?", text(list, 0, R.id.pregnant_reply_content).getText().toString());
        assertEquals("The trace is reactive.", text(list, 1, R.id.doctor_reply_content).getText().toString());
        TextView auto = text(list, 2, R.id.doctor_reply_content);
        assertTrue(auto.getText().toString().startsWith(replies.getString(R.string.this_results)));

        // a record of 18 minutes or more is also fetched back into its .fhr
        final File fhr = new File(Utils.RecordFile, name + ".fhr");
        // The refetched file must grow past FhrHeader.LENGTH plus 1079 × 24 bytes before the test
        // goes on.
        TestRecords.waitFor(() -> fhr.length() > FhrHeader.LENGTH + 1079 * 24);

        // The first ClickableSpan in the auto-score text is clicked directly, which has the same
        // effect as tapping the link.
        ClickableSpan[] link = ((Spanned) auto.getText()).getSpans(0, auto.getText().length(), ClickableSpan.class);
        link[0].onClick(auto);
        Intent score = shadowOf(replies).getNextStartedActivity();
        assertEquals(AutoScoreHtmlActivity.class.getName(), score.getComponent().getClassName());
        AutoScoreHtmlActivity page = Robolectric.buildActivity(AutoScoreHtmlActivity.class, score).setup().get();
        WebView web = page.findViewById(R.id.webview);
        // The page's URL is HttpUtils.AUTO_SCORE_HTML with the record's mid appended.
        assertEquals(HttpUtils.AUTO_SCORE_HTML + mid, shadowOf(web).getLastLoadedUrl());
        // The title reflects setWeek(36, 0): "36" plus the week string, then "0" plus the day
        // string.
        assertEquals("36" + page.getString(R.string.week) + "0" + page.getString(R.string.day),
                ((TextView) page.findViewById(R.id.title_tv)).getText().toString());
    }

    @Test
    public void anUnknownRecordShowsTheServersAnswer() throws Exception {
        TestRecords.login(0, "null");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DoctorReplyListActivity.class);
        // No record has been uploaded under this mid, so the server answers with an error.
        intent.putExtra("f_id", "no-such-mid");
        // The extra is read under the key "toatTLong", spelled as the activity expects it.
        intent.putExtra("toatTLong", "600");
        // The toast count is taken before the activity starts, so the wait below detects a new
        // toast rather than one from earlier.
        final int shown = ShadowToast.shownToastCount();
        DoctorReplyListActivity replies = Robolectric.buildActivity(DoctorReplyListActivity.class, intent).setup().get();
        TestRecords.waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(replies.getString(R.string.account_error), ShadowToast.getTextOfLatestToast());
        // After the failure, the dialog shown while loading must have been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
