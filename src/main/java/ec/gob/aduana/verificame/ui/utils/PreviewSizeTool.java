package ec.gob.aduana.verificame.ui.utils;

import android.hardware.Camera;

import com.belnovik.ssavp.sclib.log.LogUtils;

import java.util.List;

/**
 * This helper class lets the client select the optimal camera preview size from a list of sizes
 * delivered by a given camera API.
 */
public class PreviewSizeTool {
    public static final String TAG = PreviewSizeTool.class.getSimpleName();
    /**
     * Fallback when no usable size is found. Size fields are final, so this one instance can be
     * shared.
     */
    public static final Size DEFAULT_SIZE = new Size(640, 480);
    // Stores a candidate w.r.t. its camera preview size and its deviation from a desired target
    // aspect ratio from a list of given camera preview sizes.
    private static class PreviewSizeCandidateSelector {
        // The best current found candidate w.r.t. its deviation to 'targetAspectRatio'
        private Camera.Size bestCandidate;
        // The current found deviation to 'targetAspectRatio'
        private float bestCandidateAspectRatioDifferenceToTarget;
        // Precalculated internal constant to avoid redundant calculations
        private final float targetAspectRatio;

        /**
         * Example: a 1920x1080 target gives a ratio of about 1.778. A target height of zero makes
         * the ratio infinite, or NaN for 0x0, so no size ever qualifies and the caller ends with
         * DEFAULT_SIZE.
         */
        public PreviewSizeCandidateSelector(final int desiredTargetWidth, final int desiredTargetHeight) {
            super();

            // initialize current candidate to null (no candidate selected yet)
            bestCandidate = null;
            // The initial distance is set to maximum float value to provide an initial selection at
            // all (otherwise with 0 as initial value, no candidates would exist at all).
            bestCandidateAspectRatioDifferenceToTarget = Float.MAX_VALUE;
            // we use float operations, so we must allow floats
            targetAspectRatio = (float) desiredTargetWidth / (float) desiredTargetHeight;
        }

        /**
         * Examines the supported preview sizes of the camera API, which are above (or equal, respectively) a
         * given minWidth, and stores the best candidate, whose aspect ratio comes closest to the
         * desired target width and height.
         *
         * @param minWidth          preferred minimum width of the resulting preview size
         */
        public void trySupportedPreviewSizesAboveOrEqualToMinWidth(
                final List<Camera.Size> supportedCameraPreviewSizes, final int minWidth) {

            for (final Camera.Size currentPreviewSize : supportedCameraPreviewSizes) {
                // Sizes narrower than minWidth are skipped here. They are considered only by the
                // second pass, when nothing reached minWidth.
                if (currentPreviewSize.width >= minWidth) {
                    tryCandidate(currentPreviewSize);
                }
            }
        }

        /**
         * Examines all the supported preview sizes of the camera API and stores the best candidate,
         * whose aspect ratio comes closest to the desired target width and height.
         *
         * @param supportedCameraPreviewSizes   a list of supported camera preview sizes
         */
        public void tryAllSupportedPreviewSizes(final List<Camera.Size> supportedCameraPreviewSizes) {

            for (final Camera.Size currentPreviewSize : supportedCameraPreviewSizes) {
                tryCandidate(currentPreviewSize);
            }
        }

        /**
         * Tries to store the current camera preview size as new candidate, if and only if its
         * deviation to the desired target aspect ratio is lower than the deviation of all previously
         * stored candidates.
         *
         * @param currentCameraPreviewSize  the camera preview size to examine
         */
        private void tryCandidate(final Camera.Size currentCameraPreviewSize) {
            final float currentAspectRatio =
                    (float) currentCameraPreviewSize.width / (float) currentCameraPreviewSize.height;

            final float currentAspectRatioDifferenceToTarget =
                    Math.abs(targetAspectRatio - currentAspectRatio);

            LogUtils.v(TAG, "Examining size: "
                    + currentCameraPreviewSize.width + "x" + currentCameraPreviewSize.height + ", "
                    + "ratio = " + currentAspectRatio);

            // The comparison is strict, so on equal deviation the earlier size in the list is
            // kept. Example for target 1.778: 1280x720 deviates by 0 and 640x480 by about 0.444,
            // so 1280x720 wins. A size with height zero has an infinite deviation and is never
            // picked.
            if (currentAspectRatioDifferenceToTarget < bestCandidateAspectRatioDifferenceToTarget) {
                bestCandidate = currentCameraPreviewSize;
                bestCandidateAspectRatioDifferenceToTarget = currentAspectRatioDifferenceToTarget;
            }
        }

        /**
         * Returns a value indicating whether a specified camera preview size has previously been
         * stored as candidate to fill the purpose of the desired target width and height.
         *
         * @return  {@code true}, if a candidate has previously been found, {@code false} if no suitable
         *           candidate has been found
         */
        public boolean hasCandidate() {
            // Stays false when the list is empty, when the first pass found no width at or above
            // the minimum, or when every deviation was infinite or NaN.
            return bestCandidate != null;
        }

        /**
         * Returns the camera preview size, that has been detected as best candidate during the previous
         * invocations of 'tryCandidate'.
         *
         * @return  the best camera preview size candidate whose aspect ratio best represents the
         *          initially set target aspect ratio.
         */
        public Camera.Size getCandidate() {
            return bestCandidate;
        }
    }

    /**
     * Immutable width and height pair, independent of the camera object it may be built from.
     */
    public static class Size {

        public final int width;
        public final int height;

        public Size(final int width, final int height) {
            this.width = width;
            this.height = height;
        }

        public Size(final Camera.Size cameraSize) {
            this.width = cameraSize.width;
            this.height = cameraSize.height;
        }
    }

    /**
     * Selects the optimal preview size by taking care about its aspect ratio and a preference of
     * providing a certain minimum width. The following algorithm is used to generate a preview size
     * that best fits the initially provide parameters:
     *
     * 1. From all camera preview sizes, whose width is greater than or equal to the desired minimum
     * width, the preview size with the best aspect ratio is picked (minimum deviation between actual
     * aspect ratio and desired aspect ratio).
     *
     * 2. If no preview size whose width is greater than or equal to the desired minimum width is
     * available, all available preview sizes are examined, and the one with the best aspect ratio
     * is chosen.
     *
     * 3. If no preview size has been detected at all, a default preview size of 640x480 pixels is
     * provided as fallback option.
     *
     * @param supportedCameraPreviewSizes   the preview sizes supported by the underlying camera
     *                                      library, through which a camera session shall be created
     * @param targetWidth                   the desired width the preview shall fit in, in pixels
     * @param targetHeight                  the desired height the preview shall fit in, in pixels
     * @param minimumWidth                  the preferred minimum width the preview shall provide, in
     *                                      pixels
     */
    public Size getOptimalPreviewSize(final List<Camera.Size> supportedCameraPreviewSizes,
                                      final int targetWidth, final int targetHeight,
                                      final int minimumWidth) {

        // initialize a preview size candidate selector and provide the desired target width and
        // height for comparison to the internally calculated target aspect ratio.
        final PreviewSizeCandidateSelector previewSizeCandidateSelector =
                new PreviewSizeCandidateSelector(targetWidth, targetHeight);

        // examine all supported preview sizes, whose width is greater than or equal to the given
        // minimum width (preferred option), and store the preview size with the best aspect ratio
        // (smallest difference between calculated/desired and actual aspect ratio)
        previewSizeCandidateSelector.trySupportedPreviewSizesAboveOrEqualToMinWidth(
                supportedCameraPreviewSizes, minimumWidth);

        // When no suitable preview size candidate above a certain minimum width has been found, we
        // try again with all preview sizes supported by the camera.
        if (!previewSizeCandidateSelector.hasCandidate()) {
            // Runs only when the first pass chose nothing, so the selector is still empty and this
            // pass starts from scratch.
            previewSizeCandidateSelector.tryAllSupportedPreviewSizes(
                    supportedCameraPreviewSizes);
        }

        // When still no suitable preview size candidate could be found, we simply fall back to the
        // "default" preview size of 640x480.
        if (!previewSizeCandidateSelector.hasCandidate()) {
            // Reached for an empty list, a zero target height, or sizes that all have height zero.
            return DEFAULT_SIZE;
        }
        // Copies width and height out of the Camera.Size into this class's immutable Size.
        return new Size(previewSizeCandidateSelector.getCandidate());
    }
}
