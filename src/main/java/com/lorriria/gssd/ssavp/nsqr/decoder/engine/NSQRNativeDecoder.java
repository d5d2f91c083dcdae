/*
 * Declares the static JNI entry points of the native decoding library and an enum that maps native
 * failure bits to public failure causes. All methods share one native state: decode returns the
 * text, and the getters then read the other fields of that decode or of the recorded best result.
 * Nothing here locks; NSQRDecoderEngine serializes the callers.
 */
package com.lorriria.gssd.ssavp.nsqr.decoder.engine;

import com.lorriria.gssd.ssavp.common.image.geometry.OrientedRect;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecodingFailureCause;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecodingResults;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQuality;
import com.lorriria.gssd.ssavp.nsqr.api.mask.QRMask;

/**
 * The interface to the C implementation of the NSIS decoding algorithm.
 * This code is not thread safe.
 * All the caller needs to perform this. 
 */
public class NSQRNativeDecoder {
	static {
		// Runs once at class initialization; if the library cannot be loaded, loadLibrary throws
		// UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("nsqrNativeDecoder");
	}
	public static native void initDecoder();
	public static native  void releaseDecoder();
	public static native  String decode(final byte[] imageBytes,
												  final int imageWidth,
												  final int imageHeight,
												  final OrientedRect qrRoiInImage,
												  final QRMask mask,
												  final float maxBlurriness);
	public static native void startRecordingBestNSQRResult();
	public static native String getQRText();
	public static native byte[] getNsData();
	public static native int getCodeSize();
	public static native String getErrorCorrectionLevel();
	public static native NSQuality getNSQuality();
	public static native int getNSFailureCausesBitSet();
	public static native byte[] getNsDataOfBestNSQRResult();
	public static native NSQuality getNsQualityOfBestNSQRResult();
	/**
	 * Each constant holds a single bit mask, so several constants can match one bit set.
	 */
	public enum NativeFailureCauseToFailureCause {
		/**
		 * With mask 0, match always returns false, so this constant's null cause is never
		 * reported.
		 */
		NO_FAILURE(0, null),
		MODULES_TOO_SMALL(2, NSQRDecodingResults.TOO_SMALL_QR_MODULE_FAILURE_CAUSE),
		TOO_BLUR(4, NSQRDecodingResults.TOO_BLUR_FAILURE_CAUSE);

		private final int bitSetValue;
		private final NSQRDecodingFailureCause failureCause;

		public boolean match(final int nsFailureCauses) {
			// Example: for causes 6, 6&2 is 2 and matches MODULES_TOO_SMALL, and 6&4 is 4 and
			// matches TOO_BLUR.
			return (nsFailureCauses & bitSetValue) != 0;
		}

		NativeFailureCauseToFailureCause(final int bitSetValue, final NSQRDecodingFailureCause failureCause) {
			this.bitSetValue = bitSetValue;
			this.failureCause = failureCause;
		}

		public NSQRDecodingFailureCause getNSQRDecodingFailureCause() {
			return failureCause;
		}
	}

}
