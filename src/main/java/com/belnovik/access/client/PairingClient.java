package com.belnovik.access.client;

import com.belnovik.access.srp.SRPVerifierOwner;
import com.belnovik.access.util.Base64;
import com.belnovik.access.util.Crypto;
import com.belnovik.access.util.DeviceID;
import com.belnovik.access.util.Footprint;
import com.belnovik.access.util.Hash;
import com.belnovik.access.util.PushToken;

import java.math.BigInteger;
import java.security.GeneralSecurityException;

/**
 * A class that helps in the pairing phase. It creates the credentials (pushToken, deviceID,
 * footprint, salt) in the constructor and manages the SRP conversation. A typical usage of this
 * class is: <br>
 * <ol>
 * <li> Creation of the instance</li>
 * <li> Passing of the KT using the updateFromPush call</li>
 * <li> Calling of confirm, which computes the confirmation data</li>
 * <li> Calling of buildClient, which builds the {@link AuthenticationClient} and returns it</li>
 * </ol>
 */
public class PairingClient {
    private final SRPVerifierOwner client;
    private final String deviceID;
    private final PushToken pushToken;
    private final byte[] salt;
    private final Footprint footprint;

    private CredentialBuilder credentialBuilder;
    private byte[] KT;

    /**
     * Create a client instance using the given passPhrase and componentHash.
     *
     * @param passPhrase    the pass phrase used to create the push token and the salt
     * @param componentHash the value used in the creation of the footprint
     * @throws GeneralSecurityException if an error occurs
     */
    public PairingClient(String passPhrase, String componentHash) throws GeneralSecurityException {
        this.pushToken = PushToken.create(passPhrase);
        this.deviceID = DeviceID.create(pushToken).toString();
        this.footprint = Footprint.generate(componentHash);
        // The salt is Hash(footprint, passPhrase). getBytes() uses the platform default charset,
        // so a non-ASCII pass phrase can give a different salt on a platform with another default.
        this.salt = Hash.with(footprint.getBytes(), passPhrase.getBytes());

        this.client = new SRPVerifierOwner();
        this.client.init();
    }

    /**
     * Store the KT received as a Base64 encoded value.
     *
     * @param KT the Base64 encoded KT
     */
    public void updateFromPush(String KT) {
        this.KT = Base64.decode(KT);
    }

    /**
     * Perform the SRP computations, producing the B and M1 confirmation data. The A, M1 and K values
     * are kept for the validation of M2 in {@code buildClient}.
     *
     * @param A the A as a hexadecimal string
     * @param v the v encrypted with the KT, Base64 encoded
     * @return the confirmation Data
     * @throws GeneralSecurityException if an error occurs
     * @see PairingClient#buildClient(String)
     */
    public ConfirmationData confirm(String A, String v) throws GeneralSecurityException {
        // Parsing throws NumberFormatException if A is empty or not hex.
        BigInteger Ab = new BigInteger(A, 16);

        // If A were 0 mod N, then S = (A*v^u)^b mod N would be 0 for every b, and the session key
        // would be fixed.
        if (!client.validateA(Ab))
            throw new IllegalArgumentException("Invalid A");
        // Signum 1 reads the decrypted bytes as unsigned, so a set top bit does not make v
        // negative. decryptV throws IllegalStateException if updateFromPush has not run.
        var vb = new BigInteger(1, decryptV(v));

        BigInteger b = client.computeb();
        BigInteger Bb = client.computeB(vb, b);
        BigInteger u = client.computeu(Ab, Bb);
        BigInteger S = client.computeS(Ab, vb, u, b);

        byte[] K = client.computeK(S);
        byte[] M1 = client.computeM1(salt, Ab, Bb, K);
        // The builder captures A, M1 and K from this call. A later confirm replaces it, so
        // buildClient checks M2 only against the latest confirm.
        credentialBuilder = new CredentialBuilder() {
            @Override
            AuthenticationClient generateClient(byte[] M2) throws GeneralSecurityException {
                if (!client.validateM2(Ab, M1, K, M2))
                    throw new IllegalArgumentException("Invalid M2 received.");

                // K, the SRP session key, becomes the shared secret of the new client.
                return new AuthenticationClient(deviceID, footprint, K);
            }
        };

        return new ConfirmationData(Bb, M1);
    }

    /**
     * Generate the resulting client after the M2 has been validated.
     *
     * @param M2 the Base64 encoded M2
     * @return the authentication client holding the session key as shared secret
     * @throws GeneralSecurityException if an error occurs
     * @see PairingClient#confirm(String, String)
     */
    public AuthenticationClient buildClient(String M2) throws GeneralSecurityException {
        // If confirm has not run, credentialBuilder is null and the next line throws
        // NullPointerException.
        byte[] M2b = Base64.decode(M2);
        return credentialBuilder.generateClient(M2b);
    }

    /**
     * Decrypt and return the v parameter using the KT.
     *
     * @param v the encrypted value
     * @return the decrypted v parameter
     * @throws GeneralSecurityException if an error occurs;
     */
    private byte[] decryptV(String v) throws GeneralSecurityException {
        if (KT == null)
            throw new IllegalStateException("KT is null");

        var data = Base64.decode(v);
        var crypto = new Crypto(KT);
        return crypto.decrypt(data);
    }

    /**
     * Return the footprint of this pairing client.
     *
     * @return the footprint as a string
     */
    public String getFootprint() {
        return footprint.toString();
    }

    /**
     * Return the pushToken of this pairing client.
     *
     * @return the pushToken as a string
     */
    public String getPushToken() {
        return this.pushToken.toString();
    }

    /**
     * Instances are created only inside confirm.
     */
    private abstract class CredentialBuilder {
        abstract AuthenticationClient generateClient(byte[] M2) throws GeneralSecurityException;
    }
}
