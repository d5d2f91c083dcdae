/*
 * Stand-in for the app's server, device authentication part: the server halves of the SRP pairing
 * (/srp/auth/init, /confirm, /finish), of the OTP synchronisation (/srp/auth/sync) and of the OTP
 * check every business request passes, built on the app's own SRP and access.util classes.
 */
package standin.server;

import com.belnovik.access.client.ServerCredentials;
import com.belnovik.access.srp.SRPPasswordOwner;
import com.belnovik.access.util.Base64;
import com.belnovik.access.util.Crypto;
import com.belnovik.access.util.DeviceID;
import com.belnovik.access.util.Hash;
import com.belnovik.access.util.PushToken;
import com.belnovik.ssavp.sclib.net.protocol.api.AuthenticationApi;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairings in progress by session id and paired devices by device id, in memory. The device is the
 * SRP password owner: at init the server makes up a random password for it, so only v (sent under
 * KT) lets the app answer. Not thread-safe; StandInServer calls it under its own lock.
 */
class DeviceRegistry {

    /**
     * A refused step; StandInServer answers 401 with this X-AUTH-NEXT-ACTION.
     */
    static class Refused extends Exception {
        final int nextAction;

        Refused(int nextAction, String reason) {
            super(reason);
            this.nextAction = nextAction;
        }
    }

    private static class Pairing {
        String deviceID;
        byte[] footprint;
        byte[] salt;
        byte[] x;
        BigInteger a;
        BigInteger A;
        byte[] kt;
        SRPPasswordOwner owner;
        String licence;
    }

    private static class Device {
        final ServerCredentials credentials;
        final String licence;
        byte[] otp;
        final Deque<Long> requestTimes = new ArrayDeque<>();

        Device(ServerCredentials credentials, String licence) {
            this.credentials = credentials;
            this.licence = licence;
        }
    }

    private static final long MINUTE = 60_000L;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pairing> pairings = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();

    /**
     * /srp/auth/init: token is the pass phrase, footprint Base64 of the footprint bytes. Answers
     * {"init":{"nonce","kt","sessionID"}}; the nonce is hex within a positive long (the app parses
     * it with Long.parseLong(nonce, 16)).
     */
    JSONObject init(String token, String footprint) throws GeneralSecurityException, JSONException {
        Pairing pairing = new Pairing();
        pairing.footprint = Base64.decode(footprint);
        pairing.salt = Hash.with(pairing.footprint, token.getBytes(StandardCharsets.UTF_8));
        pairing.deviceID = DeviceID.create(PushToken.create(token)).toString();
        pairing.owner = new SRPPasswordOwner();
        pairing.owner.init();
        pairing.x = pairing.owner.computex(pairing.salt, Crypto.random());
        pairing.a = pairing.owner.computea();
        pairing.A = pairing.owner.computeA(pairing.a);
        pairing.kt = Crypto.random();

        String sessionID = UUID.randomUUID().toString();
        pairings.put(sessionID, pairing);

        return new JSONObject().put("init", new JSONObject()
                .put("nonce", Long.toHexString(random.nextLong() & Long.MAX_VALUE))
                .put("kt", Base64.encode(pairing.kt))
                .put("sessionID", sessionID));
    }

    /**
     * /srp/auth/confirm: keeps the licence data (form field "nonce") as sent and answers
     * {"confirmation":{"a": A in hex, "encryptedV": Base64 of v under KT}}.
     */
    JSONObject confirm(String sessionID, String licence) throws GeneralSecurityException, JSONException, Refused {
        Pairing pairing = pairing(sessionID);
        pairing.licence = licence;
        BigInteger v = pairing.owner.computev(pairing.x);
        return new JSONObject().put("confirmation", new JSONObject()
                .put("a", pairing.A.toString(16))
                .put("encryptedV", Base64.encode(new Crypto(pairing.kt).encrypt(v.toByteArray()))));
    }

    /**
     * /srp/auth/finish: b is B in hex, m1 Base64. Checks M1, stores the device with K as its shared
     * secret (a device pairing again replaces its old credentials) and answers {"pair":{"m2"}}.
     */
    JSONObject finish(String sessionID, String b, String m1) throws JSONException, Refused {
        Pairing pairing = pairing(sessionID);
        SRPPasswordOwner owner = pairing.owner;
        BigInteger B = new BigInteger(b, 16);
        if (!owner.validateB(B)) {
            throw new Refused(AuthenticationApi.NEXT_ACTION_PAIRING, "invalid B");
        }
        BigInteger u = owner.computeu(pairing.A, B);
        byte[] K = owner.computeK(owner.computeS(B, new BigInteger(1, pairing.x), pairing.a, u));
        byte[] M1 = Base64.decode(m1);
        if (!owner.validateM1(pairing.salt, pairing.A, B, K, M1)) {
            throw new Refused(AuthenticationApi.NEXT_ACTION_PAIRING, "M1 does not match");
        }
        pairings.remove(sessionID);
        devices.put(pairing.deviceID, new Device(new ServerCredentials(pairing.deviceID, pairing.footprint, K), pairing.licence));
        return new JSONObject().put("pair", new JSONObject().put("m2", Base64.encode(owner.computeM2(pairing.A, M1, K))));
    }

    /**
     * /srp/auth/sync: the sync token is rc1 under K. Starts a new OTP chain and returns the
     * X-AUTH-OTP value, xs under K; the OTP becomes Hash(xs, rc1).
     */
    String sync(String deviceID, String syncToken) throws Refused {
        Device device = device(deviceID);
        Crypto crypto = new Crypto(device.credentials.getSS());
        try {
            byte[] rc1 = crypto.decrypt(Base64.decode(syncToken));
            byte[] xs = Crypto.random();
            String answer = Base64.encode(crypto.encrypt(xs));
            device.otp = Hash.with(xs, rc1);
            return answer;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Refused(AuthenticationApi.NEXT_ACTION_PAIRING, "sync token not under the device key: " + e);
        }
    }

    /**
     * Checks a business request's X-AUTH-OTP (rc2 under Hash(otp, footprint)) and rolls the chain:
     * returns the next X-AUTH-OTP value, xc under the same key; the OTP becomes Hash(xc, rc2).
     * Unknown device: pairing; no chain yet or a value not under the current key: sync.
     */
    String authenticate(String deviceID, String encryptedRc) throws Refused {
        Device device = device(deviceID);
        if (device.otp == null || encryptedRc == null) {
            throw new Refused(AuthenticationApi.NEXT_ACTION_SYNC, "no OTP");
        }
        try {
            Crypto crypto = new Crypto(Hash.with(device.otp, device.credentials.getFootprint()));
            byte[] rc2 = crypto.decrypt(Base64.decode(encryptedRc));
            byte[] xc = Crypto.random();
            String answer = Base64.encode(crypto.encrypt(xc));
            device.otp = Hash.with(xc, rc2);
            return answer;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Refused(AuthenticationApi.NEXT_ACTION_SYNC, "OTP does not match: " + e);
        }
    }

    /**
     * Counts a request of the device against its allowance of requestsPerMinute in any 60 s.
     * Returns 0 when it is within, else the seconds until the oldest counted request leaves the
     * window (refused requests are not counted).
     */
    int retryAfter(String deviceID, int requestsPerMinute) {
        Deque<Long> times = devices.get(deviceID).requestTimes;
        long now = System.currentTimeMillis();
        while (!times.isEmpty() && times.peekFirst() <= now - MINUTE) {
            times.removeFirst();
        }
        if (times.size() >= requestsPerMinute) {
            return (int) ((times.peekFirst() + MINUTE - now + 999) / 1000);
        }
        times.addLast(now);
        return 0;
    }

    /**
     * The licence data the device sent at confirm, as sent.
     */
    String licence(String deviceID) {
        Device device = devices.get(deviceID);
        return device == null ? null : device.licence;
    }

    private Pairing pairing(String sessionID) throws Refused {
        Pairing pairing = pairings.get(sessionID);
        if (pairing == null) {
            throw new Refused(AuthenticationApi.NEXT_ACTION_PAIRING, "unknown session " + sessionID);
        }
        return pairing;
    }

    private Device device(String deviceID) throws Refused {
        Device device = devices.get(deviceID);
        if (device == null) {
            throw new Refused(AuthenticationApi.NEXT_ACTION_PAIRING, "unknown device " + deviceID);
        }
        return device;
    }
}
