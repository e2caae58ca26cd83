/*
 * These tests check Pregnant's week-and-day arithmetic from a stored due date. They also check the
 * clamped day index, from 1 to 280, and that clear() removes the due date, the saved login
 * properties and the "pid" value. Each test builds Pregnant objects on the Robolectric application
 * context, so whatever save() writes is seen by a new instance.
 */
package com.taltavel.luckbaby.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PregnantTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Calendar daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    @Test
    public void weekAndDayComeFromTheDueDateAndSurviveReload() {
        Pregnant pregnant = new Pregnant(context);
        // A due date 280 − 143 = 137 days ahead puts today at day 143 of 280, which is week 20,
        // day 3.
        Calendar due = daysFromToday(280 - (20 * 7 + 3));
        pregnant.setDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        pregnant.save();

        // A fresh instance reads the due date back, which shows that save() persisted it.
        Pregnant reloaded = new Pregnant(context);
        assertArrayEquals(new int[]{20, 3}, Pregnant.getTime(reloaded.getCalendar(), Calendar.getInstance()));
        assertEquals(143, reloaded.getTimeInt());
        // Doubled spaces and padding are removed, so only the wording is compared.
        assertEquals("20 weeks 3 days", reloaded.getTimeStr().replace("  ", " ").trim());
        assertEquals(Pregnant.getStringValue(context, "birthDay", null),
                new java.text.SimpleDateFormat("yyyy-MM-dd").format(due.getTime()));
    }

    @Test
    public void dayIndexStaysInsideThePregnancy() {
        Pregnant none = new Pregnant(context);
        // With no due date set, the index is the lowest value, 1, shown as week 0, day 1.
        assertEquals(1, none.getTimeInt());
        assertArrayEquals(new int[]{0, 1}, Pregnant.getTime(none.getCalendar(), Calendar.getInstance()));

        // Calendar months start at 0, so this is 1 January 2000, long past. The index is capped at
        // 280.
        none.setDate(2000, 0, 1);
        assertEquals(280, none.getTimeInt());
        Calendar yearBefore = Calendar.getInstance();
        yearBefore.set(1999, 0, 1);
        // Against a day a year before that due date, the index falls below the pregnancy and is
        // held at 1.
        assertEquals(1, none.getTimeInt(yearBefore));
    }

    @Test
    public void clearForgetsDueDateAndLogin() {
        Pregnant pregnant = new Pregnant(context);
        pregnant.saveProUserInfo(context, "13800000000", "secret");
        assertEquals("secret", pregnant.getProObject(context).getProperty("password"));
        pregnant.setDate(2000, 0, 1);
        pregnant.save();
        Pregnant.putStringValue(context, "pid", "doc01");

        pregnant.clear();

        assertNull(pregnant.getProObject(context));
        assertNull(Pregnant.getStringValue(context, "pid", null));
        // A new instance finds no due date after clear(), so it is back at the default index of 1.
        assertEquals(1, new Pregnant(context).getTimeInt());
    }
}
