package org.xclcharts.renderer.plot;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls: the paint of
 * the title under the category axis. The app sets no title text, so this stand-in draws none.
 */
public class AxisTitle {

    private final Paint lowerTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AxisTitle() {
        lowerTitlePaint.setColor(Color.DKGRAY);
    }

    public Paint getLowerTitlePaint() {
        return lowerTitlePaint;
    }
}
