/*
 * Holds an image's pixel dimensions and a region of interest. The region is either passed in or
 * built by makeDefaultRoi as a centred square. Subclasses add pixel storage and their own
 * byte-count checks.
 */
package com.lorriria.gssd.ssavp.common.image;

import com.lorriria.gssd.ssavp.common.image.geometry.OrientedRect;

/**
 * Abstract representation of an image.
 * 
 *
 */
public class AbstractImage {
	protected final int imageWidth;
	protected final int imageHeight;
	protected final OrientedRect roi;
	
	protected AbstractImage(
			int imageWidth,
			int imageHeight,
			OrientedRect roi) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.roi = roi;
	}
	
	protected AbstractImage(
			int imageWidth,
			int imageHeight,
			float relativeDefaultRoiSize) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		this.roi = makeDefaultRoi(imageWidth, imageHeight, relativeDefaultRoiSize);
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public OrientedRect getRoi() {
		return roi;
	}

	/**
	 * The square side is the shorter image side times the fraction, floored, and it is centred by
	 * integer division. For 640x480 at 0.5 the side is 240 and the offsets are 200 and 120.
	 */
	protected OrientedRect makeDefaultRoi(int imgWidth, int imgHeight, float relativeDefaultRoiSize) {
		final int roiSize = (int) Math.floor(Math.min(imgWidth, imgHeight) * relativeDefaultRoiSize);
		return new OrientedRect(
				(imgWidth - roiSize) / 2,
				(imgHeight - roiSize) / 2,
				roiSize,
				roiSize);
	}
	
}
