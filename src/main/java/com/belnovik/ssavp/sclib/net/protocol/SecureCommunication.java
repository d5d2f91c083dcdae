/*
 * Sends requests to the server over an authenticated protocol, keeping one persisted
 * AuthenticationClient for the whole process. When no client exists, executeRequest first
 * registers in this order: an init request, a license check bound to the init nonce, a wait for a
 * push message (or the init response's values when push is disabled), confirm, finish, and a
 * synchronize request. Each business request carries the client's device ID and encrypted rc. The
 * OTP returned in each response is written back to the client and saved. A 401 is turned into a
 * pairing or sync error, which executeRequest handles by re-registering or synchronizing and then
 * retrying once. setApplicationContext must be called before any request, because the context is
 * used for storage, device info, assets and toasts.
 */
package com.belnovik.ssavp.sclib.net.protocol;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.belnovik.access.client.AuthenticationClient;
import com.belnovik.access.client.ConfirmationData;
import com.belnovik.access.client.PairingClient;
import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.licensing.LicenseChecker;
import com.belnovik.ssavp.sclib.log.LogUtils;
import com.belnovik.ssavp.sclib.net.IRequest;
import com.belnovik.ssavp.sclib.net.IRequester;
import com.belnovik.ssavp.sclib.net.IResponse;
import com.belnovik.ssavp.sclib.net.protocol.api.ApiHelper;
import com.belnovik.ssavp.sclib.net.protocol.api.AuthenticationApi;
import com.belnovik.ssavp.sclib.net.protocol.api.ProductApiParams;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthConfirmation;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthFinish;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthInit;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.Error;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.RawData;
import com.belnovik.ssavp.sclib.persistence.ValuesStore;
import com.belnovik.ssavp.sclib.ui.utils.FilesHelper;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Via this class the application accesses the server over the authenticated protocol.
 */
public class SecureCommunication {

    private static final String TAG = SecureCommunication.class.getSimpleName();

    /**
     * Created eagerly at class load with no context, so mContext and mAuthClient stay null until
     * setApplicationContext runs.
     */
    private static final SecureCommunication sInstance = new SecureCommunication();

    private Context mContext;
    /**
     * A null value means the device is not registered, and executeRequest then runs a full
     * registration. Business requests and synchronize change its OTP state, and each change is
     * saved through saveAuthClient.
     */
    private AuthenticationClient mAuthClient;

    /**
     * Holds the kt and session ID that pairing needs; they come from a received push, or from the
     * init response when push is disabled.
     */
    private static class PushMessage {
        public String kt;
        public String sessionId;

        PushMessage(String kt, String sessionId) {
            this.kt = kt;
            this.sessionId = sessionId;
        }
    }
    /**
     * Capacity 1, so at most one unconsumed push is held. It is cleared before every init request,
     * so that only a push arriving after that request is awaited.
     */
    private final BlockingQueue<PushMessage> mPushMessages = new ArrayBlockingQueue<>(1);

    private SecureCommunication() {}

    public static SecureCommunication getInstance() {
        return sInstance;
    }

    /**
     * Reloads the client from the store on every call, replacing any client already held in
     * memory.
     */
    public synchronized void setApplicationContext(Context context) {
        mContext = context;
        loadAuthClient();
    }

    /**
     * If nothing is stored, or fromMap throws GeneralSecurityException, the client stays null and
     * the next executeRequest registers again.
     */
    private void loadAuthClient() {
        mAuthClient = null;
        Map<String, String> authClientMap = ValuesStore.getAuthenticationClient(mContext);
        if (authClientMap != null) {
            try {
                mAuthClient = AuthenticationClient.fromMap(CommonUtils.getDeviceInfo(mContext), authClientMap);
            } catch (GeneralSecurityException e) {
                LogUtils.e(TAG, "loadAuthClient(): " + e);
            }
        }
    }

    private void saveAuthClient() {
        if(mAuthClient != null) {
            ValuesStore.setAuthenticationClient(mContext, mAuthClient.toMap());
        }
    }

    /**
     * Clears the stored copy too, so a later setApplicationContext cannot reload the discarded
     * client.
     */
    protected void resetAuthClient() {
        mAuthClient = null;
        ValuesStore.setAuthenticationClient(mContext, null);
    }

    /**
     * Shows the text passed in the message as a short toast.
     */
    private Handler mHandler = new Handler() {
        // msg.obj must be a String, as posted by displayToast; the toast is shown on the looper
        // this handler was bound to.
        public void handleMessage(Message msg) {
            Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Uses a non-blocking offer: if a push is already queued and not yet consumed, this one is
     * dropped and only logged.
     */
    public void setReceivedPushMessage(String kt, String sessionId) {
        boolean readyForPush = mPushMessages.offer(new PushMessage(kt, sessionId));
        if (!readyForPush) {
            LogUtils.e(TAG, "pushNotification() - Failed to push a GCM message because the queue is already full!");
        }
    }

    private void emptyPushMessagesQueue() {
        mPushMessages.clear();
    }

    /**
     * Blocks the caller, which holds the executeRequest lock, for up to 60 seconds; returns null
     * on timeout or interrupt.
     */
    private PushMessage waitForPushMessage() {
        try {
            LogUtils.d(TAG, "getPushNotification() - waiting");
            PushMessage pushMessage = mPushMessages.poll(60, TimeUnit.SECONDS); // give up after 1 minute
            LogUtils.d(TAG, "getPushNotification() - woken up");
            return pushMessage;
        } catch (InterruptedException e) {
            LogUtils.e(TAG, "waitForPushNotification(): " + e);
            return null;
        }
    }

    /**
     * Synchronized, so registration, synchronization and business requests never overlap across
     * threads. A request with a null URL still triggers registration when no client exists, then
     * returns null. A pairing or sync error is retried exactly once, and the second result is
     * returned as-is, even if it is an error again. Example: a 401 with next action sync becomes
     * AUTHENTICATION_SYNC_REQUIRED, then synchronize runs, then the request is re-sent.
     */
    public synchronized DataType executeRequest(IRequester requester, IRequest request) {
        if (Settings.isFakeServer()) {
            return contactFakeServer(request);
        }

        try {
            if(mAuthClient == null) {
                performFullRegistration(requester);
            }

            if(request.getUrl() != null) {
                DataType response = executeBusinessRequest(requester, request);
                // Any other error code, or a non-error response, passes straight through.
                if (response != null && response.getType() == DataType.Type.ERROR) {
                    Error.Code errorCode = ((Error)response).getCode();
                    switch(errorCode) {
                        case AUTHENTICATION_PAIRING_REQUIRED:
                            displayToast("Server error: AUTHENTICATION_PAIRING_REQUIRED", false);
                            performFullRegistration(requester);
                            return executeBusinessRequest(requester, request);
                        case AUTHENTICATION_SYNC_REQUIRED:
                            displayToast("Server error: AUTHENTICATION_SYNC_REQUIRED", false);
                            synchronize(requester);
                            return executeBusinessRequest(requester, request);
                    }
                }
                return response;
            }
        } catch(Exception e) {
            LogUtils.e(TAG, "executeRequest(): " + e);
            displayToast("Authentication failed!", false);
            resetAuthClient();
            return new Error(Error.Code.AUTHENTICATION_FAILED);
        }

        return null;
    }

    /**
     * Throws NullPointerException if mAuthClient is null; callers guarantee it is set first. A
     * null response, or a status not handled below, gives COMMUNICATION_ERROR.
     */
    private DataType executeBusinessRequest(IRequester requester, IRequest request) throws Exception {
        if (Settings.isSimulateSlowServer()) {
            simulateSlowResponse();
        }

        AuthenticationApi.authenticateRequest(request, mAuthClient.getDeviceID(), mAuthClient.getEncryptedRc());
        IResponse response = requester.execute(request);
        if (response != null) {
            String responseAuthorizationHeader = AuthenticationApi.extractAuthOtp(response);
            // The OTP is updated before the status is examined, so the client stays in step even
            // when the response is an error.
            if (responseAuthorizationHeader != null) {
                mAuthClient.updateOTP(responseAuthorizationHeader);
                saveAuthClient();
            }

            int statusCode = response.getStatusCode();
            // A 2xx response with no body still yields RawData, wrapping a null array.
            if (isSuccess(statusCode)) { // catches OK response with no response data, too
                return new RawData(response.getResponse());
            }

            if (statusCode == 404) {
                return new Error(Error.Code.RESOURCE_NOT_FOUND);
            }

            if (statusCode == 401) { // handle just the synchronization and pairing causes by now...
                // A missing or non-integer header yields null and falls through to the pairing
                // error below.
                Integer headerIntValue = ApiHelper.extractIntegerHeaderValue(response, AuthenticationApi.HEADER_X_AUTH_NEXT_ACTION);
                if (headerIntValue != null) {
                    if (headerIntValue == AuthenticationApi.NEXT_ACTION_PAIRING) {
                        return new Error(Error.Code.AUTHENTICATION_PAIRING_REQUIRED); // pairing process will be triggered up the stack
                    } else if (headerIntValue == AuthenticationApi.NEXT_ACTION_SYNC) {
                        return new Error(Error.Code.AUTHENTICATION_SYNC_REQUIRED); // synchronization process will be triggered up the stack
                    }
                }

                // Example: a 401 with no next-action header returns
                // AUTHENTICATION_PAIRING_REQUIRED, and executeRequest then re-registers from
                // scratch.
                return new Error(Error.Code.AUTHENTICATION_PAIRING_REQUIRED); // handle even malformed response like the proper signal to trigger pairing process
            }

            if (statusCode == 429) { // too many requests
                // retryAfter is null when the header is absent, and it is passed on unchanged.
                Integer retryAfter = ApiHelper.extractIntegerHeaderValue(response, AuthenticationApi.HEADER_RETRY_AFTER); // expected to be interpreted as seconds
                return new Error(Error.Code.ALLOWANCE_EXCEEDED, retryAfter);
            }

            // other status codes are currently not considered
        }

        return new Error(Error.Code.COMMUNICATION_ERROR);
    }

    /**
     * The client is reset first, so a failure at any step leaves no half-built client in memory or
     * in storage. Every failure is thrown and turned into AUTHENTICATION_FAILED by executeRequest.
     */
    private void performFullRegistration(IRequester requester) throws Exception {
        long time = System.currentTimeMillis();

        resetAuthClient();

        LogUtils.d(TAG, FirebaseInstanceId.getInstance().getToken());

        String pushToken;
        if (Settings.isDisablePushNotification()) {
            pushToken = Settings.getStaticRegistrationID();
        } else {
            pushToken = ValuesStore.getRegistrationId(mContext);
        }

        PairingClient pairingClient = new PairingClient(pushToken, CommonUtils.getDeviceInfo(mContext));
        // Cleared before init, so a push left over from an earlier attempt cannot be matched with
        // this session.
        emptyPushMessagesQueue();

        AuthInit initResponse = init(requester, pairingClient);

        // license check bound to the nonce of the init response; the result is passed to the confirm request
        LicenseChecker licenseChecker = new LicenseChecker();
        // The nonce is parsed as hexadecimal; for example "1f" gives 31. A non-hex value, or one
        // too large for a long, throws NumberFormatException and aborts registration.
        long nonce = Long.parseLong(initResponse.getNonce(), 16);
        LicenseChecker.Results licenseResult = licenseChecker.getLicense(mContext, nonce);
        LogUtils.d(TAG, "getLicense(): " + licenseResult);
        // Only a non-null result with response code 0 lets pairing continue.
        if ((licenseResult == null) || (licenseResult.responseCode != 0)) {
            throw new Exception("Licensing issue...");
        }

        PushMessage pushMessage;
        // With push disabled, the kt and session come straight from the init response instead of a
        // push.
        if (Settings.isDisablePushNotification()) {
            pushMessage = new PushMessage(initResponse.getKt(), initResponse.getSession());
        } else {
            pushMessage = waitForPushMessage();
        }

        // Null means the 60-second wait timed out or was interrupted.
        if (pushMessage == null) {
            displayToast("Push message not received in time!", false);
            throw new Exception("Push message not received in time!");
        }

        // Must run before confirm, which relies on the pairing client's state.
        pairingClient.updateFromPush(pushMessage.kt);

        // the signature and the signed data are combined into a single parameter for the server
        String licenseDataToSendToTheServer = licenseResult.signature + "!!" + licenseResult.signedData;

        ConfirmationData confirmedData = confirm(requester, pairingClient, pushMessage.sessionId, licenseDataToSendToTheServer);
        // finish uses the B and M1 computed by confirm, and builds the client from the server's
        // M2.
        mAuthClient = finish(requester, pairingClient, pushMessage.sessionId, confirmedData);

        // Saved before synchronize; if synchronize throws, executeRequest's handler clears it
        // again.
        saveAuthClient();
        synchronize(requester);

        time = System.currentTimeMillis() - time;

        LogUtils.e(TAG, "checkRegistrationState() - time: " + time + "Ms");
    }

    /**
     * Succeeds only for a 2xx response whose body is JSON parsable into AuthInit; every other
     * outcome throws. The body is decoded with the platform default charset.
     */
    private AuthInit init(IRequester requester, PairingClient pairingClient) throws Exception {
        displayToast("Performing init request", false);

        String productId = CommonUtils.getUserAgent(mContext);

        IRequest request = AuthenticationApi.createAuthenticationInitRequest(pairingClient.getPushToken(), pairingClient.getFootprint());
        request.addHeader("User-Agent", productId);

        IResponse response = requester.execute(request);
        if(response != null && isSuccess(response.getStatusCode())) {
            byte[] responseBytes = response.getResponse();
            if (responseBytes != null) {
                JSONObject initResponse = CommonUtils.convertJsonStringToJsonObject(new String(responseBytes));
                AuthInit authInit = AuthInit.fromJsonObject(initResponse);
                if (authInit != null) {
                    return authInit;
                }
            }
        }

        throw new Exception("Authentication init request response not as expected!");
    }

    /**
     * Sends the session and the combined license string. The server's A and encrypted V are then
     * passed to the pairing client, which yields the ConfirmationData for finish.
     */
    private ConfirmationData confirm(IRequester requester, PairingClient pairingClient, String session, String licenseData) throws Exception {
        displayToast("Performing confirm request", false);

        String productId = CommonUtils.getUserAgent(mContext);

        IRequest request = AuthenticationApi.createConfirmRequest(session, licenseData);
        request.addHeader("User-Agent", productId);

        IResponse response = requester.execute(request);
        if(response != null && isSuccess(response.getStatusCode())) {
            byte[] responseBytes = response.getResponse();
            if (responseBytes != null) {
                JSONObject confirmResponse = CommonUtils.convertJsonStringToJsonObject(new String(responseBytes));
                AuthConfirmation authConfirmation = AuthConfirmation.fromJsonObject(confirmResponse);
                if (authConfirmation != null) {
                    return pairingClient.confirm(authConfirmation.getA(), authConfirmation.getEncryptedV());
                }
            }
        }

        throw new Exception("Confirmation request response not as expected!");
    }

    /**
     * Same success rule as init; the M2 from the server finalizes the pairing into a usable
     * AuthenticationClient.
     */
    private AuthenticationClient finish(IRequester requester, PairingClient pairingClient, String session, ConfirmationData confirmedData) throws Exception {
        displayToast("Performing finish request", false);

        String productId = CommonUtils.getUserAgent(mContext);

        IRequest request = AuthenticationApi.createFinishRequest(session, confirmedData.getB(), confirmedData.getM1());
        request.addHeader("User-Agent", productId);

        IResponse response = requester.execute(request);
        if(response != null && isSuccess(response.getStatusCode())) {
            byte[] responseBytes = response.getResponse();
            if (responseBytes != null) {
                JSONObject finishResponse = CommonUtils.convertJsonStringToJsonObject(new String(responseBytes));
                AuthFinish authFinish = AuthFinish.fromJsonObject(finishResponse);
                if (authFinish != null) {
                    return pairingClient.buildClient(authFinish.getM2());
                }
            }
        }

        throw new Exception("Finish request response not as expected!");
    }

    /**
     * Requires mAuthClient to be set. A 2xx response without an OTP header throws, and so does any
     * non-2xx or null response.
     */
    private void synchronize(IRequester requester) throws Exception {
        displayToast("Performing synchronize request", false);

        String productId = CommonUtils.getUserAgent(mContext);

        IRequest request = AuthenticationApi.createSynchronizationRequest(mAuthClient.getDeviceID(), mAuthClient.getSynchronizationToken());
        request.addHeader("User-Agent", productId);

        IResponse response = requester.execute(request);
        if(response != null && isSuccess(response.getStatusCode())) {
            String authResponse = AuthenticationApi.extractAuthOtp(response);
            if (authResponse != null) {
                mAuthClient.syncOTP(authResponse);
                saveAuthClient();
                return;
            } else {
                throw new Exception("No otp returned by the synchronization request!");
            }
        }

        throw new Exception("Synchronization request response not as expected!");
    }

    /**
     * The responses are being simulated by files stored in the assets/demo folder.
     */
    private DataType contactFakeServer(IRequest request) {
        // Example: for "<server>/product/" the serial is read from the nested verification object
        // in the JSON body, and for "<server>/product/history" it is read from the HRC form field.
        // A serial "ABC" reads demo/ABC.json. Other /product/ paths, or a body that cannot be
        // parsed, leave the serial null, which gives demo/null.json.
        byte[] responseData;

        String url = request.getUrl();
        if(url != null && url.startsWith(Settings.getServerURL() + "/product/")) {
            String productSerial = null;                                          // files are named by the product serial
            if (url.equals(Settings.getServerURL() + "/product/")) {
                try {
                    JSONObject data = new JSONObject(request.getStringData());
                    productSerial = data.getJSONObject(ProductApiParams.ProductInformation.PRODUCT_VERIFICATION.toString()).getString(ProductApiParams.ProductInformation.PRODUCT_ID.toString());
                } catch (JSONException e) {
                    LogUtils.e(TAG, "serial can't be extracted from request");
                }
            } else if (url.equals(Settings.getServerURL() + "/product/history")) {
                Map<?, ?> data = request.getUrlEncodedFormData();
                productSerial = (String) data.get(ProductApiParams.ProductInformation.HRC.toString());
            }

            responseData = FilesHelper.readAssetsFile(mContext, "demo/" + productSerial + ".json");
            if(responseData != null) {
                return new RawData(responseData);
            }
        } else if(url != null && url.startsWith(Settings.getServerURL() + "/reporting/")) {
            // Every reporting URL gets the same canned response file.
            responseData = FilesHelper.readAssetsFile(mContext, "demo/report_response.json");
            if(responseData != null) {
                return new RawData(responseData);
            }
        }

        // Reached for unmatched URLs, a null URL, or a missing asset file.
        return new Error(Error.Code.RESOURCE_NOT_FOUND);
    }

    /**
     * Runs before each business request while the setting is on, holding the executeRequest lock
     * for the full 5 seconds.
     */
    private void simulateSlowResponse() {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Shown only in debug mode unless forceDisplay is set; every call in this class passes false.
     */
    private void displayToast(String message, boolean forceDisplay) {
        if (Settings.isDebugMode() || forceDisplay) {
            mHandler.sendMessage(Message.obtain(mHandler, 0, message));
        }
    }

    /**
     * Treats the whole 2xx range, 200 through 299, as success.
     */
    private boolean isSuccess(int statusCode) {
        return statusCode >= 200 && statusCode < 300;
    }
}
