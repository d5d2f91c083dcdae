package com.lorriria.gssd.ssavp.nsqr.decoder;

import com.lorriria.gssd.ssavp.common.image.MonochromeImage;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecoder;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecodingResults;
import com.lorriria.gssd.ssavp.nsqr.api.mask.QRMask;
import com.lorriria.gssd.ssavp.nsqr.decoder.engine.NSQRDecoderEngine;

/**
 * Basic implementation of {@link NSQRDecoder}.
 */
public class NSQRSimpleDecoderImpl implements NSQRDecoder {

	/**
	 * Blur threshold used by the no-argument constructor. A region whose blur measure is above it
	 * is treated as too blurry to decode.
	 */
	private static final float DEFAULT_MAX_BLURRINESS = 20;

	private final float maxBlurriness;

	/**
	 * Creates new instance
	 */
	public NSQRSimpleDecoderImpl() {
		this(DEFAULT_MAX_BLURRINESS);
	}

	/**
	 * Creates new instance
	 * @param maxBlurriness the blur threshold : blur measure above this threshold means that the region is too blury to decode into
	 */
	public NSQRSimpleDecoderImpl(float maxBlurriness) {
		this.maxBlurriness = maxBlurriness;
	}

	/**
	 * Creates new instance
	 *  @param maxBlurriness the blur threshold : blur measure above this threshold means that the region is too blury to decode into
	 * @deprecated replaced by {@link #NSQRSimpleDecoderImpl(float)}
	 */
	@Deprecated
	public NSQRSimpleDecoderImpl(float maxBlurriness, int unused) {
		// The second argument is ignored. Only maxBlurriness is kept.
		this(maxBlurriness);
	}

	@Override
	public NSQRDecodingResults decode(final MonochromeImage image, final QRMask mask) {
		// Every instance shares the one engine, so decodes from different decoder objects wait on
		// the same lock. Only the blur threshold differs per instance.
		return NSQRDecoderEngine.getUniqueInstance().decode(image, mask, maxBlurriness);
	}

	@Override
	public void startRecordingBestNSQRResult() {
		NSQRDecoderEngine.getUniqueInstance().startRecordingBestNSQRResult();
	}

	@Override
	public NSQRDecodingResults getBestNSQRResult() {
		return NSQRDecoderEngine.getUniqueInstance().getBestNSQRResult();
	}

}
