/*
 * Draws a scrollable chart of heart-rate and contraction samples: a heart-rate band above an
 * optional contraction (toco) band, each with 60-, 20- and 10-second gridlines, plus the recorded
 * curves, event marks and numbered score labels. init loads paints, bitmaps and the stored
 * "config" settings, which choose the 50–210 or 30–240 heart-rate scale, single or twin curves,
 * the twin curve's downward shift, and whether the toco and movement curves are shown. setDatas
 * stores the samples and requests a layout. onLayout then derives the band edges, pixels per unit,
 * the per-sample width wide and the scroll limit lineWidth, which onDraw and
 * fhrToValue/tocoToValue depend on. Horizontal drags scroll the view within 0..lineWidth and turn
 * the scroll x into milliseconds at 500 ms per sample for a MediaPlayer or a listener; setTime
 * performs the reverse conversion.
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
import android.view.MotionEvent;
import android.view.View;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.bean.ScoreResultData;
import com.taltavel.luckbaby.utils.DensityUtil;

import java.math.BigDecimal;

/**
 * 自定义波形view
 * 设置数据后invalidate()由系统调用onDraw方法
 */
public class RecordScoreEcgView extends View {
    private float oneHeight;
    private float hNum = 17;
    private int wNum = 9;
    /**
     * Base grid unit of 52 dp in pixels: a grid column is three of these, and the default sample
     * width is nine of them spread over maxSize samples.
     */
    private int oneWidth = DensityUtil.dip2px(52);
    //心率水平范围
    private int breakValue = 30;
    /**
     * fhrMax and fhrMin bound the heart rates drawn on the 50–210 scale, and fhrMax1 and fhrMin1
     * bound them on the 30–240 scale. A first-curve segment is drawn only when both of its
     * endpoints fall within the active bound.
     */
    private int fhrMax = 210;
    private int fhrMin = 50;
    private int fhrMax1 = 240;
    private int fhrMin1 = 30;
    private int tocoMax = 100;
    private int tocoMin = 0;

    //FHR
    private Paint mFhr1Paint;//左侧心率波折曲线
    private Paint mFhr2Paint;//右侧心率波折曲线
    private Paint mTocoPaint;//右侧宫缩波折曲线

    //曲线区域
    private float fhrTop;//心率波折曲线的顶边范围
    private float fhrBottom;//心率波折曲线的底边范围
    private float tocoTop;//宫缩曲线的顶边范围
    private float tocoBottom;//宫缩曲线的底边范围
    /**
     * Pixels per heart-rate unit, set in onLayout; fhrToValue multiplies it by the distance of a
     * value below the top of the scale.
     */
    private float fhrVer;
    /**
     * Pixels per contraction unit across 0–100. It stays 0 while the contraction band has never
     * been laid out, and tocoToValue then returns tocoTop for any value.
     */
    private float tocoVer;

    private Paint mBoldPaint;//深线
    private Paint mBoldPaintV;//深线
    private Paint mBoldPaint1;
    private Paint mThinPaint;//浅线
    private Paint mAfmPaint;


    private Paint mVerticalLinePaint;//竖虚线
    /**
     * Width of one grid column, three oneWidth units. At the default sample width of oneWidth/40
     * this spans 120 samples, which at setPostion's 500 ms per sample is 60 seconds.
     */
    private float stepWidth;
    private float stepWidth1;
    /**
     * Pixels per sample. The initial 2 only lasts until the first onLayout replaces it; setPostion
     * and setTime divide and multiply by it.
     */
    private float wide = 2f;

    private Paint timePaint;
    private int widthPixels;
    /**
     * Samples that fit into nine oneWidth units at the default width; onLayout resets it to 360.
     */
    private int maxSize = 360;
    private Context context;
    private Bitmap flagBmp, tocoResetBmp;
    private Bitmap beatZdbmp;
    /**
     * Placeholder sample list that setDatas uses when it is given null.
     */
    private Listener.TimeData[] demoData = null;
    /**
     * Samples currently drawn. It stays null until setDatas runs, and onDraw then draws only the
     * grid.
     */
    private Listener.TimeData[] datas;
    private Paint tocoPaint;
    /**
     * mode holds one of these: NONE after a down or a short move, SCROLL while a drag exceeds 10
     * px, ZOOM while a second pointer is more than 10 px from the first.
     */
    private final static int ZOOM = 1;
    private final static int NONE = 0;
    private final static int ZOOM_FINISH = 2;
    private final static int SCROLL = 3;
    private float oldDist = 1f;
    private boolean isToastMax = false;
    private int screenWidth;
    private int screenHeight;
    private int mode = NONE;
    /**
     * x of the down event or of the last applied scroll step; drag offsets are measured from it.
     */
    private int last;
    /**
     * Scroll limit in pixels, the x of the last sample, computed in onLayout from wide and the
     * sample count.
     */
    private int lineWidth;
    private MediaPlayer mediaPlayer;
    private notifyScrolledListener mNotifyListener;
    private Paint areaPaint;
    private Paint baselinePaint;
    private Paint accPaint;
    private Paint decPaint;
    /**
     * Set by setDatas so that onLayout recomputes the geometry even when the bounds have not
     * changed.
     */
    private boolean reloadData = false;
    private boolean isToastMin;

    /**
     * Radius of the scale dots, 2 or 4 px depending on screen width.
     */
    private int circleZize = 0;//画圆
    private SharedPreferences sp = null;
    //设置
    private int interfaceSettings = 0;//界面设置
    /**
     * single_double 0 draws only the first heart-rate curve, and any other value adds the second.
     * curve_interval 0, 1 or 2 shifts the second curve down by 0, 20 or 30 units.
     */
    private int single_double = 0;//显示单双胎
    private int curve_interval = 0;//双胎曲线间距
    private int toco_curve = 0;//宫缩曲线
    private int afm_curve = 0;//胎动曲线
    private byte mScoreMode = 0;//计分模式
    /**
     * Score result supplying the baseline and the acceleration, deceleration and contraction
     * spans. It stays null until setScoreResultData is called.
     */
    private ScoreResultData mScoreResultData = null;

    public RecordScoreEcgView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * 无波形数据的时候的水平网格
     */
    private void initDemoData() {
        // One sample with every field zero. With a single sample the curve loop has no pairs, so
        // only the grid and scale appear.
        demoData = new Listener.TimeData[1];
        demoData[0] = new Listener.TimeData();
        demoData[0].heartRate = 0;
        demoData[0].tocoWave = 0;
        demoData[0].status1 = 0;
        demoData[0].status2 = 0;
        demoData[0].beatZd = 0;
    }

    public RecordScoreEcgView(Context context) {
        this(context, null, 0);
        this.context = context;
        init();
    }

    public RecordScoreEcgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        init();
    }

    private void init() {
        initDemoData();

        // Shared stroke width for the data curves and the movement curve; baselinePaint adds 0.5
        // px to it.
        float width = getResources().getDimension(R.dimen.line_width);
        mAfmPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mAfmPaint.setColor(Color.GREEN);
        mAfmPaint.setStrokeWidth(width);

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
        // Dash of 8 px on and 6 px off, used for the 10-second lines.
        mVerticalLinePaint.setPathEffect(new DashPathEffect(new float[]{8, 6}, 0));
        //取色method
        mFhr1Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mFhr1Paint.setColor(getResources().getColor(R.color.black));
        mFhr1Paint.setStrokeWidth(width);

        mFhr2Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mFhr2Paint.setColor(context.getResources().getColor(R.color.fhr2_line));
        mFhr2Paint.setStrokeWidth(width);

        mTocoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        mTocoPaint.setColor(context.getResources().getColor(R.color.toco_line));
        mTocoPaint.setStrokeWidth(width);

        // Marker bitmaps are decoded once here and drawn with their top-left corner at the marked
        // point.
        flagBmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.flag_point);
        beatZdbmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.beat_zd);
        tocoResetBmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.toco_reset_mark);

        areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        areaPaint.setColor(getResources().getColor(R.color.mistyrose));

        baselinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        baselinePaint.setColor(getResources().getColor(R.color.line_blue));
        baselinePaint.setStrokeWidth(0.5f + width);

        //计分显示
        accPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        accPaint.setColor(getResources().getColor(R.color.toco_line));
        decPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        decPaint.setColor(getResources().getColor(R.color.red));
        tocoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tocoPaint.setColor(getResources().getColor(R.color.toco_color));

        DisplayMetrics dm = getResources().getDisplayMetrics();
        widthPixels = dm.widthPixels;

        timePaint = new Paint();
        // Displays under 800 px wide get 18 px labels, thinner gridlines and 2 px dots. Wider ones
        // get 28 px labels, heavier lines and 4 px dots.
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
            mBoldPaintV.setStrokeWidth(1.0f);
            circleZize = 4;
        }
        timePaint.setColor(Color.BLACK);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setStrokeWidth(2);

        //获取设置
        sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        //返回其首选项值
        interfaceSettings = sp.getInt("interfaceSettings", 0);
        // Settings are read only here, so a stored change shows in a view built afterwards.
        // interfaceSettings 0 selects the 50–210 scale and any other value the 30–240 scale.
        // "toco" defaults to 1, so the contraction band shows unless disabled, and "afm" defaults
        // to 0, so the movement curve is hidden.
        single_double = sp.getInt("single_double", 0);
        curve_interval = sp.getInt("curve_interval", 0);
        toco_curve = sp.getInt("toco", 1);
        afm_curve = sp.getInt("afm", 0);
    }

    /**
     * 设置数据
     */
    public void setDatas(Listener.TimeData[] datas) {
        // reloadData makes onLayout rebuild wide and lineWidth for the new sample count.
        // requestLayout triggers that pass, and the invalidate redraws with the result.
        reloadData = true;
        if (datas == null) {
            this.datas = demoData;
        } else {
            this.datas = datas;
        }
        invalidate();
        super.requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the size carried in each spec whatever its mode, so the view takes all the space it
        // is offered.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width;
        int height;
        //宽
        width = widthSize;
        //高
        height = heightSize;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry depends on both the view size and the sample count, so it is rebuilt when the
        // bounds change or after setDatas.
        if (changed || reloadData) {
            screenWidth = right - left;
            screenHeight = bottom - top;
            //取X轴的格子数
            stepWidth = oneWidth * 3;
            //不缩放X轴间隔
            stepWidth1 = oneWidth * 3;
            //最大格子数
            int screenWidth1 = oneWidth * 9;
            //一屏宽度内显示的数据点数
            maxSize = 360;
            //FHR顶部=18/760
            fhrTop = screenHeight * 18 / 760;
            // Band edges use integer arithmetic and are truncated. For a 1000 px tall view, fhrTop
            // = 23, fhrBottom = 615, tocoTop = 668 and tocoBottom = 977, so tocoVer = 3.09 px per
            // unit. Without the contraction band, tocoTop, tocoBottom and tocoVer keep their
            // earlier values, which are 0 on the first layout.
            if ((toco_curve == 1)) {
                //FHR底部=468/760
                fhrBottom = screenHeight * 468 / 760;
                //toco顶部=508/760
                tocoTop = screenHeight * 508 / 760;
                //toco底部=743/760
                tocoBottom = screenHeight * 743 / 760;
                //toco=（toco底部-toco顶部）/100
                tocoVer = (tocoBottom - tocoTop) / 100f;
            } else {
                //若无toco曲线，fhr底部=720/760
                fhrBottom = (screenHeight * 720 / 760);//720   为实时曲线竖轴、FHT、toco之间的间隔
            }

            //Fh=FHR底部-FHR顶部 / (210-50)
            if (interfaceSettings == 0) {
                // With the example edges, (615 − 23) / 160 = 3.7 px per unit on the 50–210 scale.
                // The 30–240 scale splits the same height into 210 units.
                fhrVer = (fhrBottom - fhrTop) / (210 - 50) * 1.0f;
            } else {
                fhrVer = (fhrBottom - fhrTop) / (240 - 30) * 1.0f;
            }

            //总格数hNum=17
            oneHeight = screenHeight / 17f;

            // k is how many samples fit across the view at the default width screenWidth1/maxSize,
            // which is oneWidth/40. With oneWidth 156 px and a 1080 px view, the default wide is
            // 3.9 and k ≈ 277. Longer data is squeezed to fit: 500 samples give wide = 2.16 and
            // lineWidth = 1077. Shorter data keeps 3.9 px, so 200 samples give lineWidth = 776.
            float k = screenWidth / (screenWidth1 * 1.0f / maxSize);
            //data长度>幕宽格子时生成
            if (datas != null && datas.length > k) {
                //通过格的个数平分幕宽的像素->每个格子的宽度wide
                wide = screenWidth * 1.0f / datas.length;
                //横向滚动一个格的长度*（数据-1）
                lineWidth = (int) (wide * (datas.length - 1));
            } else {
                // Default sample width. lineWidth is 0 when no data has been set.
                wide = screenWidth1 * 1.0f / maxSize;
                lineWidth = datas == null ? 0 : (int) (wide * (datas.length - 1));
            }
        }
    }

    /*
     * 画网格，根据格点位置画数据线
	 */
    @Override
    protected void onDraw(Canvas canvas) {
        // The canvas is already shifted by the scroll offset, so adding offX to an x pins it to
        // the screen, as the axis labels do, while plain x values scroll with the data.
        int offX = getScrollX();

        //110~160区域背景
        canvas.drawRect(0, fhrToValue(160), screenWidth * 50, fhrToValue(110), areaPaint);
        //横向滚轴移动距离/一个格的长度=滚轴移动格的个数
        int startIndex = (int) (offX / stepWidth);
        //两倍幕宽内的格子个数
        int num = (int) ((screenWidth * 2) / stepWidth / 1);
        int thirdSteps = (int) ((screenWidth / 3) / stepWidth);
        // Columns are drawn from two screen widths left of the scroll column to two screen widths
        // right of it, starting at 0. With a 1080 px view and stepWidth 468, num is 4, so at offX
        // 0 columns 0–3 are drawn.
        int i;
        //起始格=滚轴移动格-两倍幕宽格数
        if ((startIndex - num) < 0) {
            i = 0;
        } else {
            i = startIndex - num;
        }
        //从起始格到滚轴移动格的格子数+两倍幕宽格数，包括屏内+左右屏外
        for (; i < (startIndex + num); i++) {
            // In column i the bold line marks its right edge at stepWidth·(i+1), two solid lines
            // divide it into thirds, and three dashed lines sit at the odd sixths. The vertical
            // lines run over the active scale, 50–210 or 30–240.
            if (interfaceSettings == 0) {
                //60秒间隔，从FHR格顶画线到格底
                canvas.drawLine(stepWidth + stepWidth * i, fhrToValue(210), stepWidth + stepWidth * i, fhrToValue(50), mBoldPaintV);
                //20秒间隔
                canvas.drawLine(stepWidth / 3 * 1.0f + stepWidth * i, fhrToValue(210), stepWidth / 3 * 1.0f + stepWidth * i, fhrToValue(50), mBoldPaint1);
                canvas.drawLine(stepWidth / 3 * 2f + stepWidth * i, fhrToValue(210), stepWidth / 3 * 2f + stepWidth * i, fhrToValue(50), mBoldPaint1);
                //10秒间隔
                canvas.drawLine(stepWidth / 6 * 1.0f + stepWidth * i, fhrToValue(210), stepWidth / 6 * 1.0f + stepWidth * i, fhrToValue(50), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6 * 3f + stepWidth * i, fhrToValue(210), stepWidth / 6 * 3f + stepWidth * i, fhrToValue(50), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6 * 5f + stepWidth * i, fhrToValue(210), stepWidth / 6 * 5f + stepWidth * i, fhrToValue(50), mVerticalLinePaint);
            } else {
                //FHR 顶上、底部画线
                canvas.drawLine(stepWidth + stepWidth * i, fhrToValue(240), stepWidth + stepWidth * i, fhrToValue(30), mBoldPaintV);
                canvas.drawLine(stepWidth / 3 * 1.0f + stepWidth * i, fhrToValue(240), stepWidth / 3 * 1.0f + stepWidth * i, fhrToValue(30), mBoldPaint1);
                canvas.drawLine(stepWidth / 3 * 2f + stepWidth * i, fhrToValue(240), stepWidth / 3 * 2f + stepWidth * i, fhrToValue(30), mBoldPaint1);

                canvas.drawLine(stepWidth / 6 * 1.0f + stepWidth * i, fhrToValue(240), stepWidth / 6 * 1.0f + stepWidth * i, fhrToValue(30), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6 * 3f + stepWidth * i, fhrToValue(240), stepWidth / 6 * 3f + stepWidth * i, fhrToValue(30), mVerticalLinePaint);
                canvas.drawLine(stepWidth / 6 * 5f + stepWidth * i, fhrToValue(240), stepWidth / 6 * 5f + stepWidth * i, fhrToValue(30), mVerticalLinePaint);

                //30 竖格底线
                canvas.drawLine(0, fhrToValue(30), stepWidth * 2 + stepWidth * i, fhrToValue(30), mBoldPaint);
                //竖格渐变方格浅色度
                canvas.drawLine(0, fhrToValue(40), stepWidth * 2 + stepWidth * i, fhrToValue(40), mThinPaint);
                canvas.drawLine(0, fhrToValue(220), stepWidth * 2 + stepWidth * i, fhrToValue(220), mThinPaint);
                //竖格渐变方格浅色度
                canvas.drawLine(0, fhrToValue(230), stepWidth * 2 + stepWidth * i, fhrToValue(230), mThinPaint);
                //240 竖格顶线
                canvas.drawLine(0, fhrToValue(240), stepWidth * 2 + stepWidth * i, fhrToValue(240), mBoldPaint);
            }
            //toco 60秒均分线
            canvas.drawLine(stepWidth + stepWidth * i, tocoToValue(100), stepWidth + stepWidth * i, tocoToValue(0), mBoldPaintV);
            canvas.drawLine(stepWidth / 3 * 1.0f + stepWidth * i, tocoToValue(100), stepWidth / 3 * 1.0f + stepWidth * i, tocoToValue(0), mBoldPaint1);
            canvas.drawLine(stepWidth / 3 * 2f + stepWidth * i, tocoToValue(100), stepWidth / 3 * 2f + stepWidth * i, tocoToValue(0), mBoldPaint1);
            //10秒间隔虚线
            canvas.drawLine(stepWidth / 6 * 1.0f + stepWidth * i, tocoToValue(100), stepWidth / 6 * 1.0f + stepWidth * i, tocoToValue(0), mVerticalLinePaint);
            canvas.drawLine(stepWidth / 6 * 3f + stepWidth * i, tocoToValue(100), stepWidth / 6 * 3f + stepWidth * i, tocoToValue(0), mVerticalLinePaint);
            canvas.drawLine(stepWidth / 6 * 5f + stepWidth * i, tocoToValue(100), stepWidth / 6 * 5f + stepWidth * i, tocoToValue(0), mVerticalLinePaint);
            //渐变方格深色度
            canvas.drawLine(0, fhrToValue(50), stepWidth * 2 + stepWidth * i, fhrToValue(50), mThinPaint);
            // Horizontal lines run from 0 to the end of the column after i and are redrawn on
            // every pass, so the last pass sets how far they reach. Lines at 60, 90 … 210 are bold
            // to match the axis labels, and the 10-unit lines between them are thin.
            canvas.drawLine(0, fhrToValue(60), stepWidth * 2 + stepWidth * i, fhrToValue(60), mBoldPaint);
            canvas.drawLine(0, fhrToValue(70), stepWidth * 2 + stepWidth * i, fhrToValue(70), mThinPaint);
            canvas.drawLine(0, fhrToValue(80), stepWidth * 2 + stepWidth * i, fhrToValue(80), mThinPaint);
            canvas.drawLine(0, fhrToValue(90), stepWidth * 2 + stepWidth * i, fhrToValue(90), mBoldPaint);
            canvas.drawLine(0, fhrToValue(100), stepWidth * 2 + stepWidth * i, fhrToValue(100), mThinPaint);
            canvas.drawLine(0, fhrToValue(110), stepWidth * 2 + stepWidth * i, fhrToValue(110), mThinPaint);
            canvas.drawLine(0, fhrToValue(120), stepWidth * 2 + stepWidth * i, fhrToValue(120), mBoldPaint);
            canvas.drawLine(0, fhrToValue(130), stepWidth * 2 + stepWidth * i, fhrToValue(130), mThinPaint);
            canvas.drawLine(0, fhrToValue(140), stepWidth * 2 + stepWidth * i, fhrToValue(140), mThinPaint);
            canvas.drawLine(0, fhrToValue(150), stepWidth * 2 + stepWidth * i, fhrToValue(150), mBoldPaint);
            canvas.drawLine(0, fhrToValue(160), stepWidth * 2 + stepWidth * i, fhrToValue(160), mThinPaint);
            canvas.drawLine(0, fhrToValue(170), stepWidth * 2 + stepWidth * i, fhrToValue(170), mThinPaint);
            canvas.drawLine(0, fhrToValue(180), stepWidth * 2 + stepWidth * i, fhrToValue(180), mBoldPaint);
            canvas.drawLine(0, fhrToValue(190), stepWidth * 2 + stepWidth * i, fhrToValue(190), mThinPaint);
            canvas.drawLine(0, fhrToValue(200), stepWidth * 2 + stepWidth * i, fhrToValue(200), mThinPaint);
            canvas.drawLine(0, fhrToValue(210), stepWidth * 2 + stepWidth * i, fhrToValue(210), mBoldPaint);
            //0 顶底横线
            if (toco_curve == 1) {

                // Contraction lines are bold every 20 units and thin at the 10s between, and are
                // skipped when the band is off. The vertical contraction lines above still draw;
                // when tocoVer is 0 both of their ends fall on tocoTop.
                canvas.drawLine(0, tocoToValue(0), stepWidth * 2 + stepWidth * i, tocoToValue(0), mBoldPaint);
                canvas.drawLine(0, tocoToValue(10), stepWidth * 2 + stepWidth * i, tocoToValue(10), mThinPaint);
                canvas.drawLine(0, tocoToValue(20), stepWidth * 2 + stepWidth * i, tocoToValue(20), mBoldPaint);
                canvas.drawLine(0, tocoToValue(30), stepWidth * 2 + stepWidth * i, tocoToValue(30), mThinPaint);
                canvas.drawLine(0, tocoToValue(40), stepWidth * 2 + stepWidth * i, tocoToValue(40), mBoldPaint);
                canvas.drawLine(0, tocoToValue(50), stepWidth * 2 + stepWidth * i, tocoToValue(50), mThinPaint);
                canvas.drawLine(0, tocoToValue(60), stepWidth * 2 + stepWidth * i, tocoToValue(60), mBoldPaint);
                canvas.drawLine(0, tocoToValue(70), stepWidth * 2 + stepWidth * i, tocoToValue(70), mThinPaint);
                canvas.drawLine(0, tocoToValue(80), stepWidth * 2 + stepWidth * i, tocoToValue(80), mBoldPaint);
                canvas.drawLine(0, tocoToValue(90), stepWidth * 2 + stepWidth * i, tocoToValue(90), mThinPaint);
                canvas.drawLine(0, tocoToValue(100), stepWidth * 2 + stepWidth * i, tocoToValue(100), mBoldPaint);
            }
        }
        //画左边竖轴个格数值
        canvas.drawText("60", oneWidth / 4 + offX, fhrToValue(56), timePaint);
        // Labels are placed at offX + oneWidth/4 with centred text, so they stay at the left edge
        // while the grid scrolls. Each baseline sits 4 units below its gridline value, so 60 is
        // drawn at 56.
        canvas.drawText("90", oneWidth / 4 + offX, fhrToValue(86), timePaint);
        canvas.drawText("120", oneWidth / 4 + offX, fhrToValue(116), timePaint);
        canvas.drawText("150", oneWidth / 4 + offX, fhrToValue(146), timePaint);
        canvas.drawText("180", oneWidth / 4 + offX, fhrToValue(176), timePaint);
        canvas.drawText("210", oneWidth / 4 + offX, fhrToValue(206), timePaint);


        // Both branches draw a left axis from the top of the active scale down to contraction 0
        // and a scale axis at oneWidth/2. Only the 30–240 scale adds the 30 and 240 labels and
        // dots.
        if (interfaceSettings == 0) {
            //左边竖轴
            canvas.drawLine(offX + 1, fhrToValue(210), offX + 1, tocoToValue(0), baselinePaint);
            //右边竖轴
            canvas.drawLine(oneWidth / 2 + offX, fhrToValue(210), oneWidth / 2 + offX, fhrToValue(50), mBoldPaint);
        } else {
            canvas.drawText("30", oneWidth / 4 + offX, fhrToValue(26), timePaint);
            canvas.drawText("240", oneWidth / 4 + offX, fhrToValue(236), timePaint);
            //画圆点
            canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(30), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(240), circleZize, mBoldPaintV);
            //1px冗宽,心率竖轴最大值-toco竖轴0理论值
            canvas.drawLine(offX + 1, fhrToValue(240), offX + 1, tocoToValue(0), baselinePaint);
            canvas.drawLine(oneWidth / 2 + offX, fhrToValue(240), oneWidth / 2 + offX, fhrToValue(30), mBoldPaint);
        }
        //画左边竖轴个格数值
        canvas.drawText("0", oneWidth / 4 + offX, tocoToValue(-5), timePaint);
        //格子>0文字左移0-5
        canvas.drawText("20", oneWidth / 4 + offX, tocoToValue(16), timePaint);
        canvas.drawText("40", oneWidth / 4 + offX, tocoToValue(36), timePaint);
        canvas.drawText("60", oneWidth / 4 + offX, tocoToValue(56), timePaint);
        canvas.drawText("80", oneWidth / 4 + offX, tocoToValue(76), timePaint);

        canvas.drawText("100", oneWidth / 4 + offX, tocoToValue(96), timePaint);
        //竖轴中心 toco
        canvas.drawLine(oneWidth / 2 + offX, tocoToValue(100), oneWidth / 2 + offX, tocoToValue(0), mBoldPaint);
        //心率刻度圆点
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(60), circleZize, mBoldPaintV);
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(90), circleZize, mBoldPaintV);
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(120), circleZize, mBoldPaintV);
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(150), circleZize, mBoldPaintV);
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(180), circleZize, mBoldPaintV);
        canvas.drawCircle(oneWidth / 2 + offX, fhrToValue(210), circleZize, mBoldPaintV);

        if (toco_curve == 1) {
            //宫缩刻度圆点
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(0), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(20), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(40), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(60), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(80), circleZize, mBoldPaintV);
            canvas.drawCircle(oneWidth / 2 + offX, tocoToValue(100), circleZize, mBoldPaintV);
        }

        mBoldPaintV.setAntiAlias(true);

        if (datas != null) {
            int length;
            // When score data with a non-empty baseline is present, the curves stop where the
            // shorter of the samples and the baseline ends. For example, 600 samples and 480
            // baseline values draw 479 segments.
            if ((mScoreResultData != null) && (mScoreResultData.baseFhrs.length > 0)) {
                if (datas.length > mScoreResultData.baseFhrs.length) {
                    length = mScoreResultData.baseFhrs.length;
                } else {
                    length = datas.length;
                }
            } else {
                length = datas.length;
            }

            //从一个元素开始，把数据全画上，否则每个点之间无连线
            for (i = 1; i < length; i++) {
                // Each pass draws the segment from sample i−1 to sample i, starting at i = 1
                // because a segment needs two samples.
                int lastRate = datas[i - 1].heartRate;
                int currRate = datas[i].heartRate;
                int lastRate2 = datas[i - 1].heartRate2;
                int currRate2 = datas[i].heartRate2;
                int lastToco = datas[i - 1].tocoWave;
                int currToco = datas[i].tocoWave;
                int lastAfm = datas[i - 1].afmWave;
                int currAfm = datas[i].afmWave;
                int status1 = datas[i].status1;

                // Sample n sits at n·wide, so with wide 3.9, sample 10 is at x 39.
                float startX = (i - 1) * wide;
                float stopX = i * wide;
                //转换start y
                float fhrStartY = fhrToValue(lastRate);
                //转换stop y
                float fhrStopY = fhrToValue(currRate);
                float fhr2StartY = 0;
                float fhr2StopY = 0;
                // lastRateValueMin/Max serve the 50–210 scale and the …1 pair serve the 30–240
                // scale. Both bound the raw second-curve values, before the downward shift.
                int lastRateValueMin = 0;
                int lastRateValueMax = 0;
                int lastRateValueMin1 = 0;
                int lastRateValueMax1 = 0;
                //起始
                if (curve_interval == 0) {//一般
                    fhr2StartY = fhrToValue(lastRate2);
                    //终点
                    fhr2StopY = fhrToValue(currRate2);
                    lastRateValueMin = 50;
                    lastRateValueMax = 210;
                    lastRateValueMin1 = 30;
                    lastRateValueMax1 = 240;
                } else if (curve_interval == 1) {//下移20
                    // The second curve is drawn 20 units lower and its accepted raw range rises by
                    // 20. A value of 140 plots at 120, and the raw range 70–230 lands on the
                    // visible 50–210. A curve_interval other than 0–2 leaves both Y values at 0
                    // and both ranges at 0..0.
                    fhr2StartY = fhrToValue(lastRate2 - 20);
                    fhr2StopY = fhrToValue(currRate2 - 20);
                    lastRateValueMin = 70;
                    lastRateValueMax = 230;
                    lastRateValueMin1 = 50;
                    lastRateValueMax1 = 240;
                } else if (curve_interval == 2) {//下移30
                    fhr2StartY = fhrToValue(lastRate2 - 30);
                    fhr2StopY = fhrToValue(currRate2 - 30);
                    lastRateValueMin = 80;
                    lastRateValueMax = 240;
                    lastRateValueMin1 = 60;
                    lastRateValueMax1 = 240;
                }
                //转toco
                float tocoStartY = tocoToValue(lastToco);
                float tocoStopY = tocoToValue(currToco);
                //转afmToValue
                float afmStartY = afmToValue(lastAfm);
                float afmStopY = afmToValue(currAfm);
                //是否是单胎，选择对应的曲线
                boolean breakFlag;
                boolean breakflag2;
                // Consecutive samples are joined by a line when they differ by at most breakValue
                // (30) and both lie within range. A larger jump draws only the new point, and an
                // out-of-range endpoint draws nothing. On the 50–210 scale, 140→165 gives a line,
                // 140→180 a dot at 180, and 40→140 nothing.
                if (single_double == 0) {//单胎
                    if (interfaceSettings == 0) {
                        //breakFlag=h1相邻两点是否连续
                        if (new BigDecimal(lastRate - currRate).abs().intValue() <= breakValue) {
                            breakFlag = true;
                        } else {
                            breakFlag = false;
                        }
                        if ((lastRate >= fhrMin && lastRate <= fhrMax)
                                && (currRate >= fhrMin && currRate <= fhrMax)) {
                            if (breakFlag) {
                                canvas.drawLine(startX, fhrStartY, stopX, fhrStopY, mFhr1Paint);
                            } else {
                                //连点
                                canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
                            }
                        }
                    } else {
                        // Same break and range rule, checked against the 30–240 bounds.
                        if (new BigDecimal(lastRate - currRate).abs()
                                .intValue() <= breakValue) {
                            breakFlag = true;
                        } else {
                            breakFlag = false;
                        }
                        if ((lastRate >= fhrMin1 && lastRate <= fhrMax1)
                                && (currRate >= fhrMin1 && currRate <= fhrMax1)) {
                            if (breakFlag) {
                                canvas.drawLine(startX, fhrStartY, stopX,
                                        fhrStopY, mFhr1Paint);
                            } else {
                                canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
                            }
                        }
                    }
                } else {//双胎
                    // Twin mode applies the same rule to the first curve, then gives the second
                    // curve its own break test against its own previous value, and its shifted
                    // range.
                    if (interfaceSettings == 0) {
                        if (new BigDecimal(lastRate - currRate).abs()
                                .intValue() <= breakValue) {
                            breakFlag = true;
                        } else {
                            breakFlag = false;
                        }
                        if ((lastRate >= fhrMin && lastRate <= fhrMax)
                                && (currRate >= fhrMin && currRate <= fhrMax)) {
                            if (breakFlag) {
                                canvas.drawLine(startX, fhrStartY, stopX,
                                        fhrStopY, mFhr1Paint);
                            } else {
                                canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
                            }
                        }

                        if (new BigDecimal(lastRate2 - currRate2).abs()
                                .intValue() <= breakValue) {
                            breakflag2 = true;
                        } else {
                            breakflag2 = false;
                        }
                        //h2变化值范围
                        if ((lastRate2 >= lastRateValueMin && lastRate2 <= lastRateValueMax)
                                && (currRate2 >= lastRateValueMin && currRate2 <= lastRateValueMax)) {
                            if (breakflag2) {
                                canvas.drawLine(startX, fhr2StartY, stopX,
                                        fhr2StopY, mFhr2Paint);
                            } else {
                                canvas.drawPoint(stopX, fhr2StopY, mFhr2Paint);
                            }
                        }

                    } else {
                        //fh1连续断开
                        if (new BigDecimal(lastRate - currRate).abs()
                                .intValue() <= breakValue) {
                            breakFlag = true;
                        } else {
                            breakFlag = false;
                        }
                        //fh1变化值范围
                        if ((lastRate >= fhrMin1 && lastRate <= fhrMax1)
                                && (currRate >= fhrMin1 && currRate <= fhrMax1)) {
                            if (breakFlag) {
                                canvas.drawLine(startX, fhrStartY, stopX,
                                        fhrStopY, mFhr1Paint);
                            } else {
                                canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
                            }
                        }
                        //fh2连续断开
                        if (new BigDecimal(lastRate2 - currRate2).abs()
                                .intValue() <= breakValue) {
                            breakflag2 = true;
                        } else {
                            breakflag2 = false;
                        }
                        //h2变化值范围
                        if ((lastRate2 >= lastRateValueMin1 && lastRate2 <= lastRateValueMax1)
                                && (currRate2 >= lastRateValueMin1 && currRate2 <= lastRateValueMax1)) {
                            if (breakflag2) {
                                canvas.drawLine(startX, fhr2StartY, stopX,
                                        fhr2StopY, mFhr2Paint);
                            } else {
                                canvas.drawPoint(stopX, fhr2StopY, mFhr2Paint);
                            }
                        }
                    }
                }

                //显示宫缩
                if (toco_curve == 1)
                    canvas.drawLine(startX, tocoStartY, stopX, tocoStopY, mTocoPaint);
                //胎动标记
                if (datas[i].beatBd == 1) {
                    // A beatBd of 1 draws a green bar between 190 and 200 units, starting half a
                    // sample left of the point and ending half a sample plus 3 px right of it.
                    canvas.drawRect(stopX - (wide / 2),fhrToValue(200),stopX+(wide / 2)+3,fhrToValue(190),mAfmPaint);
                }
                //胎动显示
                if (afm_curve == 1) {
                    canvas.drawLine(startX, afmStartY, stopX, afmStopY, mAfmPaint);

                }

                //胎动标记//宫缩复位
                if (interfaceSettings == 0) {
                    // Both marks sit near the top of the active scale: the beatZd bitmap at 210 or
                    // 240, and the reset bitmap at 195 or 222. The reset mark needs bit 0x10 of
                    // status1 and a visible contraction band.
                    if (datas[i].beatZd == 1) {
                        canvas.drawBitmap(beatZdbmp, stopX - wide / 2, fhrToValue(210), null);
                    }
                    if ((toco_curve == 1) && ((status1 & 0x10) != 0)) {
                        canvas.drawBitmap(tocoResetBmp, stopX - wide / 2, fhrToValue(195), null);
                    }
                } else {
                    if (datas[i].beatZd == 1) {
                        canvas.drawBitmap(beatZdbmp, stopX - wide / 2, fhrToValue(240), null);
                    }
                    if ((toco_curve == 1) && ((status1 & 0x10) != 0)) {
                        canvas.drawBitmap(tocoResetBmp, stopX - wide / 2, fhrToValue(222), null);
                    }
                }

                // The baseline comes from the score's baseFhrs on the same heart-rate scale and
                // shares the sample x positions. The index check keeps it inside that array.
                if (mScoreResultData != null && i < mScoreResultData.baseFhrs.length) {
                    //基线
                    int lastBaseline = mScoreResultData.baseFhrs[i - 1];
                    int currBaseline = mScoreResultData.baseFhrs[i];
                    float baselineStartY = fhrToValue(lastBaseline);
                    float baselineStopY = fhrToValue(currBaseline);
                    canvas.drawLine(startX, baselineStartY, stopX, baselineStopY, baselinePaint);
                }
            }
            //自动标签
            scoreDrawLabels(wide, canvas);
        }
    }

    /**
     * Maps a heart rate linearly to y: the top of the scale lands on fhrTop, and each unit below
     * it adds fhrVer. With fhrTop 23 and fhrVer 3.7, a rate of 120 maps to 23 + 3.7·90 = 356.
     * Values outside the scale map above or below the band.
     */
    private float fhrToValue(int fhr) {
        float v;
        if (interfaceSettings == 0) {
            //fhr=fhrTop+fhrVer(210-fh)
            v = fhrTop + fhrVer * (210 - fhr);
        } else {
            v = (fhrTop + (fhrVer * (240 - fhr)));
        }
        return v;
    }

    //toco=tocoTop+tocoVer(100-value)
    private float tocoToValue(int toco) {
        // 100 lands on tocoTop and each unit below it adds tocoVer. With the example values, 40
        // maps to 668 + 3.09·60 ≈ 853.
        float v;
        v = (tocoTop
                + (tocoVer * (100 - (toco))));
        return v;
    }

    private float afmToValue(int afm) {
        // Equals fhrToValue(afm + 50) on the 50–210 scale and fhrToValue(afm + 30) on the 30–240
        // scale.
        float v;
        if (interfaceSettings == 0) {
            v = (fhrTop
                    + (fhrVer * (210 - (afm) - 50)));
        } else {
            v = (fhrTop
                    + (fhrVer * (240 - (afm) - 30)));
        }
        return v;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // getActionMasked() is the low byte of getAction(), so the AND yields the masked action.
        // Because super.dispatchTouchEvent is never called, onTouchEvent is not reached, and every
        // path returns true.
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture clears any mode and anchors the drag at the down point, so the
                // first scroll step is measured from there.
                mode = NONE;
                last = (int) event.getX();
                return true;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == ZOOM) {// 放大缩小
                    isToastMin = false;
                    isToastMax = false;
                    float newDist = spacing(event);
                    float distDiff = newDist - oldDist;
                } else {
                    // The offset is taken from last, which moves only when a scroll step is
                    // applied. A move of 10 px or less sets NONE without updating last, and its
                    // distance carries over to later events, so scrolling advances in steps larger
                    // than 10 px.
                    float offset = Math.abs(event.getX() - last);
                    mode = offset > 10 ? SCROLL : NONE;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger more than 10 px from the first enters ZOOM, which blocks
                // scrolling until a pointer lifts.
                oldDist = spacing(event);
                if (oldDist > 10) {
                    mode = ZOOM;
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == ZOOM) {
                    mode = NONE;
                }
                return true;
            default:
                return true;
        }
        // UP also reaches this point, so the last stretch of a drag is applied. off is positive
        // when the finger moves left, which scrolls toward later samples.
        if (mode == SCROLL) {
            int currX = getScrollX();
            int newX = (int) event.getX();
            int off = last - newX;
            last = newX;
            int targetX = currX + off;
            // The target is clamped to the data span, 0..lineWidth. setPostion runs only when the
            // target differs from the current position.
            if (targetX < 0) {
                targetX = 0;
            } else if (targetX > lineWidth) {
                targetX = lineWidth;
            }

            if (targetX != currX) {
                setPostion(targetX);
            }
        }
        return true;
    }

    private void setPostion(int targetX) {
        scrollTo(targetX, 0);
        // Turns the scroll x back into milliseconds at 500 ms per sample. With wide 3.9, x 390 is
        // 100 samples, or 50000 ms. A MediaPlayer, if set, receives the seek; the listener is
        // notified only when there is no player.
        int time = (int) ((targetX * 500) / wide); // 500ms 1 point.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(time);
        } else {
            if (mNotifyListener != null) {
                mNotifyListener.notifyScrolled(time);
            }
        }
    }

    /**
     * 设置滑轴时间位置
     *
     * @param time 毫秒
     */
    public void setTime(int time) {
        // The inverse of setPostion: 50000 ms with wide 3.9 gives x 390. The result is not clamped
        // to lineWidth, and neither the player nor the listener is called.
        int targetX = (int) ((time * wide) / 500); // 500ms 1 point.
        scrollTo(targetX, 0);
    }

    /**
     * 设置滑轴滚动到最后
     */
    public void scrollEnd() {
        // Jumps to the last sample. lineWidth is 0 until an onLayout has run with data.
        scrollTo(lineWidth, 0);
    }

    public void setMediaPlay(MediaPlayer mediaPlayer) {
        // Once a player is set, drags seek it instead of notifying the scroll listener.
        this.mediaPlayer = mediaPlayer;
    }

    // 两点的距离
    private float spacing(MotionEvent event) {
        // Needs two pointers. It is called on POINTER_DOWN and in MOVE while ZOOM holds, a mode
        // set only by a second pointer and cleared when a pointer lifts.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    public void setNotifycrolledListener(notifyScrolledListener l) {
        // Notified of the scroll time only while no MediaPlayer is set.
        this.mNotifyListener = l;
    }

    public interface notifyScrolledListener {
        /**
         * Receives the scroll position converted to milliseconds.
         */
        void notifyScrolled(int time);
    }

    public void setScoreResultData(ScoreResultData srd) {
        // Stored without invalidate(), so it appears at the next draw, such as the one setDatas
        // triggers.
        mScoreResultData = srd;
    }

    //给加减速宫缩添加标签
    private void scoreDrawLabels(float wide, Canvas canvas) {
        // Draws nothing without score data. Each kind of span is drawn only when its count is
        // above 0, and the count sets how many entries of its start, end and peak arrays are read.
        if (mScoreResultData != null) {
            int i;
            int accNum = mScoreResultData.accNum;
            if (accNum > 0) {
                int accStart[] = mScoreResultData.accStart;
                int accEnd[] = mScoreResultData.accEnd;
                int accAbsPk[] = mScoreResultData.accAbsPk;

                for (i = 0; i < accNum; i++) {
                    int num = i + 1;
                    float x, x1;
                    // Start and end indices are halved with integer division before being scaled
                    // by wide. With wide 3.9, accStart 241 gives 120·3.9 = 468.
                    x = accStart[i] / 2 * wide;
                    x1 = accEnd[i] / 2 * wide;
                    float y, y1, y2;
                    // The acceleration bar spans from the peak to peak + 3 units, and its number
                    // sits at peak + 6, above the bar.
                    y = fhrToValue(accAbsPk[i]);
                    y1 = fhrToValue(accAbsPk[i] + 3);
                    y2 = fhrToValue(accAbsPk[i] + 6);
                    //加速
                    scoreDrawLabelAcc(num, x, x1, y, y1, y2, canvas);
                }
            }

            int decNum = mScoreResultData.decNum;
            if (decNum > 0) {
                int decStart[] = mScoreResultData.decStart;
                int decEnd[] = mScoreResultData.decEnd;
                int decAbsPk[] = mScoreResultData.decAbsPk;

                for (i = 0; i < decNum; i++) {
                    int num = i + 1;
                    float x, x1, y, y1, y2;
                    x = decStart[i] / 2 * wide;
                    x1 = decEnd[i] / 2 * wide;
                    y = fhrToValue(decAbsPk[i]);
                    y1 = fhrToValue(decAbsPk[i] + 3);
                    // The deceleration label is placed at peak − 10, below its bar rather than
                    // above it.
                    y2 = fhrToValue(decAbsPk[i] - 10);
                    scoreDrawLabelDec(num, x, x1, y, y1, y2, canvas);
                }
            }

            int tocoNum = mScoreResultData.tocoNum;
            if (tocoNum > 0) {
                int tocoStart[] = mScoreResultData.tocoStart;
                int tocoEnd[] = mScoreResultData.tocoEnd;
                int tocoAbsPk[] = mScoreResultData.tocoAbsPk;

                for (i = 0; i < tocoNum; i++) {
                    int num = i + 1;
                    float x, x1, y, y1, y2;
                    x = tocoStart[i] / 2 * wide;
                    x1 = tocoEnd[i] / 2 * wide;
                    // Contraction spans use the contraction scale: a bar from the peak to peak +
                    // 3, with its label at peak + 6.
                    y = tocoToValue(tocoAbsPk[i]);
                    y1 = tocoToValue(tocoAbsPk[i] + 3);
                    y2 = tocoToValue(tocoAbsPk[i] + 6);
                    scoreDrawLabelToco(num, x, x1, y, y1, y2, canvas);
                }
            }
        }
    }

    /**
     * 添加心率加速标签
     */
    private void scoreDrawLabelAcc(int num, float x, float x1,
                                   float y, float y1, float y2, Canvas canvas) {
        //画矩形(绘出加速),参数:1,2矩形开始点；3,4：矩形结束点
        canvas.drawRect(x, y1, x1, y, accPaint);

        // Labels are numbered from 1 in array order. The text size is set on the first-curve
        // paint, which keeps its default left alignment, so the text starts 13 px left of the
        // bar's middle.
        String s = "(" + num + ")";
        mFhr1Paint.setTextSize(24);
        //绘出加速标签(x,y)
        canvas.drawText(s, (x + x1) / 2 - 13, y2, mFhr1Paint);
    }

    /**
     * 添加心率减速标签
     */
    private void scoreDrawLabelDec(int num, float x, float x1,
                                   float y, float y1, float y2, Canvas canvas) {
        //画矩形(绘出减速)
        canvas.drawRect(x, y1, x1, y, decPaint);

        // Same label layout as the acceleration label, drawn with the deceleration y values.
        String s = "(" + num + ")";
        mFhr1Paint.setTextSize(24);
        canvas.drawText(s, (x + x1) / 2 - 13, y2, mFhr1Paint);
    }

    /**
     * 添加宫缩标签
     */
    private void scoreDrawLabelToco(int num, float x, float x1,
                                    float y, float y1, float y2, Canvas canvas) {
        //画矩形(绘出宫缩)
        canvas.drawRect(x, y1, x1, y, tocoPaint);

        // Same label layout, placed on the contraction scale.
        String s = "(" + num + ")";
        mFhr1Paint.setTextSize(24);
        canvas.drawText(s, (x + x1) / 2 - 13, y2, mFhr1Paint);
    }

}
