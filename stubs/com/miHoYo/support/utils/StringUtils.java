/*
 * Stand-in of the maker's string helper (com.miHoYo.support.utils.StringUtils).
 */
package com.miHoYo.support.utils;

public class StringUtils {

    /**
     * A colour written "#RRGGBB" or "#AARRGGBB" ("#" optional) as its ARGB value; six digits are
     * opaque, e.g. "#3399FF" gives 0xFF3399FF.
     */
    public static long str2Hex(String color) {
        String hex = color.startsWith("#") ? color.substring(1) : color;
        long value = Long.parseLong(hex, 16);
        return hex.length() <= 6 ? value | 0xFF000000L : value;
    }
}
