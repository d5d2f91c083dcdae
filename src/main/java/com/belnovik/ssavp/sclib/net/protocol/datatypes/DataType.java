/*
 * Common interface for parsed protocol payloads; getType tells callers which Type an instance is.
 */
package com.belnovik.ssavp.sclib.net.protocol.datatypes;

public interface DataType {

    enum Type {
        AUTHENTICATION_INIT,
        AUTHENTICATION_CONFIRMATION,
        PRODUCT_INFORMATION,
        REPORTING_RESPONSE,
        RAW_DATA,
        ERROR
    }

    Type getType();

}
