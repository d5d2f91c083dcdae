package com.belnovik.access;

import com.belnovik.access.client.AuthenticationClient;
import com.belnovik.access.client.ConfirmationData;
import com.belnovik.access.client.PairingClient;
import com.belnovik.access.srp.SRPPasswordOwner;
import com.belnovik.access.util.Base64;
import com.belnovik.access.util.Crypto;
import com.belnovik.access.util.DeviceID;
import com.belnovik.access.util.Hash;
import com.belnovik.access.util.PushToken;

import org.junit.Test;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.AEADBadTagException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * SRP pairing, sync and one OTP roll between the app's client classes and a server side that knows
 * only the form fields "token" and "footprint".
 */
public class PairingTest {

    @Test
    public void pairsAndRollsOtp() throws Exception {
        PairingClient pairing = new PairingClient("push-token-1", "android-id-serial");

        // Server: init, from the form fields only.
        String token = pairing.getPushToken();
        byte[] footprint = Base64.decode(pairing.getFootprint());
        byte[] salt = Hash.with(footprint, token.getBytes(StandardCharsets.UTF_8));
        String deviceID = DeviceID.create(PushToken.create(token)).toString();
        SRPPasswordOwner server = new SRPPasswordOwner();
        server.init();
        byte[] x = server.computex(salt, Crypto.random());
        BigInteger v = server.computev(x);
        BigInteger a = server.computea();
        BigInteger A = server.computeA(a);
        byte[] kt = Crypto.random();

        // Client: kt from the push, A and E_kt(v) from confirm, answers B and M1.
        pairing.updateFromPush(Base64.encode(kt));
        ConfirmationData confirmation = pairing.confirm(A.toString(16), Base64.encode(new Crypto(kt).encrypt(v.toByteArray())));

        // Server: finish.
        BigInteger B = new BigInteger(confirmation.getB(), 16);
        byte[] K = server.computeK(server.computeS(B, new BigInteger(1, x), a, server.computeu(A, B)));
        byte[] M1 = Base64.decode(confirmation.getM1());
        assertTrue("server accepts M1 (same K)", server.validateM1(salt, A, B, K, M1));
        AuthenticationClient client = pairing.buildClient(Base64.encode(server.computeM2(A, M1, K)));
        assertEquals(deviceID, client.getDeviceID());

        // Sync: rc1 under K both ways.
        byte[] rc1 = new Crypto(K).decrypt(Base64.decode(client.getSynchronizationToken()));
        byte[] xs = Crypto.random();
        client.syncOTP(Base64.encode(new Crypto(K).encrypt(xs)));
        byte[] otp = Hash.with(xs, rc1);

        // Business request after a save/restore: rc2 under Hash(otp, footprint), OTP rolls.
        client = AuthenticationClient.fromMap("android-id-serial", client.toMap());
        Crypto otpKey = new Crypto(Hash.with(otp, footprint));
        byte[] rc2 = otpKey.decrypt(Base64.decode(client.getEncryptedRc()));
        byte[] xc = Crypto.random();
        client.updateOTP(Base64.encode(otpKey.encrypt(xc)));
        byte[] nextOtp = Hash.with(xc, rc2);

        String header = client.getEncryptedRc();
        new Crypto(Hash.with(nextOtp, footprint)).decrypt(Base64.decode(header));
        assertThrows(AEADBadTagException.class, () -> otpKey.decrypt(Base64.decode(header)));
    }
}
