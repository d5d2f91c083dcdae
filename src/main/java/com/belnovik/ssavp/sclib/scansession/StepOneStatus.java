package com.belnovik.ssavp.sclib.scansession;

/**
 * Enumerates possible statuses of Step 1 for Scan Session
 */
public enum StepOneStatus {
    /**
     * Each status carries a lower camel case name, returned by getName.
     */
    NO_QR("noQr"),
    WRONG_QR("wrongQr"),
    OCR_TIMEOUT("ocrTimeout"),
    OCR_SUCCESS("ocrSuccess");

    private String name;

    StepOneStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
