/*
 * Draws and drives a circular minutes picker. The constructor reads sizes, colours, the maximum
 * and the text size from XML attributes, with defaults. onDraw fits the arc in the view's smaller
 * side and draws the track, a progress arc in proportion to progress/max, a dot at its tip and the
 * text. onTouchEvent turns the touch angle into minutes, snaps touches in the bottom gap to the
 * nearer end, and calls the listener for each action. setProgress and setSeconds are the
 * code-driven updates, and they notify no one.
 */
package com.taltavel.luckbaby.health;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.taltavel.luckbaby.R;

/**
 * The time dial: a 270 degree arc from bottom left to bottom right, filled up to the chosen
 * minutes, with a point at the tip and "mm:ss" in the middle. Dragging the tip sets the minutes;
 * while a finger is down HealthActivity.circleStatus is 1, so reported times do not move the dial.
 */
public class ArcProgress extends View {
    /**
     * Canvas angles run clockwise from the positive x axis, so 135 is the bottom left and
     * 135+270=405 (45) is the bottom right, leaving a 90 degree gap at the bottom.
     */
    private static final float START_ANGLE = 135f, SWEEP_ANGLE = 270f;

    private Paint arcPaint, textPaint;
    private int bgColor, progressColor, pointColor;
    private float arcWidth;
    private int max, progress;
    private String seconds = "00";
    private final RectF oval = new RectF();
    private CircleProgressChangeListener mListener;

    public ArcProgress(Context context) {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyArcProgress);
        // The fallback sizes are in dp and are converted with the density; for example, 12dp gives
        // 36px at density 3.
        arcWidth = a.getDimension(R.styleable.MyArcProgress_arcWidth, 12 * getResources().getDisplayMetrics().density);
        bgColor = a.getColor(R.styleable.MyArcProgress_bgColor, 0x11000000);
        progressColor = a.getColor(R.styleable.MyArcProgress_progressColor, getResources().getColor(R.color.pink));
        pointColor = a.getColor(R.styleable.MyArcProgress_tipPointColor, getResources().getColor(R.color.purple));
        // A full arc equals max minutes, 60 by default. onDraw divides by this value, so it must
        // not be 0.
        max = a.getInteger(R.styleable.MyArcProgress_progressTotal, 60);
        float textSize = a.getDimension(R.styleable.MyArcProgress_progressTextSize, 28 * getResources().getDisplayMetrics().density);
        a.recycle();

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(arcWidth);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getResources().getColor(R.color.purple));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // Insetting the radius by arcWidth keeps both the stroke (half its width lies outside the
        // path) and the tip dot (radius arcWidth) inside the view.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2f - arcWidth;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        // The style is reset because the previous frame left it at FILL for the dot.
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(bgColor);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, arcPaint);
        // For example, progress 20 with max 60 gives 270*20/60 = 90 degrees.
        float sweep = SWEEP_ANGLE * progress / max;
        arcPaint.setColor(progressColor);
        canvas.drawArc(oval, START_ANGLE, sweep, false, arcPaint);
        // In that example the tip lies at 135+90 = 225 degrees, at the upper left.
        double tip = Math.toRadians(START_ANGLE + sweep);
        arcPaint.setStyle(Paint.Style.FILL);
        arcPaint.setColor(pointColor);
        canvas.drawCircle(cx + (float) (r * Math.cos(tip)), cy + (float) (r * Math.sin(tip)), arcWidth, arcPaint);
        // Moves the baseline down by half the text height minus the descent, so the glyphs are
        // centred on cy.
        float offY = (textPaint.descent() - textPaint.ascent()) / 2 - textPaint.descent();
        canvas.drawText(getText(), cx, cy + offY, textPaint);
    }

    /**
     * @return the dial's text, minutes and the seconds last set, e.g. "20:30"
     */
    public String getText() {
        // Only the minutes are zero-padded, so 5 becomes "05"; the seconds string is shown as it
        // was set.
        return (progress < 10 ? "0" : "") + progress + ":" + seconds;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // atan2 gives -180..180 degrees, measured with y pointing down, the same as drawArc.
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // Adding 720 keeps the value positive before the modulo; rel is the angle past the arc's
        // start. For example, a touch right of centre (0 degrees) gives (0-135+720)%360 = 225.
        float rel = (float) ((angle - START_ANGLE + 720) % 360);
        if (rel > SWEEP_ANGLE) {
            // Angles in the gap (270..360) are split at 315: above it the touch is nearer the
            // start and gives 0, otherwise it gives max. A touch straight below the centre gives
            // exactly 315, which maps to max.
            rel = rel > (360 + SWEEP_ANGLE) / 2 ? 0 : SWEEP_ANGLE;
        }
        // For example, rel 135 with max 60 gives 30 minutes.
        int value = Math.round(rel / SWEEP_ANGLE * max);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The flag is set before the dial moves, so times reported during the touch do not
                // pull it back.
                HealthActivity.circleStatus = 1;
                setProgress(value);
                if (mListener != null) mListener.onCircleProgressTouched(progress);
                break;
            case MotionEvent.ACTION_MOVE:
                setProgress(value);
                if (mListener != null) mListener.onCircleProgressDragged(progress);
                break;
            case MotionEvent.ACTION_UP:
                setProgress(value);
                HealthActivity.circleStatus = 0;
                if (mListener != null) mListener.onCircleProgressReleased(progress);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture clears the flag but keeps the dragged value and tells no
                // listener.
                HealthActivity.circleStatus = 0;
                break;
        }
        // Consuming every event, including ACTION_DOWN, keeps the MOVE and UP events coming to
        // this view.
        return true;
    }

    /**
     * Shows the given minutes, kept within 0..max. Tells no listener: only touches do.
     */
    public void setProgress(int minutes) {
        // For example, 75 is shown as 60 when max is 60, and -3 is shown as 0.
        progress = Math.max(0, Math.min(max, minutes));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setSeconds(String ss) {
        // Not checked; the text shows whatever string is passed.
        seconds = ss;
        invalidate();
    }

    public void setCircleProgressChangeListener(CircleProgressChangeListener listener) {
        mListener = listener;
    }
}
