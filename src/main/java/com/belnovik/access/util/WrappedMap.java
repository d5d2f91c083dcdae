package com.belnovik.access.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A String map that also keeps byte arrays, as Base64. Setting null removes the key, so the map
 * never holds a null value; getBytes of an absent key returns null.
 */
public class WrappedMap {

    private final Map<String, String> map;

    public WrappedMap() {
        this(new HashMap<String, String>());
    }

    /**
     * Wraps the given map itself, not a copy.
     */
    public WrappedMap(Map<String, String> map) {
        this.map = map;
    }

    public String getString(String key) {
        return map.get(key);
    }

    public byte[] getBytes(String key) {
        String value = map.get(key);
        return value == null ? null : Base64.decode(value);
    }

    public void set(String key, String value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void set(String key, byte[] value) {
        set(key, value == null ? null : Base64.encode(value));
    }

    public Map<String, String> innerMap() {
        return map;
    }
}
