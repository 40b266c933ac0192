package org.xclcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: a view that
 * draws by render.
 */
public abstract class GraphicalView extends View {

    public GraphicalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Draws the chart. */
    public abstract void render(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        render(canvas);
    }
}
