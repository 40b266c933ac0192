/*
 * Lets a ListView inside a scrolling parent take the height of all its rows instead of one row or
 * one screenful.
 */
package com.galnenor.iot.lilly.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView that measures to the full height of its items, for use inside a ScrollView. */
public class CustomListView4ScrollView extends ListView {

    public CustomListView4ScrollView(Context context) {
        super(context);
    }

    public CustomListView4ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a very large bound lets the list size itself to all its rows; the shift
        // keeps the size within the bits a MeasureSpec has for it.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
