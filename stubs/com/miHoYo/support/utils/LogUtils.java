/*
 * Stand-in of the maker's log helper (com.miHoYo.support.utils.LogUtils): hands on to the SDK's log.
 */
package com.miHoYo.support.utils;

import com.torvinor.framework.utils.ComboLog;

public class LogUtils {
    public static void d(String msg) {
        ComboLog.d(msg);
    }
}
