package com.belnovik.ssavp.sclib.net.protocol;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.belnovik.ssavp.sclib.persistence.ValuesStore;

public class FirebaseInstanceIDListener extends FirebaseMessagingService {
    /**
     * Called when the FCM registration token changes: resets the auth client
     * and stores the new registration token.
     *
     * @param newToken
     *          The new token.
     */
    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        // Runs on every token issue, including the first one, and overwrites the stored
        // registration id.
        SecureCommunication.getInstance().resetAuthClient();

        Context appContext = getApplicationContext();
        ValuesStore.setRegistrationId(appContext, newToken);
    }
}
