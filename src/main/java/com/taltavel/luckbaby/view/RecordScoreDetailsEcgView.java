/*
 * Draws a horizontally scrollable, pinch-zoomable replay chart from an array of Listener.TimeData
 * samples, with an FHR panel above an optional toco panel. The chart overlays FHR1, an optional
 * offset FHR2, toco and afm curves, event marks, and the baseline and acceleration, deceleration
 * and toco labels from a ScoreResultData. setDatas stores the samples and requests layout.
 * onLayout then derives all pixel geometry from the view height and a fixed nine-cell width.
 * onDraw reads that geometry, so nothing is plotted correctly before the first layout pass. Scroll
 * offset and playback time are converted at 500 ms per sample, in both directions, through the
 * current sample width.
 */
package com.taltavel.luckbaby.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.ScoreResultData;
import com.taltavel.luckbaby.utils.DensityUtil;

import java.math.BigDecimal;

/** 
 * 回放图形界面界面
*/
public class RecordScoreDetailsEcgView extends View {

    private float oneHeight;// 一格高度
    /**
     * Set to screenWidth / maxSize in onLayout, then halved or doubled by pinch zoom. It is also
     * the divisor that converts a scroll offset into playback time, so zoom changes the time under
     * a given offset.
     */
    private float wide = 2f;// 每个数据点的宽度
    private Bitmap flagBmp;
    private Bitmap beatZdbmp;
    private Bitmap tocoResetBmp;
    private Paint tocoPaint;
    private Paint areaPaint;
    private Paint accPaint;
    private Paint decPaint;

    private final float hNum = 17;// 屏幕高度含17格
    private int wNum = 9;
    /**
     * Two adjacent samples further apart than this many bpm are not joined by a segment; only the
     * later point is drawn.
     */
    private final int breakValue = 30;// 断开差值
    private final int fhrMax = 210;// fhr最大值
    private final int fhrMin = 50;// fhr最小值

    private final int fhrMax1 = 240;// 另一界面样式fhr最大值
    private final int fhrMin1 = 30;// 另一界面样式fhr最小值

    private final int tocoMax = 100;// 子宫收缩最大值
    private final int tocoMin = 0;// 子宫收缩最小值

    private Paint mAfmPaint;// 胎动画笔
    private Paint mBoldPaint;// 粗线画笔
    private Paint mBoldPaintV;// 粗线画笔
    private Paint mBoldPaint1;// 细线画笔
    private Paint mThinPaint;// 细线画笔
    private Paint mVerticalLinePaint;// 竖线画笔
    private Paint mFhr1Paint;// 心率1画笔
    private Paint mFhr2Paint;// 心率2画笔
    private Paint mTocoPaint;// 宫缩画笔
    private Paint timePaint;
    private Context context;

    private float fhrTop;// FHR区域Top
    private float fhrBottom;// FHR区域Bottom
    private float fhrVer;// FHR区域每单位高度

    private float tocoTop;// TOCO区域Top
    private float tocoBottom;// TOCO区域Bottom
    private float tocoVer;// TOCO区域每单位高度

    private int screenWidth;
    private int screenHeight;
    /**
     * Base cell width in pixels. onLayout fixes screenWidth at nine of these cells and each grid
     * column at three.
     */
    private int oneWidth = DensityUtil.dip2px(52f);// 每格的宽度
    /**
     * Upper clamp for the scroll X offset. It is (samples - 1) * wide, recomputed in onLayout and
     * after each zoom step.
     */
    private int lineWidth;// 可滚动的最大宽度
    private Listener.TimeData[] datas;
    /**
     * Samples that span screenWidth at default zoom. At 500 ms per sample, 360 samples cover 180
     * s, so one screen shows three minutes.
     */
    private int maxSize = 360;
    private float oldDist = 1f;
    /**
     * Moves between NONE, ZOOM, ZOOM_FINISH and SCROLL inside dispatchTouchEvent only.
     */
    private int mode = NONE;// 模式
    /**
     * X position of the last touch that was applied. Drag distance is measured from this value,
     * and it is updated only when a scroll step is applied.
     */
    private int last = 0;// 上次触摸的x坐标
    private static final int NONE = 0;
    private static final int ZOOM = 1;//拉伸
    private static final int ZOOM_FINISH = 2;//拉伸完毕
    private static final int SCROLL = 3;//滚动

    /**
     * Set by setDatas so that onLayout recomputes geometry even when the view bounds have not
     * changed.
     */
    private boolean reloadData = false;// 是否重新加载数据

    /**
     * Both flags are cleared before each zoom step and pick the tip text shown once a clamp is
     * hit.
     */
    private boolean isToastMin;// 是否是最小值
    private boolean isToastMax;// 是否是最大值

    private int widthPixels;

    /**
     * Grid column width. It is fixed at three cells and does not change with zoom, so the grid
     * stays put while the curves rescale.
     */
    private float stepWidth;//网格竖线间距
    /**
     * Starts at three cells, which at default zoom is 120 samples or one minute per label. Zoom
     * halves or doubles it together with wide, so each label keeps marking one minute.
     */
    private float stepWidth1;//时间刻度间距


    //显示屏幕设置
    private int circleZize = 0;
    /**
     * Holds the "config" preferences; the fields below are read from it once, in init.
     */
    private SharedPreferences sp = null;
    /**
     * Value 0 gives an FHR scale of 50–210 bpm; any other value gives 30–240 bpm. The value also
     * changes the grid lines and the mark positions.
     */
    private int interfaceSettings = 0;//界面样式
    private int single_double = 0;//是否是单双信标
    /**
     * Value 0, 1 or 2 draws FHR2 at 0, 20 or 30 bpm below its true value and shifts its accepted
     * range up to match.
     */
    private int curve_interval = 0;//第二条心率曲线的上抬间隔
    private int toco_curve = 0;//是否是宫缩曲线显示
    private int afm_curve = 0;//是否显示胎动曲线

    /**
     * Three-argument constructor. The other two constructors delegate here.
     */
    public RecordScoreDetailsEcgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }


    /**
     * Demo 数据
     */
    private Listener.TimeData[] demoData = null;

    /**
     * Builds one all-zero sample that setDatas uses when it is given null. With a single sample
     * the curve loop in onDraw has no pair to join, so only the grid is drawn.
     */
    private void initDemoData() {
        demoData = new Listener.TimeData[1];
        demoData[0] = new Listener.TimeData();
        demoData[0].heartRate = 0;// 心率1
        demoData[0].tocoWave = 0;// 宫缩
        demoData[0].status1 = 0;
        demoData[0].status2 = 0;
        demoData[0].beatZd = 0;
    }


    /* (non-Javadoc)
     * @see android.view.View#View(android.content.Context,android.util.AttributeSet)
     */
    public RecordScoreDetailsEcgView(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor, then runs init again, which rebuilds the
        // paints and re-reads the preferences.
        this(context, attrs, 0);
        this.context = context;
        init();
    }

    /* (non-Javadoc)
     * @see android.view.View#View(android.content.Context)
     */
    public RecordScoreDetailsEcgView(Context context) {
        // Delegates with null attributes and style 0, then runs init again as the two-argument
        // form does.
        this(context, null, 0);
        this.context = context;
        init();
    }

    /**
     * 初始化画笔、图片和配置
     */
    private void init() {
        initDemoData();
        // Dimension resource shared by the curve strokes; the baseline stroke adds 0.5 px to it.
        float width = getResources().getDimension(R.dimen.line_width);
        mAfmPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mAfmPaint.setColor(Color.GREEN);
        mAfmPaint.setStrokeWidth(width);

        mBoldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoldPaint.setColor(getResources().getColor(R.color.pink));//设置画笔粉色

        mBoldPaintV = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoldPaintV.setColor(getResources().getColor(R.color.pink));//设置画笔粉色

        mBoldPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoldPaint1.setColor(getResources().getColor(R.color.text_gray));//设置画笔灰色

        mThinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThinPaint.setColor(getResources().getColor(R.color.text_gray));

        mVerticalLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mVerticalLinePaint.setStrokeWidth(0.3f);
        mVerticalLinePaint.setColor(getResources().getColor(R.color.black_light));

        // Dashed pattern: 8 px drawn, then 6 px gap, starting at phase 0.
        mVerticalLinePaint.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
        mFhr1Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mFhr1Paint.setColor(getResources().getColor(R.color.black));
        mFhr1Paint.setStrokeWidth(width);

        mFhr2Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mFhr2Paint.setColor(context.getResources().getColor(R.color.fhr2_line));
        mFhr2Paint.setStrokeWidth(width);

        mTocoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mTocoPaint.setColor(context.getResources().getColor(R.color.toco_line));
        mTocoPaint.setStrokeWidth(width);
        // Mark bitmaps are decoded once here and drawn unscaled, with their top-left corner at the
        // mark position.
        flagBmp = BitmapFactory.decodeResource(getResources(), R.drawable.flag_point);
        beatZdbmp = BitmapFactory.decodeResource(getResources(), R.drawable.beat_zd);
        tocoResetBmp = BitmapFactory.decodeResource(getResources(), R.drawable.toco_reset_mark);

        areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        areaPaint.setColor(getResources().getColor(R.color.mistyrose));

        // baselinePaint is declared further down, next to onDraw. It draws both the score baseline
        // and the left edge line.
        baselinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        baselinePaint.setColor(getResources().getColor(R.color.line_blue));
        baselinePaint.setStrokeWidth(width + 0.5f);

        accPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accPaint.setColor(getResources().getColor(R.color.toco_line));

        decPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        decPaint.setColor(getResources().getColor(R.color.red));

        tocoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tocoPaint.setColor(getResources().getColor(R.color.toco_color));


        // 获取分辨率宽度
        DisplayMetrics dm = getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;

        timePaint = new Paint();
        // Displays narrower than 800 px get smaller time text, thinner grid strokes and node
        // circles of radius 2 instead of 4.
        if (widthPixels < 800) {
            timePaint.setTextSize(18);
            mBoldPaint.setStrokeWidth(0.4f);
            mBoldPaint1.setStrokeWidth(0.5f);
            mThinPaint.setStrokeWidth(0.3f);
            mBoldPaintV.setStrokeWidth(0.8f);
            circleZize = 2;
        } else {
            timePaint.setTextSize(28);
            mBoldPaint.setStrokeWidth(0.8f);
            mBoldPaint1.setStrokeWidth(0.8f);
            mThinPaint.setStrokeWidth(0.4f);
            mBoldPaintV.setStrokeWidth(1f);
            circleZize = 4;
        }
        timePaint.setColor(Color.BLACK);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setStrokeWidth(2f);

        //读取配置文件得一些设置
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Each setting is read only here. A later change in "config" is picked up only by a newly
        // constructed view.
        interfaceSettings = sp.getInt("interfaceSettings", 0);
        single_double = sp.getInt("single_double", 0);
        curve_interval = sp.getInt("curve_interval", 0);
        // The toco panel defaults to shown (1); every other setting defaults to 0.
        toco_curve = sp.getInt("toco", 1);
        afm_curve = sp.getInt("afm", 0);
    }

    /**
     * 重载数据
     */
    public void setDatas(Listener.TimeData[] tns) {
        // A null array is replaced by the one-sample demo data, so onDraw still has a non-null
        // array.
        reloadData = true;

        if (tns == null) {
            datas = demoData;
        } else {
            datas = tns;
        }
        // requestLayout is needed as well as invalidate, because lineWidth, which bounds
        // scrolling, is recomputed in onLayout.
        invalidate();
        super.requestLayout();
    }

    /* (non-Javadoc)
     * @see android.view.View#onMeasure(int,int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used regardless of mode, so the view takes whatever size its parent
        // offers.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /* (non-Javadoc)
     * @see android.view.View#onLayout(boolean,int,int,int,int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry is rebuilt on a bounds change or after setDatas. Zoom changes to wide and
        // stepWidth1 are reset to defaults whenever this runs.
        if (changed || reloadData) {
            // The measured width is stored but then overwritten with nine cells, so the chart's
            // own width does not depend on the view width.
            screenWidth = right - left;
            screenHeight = bottom - top;

            // 按固定的宽度
            screenWidth = oneWidth * 9;

            // Both spacings start at three cells, so at default zoom a grid column and a minute
            // label line up.
            stepWidth = oneWidth * 3f;
            stepWidth1 = oneWidth * 3f;

            maxSize = 360;

            // 按760的设计高度比例计算各区域位置
            fhrTop = screenHeight * 18 / 760;
            // Positions scale from a 760 px design height using integer math. For height 760 with
            // toco shown, FHR runs from y 18 to 453 and toco from 518 to 743; for height 1000,
            // fhrTop is 18000 / 760, truncated to 23.
            if (toco_curve == 1) {
                fhrBottom = screenHeight * 453 / 760;
                tocoTop = screenHeight * 518 / 760;
                tocoBottom = screenHeight * 743 / 760;
                // tocoVer and tocoTop are set only in this branch. With toco hidden they stay 0
                // and every toco value maps to y 0.
                tocoVer = (tocoBottom - tocoTop) / 100;
            } else {
                fhrBottom = screenHeight * 720 / 760;
            }

            // Pixels per bpm over the visible range: 160 bpm for style 0, 210 for style 1. With
            // the 435 px FHR panel above, style 0 gives about 2.72 px per bpm.
            if (interfaceSettings == 0) {//界面样式0
                fhrVer = (fhrBottom - fhrTop) / 160f;
            } else {//界面样式1
                fhrVer = (fhrBottom - fhrTop) / 210f;
            }

            oneHeight = screenHeight / hNum;
            // 根据数据长度算出有效距离
            wide = 1 * (float) screenWidth / maxSize;
            // 721 samples give 720 * wide, which is two screen widths of scroll at default zoom.
            if (datas != null) {
                // 求出可滚动的长度
                lineWidth = (int) ((datas.length - 1) * wide);
            }
        }
    }

    private Paint baselinePaint;

    @Override
    protected void onDraw(Canvas canvas) {
        //获取当前x轴的刻度
        int offX = this.getScrollX();
        // Shaded band from 110 to 160 bpm, drawn first so the grid and curves paint over it. Its
        // width of 50 screens covers long scrolls without being recomputed per frame.
        canvas.drawRect(0, fhrToValue(160), (float) screenWidth * 50, fhrToValue(110), areaPaint);

        // Label drawing is limited to a window of minutes around the scroll position. length1 is
        // 18 cells / stepWidth1, which is 6 at default zoom, so labels -6..+5 around the current
        // minute are drawn, clamped at 0.
        int start1 = (int) (offX / this.stepWidth1);
        int length1 = (int) ((screenWidth * 2 / this.stepWidth1) / 1);

        // Only every multiple1-th minute gets a label. With screenWidth fixed at nine cells this
        // is 1 at default zoom and 4 at full zoom-out, so labels never crowd. It never reaches 0,
        // because stepWidth1 is capped at screenWidth / 3.
        int multiple1 = (int) ((screenWidth / 3) / stepWidth1);
        int minX1 = (start1 - length1 < 0) ? 0 : start1 - length1;
        int maxX1 = start1 + length1;
        for (int i = minX1; i < maxX1; i++) {
            if (interfaceSettings == 0) {//界面样式0
                if (i % multiple1 == 0) {
                    if (toco_curve == 1) {
                        // Centres the label text between the bottom of the FHR panel and the top
                        // of the toco panel.
                        canvas.drawText(String.valueOf(i) + "'", stepWidth1 * i, (tocoToValue(98) + fhrToValue(46)) / 2, timePaint);
                    } else {
                        canvas.drawText(String.valueOf(i) + "'", stepWidth1 * i, fhrToValue(42), timePaint);
                    }
                }
            } else {//界面样式1
                if (i % multiple1 == 0) {
                    if (toco_curve == 1) {

                        canvas.drawText(String.valueOf(i) + "'", stepWidth1 * i, (tocoToValue(98) + fhrToValue(26)) / 2, timePaint);

                    } else {
                        canvas.drawText(String.valueOf(i) + "'", stepWidth1 * i, fhrToValue(20), timePaint);
                    }
                }

            }

        }


        // The grid loop uses the same windowing as the labels, but with the fixed stepWidth. It
        // spans 6 columns either side of the current one.
        int start = (int) (offX / stepWidth);
        int length = (int) ((screenWidth * 2 / stepWidth) / 1);

        float fhr2StopVal = 0;

        float tocoStopVal = 0;
        float afmStopVal = 0;

        boolean breakFlag = false;
        boolean breakflag2 = false;

        float fhr2StartVal = 0;

        float tocoStartVal = 0;
        float afmStartVal = 0;

        int multiple = (int) ((screenWidth / 3) / stepWidth);
        int minX = (start - length < 0) ? 0 : start - length;
        int maxX = start + length;

        // Each column draws a solid line at its right edge, grey lines at thirds and dashed lines
        // at sixths, in the FHR and toco panels.
        for (int i = minX; i < maxX; i++) {
            if (interfaceSettings == 0) {//界面样式0
                //绘制粉红色竖线
                canvas.drawLine(stepWidth + stepWidth * i, fhrToValue(210), stepWidth + stepWidth * i, fhrToValue(50), mBoldPaintV);
                //绘制灰色竖线
                canvas.drawLine(stepWidth / 3f * 1 + stepWidth * i, fhrToValue(210), stepWidth / 3f * 1 + stepWidth * i, fhrToValue(50), mBoldPaint1);
                canvas.drawLine(stepWidth / 3f * 2 + stepWidth * i, fhrToValue(210), stepWidth / 3f * 2 + stepWidth * i, fhrToValue(50), mBoldPaint1);
                //绘制虚线竖线
                canvas.drawLine(stepWidth / 6f * 1 + stepWidth * i, fhrToValue(210), stepWidth / 6f * 1 + stepWidth * i, fhrToValue(50), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6f * 3 + stepWidth * i, fhrToValue(210), stepWidth / 6f * 3 + stepWidth * i, fhrToValue(50), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6f * 5 + stepWidth * i, fhrToValue(210), stepWidth / 6f * 5 + stepWidth * i, fhrToValue(50), mVerticalLinePaint);
            } else {//界面样式1
                canvas.drawLine(stepWidth + stepWidth * i, fhrToValue(240), stepWidth + stepWidth * i, fhrToValue(30), mBoldPaintV);
                canvas.drawLine(stepWidth / 3f * 1 + stepWidth * i, fhrToValue(240), stepWidth / 3f * 1 + stepWidth * i, fhrToValue(30), mBoldPaint1);
                canvas.drawLine(stepWidth / 3f * 2 + stepWidth * i, fhrToValue(240), stepWidth / 3f * 2 + stepWidth * i, fhrToValue(30), mBoldPaint1);

                canvas.drawLine(stepWidth / 6f * 1 + stepWidth * i, fhrToValue(240), stepWidth / 6f * 1 + stepWidth * i, fhrToValue(30), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6f * 3 + stepWidth * i, fhrToValue(240), stepWidth / 6f * 3 + stepWidth * i, fhrToValue(30), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6f * 5 + stepWidth * i, fhrToValue(240), stepWidth / 6f * 5 + stepWidth * i, fhrToValue(30), mVerticalLinePaint);
                //心率区域下方的横线
                canvas.drawLine(0, fhrToValue(30), stepWidth * 2 + stepWidth * i, fhrToValue(30), mBoldPaint);//30
                canvas.drawLine(0, fhrToValue(40), stepWidth * 2 + stepWidth * i, fhrToValue(40), mThinPaint);//40
                //心率区域上方的横线
                canvas.drawLine(0, fhrToValue(220), stepWidth * 2 + stepWidth * i, fhrToValue(220), mThinPaint);//220
                canvas.drawLine(0, fhrToValue(230), stepWidth * 2 + stepWidth * i, fhrToValue(230), mThinPaint);//230
                canvas.drawLine(0, fhrToValue(240), stepWidth * 2 + stepWidth * i, fhrToValue(240), mBoldPaint);//240
            }

            //绘制粉红色竖线
            canvas.drawLine(stepWidth + stepWidth * i, tocoToValue(100), stepWidth + stepWidth * i, tocoToValue(0), mBoldPaintV);

            //绘制灰色竖线
            canvas.drawLine(stepWidth / 3f * 1 + stepWidth * i, tocoToValue(100), stepWidth / 3f * 1 + stepWidth * i, tocoToValue(0), mBoldPaint1);
            canvas.drawLine(stepWidth / 3f * 2 + stepWidth * i, tocoToValue(100), stepWidth / 3f * 2 + stepWidth * i, tocoToValue(0), mBoldPaint1);
            //绘制虚线竖线
            canvas.drawLine(stepWidth / 6f * 1 + stepWidth * i, tocoToValue(100), stepWidth / 6f * 1 + stepWidth * i, tocoToValue(0), mVerticalLinePaint);
            canvas.drawLine(stepWidth / 6f * 3 + stepWidth * i, tocoToValue(100), stepWidth / 6f * 3 + stepWidth * i, tocoToValue(0), mVerticalLinePaint);
            canvas.drawLine(stepWidth / 6f * 5 + stepWidth * i, tocoToValue(100), stepWidth / 6f * 5 + stepWidth * i, tocoToValue(0), mVerticalLinePaint);

            //胎心率
            canvas.drawLine(0, fhrToValue(50), stepWidth * 2 + stepWidth * i, fhrToValue(50), mThinPaint);//50
            canvas.drawLine(0, fhrToValue(60), stepWidth * 2 + stepWidth * i, fhrToValue(60), mBoldPaint);//60
            canvas.drawLine(0, fhrToValue(70), stepWidth * 2 + stepWidth * i, fhrToValue(70), mThinPaint);//70
            canvas.drawLine(0, fhrToValue(80), stepWidth * 2 + stepWidth * i, fhrToValue(80), mThinPaint);//80
            canvas.drawLine(0, fhrToValue(90), stepWidth * 2 + stepWidth * i, fhrToValue(90), mBoldPaint);//90
            canvas.drawLine(0, fhrToValue(100), stepWidth * 2 + stepWidth * i, fhrToValue(100), mThinPaint);//100
            canvas.drawLine(0, fhrToValue(110), stepWidth * 2 + stepWidth * i, fhrToValue(110), mThinPaint);//110
            canvas.drawLine(0, fhrToValue(120), stepWidth * 2 + stepWidth * i, fhrToValue(120), mBoldPaint);//120
            canvas.drawLine(0, fhrToValue(130), stepWidth * 2 + stepWidth * i, fhrToValue(130), mThinPaint);//130
            canvas.drawLine(0, fhrToValue(140), stepWidth * 2 + stepWidth * i, fhrToValue(140), mThinPaint);//140
            canvas.drawLine(0, fhrToValue(150), stepWidth * 2 + stepWidth * i, fhrToValue(150), mBoldPaint);//150
            canvas.drawLine(0, fhrToValue(160), stepWidth * 2 + stepWidth * i, fhrToValue(160), mThinPaint);//160
            canvas.drawLine(0, fhrToValue(170), stepWidth * 2 + stepWidth * i, fhrToValue(170), mThinPaint);//170
            canvas.drawLine(0, fhrToValue(180), stepWidth * 2 + stepWidth * i, fhrToValue(180), mBoldPaint);//180
            canvas.drawLine(0, fhrToValue(190), stepWidth * 2 + stepWidth * i, fhrToValue(190), mThinPaint);//190
            canvas.drawLine(0, fhrToValue(200), stepWidth * 2 + stepWidth * i, fhrToValue(200), mThinPaint);//200
            canvas.drawLine(0, fhrToValue(210), stepWidth * 2 + stepWidth * i, fhrToValue(210), mBoldPaint);//210


            // Toco lines every 10 units, bold on multiples of 20, drawn only when the toco panel
            // is shown.
            if (toco_curve == 1) {
                //宫缩
                canvas.drawLine(0, tocoToValue(0), stepWidth * 2 + stepWidth * i, tocoToValue(0), mBoldPaint);//0
                canvas.drawLine(0, tocoToValue(10), stepWidth * 2 + stepWidth * i, tocoToValue(10), mThinPaint);//10
                canvas.drawLine(0, tocoToValue(20), stepWidth * 2 + stepWidth * i, tocoToValue(20), mBoldPaint);//20
                canvas.drawLine(0, tocoToValue(30), stepWidth * 2 + stepWidth * i, tocoToValue(30), mThinPaint);//30
                canvas.drawLine(0, tocoToValue(40), stepWidth * 2 + stepWidth * i, tocoToValue(40), mBoldPaint);//40
                canvas.drawLine(0, tocoToValue(50), stepWidth * 2 + stepWidth * i, tocoToValue(50), mThinPaint);//50
                canvas.drawLine(0, tocoToValue(60), stepWidth * 2 + stepWidth * i, tocoToValue(60), mBoldPaint);//60
                canvas.drawLine(0, tocoToValue(70), stepWidth * 2 + stepWidth * i, tocoToValue(70), mThinPaint);//70
                canvas.drawLine(0, tocoToValue(80), stepWidth * 2 + stepWidth * i, tocoToValue(80), mBoldPaint);//80
                canvas.drawLine(0, tocoToValue(90), stepWidth * 2 + stepWidth * i, tocoToValue(90), mThinPaint);//90
                canvas.drawLine(0, tocoToValue(100), stepWidth * 2 + stepWidth * i, tocoToValue(100), mBoldPaint);//100
            }
        }


        //绘制胎心率数字
        canvas.drawText("60", oneWidth / 4 + offX, fhrToValue(56), timePaint);
        // Labels are drawn at offX + oneWidth / 4, so they stay fixed on screen while the content
        // scrolls. Each baseline sits 4 bpm below its gridline value.
        canvas.drawText("90", oneWidth / 4 + offX, fhrToValue(86), timePaint);
        canvas.drawText("120", oneWidth / 4 + offX, fhrToValue(116), timePaint);
        canvas.drawText("150", oneWidth / 4 + offX, fhrToValue(146), timePaint);
        canvas.drawText("180", oneWidth / 4 + offX, fhrToValue(176), timePaint);
        canvas.drawText("210", oneWidth / 4 + offX, fhrToValue(206), timePaint);

        // The left edge line and the fixed vertical axis are placed with offX, like the labels.
        // Style 1 also adds the 30 and 240 axis labels and nodes.
        if (interfaceSettings == 0) {
            //界面样式0心率竖线
            canvas.drawLine(offX + 1, fhrToValue(240), offX + 1, tocoToValue(0), baselinePaint);
            canvas.drawLine(oneWidth / 2 + offX, fhrToValue(210), oneWidth / 2 + offX, fhrToValue(50), mBoldPaint);
        } else {
            //界面样式1心率竖线
            canvas.drawText("30", oneWidth / 4 + offX, fhrToValue(26), timePaint);
            canvas.drawText("240", oneWidth / 4 + offX, fhrToValue(236), timePaint);

            canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(30), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(240), circleZize, mBoldPaintV);


            canvas.drawLine(offX + 1, fhrToValue(240), offX + 1, tocoToValue(0), baselinePaint);
            canvas.drawLine(oneWidth / 2 + offX, fhrToValue(240), oneWidth / 2 + offX, fhrToValue(30), mBoldPaint);

        }

        //绘制宫缩数字
        canvas.drawText("0", oneWidth / 4 + offX, tocoToValue(-5), timePaint);
        // Toco labels use the same 4-unit drop as the FHR labels, except "0", which is placed at
        // -5 so it falls below the panel bottom.
        canvas.drawText("20", oneWidth / 4 + offX, tocoToValue(16), timePaint);
        canvas.drawText("40", oneWidth / 4 + offX, tocoToValue(36), timePaint);
        canvas.drawText("60", oneWidth / 4 + offX, tocoToValue(56), timePaint);
        canvas.drawText("80", oneWidth / 4 + offX, tocoToValue(76), timePaint);
        canvas.drawText("100", oneWidth / 4 + offX, tocoToValue(96), timePaint);

        // Fixed toco axis at half a cell from the left screen edge, with nodes every 20 units
        // below when the panel is shown.
        canvas.drawLine(oneWidth / 2 + offX, tocoToValue(100), oneWidth / 2 + offX, tocoToValue(0), mBoldPaint);
        //胎心率级别节点
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(60), circleZize, mBoldPaintV);
        // Node circles mark each labelled FHR value on the fixed axis.
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(90), circleZize, mBoldPaintV);
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(120), circleZize, mBoldPaintV);
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(150), circleZize, mBoldPaintV);
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(180), circleZize, mBoldPaintV);
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(210), circleZize, mBoldPaintV);

        if (toco_curve == 1) {
            //宫缩界面
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(0), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(20), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(40), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(60), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(80), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(100), circleZize, mBoldPaintV);
        }
        mBoldPaintV.setAntiAlias(true);
        // Curves are drawn only after setDatas, or when datas is otherwise non-null.
        if (datas != null) {
            int num = datas.length;
            // When baseline data is present, only the samples that have a baseline value are
            // drawn. With 800 samples and 600 baseline points, just the first 600 are plotted.
            if (sLasting != null && sLasting.baseFhrs.length > 0) {
                if (datas.length > sLasting.baseFhrs.length) {
                    num = sLasting.baseFhrs.length;
                } else {
                    num = datas.length;
                }
            } else {
                num = datas.length;
            }

            // Each pass joins sample i-1 to sample i, so a single sample draws no curve segment.
            for (int i = 1; i < num; i++) {
                int status1 = datas[i].status1;
                int v1 = datas[i - 1].heartRate;// FHR1
                int v2 = datas[i].heartRate;// FHR1
                int fhr2Value1 = datas[i - 1].heartRate2;// FHR2
                int fhr2Value2 = datas[i].heartRate2;// FHR2
                int tocoValue1 = datas[i - 1].tocoWave;
                int tocoValue2 = datas[i].tocoWave;
                int afmValue1 = datas[i - 1].afmWave;
                int afmValue2 = datas[i].afmWave;
                // Sample x is its index times wide, with no scroll term; scrollTo shifts the
                // canvas instead.
                float startX = (i - 1) * wide;
                float stopX = i * wide;
                float startY = fhrToValue(v1);
                float stopY = fhrToValue(v2);

                int fhrMaxValue = 0;
                int fhrMinValue = 0;

                int fhrMaxValue1 = 0;
                int fhrMinValue1 = 0;

                // FHR2 is plotted lower by the offset, and its accepted range is raised by the
                // same amount so the plotted points stay on the grid. For example, with interval 1
                // in style 0, a reading of 230 draws at the 210 line. Any other interval value
                // leaves all four bounds at 0, so only zero readings pass.
                if (curve_interval == 0) {
                    fhr2StartVal = fhrToValue(fhr2Value1);

                    fhr2StopVal = fhrToValue(fhr2Value2);

                    fhrMaxValue = 210;
                    fhrMinValue = 50;

                    fhrMaxValue1 = 240;
                    fhrMinValue1 = 30;
                } else if (curve_interval == 1) {
                    fhr2StartVal = fhrToValue(fhr2Value1 - 20);

                    fhr2StopVal = fhrToValue(fhr2Value2 - 20);

                    fhrMaxValue = 230;
                    fhrMinValue = 70;

                    fhrMaxValue1 = 240;
                    fhrMinValue1 = 50;
                } else if (curve_interval == 2) {
                    fhr2StartVal = fhrToValue(fhr2Value1 - 30);

                    fhr2StopVal = fhrToValue(fhr2Value2 - 30);

                    fhrMaxValue = 240;
                    fhrMinValue = 80;

                    fhrMaxValue1 = 240;
                    fhrMinValue1 = 60;
                }

                // Toco and afm positions are computed for every sample, even when their curves are
                // not drawn.
                tocoStartVal = tocoToValue(tocoValue1);
                tocoStopVal = tocoToValue(tocoValue2);

                afmStartVal = afmToValue(afmValue1);
                afmStopVal = afmToValue(afmValue2);

                // FHR1 is drawn in every mode. FHR2 is added only when single_double is non-zero.
                if (single_double == 0) {//单信标
                    if (interfaceSettings == 0) {//界面样式0
                        // Jump test: with v1 = 140 and v2 = 175 the 35 bpm gap exceeds 30, so only
                        // the point at 175 is drawn and the segment is left out.
                        if ((new BigDecimal(v1 - v2)).abs().intValue() > breakValue) {
                            breakFlag = false;
                        } else {
                            breakFlag = true;
                        }
                        // Both samples must be inside the style's range. A segment touching an
                        // out-of-range value, such as a 0 gap reading, is skipped entirely, and
                        // neither its point nor its line is drawn.
                        if (v1 >= fhrMin && v1 <= fhrMax && v2 >= fhrMin && v2 <= fhrMax) {
                            if (breakFlag) {
                                canvas.drawLine(startX, startY, stopX, stopY, mFhr1Paint);
                            } else {
                                canvas.drawPoint(stopX, stopY, mFhr1Paint);
                            }
                        }
                    } else {//界面样式1
                        if ((new BigDecimal(v1 - v2)).abs().intValue() > breakValue) {
                            breakFlag = false;
                        } else {
                            breakFlag = true;
                        }
                        if (v1 >= fhrMin1 && v1 <= fhrMax1 && v2 >= fhrMin1 && v2 <= fhrMax1) {
                            if (breakFlag) {
                                canvas.drawLine(startX, startY, stopX, stopY, mFhr1Paint);
                            } else {
                                canvas.drawPoint(stopX, stopY, mFhr1Paint);
                            }
                        }
                    }
                } else {//双信标
                    if (interfaceSettings == 0) {//界面样式0
                        //判断是否断开并且画实线
                        if ((new BigDecimal(v1 - v2)).abs().intValue() > breakValue) {
                            breakFlag = false;
                        } else {
                            breakFlag = true;
                        }
                        if (v1 >= fhrMin && v1 <= fhrMax && v2 >= fhrMin && v2 <= fhrMax) {
                            if (breakFlag) {
                                canvas.drawLine(startX, startY, stopX, stopY, mFhr1Paint);
                            } else {
                                canvas.drawPoint(stopX, stopY, mFhr1Paint);
                            }
                        }

                        // 判断是否断开并且画第二条心率线
                        if ((new BigDecimal(fhr2Value1 - fhr2Value2)).abs().intValue() > breakValue) {
                            // Same jump test as FHR1, applied to the raw FHR2 values before the
                            // offset.
                            breakflag2 = false;
                        } else {
                            breakflag2 = true;
                        }
                        // Style 0 uses fhrMinValue/fhrMaxValue; style 1 below uses the ...1 pair.
                        if (fhr2Value1 >= fhrMinValue && fhr2Value1 <= fhrMaxValue
                                && fhr2Value2 >= fhrMinValue && fhr2Value2 <= fhrMaxValue) {
                            if (breakflag2) {
                                canvas.drawLine(startX, fhr2StartVal, stopX, fhr2StopVal, mFhr2Paint);
                            } else {
                                canvas.drawPoint(stopX, fhr2StopVal, mFhr2Paint);
                            }
                        }
                    } else {//界面样式1
                        if ((new BigDecimal(v1 - v2)).abs().intValue() > breakValue) {
                            breakFlag = false;
                        } else {
                            breakFlag = true;
                        }
                        if (v1 >= fhrMin1 && v1 <= fhrMax1 && v2 >= fhrMin1 && v2 <= fhrMax1) {
                            if (breakFlag) {

                                canvas.drawLine(startX, startY, stopX, stopY, mFhr1Paint);
                            } else {
                                canvas.drawPoint(stopX, stopY, mFhr1Paint);
                            }
                        }
                        // 判断是否断开并且画第二条心率线
                        if ((new BigDecimal(fhr2Value1 - fhr2Value2)).abs().intValue() > breakValue) {
                            breakflag2 = false;
                        } else {
                            breakflag2 = true;
                        }
                        if (fhr2Value1 >= fhrMinValue1 && fhr2Value1 <= fhrMaxValue1
                                && fhr2Value2 >= fhrMinValue1 && fhr2Value2 <= fhrMaxValue1) {
                            if (breakflag2) {
                                canvas.drawLine(startX, fhr2StartVal, stopX, fhr2StopVal, mFhr2Paint);
                            } else {
                                canvas.drawPoint(stopX, fhr2StopVal, mFhr2Paint);
                            }
                        }
                    }
                }

                // The toco curve has no jump or range test, so every consecutive pair is joined.
                if (toco_curve == 1) {//宫缩界面
                    canvas.drawLine(startX, tocoStartVal, stopX, tocoStopVal, mTocoPaint);
                }

                // A beatBd sample gets a green block one sample wide between 190 and 200 bpm.
                if (datas[i].beatBd == 1) {
                    canvas.drawRect(stopX - wide / 2, fhrToValue(200), stopX + wide / 2, fhrToValue(190), mAfmPaint);
                }
                if (afm_curve == 1) {
                    canvas.drawLine(startX, afmStartVal, stopX, afmStopVal, mAfmPaint);
                }

                // Mark positions depend on the style: a beatZd mark sits at the top of the FHR
                // scale (210 or 240), and the toco reset mark sits slightly below it.
                if (interfaceSettings == 0) {//界面样式0
                    if (datas[i].beatZd == 1) {
                        canvas.drawBitmap(beatZdbmp, stopX - wide / 2, fhrToValue(210), null);//画出"Z"标记
                    }

                    if (toco_curve == 1) {//宫缩界面
                        // Bit 4 of status1 (mask 0x10) triggers the toco reset mark.
                        if ((status1 & (0x01 << 4)) != 0) {//宫缩复位标志位
                            canvas.drawBitmap(tocoResetBmp, stopX - wide / 2, fhrToValue(195), null);
                        }
                    }

                } else {
                    if (datas[i].beatZd == 1) {
                        canvas.drawBitmap(beatZdbmp, stopX - wide / 2, fhrToValue(240), null);//画出"Z"标记
                    }

                    if (toco_curve == 1) {//宫缩界面
                        if ((status1 & (0x01 << 4)) != 0) {//宫缩复位标志位
                            canvas.drawBitmap(tocoResetBmp, stopX - wide / 2, fhrToValue(222), null);
                        }
                    }
                }

                // Baseline segments reuse the sample's x positions, so baseFhrs is indexed
                // one-to-one with datas.
                if (sLasting != null && i < sLasting.baseFhrs.length) {
                    int baseStart = sLasting.baseFhrs[i - 1];
                    int baseStop = sLasting.baseFhrs[i];

                    float baseStartY = fhrToValue(baseStart);
                    float baseStopY = fhrToValue(baseStop);

                    canvas.drawLine(startX, baseStartY, stopX, baseStopY, baselinePaint);
                }
            }
            // Labels are drawn after all curves so they sit on top.
            scoreDrawLabels(wide, canvas);
        }

    }

    /**
     * 将FHR值转换为像素点
     */
    private float fhrToValue(int low) {
        // Inverts the scale so higher values sit higher on screen. In style 0 with fhrTop 18 and
        // about 2.72 px/bpm, 130 bpm maps to 18 + 2.72 * 80, about 235.5.
        float v = 0;
        if (interfaceSettings == 0) {//界面样式0
            v = fhrTop + fhrVer * (fhrMax - low);
        } else {
            v = fhrTop + fhrVer * (fhrMax1 - low);
        }

        return v;
    }

    /**
     * 将Toco值转换为像素点
     */
    private float tocoToValue(int toco) {
        // Toco 100 maps to tocoTop and toco 0 to tocoTop + 100 * tocoVer, the panel bottom.
        float v = 0;
        v = tocoTop + tocoVer * (tocoMax - toco);
        return v;
    }

    /**
     * 将胎动转换为像素点
     */
    private float afmToValue(int afmValue) {
        // Plots afm upward from the bottom of the FHR scale: afm 0 lands on fhrBottom in both
        // styles, and each unit rises by one bpm step.
        float v = 0;
        if (interfaceSettings == 0) {
            v = fhrTop + fhrVer * (fhrMax - afmValue - fhrMin);
        } else {
            v = fhrTop + fhrVer * (fhrMax1 - afmValue - fhrMin1);
        }

        return v;
    }


    /* (non-Javadoc)
     * @see android.view.View#dispatchTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Touch is handled here rather than in onTouchEvent, and every path returns true, so this
        // view keeps the whole gesture.
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = NONE;// 初始
                last = (int) event.getX();// 记录上次位置
                return true;
            // A second finger arms zoom only when the fingers start more than 10 px apart.
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    mode = ZOOM;// 缩放
                }
                return true;
            // Lifting the last finger falls through to the scroll step below, so a pending drag is
            // applied.
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM) {// 双指松开
                    mode = NONE;
                }
                return true;
            // While zooming, one step is applied each time the finger distance has changed by more
            // than 33 px since the last step.
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {// 缩放
                    isToastMin = false;
                    isToastMax = false;
                    float newDist = spacing(event);
                    float tmpDist = newDist - oldDist;
                    if (Math.abs(tmpDist) > 33f) {
                        oldDist = newDist;
                        if (tmpDist < 0) {// 缩小
                            // Zoom-out halves wide down to a quarter of its default, and halves
                            // stepWidth1 down to screenWidth / 12. Both end at a quarter of their
                            // defaults, so they stay in step.
                            wide /= 2;
                            float tmpWide = 1 * (float) screenWidth / maxSize / 4f;
                            if (wide < tmpWide) {
                                wide = tmpWide;
                            }


                            // stepWidth1 changes with wide so that each minute label stays over
                            // the same samples.
                            stepWidth1 /= 2;//横向缩小
                            float tmpWide1 = screenWidth / 12f;
                            if (stepWidth1 < tmpWide1) {
                                isToastMin = true;
                                stepWidth1 = tmpWide1;
                            }
                        } else {// 放大
                            // Zoom-in doubles both values back up to their defaults. stepWidth1
                            // starts at its cap, so zooming in from default clamps at once and
                            // shows the max tip.
                            wide *= 2;
                            float tmpWide = 1 * (float) screenWidth / maxSize;
                            if (wide > tmpWide) {
                                wide = tmpWide;
                            }

                            stepWidth1 *= 2;//横向放大
                            float tmpWide1 = screenWidth / 3f;
                            if (stepWidth1 > tmpWide1) {
                                isToastMax = true;
                                stepWidth1 = tmpWide1;
                            }
                        }
                        // The factor is 4 at default zoom (three cells * 12 / nine cells); one
                        // zoom-out shows X2.
                        String tip = "X" + (int) (stepWidth1 * 12 / screenWidth);
                        //是否达到最大缩放值
                        if (isToastMax) {
                            tip = getResources().getString(R.string.max);
                            //否则是否达到最小缩放值
                        } else if (isToastMin) {
                            tip = getResources().getString(R.string.min);
                        }
                        Toast toast = Toast.makeText(getContext(), tip,
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        // Leaving ZOOM means the rest of this pinch no longer zooms; further moves
                        // go through the drag check instead.
                        mode = ZOOM_FINISH;
                        if (datas != null) {
                            // 按当前缩放重新求出可滚动的长度
                            lineWidth = (int) ((datas.length - 1) * wide);
                        }
                        invalidate();
                    }
                } else {// 判断是否在滑动
                    // A drag counts only after it moves more than 10 px from the last applied
                    // position. Slow drags therefore scroll in steps of just over 10 px.
                    float currX = event.getX();
                    if (Math.abs(currX - last) > 10f) {// 大于10移动距离
                        mode = SCROLL;
                    } else {
                        mode = NONE;
                    }
                }
                break;
            default:
                return true;
        }
        // Scroll by the finger delta: with scrollX 100, last 300 and current 280, the new offset
        // is 120 (dragging left moves forward in time).
        if (mode == SCROLL) {// 滚动
            int offsetX = getScrollX();// 当前偏移量
            int currX = (int) event.getX();// 当前位置
            int offset = last - currX;
            last = currX;
            offset += offsetX;// 新的偏移量
            // Clamp to [0, lineWidth].
            if (offset < 0) {// 向右滚动
                offset = 0;
            } else if (offset > lineWidth) {// 向左滚动
                offset = lineWidth;
            }
            // This guard matters when lineWidth is negative: an empty datas array gives (0 - 1) *
            // wide, and then no scroll is applied.
            if (offset >= 0) {
                setPostion(offset);
            }
        }
        return true;
    }

    /**
     * 计算两只手指之间的距离
     */
    private float spacing(MotionEvent event) {
        // Needs two active pointers; it is called only on pointer-down and zoom moves.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    private void setPostion(int offX) {
        this.scrollTo(offX, 0);// 移动
        // Each sample is 500 ms wide. With wide 3.9 px, an offset of 390 px gives 390 * 500 / 3.9
        // = 50000 ms.
        int time = (int) (offX * 500 / wide);
        // The player takes precedence; the listener gets the same millisecond value only when no
        // player is set.
        if (mediaPlayer != null) {// 判断播放器是否为空
            mediaPlayer.seekTo(time);
        } else if (mNotifyListener != null) {
            mNotifyListener.notifyScrolled(time);
        }
    }

    /**
     * 设置播放器当前播放进度
     */
    public void setTime(int time) {
        // Inverse of setPostion: 50000 ms at wide 3.9 scrolls to 390 px. The offset is not clamped
        // here, and no seek or callback is made.
        int offX = (int) (time * wide / 500);
        this.scrollTo(offX, 0);// 移动
    }

    /**
     * 滚动到末尾
     */
    public void scrollEnd() {
        // Jumps to the last sample without seeking the player or notifying the listener.
        this.scrollTo(lineWidth, 0);// 移动
    }

    /**
     * When set, scrolling seeks this player directly instead of notifying the listener.
     */
    private MediaPlayer mediaPlayer;

    /**
     * 设置播放器
     */
    public void setMediaPlay(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * 滚动回调
     */
    private RecordScoreDetailsEcgView.notifyScrolledListener mNotifyListener;

    /**
     * Receives the time computed from the scroll offset when no MediaPlayer is set.
     */
    public interface notifyScrolledListener {
        public void notifyScrolled(int sec);
    }

    public void setNotifycrolledListener(RecordScoreDetailsEcgView.notifyScrolledListener listener) {
        mNotifyListener = listener;
    }

    int mScoreLableTextColor = Color.BLACK;
    int mScoreAccColor = Color.BLUE;
    int mScoreDecColor = Color.RED;
    int mScoreTocoColor = Color.YELLOW;
    int mScoreFhrBaseLineColor = Color.BLUE;

    private byte mScoreMode = 0;

    /**
     * Supplies the baseline array and the acceleration, deceleration and toco event ranges. It is
     * read on every onDraw, and setting it does not invalidate the view.
     */
    private ScoreResultData sLasting = null;

    public void setScoreResultData(ScoreResultData srd) {
        sLasting = srd;
    }

    /**
     * 绘制加速、减速和宫缩的标记
     */
    private void scoreDrawLabels(float wide, Canvas canvas) {
        // Each event list is drawn for its count from sLasting. The start, end and peak arrays
        // must have at least that many entries.
        if (sLasting != null) {
            int accNum = sLasting.accNum;
            if (accNum > 0) {
                Log.e("TAG", "sLasting----acc------111111111111111");
                int[] accStart = sLasting.accStart;
                int[] accEnd = sLasting.accEnd;
                int[] accAbsPk = sLasting.accAbsPk;

                for (int i = 0; i < accNum; i++) {
                    int index = i + 1;
                    // Start and end indices are halved with integer division before scaling by
                    // wide. Index 241 maps to sample 120, at x = 120 * wide.
                    float x = (accStart[i] / 2) * wide;

                    float x1 = (accEnd[i] / 2) * wide;
                    float y = fhrToValue(accAbsPk[i]);
                    float y1 = fhrToValue(accAbsPk[i] + 3);
                    // Acceleration boxes span the peak up to peak + 3 bpm, with the number label
                    // above at peak + 6.
                    float y2 = fhrToValue(accAbsPk[i] + 6);

                    scoreDrawLabelAcc(index, x, x1, y, y1, y2, canvas);
                }
            }

            int decNum = sLasting.decNum;
            if (decNum > 0) {
                int[] decStart = sLasting.decStart;
                int[] decEnd = sLasting.decEnd;
                int[] decAbsPk = sLasting.decAbsPk;

                for (int i = 0; i < decNum; i++) {
                    int index = i + 1;
                    float x = (decStart[i] / 2) * wide;
                    float x1 = (decEnd[i] / 2) * wide;
                    float y = fhrToValue(decAbsPk[i]);
                    float y1 = fhrToValue(decAbsPk[i] + 3);
                    // Deceleration labels go under the peak, at peak - 10, while the box still
                    // spans peak to peak + 3.
                    float y2 = fhrToValue(decAbsPk[i] - 10);

                    scoreDrawLabelDec(index, x, x1, y, y1, y2, canvas);
                }
            }

            int tocoNum = sLasting.tocoNum;
            if (tocoNum > 0) {
                int[] tocoStart = sLasting.tocoStart;
                int[] tocoEnd = sLasting.tocoEnd;
                int[] tocoAbsPk = sLasting.tocoAbsPk;
                Log.e("TAG", "sLasting----tocoStart------" + tocoStart);

                for (int i = 0; i < tocoNum; i++) {
                    int index = i + 1;
                    float x = (tocoStart[i] / 2) * wide;
                    float x1 = (tocoEnd[i] / 2) * wide;
                    // Toco boxes use the toco scale, with the same +3 height and +6 label offset
                    // as accelerations.
                    float y = tocoToValue(tocoAbsPk[i]);
                    float y1 = tocoToValue(tocoAbsPk[i] + 3);
                    float y2 = tocoToValue(tocoAbsPk[i] + 6);

                    scoreDrawLabelToco(index, x, x1, y, y1, y2, canvas);
                }
            }
        }
    }

    /**
     * Shared drawing for one labelled event: a filled box from x to x1, and its 1-based number
     * centred roughly above or below it.
     */
    private void scoreDrawLabelAcc(int i, float x, float x1, float y, float y1, float y2, Canvas canvas) {

        canvas.drawRect(x, y1, x1, y, accPaint);

        // The size is set on the FHR1 curve paint each call; text size does not affect the lines
        // drawn with it.
        mFhr1Paint.setTextSize(24);
        canvas.drawText("(" + i + ")", (x + x1) / 2 - 13, y2, mFhr1Paint);
    }

    /**
     * Same as the acceleration label, but filled with the red deceleration paint.
     */
    private void scoreDrawLabelDec(int i, float x, float x1, float y, float y1, float y2, Canvas canvas) {

        canvas.drawRect(x, y1, x1, y, decPaint);

        mFhr1Paint.setTextSize(24);
        canvas.drawText("(" + i + ")", (x + x1) / 2 - 13, y2, mFhr1Paint);
    }

    /**
     * Same as the acceleration label, but filled with the toco paint.
     */
    private void scoreDrawLabelToco(int i, float x, float x1, float y, float y1, float y2, Canvas canvas) {

        canvas.drawRect(x, y1, x1, y, tocoPaint);

        mFhr1Paint.setTextSize(24);
        canvas.drawText("(" + i + ")", (x + x1) / 2 - 13, y2, mFhr1Paint);
    }

}
