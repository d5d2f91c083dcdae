package com.belnovik.access.util;

/**
 * Standard Base64 (RFC 4648 alphabet with '=' padding), on a single line so that values can travel
 * in HTTP headers.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Throws IllegalArgumentException for text that is not Base64.
     */
    public static byte[] decode(String data) {
        return java.util.Base64.getDecoder().decode(data);
    }
}
