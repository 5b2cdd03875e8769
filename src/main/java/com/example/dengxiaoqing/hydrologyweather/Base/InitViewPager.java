/*
 * ViewPager whose swipe paging stays off until setCanScroll(true). While off, it neither
 * intercepts nor consumes touches, so they go to the children or parent views instead, and
 * setCurrentItem(int) always jumps without animation.
 */
package com.example.dengxiaoqing.hydrologyweather.Base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class InitViewPager extends ViewPager {
    private boolean canScroll = false;

    public InitViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (canScroll) {
            return super.onInterceptTouchEvent(ev);
        }
        // Not intercepting leaves the gesture to the child views, so pages cannot be swiped.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if (canScroll) {
            return super.onTouchEvent(ev);
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public void setCurrentItem(int item) {
        // Forces a jump with no scroll animation; the two-argument overload can still animate.
        super.setCurrentItem(item, false);
    }
}
