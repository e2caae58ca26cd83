/*
 * When noScroll is true, both touch hooks return false before ViewPager sees the event, so a drag
 * neither starts nor moves a page.
 */
package com.taltavel.luckbaby.pressure;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be turned off, so the pages change only through setCurrentItem.
 */
public class ViewPagerSlide extends ViewPager {
    /**
     * False by default, so the pager swipes like a normal ViewPager until setNoScroll(true) is
     * called.
     */
    private boolean noScroll = false;

    public ViewPagerSlide(Context context) {
        super(context);
    }

    public ViewPagerSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !noScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !noScroll && super.onTouchEvent(ev);
    }
}
