/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which is not served: only the
 * members the blood pressure charts call. Base of the chart's parts.
 */
package com.github.mikephil.charting.components;

public abstract class ComponentBase {
    protected int textColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }
}
