/*
 * Lists five Step 2 material outcomes; each constant carries a camelCase string, such as
 * "suspiciousUserChoseFake", that getName returns.
 */
package com.belnovik.ssavp.sclib.scansession;

/**
 * Enumerates possible statuses of Step 2 Material for Scan Session
 */
public enum StepTwoMaterialStatus {
    GENUINE("genuine"),
    SUSPICIOUS("suspicious"),
    FAKE("fake"),
    SUSPICIOUS_USER_CHOSE_GENUINE("suspiciousUserChoseGenuine"),
    SUSPICIOUS_USER_CHOSE_FAKE("suspiciousUserChoseFake");

    private String name;

    StepTwoMaterialStatus(String name) {
        this.name = name;
    }

    /**
     * Returns the constructor string, not the constant's name() value.
     */
    public String getName() {
        return name;
    }
}
