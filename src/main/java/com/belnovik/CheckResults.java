package com.belnovik;

/**
 * An enumeration that contains all possible authenticity check results.
 */
public enum CheckResults {
    /**
     * A constant for genuine results.
     */
    GENUINE,
    /**
     * A constant for fake results.
     */
    FAKE,
    /**
     * A constant for unreliable results.
     */
    UNRELIABLE
}
