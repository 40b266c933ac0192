/*
 * Spaces out and draws dividers between RecyclerView items in a vertical or horizontal list.
 * getItemOffsets reserves the room. In a vertical list it adds half of dividerSize above and below
 * each item; in a horizontal one it adds half on one side, alternating by position. onDraw then
 * paints a band dividerSize thick after each visible child. It uses the theme's listDivider
 * drawable, plus a filled Paint over the same rectangle when the colour constructor was used. The
 * orientation is fixed at construction.
 */
package com.galnenor.iot.lilly.gateway;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

/**
 * RecyclerView 的分割线 ItemDecoration
 */

public class GatewayDividerDecoration extends RecyclerView.ItemDecoration {
    // 标准的 Android Theme的属性索引
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};
    // 默认的 dividerSize
    private int dividerSize = 2;
    // 画笔
    private Paint dividerPaint;
    // 布局方向
    private int orientation;
    // 列表分割时用的Drawable
    private Drawable divider;

    /**
     * 带颜色的包含属性的``
     * @param context Context
     * @param orientation 分割布局的方向
     * @param dividerSize 分割line的大小
     * @param dividerColor 分割line的颜色
     */
    public GatewayDividerDecoration(Context context, int orientation, int dividerSize, int dividerColor) {
        // Delegating first runs the orientation check and loads the theme drawable. Because the
        // Paint is added afterwards, both the theme drawable and the coloured rectangle are drawn.
        this(context, orientation);
        this.dividerSize = dividerSize;
        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dividerPaint.setColor(dividerColor);
        dividerPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * 带属性的``
     *
     * @param context     Context
     * @param orientation 分割布局的方向
     */
    public GatewayDividerDecoration(Context context, int orientation) {
        // Only LinearLayoutManager VERTICAL or HORIZONTAL are accepted; any other value throws
        // before any field is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("请输入正确的参数！");
        }
        this.orientation = orientation; // 设置布局方向
        final TypedArray array = context.obtainStyledAttributes(ATTRS); // 获取属性
        // If the theme has no listDivider, this is null, and the draw methods then skip the
        // drawable.
        divider = array.getDrawable(0);
        array.recycle();
    }

    /**
     * 设置item 的偏移量
     *
     * @param outRect Rect
     * @param view    View
     * @param parent  RecyclerView
     * @param state   RecyclerView.State
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // A view being removed reports NO_POSITION (-1). In Java -1 % 2 is -1, so such a view
            // takes the odd branch below.
            int position = parent.getChildAdapterPosition(view);
            if (orientation == LinearLayoutManager.HORIZONTAL) { // 按位置奇偶分别偏移

                // With dividerSize 2, even positions get 1 px on the right and odd ones 1 px on
                // the left, so each pair of neighbours is 2 px apart. Integer division means a
                // size of 3 still gives only 1 px per side.
                if (position % 2 == 0){
                    outRect.set(0 , 0, dividerSize / 2, 0);//向左位移分割线大小的一半
                } else {
                    outRect.set(dividerSize / 2, 0, 0, 0);//向右位移分割线大小的一半
                }
            } else if (orientation == LinearLayoutManager.VERTICAL) {
                // With dividerSize 4, each item gets 2 px above and 2 below, so neighbours are 4
                // px apart and the line drawn from the upper item's bottom edge fills that gap
                // exactly. With odd sizes the line is 1 px thicker than the gap.
                outRect.set(0, dividerSize / 2, 0, dividerSize / 2);    //上下各添加分割线大小一半的Space
            }
        }

    /**
     * 绘制分割线
     *
     * @param c      Canvas
     * @param parent RecyclerView
     * @param state  RecyclerView.State
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        // Any orientation other than VERTICAL is drawn horizontally; the constructor already
        // limited the value to those two.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        // save and restore bracket the clipRect, so the padding clip doesn't carry into later
        // drawing on the same canvas.
        canvas.save();
        final int left;
        final int right;
        //noinspection AndroidLintNewApi
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin +
                    Math.round(ViewCompat.getTranslationY(child));
            // Each line is exactly dividerSize thick and starts at the child's bottom edge plus
            // its bottom margin and the rounded translationY.
            final int bottom = top + dividerSize;
            // When both are set, the drawable is drawn first and the Paint rectangle covers it.
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
        canvas.restore();
    }

    /**
     * Mirrors drawVertical with the axes swapped: each line runs the full usable height and sits
     * just right of its child.
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        canvas.save();
        final int top;
        final int bottom;
        //noinspection AndroidLintNewApi
        if (parent.getClipToPadding()) {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            canvas.clipRect(parent.getPaddingLeft(), top,
                    parent.getWidth() - parent.getPaddingRight(), bottom);
        } else {
            top = 0;
            bottom = parent.getHeight();
        }
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin +
                    Math.round(ViewCompat.getTranslationX(child));
            // Each line is exactly dividerSize wide and starts at the child's right edge plus its
            // right margin and the rounded translationX.
            final int right = left + dividerSize;
            if (divider != null) {
                divider.setBounds(left, top, right, bottom);
                divider.draw(canvas);
            }
            if (dividerPaint != null) {
                canvas.drawRect(left, top, right, bottom, dividerPaint);
            }
        }
        canvas.restore();
    }

}
