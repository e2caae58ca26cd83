/*
 * Draws a horizontally scrollable, pinch-zoomable chart of Listener.TimeData samples: an fhr grid
 * band, an optional toco band below it, and curves and markers for each sample. setDatas stores
 * the samples and triggers layout and redraw. onLayout turns the view height and the fixed width
 * oneWidth * wNum into band bounds, per-unit scales and the pixel spacing wide between samples;
 * onDraw turns values into y positions through fhrToValue, tocoToValue and afmToValue. Display
 * options are read from the "config" SharedPreferences in init. dispatchTouchEvent scrolls and
 * zooms by changing the scroll offset and wide; a touch scroll converts the offset to a playback
 * time at 500 ms per sample and pushes it to a MediaPlayer or a listener, and setTime maps a time
 * back to an offset.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.utils.DensityUtil;

import java.math.BigDecimal;

public class RecordTocoEcgView extends View {
    private Context context;
    private int widthPixels;
    /**
     * Samples to plot; sample k is drawn at x = k * wide + oneWidth * START_X_NUM. It is null
     * until setDatas runs, and while it is null onDraw stops after the grid.
     */
    private Listener.TimeData datas[];

    private Paint mFhr1Paint;
    private Paint mBoldPaint;
    private Paint mBoldPaintV;
    private Paint mBoldPaint1;
    private Paint mThinPaint;
    private Paint mVerticalLinePaint;
    private Bitmap flagBmp;
    private Bitmap beatZdbmp;
    private Bitmap tocoResetBmp;
    private Paint areaPaint;
    private final float hNum = 17f;

    /**
     * onLayout sets screenWidth to wNum columns of oneWidth, whatever the laid-out width. wNum / 3
     * is integer division, so with 9 each grid column stepWidth is three oneWidths.
     */
    private int wNum = 9;
    private int oneWidth = DensityUtil.dip2px(52);
    private float oneHeight;
    /**
     * Width of one fixed grid column; at the default wide it spans one minute of samples. Example:
     * oneWidth 104 gives screenWidth 936, stepWidth 312 and wide 936 / 360 = 2.6, so 312 / 2.6 =
     * 120 samples, which is 60 s at 500 ms each.
     */
    private float stepWidth;
    /**
     * Spacing of the minute labels. Each pinch step halves or doubles it together with wide, so
     * labels stay one minute of samples apart. It is kept between screenWidth / 12 and screenWidth
     * / 3.
     */
    private float stepWidth1;
    /**
     * Largest jump between neighbouring heart-rate values that is still joined by a line; a larger
     * jump draws only a point at the new value.
     */
    private final int breakValue = 30;
    /**
     * Value range of the fhr band when interfaceSettings is 0; fhrMax1 and fhrMin1 give the wider
     * range used for any other setting.
     */
    private final int fhrMax = 210;
    private final int fhrMin = 50;
    private final int fhrMax1 = 240;
    private final int fhrMin1 = 30;
    private final int tocoMax = 100;
    private final int tocoMin = 0;

    private Paint mFhr2Paint;
    private Paint mTocoPaint;
    private Paint timePaint;
    private Paint mAfmPaint;

    private float fhrTop;
    private float fhrBottom;
    private float tocoTop;
    private float tocoBottom;
    private float fhrVer;
    private float tocoVer;

    /**
     * Finger x at ACTION_DOWN or at the last applied scroll step; drag distance is measured from
     * it.
     */
    private int last;
    /**
     * Finger spacing at the last pinch step. A new step needs the spacing to change by more than
     * 33 px from this value.
     */
    private float oldDist = 1f;

    /**
     * Touch modes. ZOOM_FINISH ends a pinch after one zoom step, so a further step needs a new
     * ACTION_POINTER_DOWN.
     */
    private static final int NONE = 0;
    private static final int ZOOM = 1;
    private static final int ZOOM_FINISH = 2;
    private static final int SCROLL = 3;

    private int mode = NONE;
    /**
     * Set by setDatas so that the next onLayout recomputes geometry even when the bounds have not
     * changed. It is not reset in this class, so every later layout pass recomputes the geometry
     * as well.
     */
    private boolean reloadData = false;
    /**
     * Curve start in oneWidths. 3 * oneWidth equals screenWidth / 3, where the flag and the
     * zero-minute label sit.
     */
    private float START_X_NUM = 3;

    private int screenWidth, screenHeight, lineWidth;
    /**
     * Pixels between consecutive samples. onLayout sets it to screenWidth / maxSize, and pinch
     * zoom keeps it between a quarter of that and that value.
     */
    private float wide = 2f;
    /**
     * Samples per screenWidth at the widest spacing: 360 samples at 500 ms each span three
     * minutes.
     */
    private int maxSize = 360;

    /**
     * Set during a zoom step when stepWidth1 hits its upper or lower clamp; they choose which
     * toast text is shown.
     */
    private boolean isToastMax, isToastMin;
    private MediaPlayer mediaPlayer;
    private notifyScrolledListener mNotifyListener;
    /**
     * A single all-zero sample, plotted when setDatas gets null. With one sample the curve loop
     * draws nothing and lineWidth becomes 0.
     */
    private Listener.TimeData demoData[] = null;
    private void initDemoData() {
        demoData = new Listener.TimeData[1];
        demoData[0] = new Listener.TimeData();
        demoData[0].heartRate = 0;
        demoData[0].tocoWave = 0;
        demoData[0].status1 = 0;
        demoData[0].status2 = 0;
        demoData[0].beatZd = 0;
    }

    /**
     * Chains to the three-argument constructor, which already sets context and runs init, so init
     * runs a second time here and rebuilds every paint and bitmap.
     */
    public RecordTocoEcgView(Context context) {
        this(context, null, 0);
        this.context = context;
        init();
    }

    /**
     * As with the one-argument form, init runs once in the chained constructor and again here.
     */
    public RecordTocoEcgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init();
    }

    public RecordTocoEcgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Radius of the dots on the fixed axis at labelled values; init sets it from the display
     * width.
     */
    private int circleZize = 0;
    private SharedPreferences sp = null;
    /**
     * Builds all paints and bitmaps and reads the display options. Stroke widths and text size
     * depend only on the display width in pixels, not on this view's size.
     */
    private void init() {
        initDemoData();
        float line_width = getResources().getDimension(R.dimen.line_width);
        mAfmPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mAfmPaint.setColor(0xFF00FF00);
        mAfmPaint.setStrokeWidth(line_width);

        mBoldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoldPaint.setColor(getResources().getColor(R.color.pink));
        mBoldPaintV = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoldPaintV.setColor(getResources().getColor(R.color.pink));
        mBoldPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBoldPaint1.setColor(getResources().getColor(R.color.text_gray));
        mThinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThinPaint.setColor(getResources().getColor(R.color.text_gray));
        mVerticalLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mVerticalLinePaint.setStrokeWidth(0.3f);
        mVerticalLinePaint.setColor(getResources().getColor(R.color.black_light));
        mVerticalLinePaint.setPathEffect(new DashPathEffect(new float[]{10, 6}, 0));
        mFhr1Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mFhr1Paint.setColor(getResources().getColor(R.color.black));
        mFhr1Paint.setStrokeWidth(line_width);
        mFhr2Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mFhr2Paint.setColor(context.getResources().getColor(R.color.fhr2_line));
        mFhr2Paint.setStrokeWidth(line_width);
        mTocoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mTocoPaint.setColor(context.getResources().getColor(R.color.toco_line));
        mTocoPaint.setStrokeWidth(line_width);
        flagBmp = BitmapFactory.decodeResource(getResources(), R.drawable.flag_point);
        beatZdbmp = BitmapFactory.decodeResource(getResources(), R.drawable.beat_zd);
        tocoResetBmp = BitmapFactory.decodeResource(getResources(), R.drawable.toco_reset_mark);
        areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        areaPaint.setColor(getResources().getColor(R.color.mistyrose));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;
        timePaint = new Paint();
        // Displays narrower than 800 px get 18 px text, thinner strokes and 2 px dots; all others
        // get 28 px text, thicker strokes and 4 px dots.
        if (widthPixels < 800) {
            timePaint.setTextSize(18);
            mBoldPaint.setStrokeWidth(0.4f);
            mBoldPaint1.setStrokeWidth(0.5f);
            mThinPaint.setStrokeWidth(0.3f);
            mBoldPaintV.setStrokeWidth(0.8f);
            circleZize = 2;
        } else {
            timePaint.setTextSize(28);
            mBoldPaint.setStrokeWidth(1f);
            mBoldPaint1.setStrokeWidth(0.8f);
            mThinPaint.setStrokeWidth(0.5f);
            mBoldPaintV.setStrokeWidth(1.2f);
            circleZize = 4;
        }
        timePaint.setColor(Color.BLACK);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setStrokeWidth(2f);

        // Options are read only here, so later changes to the "config" preferences show only in a
        // view created afterwards. The toco option defaults to 1 (shown); every other option
        // defaults to 0.
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        this.interfaceSettings = sp.getInt("interfaceSettings", 0);
        this.single_double = sp.getInt("single_double", 0);
        this.curve_interval = sp.getInt("curve_interval", 0);
        this.toco_curve = sp.getInt("toco", 1);
        this.afm_curve = sp.getInt("afm", 0);
    }

    /**
     * interfaceSettings 0 uses the 50..210 fhr scale and any other value uses 30..240.
     * single_double 0 draws only heartRate, and any other value also draws heartRate2.
     * curve_interval 0, 1 or 2 shifts heartRate2 down by 0, 20 or 30. The toco and afm curves are
     * drawn only when their option is 1.
     */
    private int interfaceSettings = 0;
    private int single_double = 0;
    private int curve_interval;
    private int toco_curve;
    private int afm_curve;

    /**
     * A null argument plots demoData instead. reloadData makes the following layout pass recompute
     * the geometry and lineWidth for the new length.
     */
    public void setDatas(Listener.TimeData datas[]) {
        reloadData = true;

        if (datas == null) {
            this.datas = demoData;
        } else {
            this.datas = datas;
        }
        invalidate();
        super.requestLayout();
    }

    /**
     * Uses both spec sizes as given, whatever the measure mode.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Runs on a bounds change or after setDatas. The laid-out width is replaced by oneWidth *
     * wNum, so horizontal sizes do not follow the view width; only the height scales the bands.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || reloadData) {
            screenWidth = right - left;
            screenHeight = bottom - top;
            screenWidth = oneWidth * wNum;
            stepWidth = oneWidth * (wNum / 3);
            stepWidth1 = oneWidth * (wNum / 3);
            maxSize = 6 * 60;
            // Band edges are fractions of a 760-unit height, computed in int arithmetic before
            // widening to float. Example with height 760 and toco shown: fhr spans 18..453 and
            // toco 518..743. That gives tocoVer = 225 / 100 = 2.25 px per unit, and fhrVer = 435 /
            // 160 = 2.71875 on the 50..210 scale.
            fhrTop = screenHeight * 18 / 760;
            // With toco hidden, the fhr band extends down to 720/760 of the height, and tocoTop
            // and tocoVer keep their default of 0.
            if (toco_curve == 1) {
                fhrBottom = screenHeight * 453 / 760;
                tocoTop = screenHeight * 518 / 760;
                tocoBottom = screenHeight * 743 / 760;
                tocoVer = (tocoBottom - tocoTop) / (tocoMax - tocoMin);
            } else {
                fhrBottom = screenHeight * 720 / 760;
            }
            if (interfaceSettings == 0)
                fhrVer = (fhrBottom - fhrTop) / (fhrMax - fhrMin);
            else
                fhrVer = (fhrBottom - fhrTop) / (fhrMax1 - fhrMin1);
            oneHeight = screenHeight / hNum;
            // Resets the sample spacing to the widest level on each of these layout passes, and
            // stepWidth1 to a third of the width, replacing any pinch zoom.
            wide = (screenWidth * 1f / maxSize);
            if (datas != null) {
                // Largest scroll offset; at this offset the last sample lies under the flag at
                // screenWidth / 3.
                lineWidth = (int) ((datas.length - 1) * wide);
            }
        }
    }

    /**
     * Draws in content coordinates. The grid and curves move with getScrollX, while axis labels,
     * dots and the flag add offX so they stay fixed on screen. Drawing order decides overlap:
     * shading first, then minute labels, grid, axis, and finally curves and markers on top.
     */
    protected void onDraw(Canvas canvas) {
        int offX = getScrollX();
        // Shades the band between values 110 and 160, from x 0 across 50 screen widths.
        canvas.drawRect(0, fhrToValue(160), screenWidth * 50, fhrToValue(110), areaPaint);
        int startIndex;
        int num;
        int i = 1;
        int multiple1;
        int startIndex1;
        int num1;
        // Minute labels are drawn only for indexes within num1 of startIndex1. multiple1 thins
        // them as they get closer: at stepWidth1 = screenWidth / 3 every minute is labelled, at
        // half that every second minute, and at a quarter every fourth.
        startIndex1 = (int) (offX / stepWidth1);
        num1 = (int) (screenWidth * 2 / stepWidth1) / 2;
        multiple1 = (int) (screenWidth / 3 / stepWidth1);
        if (startIndex1 - num1 < 0)
            i = 0;
        else
            i = startIndex1 - num1;
        // The label for minute i sits at screenWidth / 3 + i * stepWidth1, the x of the sample at
        // that minute at the current zoom.
        for (; i < startIndex1 + num1; i++) {
            if (interfaceSettings == 0) {
                if (i % multiple1 == 0) {
                    // With toco shown, labels sit midway between the top of the toco band and fhr
                    // value 46 (26 on the wide scale). With toco hidden, they sit just under the
                    // bottom of the fhr band.
                    if (toco_curve == 1)
                        canvas.drawText(String.valueOf(i) + "min", screenWidth / 3f + stepWidth1 * i,
                                (tocoToValue(98) + fhrToValue(46)) / 2, timePaint);
                    else
                        canvas.drawText(String.valueOf(i) + "min", screenWidth / 3f + stepWidth1 * i,
                                fhrToValue(42), timePaint);
                }
            } else {
                if (i % multiple1 == 0) {
                    if (toco_curve == 1)
                        canvas.drawText(String.valueOf(i) + "min", screenWidth / 3f + stepWidth1 * i,
                                (tocoToValue(98) + fhrToValue(26)) / 2, timePaint);
                    else
                        canvas.drawText(String.valueOf(i) + "min", screenWidth / 3f + stepWidth1 * i,
                                fhrToValue(20), timePaint);
                }
            }
        }

        // The grid uses the fixed stepWidth, not the zoomed stepWidth1, so its columns keep their
        // pixel size while zoom changes the sample spacing. With stepWidth = screenWidth / 3, num
        // is 3, so columns startIndex - 3 to startIndex + 2 are drawn.
        startIndex = (int) (offX / stepWidth);
        num = (int) (screenWidth * 2 / stepWidth) / 2;
        int multiple = (int) (screenWidth / 3 / stepWidth);
        if (startIndex - num < 0)
            i = 0;
        else
            i = startIndex - num;
        for (; i < startIndex + num; i++) {
            // Each column i gets a bold line at its right edge (i + 1) * stepWidth, lighter lines
            // at its thirds, and dashed lines at 1/6, 1/2 and 5/6, each spanning the whole fhr
            // scale.
            if (interfaceSettings == 0) {
                canvas.drawLine(stepWidth + stepWidth * i, fhrToValue(210), stepWidth + stepWidth * i,
                        fhrToValue(50), mBoldPaintV);
                canvas.drawLine(stepWidth / 3 * 1f + stepWidth * i, fhrToValue(210), stepWidth / 3 * 1
                        + stepWidth * i, fhrToValue(50), mBoldPaint1);
                canvas.drawLine(stepWidth / 3 * 2f + stepWidth * i, fhrToValue(210), stepWidth / 3
                        * 2 + stepWidth * i, fhrToValue(50), mBoldPaint1);
                canvas.drawLine(stepWidth / 6 * 1f + stepWidth * i, fhrToValue(210), stepWidth / 6
                        * 1 + stepWidth * i, fhrToValue(50), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6 * 3f + stepWidth * i, fhrToValue(210), stepWidth / 6
                        * 3 + stepWidth * i, fhrToValue(50), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6 * 5f + stepWidth * i, fhrToValue(210), stepWidth / 6
                        * 5 + stepWidth * i, fhrToValue(50), mVerticalLinePaint);
            } else {
                canvas.drawLine(stepWidth + stepWidth * i, fhrToValue(240), stepWidth
                        + stepWidth * i, fhrToValue(30), mBoldPaintV);
                canvas.drawLine(stepWidth / 3 * 1f + stepWidth * i, fhrToValue(240), stepWidth / 3 * 1
                        + stepWidth * i, fhrToValue(30), mBoldPaint1);
                canvas.drawLine(stepWidth / 3 * 2f + stepWidth * i, fhrToValue(240), stepWidth / 3
                        * 2 + stepWidth * i, fhrToValue(30), mBoldPaint1);
                canvas.drawLine(stepWidth / 6 * 1f + stepWidth * i, fhrToValue(240), stepWidth / 6
                        * 1 + stepWidth * i, fhrToValue(30), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6 * 3f + stepWidth * i, fhrToValue(240), stepWidth / 6
                        * 3 + stepWidth * i, fhrToValue(30), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6 * 5f + stepWidth * i, fhrToValue(240), stepWidth / 6
                        * 5 + stepWidth * i, fhrToValue(30), mVerticalLinePaint);
                // The wide scale adds horizontal lines at 30, 40, 220, 230 and 240. Each
                // horizontal line runs from x 0 to the right edge of the next column, so later
                // iterations redraw it longer.
                canvas.drawLine(0, fhrToValue(30),
                        stepWidth * 2 + stepWidth * i, fhrToValue(30), mBoldPaint);
                canvas.drawLine(0, fhrToValue(40),
                        stepWidth * 2 + stepWidth * i, fhrToValue(40), mThinPaint);
                canvas.drawLine(0, fhrToValue(220), stepWidth * 2 + stepWidth * i,
                        fhrToValue(220), mThinPaint);
                canvas.drawLine(0, fhrToValue(230), stepWidth * 2 + stepWidth * i,
                        fhrToValue(230), mThinPaint);
                canvas.drawLine(0, fhrToValue(240), stepWidth * 2 + stepWidth * i,
                        fhrToValue(240), mBoldPaint);
            }

            // Toco verticals are drawn whether or not toco is shown. With toco hidden, tocoToValue
            // returns 0 for every value, so these lines have zero length at the top.
            canvas.drawLine(stepWidth + stepWidth * i, tocoToValue(100), stepWidth + stepWidth * i,
                    tocoToValue(0), mBoldPaintV);
            canvas.drawLine(stepWidth / 3 * 1f + stepWidth * i, tocoToValue(100), stepWidth / 3 * 1
                    + stepWidth * i, tocoToValue(0), mBoldPaint1);
            canvas.drawLine(stepWidth / 3 * 2f + stepWidth * i, tocoToValue(100), stepWidth / 3
                    * 2 + stepWidth * i, tocoToValue(0), mBoldPaint1);
            canvas.drawLine(stepWidth / 6 * 1f + stepWidth * i, tocoToValue(100), stepWidth / 6
                    * 1 + stepWidth * i, tocoToValue(0), mVerticalLinePaint);
            canvas.drawLine(stepWidth / 6 * 3f + stepWidth * i, tocoToValue(100), stepWidth / 6
                    * 3 + stepWidth * i, tocoToValue(0), mVerticalLinePaint);
            canvas.drawLine(stepWidth / 6 * 5f + stepWidth * i, tocoToValue(100), stepWidth / 6
                    * 5 + stepWidth * i, tocoToValue(0), mVerticalLinePaint);
            // Horizontal fhr lines every 10 units, with 60 and each 30 above it bold.
            canvas.drawLine(0, fhrToValue(50),
                    stepWidth * 2 + stepWidth * i, fhrToValue(50), mThinPaint);
            canvas.drawLine(0, fhrToValue(60), stepWidth * 2 + stepWidth * i,
                    fhrToValue(60), mBoldPaint);
            canvas.drawLine(0, fhrToValue(70), stepWidth * 2 + stepWidth * i,
                    fhrToValue(70), mThinPaint);
            canvas.drawLine(0, fhrToValue(80), stepWidth * 2 + stepWidth * i,
                    fhrToValue(80), mThinPaint);
            canvas.drawLine(0, fhrToValue(90), stepWidth * 2 + stepWidth * i,
                    fhrToValue(90), mBoldPaint);
            canvas.drawLine(0, fhrToValue(100), stepWidth * 2 + stepWidth * i,
                    fhrToValue(100), mThinPaint);
            canvas.drawLine(0, fhrToValue(110), stepWidth * 2 + stepWidth * i,
                    fhrToValue(110), mThinPaint);
            canvas.drawLine(0, fhrToValue(120), stepWidth * 2 + stepWidth * i,
                    fhrToValue(120), mBoldPaint);
            canvas.drawLine(0, fhrToValue(130), stepWidth * 2 + stepWidth * i,
                    fhrToValue(130), mThinPaint);
            canvas.drawLine(0, fhrToValue(140), stepWidth * 2 + stepWidth * i,
                    fhrToValue(140), mThinPaint);
            canvas.drawLine(0, fhrToValue(150), stepWidth * 2 + stepWidth * i,
                    fhrToValue(150), mBoldPaint);
            canvas.drawLine(0, fhrToValue(160), stepWidth * 2 + stepWidth * i,
                    fhrToValue(160), mThinPaint);
            canvas.drawLine(0, fhrToValue(170), stepWidth * 2 + stepWidth * i,
                    fhrToValue(170), mThinPaint);
            canvas.drawLine(0, fhrToValue(180), stepWidth * 2 + stepWidth * i,
                    fhrToValue(180), mBoldPaint);
            canvas.drawLine(0, fhrToValue(190), stepWidth * 2 + stepWidth * i,
                    fhrToValue(190), mThinPaint);
            canvas.drawLine(0, fhrToValue(200), stepWidth * 2 + stepWidth * i,
                    fhrToValue(200), mThinPaint);
            canvas.drawLine(0, fhrToValue(210), stepWidth * 2 + stepWidth * i,
                    fhrToValue(210), mBoldPaint);
            // Toco lines every 10 units, with every 20 bold.
            if (toco_curve == 1) {
                canvas.drawLine(0, tocoToValue(0), stepWidth * 2 + stepWidth * i,
                        tocoToValue(0), mBoldPaint);
                canvas.drawLine(0, tocoToValue(10), stepWidth * 2 + stepWidth * i,
                        tocoToValue(10), mThinPaint);
                canvas.drawLine(0, tocoToValue(20), stepWidth * 2 + stepWidth * i,
                        tocoToValue(20), mBoldPaint);
                canvas.drawLine(0, tocoToValue(30), stepWidth * 2 + stepWidth * i,
                        tocoToValue(30), mThinPaint);
                canvas.drawLine(0, tocoToValue(40), stepWidth * 2 + stepWidth * i,
                        tocoToValue(40), mBoldPaint);
                canvas.drawLine(0, tocoToValue(50), stepWidth * 2 + stepWidth * i,
                        tocoToValue(50), mThinPaint);
                canvas.drawLine(0, tocoToValue(60), stepWidth * 2 + stepWidth * i,
                        tocoToValue(60), mBoldPaint);
                canvas.drawLine(0, tocoToValue(70), stepWidth * 2 + stepWidth * i,
                        tocoToValue(70), mThinPaint);
                canvas.drawLine(0, tocoToValue(80), stepWidth * 2 + stepWidth * i,
                        tocoToValue(80), mBoldPaint);
                canvas.drawLine(0, tocoToValue(90), stepWidth * 2 + stepWidth * i,
                        tocoToValue(90), mThinPaint);
                canvas.drawLine(0, tocoToValue(100), stepWidth * 2 + stepWidth * i,
                        tocoToValue(100), mBoldPaint);
            }
        }

        // Axis labels stay fixed on screen at oneWidth / 4 + offX, with the text baseline two
        // units below each labelled line.
        canvas.drawText("60", oneWidth / 4 + offX, fhrToValue(58), timePaint);
        canvas.drawText("90", oneWidth / 4 + offX, fhrToValue(88), timePaint);
        canvas.drawText("120", oneWidth / 4 + offX, fhrToValue(118), timePaint);
        canvas.drawText("150", oneWidth / 4 + offX, fhrToValue(148), timePaint);
        canvas.drawText("180", oneWidth / 4 + offX, fhrToValue(178), timePaint);
        canvas.drawText("210", oneWidth / 4 + offX, fhrToValue(208), timePaint);
        // The flag at screenWidth / 3 marks the scroll position. The sample at index offX / wide
        // is drawn under it, and setPostion turns that same index into a playback time.
        if (interfaceSettings == 0) {
            canvas.drawBitmap(flagBmp, offX + screenWidth / 3f - 8, fhrToValue(213), null);
            canvas.drawLine(oneWidth / 2 + offX, fhrToValue(210), oneWidth / 2 + offX, fhrToValue(50),
                    mBoldPaint);
        } else {
            canvas.drawText("30", oneWidth / 4 + offX, fhrToValue(28), timePaint);
            canvas.drawText("240", oneWidth / 4 + offX, fhrToValue(238), timePaint);
            canvas.drawCircle((oneWidth / 2 + offX), fhrToValue(30), circleZize,
                    mBoldPaintV);
            canvas.drawCircle((oneWidth / 2 + offX), fhrToValue(240), circleZize,
                    mBoldPaintV);
            canvas.drawBitmap(flagBmp, offX + screenWidth / 3f - 8, fhrToValue(244),
                    null);
            canvas.drawLine(oneWidth / 2 + offX, fhrToValue(240), oneWidth / 2 + offX,
                    fhrToValue(30), mBoldPaint);
        }
        // On the toco axis, the "0" label sits three units under its line; the others follow the
        // same two-unit offset as the fhr labels.
        canvas.drawText("0", oneWidth / 4 + offX, tocoToValue(-3), timePaint);
        canvas.drawText("20", oneWidth / 4 + offX, tocoToValue(17), timePaint);
        canvas.drawText("40", oneWidth / 4 + offX, tocoToValue(37), timePaint);
        canvas.drawText("60", oneWidth / 4 + offX, tocoToValue(57), timePaint);
        canvas.drawText("80", oneWidth / 4 + offX, tocoToValue(77), timePaint);
        canvas.drawText("100", oneWidth / 4 + offX, tocoToValue(97), timePaint);

        canvas.drawLine(oneWidth / 2 + offX, tocoToValue(100), oneWidth / 2 + offX, tocoToValue(0),
                mBoldPaint);

        // Dots on the fixed axis at each labelled value.
        canvas.drawCircle((oneWidth / 2 + offX), fhrToValue(60), circleZize, mBoldPaintV);
        canvas.drawCircle((oneWidth / 2 + offX), fhrToValue(90), circleZize, mBoldPaintV);
        canvas.drawCircle((oneWidth / 2 + offX), fhrToValue(120), circleZize, mBoldPaintV);
        canvas.drawCircle((oneWidth / 2 + offX), fhrToValue(150), circleZize, mBoldPaintV);
        canvas.drawCircle((oneWidth / 2 + offX), fhrToValue(180), circleZize, mBoldPaintV);
        canvas.drawCircle((oneWidth / 2 + offX), fhrToValue(210), circleZize, mBoldPaintV);
        if (toco_curve == 1) {
            canvas.drawCircle((oneWidth / 2 + offX), tocoToValue(0), circleZize, mBoldPaintV);
            canvas.drawCircle((oneWidth / 2 + offX), tocoToValue(20), circleZize, mBoldPaintV);
            canvas.drawCircle((oneWidth / 2 + offX), tocoToValue(40), circleZize, mBoldPaintV);
            canvas.drawCircle((oneWidth / 2 + offX), tocoToValue(60), circleZize, mBoldPaintV);
            canvas.drawCircle((oneWidth / 2 + offX), tocoToValue(80), circleZize, mBoldPaintV);
            canvas.drawCircle((oneWidth / 2 + offX), tocoToValue(100), circleZize, mBoldPaintV);
        }

        mBoldPaintV.setAntiAlias(true);
        // Without data only the grid is drawn.
        if (datas == null)
            return;
        // Each step joins sample i - 1 to sample i, one wide apart, so the loop does nothing for
        // fewer than two samples.
        for (i = 1; i < datas.length; i++) {
            int lastValue = datas[i - 1].heartRate;
            int currValue = datas[i].heartRate;
            int lastValue2 = datas[i - 1].heartRate2;
            int currValue2 = datas[i].heartRate2;
            int lastTocoValue = datas[i - 1].tocoWave;
            int currTocoValue = datas[i].tocoWave;
            int status = datas[i].status1;
            int lastAfmValue = datas[i - 1].afmWave;
            int currAfmValue = datas[i].afmWave;
            float lastX = (i - 1) * wide + oneWidth * START_X_NUM;
            float currX = i * wide + oneWidth * START_X_NUM;
            float lastY = fhrToValue(lastValue);
            float currY = fhrToValue(currValue);
            float lastY2 = 0;
            float currY2 = 0;
            int rateValueMin1 = 0;
            int rateValueMax1 = 0;
            int rateValueMin2 = 0;
            int rateValueMax2 = 0;
            // curve_interval shifts the second curve down by 0, 20 or 30 units and moves its
            // accepted range to match. On the 50..210 scale, heartRate2 must lie in 50..210,
            // 70..230 or 80..240; for example, with interval 1 a value of 150 is drawn at 130. Any
            // other interval leaves both y values at 0 and both ranges at 0..0.
            if (curve_interval == 0) {
                lastY2 = fhrToValue(lastValue2);
                currY2 = fhrToValue(currValue2);
                rateValueMin1 = fhrMin;
                rateValueMax1 = fhrMax;
                rateValueMin2 = fhrMin1;
                rateValueMax2 = fhrMax1;
            } else if (curve_interval == 1) {
                lastY2 = fhrToValue(lastValue2 - 20);
                currY2 = fhrToValue(currValue2 - 20);
                rateValueMin1 = fhrMin + 20;
                rateValueMax1 = fhrMax + 20;
                rateValueMin2 = fhrMin;
                rateValueMax2 = fhrMax1;
            } else if (curve_interval == 2) {
                lastY2 = fhrToValue(lastValue2 - 30);
                currY2 = fhrToValue(currValue2 - 30);
                rateValueMin1 = fhrMin + 30;
                rateValueMax1 = fhrMax + 30;
                rateValueMin2 = fhrMin + 10;
                rateValueMax2 = fhrMax1;
            }
            float lastTocoY = tocoToValue(lastTocoValue);
            float currTocoY = tocoToValue(currTocoValue);
            float lastAfmY = afmToValue(lastAfmValue);
            float currAfmY = afmToValue(currAfmValue);
            // A segment is drawn only when both ends lie inside the active scale. Out-of-range
            // ends, 0 included, leave a gap in the curve.
            if (single_double == 0) {
                if (interfaceSettings == 0) {
                    boolean breakflag;
                    // Example: 140 followed by 175 differs by 35, more than breakValue 30, so only
                    // a point at 175 is drawn instead of a line.
                    if (new BigDecimal(lastValue - currValue).abs().intValue() <= breakValue)
                        breakflag = true;
                    else
                        breakflag = false;
                    if (lastValue >= fhrMin && lastValue <= fhrMax && currValue >= fhrMin
                            && currValue <= fhrMax) {
                        if (breakflag) {
                            canvas.drawLine(lastX, lastY, currX, currY, mFhr1Paint);
                        } else {
                            canvas.drawPoint(currX, currY, mFhr1Paint);
                        }
                    }
                } else {
                    boolean breakflag;
                    if (new BigDecimal(lastValue - currValue).abs().intValue() <= breakValue)
                        breakflag = true;
                    else
                        breakflag = false;
                    if (lastValue >= fhrMin1 && lastValue <= fhrMax1 && currValue >= fhrMin1
                            && currValue <= fhrMax1) {
                        if (breakflag) {
                            canvas.drawLine(lastX, lastY, currX, currY, mFhr1Paint);
                        } else {
                            canvas.drawPoint(currX, currY, mFhr1Paint);
                        }
                    }
                }
            } else {
                if (interfaceSettings == 0) {
                    boolean breakflag;
                    if (new BigDecimal(lastValue - currValue).abs().intValue() <= breakValue)
                        breakflag = true;
                    else
                        breakflag = false;
                    if (lastValue >= fhrMin && lastValue <= fhrMax && currValue >= fhrMin
                            && currValue <= fhrMax) {
                        if (breakflag) {
                            canvas.drawLine(lastX, lastY, currX, currY, mFhr1Paint);
                        } else {
                            canvas.drawPoint(currX, currY, mFhr1Paint);
                        }
                    }
                    // The second curve follows the same jump rule, checked against the shifted
                    // range chosen above: rateValueMin1/Max1 on this scale, rateValueMin2/Max2 on
                    // the wide one.
                    boolean breakflag2;
                    if (new BigDecimal(lastValue2 - currValue2).abs().intValue() <= breakValue)
                        breakflag2 = true;
                    else
                        breakflag2 = false;
                    if (lastValue2 >= rateValueMin1 && lastValue2 <= rateValueMax1
                            && currValue2 >= rateValueMin1 && currValue2 <= rateValueMax1) {
                        if (breakflag2) {
                            canvas.drawLine(lastX, lastY2, currX, currY2, mFhr2Paint);
                        } else {
                            canvas.drawPoint(currX, currY2, mFhr2Paint);
                        }
                    }
                } else {
                    boolean breakflag;
                    if (new BigDecimal(lastValue - currValue).abs().intValue() <= breakValue)
                        breakflag = true;
                    else
                        breakflag = false;
                    if (lastValue >= fhrMin1 && lastValue <= fhrMax1 && currValue >= fhrMin1
                            && currValue <= fhrMax1) {
                        if (breakflag) {
                            canvas.drawLine(lastX, lastY, currX, currY, mFhr1Paint);
                        } else {
                            canvas.drawPoint(currX, currY, mFhr1Paint);
                        }
                    }
                    boolean breakflag2;
                    if (new BigDecimal(lastValue2 - currValue2).abs().intValue() <= breakValue)
                        breakflag2 = true;
                    else
                        breakflag2 = false;
                    if (lastValue2 >= rateValueMin2 && lastValue2 <= rateValueMax2
                            && currValue2 >= rateValueMin2 && currValue2 <= rateValueMax2) {
                        if (breakflag2) {
                            canvas.drawLine(lastX, lastY2, currX, currY2, mFhr2Paint);
                        } else {
                            canvas.drawPoint(currX, currY2, mFhr2Paint);
                        }
                    }
                }
            }
            // Toco and afm curves are joined without any range or jump check.
            if (toco_curve == 1)
                canvas.drawLine(lastX, lastTocoY, currX, currTocoY, mTocoPaint);
            if (afm_curve == 1)
                canvas.drawLine(lastX, lastAfmY, currX, currAfmY, mAfmPaint);
            // beatBd marks a strip one sample wide between fhr 190 and 200, in the afm colour.
            if (datas[i].beatBd == 1) {
                canvas.drawRect(currX - wide / 2, fhrToValue(200), currX + wide / 2,
                        fhrToValue(190), mAfmPaint);
            }
            // beatZd, and bit 0x10 of status1, draw bitmaps near the top of the fhr band; the
            // reset mark appears only when toco is shown.
            if (interfaceSettings == 0) {
                if (datas[i].beatZd == 1) {
                    canvas.drawBitmap(beatZdbmp, currX - wide / 2, fhrToValue(210), null);
                }
                if (toco_curve == 1 && (status & 0x10) != 0) {
                    canvas.drawBitmap(tocoResetBmp, currX - wide / 2, fhrToValue(195), null);
                }
            } else {
                if (datas[i].beatZd == 1) {
                    canvas.drawBitmap(beatZdbmp, currX - wide / 2, fhrToValue(240), null);
                }
                if (toco_curve == 1 && (status & 0x10) != 0) {
                    canvas.drawBitmap(tocoResetBmp, currX - wide / 2, fhrToValue(222), null);
                }
            }
        }
    }

    /**
     * Maps a value to y: the scale maximum maps to fhrTop, and each unit lower adds fhrVer.
     * Example on the 50..210 scale with fhrTop 18 and fhrVer 2.71875: 210 gives 18, 130 gives 18 +
     * 80 * 2.71875 = 235.5, and 50 gives 453.
     */
    private float fhrToValue(int value) {
        float res;
        if (interfaceSettings == 0) {
            res = fhrTop + fhrVer * (fhrMax - value);
        } else {
            res = fhrTop + fhrVer * (fhrMax1 - value);
        }
        return res;
    }

    /**
     * Same mapping for the toco band: 100 maps to tocoTop and 0 to tocoBottom. Values outside
     * 0..100, such as the -3 used for a label, fall outside the band.
     */
    private float tocoToValue(int value) {
        float res = tocoTop + tocoVer * (tocoMax - value);
        return res;
    }

    /**
     * Plots afm values on the fhr band, raised by 50 (30 on the wide scale), so afm 0 sits on the
     * bottom line of the band and afm 20 is drawn where fhr 70 would be.
     */
    private float afmToValue(int value) {
        float res;
        if (interfaceSettings == 0) {
            res = fhrTop + fhrVer * (fhrMax - value - 50);
        } else {
            res = fhrTop + fhrVer * (fhrMax1 - value - 30);
        }
        return res;
    }

    /**
     * Handles every touch itself and returns true for each one. ANDing with getActionMasked gives
     * the masked action, because the masked action is the low byte of getAction.
     */
    public boolean dispatchTouchEvent(MotionEvent e) {
        int action = e.getAction();
        switch (action & e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = NONE;
                last = (int) e.getX();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(e);
                if (oldDist > 10f) {
                    mode = ZOOM;
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM) {
                    mode = NONE;
                }
                return true;
            case MotionEvent.ACTION_UP:
                break;
            // Pinching in halves wide and stepWidth1, and pinching out doubles them, each clamped.
            // With screenWidth 936, stepWidth1 moves among 312, 156 and 78; the toast shows X4, X2
            // or X1, or the max or min string when a clamp is hit.
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {
                    isToastMax = false;
                    isToastMin = false;
                    float newDist = spacing(e);
                    float spacing = newDist - oldDist;
                    if (Math.abs(spacing) > 33f) {
                        oldDist = newDist;
                        if (spacing < 0) {
                            wide = wide / 2;
                            float minWide = 1f * screenWidth / maxSize / 4;
                            wide = wide < minWide ? minWide : wide;
                            stepWidth1 = stepWidth1 / 2;
                            float minWidth = screenWidth / 12f;
                            if (stepWidth1 < minWidth) {
                                stepWidth1 = minWidth;
                                isToastMin = true;
                            }
                        } else {
                            wide = wide * 2;
                            float maxWide = 1f * screenWidth / maxSize;
                            wide = wide > maxWide ? maxWide : wide;
                            stepWidth1 = stepWidth1 * 2;
                            float maxWidth = screenWidth / 3f;
                            if (stepWidth1 > maxWidth) {
                                stepWidth1 = maxWidth;
                                isToastMax = true;
                            }
                        }
                        String toastString = "X" + (int) (stepWidth1 * 12f / screenWidth);
                        if (isToastMax)
                            toastString = getResources().getString(R.string.max);
                        else if (isToastMin)
                            toastString = getResources().getString(R.string.min);
                        Toast mToast = Toast.makeText(getContext(), toastString, Toast.LENGTH_SHORT);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                        mToast.show();
                        // lineWidth follows the new wide, so the scroll range still ends at the
                        // last sample.
                        if (datas != null) {
                            lineWidth = (int) ((datas.length - 1) * wide);
                        }
                        mode = ZOOM_FINISH;
                        invalidate();
                    }
                } else {
                    // Outside a pinch, a drag becomes SCROLL only once it is more than 10 px from
                    // last. Because last advances only when a scroll is applied, smaller moves add
                    // up until they pass that threshold.
                    float moveX = e.getX() - last;
                    mode = Math.abs(moveX) > 10 ? SCROLL : NONE;
                }
                break;
            default:
                return true;
        }
        // ACTION_UP also reaches this point, applying the final drag distance if mode is still
        // SCROLL.
        if (mode == SCROLL) {
            int offX = getScrollX();
            int currX = (int) e.getX();
            int gapX = last - currX;
            last = currX;
            // The new target is the current offset plus the finger travel since the last event,
            // clamped to 0..lineWidth.
            gapX += offX;
            if (gapX < 0) {
                gapX = 0;
            } else if (gapX > lineWidth) {
                gapX = lineWidth;
            }
            if (gapX >= 0)
                setPostion(gapX);
        }
        return true;
    }

    /**
     * Scrolls, then converts the offset to a time at 500 ms per sample; for example, offset 312 at
     * wide 2.6 gives 312 * 500 / 2.6 = 60000 ms. A MediaPlayer, if set, is sought to that time;
     * the listener is told only when no player is set.
     */
    private void setPostion(int newPos) {
        scrollTo(newPos, 0);
        int time = (int) (newPos * 500 / wide);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        } else if (mNotifyListener != null) {
            mNotifyListener.notifyScrolled(time);
        }
    }

    /**
     * Inverse of setPostion, without notifying anyone: 60000 ms at wide 2.6 gives offset 312. The
     * offset is not clamped to 0..lineWidth, and with wide 0 the view scrolls to 0.
     */
    public void setTime(int time) {
        int offX = 0;
        if (wide != 0)
            offX = (int) (time * wide / 500);
        scrollTo(offX, 0);
    }

    /**
     * Scrolls to lineWidth, which puts the newest sample under the flag.
     */
    public void scrollEnd() {
        scrollTo(lineWidth, 0);
    }

    /**
     * Distance between pointers 0 and 1. It is called only on a second pointer going down or while
     * mode is ZOOM.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Once a player is set, scrolling seeks it directly and the scroll listener is no longer
     * called.
     */
    public void setMediaPlay(MediaPlayer player) {
        mediaPlayer = player;
    }

    public void setNotifycrolledListener(notifyScrolledListener listener) {
        mNotifyListener = listener;
    }

    /**
     * Receives the playback time in ms for each touch-driven scroll step when no MediaPlayer is
     * set.
     */
    public interface notifyScrolledListener {
        void notifyScrolled(int time);
    }
}
