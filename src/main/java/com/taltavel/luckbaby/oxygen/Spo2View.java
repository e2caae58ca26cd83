/*
 * Draws a scrolling line of heart-rate values from a LinkedList of TimeData, placing samples 6
 * pixels apart and mapping each value to a height. onLayout derives the vertical unit and the list
 * capacity from the view size. addBeat appends a sample, dropping the oldest one past that
 * capacity, then posts a redraw. onDraw builds a red stroked line and a white-filled outline of
 * the same points and draws both.
 */
package com.taltavel.luckbaby.oxygen;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Listener;

import java.util.LinkedList;

/**
 * 血氧心率
 *
 */

public class Spo2View extends View {

    private LinkedList<Listener.TimeData> dataList;
    private int maxSize;// 最多能容纳的数据量
    /**
     * The height is divided into 22 units and toValue uses 12 heart-rate steps per unit, so the
     * plotted range is 0 to 264.
     */
    private final int num = 22;
    private float oneHeight;
    private final int wide = 6;// 相邻数据点的横向间距
    private int screenHeight;
    private int screenWidth;
    private Path path;
    private Path path2;
    private Listener.TimeData currData;

    private int XPoint = 0;// 原点的X坐标
    private int YPoint = 0;// 原点的Y坐标
    private int XScale = 8;// X的刻度长度
    private int YScale = 40;// Y的刻度长度
    private int XLength = 380;// X轴的长度
    private int YLength = 240;// Y轴的长度
    private String[] YLabel = new String[YLength / YScale];// Y坐标的标注

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint mPaintWhite = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Spo2View(Context context) {
        this(context, null);
    }

    public Spo2View(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Spo2View(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float width = context.getResources().getDimension(R.dimen.line);
        mPaint.setStrokeWidth(width);
        mPaint.setColor(context.getResources().getColor(R.color.pink_light));
        mPaintWhite.setColor(context.getResources().getColor(R.color.white));
        mPaintWhite.setStrokeWidth(width);

    }

    /**
     * Keeps the caller's list itself, so additions from either side show up here; it must be set
     * before addBeat or clear.
     */
    public void setDataList(LinkedList<Listener.TimeData> dataList) {
        this.dataList = dataList;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            screenHeight = b - t;
            screenWidth = r - l;
            oneHeight = screenHeight / (float) num;
            // A 360-pixel-wide view holds 360 / 6 = 60 samples.
            maxSize = screenWidth / wide;
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        Paint mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(7f);


        Paint paint2 = new Paint();
        paint2.setColor(getResources().getColor(R.color.white));
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);


        path = new Path();
        path2 = new Path();
        // Both paths start at the origin (0, 0), the top-left corner, so the first segment runs
        // from there.
        path.moveTo(XPoint, YPoint);
        path2.moveTo(XPoint, YPoint);
        float startX = 0;
        if (dataList != null) {
            for (int i = 1; i < dataList.size(); i++) {
                int lastX = dataList.get(i - 1).heartRate;
                int cur = dataList.get(i).heartRate;
                startX = (i - 1) * wide;
                float startY = toValue(lastX);
                float stopX = i * wide;
                float stopY = toValue(cur);
                int max = 255;
                int min = 0;
                // A pair is plotted only when both values lie in 0..255; each accepted point uses
                // the previous sample's x with the current sample's y.
                if (lastX >= min && lastX <= max && cur >= min && cur <= max) {
                    path.lineTo(startX, stopY);
                    path2.lineTo(startX, stopY);
                }
            }

            // Closes path2 back up to the top edge at the last x, so the white fill covers the
            // region above the line.
            path2.lineTo(startX, 0);
            canvas.drawPath(path, mPaint);
            canvas.drawPath(path2, paint2);
        }

    }


    private float toValue(int heartRate) {
        // With height 220, oneHeight is 10 and a heart rate of 120 gives 220 - 10 * 120 / 12 = 120
        // pixels from the top; 0 maps to the bottom edge.
        float value = oneHeight * num - oneHeight * heartRate / 12;
        return value;
    }

    public synchronized void addBeat(Listener.TimeData currData) {
        this.currData = currData;
        // Before layout maxSize is 0, so every call removes the head first and the list holds just
        // the newest sample. Synchronized with onDraw so the list does not change during a draw.
        if (dataList.size() >= maxSize) {
            dataList.pollFirst();
        }
        dataList.add(currData);
        postInvalidate();
    }

    public void clear() {
        // invalidate, unlike postInvalidate, must be called on the UI thread.
        dataList.clear();
        invalidate();
    }


}
