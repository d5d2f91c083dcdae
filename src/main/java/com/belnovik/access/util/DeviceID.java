package com.belnovik.access.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * The device id: lowercase hex of SHA-256 over the UTF-8 push token, so the server derives the
 * same 64 characters from the form field "token".
 */
public class DeviceID {

    private final String id;

    private DeviceID(String id) {
        this.id = id;
    }

    public static DeviceID create(PushToken pushToken) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(pushToken.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(2 * digest.length);
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return new DeviceID(hex.toString());
    }

    @Override
    public String toString() {
        return id;
    }
}
