package com.belnovik.ssavp.sclib.net.protocol.datatypes;

/**
 * Error result carrying a Code plus optional data of any type.
 */
public class Error implements DataType {

    public enum Code {
        AUTHENTICATION_FAILED,
        AUTHENTICATION_PAIRING_REQUIRED,
        AUTHENTICATION_SYNC_REQUIRED,
        COMMUNICATION_ERROR,
        RESOURCE_NOT_FOUND,
        ALLOWANCE_EXCEEDED
    }

    private final Code mCode;

    /**
     * Untyped, so callers must check its class before use.
     */
    private final Object mData;

    /**
     * Creates a new Error as a combination of Code and associated data.
     * @param code The {@link Code} for this error.
     * @param data The associated data for this error.
     */
    public Error(final Code code, final Object data) {
        this.mCode = code;
        this.mData = data;
    }

    /**
     * Leaves the data null.
     */
    public Error(final Code code) {
        this.mCode = code;
        this.mData = null;
    }

    public Code getCode() {
        return mCode;
    }

    public Object getData() {
        return mData;
    }

    @Override
    public Type getType() {
        return Type.ERROR;
    }

}
