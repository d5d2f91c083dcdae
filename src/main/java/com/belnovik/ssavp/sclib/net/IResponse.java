package com.belnovik.ssavp.sclib.net;

import java.util.Map;

/**
 * The HTTP answer to one request.
 */
public interface IResponse {

    int getStatusCode();

    String getStatusMessage();

    byte[] getResponse();

    Map<String, String> getHeaders();
}
