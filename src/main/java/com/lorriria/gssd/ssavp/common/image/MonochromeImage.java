/*
 * Wraps a one-byte-per-pixel luminance buffer together with its dimensions and region of interest.
 * Both constructors store the array before calling checkBytesNr, which subclasses override, so the
 * check always sees the bytes. The array is kept and returned by reference rather than copied.
 */
package com.lorriria.gssd.ssavp.common.image;

import com.lorriria.gssd.ssavp.common.image.exceptions.BytesCountMismatchImageException;
import com.lorriria.gssd.ssavp.common.image.geometry.OrientedRect;

/**
 * Monochrome image where the luminance is one byte per pixel.
 *
 */
public class MonochromeImage extends AbstractImage {
	
	protected final byte[] imageBytes;
	
	public MonochromeImage(
			final byte[] imageBytes,
			final int width,
			final int height,
			final OrientedRect roi) throws BytesCountMismatchImageException {
		super(width, height, roi);
		this.imageBytes = imageBytes;
		checkBytesNr();
	}
	
	public MonochromeImage(
			final byte[] imageBytes,
			final int width,
			final int height,
			final float relativeDefaultRoiSize) throws BytesCountMismatchImageException {
		super(width, height, relativeDefaultRoiSize);
		this.imageBytes = imageBytes;
		checkBytesNr();
	}

	protected void checkBytesNr() throws BytesCountMismatchImageException {
		final int pixelsNr = imageWidth * imageHeight;
		
		// At least width times height bytes are required, and extra trailing bytes pass.
		if (pixelsNr > imageBytes.length) {
			throw new BytesCountMismatchImageException(
					"MonochromeImage",
					imageBytes.length,
					getImageWidth(), getImageHeight(),
					pixelsNr);
		}
	}

	public byte[] getImageBytes() {
		return imageBytes;
	}
}
