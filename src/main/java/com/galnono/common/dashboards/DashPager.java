/*
 * Extends ViewPager with a switch that turns off swiping; when it is off, both touch methods
 * return false, so the pager neither steals touches from its children nor scrolls pages.
 */
package com.galnono.common.dashboards;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class DashPager extends ViewPager {
    /**
     * Swiping is on by default until setSwipingEnabled(false) is called.
     */
    private boolean swipingEnabled = true;

    public DashPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return (swipingEnabled) ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return (swipingEnabled) ? super.onInterceptTouchEvent(event) : false;
    }

    public void setSwipingEnabled(boolean enabled) {
        swipingEnabled = enabled;
    }
}
