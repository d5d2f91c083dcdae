/*
 * Supplies the decoder with a monochrome image made from the green channel of the color frame,
 * wrapped with its size and bounding rectangle.
 */
package com.belnovik.ssavp.sclib.nsqr;

import com.belnovik.ssavp.sclib.log.LogUtils;
import com.lorriria.gssd.ssavp.common.image.MonochromeImage;
import com.lorriria.gssd.ssavp.common.image.exceptions.BytesCountMismatchImageException;
import com.lorriria.gssd.ssavp.common.image.geometry.OrientedRect;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;

public class NSQRGreenChannelImageProvider implements NSQRMonochromeImageProvider {

    private static final String TAG = NSQRGreenChannelImageProvider.class.getSimpleName();

    @Override
    public MonochromeImage getMonochromeImageForNSDecoder(int width, int height, Mat bwImage, Mat colorImage, OrientedRect boundingRectangle) {

        List<Mat> splitMatList = new ArrayList<>(3);
        Core.split(colorImage, splitMatList);
        // One byte per pixel: 640 by 480 gives 307200 bytes.
        byte[] bwData = new byte[width * height];
        // channel index 1 is the green channel
        splitMatList.get(1).get(0, 0, bwData);
        // bwData already holds the copied bytes, so the native memory of the split Mats is freed
        // now.
        for (Mat channel : splitMatList) {
            channel.release();
        }

        // A byte count mismatch is logged and yields null.
        try {
            return new MonochromeImage(bwData, width, height, boundingRectangle);
        } catch (BytesCountMismatchImageException e) {
            LogUtils.e(TAG,"Image count bytes mismatch :" + e.getMessage());
        }

        return null;
    }
}
