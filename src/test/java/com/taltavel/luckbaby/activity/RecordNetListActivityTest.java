/*
 * Fills a StandIn server account with 21 records and checks the server record list: a first page
 * of 20, loading one more through the footer, and then opening the newest record in the replay
 * screen. The local .fhr of that record is deleted before the list opens, so the replay has to use
 * the server's files, and its .mp3 is removed before play so the audio must be downloaded again.
 * Each step waits on visible state, because the list and the replay load their data
 * asynchronously.
 */
package com.taltavel.luckbaby.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.TestRecords;
import com.taltavel.luckbaby.utils.Utils;
import com.taltavel.luckbaby.view.XListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The user's records on the server: pages of 20, and one opened and replayed from its files. */
@RunWith(RobolectricTestRunner.class)
public class RecordNetListActivityTest {

    @Test
    public void listPagesWithLoadMoreAndOpensARecordFromItsServerFiles() throws Exception {
        String uid = TestRecords.login(0, "null");
        TestRecords.setWeek(34, 3);
        // Twenty 600-second records fill exactly one page, so the record uploaded next becomes the
        // 21st.
        for (int i = 0; i < 20; i++) {
            TestRecords.save(uid, TestRecords.name(uid), 600, "");
        }
        String name = TestRecords.name(uid);
        // The values 142 and 25 are the heart rate and toco readings that the replay must show,
        // and 130 shows as "02:10".
        TestRecords.make(name, 130, 142, 25);
        String mid = TestRecords.upload(uid, name, 130, "");
        // With the local .fhr gone, the replay can only get the curve from the server.
        new File(Utils.RecordFile, name + ".fhr").delete();

        RecordNetListActivity list = Robolectric.buildActivity(RecordNetListActivity.class).setup().get();
        final XListView listView = list.findViewById(R.id.xListview);
        // one header row, 20 records, the footer
        TestRecords.waitFor(() -> listView.getAdapter().getCount() == 22);
        ListAdapter rows = listView.getAdapter();
        TextView first = rows.getView(1, null, listView).findViewById(R.id.item_record_toatTime);
        // "02:10" in the first record row shows that the list puts the newest upload first.
        assertEquals("02:10", first.getText().toString());

        // Clicking the footer asks for the next page; idling the looper for a second runs any
        // delayed work, and the count must reach 23 with the one extra record.
        rows.getView(rows.getCount() - 1, null, listView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestRecords.waitFor(() -> listView.getAdapter().getCount() == 23);

        // Position 1 is the newest record, whose file name and server id must travel in the intent
        // extras.
        listView.performItemClick(null, 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(name, open.getStringExtra("f_name"));
        assertEquals(mid, open.getStringExtra("f_id"));

        // Builds the replay screen from that same intent, so it loads the record exactly as the
        // list would open it.
        final RecordTocoActivityNet replay = Robolectric.buildActivity(RecordTocoActivityNet.class, open).setup().get();
        final TextView rate = replay.findViewById(R.id.record_heart_rate_tv);
        TestRecords.waitFor(() -> "142".equals(rate.getText().toString()));
        assertEquals("25", ((TextView) replay.findViewById(R.id.record_toco_tv)).getText().toString());
        // The timer starts at 00:00 out of the record's full 02:10.
        assertEquals("00:00/02:10", ((TextView) replay.findViewById(R.id.record_timing_tv)).getText().toString());
        assertEquals("34" + replay.getString(R.string.week) + "3" + replay.getString(R.string.day),
                ((TextView) replay.findViewById(R.id.record_title_tv)).getText().toString());

        new File(Utils.RecordFile, name + ".mp3").delete();
        replay.findViewById(R.id.record_contorl_btn).performClick();
        // The player field is read by reflection and is only set once the .mp3 has been fetched
        // again from the server, so the test waits for it to appear.
        TestRecords.waitFor(() -> ReflectionHelpers.getField(replay, "player") != null);
        MediaPlayer player = ReflectionHelpers.getField(replay, "player");
        assertTrue(player.isPlaying());
        assertTrue(new File(Utils.RecordFile, name + ".mp3").length() > 0);
    }
}
