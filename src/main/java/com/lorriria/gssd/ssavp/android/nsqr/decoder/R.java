package com.lorriria.gssd.ssavp.android.nsqr.decoder;

/**
 * dummy R
 *
 */
public final class R {
	private R() {
		// empty
	}
}
