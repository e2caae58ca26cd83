/*
 * Draws a horizontal progress bar with four parts: a full-width background track, a colored
 * segment up to the current value, a circle at that point, and the value's number centered in the
 * circle. onMeasure derives the stroke width, the track ends and the pixels per step from the view
 * size, then builds the circle's Point. onDraw only reads those fields. setProgress clamps the
 * value, moves the circle, tells the listener and asks for a redraw.
 */
package com.taltavel.luckbaby.health;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.taltavel.luckbaby.R;

public class LineProgress extends View {

    private Context mContext;

    private Paint drawPaint, textPaint;

    private int bgColor,progressColor;

    /**
     * Max is the top of the progress range, 100 unless the styled attribute overrides it;
     * setProgress keeps currentProgress within 0..Max.
     */
    private int Max = 100,currentProgress;

    //线条宽度
    private float strokeWidth;

    //线条基准线的Y坐标
    private float positionY;

    //线条的起止坐标
    private float startPositionX,endPositionX,progressUnit;

    private float textSize;

    private int pointColor;

    //切点坐标和半径
    private Point progressPoint;

    private LineProgressChangeListener mListener;

    public LineProgress(Context context) {
        super(context);

        init(context,null);
    }

    public LineProgress(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs){
        mContext = context;

        drawPaint = new Paint();

        textPaint = new Paint();

        drawPaint.setAntiAlias(true);

        textPaint.setAntiAlias(true);

        drawPaint.setStyle(Paint.Style.FILL);

        textPaint.setStyle(Paint.Style.FILL);

        drawPaint.setStrokeCap(Paint.Cap.ROUND);

        // Without attributes the three colors and the text size keep their default of 0, and Max
        // stays 100.
        if(attrs != null) {
            // Attributes are read by index from the MyArcProgress styleable, so these indices must
            // follow the order of its attribute entries.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyArcProgress);

            bgColor = a.getColor(1, 0x11000000);

            progressColor = a.getColor(2, getResources().getColor(R.color.pink));

            pointColor = a.getColor(5, -1);

            Max = a.getInteger(4, 100);

            textSize = a.getDimension(3, 28);

            a.recycle();
        }

        textPaint.setTextSize(textSize);

        drawPaint.setColor(bgColor);

        textPaint.setColor(getResources().getColor(R.color.white));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

        //获取设备的密度 - 用来适配不同分辨率的手机
        float scale = mContext.getResources().getDisplayMetrics().density;

        // The stroke is 8 dp in pixels plus 0.5, then capped at half the view height; at density 2
        // that is 16.5 px, and a view 20 px high caps it at 10.
        strokeWidth = 8 * scale + 0.5f;

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if(strokeWidth > height/2){
            strokeWidth = height/2;
        }

        drawPaint.setStrokeWidth(strokeWidth);

        //确定线条的起点和终点坐标
        positionY =  height/2;

        // Leaving two stroke widths at each end keeps the circle, whose radius equals the stroke
        // width, inside the view at 0 and at Max.
        startPositionX = strokeWidth*2;

        endPositionX = width - strokeWidth*2;


        // Pixels per progress step: with stroke 10, width 220 and Max 100 the track runs from 20
        // to 200, so each step is 1.8 px and progress 50 puts the circle at x 110.
        progressUnit = ((endPositionX - startPositionX)/Max);

        // Rebuilt on every measure from currentProgress, so a value set before layout is placed
        // correctly once the size is known; the radius works out to the stroke width.
        progressPoint = new Point(startPositionX+currentProgress*progressUnit,positionY,(strokeWidth*4)/4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();

        drawPaint.setColor(bgColor);

        canvas.drawLine(startPositionX, positionY, endPositionX, positionY, drawPaint);

        // At zero the colored segment is skipped, leaving only the track and the circle at the
        // start.
        if(currentProgress > 0){
            drawPaint.setColor(progressColor);

            canvas.drawLine(startPositionX, positionY, progressPoint.getX(), positionY, drawPaint);
        }

        drawPaint.setColor(pointColor);

        canvas.drawCircle(progressPoint.getX(),progressPoint.getY(),progressPoint.getRadius(),drawPaint);

        //设置偏移量 - 让字体居中
        float offY=((textPaint.descent()-textPaint.ascent())/2)-textPaint.descent();

        // With center alignment and the baseline shifted down by offY, the number sits centered on
        // the circle both across and up and down.
        textPaint.setTextAlign(Paint.Align.CENTER);

        textPaint.setColor(getResources().getColor(R.color.white));

        canvas.drawText(currentProgress+"", progressPoint.getX(), progressPoint.getY()+offY,textPaint);

        textPaint.setColor(getResources().getColor(R.color.gray));
    }

    /**
     * Clamps to 0..Max, so with the default Max 150 becomes 100 and -5 becomes 0, then moves the
     * circle and notifies the listener with the clamped value even when it did not change.
     */
    public void setProgress(int progress){

        //将当前进度限制在0到最大进度之间
        if(progress > Max){
            currentProgress = Max;
        }else{
            if(progress < 0){
                currentProgress = 0;
            }else{
                currentProgress = progress;
            }
        }

        // Before the first measure there is no Point yet, so this one is built from fields that
        // are still 0 (radius two thirds of a zero stroke), and onMeasure later replaces it.
        if(progressPoint == null){
            progressPoint = new Point(startPositionX+currentProgress*progressUnit,positionY,strokeWidth*2f/3f);
        }else{
            progressPoint.setX(startPositionX+currentProgress*progressUnit);
            progressPoint.setY(positionY);
        }

        if (mListener != null) {
            mListener.onLineProgressChange(currentProgress);
        }

        // invalidate schedules onDraw and has to be called on the UI thread.
        invalidate();
    }

    public void setLineProgressChangeListener(LineProgressChangeListener listener){
        mListener = listener;
    }

}
