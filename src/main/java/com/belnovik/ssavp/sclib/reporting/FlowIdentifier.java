package com.belnovik.ssavp.sclib.reporting;

import com.belnovik.ssavp.sclib.data.AbstractHistoryItem.Result;

/**
 * Mapping of the Flow and BusinessCode.
 */
public enum FlowIdentifier {
	/**
	 * Several constants share a business code. Each _SKUMISMATCH variant uses the same code, and
	 * so the same reason list, as its base flow.
	 */
	PRODUCT_NOT_FOUND("ssavp_report_notfound"),

	GENUINE_PRODUCT("ssavp_report_genuine"),
	GENUINE_PRODUCT_SKUMISMATCH("ssavp_report_genuine"),

	SUSPICIOUS_GENUINE("ssavp_report_suspicious_declaredgenuine"),
	SUSPICIOUS_GENUINE_SKUMISMATCH("ssavp_report_suspicious_declaredgenuine"),

	NOT_AUTHENTICATED("ssavp_report_notauthenticated"),
	NOT_AUTHENTICATED_SKUMISMATCH("ssavp_report_notauthenticated"),

	FALSE_PRODUCT("ssavp_report_false"),
	SUSPICIOUS_FALSE("ssavp_report_suspicious_declaredfalse"),

	TOO_FREQUENT("ssavp_report_toofrequent"),
	WHISTLEBLOWING("ssavp_report_whistleblowing");

	private final String businessCode;

	FlowIdentifier(String businessCode) {
		this.businessCode = businessCode;
	}

	public String getBusinessCode() {
		return this.businessCode;
	}

	public String getBusinessCodeForServer() {
		// For example, "ssavp_report_genuine" becomes "ssavp.report.genuine".
		return this.businessCode.replace("_", ".");
	}

	/**
	 * Determines from the {@link Result} to be reported the matching {@link FlowIdentifier}.
	 * 
	 * @param reason
	 *           Any {@link Result} that can be reported on server
	 * @return A {@link FlowIdentifier} matching the given {@link Result}
	 */
	public static FlowIdentifier selectFlow(Result reason) {
		// This is not the inverse of getMatchingResultCode. Every Result not listed, including
		// TOO_FREQUENT, maps to WHISTLEBLOWING, and no Result maps to a SUSPICIOUS_* flow. A null
		// reason throws NullPointerException at the switch.
		FlowIdentifier flow;
		switch (reason) {
		case GENUINE:
			flow = FlowIdentifier.GENUINE_PRODUCT;
			break;
			
		case GENUINE_SKUMISMATCH:
			flow = FlowIdentifier.GENUINE_PRODUCT_SKUMISMATCH;
			break;
		
		case NOT_AUTHENTICATED:
			flow = FlowIdentifier.NOT_AUTHENTICATED;
			break;

		case NOT_AUTHENTICATED_SKUMISMATCH:
			flow = FlowIdentifier.NOT_AUTHENTICATED_SKUMISMATCH;
			break;

		case FAKE:
			flow = FlowIdentifier.FALSE_PRODUCT;
			break;
			
		case NOT_FOUND:
			flow = FlowIdentifier.PRODUCT_NOT_FOUND;
			break;

		default:
			flow = FlowIdentifier.WHISTLEBLOWING;
		}
		return flow;
	}

	/**
	 * For a given {@link FlowIdentifier}, this method retrieves the matching {@link Result}
	 * 
	 * @return The matching {@link Result} for a given {@link FlowIdentifier}
	 */
	public Result getMatchingResultCode() {
		Result matchingReason;
		// The SUSPICIOUS_* flows collapse onto the same Result as their plain counterparts.
		// WHISTLEBLOWING reaches the default and yields NO_SCAN.
		switch (this) {
		case PRODUCT_NOT_FOUND:
			matchingReason = Result.NOT_FOUND;
			break;
		case GENUINE_PRODUCT:
			matchingReason = Result.GENUINE;
			break;
		case GENUINE_PRODUCT_SKUMISMATCH:
			matchingReason = Result.GENUINE_SKUMISMATCH;
			break;
		case SUSPICIOUS_GENUINE:
			matchingReason = Result.GENUINE;
			break;
		case SUSPICIOUS_GENUINE_SKUMISMATCH:
			matchingReason = Result.GENUINE_SKUMISMATCH;
			break;
		case NOT_AUTHENTICATED:
			matchingReason = Result.NOT_AUTHENTICATED;
			break;
		case NOT_AUTHENTICATED_SKUMISMATCH:
			matchingReason = Result.NOT_AUTHENTICATED_SKUMISMATCH;
			break;
		case FALSE_PRODUCT:
			matchingReason = Result.FAKE;
			break;
		case SUSPICIOUS_FALSE:
			matchingReason = Result.FAKE;
			break;
		case TOO_FREQUENT:
			matchingReason = Result.TOO_FREQUENT;
			break;
		default:
			matchingReason = Result.NO_SCAN;
		}
		return matchingReason;
	}

    /**
     * Suffix that signals a SKUMismatch
     *
     * @return Suffix that signals a SKUMismatch
     */
    public static String getSKUMismatchSuffix() {
        // Matches the ending of the *_SKUMISMATCH names used in both this enum and Result.
        return "_SKUMISMATCH";
    }
}
