package com.lorriria.gssd.ssavp.nsqr.api.decoding;

import com.lorriria.gssd.ssavp.common.image.MonochromeImage;
import com.lorriria.gssd.ssavp.nsqr.api.mask.QRMask;

/**
 * NS-QR decoder.
 * 
 *
 */
public interface NSQRDecoder {

    /**
     * Decode patterns from an image. The image format is one byte per pixel representing the luminance, no padding,
     * pixel by pixel, rows going from top to bottom and columns from the left to the right.
     *
     * @param image
     *            the image from which to decode the data
     * @param permissionMask
     *            the mask to apply
     *
     * @return an instance of {@link NSQRDecodingResults} containing the decoded data (if any).
     */
    NSQRDecodingResults decode(MonochromeImage image, QRMask permissionMask);

    /**
     * Paired with getBestNSQRResult(), which returns the result kept since this call.
     */
    void startRecordingBestNSQRResult();

    /**
     * Returns the result kept since startRecordingBestNSQRResult() was called.
     */
    NSQRDecodingResults getBestNSQRResult();
}
