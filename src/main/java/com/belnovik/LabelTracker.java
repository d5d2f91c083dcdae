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
     * @param qrPoints      the bounding points of the QR code
     * @param oviRect       the bounding points of the OVI item
     * @param hrcRect       the points of the HRC label
     * @param whiteRefRect  the bounding points of the color reference
     * @param oviShape      the shape of the OVI item
     * @param scalingFactor the scaling factor of the stamp
     * @param focal         the focal length
     * @return true if the tracker has been successfully initialized, false otherwise
     * @see LabelTracker#track(long, boolean, TrackingResults)
     */
    public native boolean init(float[] qrPoints, float[] oviRect, float[] hrcRect, float[] whiteRefRect, int oviShape, float scalingFactor, float focal);

    /**
     * Tracks the label on the next video frame.
     *
     * @param frame    the next video frame
     * @param decodeQr whether the QR code is decoded
     * @param results  the results of the tracking (if successful)
     * @return true if the tracking has been successful, false otherwise
     * @see LabelTracker#init(float[], float[], float[], float[], int, float, float)
     */
    public native boolean track(long frame, boolean decodeQr, TrackingResults results);
}
