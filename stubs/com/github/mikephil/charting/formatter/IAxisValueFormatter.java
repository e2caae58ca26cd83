/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which is not served: only the
 * members the blood pressure charts call. An axis label for a position, null for none.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {
    String getFormattedValue(float value, AxisBase axis);
}
