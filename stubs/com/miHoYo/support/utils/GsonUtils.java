/*
 * Stand-in of the maker's Gson helper (com.miHoYo.support.utils.GsonUtils).
 */
package com.miHoYo.support.utils;

import com.google.gson.Gson;

public class GsonUtils {
    private static final Gson GSON = new Gson();

    public static String toString(Object object) {
        return GSON.toJson(object);
    }
}
