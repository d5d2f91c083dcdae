/*
 * Holds the image-saving helper shared by exporters; concrete subclasses still implement every
 * IScanExporter method.
 */
package com.belnovik.ssavp.sclib.exporter;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

public abstract class AbstractScanExporter implements IScanExporter {
    private static final String TAG = AbstractScanExporter.class.getSimpleName();

    /**
     * Copies the Mat into an ARGB_8888 bitmap of the same size and writes it as a PNG, where the
     * quality value of 100 has no effect because PNG is lossless. Any failure is only logged, so a
     * missing image does not stop the report, and the stream is closed in finally on every path.
     */
    protected void saveImage(Mat imageMat, File imageFile) {
        FileOutputStream fos = null;
        try {
            //TODO bitmap configuration depends on specific mat structure
            Bitmap bmp = Bitmap.createBitmap(imageMat.width(), imageMat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(imageMat, bmp);
            fos = new FileOutputStream(imageFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (Exception e) {
            Log.e(TAG, "saveOVIFrame failed:" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "closing stream failed:" + e.getMessage());
                }
            }
        }
    }

}
