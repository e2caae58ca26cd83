package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The score tables, opened with the extras of a score reply (asctype, result, totals). */
@RunWith(RobolectricTestRunner.class)
public class ScoreScreensTest {

    private static Intent scoreIntent(Class<?> screen, String asctype, String result, String total) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("asctype", asctype);
        intent.putExtra("result", result);
        intent.putStringArrayListExtra("totalscoreList", new ArrayList<>(Arrays.asList(total, total)));
        intent.putStringArrayListExtra("typeEntryList", new ArrayList<>(Arrays.asList("NST")));
        return intent;
    }

    private static String cell(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        return ((TextView) cell.findViewById(R.id.itemText)).getText().toString();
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
