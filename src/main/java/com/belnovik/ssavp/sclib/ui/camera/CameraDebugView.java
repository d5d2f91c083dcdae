/*
 * Debug overlay view: draws the latest captured bitmap and outlines a four-point area from the
 * progress object, scaled from frame coordinates to the view. updateDebugData stores the three
 * inputs and calls invalidate, so onDraw runs later with whatever was stored last. Both
 * constructors call init, which creates the paints that drawArea needs.
 */
package com.belnovik.ssavp.sclib.ui.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belnovik.ssavp.sclib.ui.camera.processor.LabelAuthProgress;

import org.opencv.core.Mat;

/**
 * Implements view, that shows debugging information of captured frames
 */
public class CameraDebugView extends View {
    private static final float DEFAULT_POINT_RADIUS = 6f;
    private Bitmap mTessBitmap;
    private Mat mFrame;
    private LabelAuthProgress mLabelAuthProgress;
    private Paint greenPaint;
    private Paint redPaint;

    public CameraDebugView(Context context) {
        super(context);
        init();
    }

    public CameraDebugView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Keeps references, not copies, so later changes to the bitmap or Mat show up in the next
     * draw.
     */
    public void updateDebugData(LabelAuthProgress labelAuthProgress, Bitmap tessBitmap, Mat frame) {
        mLabelAuthProgress = labelAuthProgress;
        mTessBitmap = tessBitmap;
        mFrame = frame;
        invalidate();
    }

    /**
     * Initializes fields used during draw
     */
    public void init() {
        greenPaint = new Paint();
        greenPaint.setColor(Color.GREEN);
        greenPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        greenPaint.setTextSize(24f);
        redPaint = new Paint();
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);
        redPaint.setStrokeWidth(3f);
    }

    /**
     * Draw current TessBitmap and given dedugging information over it.
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap is drawn unscaled at the top-left corner, under the outline.
        if (mTessBitmap != null) {
            canvas.drawBitmap(mTessBitmap, 0f, 0f, null);
        }
        // The non-empty frame check keeps drawArea's scale factors from dividing by a zero width
        // or height.
        if (mLabelAuthProgress != null && mLabelAuthProgress.getHrcArea() != null && mFrame != null && mFrame.cols() > 0 && mFrame.rows() > 0) {
            drawArea(canvas, mLabelAuthProgress.getHrcArea());
        }
    }

    /**
     * Draw debugging information over the frame
     *
     * @param canvas
     * @param hrcArea
     */
    private void drawArea(Canvas canvas, int[] hrcArea) {
        // Rows serve as width and columns as height, so the frame is treated as rotated by 90
        // degrees relative to the canvas.
        int frameWidth = mFrame.rows();
        int frameHeight = mFrame.cols();
        float modX = (float)canvas.getWidth() / (float)frameWidth;
        float modY = (float)canvas.getHeight() / (float)frameHeight;
        // hrcArea must hold at least 8 values, two per point. For point i, y comes from
        // hrcArea[2i] and x from hrcArea[2i+1], mirrored. Example: a frame with 480 rows and 640
        // cols on a 960x1280 canvas gives modX = 2 and modY = 2; hrcArea[0]=100 and hrcArea[1]=80
        // give x1=(480-80)*2=800 and y1=200.
        float x1 = (frameWidth - hrcArea[1]) * modX;
        float y1 = hrcArea[0] * modY;
        canvas.drawCircle(x1, y1, DEFAULT_POINT_RADIUS, greenPaint);
        // Labels sit 10 pixels up and to the left of each point.
        canvas.drawText("1", x1 - 10f, y1 - 10f, greenPaint);
        float x2 = (frameWidth - hrcArea[3]) * modX;
        float y2 = hrcArea[2] * modY;
        canvas.drawCircle(x2, y2, DEFAULT_POINT_RADIUS, greenPaint);
        canvas.drawText("2", x2 - 10f, y2 - 10f, greenPaint);
        float x3 = (frameWidth - hrcArea[5]) * modX;
        float y3 = hrcArea[4] * modY;
        canvas.drawCircle(x3, y3, DEFAULT_POINT_RADIUS, greenPaint);
        canvas.drawText("3", x3 - 10f, y3 - 10f, greenPaint);
        float x4 = (frameWidth - hrcArea[7]) * modX;
        float y4 = hrcArea[6] * modY;
        canvas.drawCircle(x4, y4, DEFAULT_POINT_RADIUS, greenPaint);
        canvas.drawText("4", x4 - 10f, y4 - 10f, greenPaint);
        // Joins points 1-2-3-4 and back to 1, so the outline is a clean quadrilateral only if the
        // corners come in perimeter order.
        canvas.drawLine(x1, y1, x2, y2, redPaint);
        canvas.drawLine(x2, y2, x3, y3, redPaint);
        canvas.drawLine(x3, y3, x4, y4, redPaint);
        canvas.drawLine(x4, y4, x1, y1, redPaint);
    }
}
