package com.belnovik.ssavp.sclib.net;

import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;

import java.util.Map;

/**
 * One queued server request: what Requester sends, and how ServerService runs and cancels it.
 */
public interface IRequest {

    enum Type { GET, POST }

    /**
     * STANDARD goes out as it is; DEVICE_AUTH goes through SecureCommunication (pairing, OTP).
     */
    enum Protocol { STANDARD, DEVICE_AUTH }

    /**
     * Adding a header name again replaces its value.
     */
    void addHeader(String name, String value);

    Map<String, String> getHeaders();

    String getUrl();

    Type getType();

    String getStringData();

    Map<String, String> getUrlEncodedFormData();

    /**
     * Runs the request on the calling thread and returns its result.
     */
    DataType execute();

    int getId();

    void setId(int id);

    /**
     * May be called from another thread while execute() runs.
     */
    void cancel();
}
