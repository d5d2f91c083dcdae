package com.belnovik.ssavp.sclib.net;

import com.belnovik.ssavp.sclib.net.protocol.SecureCommunication;
import com.belnovik.ssavp.sclib.net.protocol.StandardCommunication;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;

import java.util.HashMap;
import java.util.Map;

/**
 * A request with its URL, headers and body. execute() uses a new Requester each time, because a
 * Requester stays cancelled once cancel() has reached it.
 */
public class Request implements IRequest {

    private final String mUrl;
    private final Type mType;
    private final Protocol mProtocol;
    private final Map<String, String> mHeaders = new HashMap<>();
    private String mStringData;
    private Map<String, String> mUrlEncodedFormData;
    private int mId;
    private volatile Requester mRequester;

    public Request(String url, Type type, Protocol protocol) {
        mUrl = url;
        mType = type;
        mProtocol = protocol;
    }

    public void setUrlEncodedFormData(Map<String, String> data) {
        mUrlEncodedFormData = data;
    }

    public void setStringData(String data) {
        mStringData = data;
    }

    @Override
    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Override
    public String getStringData() {
        return mStringData;
    }

    @Override
    public Map<String, String> getUrlEncodedFormData() {
        return mUrlEncodedFormData;
    }

    @Override
    public DataType execute() {
        Requester requester = new Requester();
        mRequester = requester;
        if (mProtocol == Protocol.DEVICE_AUTH) {
            return SecureCommunication.getInstance().executeRequest(requester, this);
        }
        return StandardCommunication.getInstance().executeRequest(requester, this);
    }

    @Override
    public int getId() {
        return mId;
    }

    @Override
    public void setId(int id) {
        mId = id;
    }

    /**
     * Cancels the running execute() through its Requester, without SecureCommunication's lock. A
     * request that has not started yet has no Requester and nothing to cancel.
     */
    @Override
    public void cancel() {
        Requester requester = mRequester;
        if (requester != null) {
            requester.cancel();
        }
    }
}
