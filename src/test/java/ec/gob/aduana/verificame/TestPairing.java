package ec.gob.aduana.verificame;

import android.content.Context;

import com.belnovik.access.client.AuthenticationClient;
import com.belnovik.access.client.ConfirmationData;
import com.belnovik.access.client.PairingClient;
import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.net.IRequest;
import com.belnovik.ssavp.sclib.net.IResponse;
import com.belnovik.ssavp.sclib.net.Requester;
import com.belnovik.ssavp.sclib.net.protocol.SecureCommunication;
import com.belnovik.ssavp.sclib.net.protocol.api.AuthenticationApi;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthConfirmation;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthFinish;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthInit;
import com.belnovik.ssavp.sclib.persistence.ValuesStore;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import org.json.JSONObject;

import java.net.BindException;

import standin.server.StandInServer;

/**
 * Pairs this device with the stand-in server by the app's pairing steps after the licence check
 * (which the licensing stand-in always refuses, so the app never gets past it itself): init,
 * confirm, finish and sync with the app's own client classes, then stores the client where the
 * app keeps it and lets the app's secure channel load it.
 */
public final class TestPairing {

    private TestPairing() {
    }

    /**
     * Starts the stand-in server and pairs the app with it.
     */
    public static StandInServer startPairedServer(Context context) throws Exception {
        StandInServer server = startServer();
        pair(context);
        return server;
    }

    /** Starts the stand-in server on the port the app's settings name, waiting while another test run holds it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT, StandInServer.DEFAULT_DATA_FILE);
        for (int attempt = 0; ; attempt++) {
            try {
                server.start();
                break;
            } catch (BindException taken) {
                if (attempt == 600) {
                    throw taken;
                }
                Thread.sleep(500);
            }
        }
        return server;
    }

    public static void pair(Context context) throws Exception {
        Requester requester = new Requester();
        PairingClient pairing = new PairingClient(Settings.getStaticRegistrationID(), CommonUtils.getDeviceInfo(context));
        AuthInit init = AuthInit.fromJsonObject(answer(requester,
                AuthenticationApi.createAuthenticationInitRequest(pairing.getPushToken(), pairing.getFootprint())));
        pairing.updateFromPush(init.getKt());
        AuthConfirmation confirmation = AuthConfirmation.fromJsonObject(answer(requester,
                AuthenticationApi.createConfirmRequest(init.getSession(), "test!!no licence check")));
        ConfirmationData confirmed = pairing.confirm(confirmation.getA(), confirmation.getEncryptedV());
        AuthFinish finish = AuthFinish.fromJsonObject(answer(requester,
                AuthenticationApi.createFinishRequest(init.getSession(), confirmed.getB(), confirmed.getM1())));
        AuthenticationClient client = pairing.buildClient(finish.getM2());
        IResponse sync = requester.execute(AuthenticationApi.createSynchronizationRequest(client.getDeviceID(), client.getSynchronizationToken()));
        client.syncOTP(AuthenticationApi.extractAuthOtp(sync));
        ValuesStore.setAuthenticationClient(context, client.toMap());
        SecureCommunication.getInstance().setApplicationContext(context.getApplicationContext());
    }

    private static JSONObject answer(Requester requester, IRequest request) throws Exception {
        IResponse response = requester.execute(request);
        if (response == null || response.getStatusCode() != 200) {
            throw new IllegalStateException("pairing step refused: " + request.getUrl());
        }
        return new JSONObject(new String(response.getResponse(), "UTF-8"));
    }
}
