/*
 * Contract for history entries; HistoryManager reads getType to route each entry into its product
 * or report list and file.
 */
package com.belnovik.ssavp.sclib.data;

/**
 * interface for items in history
 */
public interface AbstractHistoryItem {
    enum Type {
        PRODUCT, REPORT
    }

    enum Result {
        GENUINE,
        GENUINE_SKUMISMATCH,
        FAKE,
        NOT_FOUND,
        NOT_AUTHENTICATED,
        NOT_AUTHENTICATED_SKUMISMATCH,
        TOO_FREQUENT,
        NO_SCAN
    }

    Type getType();
}
