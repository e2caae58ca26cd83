/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which is not served: only the
 * members the blood pressure charts call. Each bar data set as bars of the data's bar width,
 * with the value text above each bar.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends BarLineChartBase<BarData> {
    private boolean fitBars = false;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With fitBars, half a bar more on each side so the outer bars show whole. */
    @Override
    protected float xPadding() {
        return fitBars && data != null ? data.getBarWidth() / 2 : 0f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float half = data.getBarWidth() / 2;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            IBarDataSet set = data.getDataSets().get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float top = toPixelY(Math.max(e.getY(), 0)), bottom = toPixelY(Math.min(e.getY(), 0));
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor());
                canvas.drawRect(toPixelX(e.getX() - half), top, toPixelX(e.getX() + half), bottom, paint);
                drawValueText(canvas, set, s, e, toPixelX(e.getX()), top - 3 * density);
            }
        }
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
        notifyDataSetChanged();
    }

    public void setDrawValueAboveBar(boolean enabled) {
    }

    public void setDrawBarShadow(boolean enabled) {
    }

    public void setExtraBottomOffset(float offset) {
        extraBottomOffset = offset;
    }
}
