package com.lorriria.gssd.ssavp.nsqr.decoder.internal;

import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecodingFailureCause;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQRDecodingResults;
import com.lorriria.gssd.ssavp.nsqr.api.decoding.NSQuality;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Basic implementation of {@link NSQRDecodingResults}
 */
public class NSQRDecodingResultsImpl implements NSQRDecodingResults {

	private String qrText;
	private int qrSize;
	private byte[] nsData;
	private NSQuality nsQuality;
	/**
	 * A set, so adding the same cause twice keeps a single entry.
	 */
	private Set<NSQRDecodingFailureCause> failureCauses;
	private String errorCorrectionLevelName;

	/**
	 * Create new instance
	 */
	public NSQRDecodingResultsImpl() {
		qrSize = 0;
		failureCauses = new HashSet<NSQRDecodingFailureCause>();
		errorCorrectionLevelName = null;
	}

	/**
	 * @param qrText the qrText to set, null is stored as an empty string
	 */
	public void setQrText(final String qrText) {
		// getQrText returns null only if this setter was never called.
		this.qrText = qrText == null ? "" : qrText;
	}

	/**
	 * @return the qrText, if qrText was set using {@link #setQrText(String)} with null : return an empty string instead of null
	 */
	@Override
	public String getQrText() {
		return qrText;
	}

	/**
	 * @param qrSize the qrSize to set
	 */
	public void setQrSize(final int qrSize) {
		this.qrSize = qrSize;
	}

	/**
	 * @return the qrSize
	 */
	@Override
	public int getQrSize() {
		return qrSize;
	}

	/**
	 * @param nsData the nsData to set
	 */
	public void setNsData(final byte[] nsData) {
		// Keeps the caller's array reference, so later changes to that array show in this result.
		this.nsData = nsData;
	}

	@Override
	public byte[] getNsData() {
		// Returns the stored array itself, so a caller that modifies it changes this result.
		return nsData;
	}

	/**
	 * @param errorCorrectionLevelName the errorCorrectionLevelName to set
	 */
	public void setErrorCorrectionLevelName(final String errorCorrectionLevelName) {
		this.errorCorrectionLevelName = errorCorrectionLevelName;
	}

	@Override
	public String getErrorCorrectionLevelName() {
		return errorCorrectionLevelName;
	}

	@Override
	public boolean isOkForAuthentication() {
		// Depends only on failure causes. Quality, text and size are not checked.
		return getFailureCauses().isEmpty();
	}

	/**
	 * @param failureCause the failureCause to add
	 */
	public void addFailureCause(final NSQRDecodingFailureCause failureCause) {
		failureCauses.add(failureCause);
	}

	@Override
	public Collection<NSQRDecodingFailureCause> getFailureCauses() {
		// A read-only view backed by the set, so causes added later appear in a view obtained
		// earlier.
		return Collections.unmodifiableCollection(failureCauses);
	}

	/**
	 * @param nsQuality the nsQuality to set
	 */
	public void setNSQuality(final NSQuality nsQuality) {
		this.nsQuality = nsQuality;
	}

	@Override
	public NSQuality getNSQuality() {
		return nsQuality;
	}

}
