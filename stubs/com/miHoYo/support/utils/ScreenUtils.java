/*
 * Stand-in of the maker's screen helper (com.miHoYo.support.utils.ScreenUtils): screen sizes and
 * design units. The design's short side is 750 units, scaled to the screen's short side.
 */
package com.miHoYo.support.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {
    private static final float DESIGN_SHORT_SIDE = 750f;

    public static int getDesignPx(Context context, int origin) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(origin * Math.min(metrics.widthPixels, metrics.heightPixels) / DESIGN_SHORT_SIDE);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
