/*
 * Holds one report reason: its resource-derived business code, a resource id that serves as its
 * lookup key, and its display text.
 */
package com.belnovik.ssavp.sclib.reporting;

public class ReportingReason {

	private int reasonID;
	private String reasonBusinessCode;
	private String reasonDescription;

	public ReportingReason(String reasonBusinessCode, int reasonID,
			String reasonDescription) {
		this.reasonID = reasonID;
		this.reasonBusinessCode = reasonBusinessCode;
		this.reasonDescription = reasonDescription;
	}

	public int getReasonID() {
		return reasonID;
	}

	public String getReasonDescription() {
		return reasonDescription;
	}
}
