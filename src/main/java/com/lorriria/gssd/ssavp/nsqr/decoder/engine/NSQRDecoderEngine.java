/*
 * Gives the static native decoder one lazily created shared instance and one lock, so that calls
 * into the native state never overlap. That native state holds the last decode and the best
 * recorded result. Creating the instance initializes the native decoder, and finalization releases
 * it. A decode passes the image bytes, size, region of interest, mask and blur threshold to native
 * code. If text comes back, it reads the other result fields through further native getters and
 * copies them into a results object. getBestNSQRResult does the same, but reads its NS data and
 * quality from the best-result getters.
 */
package com.lorriria.gssd.ssavp.nsqr.decoder.engine;

import android.util.Log;

import com.lorriria.gssd.ssavp.common.image.MonochromeImage;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecodingResults;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQuality;
import com.lorriria.gssd.ssavp.nsqr.api.mask.QRMask;
import com.lorriria.gssd.ssavp.nsqr.decoder.internal.NSQRDecodingResultsImpl;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This is the class that represents the decoder engine. It calls
 * the native C code for decoding a QR code.
 * NSQRDecoderEngine implements the simple Singleton pattern.
 * NSQRDecoderEngine can be directly mapped to any C implementation
 */
public class NSQRDecoderEngine {
	private static final String TAG = NSQRDecoderEngine.class.getCanonicalName();
	private static NSQRDecoderEngine uniqueInstance = null;

	/**
	 * Synchronized so that two first callers cannot each build an instance, which would run the
	 * native initDecoder twice.
	 */
	public static synchronized NSQRDecoderEngine getUniqueInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new NSQRDecoderEngine();
		}
		return uniqueInstance;
	}

	protected NSQRDecoderEngine() {
		NSQRNativeDecoder.initDecoder();
	}

	@Override
	public void finalize() throws Throwable {
		NSQRNativeDecoder.releaseDecoder();
		super.finalize();
	}

	/**
	 * One lock is shared by decode, startRecordingBestNSQRResult and getBestNSQRResult. The native
	 * decode and its follow-up getters read one shared native state, so another thread's decode
	 * must not run between them.
	 */
	private Lock decoderMutex = new ReentrantLock();

	/**
	 * Threadsafe
	 */
	public NSQRDecodingResults decode(final MonochromeImage image,
									  final QRMask mask,
									  final float maxBlurriness) {
		decoderMutex.lock();
		try {
			// The native decode and every getter that reads its results run under a single hold of
			// the lock.
			return decodeInMutex(image, mask, maxBlurriness);
		} finally {
			decoderMutex.unlock();
		}
	}

	private NSQRDecodingResults decodeInMutex(final MonochromeImage image,
											  final QRMask mask,
											  final float maxBlurriness) {
		// The native call returns only the QR text, or null. Size, error correction level, NS
		// data, failure bits and quality are fetched afterwards from the native state this call
		// left behind.
		final String qrText = NSQRNativeDecoder.decode(image.getImageBytes(), image.getImageWidth(), image.getImageHeight(),
			image.getRoi(), mask, maxBlurriness);
		Log.d(TAG , "qrText = " + qrText);
		// Null text means nothing was decoded, so none of the other native getters are read.
		if (qrText == null) {
			return null;
		}
		final byte[] nsData = NSQRNativeDecoder.getNsData();
		// Even when text was decoded, missing NS data yields null, so a non-null result always
		// carries NS data.
		if (nsData == null) {
			return null;
		}
		return populateResult(qrText, NSQRNativeDecoder.getCodeSize(),
			NSQRNativeDecoder.getErrorCorrectionLevel(), nsData,
			NSQRNativeDecoder.getNSFailureCausesBitSet(), NSQRNativeDecoder.getNSQuality());
	}

	private NSQRDecodingResultsImpl populateResult(final String qrText,
												   final int qrSize,
												   final String errorCorrectionLevelName,
												   final byte[] nsData,
												   final int nsFailureCausesBitSet,
												   final NSQuality nsQuality) {
		final NSQRDecodingResultsImpl ret = new NSQRDecodingResultsImpl();
		ret.setQrText(qrText);
		ret.setQrSize(qrSize);
		ret.setNsData(nsData);
		ret.setErrorCorrectionLevelName(errorCorrectionLevelName);
		// Any failure cause added here makes the result's isOkForAuthentication return false,
		// because that method only checks that the cause set is empty.
		populateWithConvertedFailureCauses(nsFailureCausesBitSet, ret);
		ret.setNSQuality(nsQuality);
		logFailureCauses(ret);
		return ret;
	}

	private void logFailureCauses(final NSQRDecodingResultsImpl ret) {
		Log.v(TAG, "failure causes = " + ret.getFailureCauses());
	}

	private void populateWithConvertedFailureCauses(final int nsFailureCausesBitSet, final NSQRDecodingResultsImpl ret) {
		// Example: bits 6 = 2|4 add both the too-small-module and too-blur causes, while 4 adds
		// only the blur cause. Bits other than 2 and 4 add nothing.
		if (nsFailureCausesBitSet != 0) {
			for (NSQRNativeDecoder.NativeFailureCauseToFailureCause causeCorrespondence : NSQRNativeDecoder.NativeFailureCauseToFailureCause.values()) {
				if (causeCorrespondence.match(nsFailureCausesBitSet)) {
					ret.addFailureCause(causeCorrespondence.getNSQRDecodingFailureCause());
				}
			}
		}
	}

	/**
	 * Threadsafe
	 */
	public void startRecordingBestNSQRResult() {
		decoderMutex.lock();
		try {
			NSQRNativeDecoder.startRecordingBestNSQRResult();
		} finally {
			decoderMutex.unlock();
		}
	}

	/**
	 * Threadsafe
	 */
	public NSQRDecodingResults getBestNSQRResult() {
		decoderMutex.lock();
		try {
			return getBestNSQRResultInMutex();
		} finally {
			decoderMutex.unlock();
		}
	}

	private NSQRDecodingResults getBestNSQRResultInMutex() {
		// Only NS data and quality come from best-result getters. Text, code size, error
		// correction level and failure bits are read through the same getters used after a plain
		// decode.
		final String qrText = NSQRNativeDecoder.getQRText();
		if (qrText == null) {
			return null;
		}
		final byte[] nsData = NSQRNativeDecoder.getNsDataOfBestNSQRResult();
		if (nsData == null) {
			return null;
		}
		return populateResult(qrText, NSQRNativeDecoder.getCodeSize(),
			NSQRNativeDecoder.getErrorCorrectionLevel(), nsData,
			NSQRNativeDecoder.getNSFailureCausesBitSet(), NSQRNativeDecoder.getNsQualityOfBestNSQRResult());
	}

}
