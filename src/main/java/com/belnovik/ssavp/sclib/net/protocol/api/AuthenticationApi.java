package com.belnovik.ssavp.sclib.net.protocol.api;

import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.net.IRequest;
import com.belnovik.ssavp.sclib.net.IResponse;
import com.belnovik.ssavp.sclib.net.Request;

import java.util.HashMap;

/**
 * The class representing the server API.
 */
public class AuthenticationApi {
    private static final String HEADER_AUTH_DEVICE_ID = "X-AUTH-DEVICE-ID";
    public  static final String HEADER_X_AUTH_NEXT_ACTION = "X-AUTH-NEXT-ACTION";
    public  static final String HEADER_RETRY_AFTER = "Retry-After";
    private static final String HEADER_AUTH_OTP = "X-AUTH-OTP";
    private static final String HEADER_AUTH_SECRET = "X-AUTH-SECRET";
    private static final String HEADER_AUTH_SYNC_TOKEN = "X-AUTH-SYNC-TOKEN";

    public static final int NEXT_ACTION_PAIRING = 1;
    public static final int NEXT_ACTION_SYNC = 2;

    /**
     * The method creates an authentication initialization request.
     *
     * @param pairingSecret The pairing token.
     * @param footprint The device footprint.
     * @return An IRequest class instance representing a request.
     */
    public static IRequest createAuthenticationInitRequest(final String pairingSecret, final String footprint) {
        Request request = new Request(
                Settings.getServerURL() + "/srp/auth/init",
                IRequest.Type.POST,
                IRequest.Protocol.STANDARD
        );

        HashMap<String, String> map = new HashMap<>(3);
        map.put("token", pairingSecret);
        map.put("footprint", footprint);
        map.put("deviceType", "ANDROID");
        request.setUrlEncodedFormData(map);

        return request;
    }

    /**
     * The method represents a confirm request: "/confirm".
     *
     * @param sessionId The identifier of the session.
     * @param nonce The nonce.
     */
    public static IRequest createConfirmRequest(final String sessionId, final String nonce) {
        Request request = new Request(
                Settings.getServerURL() + "/srp/auth/confirm",
                IRequest.Type.POST,
                IRequest.Protocol.STANDARD
        );

        HashMap<String, String> map = new HashMap<>(2);
        map.put("sessionID", sessionId);
        map.put("nonce", nonce);
        request.setUrlEncodedFormData(map);

        return request;
    }

    /**
     * The method represents a finish request: "/finish".
     *
     * @param sessionId The parameter identifies the session.
     * @param publicValueB The public SRP parameter b.
     * @param m1 The first part of the SRP key proof.
     */
    public static IRequest createFinishRequest(final String sessionId, final String publicValueB, final String m1) {
        Request request = new Request(
                Settings.getServerURL() + "/srp/auth/finish",
                IRequest.Type.POST,
                IRequest.Protocol.STANDARD
        );

        HashMap<String, String> map = new HashMap<>(3);
        map.put("sessionID", sessionId);
        map.put("b", publicValueB);
        map.put("m1", m1);
        request.setUrlEncodedFormData(map);

        return request;
    }

    /**
     * The method creates a synchronization request.
     * @param deviceId The device identifier.
     * @param syncToken The sync token.
     */
    public static IRequest createSynchronizationRequest(final String deviceId, final String syncToken) {
        Request request = new Request(
                Settings.getServerURL() + "/srp/auth/sync",
                IRequest.Type.GET,
                IRequest.Protocol.STANDARD
        );

        request.addHeader(HEADER_AUTH_DEVICE_ID, deviceId);
        request.addHeader(HEADER_AUTH_SYNC_TOKEN, syncToken);

        return request;
    }

    /**
     * Returns null when the response or the OTP header is absent.
     */
    public static String extractAuthOtp(final IResponse response) {
        return ApiHelper.extractStringHeaderValue(response, HEADER_AUTH_OTP);
    }

    /**
     * The method adds the required headers for an authenticated request.
     *
     * @param request The IRequest class instance representing a request.
     * @param deviceId The device identifier.
     * @param synchronizedAuthOtp The authOTP.
     */
    public static void authenticateRequest(final IRequest request, final String deviceId, final String synchronizedAuthOtp) {
        request.addHeader(HEADER_AUTH_DEVICE_ID, deviceId);
        request.addHeader(HEADER_AUTH_OTP, synchronizedAuthOtp);
    }
}
