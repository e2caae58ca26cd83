/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which is not served: only the
 * members the blood pressure charts call. A chart with an x axis at the bottom and a left y axis. It
 * keeps the data and draws it plainly: y labels and grid, x labels through the axis formatter at
 * each granularity step, the series (drawn by the subclass) with their values through the data
 * sets' formatters. At most visibleXRangeMaximum x units show at a time; a horizontal drag
 * scrolls. No zoom, no animation.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Keeps one chart data object and works out its x and y ranges in notifyDataSetChanged. It maps
 * values to pixels inside the content rectangle laid out in onDraw, and a horizontal drag shifts
 * the lowest visible x. Subclasses draw their series through drawData.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet>> extends View {
    protected T data;
    private String noDataText = "No chart data available.";
    private final XAxis xAxis = new XAxis();
    /**
     * The right axis is kept but never drawn here and never used for the range, unlike the
     * library, which draws it by default.
     */
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private boolean touchEnabled = true, dragEnabled = true;
    private float visibleXRange = Float.MAX_VALUE, lowestVisibleX, lastTouchX;
    protected float extraBottomOffset;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final RectF content = new RectF();
    protected final float density;
    protected float xMin, xMax, yMin, yMax;

    public BarLineChartBase(Context context) {
        this(context, null);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    /** Drawn by the subclass inside the content rectangle. */
    protected abstract void drawData(Canvas canvas);

    /** Room left of the lowest and right of the highest x. */
    protected float xPadding() {
        return 0f;
    }

    public void setData(T data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public T getData() {
        return data;
    }

    public void clear() {
        data = null;
        invalidate();
    }

    /** Works out the x and y ranges again from the data. */
    public void notifyDataSetChanged() {
        if (data == null) {
            return;
        }
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        float dataMax = 0f, dataMin = 0f;
        for (IDataSet set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                dataMax = Math.max(dataMax, e.getY());
                dataMin = Math.min(dataMin, e.getY());
            }
        }
        if (xMin > xMax) {
            xMin = xMax = 0f;
        }
        float pad = Math.max(xPadding(), xMin == xMax ? 0.5f : 0f);
        xMin -= pad;
        xMax += pad;
        yMin = axisLeft.getAxisMinimum(dataMin);
        yMax = axisLeft.getAxisMaximum(dataMax);
        if (yMax <= yMin) {
            yMax = yMin + 1f;
        }
        moveViewToX(lowestVisibleX);
    }

    public void setVisibleXRangeMaximum(float range) {
        visibleXRange = range;
        moveViewToX(lowestVisibleX);
    }

    /** Scrolls so the window starts at xValue, as far as the data reaches. */
    public void moveViewToX(float xValue) {
        lowestVisibleX = Math.max(xMin, Math.min(xValue, xMax - visibleRange()));
        invalidate();
    }

    public float getHighestVisibleX() {
        return lowestVisibleX + visibleRange();
    }

    private float visibleRange() {
        return Math.min(visibleXRange, xMax - xMin);
    }

    /** 0.3 x units are kept free at each side, so the outer points and their texts show. */
    protected float toPixelX(float x) {
        return content.left + (x - lowestVisibleX + 0.3f) / (visibleRange() + 0.6f) * content.width();
    }

    protected float toPixelY(float y) {
        return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setTextSize(10 * density);
        paint.setStyle(Paint.Style.FILL);
        if (data == null) {
            paint.setColor(0xFF888888);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float textHeight = paint.getFontSpacing();
        content.set(paint.measureText(String.valueOf((int) yMax)) + 8 * density, textHeight,
                getWidth() - 8 * density, getHeight() - 2 * textHeight - extraBottomOffset * density);
        int steps = 5;
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i <= steps; i++) {
            float value = yMin + (yMax - yMin) * i / steps;
            float y = toPixelY(value);
            paint.setColor(axisLeft.getTextColor());
            canvas.drawText(format(value), content.left - 4 * density, y + textHeight / 3, paint);
            paint.setColor(0xFFDDDDDD);
            canvas.drawLine(content.left, y, content.right, y, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        float step = Math.max(xAxis.getGranularity(), 1e-3f);
        for (float x = (float) Math.ceil(lowestVisibleX / step) * step; x <= getHighestVisibleX(); x += step) {
            String label = xAxis.getValueFormatter() == null ? format(x) : xAxis.getValueFormatter().getFormattedValue(x, xAxis);
            if (label != null) {
                paint.setColor(xAxis.getTextColor());
                canvas.drawText(label, toPixelX(x), content.bottom + textHeight * 1.2f, paint);
            }
        }
        paint.setColor(0xFF888888);
        canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        canvas.save();
        canvas.clipRect(content.left, 0, content.right, getHeight());
        drawData(canvas);
        canvas.restore();
    }

    /** The text of a value of set number index at an entry, through the set's formatter. */
    public String getValueText(IDataSet set, int index, Entry e) {
        return set.getValueFormatter() == null ? format(e.getY())
                : set.getValueFormatter().getFormattedValue(e.getY(), e, index, viewPortHandler);
    }

    protected void drawValueText(Canvas canvas, IDataSet set, int index, Entry e, float x, float y) {
        if (set.isDrawValuesEnabled()) {
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(set.getValueTextSize() * density);
            paint.setColor(0xFF444444);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getValueText(set, index, e), x, y, paint);
        }
    }

    private static String format(float value) {
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || !dragEnabled || data == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            moveViewToX(lowestVisibleX - (event.getX() - lastTouchX) / content.width() * (visibleRange() + 0.6f));
        }
        lastTouchX = event.getX();
        return true;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    /**
     * Ignored, so no description is drawn, unlike the library.
     */
    public void setDescription(Description description) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /**
     * This and the zoom and drag-offset setters below do nothing here. The library lets the user
     * pinch and double-tap to zoom.
     */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleMinima(float scaleX, float scaleY) {
    }

    public void setDragOffsetX(float offset) {
    }

    /**
     * Only redraws, while the library animates the data in over the given durations.
     */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /**
     * The legend is kept but never drawn here, unlike the library.
     */
    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }
}
