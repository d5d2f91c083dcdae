/*
 * Maps each report field to the key string used in the reporting request. Several constants differ
 * from their key, such as CONTEXT_FLOW sending "context" and LOCATION sending
 * "concatenatedLocation".
 */
package com.belnovik.ssavp.sclib.net.protocol.api.reporting;

import com.belnovik.ssavp.sclib.net.protocol.api.RequestAttributes;

import java.util.Arrays;
import java.util.List;

public enum  ReportingRequestAttributes implements RequestAttributes {

    PRODUCT_ID("productId"),
    VERIFICATION_ID("verificationId"),
    CONTEXT_FLOW("context"),
    SKU_BARCODE("skuBarcode"),
    SELECTED_REASON("selectedReason"),
    PHOTO("base64Image"),
    USER_NAME("userName"),
    USER_EMAIL("userEmail"),
    USER_DESCRIPTION("userMessage"),
    USER_LOCATION_DESCRIPTION("reporterIndication"),
    LOCATION("concatenatedLocation");

    private final String key;

    ReportingRequestAttributes(String id){
        this.key = id;
    }

    @Override
    public String getKey(){
        return this.key;
    }

    /**
     * Returns every constant in declaration order, whichever constant it is called on.
     */
    @Override
    public List<? extends RequestAttributes> attributeValues() {
        return Arrays.asList(ReportingRequestAttributes.values());
    }
}
