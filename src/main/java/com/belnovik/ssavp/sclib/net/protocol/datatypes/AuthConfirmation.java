/*
 * Parses the authentication confirmation reply. fromJsonObject reads the nested "confirmation"
 * object and copies its "a" and "encryptedV" strings into the fields read by the getters. The
 * private Key enum supplies the JSON names both for parsing and for the toString labels.
 */
package com.belnovik.ssavp.sclib.net.protocol.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthConfirmation implements DataType {

    private enum Key {

        CONFIRMATION("confirmation"),
        A("a"),
        ENCRYPTED_V("encryptedV");


        private final String value;

        Key(final String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

    }

    private String mA;

    private String mEncryptedV;


    public String getA() {
        return mA;
    }

    public String getEncryptedV() {
        return mEncryptedV;
    }

    /**
     * Returns null when the input is null or has no "confirmation" object; a missing inner field
     * only leaves that field null. For example, {"confirmation":{"a":"x"}} yields getA() "x" and
     * getEncryptedV() null.
     */
    public static AuthConfirmation fromJsonObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            AuthConfirmation authConfirmation = new AuthConfirmation();

            JSONObject confirmationNode;
            try {
                confirmationNode = jsonObject.getJSONObject(Key.CONFIRMATION.toString());
            } catch (JSONException e) {
                return null;
            }

            try {
                authConfirmation.mA = confirmationNode.getString(Key.A.toString());

            } catch (JSONException e) {
                authConfirmation.mA = null;

            }

            // Each field has its own try, so a missing "a" does not stop "encryptedV" from being
            // read.
            try {
                authConfirmation.mEncryptedV = confirmationNode.getString(Key.ENCRYPTED_V.toString());

            } catch (JSONException e) {
                authConfirmation.mEncryptedV = null;
            }

            return authConfirmation;
        } else {
            return null;
        }
    }


    @Override
    public String toString() {
        return "[" +
                Key.A.toString() + ": " +
                this.mA + ", " +
                Key.ENCRYPTED_V.toString() + ": " +
                this.mEncryptedV + "]";
    }

    @Override
    public Type getType() {
        return Type.AUTHENTICATION_CONFIRMATION;
    }

}
