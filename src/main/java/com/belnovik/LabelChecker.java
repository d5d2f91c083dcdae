package com.belnovik;

/**
 * A helper class that enables the processing of photos of the label. The processing itself is
 * performed by the native library.
 */
public class LabelChecker {
    static {
        // This block runs once, when the class is first initialized, so every native method here
        // finds its library loaded before it can be called. A library that the same class loader
        // has already loaded is not loaded again.
        System.loadLibrary("c++_shared");
        System.loadLibrary("iconv");
        System.loadLibrary("zxing-native");
        System.loadLibrary("ssavp");
    }

    /**
     * Process and store the given photo.
     * The processing of a photo does not return any result. Processing must be done inside a
     * {@code start} - {@code end} block.
     *
     * @param angle    the viewing angle of the photo
     * @param oviColor the OVI color, packed as 0xRRGGBB
     * @param refColor the reference color, packed as 0xRRGGBB
     * @see LabelChecker#endAnalysis()
     * @see LabelChecker#startAnalysis()
     */
    public native void shot(float angle, int oviColor, int refColor);

    /**
     * Initialize the label checker.
     */
    public native void init();

    /**
     * Mark the start of processing.
     * This method must be called before any call to the {@code shot} method.
     *
     * @see LabelChecker#shot(float, int, int)
     */
    public native void startAnalysis();

    /**
     * Mark the end of processing.
     * This method must be called after the last call to the {@code shot} method.
     *
     * @see LabelChecker#shot(float, int, int)
     */
    public native void endAnalysis();

    /**
     * Get the progress while processing photos.
     *
     * @return the progress values reported by the native library
     */
    public native int[] progress();

    /**
     * Get the statistics regarding the current run.
     *
     * @return an array of statistics reported by the native library
     */
    public native double[] statistics();

    /**
     * Maps the native code to a verdict. 0 is GENUINE, 1 is FAKE, and 2 or any other code is
     * UNRELIABLE, so an unexpected code never reads as genuine.
     */
    public CheckResults checkResults() {
        switch (check()) {
            case 0:
                return CheckResults.GENUINE;
            case 1:
                return CheckResults.FAKE;
            case 2:
            default:
                return CheckResults.UNRELIABLE;
        }
    }

    /**
     * This is the raw verdict code. Callers read it through checkResults, which turns it into the
     * enum.
     */
    private native int check();

}
