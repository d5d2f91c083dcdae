package com.belnovik.ssavp.sclib.scansession;

/**
 * Enumerates possible statuses of Step 2 for Scan Session
 */
public enum StepTwoStatus {
    /**
     * Each status carries a lower camel case name, returned by getName.
     */
    TIMEOUT("timeout"),
    MATERIAL_AUTH_DONE("materialAuthDone");

    private String name;

    StepTwoStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
