package com.belnovik.access.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * SHA-256, the digest SRPCommon uses; its 32 bytes serve as AES-256 keys.
 */
public class Hash {

    /**
     * Returns SHA-256(a | b).
     */
    public static byte[] with(byte[] a, byte[] b) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(a);
        digest.update(b);
        return digest.digest();
    }
}
