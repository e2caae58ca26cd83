/*
 * Shows a loading indicator: five dot images in a row and, once started, a second image stepping
 * across them. onMeasure loads the static dot bitmap, fixes the height and counts how many dots
 * fit the width, and onDraw relies on both. startProgress, stopProgress and the attach callbacks
 * drive a Handler runnable that advances the moving dot and redraws.
 */
package com.taltavel.luckbaby.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.taltavel.luckbaby.R;

public class DotLoadProgressView extends View {
	private Paint mPaint;
	private boolean isStart = false;
	private int dotIndex = 0;
	private int dotNumber = 0;
	private int paddingTop = 50;
	private int paddingBottom = 50;
	private int paddingLeft = 30;
	private int paddingRight = 30;
	/**
	 * With no Looper given it binds to the thread that builds the view, so the runnable and its
	 * invalidate run there.
	 */
	private Handler mHandler = new Handler();
	private long DELAY_TIME = 450;
	private int itemDotSpace = 10;
	private Bitmap bitmap;
	private Bitmap moveBitmap;
	/**
	 * Moves the dot one slot, wrapping at the five drawn dots (at dotNumber when fewer fit), and
	 * posts itself again every DELAY_TIME (450 ms) until stopProgress or a detach removes it. With
	 * dotNumber 0 the index is left unchanged.
	 */
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			if (dotNumber != 0) {
				dotIndex = (dotIndex + 1) % Math.min(dotNumber, 5);
			}
			invalidate();
			mHandler.postDelayed(mRunnable, DELAY_TIME);
		}

	};

	public DotLoadProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		moveBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.inactive_dot);
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (int i = 0; i < 5; i++) {
			// Slot i starts at 30 + i * (10 + dot width), so a 20-pixel dot gives 30, 60, 90, 120
			// and 150.
			canvas.drawBitmap(bitmap, paddingLeft + itemDotSpace * i
					+ bitmap.getWidth() * i, paddingTop, mPaint);
		}
		if (isStart) {
			canvas.drawBitmap(moveBitmap, paddingLeft + dotIndex
					* itemDotSpace + moveBitmap.getWidth() * dotIndex, paddingTop, mPaint);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.active_dot);
		setMeasuredDimension(parentWidth, bitmap.getHeight() + paddingTop
				+ paddingBottom);
		int widthWithoutPadding = parentWidth - paddingLeft - paddingRight;
		// Example: width 360 and dot width 20 give (360 - 60) / 30 = 10, so the dot cycles all
		// five slots; width 120 gives 2, so it alternates over two.
		dotNumber = calculateDotsNumber(widthWithoutPadding);

	}

	private int calculateDotsNumber(int width) {
		int number = width / (itemDotSpace + bitmap.getWidth());
		return number;
	}

	/**
	 * 开始进度条
	 */
	public void startProgress() {
		isStart = true;
		// The first run, posted at once, moves -1 to slot 0; removing first keeps a repeated start
		// from running two chains of posts.
		dotIndex = -1;
		mHandler.removeCallbacks(mRunnable);
		mHandler.post(mRunnable);
	}

	/**
	 * 
	 * 停止进度条
	 */
	public void stopProgress() {
		isStart = false;
		mHandler.removeCallbacks(mRunnable);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A progress that was running when the view was detached goes on.
		if (isStart) {
			mHandler.removeCallbacks(mRunnable);
			mHandler.post(mRunnable);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHandler.removeCallbacks(mRunnable);
	}

}
