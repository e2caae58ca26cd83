/*
 * Parses the gestation.xml asset with ReadBabyInfosUtils.getPersons and checks it. There must be
 * 281 entries, days 0 to 280 in order, each with non-empty baby and mother text and a weight that
 * never falls.
 */
package com.taltavel.luckbaby.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.taltavel.luckbaby.bean.BabyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadBabyInfosUtilsTest {

    /** Home indexes the list by the gestational day, 1..280, so entry i must be day i. */
    @Test
    public void gestationAssetHasOneEntryPerDayIndexedByDay() throws Exception {
        List<BabyInfo> list = ReadBabyInfosUtils.getPersons(
                RuntimeEnvironment.getApplication().getAssets().open("gestation.xml"));
        // Day 0 through day 280 make 281 entries.
        assertEquals(281, list.size());
        int lastWeight = -1;
        for (int i = 0; i < list.size(); i++) {
            BabyInfo info = list.get(i);
            assertEquals(i, info.getDay());
            assertFalse(info.getBabychange().isEmpty());
            assertFalse(info.getMotherchange().isEmpty());
            int weight = Integer.parseInt(info.getWeight());
            // Equal weights on consecutive days pass; only a drop fails.
            assertFalse("weight falls at day " + i, weight < lastWeight);
            lastWeight = weight;
        }
        assertEquals("512", list.get(280).getHigh());
    }
}
