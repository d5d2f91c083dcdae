/*
 * Treats the buffer as NV21, reusing MonochromeImage's storage and constructors but replacing its
 * size check with an exact NV21 size check.
 */
package com.lorriria.gssd.ssavp.common.image;

import com.lorriria.gssd.ssavp.common.image.exceptions.BytesCountMismatchImageException;
import com.lorriria.gssd.ssavp.common.image.geometry.OrientedRect;

/**
 * Image encoded in NV21 raw encoding.
 *
 */
public class NV21Image extends MonochromeImage {

	public NV21Image(
			final byte[] imageBytes,
			final int width,
			final int height,
			final OrientedRect roi) throws BytesCountMismatchImageException {
		super(imageBytes, width, height, roi);
	}
	
	public NV21Image(
			final byte[] imageBytes,
			final int width,
			final int height,
			final float relativeDefaultRoiSize) throws BytesCountMismatchImageException {
		super(imageBytes, width, height, relativeDefaultRoiSize);
	}
	
	@Override
	protected void checkBytesNr() throws BytesCountMismatchImageException {
		// NV21 holds a full luminance plane plus interleaved chroma at quarter resolution, which
		// is 1.5 bytes per pixel, and the length must match exactly. For 640x480 that is 460800
		// bytes.
		final int bytesNrExpected = imageWidth * imageHeight * 15 / 10;
		if (bytesNrExpected != imageBytes.length) {
			throw new BytesCountMismatchImageException(
					"NV21",
					imageBytes.length,
					getImageWidth(), getImageHeight(),
					bytesNrExpected);
		}
	}
}
