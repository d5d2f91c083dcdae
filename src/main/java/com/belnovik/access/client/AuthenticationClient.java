package com.belnovik.access.client;

import com.belnovik.access.util.Base64;
import com.belnovik.access.util.Crypto;
import com.belnovik.access.util.Footprint;
import com.belnovik.access.util.Hash;
import com.belnovik.access.util.WrappedMap;

import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * The Authentication Client holds the credentials of a paired client (deviceID, footprint and
 * sharedSecret) and keeps its OTP synchronized using the random values rC1 and rC2. The credentials
 * are available after a PairingClient has successfully completed the pairing phase.
 */
public class AuthenticationClient {
    /**
     * These keys name the entries written by toMap and read by fromMap. Renaming one stops
     * previously stored maps from loading.
     */
    public static final String DEVICE_ID = "deviceID";
    public static final String OTP = "otp";
    public static final String RC1 = "rc1";
    public static final String RC2 = "rc2";
    public static final String SHARED_SECRET = "sharedSecret";

    private final Footprint footprint;
    private final String deviceID;

    private byte[] sharedSecret;
    private byte[] otp;
    private byte[] rc1;
    private byte[] rc2;

    /**
     * Create an authentication client from the given data.
     *
     * @param footprint the value used to generate the footprint
     * @param data      the authentication data (deviceID, sharedSecret, otp, rc1 and rc2)
     * @return an authentication client initialized with the given data
     * @throws GeneralSecurityException if there is an error while decoding the given data
     * @see AuthenticationClient#toMap()
     */
    public static AuthenticationClient fromMap(String footprint, Map<String, String> data) throws GeneralSecurityException {
        WrappedMap wrappedData = new WrappedMap(data);
        // The footprint is not kept in the map and is rebuilt from the caller's value. It must be
        // the value used at pairing, or the keys derived in updateOTP and getEncryptedRc will
        // differ.
        final Footprint f = Footprint.generate(footprint);
        AuthenticationClient client = new AuthenticationClient(
                wrappedData.getString(DEVICE_ID),
                f,
                wrappedData.getBytes(SHARED_SECRET));

        // The OTP and the random values are restored after construction because the constructor
        // accepts only the pairing credentials.
        client.otp = wrappedData.getBytes(OTP);
        client.rc1 = wrappedData.getBytes(RC1);
        client.rc2 = wrappedData.getBytes(RC2);
        return client;
    }

    /**
     * Return a Map that contains the client's data including the current OTP and rCs.
     *
     * @return a map containing the client's data
     * @see AuthenticationClient#fromMap(String, Map)
     */
    public Map<String, String> toMap() {
        // The footprint is left out here; fromMap regenerates it from the value its caller passes.
        WrappedMap wrappedData = new WrappedMap();
        wrappedData.set(DEVICE_ID, deviceID);
        wrappedData.set(SHARED_SECRET, sharedSecret);
        wrappedData.set(OTP, otp);
        wrappedData.set(RC1, rc1);
        wrappedData.set(RC2, rc2);
        return wrappedData.innerMap();
    }

    /**
     * Construct an AuthenticationClient from a deviceID, a footprint and a shared secret that
     * should have been extracted during the pairing.
     *
     * @param deviceID     the deviceID of the client
     * @param footprint    the footprint of the client
     * @param sharedSecret the shared secret
     * @throws GeneralSecurityException if an error occurs
     */
    public AuthenticationClient(String deviceID, Footprint footprint, byte[] sharedSecret) throws GeneralSecurityException {
        this.footprint = footprint;
        this.deviceID = deviceID;
        this.sharedSecret = sharedSecret;
    }

    /**
     * Synchronize the OTP using the XC. The XC is decrypted with the shared secret and the
     * decrypted value is hashed together with the current rC1 to form the new OTP.
     *
     * @param XC the Base64 encoded value encrypted with the shared secret
     * @throws GeneralSecurityException if an error occurs
     */
    public void syncOTP(String XC) throws GeneralSecurityException {
        Crypto crypto = new Crypto(sharedSecret);
        byte[] xcb = Base64.decode(XC);
        // The new OTP hashes the decrypted value with rc1, the value set by the last
        // getSynchronizationToken call or restored by fromMap. The previous OTP is discarded.
        otp = Hash.with(crypto.decrypt(xcb), rc1);
    }

    /**
     * Update the OTP using the xC field. The xC is decrypted with a key derived from the current OTP
     * and the footprint, and the decrypted value is hashed together with the current rC2 to form the
     * new OTP.
     *
     * @param xC the Base64 encoded value from the server
     * @throws GeneralSecurityException if an error occurs
     */
    public void updateOTP(String xC) throws GeneralSecurityException {
        // The key is Hash(otp, footprint), so it changes every time the OTP changes. rc2 comes
        // from the last getEncryptedRc or fromMap call.
        byte[] localFootprint = Hash.with(otp, footprint.getBytes());
        Crypto crypto = new Crypto(localFootprint);
        byte[] xCb = Base64.decode(xC);
        otp = Hash.with(crypto.decrypt(xCb), rc2);
    }

    /**
     * Generate a new rC1 and return it encrypted with the shared secret in Base64 encoding.
     *
     * @return the encrypted rC1 needed to be submitted to server
     * @throws GeneralSecurityException if an error occurs
     * @see AuthenticationClient#getEncryptedRc()
     */
    public String getSynchronizationToken() throws GeneralSecurityException {
        Crypto crypto = new Crypto(sharedSecret);
        // rc1 is replaced before it is encrypted. If this runs twice, the first rc1 is lost and
        // syncOTP uses only the latest one.
        rc1 = Crypto.random();
        byte[] xc = crypto.encrypt(rc1);
        return Base64.encode(xc);
    }

    /**
     * Generate a new rC2 and return it encrypted with a key derived from the OTP and the footprint
     * in Base64 encoding.
     *
     * @return the Base64 encoded encrypted rC2
     * @throws GeneralSecurityException if an error occurs
     * @see AuthenticationClient#getSynchronizationToken()
     */
    public String getEncryptedRc() throws GeneralSecurityException {
        // The key depends on the OTP held at this moment. If otp changes before updateOTP runs,
        // updateOTP derives a different key.
        byte[] localFootprint = Hash.with(otp, footprint.getBytes());

        Crypto crypto = new Crypto(localFootprint);
        // rc2 is replaced here, and the next updateOTP hashes with this new value.
        rc2 = Crypto.random();
        byte[] xc = crypto.encrypt(rc2);
        return Base64.encode(xc);
    }

    /**
     * Return the deviceID of the client.
     *
     * @return the deviceID
     */
    public String getDeviceID() {
        return deviceID;
    }
}
