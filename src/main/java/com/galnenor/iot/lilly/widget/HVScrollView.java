/*
 * Measures its child with no size limit in either direction, then scrolls it by the finger's
 * movement. Each scroll is clamped to between 0 and the child's size minus the container's. Every
 * move is taken from the children, so taps still reach them but any drag scrolls.
 */
package com.galnenor.iot.lilly.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A container that scrolls its one child both horizontally and vertically (the report is wider
 * and taller than the screen), never past the child's edges.
 */
public class HVScrollView extends FrameLayout {

    private float lastX;
    private float lastY;

    public HVScrollView(Context context) {
        super(context);
    }

    public HVScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Its one caller turns dragging past the edges off, which this container has not. */
    public void setFlexible(boolean flexible) {
    }

    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        // UNSPECIFIED in both directions lets the child take its full size, which maxScrollX and
        // maxScrollY then compare with the container.
        child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // Margins are ignored, so FrameLayout's usual measuring pass also gives the child an
        // unlimited size.
        measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A down is recorded but not taken, so a tap still reaches the child.
            lastX = ev.getX();
            lastY = ev.getY();
            return false;
        }
        // Any move, however small, takes the gesture from the child; up and cancel are left with
        // it.
        return ev.getAction() == MotionEvent.ACTION_MOVE;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The last point minus the new one: a finger moving left from x 300 to 280 gives
                // dx 20 and scrolls the content further right.
                int dx = (int) (lastX - ev.getX());
                int dy = (int) (lastY - ev.getY());
                lastX = ev.getX();
                lastY = ev.getY();
                // E.g. a child 1200 wide in a view 1000 wide keeps scroll X within 0 to 200.
                scrollTo(clamp(getScrollX() + dx, maxScrollX()), clamp(getScrollY() + dy, maxScrollY()));
                break;
        }
        // Claims every event, so the moves after a down keep coming here.
        return true;
    }

    private int maxScrollX() {
        // With no child, or a child no wider than the view, the limit is 0 and nothing scrolls
        // sideways.
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getMeasuredWidth() - getWidth());
    }

    private int maxScrollY() {
        return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getMeasuredHeight() - getHeight());
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }
}
