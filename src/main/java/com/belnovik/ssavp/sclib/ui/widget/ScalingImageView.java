/*
 * Forces the view's height to equal its offered width divided by the drawable's width-to-height
 * ratio, so the image keeps its proportions. Without a drawable, the normal ImageView measuring
 * applies.
 */
package com.belnovik.ssavp.sclib.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An <code>ImageView</code> whose height is set from its width so that the
 * drawable keeps its aspect ratio.
 *
 */
public class ScalingImageView extends ImageView {

    public ScalingImageView(Context context) {
        super(context);
    }

    public ScalingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int dWidth = drawable.getIntrinsicWidth();
            int dHeight = drawable.getIntrinsicHeight();
            float dAspectRatio = dWidth / (float) dHeight;
            // For example, an offered width of 600 and a 400×200 drawable give a ratio of 2.0, so
            // the height is fixed to exactly 300. The width spec's mode is not checked.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) / dAspectRatio), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
