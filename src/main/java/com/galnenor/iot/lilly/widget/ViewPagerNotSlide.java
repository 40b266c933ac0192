/*
 * Puts ViewPager's touch handling behind one flag. While it is false the pager neither takes nor
 * handles touches, so swipes do nothing while setting the page from code still works.
 */
package com.galnenor.iot.lilly.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager whose swiping can be turned off, so that only the code changes the page. */
public class ViewPagerNotSlide extends ViewPager {

    private boolean slide = true;

    public ViewPagerNotSlide(Context context) {
        super(context);
    }

    public ViewPagerNotSlide(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlide(boolean slide) {
        this.slide = slide;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves the touch with the page's own views instead of taking it for a
        // swipe.
        return slide && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return slide && super.onTouchEvent(ev);
    }
}
