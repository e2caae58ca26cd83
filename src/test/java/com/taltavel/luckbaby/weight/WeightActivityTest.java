/*
 * Opens WeightActivity and checks that its back view is shown and that clicking it finishes the
 * activity.
 */
package com.taltavel.luckbaby.weight;

import static org.junit.Assert.assertTrue;

import com.taltavel.luckbaby.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeightActivityTest {

    @Test
    public void opensAndBackCloses() {
        WeightActivity activity = Robolectric.buildActivity(WeightActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.back).isShown());
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
