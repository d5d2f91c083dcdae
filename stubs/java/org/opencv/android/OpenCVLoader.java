/*
 * Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader of the OpenCV Android SDK,
 * which loads libopencv_java4.so from the APK). Here the OpenCV Java API comes from openpnp's
 * opencv jar, whose natives for this machine are loaded by nu.pattern.OpenCV.loadLocally().
 */
package org.opencv.android;

import nu.pattern.OpenCV;

public class OpenCVLoader {

    /** Loads the OpenCV natives; false if they can't be loaded, as the Android loader answers. */
    public static boolean initDebug() {
        try {
            OpenCV.loadLocally();
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }
}
