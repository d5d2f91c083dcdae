package com.lorriria.gssd.ssavp.nsqr.api.decoding;

import java.util.Collection;

/**
 * NS-QR decoding results: the basic information (if successfully decoded), quality information and failure causes (if
 * not ok for authentication)
 * 
 *
 */
public interface NSQRDecodingResults {

	/**
	 * Predefined causes shared by all implementations, which report them through
	 * getFailureCauses().
	 */
	public final static NSQRDecodingFailureCause TOO_SMALL_QR_MODULE_FAILURE_CAUSE = new NSQRDecodingFailureCause("TOO_SMALL_MODULE");
	public final static NSQRDecodingFailureCause TOO_BLUR_FAILURE_CAUSE = new NSQRDecodingFailureCause("TOO_BLUR");
	public final static NSQRDecodingFailureCause TOO_MUCH_ENTROPY_FAILURE_CAUSE = new NSQRDecodingFailureCause("TOO_MUCH_ENTROPY");
	

    /**
     * @return true if the decoded quality are enough to proceed to the authentication.
     **/
	boolean isOkForAuthentication();

	/**
	 * Reasons the result is not usable for authentication, consulted when isOkForAuthentication()
	 * is false.
	 */
	Collection<NSQRDecodingFailureCause> getFailureCauses();
	
	/**
	 * Measured quality values for this decoding.
	 */
	NSQuality getNSQuality();

    /**
     * @return the number of modules.
     */
    int getQrSize();

    /**
     * @return a byte array representing the black and white cells.
     */
    byte[] getNsData();

    /**
     * @return The name corresponding to the error correction used in the QR code.
     */
    String getErrorCorrectionLevelName();

    /**
     * @return the text associated to the QR code.
     */
    String getQrText();

}
