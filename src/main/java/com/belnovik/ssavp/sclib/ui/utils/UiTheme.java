/*
 * Holds one process-wide background drawable that can be applied to any view.
 * setApplicationContext must run before setBackgroundImage, because the drawable is built from
 * that context's resources.
 */
package com.belnovik.ssavp.sclib.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.belnovik.ssavp.sclib.log.LogUtils;

public class UiTheme {

    private static final String TAG = UiTheme.class.getSimpleName();

    private static final UiTheme sInstance = new UiTheme();
    private Context mContext;
    private Drawable mBackgroundDrawable;

    public static UiTheme getInstance() {
        return sInstance;
    }

    /**
     * The view's background is left untouched until a background image has been set.
     */
    public static void updateViewTheme(final View view) {
        if (sInstance.mBackgroundDrawable != null) {
            view.setBackgroundDrawable(sInstance.mBackgroundDrawable);
        }
    }

    public void setApplicationContext(Context context) {
        mContext = context;
    }

    /**
     * Throws NullPointerException if no context was set first. Each call replaces the drawable,
     * but views themed earlier keep the previous one.
     */
    public void setBackgroundImage(Bitmap bitmap) {
        LogUtils.i(TAG, "setting background blur image");
        mBackgroundDrawable = new BitmapDrawable(mContext.getResources(), bitmap);
    }
}
