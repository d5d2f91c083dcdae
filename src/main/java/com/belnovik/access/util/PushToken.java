package com.belnovik.access.util;

/**
 * The pass phrase (FCM registration token, or the static id when push is disabled) as sent in the
 * form field "token": toString() is the pass phrase itself, which the server needs to push to the
 * device and to rebuild the salt and the DeviceID.
 */
public class PushToken {

    private final String passPhrase;

    private PushToken(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public static PushToken create(String passPhrase) {
        return new PushToken(passPhrase);
    }

    @Override
    public String toString() {
        return passPhrase;
    }
}
