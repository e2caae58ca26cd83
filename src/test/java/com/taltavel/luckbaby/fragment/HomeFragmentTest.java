/*
 * Checks HomeFragment's day view against ReadBabyInfosUtils.babyInfoList, whose index is the
 * gestation day. home stores a due date that puts today on the given day, attaches the fragment
 * and idles. assertShowsDay compares the header, length and weight texts with that day's entry,
 * and startedBy clicks a tile and reads which activity it launched. All day arithmetic uses the
 * 280-day span between day 0 and the due date.
 */
package com.taltavel.luckbaby.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.taltavel.luckbaby.BabyApplication;
import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.BabyInfo;
import com.taltavel.luckbaby.health.HealthActivity;
import com.taltavel.luckbaby.oxygen.OxygenActivity;
import com.taltavel.luckbaby.pressure.NibpMonitorActivity;
import com.taltavel.luckbaby.utils.ReadBabyInfosUtils;
import com.taltavel.luckbaby.weight.WeightActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private FragmentActivity host;

    /** The due date as login stores it, then Home as MainActivity makes it. */
    private HomeFragment home(int gestationDay) {
        // Day 0 saves nothing, so the fragment runs without a stored due date.
        if (gestationDay > 0) {
            Calendar due = Calendar.getInstance();
            // Due date = today + (280 - day); for day 143 it lies 137 days ahead, which the page
            // shows as 20 weeks 3 days (143 = 20 × 7 + 3) and 137 days until birth.
            due.add(Calendar.DAY_OF_MONTH, 280 - gestationDay);
            BabyApplication.pregnant.setDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
            BabyApplication.pregnant.save();
        }
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HomeFragment home = new HomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    private String text(int id) {
        return ((TextView) host.findViewById(id)).getText().toString();
    }

    private void assertShowsDay(int day, String header) {
        BabyInfo info = ReadBabyInfosUtils.babyInfoList.get(day);
        // Guards the index assumption: entry N must describe day N.
        assertEquals(day, info.getDay());
        // endsWith allows a prefix before the header, and the actual text becomes the failure
        // message.
        assertTrue(text(R.id.info_day), text(R.id.info_day).endsWith(header));
        assertEquals("Length: " + info.getHigh() + "mm", text(R.id.info_high));
        assertEquals("Weight: " + info.getWeight() + "g", text(R.id.info_weight));
    }

    private String startedBy(int tile) {
        host.findViewById(tile).performClick();
        // Throws a NullPointerException if the click started no activity.
        return shadowOf(host).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheStoredDaysBabyAndOpensTheTiles() {
        home(143);
        assertShowsDay(143, "20 weeks 3 days#baby 137 days born#");
        assertEquals(HealthActivity.class.getName(), startedBy(R.id.ll_postpartum));
        assertEquals(NibpMonitorActivity.class.getName(), startedBy(R.id.ll_blood_pressure));
        assertEquals(OxygenActivity.class.getName(), startedBy(R.id.ll_blood_oxygen));
        assertEquals(WeightActivity.class.getName(), startedBy(R.id.ll_weight));
    }

    @Test
    public void withoutADueDateHomeShowsTheFirstDay() {
        home(0);
        assertShowsDay(1, "0 weeks 1 days#baby 279 days born#");
    }

    /** MainActivity's day buttons move the day; past the due date Home stays on day 280. */
    @Test
    public void theDayButtonsMoveTheDayAndStopAtTheDueDate() {
        HomeFragment home = home(250);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 7);
        home.setCurrentTime(later);
        // From day 250, moving today 7 days later gives day 257, and 280 - 257 = 23 days left.
        assertShowsDay(257, "#baby 23 days born#");
        later.add(Calendar.DAY_OF_MONTH, 40);
        home.setCurrentTime(later);
        // Another 40 days would give day 297, but the fragment holds at day 280 with 0 days left.
        assertShowsDay(280, "#baby 0 days born#");
    }

    /** The tips list shows a preview and, opened, the day's full texts (Chinese devices only). */
    @Test
    @Config(qualifiers = "zh")
    public void tipsOpenToTheDaysTexts() {
        home(100);
        BabyInfo info = ReadBabyInfosUtils.babyInfoList.get(100);
        ExpandableListView list = (ExpandableListView) host.findViewById(R.id.expandable_list);
        // The day has three tip groups; the closed first group previews the first 12 characters of
        // the baby-change text plus an ellipsis.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        assertEquals(info.getBabychange().substring(0, 12) + "...",
                ((TextView) list.getChildAt(0).findViewById(R.id.group_preview)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isGroupExpanded(0));
        // Once group 0 is expanded, list position 1 is its child row, a plain TextView holding the
        // whole text.
        assertEquals(info.getBabychange(), ((TextView) list.getChildAt(1)).getText().toString());
    }
}
