/*
 * Stand-in for OpenCV's Android helper org.opencv.android.Utils (OpenCV Android SDK, native on
 * Android): matToBitmap in Java over openpnp's OpenCV Mat. As on Android, a CV_8UC1 Mat is taken
 * as gray, CV_8UC3 as RGB and CV_8UC4 as RGBA; the Bitmap must have the Mat's size.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        int type = mat.type();
        if (width != bitmap.getWidth() || height != bitmap.getHeight()
                || (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4)) {
            throw new CvException("matToBitmap: Mat " + mat + " does not fit Bitmap "
                    + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        int channels = mat.channels();
        byte[] data = new byte[width * height * channels];
        mat.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0, p = 0; i < pixels.length; i++, p += channels) {
            int r = data[p] & 0xff;
            int g = channels == 1 ? r : data[p + 1] & 0xff;
            int b = channels == 1 ? r : data[p + 2] & 0xff;
            int a = channels == 4 ? data[p + 3] & 0xff : 0xff;
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
