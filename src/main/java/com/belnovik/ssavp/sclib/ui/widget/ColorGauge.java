package com.belnovik.ssavp.sclib.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import java.util.Arrays;

/**
 * Vertical gauge drawn on a TextureView and filled with a color gradient as the progress advances.
 *
 */
public class ColorGauge extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * 30 degrees in radians, matching the ±30 degree rotations of the arrow arms.
     */
    private static final double ARROW_ANGLE = Math.PI / 6;

    /**
     * Number of gradient color slots. A normalized value maps to an index from 0 to 29.
     */
    private static final int COLORS_ARRAY_SIZE = 30;

    // Use a fake array with fixed size to store the colors. Then later I will copy it to the array
    // colors, with 0-padding removed. The final colors array is used for the shader of the gradient
    // color.
    private int[] colorsArray = new int[COLORS_ARRAY_SIZE];

    private int initialColor;

    private Paint mGradientPaint;
    private Paint mPaint;
    private Paint mStartDotPaint;
    private Paint mMovingDotPaint;

    private Path shapePath;

    private RectF mStartDotRect;
    private RectF mEndDotRect;
    private RectF mMovingDotRect;
    private RectF mProgressLineRectDone;

    private float progressLength;
    private float yoffset;

    private boolean enlargeSize = true;
    private boolean shrinkSize = false;

    private Region shapeRegion;
    private Region progressRegion;
    private Region clip;

    private Path progressPath;
    private Path gradientPath;

    private AnimationThread animThread;

    public ColorGauge(Context c, AttributeSet attributeSet) {
        super(c, attributeSet);

        setSurfaceTextureListener(this);
        // This ensures that the TextureView alpha colors blend with the views below
        setOpaque(false);

        init();
    }

    private void init() {
        mPaint = new Paint(0);
        mPaint.setColor(Color.WHITE);

        mMovingDotPaint = new Paint(0);
        mStartDotPaint = new Paint(0);
        mGradientPaint = new Paint(0);

        initialColor = 0;

        shapePath = new Path();
        progressPath = new Path();
        gradientPath = new Path();
        shapeRegion = new Region();
        progressRegion = new Region();
    }

    /**
     * All gauge geometry is derived from the current size.
     */
    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int vWidth = this.getWidth();
        int vHeight = this.getHeight();
        clip = new Region(0, 0, vWidth, vHeight);

        float horizontalSpacing = getPaddingLeft() + getPaddingRight();
        float verticalSpacing = getPaddingTop() + getPaddingBottom();
        float xGaugeDim = w - horizontalSpacing;
        float yGaugeDim = h - verticalSpacing;

        // It's a square and its side's length equals to the available width.
        mStartDotRect = new RectF(0, 0, xGaugeDim, xGaugeDim);
        // Same square as the start dot, aligned to the bottom of the padded area. With width 100,
        // height 300 and no padding, it spans y 200 to 300.
        mEndDotRect = new RectF(0, 0, xGaugeDim, xGaugeDim);
        mStartDotRect.offsetTo(getPaddingLeft(), getPaddingTop());
        mEndDotRect.offsetTo(getPaddingLeft(),
                getPaddingTop() + yGaugeDim - xGaugeDim);

        mMovingDotRect = new RectF(mStartDotRect);
        mMovingDotRect.offsetTo(getPaddingLeft(), getPaddingTop());

        // Thickness of the line and arrow arms: 100 / 4.5 ≈ 22.2 for a width of 100.
        float progressLineWidth = xGaugeDim / 4.5f;
        float center_x = mStartDotRect.centerX();
        float center_y = mStartDotRect.centerY();

        // add for the Arrow region
        float rightXOrigin = mEndDotRect.centerX();
        float rightYOrigin = mEndDotRect.centerY();
        float rightCircleCenterX = rightXOrigin;
        // Half a width above the end dot's center, which is its top edge (250 − 50 = 200).
        float rightCircleCenterY = rightYOrigin - xGaugeDim / 2;

        float rightRectLeft = getPaddingLeft();
        // Sits 0.866 × width above that point: 200 − 100 / (2 × tan 30°) ≈ 113.4.
        float rightRectTop = (float) (rightCircleCenterY - xGaugeDim / (2f * Math.tan(ARROW_ANGLE)));

        float leftXOrigin = getPaddingLeft() + xGaugeDim;
        float leftYOrigin = rightRectTop;

        // Distance the fill can travel, for example 300 − 100 = 200.
        progressLength = yGaugeDim - xGaugeDim;

        // Arm length is width / (2 × sin 30°), which equals the width itself.
        RectF leftRectF = new RectF(0, 0,
                progressLineWidth, (float) (xGaugeDim / (2f * Math.sin(ARROW_ANGLE))));
        leftRectF.offsetTo(rightRectLeft, rightRectTop);

        RectF rightRectF = new RectF(0, 0,
                progressLineWidth, (float) (xGaugeDim / (2f * Math.sin(ARROW_ANGLE))));
        rightRectF.offsetTo(leftXOrigin, leftYOrigin);
        // Moves the right arm to end flush with the right padding edge.
        rightRectF.offset(-rightRectF.width(), 0);
        // end for arrow region

        float lineLength = yGaugeDim - mStartDotRect.height() / 2 - mEndDotRect.height();
        RectF rectf = new RectF(0, 0, progressLineWidth,
                lineLength - (float) (progressLineWidth / Math.sin(ARROW_ANGLE)));

        rectf.offsetTo(center_x - progressLineWidth / 2, center_y);

        mProgressLineRectDone = new RectF();

        shapePath.reset();
        shapePath.addRect(rectf, Path.Direction.CW);
        shapePath.addOval(mEndDotRect, Path.Direction.CW);

        Path rightArrowPath = new Path();
        Matrix matrix = new Matrix();
        // The path is still empty at this transform, so the net result is the arm rectangle
        // rotated 30 degrees about (leftXOrigin, leftYOrigin).
        matrix.setRotate(-30, leftXOrigin, leftYOrigin);
        rightArrowPath.transform(matrix);
        rightArrowPath.addRect(rightRectF, Path.Direction.CW);
        // rotate back
        matrix.setRotate(30, leftXOrigin, leftYOrigin);
        rightArrowPath.transform(matrix);

        Path leftArrowPath = new Path();
        matrix.setRotate(30, rightRectLeft, rightRectTop);
        leftArrowPath.transform(matrix);
        leftArrowPath.addRect(leftRectF, Path.Direction.CW);
        // rotate back
        matrix.setRotate(-30, rightRectLeft, rightRectTop);
        leftArrowPath.transform(matrix);

        Region rightArrowRegion = new Region();
        rightArrowRegion.setPath(rightArrowPath, clip);
        Region leftArrowRegion = new Region();
        leftArrowRegion.setPath(leftArrowPath, clip);

        // This to set the region not to fill and draw the top of the arrow
        Path whitePath = new Path();
        whitePath.moveTo(rightCircleCenterX, rightCircleCenterY);
        whitePath.lineTo(rightRectLeft, rightRectTop);
        float arrowTop = rightRectTop - progressLineWidth;
        whitePath.lineTo(rightRectLeft, arrowTop);
        whitePath.lineTo(leftXOrigin, arrowTop);
        whitePath.lineTo(leftXOrigin, rightRectTop);
        whitePath.close();
        Region regionWhite = new Region();
        regionWhite.setPath(whitePath, clip);
        // Trims both rotated arms to the arrow head outline: the triangle down to the circle top
        // plus a band one line width tall above it.
        leftArrowRegion.op(regionWhite, Region.Op.INTERSECT);
        rightArrowRegion.op(regionWhite, Region.Op.INTERSECT);

        shapePath.addPath(leftArrowRegion.getBoundaryPath());
        shapePath.addPath(rightArrowRegion.getBoundaryPath());

        // add the arrow to the region
        shapePath.close();

        // doDraw intersects the fill with this region to keep it inside the outline.
        shapeRegion.setPath(shapePath, clip);
    }

    /**
     * Height is at least twice the width plus vertical padding, so both dots and the line fit. A
     * width of 100 with no padding gives at least 200.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = Math.max(minw, MeasureSpec.getSize(widthMeasureSpec));
        int minh = w * 2 + getPaddingBottom() + getPaddingTop();
        int h = Math.max(minh, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(w, h);
    }

    /**
     * Runs on the animation thread once per frame.
     */
    private synchronized void doDraw(Canvas canvas) {
        // CLEAR resets every pixel to transparent, so the views below show wherever nothing is
        // drawn.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Draw the inline gauge area
        canvas.drawPath(shapePath, mPaint);

        // Draw the progress line GradientDrawable
        mProgressLineRectDone.set(0, 0, getWidth(), yoffset);
        // The fill starts at the start dot's center row and extends yoffset downward.
        mProgressLineRectDone.offsetTo(mStartDotRect.left, mStartDotRect.centerY());
        gradientPath.reset();

        // Create a path covering the part of the arc that has been filled up.
        progressPath.reset();
        progressPath.addRect(mProgressLineRectDone, Path.Direction.CW);
        progressPath.close();
        progressRegion.setPath(progressPath, clip);

        // Now create a path covering only the part of the rendered arc that does not lie outside borders
        progressRegion.op(shapeRegion, Region.Op.INTERSECT);

        progressRegion.getBoundaryPath(gradientPath);

        gradientPath.close();
        canvas.drawPath(gradientPath, mGradientPaint);

        // Exact equality holds only after updateProgress(1), because progressLength × 1 equals
        // progressLength. The end dot then grows 1 px per frame to 1.4 × the start width and
        // shrinks back once. For a width of 100 at 60 fps, the growth takes about 40 frames.
        if (yoffset == progressLength) {
            //animate dot scaling (which would relate to the sensor change once fully authenticated)

            if (enlargeSize) {
                if (mEndDotRect.width() < mStartDotRect.width() * 1.4) {
                    mEndDotRect.inset(-0.5f, -0.5f);
                } else {
                    enlargeSize = false;
                    shrinkSize = true;
                }
            } else if (shrinkSize) {
                if (mEndDotRect.width() > mStartDotRect.width()) {
                    mEndDotRect.inset(0.5f, 0.5f);
                } else {
                    shrinkSize = false;
                }
            }

            canvas.drawOval(mEndDotRect, mMovingDotPaint);
        } else {
            // Centers the moving dot on the leading edge of the fill.
            mMovingDotRect.offsetTo(mProgressLineRectDone.left, mProgressLineRectDone.bottom - mMovingDotRect.height() / 2);
            canvas.drawOval(mMovingDotRect, mMovingDotPaint);
        }
    }

    /**
     * Update the size of progress bar, which is the size of progress.
     *
     * @param progress range from 0.0 to 1.0.
     */

    public void updateProgress(float progress) {
        // Do not continue the update if the progress has reached its maximum
        if (yoffset == progressLength) {
            return;
        }

        // We should only update the size when progress is within range.
        if (progress < 0 || progress > 1) {
            return;
        }

        yoffset = progressLength * progress;
    }

    /**
     * Update the current color of progress bar. This color value will be drawn onto the moving
     * dot immediately. When enough colors have been collected into the color array, it will
     * update the gradient shader of the progress bar.
     *
     * @param color      the new color.
     * @param normalized range from 0.0 to 1.0.
     */
    public void updateCurrentColor(int color, float normalized) {
        // Only update the colors when normalized value is within [0.0, 1.0].
        if (normalized < 0 || normalized > 1) {
            return;
        }

        mMovingDotPaint.setColor(color);
        if (initialColor == 0) {
            initialColor = color;
            mStartDotPaint.setColor(color);
        }

        // The amount of colors we currently have.
        int colorCount = (int) (normalized * (COLORS_ARRAY_SIZE - 1));
        // Add this color to the color array.
        colorsArray[colorCount] = color;
        // Fill the rest with 0 so that we will be able to remove them later when creating
        // the final colors array which is used for the gradient color shader.
        if (colorCount < COLORS_ARRAY_SIZE - 1) {
            Arrays.fill(colorsArray, colorCount + 1, COLORS_ARRAY_SIZE - 1, 0);
        }

        // Now update the gradient shader with the current colors.
        if (colorCount < 2) {  // At the begining, set to current color.
            initialColor = color;
            mStartDotPaint.setColor(color);
            mGradientPaint.setColor(color);
        } else {
            int realColorCount = colorCount + 1;
            int[] colors = new int[realColorCount];

            // The ends are fixed to initialColor and the current color. A stored color of 0
            // (transparent black) cannot be told apart from an empty slot, so it is treated as
            // missed.
            colors[0] = initialColor;
            colors[realColorCount - 1] = color;
            for (int i = 1; i < realColorCount - 1; i++) {
                if (colorsArray[i] == 0) {
                    // There are some zeros here, that means the transaction was too fast
                    // and some colors were missed.
                    // We fill these slots with the previous color.
                    colors[i] = colors[i - 1];
                } else {
                    colors[i] = colorsArray[i];
                }
            }
            // The gradient runs from canvas y 0 to the current yoffset with evenly spaced colors.
            // CLAMP holds the end colors beyond that range.
            LinearGradient linearGradient = new LinearGradient(0, 0, 0, yoffset,
                    colors, null, Shader.TileMode.CLAMP);
            mGradientPaint.setShader(linearGradient);
        }
    }

    /**
     * One drawing thread exists per surface; onSurfaceTextureDestroyed stops it.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        animThread = new AnimationThread();
        animThread.setRunning(true);
        animThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

    }

    /**
     * Joins until the thread has ended, retrying after interrupts, so no frame is drawn on a
     * released surface. Returning true lets the TextureView release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        boolean retry = true;
        animThread.setRunning(false);

        while (retry) {
            try {
                animThread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    /**
     * Integer division gives 1000 / 60 = 16 ms per frame. A 5 ms draw sleeps 11 ms, and a frame
     * over budget skips the sleep.
     */
    private class AnimationThread extends Thread {
        private static final long FRAMES_PER_SECOND = 60;
        private volatile boolean isRunning = false;
        private Object runLock = new Object();

        @Override
        public void run() {
            long ticksPS = 1000 / FRAMES_PER_SECOND;
            long startTime;
            long sleepTime;
            while (isRunning) {
                Canvas canvas = null;
                startTime = System.currentTimeMillis();
                try {
                    canvas = lockCanvas(null);
                    if (canvas != null) {
                        doDraw(canvas);
                    }
                } finally {
                    if (canvas != null) {
                        unlockCanvasAndPost(canvas);
                    }
                }
                sleepTime = ticksPS - (System.currentTimeMillis() - startTime);
                if (sleepTime >= 0) {
                    try {
                        sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        /**
         * Used to signal the thread whether it should be running or not.
         * Passing true allows the thread to run; passing false will shut it
         * down if it's already running. Calling start() after this was most
         * recently called with false will result in an immediate shutdown.
         *
         * @param running true to run, false to shut down
         */
        private void setRunning(boolean running) {
            synchronized (runLock) {
                isRunning = running;
            }
        }
    }
}
