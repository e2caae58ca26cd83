/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which is not served: only the
 * members the blood pressure charts call. A y axis: the range is axis min/max when set, else from the data plus spaceTop percent.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum YAxisLabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    private float spaceTop = 10f;

    public void setSpaceTop(float percent) {
        spaceTop = percent;
    }

    public void setDrawZeroLine(boolean enabled) {
    }

    public void setPosition(YAxisLabelPosition position) {
    }

    /** The lowest value shown. */
    public float getAxisMinimum(float dataMin) {
        return axisMin != null ? axisMin : Math.min(0f, dataMin);
    }

    /** The highest value shown. */
    public float getAxisMaximum(float dataMax) {
        return axisMax != null ? axisMax : dataMax * (1 + spaceTop / 100f);
    }
}
