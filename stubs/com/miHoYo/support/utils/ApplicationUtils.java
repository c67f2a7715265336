/*
 * Stand-in of the maker's application helper (com.miHoYo.support.utils.ApplicationUtils).
 */
package com.miHoYo.support.utils;

import android.content.Context;

public class ApplicationUtils {
    /** The app's label as the system shows it. */
    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
