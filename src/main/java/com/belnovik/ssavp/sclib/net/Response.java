/*
 * Mutable holder whose public fields a requester writes directly; a status of -1 or a null field
 * means that step was not reached, and the body also stays null for any status other than 200.
 */
package com.belnovik.ssavp.sclib.net;

import java.util.Map;

public class Response implements IResponse {

	public int mStatusCode = -1;

	public String mStatusMessage = null;
	
	public byte[] mResponse = null;

	public Map<String, String> mHeaders = null;
	
	@Override
	public int getStatusCode() {
		return mStatusCode;
	}
	
	@Override
	public String getStatusMessage() {
		return mStatusMessage;
	}

	@Override
	public byte[] getResponse() {
		return mResponse;
	}

	@Override
	public Map<String, String> getHeaders() {
		return mHeaders;
	}
}
