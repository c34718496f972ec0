/*
 * Converts dp to whole pixels by screen density.
 */
package com.example.treeaddwritedemo.global;

import android.content.Context;

/**
 * Unit conversions that depend on the screen's density.
 */
public class DeviceUtils {

    /** dp to pixels, rounded to the nearest pixel. */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds: 3dp at density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dpValue * scale + 0.5f);
    }
}
