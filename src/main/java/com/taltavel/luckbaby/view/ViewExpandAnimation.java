package com.taltavel.luckbaby.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens a hidden view or closes a shown one: an opening view is VISIBLE from the start and fades
 * in; a closing view fades out and is GONE at the end.
 */
public class ViewExpandAnimation extends Animation {

    private final View view;
    private final boolean expand;

    public ViewExpandAnimation(View view, int duration) {
        this.view = view;
        expand = view.getVisibility() != View.VISIBLE;
        setDuration(duration);
        if (expand) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.setAlpha(expand ? interpolatedTime : 1 - interpolatedTime);
        if (!expand && interpolatedTime >= 1f) {
            view.setVisibility(View.GONE);
        }
    }
}
