/*
 * Checked image exception whose message gives the encoding, the dimensions, and the actual and
 * expected byte counts, for example "...640 x 480 image encoded in NV21: 100 (expected: 460800)".
 */
package com.lorriria.gssd.ssavp.common.image.exceptions;

public class BytesCountMismatchImageException extends ImageException {

	public BytesCountMismatchImageException(String imageEncodingForErrorMessage, int countBytesNow, int imageWidth, int imageHeight, int countBytesExpected) {
		super("Wrong number of bytes for " + imageWidth + " x " + imageHeight + " image encoded in " + imageEncodingForErrorMessage +  ": " + countBytesNow + " (expected: " + countBytesExpected + ")");
	}

}
