/*
 * Parses a server reply into a DataType tagged REPORTING_RESPONSE. The reply holds an incident
 * number and a message, nested under the reportingResponse key. fromJsonObject is the usual way to
 * build one, and the setters allow filling it by hand.
 */
package ec.gob.aduana.verificame.datatypes;

import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportingResponse implements DataType {

	public static final String JSON_OBJECT_NAME = "reportingResponse";

	private final static String TAG = ReportingResponse.class.getSimpleName();

	private String incidentNumber;

	private String message;

	/**
	 * Returns incident number
	 * 
	 * @return incident number
	 */
	public String getIncidentNumber() {
		return incidentNumber;
	}

	public void setIncidentNumber(String incidentNumber) {
		this.incidentNumber = incidentNumber;
	}

	/**
	 * Returns server response message
	 * 
	 * @return server response message
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		return "[" + Key.INCIDENT_NUMBER + ": " + incidentNumber
				+ ", " + Key.MESSAGE + ": " + message + "]";
	}

	/**
	 * Returns null when the input is null, or when the nested object or either of its two strings
	 * is missing. Both fields are read in one try block, so a partly filled object is never
	 * returned.
	 */
	public static ReportingResponse fromJsonObject(JSONObject jsonObject) {
		JSONObject reportingResponseObject;
		ReportingResponse reportingResponse;

		reportingResponse = null;

		if (null != jsonObject) {
			reportingResponse = new ReportingResponse();

			try {
				reportingResponseObject = jsonObject
						.getJSONObject(ReportingResponse.JSON_OBJECT_NAME);

				reportingResponse.incidentNumber = reportingResponseObject
						.getString(Key.INCIDENT_NUMBER.toString());
				reportingResponse.message = reportingResponseObject
						.getString(Key.MESSAGE.toString());

			} catch (JSONException cause) {
				// Only a verbose log is written, so callers must treat null as the sole sign of
				// failure.
				LogUtils.v(TAG, "error parsing JSON response");
				reportingResponse = null;
			}
		}

		return reportingResponse;
	}

	@Override
	public Type getType() {
		return Type.REPORTING_RESPONSE;
	}

	/**
	 * JSON field names; toString of each constant yields that name.
	 */
	private enum Key {
		INCIDENT_NUMBER("incidentNumber"), MESSAGE("message");

		private final String value;

		private Key(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}
	}

}
