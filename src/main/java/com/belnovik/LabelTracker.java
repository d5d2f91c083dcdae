package com.belnovik;

/**
 * A helper class that enables the tracking of visual items in the label.
 */
public class LabelTracker {
    static {
        // If any library is missing, loadLibrary throws UnsatisfiedLinkError and the class fails
        // to initialize. Every later use of LabelTracker then throws NoClassDefFoundError instead
        // of reaching init or track.
        System.loadLibrary("c++_shared");
        System.loadLibrary("iconv");
        System.loadLibrary("zxing-native");
        System.loadLibrary("ssavp");
    }

    private static final String TAG = LabelTracker.class.getSimpleName();

    /**
     * Initializes the label tracker.
     *
     * @param qrPoints  the bounding points of the QR code
     * @param oviPoints the bounding points of the OVI item
     * @param refPoints the bounding points of the color reference
     * @param hrcPoints the points of the HRC label
     * @param mode      the tracking mode
     * @param extentX   the horizontal extent of the video frame
     * @param extentY   the vertical extent of the video frame
     * @return true if the tracker has been successfully initialized, false otherwise
     * @see LabelTracker#track(long, boolean, TrackingResults)
     */
    public native boolean init(float[] qrPoints, float[] oviPoints, float[] refPoints, float[] hrcPoints, int mode, float extentX, float extentY);

    /**
     * Tracks the label on the next video frame.
     *
     * @param frame   the next video frame
     * @param force   whether the extraction is forced
     * @param results the results of the tracking (if successful)
     * @return true if the tracking has been successful, false otherwise
     * @see LabelTracker#init(float[], float[], float[], float[], int, float, float)
     */
    public native boolean track(long frame, boolean force, TrackingResults results);
}
