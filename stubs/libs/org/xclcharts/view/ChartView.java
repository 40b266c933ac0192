package org.xclcharts.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.xclcharts.renderer.XChart;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: the base of a
 * chart view.
 */
public abstract class ChartView extends GraphicalView {

    public ChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds the chart that touches on the view act on. This stand-in has no pan or zoom, so it
     * binds nothing; the app's view handles its touches itself.
     */
    public void bindTouch(View view, XChart chart) {
    }
}
