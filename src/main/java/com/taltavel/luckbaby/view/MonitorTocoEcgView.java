/*
 * Draws a scrolling strip chart of samples held in a caller-supplied LinkedList: an upper band for
 * heartRate and heartRate2, a lower 0–100 band for tocoWave, and event markers taken from each
 * sample's status1 bits. init sets display-dependent stroke sizes and reads chart options from the
 * "config" SharedPreferences. onLayout turns the view size into pixel scales (wide per sample,
 * fhrVer and tocoVer per unit), which fhrToValue, tocoToValue and afmToValue use. addBeat appends
 * a sample, drops the oldest ones once maxSize is reached and advances dataListRemoveCount and
 * mSteps, which onDraw turns into offsets so the grid and minute labels move left with the data.
 * setDataList must be called before addBeat, onDraw or clear, and addBeat and onDraw lock on the
 * same view object.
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
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.taltavel.luckbaby.R;
import com.taltavel.luckbaby.bean.Listener;
import com.taltavel.luckbaby.utils.DensityUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;

public class MonitorTocoEcgView extends View {

	private Paint mVerticalLinePaint;
	private Paint timePaint;
	private Paint areaPaint;
	
	private Paint mFhr1Paint;
	private Paint mFhr2Paint;
	private Paint mTocoPaint;
	private Paint mAfmPaint;
	private Paint mBoldPaint;
	private Paint mBoldPaintV;
	private Paint mBoldPaint1;
	private Paint mThinPaint;
	private Bitmap beatZdbmp;
	private Bitmap tocoResetBmp;

	/**
	 * Sample buffer shared with the caller through setDataList; addBeat appends to it and trims it
	 * to maxSize, and onDraw places sample i at x = i * wide.
	 */
	private LinkedList<Listener.TimeData> dataList;
	private Context context;

	/**
	 * Horizontal pixels per sample, set in onLayout as view width / maxSize; 2 until the first
	 * layout.
	 */
	private float wide;
	private final int num = 17;
	private int wNum = 9;
	/**
	 * Width of one grid cell; onLayout fits 40 samples into each cell.
	 */
	private int oneWidth = DensityUtil.dip2px(52);
	/**
	 * Largest jump between neighbouring heart-rate samples that is still joined by a line; a
	 * bigger jump draws only the new point.
	 */
	private final int breakValue = 30;
	/**
	 * Heart-rate scale used when interfaceSettings is 0 (50–210); the *1 pair below is the 30–240
	 * scale used otherwise.
	 */
	private final int fhrMax = 210;
	private final int fhrMin = 50;
	private final int fhrMax1 = 240;
	private final int fhrMin1 = 30;
	private final int tocoMax = 100;
	private final int tocoMin = 0;

	/**
	 * Pixel bounds of the two bands, set in onLayout; y grows downward, so each top bound is where
	 * the band's maximum is drawn.
	 */
	private float tocoTop;
	private float tocoBottom;
	private float fhrTop;
	private float fhrBottom;

	/**
	 * Pixels per unit of toco and heart rate, the slopes used by the value-to-y mappers.
	 */
	private float tocoVer;
	private float fhrVer;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Samples dropped by addBeat since the grid last wrapped; onDraw scrolls the vertical grid by
	 * this many samples and resets it to 0 once it passes twelve cells.
	 */
	public int dataListRemoveCount;
	/**
	 * Samples dropped since clear(); it is not wrapped, so it drives the running minute labels.
	 */
	public int mSteps;

	/**
	 * Sample capacity of the buffer; 360 (nine 40-sample cells) until onLayout recomputes it from
	 * the real width.
	 */
	private int maxSize;

	/**
	 * Radius of the axis tick dots, 2 or 4 depending on screen width.
	 */
	private int circleZize;

	public MonitorTocoEcgView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public MonitorTocoEcgView(Context context) {
		this(context, null, 0);
		this.context = context;
		init();
	}

	public MonitorTocoEcgView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		this.context = context;
		init();
	}

	/**
	 * Counters start at 0, and wide and maxSize get defaults so addBeat can run before the first
	 * layout.
	 */
	private void init() {
		dataListRemoveCount = 0;
		mSteps = 0;
		wide = 2.0F;
		maxSize = 9 * 40;

		// One resource-defined stroke width is shared by the toco, afm and both heart-rate trace
		// paints.
		float width = context.getResources().getDimension(R.dimen.line_width);
		mAfmPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mAfmPaint.setColor(Color.GREEN);
		mAfmPaint.setStrokeWidth(width);
		mBoldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBoldPaint.setColor(getResources().getColor(R.color.pink_line));

		mBoldPaintV = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBoldPaintV.setColor(getResources().getColor(R.color.pink_line));

		mBoldPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBoldPaint1.setColor(getResources().getColor(R.color.text_gray));

		mThinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mThinPaint.setColor(getResources().getColor(R.color.text_axis));

		mVerticalLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG); // 网格虚线
		mVerticalLinePaint.setStrokeWidth((float) 0.3);
		mVerticalLinePaint.setColor(getResources().getColor(R.color.black_light));
		// Dashes 10 px long with 6 px gaps, used for the half-cell grid lines.
		PathEffect pe = new DashPathEffect(new float[] { 10, 6 }, 0);
		mVerticalLinePaint.setPathEffect(pe);

		mFhr1Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mFhr1Paint.setColor(context.getResources().getColor(R.color.black));
		mFhr1Paint.setStrokeWidth(width);

		mFhr2Paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mFhr2Paint.setColor(context.getResources().getColor(R.color.fhr2_line));
		mFhr2Paint.setStrokeWidth(width);
		mTocoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		mTocoPaint.setColor(context.getResources().getColor(R.color.toco_line));
		mTocoPaint.setStrokeWidth(width);

		beatZdbmp = BitmapFactory.decodeResource(getResources(), R.drawable.beat_zd);
		tocoResetBmp = BitmapFactory.decodeResource(getResources(), R.drawable.toco_reset_mark);
        
		
		areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		areaPaint.setColor(context.getResources().getColor(R.color.mistyrose));
		
		// Screens under 800 physical pixels wide get smaller text, thinner grid strokes and
		// smaller tick dots.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		widthPixels = dm.widthPixels;
		timePaint = new Paint();
		if (widthPixels < 800) {
			timePaint.setTextSize(18);
			mBoldPaint.setStrokeWidth(0.5f);
			mBoldPaint1.setStrokeWidth(0.5f);
			mThinPaint.setStrokeWidth(0.4f);
			mBoldPaintV.setStrokeWidth(0.7f);
			circleZize = 2;
		} else {
			timePaint.setTextSize(28);
			mBoldPaint.setStrokeWidth(1.3f);
			mBoldPaint1.setStrokeWidth(1.3f);
			mThinPaint.setStrokeWidth(0.6f);
			mBoldPaintV.setStrokeWidth(1.5f);
			circleZize = 4;
		}
		timePaint.setColor(Color.BLACK);
		timePaint.setTextAlign(Paint.Align.CENTER);
		timePaint.setStrokeWidth(2);

		//get config info
		sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Options are read only here: interfaceSettings picks the heart-rate scale, single_double
		// 0 plots only heartRate, curve_interval shifts heartRate2 down, and toco and afm (1 =
		// shown) toggle those traces, so a preference change affects only views created
		// afterwards.
		interfaceSettings = sp.getInt("interfaceSettings", 0);
		single_double = sp.getInt("single_double", 0);
		curve_interval = sp.getInt("curve_interval", 0);
		toco_curve = sp.getInt("toco", 1);
		afm_curve = sp.getInt("afm", 0);
		alarm_high = sp.getInt("alarm_high", 0);

		// alarm_high index 0–3 maps to 160–190 in steps of 10, and the default index 0 gives 160;
		// any other index leaves the value at 0.
		if (alarm_high == 0) {
			alarm_high_value = 160;
		} else if (alarm_high == 1) {
			alarm_high_value = 170;
		} else if (alarm_high == 2) {
			alarm_high_value = 180;
		} else if (alarm_high == 3) {
			alarm_high_value = 190;
		}

		// alarm_lower defaults to index 2, i.e. 110; indexes 0–3 map to 90–120.
		alarm_lower = sp.getInt("alarm_lower", 2);
		if (alarm_lower == 0) {
			alarm_lower_value = 90;
		} else if (alarm_lower == 1) {
			alarm_lower_value = 100;
		} else if (alarm_lower == 2) {
			alarm_lower_value = 110;
		} else if (alarm_lower == 3) {
			alarm_lower_value = 120;
		}
	}

	/**
	 * Keeps a reference to the caller's list, so later changes made by either side are seen by
	 * both.
	 */
	public void setDataList(LinkedList<Listener.TimeData> dataList) {
		this.dataList = dataList;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size from each spec whatever its mode, so the view fills the limit the parent
		// passes.
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Scales are recomputed only when the bounds change.
		if (changed) {
			//view的高和宽
			screenHeight = bottom - top;
			screenWidth = right - left;

			wNum = screenWidth / oneWidth; //得到一屏占的内容格子数

			maxSize = wNum * 40; //得到最大数据存量

			int remain = screenWidth % oneWidth;
			// A partial cell at the right edge adds proportionally fewer samples: a width of 1000
			// with 156-px cells gives wNum 6, 240 samples, remain 64, remainSize floor(64/156*40)
			// = 16, maxSize 256 and wide = 1000/256 ≈ 3.91.
			int remainSize = (int) Math.floor((remain * 1.0f / oneWidth * 40));//取底
			maxSize += remainSize;

			wide = ((right - left) * 1.0f) / maxSize;

			// Once wide is known, screenWidth is reused as the length of the horizontal grid lines
			// and the alarm band, which is always nine cells and can be wider than the view.
			screenWidth = oneWidth * 9;

			// Band bounds are fractions of a 760-unit reference height, computed in int
			// arithmetic; at height 760 the heart band runs from 18 (24 when interfaceSettings is
			// 0) to 453, and the toco band from 518 to 743.
			fhrTop = screenHeight * 18 / 760;
			if (toco_curve == 1) {
				fhrBottom = screenHeight * 453 / 760;
				tocoTop = screenHeight * 518 / 760;
				tocoBottom = screenHeight * 743 / 760;
				// At height 760 this gives 225 / 100 = 2.25 px per toco unit.
				tocoVer = (tocoBottom - tocoTop) / (tocoMax - tocoMin); // toco每个单位在屏幕上的多少像素
			} else {
				fhrBottom = screenHeight * 720 / 760;
			}
			// With interfaceSettings 0 at height 760: (453 − 24) / 160 ≈ 2.68 px per unit.
			if (interfaceSettings == 0) {
				fhrTop = screenHeight * 24 / 760;
				fhrVer = (fhrBottom - fhrTop) / (fhrMax - fhrMin); // fhr每个单位在屏幕上多少像素
			} else {
				fhrVer = (fhrBottom - fhrTop) / (fhrMax1 - fhrMin1); // fhr每个单位在屏幕上多少像素
			}
		}
	}

	/**
	 * Chart options loaded by init; the *_value fields hold the alarm limits in heart-rate units.
	 */
	private int interfaceSettings = 0;
	private int single_double = 0;
	private int curve_interval = 0;
	private int toco_curve = 0;
	private int afm_curve = 0;
	private int alarm_high = 0;
	private int alarm_lower = 0;
	private int alarm_high_value = 0;
	private int alarm_lower_value = 0;
	private SharedPreferences sp = null;
	/**
	 * Physical display width from DisplayMetrics, not the width of the view.
	 */
	private int widthPixels;

	/**
	 * Synchronized on the view like addBeat, so a draw cannot interleave with a trim. Layers are
	 * painted in this order: alarm band, scrolling vertical grid, minute labels, fixed horizontal
	 * lines and axis, then traces and markers on top.
	 */
	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Shades the band between the upper and lower alarm limits; the higher limit maps to the
		// smaller y, so 160 is drawn above 110.
		canvas.drawRect(0, fhrToValue(alarm_high_value), screenWidth, fhrToValue(alarm_lower_value), areaPaint);

		// The scroll offset is dropped samples times pixels per sample, and poni counts the whole
		// 12-cell spans passed.
		int offset = (int) (dataListRemoveCount * wide);
		int poni = offset / (oneWidth * 12);

		// Past twelve cells the counter restarts at 0. Grid lines repeat every cell, so a shift of
		// twelve whole cells leaves the picture in place up to rounding while the offset stays
		// small. This frame still uses the offset computed above; with 156-px cells and wide 3.91
		// the wrap comes after about 480 samples.
		if (poni == 1 || poni == 2 || poni == 3 || poni == 4 || poni == 5 || poni == 6 || poni == 7 || poni == 8 || poni == 9 || poni == 10) {
			dataListRemoveCount = 0;
		}

		// Draws 23 solid cell lines and 23 dashed half-cell lines, starting one cell past the
		// wrapped offset, in both the heart and toco bands.
		for (int i = poni + 1; i < poni + 24; ++i) {
			if (interfaceSettings == 0) {
				canvas.drawLine(oneWidth * i - offset, fhrToValue(fhrMax), oneWidth * i - offset, fhrToValue(fhrMin), mThinPaint);
				canvas.drawLine(oneWidth / (float) 2 + oneWidth * i - offset, fhrToValue(fhrMax), (((float) oneWidth) / 2) + oneWidth * i - offset, fhrToValue(fhrMin), mVerticalLinePaint);
			} else {
				canvas.drawLine(oneWidth * i - offset, fhrToValue(fhrMax1), oneWidth * i - offset, fhrToValue(fhrMin1), mThinPaint);
				canvas.drawLine(oneWidth / (float) 2 + oneWidth * i - offset, fhrToValue(fhrMax1), (((float) oneWidth) / 2) + oneWidth * i - offset, fhrToValue(fhrMin1), mVerticalLinePaint);
			}
			canvas.drawLine(oneWidth * i - offset, tocoToValue(tocoMax), oneWidth * i - offset, tocoToValue(tocoMin), mThinPaint);
			canvas.drawLine(oneWidth / (float) 2 + oneWidth * i - offset, tocoToValue(tocoMax), (((float) oneWidth) / 2) + oneWidth * i - offset, tocoToValue(tocoMin), mVerticalLinePaint);

		}

		// Minute labels follow mSteps. A label sits every three cells, and poniMin skips labels
		// already scrolled off the left. For example, offsetMin 500 with 156-px cells gives
		// poniMin 1 and labels 2min–5min at x 436, 904, 1372 and 1840.
		int offsetMin = (int) (mSteps * wide);
		int poniMin = offsetMin / (oneWidth * 3);
		for (int i = poniMin + 1; i < poniMin + 5; i++) {
			if (interfaceSettings == 0) {
				if (toco_curve == 1) {
					// With the toco band shown the label sits midway between the heart band floor
					// and the toco band top; otherwise it sits just below the heart band.
					canvas.drawText(String.valueOf(i) + "min", (oneWidth * 3) * i - offsetMin, (tocoToValue(tocoMax - 2) + fhrToValue(fhrMin - 4)) / 2, timePaint);
				} else {
					canvas.drawText(String.valueOf(i) + "min", (oneWidth * 3) * i - offsetMin, fhrToValue(fhrMin - 8), timePaint);
				}
			} else {
				if (toco_curve == 1) {
					canvas.drawText(String.valueOf(i) + "min", (oneWidth * 3) * i - offsetMin, (tocoToValue(tocoMax - 2) + fhrToValue(fhrMin1 - 4)) / 2, timePaint);
				} else {
					canvas.drawText(String.valueOf(i) + "min", (oneWidth * 3) * i - offsetMin, fhrToValue(fhrMin1 - 10), timePaint);
				}
			}
		}

		// Horizontal heart-rate lines every 10 from 50 to 210, bold every 30 from 60; these use
		// the 50–210 values even on the wider scale, whose extra lines follow.
		canvas.drawLine(0, fhrToValue(fhrMin), screenWidth, fhrToValue(fhrMin), mThinPaint); // fhr横线
		canvas.drawLine(0, fhrToValue(fhrMin + 10), screenWidth, fhrToValue(fhrMin + 10), mBoldPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 20), screenWidth, fhrToValue(fhrMin + 20), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 30), screenWidth, fhrToValue(fhrMin + 30), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 40), screenWidth, fhrToValue(fhrMin + 40), mBoldPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 50), screenWidth, fhrToValue(fhrMin + 50), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 60), screenWidth, fhrToValue(fhrMin + 60), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 70), screenWidth, fhrToValue(fhrMin + 70), mBoldPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 80), screenWidth, fhrToValue(fhrMin + 80), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 90), screenWidth, fhrToValue(fhrMin + 90), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 100), screenWidth, fhrToValue(fhrMin + 100), mBoldPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 110), screenWidth, fhrToValue(fhrMin + 110), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 120), screenWidth, fhrToValue(fhrMin + 120), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 130), screenWidth, fhrToValue(fhrMin + 130), mBoldPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 140), screenWidth, fhrToValue(fhrMin + 140), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMin + 150), screenWidth, fhrToValue(fhrMin + 150), mThinPaint);
		canvas.drawLine(0, fhrToValue(fhrMax), screenWidth, fhrToValue(fhrMax), mBoldPaint);
		// The wider scale adds its outer lines (30, 40, 220, 230, 240), its end labels and dots,
		// and a left axis spanning 30–240.
		if (interfaceSettings == 1) {
			canvas.drawLine(0, fhrToValue(fhrMin1), screenWidth, fhrToValue(fhrMin1), mBoldPaint);
			canvas.drawLine(0, fhrToValue(fhrMin1 + 10), screenWidth, fhrToValue(fhrMin1 + 10), mThinPaint);
			canvas.drawLine(0, fhrToValue(fhrMax1 - 20), screenWidth, fhrToValue(fhrMax1 - 20), mThinPaint);
			canvas.drawLine(0, fhrToValue(fhrMax1 - 10), screenWidth, fhrToValue(fhrMax1 - 10), mThinPaint);
			canvas.drawLine(0, fhrToValue(fhrMax1), screenWidth, fhrToValue(fhrMax1), mBoldPaint);
			canvas.drawText("30", (float) oneWidth / 4, fhrToValue(fhrMin1 - 2), timePaint);
			canvas.drawText("240", (float) oneWidth / 4, fhrToValue(fhrMax1 - 2), timePaint);
			canvas.drawCircle(oneWidth / 2, fhrToValue(fhrMin1), circleZize, mBoldPaintV);
			canvas.drawCircle(oneWidth / 2, fhrToValue(fhrMax1), circleZize, mBoldPaintV);
			canvas.drawLine(oneWidth / 2, fhrToValue(fhrMax1), oneWidth / 2, fhrToValue(fhrMin1), mBoldPaint);
		} else {
			canvas.drawLine(oneWidth / 2, fhrToValue(fhrMax), oneWidth / 2, fhrToValue(fhrMin), mBoldPaint); // 那条加粗的线,心率直线与TOCO
		}

		// Toco lines every 10 from 0 to 100, bold every 20.
		if (toco_curve == 1) {
			canvas.drawLine(0, tocoToValue(tocoMin), screenWidth, tocoToValue(tocoMin), mBoldPaint); // toco横线
			canvas.drawLine(0, tocoToValue(tocoMin + 10), screenWidth, tocoToValue(tocoMin + 10), mThinPaint);
			canvas.drawLine(0, tocoToValue(tocoMin + 20), screenWidth, tocoToValue(tocoMin + 20), mBoldPaint);
			canvas.drawLine(0, tocoToValue(tocoMin + 30), screenWidth, tocoToValue(tocoMin + 30), mThinPaint);
			canvas.drawLine(0, tocoToValue(tocoMin + 40), screenWidth, tocoToValue(tocoMin + 40), mBoldPaint);
			canvas.drawLine(0, tocoToValue(tocoMin + 50), screenWidth, tocoToValue(tocoMin + 50), mThinPaint);
			canvas.drawLine(0, tocoToValue(tocoMin + 60), screenWidth, tocoToValue(tocoMin + 60), mBoldPaint);
			canvas.drawLine(0, tocoToValue(tocoMin + 70), screenWidth, tocoToValue(tocoMin + 70), mThinPaint);
			canvas.drawLine(0, tocoToValue(tocoMin + 80), screenWidth, tocoToValue(tocoMin + 80), mBoldPaint);
			canvas.drawLine(0, tocoToValue(tocoMin + 90), screenWidth, tocoToValue(tocoMin + 90), mThinPaint);
			canvas.drawLine(0, tocoToValue(tocoMin + 100), screenWidth, tocoToValue(tocoMin + 100), mBoldPaint);
		}

		// Each label is placed 2 units below its line (4 for toco) so its baseline falls just
		// under it; for example, 60 is drawn at fhrToValue(58).
		canvas.drawText("60", (float) oneWidth / 4, fhrToValue(fhrMin - 2 + 10), timePaint);
		canvas.drawText("90", (float) oneWidth / 4, fhrToValue(fhrMin - 2 + 30 + 10), timePaint);
		canvas.drawText("120", (float) oneWidth / 4, fhrToValue(fhrMin - 2 + 30 * 2 + 10), timePaint);
		canvas.drawText("150", (float) oneWidth / 4, fhrToValue(fhrMin - 2 + 30 * 3 + 10), timePaint);
		canvas.drawText("180", (float) oneWidth / 4, fhrToValue(fhrMin - 2 + 30 * 4 + 10), timePaint);
		canvas.drawText("210", (float) oneWidth / 4, fhrToValue(fhrMin - 2 + 30 * 5 + 10), timePaint);

		canvas.drawText("0", (float) oneWidth / 4, tocoToValue(tocoMin - 4), timePaint);
		canvas.drawText("20", (float) oneWidth / 4, tocoToValue(tocoMin - 4 + 20), timePaint);
		canvas.drawText("40", (float) oneWidth / 4, tocoToValue(tocoMin - 4 + 20 * 2), timePaint);
		canvas.drawText("60", (float) oneWidth / 4, tocoToValue(tocoMin - 4 + 20 * 3), timePaint);
		canvas.drawText("80", (float) oneWidth / 4, tocoToValue(tocoMin - 4 + 20 * 4), timePaint);
		canvas.drawText("100", (float) oneWidth / 4, tocoToValue(tocoMin + 100 - 3), timePaint);

		canvas.drawLine(oneWidth / 2, tocoToValue(tocoMin + 100), oneWidth / 2, tocoToValue(tocoMin), mBoldPaint);
		canvas.drawCircle(oneWidth / 2, fhrToValue(fhrMin + 10), circleZize, mBoldPaintV);
		canvas.drawCircle(oneWidth / 2, fhrToValue(fhrMin + 40), circleZize, mBoldPaintV);
		canvas.drawCircle(oneWidth / 2, fhrToValue(fhrMin + 70), circleZize, mBoldPaintV);
		canvas.drawCircle(oneWidth / 2, fhrToValue(fhrMin + 100), circleZize, mBoldPaintV);
		canvas.drawCircle(oneWidth / 2, fhrToValue(fhrMin + 130), circleZize, mBoldPaintV);
		canvas.drawCircle(oneWidth / 2, fhrToValue(fhrMin + 160), circleZize, mBoldPaintV);
		if (toco_curve == 1) {
			canvas.drawCircle(oneWidth / 2, tocoToValue(tocoMin), circleZize, mBoldPaintV);
			canvas.drawCircle(oneWidth / 2, tocoToValue(tocoMin + 20), circleZize, mBoldPaintV);
			canvas.drawCircle(oneWidth / 2, tocoToValue(tocoMin + 40), circleZize, mBoldPaintV);
			canvas.drawCircle(oneWidth / 2, tocoToValue(tocoMin + 60), circleZize, mBoldPaintV);
			canvas.drawCircle(oneWidth / 2, tocoToValue(tocoMin + 80), circleZize, mBoldPaintV);
			canvas.drawCircle(oneWidth / 2, tocoToValue(tocoMin + 100), circleZize, mBoldPaintV);
		}
		mBoldPaintV.setAntiAlias(true);
		// Plots each pair of neighbouring samples as a segment from x (i−1)·wide to i·wide; a list
		// of zero or one sample draws no trace.
		for (int i = 1; i < dataList.size(); ++i) {
			int lastRate = 0, currRate = 0;
			int lastRate2 = 0, currRate2 = 0;
			int lastToco = 0, currToco = 0;
			int lastAfm = 0, currAfm = 0;
            int statu1 = 0;
			float startX = 0, stopX = 0;

			// If either sample is null, all values stay 0 and both x stay 0, so the heart-rate
			// range checks skip the pair.
			if (dataList.get(i - 1) != null && dataList.get(i) != null) {
				lastRate = dataList.get(i - 1).heartRate;
				currRate = dataList.get(i).heartRate;
				lastRate2 = dataList.get(i - 1).heartRate2;
				currRate2 = dataList.get(i).heartRate2;
				lastToco = dataList.get(i - 1).tocoWave;
				currToco = dataList.get(i).tocoWave;
				lastAfm = dataList.get(i - 1).afmWave;
				currAfm = dataList.get(i).afmWave;
                statu1=dataList.get(i).status1;

				startX = (i - 1) * wide;
				stopX = (i) * wide;

			}
			// 计算XY坐标
			float fhrStartY = fhrToValue(lastRate); // fhr的起始点
			float fhrStopY = fhrToValue(currRate);
			float fhr2StartY = 0;
			float fhr2StopY = 0;

			float tocoStartY = tocoToValue(lastToco); // toco的起始点
			float tocoStopY = tocoToValue(currToco);

			float afmStartY = afmToValue(lastAfm);
			float afmStopY = afmToValue(currAfm);

			int lastRateValueMin = 0;
			int lastRateValueMax = 0;

			int lastRateValueMin1 = 0;
			int lastRateValueMax1 = 0;

			// curve_interval 1 and 2 draw heartRate2 20 or 30 units lower and move its accepted
			// range up by the same amount; with 1, a value of 150 plots on the 130 line, and 230
			// still reaches the 210 top line.
			if (curve_interval == 0) {
				fhr2StartY = fhrToValue(lastRate2); // fhr2的起始点
				fhr2StopY = fhrToValue(currRate2);
				lastRateValueMin = fhrMin;
				lastRateValueMax = fhrMax;

				lastRateValueMin1 = fhrMin1;
				lastRateValueMax1 = fhrMax1;

			} else if (curve_interval == 1) {

				fhr2StartY = fhrToValue(lastRate2 - 20);
				fhr2StopY = fhrToValue(currRate2 - 20);
				lastRateValueMin = fhrMin + 20;
				lastRateValueMax = fhrMax + 20;

				// Accepted heartRate2 range on the 30–240 scale for the same shift.
				lastRateValueMin1 = fhrMin;
				lastRateValueMax1 = fhrMax + 30;

			} else if (curve_interval == 2) {

				fhr2StartY = fhrToValue(lastRate2 - 30);
				fhr2StopY = fhrToValue(currRate2 - 30);
				lastRateValueMin = fhrMin + 30;
				lastRateValueMax = fhrMax + 30;

				lastRateValueMin1 = fhrMin + 10;
				lastRateValueMax1 = fhrMax + 30;
			}

			// single_double 0 draws only heartRate, and any other value adds heartRate2 in its own
			// paint. In every case a pair is skipped if either end is outside the scale, joined by
			// a line when the jump is at most breakValue, and otherwise drawn as a single point at
			// the newer sample.
			if (single_double == 0) {
				if (interfaceSettings == 0) {
					boolean breakFlag = false;
					// For example, 140 then 165 gives |−25| = 25 ≤ 30, so a line; 140 then 175
					// gives 35, so only the point at 175.
					if (new BigDecimal(lastRate - currRate).abs().intValue() <= breakValue) {
						breakFlag = true;
					}
                                            if (lastRate < fhrMin || lastRate > fhrMax) {
                                            } else if (currRate < fhrMin || currRate > fhrMax) {
                                            } else if (breakFlag == true) {
                                                    canvas.drawLine(startX, fhrStartY, stopX, fhrStopY, mFhr1Paint);
                                            } else {
                                                    canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
                                            }

				} else {
					boolean breakFlag = false;
					if (new BigDecimal(lastRate - currRate).abs().intValue() <= breakValue) {
						breakFlag = true;
					}
                                            if (lastRate < fhrMin1 || lastRate > fhrMax1) {
                                            } else if (currRate < fhrMin1 || currRate > fhrMax1) {
                                            } else if (breakFlag == true) {
                                                    canvas.drawLine(startX, fhrStartY, stopX, fhrStopY, mFhr1Paint);
                                            } else {
                                                    canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
                                            }

				}
			} else {
				if (interfaceSettings == 0) {
					boolean breakFlag = false;
					if (new BigDecimal(lastRate - currRate).abs().intValue() <= breakValue) {
						breakFlag = true;
					}
                                            if (lastRate < fhrMin || lastRate > fhrMax) {
                                            } else if (currRate < fhrMin || currRate > fhrMax) {
                                            } else if (breakFlag == true) {
                                                    canvas.drawLine(startX, fhrStartY, stopX, fhrStopY, mFhr1Paint);
                                            } else {
                                                    canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
                                            }

					boolean breakflag2 = false;
					if (new BigDecimal(lastRate2 - currRate2).abs().intValue() <= breakValue) {
						breakflag2 = true;
					}
                                            if (lastRate2 < lastRateValueMin || lastRate2 > lastRateValueMax) {
                                            } else if (currRate2 < lastRateValueMin || currRate2 > lastRateValueMax) {
                                            } else if (breakflag2 == true) {
                                                    canvas.drawLine(startX, fhr2StartY, stopX, fhr2StopY, mFhr2Paint);
                                            } else {
                                                    canvas.drawPoint(stopX, fhr2StopY, mFhr2Paint);
                                            }
				} else {
					boolean breakFlag = false;
					if (new BigDecimal(lastRate - currRate).abs().intValue() <= breakValue) {
						breakFlag = true;
					}
                                            if (lastRate < fhrMin1 || lastRate > fhrMax1) {
                                            } else if (currRate < fhrMin1 || currRate > fhrMax1) {
                                            } else if (breakFlag == true) {
                                                    canvas.drawLine(startX, fhrStartY, stopX, fhrStopY, mFhr1Paint);
                                            } else {
                                                    canvas.drawPoint(stopX, fhrStopY, mFhr1Paint);
                                            }

					boolean breakflag2 = false;
					if (new BigDecimal(lastRate2 - currRate2).abs().intValue() <= breakValue) {
						breakflag2 = true;
					}
                                            if (lastRate2 < lastRateValueMin1 || lastRate2 > lastRateValueMax1) {
                                            } else if (currRate2 < lastRateValueMin1 || currRate2 > lastRateValueMax1) {
                                            } else if (breakflag2 == true) {
                                                    canvas.drawLine(startX, fhr2StartY, stopX, fhr2StopY, mFhr2Paint);
                                            } else {
                                                    canvas.drawPoint(stopX, fhr2StopY, mFhr2Paint);
                                            }

				}
			}
			// Toco and afm segments are drawn with no range check or break rule.
			if (toco_curve == 1) {
				canvas.drawLine(startX, tocoStartY, stopX, tocoStopY, mTocoPaint);
			}

			if (afm_curve == 1) {
				canvas.drawLine(startX, afmStartY, stopX, afmStopY, mAfmPaint);
			}

			// Bit 4, set by addAutoBeat, draws a box one sample wide in afm paint between the 190
			// and 200 heart-rate lines.
			boolean afmFlag = (statu1 & 4) == 0 ? false : true;// auto afm track
	        if ( afmFlag == true) {
	        	canvas.drawRect(stopX - wide / 2, fhrToValue(fhrMax - 10), stopX + wide / 2, fhrToValue(fhrMax - 20), mAfmPaint); //绘框
	        }

	        // Bit 8 (addSelfBeat) places the beat bitmap with its top-left corner on the top heart
	        // line. Bit 0x10 (addTocoReset) places the reset mark 15 units lower. The wider scale
	        // uses 240 and 222 instead.
	        if (interfaceSettings==0) {
	        	boolean fmFlag = (statu1 & 8) == 0 ? false : true;//beat button pressed
	        	if ( fmFlag == true) {
	        		canvas.drawBitmap(beatZdbmp, stopX - wide / 2, fhrToValue(fhrMax), null);
	        	}
	        	if ((statu1 & 0x10) != 0) {//toco reset
					canvas.drawBitmap(tocoResetBmp, stopX - wide / 2, fhrToValue(fhrMax - 15), null);
	        	}
	        } else {

	        	boolean fmFlag = (statu1 & 8) == 0 ? false : true;//beat button pressed
	        	if ( fmFlag == true) {
	        		canvas.drawBitmap(beatZdbmp, stopX - wide / 2, fhrToValue(fhrMax1), null);
	        	}
	        	if ((statu1 & 0x10) != 0) {//toco reset
					canvas.drawBitmap(tocoResetBmp, stopX - wide / 2, fhrToValue(fhrMax1 - 18), null);
	        	}
	        }

		}
	}

	/**
	 * Maps a heart rate to y: the scale maximum gives fhrTop, and each unit below it adds fhrVer.
	 * At height 760 with interfaceSettings 0, 110 maps to 24 + 100·2.68 ≈ 292; values outside the
	 * scale map outside the band.
	 */
	private float fhrToValue(int fhr) {

		float v;
		if (interfaceSettings == 0) {
			v = fhrTop + fhrVer * (fhrMax - fhr);
		} else {
			v = fhrTop + fhrVer * (fhrMax1 - fhr);
		}
		return v;
	}

	/**
	 * 100 maps to tocoTop and 0 to tocoBottom; at height 760, 40 maps to 518 + 60·2.25 = 653.
	 */
	private float tocoToValue(int toco) {
		float v = tocoTop + tocoVer * (tocoMax - toco);
		return v;
	}

	/**
	 * Draws afm as a height above the heart band floor: value a lands where heart rate a + fhrMin
	 * (or a + 30) would, so 0 is the floor and 20 lies on the 70 line.
	 */
	private float afmToValue(int afm) {
		float v;
		if (interfaceSettings == 0) {
			v = fhrTop + fhrVer * (fhrMax - afm - fhrMin);
		} else {
			v = fhrTop + fhrVer * (fhrMax1 - afm - fhrMin1);
		}
		return v;
	}

	/**
	 * Sample passed to the latest addBeat; the marker methods below set flags on it.
	 */
	private Listener.TimeData currData;

	public String errorInfo = null;

	public ArrayList<LinkedList<Listener.TimeData>> list = null;

	/**
	 * Trims from the front until there is room, so after the add the list holds at most maxSize,
	 * and each dropped sample advances both scroll counters. A null sample still causes trimming
	 * and a redraw but is not stored. Exceptions are printed and swallowed.
	 */
	public void addBeat(Listener.TimeData timeData) {
		synchronized (this) {
			currData = timeData;
			try {
				while (dataList.size() != 0 && (dataList.size() >= maxSize)) {
					dataList.pollFirst();
					dataListRemoveCount++;
					mSteps += 1;
				}
				if (timeData != null) {
					dataList.add(timeData);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			postInvalidate();

			// Status bits that come with the sample are zeroed before the lock is released, and
			// onDraw takes the same lock. Markers on a sample therefore come from addAutoBeat,
			// addSelfBeat or addTocoReset called after this method, not from bits set before the
			// call.
			if (timeData != null) {
				timeData.status1 = 0;
				timeData.status2 = 0;
			}
		}
	}

	/**
	 * Listener stored by setNotifycrolledListener.
	 */
	private notifyErrorInfoListener mNotifyListener = null;

	public interface notifyErrorInfoListener {
		public void notifyScrolled(String errInfo);
	}

	public void setNotifycrolledListener(notifyErrorInfoListener l) {
		this.mNotifyListener = l;
	}


	/**
	 * Marks the latest sample with bit 4, the auto marker box in onDraw; it has no effect if no
	 * addBeat has run or the last one passed null.
	 */
	public void addAutoBeat() {
		if (currData != null) {
			currData.beatZd=1;
			currData.status1|=4;
		}
	}

	/**
	 * Marks the latest sample with bit 8, the beat bitmap in onDraw.
	 */
	public void addSelfBeat() {
		if (currData != null) {
			currData.beatZd=1;
			currData.status1|=8;
		}
	}

	/**
	 * Marks the latest sample with bit 0x10, the toco reset bitmap in onDraw.
	 */
	public void addTocoReset() {
		if (currData != null) {
			currData.status1|=0x10;
		}
	}

	/**
	 * Empties the shared list and zeroes both scroll counters, so the grid and minute labels
	 * restart from 0. The counters are reset after invalidate() but inside the same lock that
	 * onDraw needs, so the redraw sees them at 0.
	 */
	public synchronized void clear() {
		dataList.clear();
		this.invalidate();
		dataListRemoveCount = 0;
		mSteps = 0;
	}
}
