/*
 * Read-only quality figures of a decoding result: the QR module size and a blurriness value.
 */
package com.lorriria.gssd.ssavp.nsqr.api.decoding;

public interface NSQuality {
	int getQRModuleSize();
	float getBlurriness();
}
