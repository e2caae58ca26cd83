/*
 * Builds record files under Utils.RecordFile with TestRecords and opens the local record grid to
 * check three things: which files count as records, their order and durations, multi-select
 * delete, and the consult flow that uploads a record with a question to the StandIn server. Rows
 * are built straight from the grid's adapter, and the FhrHeader of a record file is read back to
 * find the server id that the consult stored in it. The consult tests wait on text changes,
 * because the remaining-count lookup and the upload finish asynchronously.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.bean.FhrHeader;
import com.taltavel.luckbaby.utils.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.StandIn;

/** The records on this phone (the Record tab's local list). */
@RunWith(RobolectricTestRunner.class)
public class RecordLocalListActivityTest {

    /**
     * Asks the adapter for a new view each time rather than taking a laid-out child, so a row can
     * be checked without a layout pass; clicks on it still reach the activity through its
     * listeners.
     */
    private static View row(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    /**
     * Reads the .fhr header and returns its first midLength characters of mid, or null when no
     * server id has been written.
     */
    private static String mid(String name) {
        FhrHeader header = new FhrHeader();
        header.readFromFile(new File(Utils.RecordFile, name + ".fhr"));
        return header.midLength > 0 ? String.valueOf(header.mid, 0, header.midLength) : null;
    }

    @Test
    public void recordsAreListedNewestFirstAndSelectedOnesAreDeleted() throws Exception {
        TestRecords.dir();
        // Empties the record directory so earlier tests leave no files that would change the
        // count.
        Utils.deleteAllFiles();
        TestRecords.setWeek(30, 0);
        String older = TestRecords.name("0");
        // The second number appears to be the length in seconds: 130 shows as "02:10", 200 as
        // "03:20" and 60 as "01:00".
        TestRecords.make(older, 130, 140, 10);
        String newer = TestRecords.name("0");
        TestRecords.make(newer, 200, 140, 10);
        String newest = TestRecords.name("0");
        TestRecords.make(newest, 60, 140, 10);
        // an .mp3 without its .fhr is not a record
        new FileOutputStream(new File(Utils.RecordFile, "0_0_0_1.mp3")).close();
        // nor is a copy whose time part is not a number
        for (String ext : new String[]{".fhr", ".mp3"}) {
            // The " (1)" copies have both files, yet the time part of their name is not a number,
            // so they are skipped too and the count stays at 3.
            Files.copy(new File(Utils.RecordFile, older + ext).toPath(), new File(Utils.RecordFile, older + " (1)" + ext).toPath());
        }

        RecordLocalListActivity activity = Robolectric.buildActivity(RecordLocalListActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.frag_record_gv);
        assertEquals(3, grid.getAdapter().getCount());
        // Newest first: the 60-second record heads the list, then the 200 and the 130 second ones.
        assertEquals("01:00", ((TextView) row(grid, 0).findViewById(R.id.item_record_toatTime)).getText().toString());
        assertEquals("03:20", ((TextView) row(grid, 1).findViewById(R.id.item_record_toatTime)).getText().toString());
        assertEquals("02:10", ((TextView) row(grid, 2).findViewById(R.id.item_record_toatTime)).getText().toString());
        // under two minutes there is nothing to consult about
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.item_upload_btn).getVisibility());

        // A long press opens the selection bar and selects row 0; the plain click on row 2 then
        // adds to the selection, giving "(2)".
        row(grid, 0).findViewById(R.id.fragment_item_record_bg).performLongClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.relative).getVisibility());
        row(grid, 2).findViewById(R.id.fragment_item_record_bg).performClick();
        assertEquals("(2)", ((TextView) activity.findViewById(R.id.txtcount)).getText().toString());
        activity.findViewById(R.id.delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.choice_dlg_posi_btn).performClick();

        // Only the middle record is left, and both the .fhr and .mp3 files of the deleted two must
        // be gone from disk.
        assertEquals(1, grid.getAdapter().getCount());
        for (String gone : new String[]{newest, older}) {
            assertFalse(new File(Utils.RecordFile, gone + ".fhr").exists());
            assertFalse(new File(Utils.RecordFile, gone + ".mp3").exists());
        }
        assertTrue(new File(Utils.RecordFile, newer + ".mp3").exists());
    }

    @Test
    public void consultFromTheListUploadsTheRecordWithTheQuestion() throws Exception {
        // The remaining count of 1 that the dialog shows below, and the usableCount of 0 after the
        // consult, show that this account starts with one consultation.
        String uid = TestRecords.login(1, "null");
        final String name = TestRecords.name(uid);
        TestRecords.make(name, 150, 140, 10);
        final RecordLocalListActivity activity = Robolectric.buildActivity(RecordLocalListActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.frag_record_gv);
        final TextView consult = row(grid, 0).findViewById(R.id.item_upload_btn);
        assertEquals(activity.getString(R.string.consult), consult.getText().toString());

        consult.performClick();
        AlertDialog query = (AlertDialog) ShadowDialog.getLatestDialog();
        final TextView remain = query.findViewById(R.id.query_dlg_text);
        final String one = String.format(activity.getString(R.string.query_remain_number), 1);
        // The remaining count is filled in after a server reply, so the test waits for it before
        // typing.
        TestRecords.waitFor(() -> one.equals(remain.getText().toString()));
        EditText question = query.findViewById(R.id.query_dlg_edit);
        // setText followed by append checks that the whole editor content is sent, not only the
        // last edit.
        question.setText("Please ");
        question.append("check my record");
        ((Button) query.findViewById(R.id.query_dlg_posi_btn)).performClick();
        // The button text changes to "consulted" once the upload finishes, which also gates the
        // server checks below.
        TestRecords.waitFor(() -> activity.getString(R.string.consulted).equals(consult.getText().toString()));

        // The mid saved in the local header after the upload is the key the server record is found
        // by.
        JSONObject record = new JSONObject(StandIn.record(mid(name)));
        assertEquals("0", record.getString("save"));
        assertEquals("Please check my record", record.getString("enquire"));
        assertEquals(0, new JSONObject(StandIn.user(uid)).getInt("usableCount"));
    }

    @Test
    public void consultOnASharedRecordTurnsItIntoAConsultation() throws Exception {
        String uid = TestRecords.login(1, "null");
        String name = TestRecords.name(uid);
        TestRecords.make(name, 150, 140, 10);
        String mid = TestRecords.upload(uid, name, 150, "");
        // Writes the server id plus "share" into the header, so the local file holds a record that
        // was shared rather than consulted.
        new FhrHeader().writeMid(new File(Utils.RecordFile, name + ".fhr"), mid + "share");
        final RecordLocalListActivity activity = Robolectric.buildActivity(RecordLocalListActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.frag_record_gv);
        final TextView consult = row(grid, 0).findViewById(R.id.item_upload_btn);

        consult.performClick();
        AlertDialog query = (AlertDialog) ShadowDialog.getLatestDialog();
        final TextView remain = query.findViewById(R.id.query_dlg_text);
        final String one = String.format(activity.getString(R.string.query_remain_number), 1);
        TestRecords.waitFor(() -> one.equals(remain.getText().toString()));
        ((EditText) query.findViewById(R.id.query_dlg_edit)).setText("And this one?");
        ((Button) query.findViewById(R.id.query_dlg_posi_btn)).performClick();
        TestRecords.waitFor(() -> activity.getString(R.string.consulted).equals(consult.getText().toString()));

        JSONObject record = new JSONObject(StandIn.record(mid));
        assertEquals("0", record.getString("save"));
        assertEquals("And this one?", record.getString("enquire"));
        // After the consult the header holds the plain server id again, so the "share" suffix has
        // been dropped and the same server record now carries the question.
        assertEquals(mid, mid(name));
    }
}
