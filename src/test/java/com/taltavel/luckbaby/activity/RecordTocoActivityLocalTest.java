/*
 * Replays a locally made record on RecordTocoActivityLocal and checks the header texts, the
 * play/pause toggle and seeking by dragging the trace. open builds the same extras the record list
 * sends, runs the activity through setup and drains the main looper so posted work is done before
 * any assertion; RecordShareTest reuses it. The private player field is read by reflection to see
 * playback state, so renaming that field breaks this test.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.RecordTocoEcgView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RecordTocoActivityLocalTest {

    /** Opened as RecordLocalListActivity opens a row. */
    static ActivityController<RecordTocoActivityLocal> open(String name, String mid) {
        // The extra keys must match those the activity reads; the null strings are put explicitly
        // so each key is present with a null value, and FS goes in as a byte.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordTocoActivityLocal.class);
        intent.putExtra("f_name", name);
        intent.putExtra("f_id", mid);
        intent.putExtra("FS", (byte) 0);
        intent.putExtra("details", (String) null);
        intent.putExtra("timeLong", (String) null);
        intent.putExtra(Utils.bdate, (String) null);
        intent.putExtra("pregnancy", (String) null);
        intent.putExtra("position", 0);
        ActivityController<RecordTocoActivityLocal> controller =
                Robolectric.buildActivity(RecordTocoActivityLocal.class, intent).setup();
        // Runs tasks posted during setup, so the texts checked next are filled in before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void replayDrawsTheTracePlaysTheSoundAndScrollingSeeks() throws Exception {
        // Sets the gestation shown in the title, here 33 weeks and 2 days.
        TestRecords.setWeek(33, 2);
        String name = TestRecords.name("0");
        TestRecords.make(name, 120, 140, 20);
        RecordTocoActivityLocal activity = open(name, null).get();

        TextView timing = activity.findViewById(R.id.record_timing_tv);
        // A 120-second record shows its total as 02:00, and the position starts at 00:00.
        assertEquals("00:00/02:00", timing.getText().toString());
        assertEquals("140", ((TextView) activity.findViewById(R.id.record_heart_rate_tv)).getText().toString());
        assertEquals("20", ((TextView) activity.findViewById(R.id.record_toco_tv)).getText().toString());
        assertEquals("33" + activity.getString(R.string.week) + "2" + activity.getString(R.string.day),
                ((TextView) activity.findViewById(R.id.record_title_tv)).getText().toString());

        // the first tap plays
        activity.findViewById(R.id.record_contorl_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // MediaPlayer is taken from the activity's private player field; it is the same object the
        // button starts and pauses.
        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        assertTrue(player.isPlaying());

        // dragging the trace to the left seeks forward
        RecordTocoEcgView trace = activity.findViewById(R.id.record_self_erv);
        // All three events share one timestamp; x goes from 300 to 200, a drag of 100 pixels to
        // the left.
        long t = SystemClock.uptimeMillis();
        trace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        trace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 200, 100, 0));
        trace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200, 100, 0));
        // Lets the seek posted by the view run before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only checks that the position moved past zero, not where it landed.
        assertTrue(player.getCurrentPosition() > 0);

        // the second tap pauses
        activity.findViewById(R.id.record_contorl_btn).performClick();
        // Nothing is idled here, so the pause has to take effect inside the click itself.
        assertFalse(player.isPlaying());
    }
}
