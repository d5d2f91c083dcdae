package com.belnovik.access.client;

import com.belnovik.access.util.Base64;

import java.math.BigInteger;

/**
 * A helper class to keep the B confirmation parameter and the M1 from the client in the SRP
 * conversation.
 *
 * @see PairingClient#confirm(String, String)
 */
public class ConfirmationData {
    private String B;
    private String M1;

    /**
     * Construct a Confirmation Data object from its fields.
     *
     * @param b  the B payload (as a number)
     * @param m1 the M1 payload
     */
    public ConfirmationData(BigInteger b, byte[] m1) {
        // toString(16) gives lowercase hex with no leading zeros and no padding. For example,
        // 0x00A3 becomes "a3".
        B = b.toString(16);
        // M1 is sent Base64 encoded, the same encoding buildClient expects for M2.
        M1 = Base64.encode(m1);
    }

    /**
     * Return the B payload as a hexadecimal string.
     *
     * @return the B payload as a hexadecimal string
     */
    public String getB() {
        return B;
    }

    /**
     * Return the M1 payload as a Base64 encoded value.
     *
     * @return the M1 payload as a Base64 encoded value
     */
    public String getM1() {
        return M1;
    }

}
