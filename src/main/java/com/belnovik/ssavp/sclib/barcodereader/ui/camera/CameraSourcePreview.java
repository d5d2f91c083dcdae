/*
 * Shows a camera preview on a SurfaceView child that it sizes to fill itself. Starting needs both
 * a start request with a non-null CameraSource and a created surface. start and the surface
 * callback each record their own condition and call startIfReady, so the camera starts on
 * whichever comes second. stop and release forward to the CameraSource, and release also forgets
 * it, so a later start must supply a source again.
 */
package com.belnovik.ssavp.sclib.barcodereader.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.samples.vision.barcodereader.ui.camera.CameraSource;
import com.belnovik.ssavp.sclib.log.LogUtils;

import java.io.IOException;

/**
 * Hosts the preview of a CameraSource on a SurfaceView that fills this view. The camera starts once
 * start has been called and the surface exists, whichever comes last.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = CameraSourcePreview.class.getSimpleName();

    private final SurfaceView mSurfaceView;
    private boolean mStartRequested = false;
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException, SecurityException {
        mCameraSource = cameraSource;
        if (mCameraSource != null) {
            mStartRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException, SecurityException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            // Clearing the request means a surface that is destroyed and recreated does not
            // restart the camera by itself; another start call is needed.
            mStartRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The child gets this view's full size in local coordinates, so the preview covers the
        // view wherever the view is placed.
        mSurfaceView.layout(0, 0, right - left, bottom - top);
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException | SecurityException e) {
                LogUtils.e(TAG, "Could not start camera source: " + e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // With the flag cleared, a start call before the next surfaceCreated stays pending
            // instead of using a destroyed holder.
            mSurfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }
}
