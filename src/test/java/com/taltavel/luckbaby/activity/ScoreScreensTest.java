/*
 * Tests the score screens. RecordDetailsActivity is checked three ways: drawing the score marks
 * from DoctorReplyListActivity.jsonData over a record fetched from the server, showing a download
 * error when parameters or files are missing, and building no player when it is torn down while
 * the sound loads. AutoScoreActivity and AutoScoreKrebs12Activity are checked for laying a score
 * reply out into grid cells. scoreIntent builds the reply extras, cell renders one adapter
 * position and reads its text, and details builds the intent a reply row sends. jsonData is a
 * shared static field, so each details test sets it before building the screen.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.bean.ScoreResultData;
import com.taltavel.luckbaby.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The score screens: the marks over a trace, and the tables of a score reply (asctype, result, totals). */
@RunWith(RobolectricTestRunner.class)
public class ScoreScreensTest {

    /**
     * asctype selects the table; result holds the item values before "@" and their scores after;
     * the total goes in twice and the type list holds one "NST".
     */
    private static Intent scoreIntent(Class<?> screen, String asctype, String result, String total) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("asctype", asctype);
        intent.putExtra("result", result);
        intent.putStringArrayListExtra("totalscoreList", new ArrayList<>(Arrays.asList(total, total)));
        intent.putStringArrayListExtra("typeEntryList", new ArrayList<>(Arrays.asList("NST")));
        return intent;
    }

    private static String cell(GridView grid, int position) {
        // Renders the cell without a view to reuse and reads its text; positions run through the
        // grid in order, label cells included.
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.itemText)).getText().toString();
    }

    private static Intent details(String mid, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordDetailsActivity.class);
        intent.putExtra("f_id", mid);
        intent.putExtra("f_name", name);
        // "20:00" is the length that matches the 1200-second records used below.
        intent.putExtra("tLong", "20:00");
        return intent;
    }

    @Test
    public void detailsDrawTheScoreMarksOverTheServerTrace() throws Exception {
        String uid = TestRecords.login(0, "null");
        String name = TestRecords.name(uid);
        TestRecords.make(name, 1200, 150, 30);
        // The record is put on the server and its local .fhr removed, so the screen has to fetch
        // the trace from the server.
        String mid = TestRecords.upload(uid, name, 1200, "");
        new File(Utils.RecordFile, name + ".fhr").delete();
        DoctorReplyListActivity.jsonData = "{\"errmsg\":\"0\",\"param\":{\"baseline\":[140,141,142,143,144],"
                + "\"acc\":{\"count\":1,\"segments\":[{\"sStart\":40,\"sEnd\":100,\"sLasting\":15,\"sPkPos\":70,"
                + "\"sAbsPk\":165,\"sRltPk\":25}]},\"dec\":{\"count\":0,\"segments\":[]},"
                + "\"uc\":{\"count\":1,\"segments\":[{\"sStart\":200,\"sEnd\":320,\"sLasting\":30,\"sPkPos\":260,"
                + "\"sAbsPk\":60,\"sRltPk\":40}]}}}";

        RecordDetailsActivity details = Robolectric.buildActivity(RecordDetailsActivity.class, details(mid, name)).setup().get();

        // The view keeps its ScoreResultData in a field named sLasting, read here by reflection.
        ScoreResultData marks = ReflectionHelpers.getField(details.findViewById(R.id.record_self_erv), "sLasting");
        // Five baseline values come out as three, indexes 0, 2 and 4: 140, 142 and 144.
        assertArrayEquals(new int[]{140, 142, 144}, marks.baseFhrs);
        assertEquals(1, marks.accNum);
        assertEquals(40, marks.accStart[0]);
        assertEquals(165, marks.accAbsPk[0]);
        assertEquals(0, marks.decNum);
        assertEquals(1, marks.tocoNum);
        // The uc segment fills the toco marks: its sEnd of 320 becomes tocoEnd.
        assertEquals(320, marks.tocoEnd[0]);

        final TextView rate = details.findViewById(R.id.record_heart_rate_tv);
        // The rate text turns to 150 only once the downloaded trace is shown.
        TestRecords.waitFor(() -> "150".equals(rate.getText().toString()));
        assertEquals("00:00/20:00", ((TextView) details.findViewById(R.id.record_timing_tv)).getText().toString());
    }

    @Test
    public void aScoreWithoutItsParamsAndARecordWithoutFilesEachShowTheDownloadError() throws Exception {
        String uid = TestRecords.login(0, "null");
        String name = TestRecords.name(uid);
        // save stores the record entry without uploading its files, unlike upload.
        String mid = TestRecords.save(uid, name, 1200, "");
        DoctorReplyListActivity.jsonData = "{\"errmsg\":\"0\"}";

        RecordDetailsActivity details = Robolectric.buildActivity(RecordDetailsActivity.class, details(mid, name)).setup().get();
        // Two toasts are expected, one for the score with no param and one for the record without
        // files; the latest is download_error.
        TestRecords.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(details.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingWhileTheSoundLoadsBuildsNoPlayer() throws Exception {
        String uid = TestRecords.login(0, "null");
        String name = TestRecords.name(uid);
        TestRecords.make(name, 1200, 150, 30);
        String mid = TestRecords.upload(uid, name, 1200, "");
        // Null jsonData means no score reply, so only the trace and sound are loaded.
        DoctorReplyListActivity.jsonData = null;
        ActivityController<RecordDetailsActivity> controller =
                Robolectric.buildActivity(RecordDetailsActivity.class, details(mid, name)).setup();
        RecordDetailsActivity details = controller.get();
        final TextView rate = details.findViewById(R.id.record_heart_rate_tv);
        TestRecords.waitFor(() -> "150".equals(rate.getText().toString()));

        // Pressing play starts loading the sound on downLoadThread, and the screen is destroyed
        // before that finishes.
        details.findViewById(R.id.record_contorl_btn).performClick();
        controller.pause().stop().destroy();
        ((Thread) ReflectionHelpers.getField(details, "downLoadThread")).join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ReflectionHelpers.getField(details, "player"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nstTableShowsTheFiveNstItemsTheirScoresAndTheTotal() {
        AutoScoreActivity activity = Robolectric.buildActivity(AutoScoreActivity.class,
                scoreIntent(AutoScoreActivity.class, "2", "140,12,a,b,c,2,20,20@2,2,9,9,9,1,2,2", "9")).setup().get();
        GridView grid = activity.findViewById(R.id.gv_nst);
        assertEquals(activity.getString(R.string.score_nst),
                ((TextView) activity.findViewById(R.id.title_tv_nst)).getText().toString());
        // NST leaves out items 3 to 5 of the reply
        assertEquals("140", cell(grid, 25));
        assertEquals("12", cell(grid, 26));
        assertEquals("20", cell(grid, 29));
        assertEquals("2", cell(grid, 31));
        assertEquals("1", cell(grid, 33));
        assertEquals("9", cell(grid, 37));

        // The back button finishes the screen.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fischerAndKrebsTablesTakeTheirTitles() {
        AutoScoreActivity fischer = Robolectric.buildActivity(AutoScoreActivity.class,
                scoreIntent(AutoScoreActivity.class, "3", "140,10,5,0,0@2,2,2,2,2", "10")).setup().get();
        assertEquals(fischer.getString(R.string.score_fischer),
                ((TextView) fischer.findViewById(R.id.title_tv_nst)).getText().toString());
        assertEquals("0", cell((GridView) fischer.findViewById(R.id.gv_nst), 29));

        AutoScoreKrebs12Activity krebs = Robolectric.buildActivity(AutoScoreKrebs12Activity.class,
                scoreIntent(AutoScoreKrebs12Activity.class, "5", "140,10,5,0,0,3@2,2,2,2,2,1", "11")).setup().get();
        GridView grid = krebs.findViewById(R.id.gv_krebs12);
        assertEquals(krebs.getString(R.string.score_krebs12),
                ((TextView) krebs.findViewById(R.id.auto_score_title_tv)).getText().toString());
        assertEquals("3", cell(grid, 34));
        assertEquals("1", cell(grid, 41));
        assertEquals("11", cell(grid, 43));
        krebs.findViewById(R.id.back).performClick();
        assertTrue(krebs.isFinishing());
    }
}
