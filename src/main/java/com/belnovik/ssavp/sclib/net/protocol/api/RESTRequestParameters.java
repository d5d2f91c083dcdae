/*
 * Stores the string values of a REST request body by attribute key. At construction every key from
 * the subclass's getRequestAttributes is set to "", so convertToRestParams always contains every
 * declared attribute, even unset ones. Values change through withAttributeValue and return to ""
 * through resetData.
 */
package com.belnovik.ssavp.sclib.net.protocol.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RESTRequestParameters implements RESTSerializable {

    private final HashMap<String, String> attributeValue = new HashMap<>();

    /**
     * This runs the subclass's getRequestAttributes before the subclass's own fields are
     * initialized, so that method must not rely on them.
     */
    protected RESTRequestParameters() {
        // prefill the map so all existing and possible attributes are added
        for (RequestAttributes attributes : getRequestAttributes()) {
            attributeValue.put(attributes.getKey(), "");
        }
    }

    public RESTRequestParameters withAttributeValue(final String attribute, final String value) {
        // A null value is ignored and the earlier value stays, and keys that were not declared are
        // added as new entries.
        if (value != null) {
            attributeValue.put(attribute, value);
        }
        return this;
    }

    /**
     * Will set all members to empty String.
     */
    public void resetData() {
        for (String key : attributeValue.keySet()) {
            attributeValue.put(key, "");
        }
    }

    protected abstract List<? extends RequestAttributes> getRequestAttributes();

    public String getAttributeValue(String attribute) {
        return attributeValue.get(attribute);
    }

    @Override
    public Map<String, String> convertToRestParams() {
        // Returns the backing map itself, so later withAttributeValue or resetData calls change
        // what a caller already holds.
        return attributeValue;
    }
}
