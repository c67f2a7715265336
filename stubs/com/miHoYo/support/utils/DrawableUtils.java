/*
 * Stand-in of the maker's drawable helper (com.miHoYo.support.utils.DrawableUtils): drawables read
 * from the app's assets, and state selectors. A missing file gives null.
 */
package com.miHoYo.support.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.io.InputStream;

public class DrawableUtils {

    public static Drawable getDrawable(Context context, String path) {
        Bitmap bitmap = decode(context, path);
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable getDrawable(Context context, String path, int width, int height) {
        Bitmap bitmap = decode(context, path);
        return bitmap == null ? null
                : new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    /**
     * A .9.png as drawn (assets are not compiled): its one-pixel marker border is cut off and the
     * rest stretches to the view.
     */
    public static Drawable getNineDrawable(Context context, String path) {
        Bitmap bitmap = decode(context, path);
        if (bitmap == null) {
            return null;
        }
        if (path.endsWith(".9.png") && bitmap.getWidth() > 2 && bitmap.getHeight() > 2) {
            bitmap = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable newSelector(Drawable normal, Drawable pressed) {
        return states(android.R.attr.state_pressed, normal, pressed);
    }

    public static Drawable newSelectedDrawable(Drawable normal, Drawable selected) {
        return states(android.R.attr.state_selected, normal, selected);
    }

    private static Drawable states(int state, Drawable normal, Drawable other) {
        StateListDrawable drawable = new StateListDrawable();
        if (other != null) {
            drawable.addState(new int[]{state}, other);
        }
        if (normal != null) {
            drawable.addState(new int[]{}, normal);
        }
        return drawable;
    }

    private static Bitmap decode(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
