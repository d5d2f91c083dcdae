/*
 * Immutable value that holds a blurriness measure and a QR module size, both fixed at construction
 * and returned unchanged through the NSQuality getters.
 */
package com.lorriria.gssd.ssavp.nsqr.decoder.internal;

import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQuality;

/**
 * Basic implementation of {@link NSQuality}
 */
public class NSQualityImpl implements NSQuality {

	private final float blurriness;
	private final int qrModuleSize;

	/**
	 * Creates a new instance
	 */
	public NSQualityImpl(final float blurriness, final int qrModuleSize) {
		this.blurriness = blurriness;
		this.qrModuleSize = qrModuleSize;
	}

	/**
	 * @see com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQuality#getBlurriness()
	 */
	@Override
	public float getBlurriness() {
		return blurriness;
	}

	/**
	 * @see com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQuality#getQRModuleSize()
	 */
	@Override
	public int getQRModuleSize() {
		return qrModuleSize;
	}


}
