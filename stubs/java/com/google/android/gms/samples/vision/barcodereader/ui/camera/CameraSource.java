/*
 * Stand-in for CameraSource of Google's Mobile Vision barcode-reader sample (sample code, no
 * library artifact): opens the chosen camera with android.hardware.Camera and shows its preview on
 * a SurfaceHolder, with the requested focus mode, frame rate and flash mode. It passes no frames to
 * the detector (the BarcodeDetector stand-in has no decoding engine). Only the app's base barcode
 * path uses it, which never runs.
 */
package com.google.android.gms.samples.vision.barcodereader.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.vision.Detector;

import java.io.IOException;

@SuppressWarnings("deprecation")
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private int mFacing = CAMERA_FACING_BACK;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private Camera mCamera;

    private CameraSource() {
    }

    /** Opens the camera and starts its preview on the holder's surface. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (mCamera != null) {
            return this;
        }
        mCamera = Camera.open(findCameraId(mFacing));
        Camera.Parameters parameters = mCamera.getParameters();
        if (mFocusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        int fps = (int) (mRequestedFps * 1000.0f);
        if (parameters.getSupportedPreviewFpsRange() != null) {
            for (int[] range : parameters.getSupportedPreviewFpsRange()) {
                if (range[0] <= fps && fps <= range[1]) {
                    parameters.setPreviewFpsRange(range[0], range[1]);
                    break;
                }
            }
        }
        mCamera.setParameters(parameters);
        mCamera.setPreviewDisplay(holder);
        mCamera.startPreview();
        return this;
    }

    public synchronized void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void release() {
        stop();
    }

    public synchronized boolean setFlashMode(String mode) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getSupportedFlashModes() != null
                    && parameters.getSupportedFlashModes().contains(mode)) {
                parameters.setFlashMode(mode);
                mCamera.setParameters(parameters);
                return true;
            }
        }
        return false;
    }

    private static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    public static class Builder {

        private final CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }
}
