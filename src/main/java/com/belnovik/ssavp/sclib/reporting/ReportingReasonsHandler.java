/*
 * Loads the report reasons for each flow from app resources on first request and caches them in
 * static maps shared by the single instance. getReportingReasons fills both the per-flow list and
 * the id-to-business-code map, so the server lookup methods only work for ids from flows that are
 * already loaded.
 */
package com.belnovik.ssavp.sclib.reporting;

import android.content.Context;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Capsuled class to cover all reasons-related questions
 *
 */
public class ReportingReasonsHandler {
	private static final Map<FlowIdentifier, ArrayList<ReportingReason>> flowReasonsMapping = new HashMap<>();
	private static final Map<Integer, String> reasonIDtoBCMapping = new HashMap<>();
	private static final ReportingReasonsHandler instance = new ReportingReasonsHandler();

	public static ReportingReasonsHandler getInstance() {
		return instance;
	}

	private ReportingReasonsHandler() {
		//hide constructor
    }

	private void initReasonsMapping(Context context, FlowIdentifier flowIdentifier) {
		// Reads the string array named by the flow's business code. Each entry is appended to that
		// code to name the id and string resources, so entry abc in flow GENUINE_PRODUCT gives
		// ssavp_report_genuine_abc.
		int resId = context.getResources().getIdentifier(flowIdentifier.getBusinessCode(), Array.class.getSimpleName()
				.toLowerCase(), context.getPackageName());
		String[] reasons = context.getResources().getStringArray(resId);

		ArrayList<ReportingReason> reportingReasons = new ArrayList<>();
		for (String reasonCode : reasons) {
			String reasonBusinessCode = flowIdentifier.getBusinessCode() + "_" + reasonCode;
			int reasonID = context.getResources().getIdentifier(reasonBusinessCode, "id",
					context.getPackageName());
			int description = context.getResources().getIdentifier(reasonBusinessCode, "string",
					context.getPackageName());
			reportingReasons.add(new ReportingReason(reasonBusinessCode, reasonID, context.getResources().getString(description)));
			reasonIDtoBCMapping.put(reasonID, reasonBusinessCode);
		}
		flowReasonsMapping.put(flowIdentifier, reportingReasons);
	}

	public List<ReportingReason> getReportingReasons(Context context, FlowIdentifier flowIdentifier) {
		// Flows that share a business code, such as GENUINE_PRODUCT and
		// GENUINE_PRODUCT_SKUMISMATCH, are each loaded and cached separately.
		if (flowReasonsMapping.get(flowIdentifier) == null)
			initReasonsMapping(context, flowIdentifier);
		return flowReasonsMapping.get(flowIdentifier);
	}
	
	public String getReportingReasonForServer(Context context, int reasonID) {
		String businessCode = reasonIDtoBCMapping.get(reasonID);
		return context.getResources().getString(context.getResources().getIdentifier(businessCode, "string",
				context.getPackageName()));
	}

	public String getReportingReasonBusinessCodeForServer(int reasonID) {
		return adaptToBackendStyle(reasonIDtoBCMapping.get(reasonID));
	}

	/**
	 * Turns underscores into dots, so ssavp_report_genuine_abc becomes ssavp.report.genuine.abc.
	 */
	private String adaptToBackendStyle(String toAdapt) {
		return toAdapt.replace('_', '.');
	}
}
