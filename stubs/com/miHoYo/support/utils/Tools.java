/*
 * Stand-in of the maker's tools (com.miHoYo.support.utils.Tools): request signatures and fonts.
 * A signature is the HMAC-SHA256, in hex, of the params sorted by key as "k=v&k=v" (null values
 * left out), keyed with the app key.
 */
package com.miHoYo.support.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Tools {

    public static String sign(Map<String, ?> params, String key) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, ?> entry : new TreeMap<>(params).entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String signNew(Map<String, ?> params, String key) {
        return sign(params, key);
    }

    public static String signNewString(Map<String, String> params, String key) {
        return sign(params, key);
    }

    public static Typeface createTypeface(Context context, String path) {
        return Typeface.createFromAsset(context.getAssets(), path);
    }

    public static void applyFont(View view, String path, Typeface typeface) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), path, typeface);
            }
        }
    }
}
