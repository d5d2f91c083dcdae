package ec.gob.aduana.verificame;

import android.content.Context;

import com.belnovik.access.client.AuthenticationClient;
import com.belnovik.access.client.ConfirmationData;
import com.belnovik.access.client.PairingClient;
import com.belnovik.ssavp.sclib.Settings;
import com.belnovik.ssavp.sclib.net.IRequest;
import com.belnovik.ssavp.sclib.net.Requester;
import com.belnovik.ssavp.sclib.net.protocol.SecureCommunication;
import com.belnovik.ssavp.sclib.net.protocol.api.AuthenticationApi;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthConfirmation;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthFinish;
import com.belnovik.ssavp.sclib.net.protocol.datatypes.AuthInit;
import com.belnovik.ssavp.sclib.persistence.ValuesStore;
import com.belnovik.ssavp.sclib.utils.CommonUtils;

import org.json.JSONObject;

/**
 * Pairs this device with the stand-in server by the steps the app runs after its licence check
 * (which always refuses here): init, confirm, finish, sync with the app's own client classes; then
 * stores the client where the app keeps it and has SecureCommunication load it.
 */
public final class TestPairing {

    private TestPairing() {
    }

    public static void pair(Context context) throws Exception {
        PairingClient pairing = new PairingClient(Settings.getStaticRegistrationID(), CommonUtils.getDeviceInfo(context));
        AuthInit init = AuthInit.fromJsonObject(post(AuthenticationApi.createAuthenticationInitRequest(pairing.getPushToken(), pairing.getFootprint())));
        pairing.updateFromPush(init.getKt());
        AuthConfirmation confirmation = AuthConfirmation.fromJsonObject(post(AuthenticationApi.createConfirmRequest(init.getSession(), "no-licence!!test")));
        ConfirmationData data = pairing.confirm(confirmation.getA(), confirmation.getEncryptedV());
        AuthenticationClient client = pairing.buildClient(AuthFinish.fromJsonObject(
                post(AuthenticationApi.createFinishRequest(init.getSession(), data.getB(), data.getM1()))).getM2());
        client.syncOTP(AuthenticationApi.extractAuthOtp(new Requester().execute(
                AuthenticationApi.createSynchronizationRequest(client.getDeviceID(), client.getSynchronizationToken()))));
        ValuesStore.setAuthenticationClient(context, client.toMap());
        SecureCommunication.getInstance().setApplicationContext(context);
    }

    private static JSONObject post(IRequest request) throws Exception {
        return new JSONObject(new String(new Requester().execute(request).getResponse(), "UTF-8"));
    }
}
