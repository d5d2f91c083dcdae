package com.lorriria.gssd.ssavp.nsqr.api.decoding;

/**
 * A named reason why a decoding is not usable for authentication. The shared constants live in
 * NSQRDecodingResults and are compared by identity.
 */
public class NSQRDecodingFailureCause {
	private final String name;

	public NSQRDecodingFailureCause(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
