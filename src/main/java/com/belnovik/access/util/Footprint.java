package com.belnovik.access.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * The device footprint: SHA-256 of the UTF-8 component hash. toString() is its Base64 form, from
 * which the server gets getBytes() back with Base64.decode.
 */
public class Footprint {

    private final byte[] bytes;

    private Footprint(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Footprint generate(String componentHash) throws GeneralSecurityException {
        return new Footprint(MessageDigest.getInstance("SHA-256").digest(componentHash.getBytes(StandardCharsets.UTF_8)));
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return Base64.encode(bytes);
    }
}
