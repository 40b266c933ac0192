package org.xclcharts.common;

import android.content.Context;

/**
 * Part of the stand-in for the XCL-Charts library, written from this app's calls.
 */
public class DensityUtil {

    private DensityUtil() {
    }

    /** Converts density-independent pixels to pixels, rounded. */
    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
