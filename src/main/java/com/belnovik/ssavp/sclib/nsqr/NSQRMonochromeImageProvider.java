/*
 * Contract for turning a captured frame into the MonochromeImage handed to the decoder.
 */
package com.belnovik.ssavp.sclib.nsqr;

import com.lorriria.gssd.ssavp.common.image.MonochromeImage;
import com.lorriria.gssd.ssavp.common.image.geometry.OrientedRect;

import org.opencv.core.Mat;

public interface NSQRMonochromeImageProvider {
    MonochromeImage getMonochromeImageForNSDecoder(int width, int height, Mat bwImage, Mat colorImage, OrientedRect boundingRectangle);
}
