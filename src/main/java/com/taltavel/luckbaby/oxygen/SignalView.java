/*
 * Draws a vertical stack of left-aligned bars that narrow from top to bottom and shows a level by
 * filling the bottom currentSignal bars. Bar geometry is rebuilt from the view's current size on
 * every onDraw by intBars. One of two draw methods is then picked by barsType: outline the empty
 * upper bars, or leave them blank. The fill colour follows currentSignal through a set of pink
 * colour resources, falling back to barsColor, and setCurrentSignal clamps the level to signalMax
 * and posts a redraw.
 */
package com.taltavel.luckbaby.oxygen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.utils.LogUtils;

import java.util.ArrayList;

public class SignalView extends View{
    public static final int BARS_TYPE_SHOW_EMPTY = 0;  //显示空Bars的样式
    public static final int BARS_TYPE_HIDE_EMPTY = 1;  //隐藏空Bars的样式
    /**
     * Highest valid barsType; larger values are reset to BARS_TYPE_SHOW_EMPTY.
     */
    public static final int BARS_TYPE_NUM = 1;

    private float mViewWidth = 0;   //View的宽度
    private float mViewHight = 0;   //View的高度

    private int signalMax = 6;    //控件最大的Bar的数量
    private int currentSignal = 4;   //控件当前阴影Bar的数量

    private float barHight = 0;   //每个Bar在View中的高度
    private float barOff = 0;     //每个Bar在View中每行的偏移量
    private float barWidthMax = 0;     //View中信号条的最大宽度
    private float barWidthMin = 0;     //View中信号条的最小宽度
    private float barWidthStair = 0;  //相邻信号条宽度的梯度

    private float stepRate = 0.2f;  //信号条底部的比例
    private float signalBarRate = 0.8f;  //每个信号波形Bar的填充比例

    private int barsColor = 0xffff0000;  //画笔的颜色

    private int barsType = 0;   //切换Bars显示的样式，0：空显示阴影背景   1：空不显示阴影背景

    ArrayList<RectF> signalBars = null;

    Paint mPaint = new Paint();

    public SignalView(Context context) {
        super(context);
    }

    public SignalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int bgId =0;

        // Attributes are read by position 0..6 in the SignalView styleable array, so their
        // declared order must match these indexes.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SignalView);

        //设置控件的最大信号格
        int sm = typedArray.getInteger(0, 10);
        signalMax = sm;

        //设置控件的初始信号格
        int cs = typedArray.getInteger(1, 0);
        // A level above the maximum falls back to 0, not to the maximum; negative values pass
        // unchanged.
        if(cs<=signalMax){
            currentSignal = cs;
        }else{
            currentSignal = 0;
        }

        //设置信号格X轴方向的宽度比例
        float sr = typedArray.getFloat(2, 1.0f);
        // Ratios above 1 are cut to 1. With stepRate 1, the narrowest bar equals the widest; with
        // signalBarRate 1, bars fill their slots with no gap.
        if(sr<=1.0f){
            stepRate = sr;
        }else{
            stepRate = 1f;
        }

        //设置信号格的填充比例
        float sbr = typedArray.getFloat(3, 1.0f);
        if(sbr<=1.0f){
            signalBarRate = sbr;
        }else{
            signalBarRate = 1f;
        }

        //设置信号格的显示样式
        int bt = typedArray.getInteger(4, 0);
        if(bt<=BARS_TYPE_NUM){
            barsType = bt;
        }else{
            barsType = 0;
        }

        //设置画笔的颜色
        bgId = typedArray.getResourceId(5, 0);
        // A colour resource id wins; otherwise the attribute is read as a literal colour,
        // defaulting to the white colour resource.
        if(bgId>0){
            barsColor = typedArray.getResources().getColor(bgId);
        }else{
            barsColor = typedArray.getColor(5, getResources().getColor(R.color.white));
        }

        //设置控件的背景
        bgId = typedArray.getResourceId(6,0);
        if(bgId>0){
            setBackground(getResources().getDrawable(bgId));
        }else{
            setBackgroundColor(Color.TRANSPARENT);
        }

        typedArray.recycle();   //使用完TypedArray之后进行recycle，释放它所持有的资源
    }

    public SignalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        intBars();
        mPaint.setAntiAlias(true);
        mPaint.setColor(barsColor);
        LogUtils.e("TAG","currentSignal= "+currentSignal);
        // Levels 1 to 8 each select a pink resource, with 7 and 8 sharing one; level 0 or anything
        // above 8 keeps barsColor.
        if (currentSignal == 1) {
            mPaint.setColor(getResources().getColor(R.color.pink_light1));
        } else if (currentSignal == 2) {
            mPaint.setColor(getResources().getColor(R.color.pink_light2));
        } else if (currentSignal == 3) {
            mPaint.setColor(getResources().getColor(R.color.pink_light3));
        } else if (currentSignal == 4) {
            mPaint.setColor(getResources().getColor(R.color.pink_light4));
        } else if (currentSignal == 5) {
            mPaint.setColor(getResources().getColor(R.color.pink_light5));
        } else if (currentSignal == 6) {
            mPaint.setColor(getResources().getColor(R.color.pink_light6));
        } else if (currentSignal == 7) {
            mPaint.setColor(getResources().getColor(R.color.pink_light7));
        } else if(currentSignal == 8) {
            mPaint.setColor(getResources().getColor(R.color.pink_light7));
        }

        switch(barsType){
            case BARS_TYPE_SHOW_EMPTY:
                drawBarsShowEmpty(canvas);
                break;

            case BARS_TYPE_HIDE_EMPTY:
                drawBarsHideEmpty(canvas);
                break;

            default:
                break;
        }
    }


    /**
     * Take height 120, width 100, signalMax 6, signalBarRate 0.8 and stepRate 0.2. That gives slot
     * 20, barHight 16, gap 4, minimum width 20 and stair (100 - 20) / 6 ≈ 13.33, so bar i spans y
     * 20i to 20i + 16 and widths run 100, 86.7, 73.3, 60, 46.7, 33.3.
     */
    private void intBars(){
        mViewWidth = getWidth();
        mViewHight = getHeight();

        // Returns only when both sizes are non-positive; signalBars then keeps its previous value,
        // which is null on the first draw.
        if ((mViewWidth<=0)&&(mViewHight<=0)){
            return;
        }

        if(signalMax>=0){
            //高度及偏移量
            float hight = mViewHight/signalMax;
            barHight = signalBarRate*hight;
            barOff = hight-barHight;
            //宽度
            barWidthMax = mViewWidth;
            barWidthMin = barWidthMax*stepRate;
            barWidthStair = (barWidthMax-barWidthMin)/signalMax;


            signalBars = new ArrayList<RectF>();

            //从上到下依次生成信号格区域
            for(int index=0;index<signalMax;index++){
                // Index 0 is the top bar and each lower bar is one stair narrower, so the bottom
                // bar is still one stair wider than barWidthMin.
                RectF mRectF = new RectF(0,index*(barHight+barOff),barWidthMax-barWidthStair*index,index*(barHight+barOff)+barHight);
                signalBars.add(mRectF);

            }

        }
    }


    /**
     * With signalMax 6 and currentSignal 4, bars 0 and 1 are outlined and bars 2 to 5 filled;
     * index carries over from the first loop into the second.
     */
    private void drawBarsShowEmpty(Canvas canvas){
        int index = 0;

        mPaint.setStyle(Paint.Style.STROKE);
        for(index = 0; index < signalMax-currentSignal;index++){
            canvas.drawRect(signalBars.get(index),mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        for(;index<signalMax;index++){
            canvas.drawRect(signalBars.get(index),mPaint);
        }
    }

    private void drawBarsHideEmpty(Canvas canvas){
        mPaint.setStyle(Paint.Style.FILL);
        // Only the bottom currentSignal bars are drawn; signalMax - currentSignal is the index of
        // the first filled bar.
        for(int index = signalMax-currentSignal; index < signalMax;index++){
            canvas.drawRect(signalBars.get(index),mPaint);
        }
    }

    public void flushView(){
        // postInvalidate may be called from a non-UI thread.
        postInvalidate();
    }


    public int getSignalMax() {
        return signalMax;
    }

    public void setSignalMax(int signalMax) {
        // Keeps signalMax at least currentSignal so the draw loops never start at a negative
        // index; no redraw is posted.
        if(signalMax>=currentSignal){
            this.signalMax = signalMax;
        }else {
            this.signalMax = currentSignal;
        }

    }

    public int getCurrentSignal() {
        return currentSignal;
    }

    public void setCurrentSignal(int currentSignal) {
        // Clamped to signalMax, then redrawn through postInvalidate, so it can be called from any
        // thread.
        if(currentSignal<=signalMax){
            this.currentSignal = currentSignal;
        }else {
            this.currentSignal = signalMax;
        }
        postInvalidate();   //重画
    }

    public float getRateX() {
        return stepRate;
    }

    public void setRateX(float stepRate) {
        // Not clamped, unlike the XML path; the new ratio takes effect the next time onDraw calls
        // intBars.
        this.stepRate = stepRate;
    }

    public float getRateY() {
        return signalBarRate;
    }

    public void setRateY(float barRate) {
        this.signalBarRate = barRate;
    }

    public int getBarsType() {
        return barsType;
    }

    public void setBarsType(int type) {
        if(type<=BARS_TYPE_NUM){
            this.barsType = type;
        }else {
            this.barsType = 0;
        }
    }

    public int getPainColor() {
        return barsColor;
    }

    public void setPainColor(int painColor) {
        this.barsColor = painColor;
    }
}
