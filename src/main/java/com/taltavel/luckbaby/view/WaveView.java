/*
 * Posting step on attach starts a loop that adds 0.1 to phase every 40 ms and invalidates. onDraw
 * reads phase to rebuild one sine period across the width and to report the left edge's height.
 * Detaching removes step, which ends the loop.
 */
package com.taltavel.luckbaby.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.taltavel.luckbaby.R;

/**
 * The Home header's moving wave: a sine line that rises and falls while the view is attached,
 * telling the listener the wave's current height (0..1) at each step.
 */
public class WaveView extends View {

	public interface WaveHeightListener {
		void currentWaveHeightMove(float currentWavePercent);
	}

	private static final long STEP_MS = 40;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private float phase = 0;
	private WaveHeightListener waveHeightListener;

	private final Runnable step = new Runnable() {
		@Override
		public void run() {
			// phase is never wrapped, since sin repeats every 2π; at 0.1 per 40 ms one cycle takes
			// about 63 steps, or 2.5 s.
			phase += 0.1f;
			invalidate();
			postDelayed(this, STEP_MS);
		}
	};

	public WaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(getResources().getColor(R.color.pink_line));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	public void setWaveHeightListener(WaveHeightListener waveHeightListener) {
		this.waveHeightListener = waveHeightListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(step);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(step);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		float mid = getHeight() / 2f;
		float amplitude = getHeight() / 4f;
		path.reset();
		for (int x = 0; x <= w; x += 4) {
			// One full period spans the width: with w = 400, the point at x = 200 is π ahead of x
			// = 0. Math.max keeps a zero width from dividing by zero.
			float y = mid - amplitude * (float) Math.sin(phase + x * 2 * Math.PI / Math.max(w, 1));
			if (x == 0) {
				path.moveTo(x, y);
			} else {
				path.lineTo(x, y);
			}
		}
		canvas.drawPath(path, paint);
		if (waveHeightListener != null) {
			// Maps sin(phase), the left edge's value, from -1..1 to 0..1, so the result is 1 when
			// that edge is at its highest on screen.
			waveHeightListener.currentWaveHeightMove((1 + (float) Math.sin(phase)) / 2);
		}
	}
}
