/*
 * Parses the reply that starts authentication. fromJsonObject reads the nested "init" object and
 * copies its "kt", "nonce" and "sessionID" strings into the fields behind the getters. Key holds
 * those JSON names and also labels the toString output, which shows kt, session and nonce in that
 * order.
 */
package com.belnovik.ssavp.sclib.net.protocol.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthInit implements DataType {

    private enum Key {

        INIT("init"),
        KT("kt"),
        SESSION("sessionID"),
        NONCE("nonce");


        private final String value;

        private Key(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

    }

    private String mKt;

    private String mSession;

    private String mNonce;


    public String getKt() {
        return mKt;
    }


    public String getSession() {
        return this.mSession;
    }

    public String getNonce() {
        return mNonce;
    }

    /**
     * A null argument or a missing "init" object gives null. Each inner field is read in its own
     * try, so any subset may be absent: {"init":{"nonce":"n"}} yields getNonce() "n", while
     * getKt() and getSession() are null.
     */
    public static AuthInit fromJsonObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            AuthInit authInit = new AuthInit();

            JSONObject initNode;
            try {
                initNode = jsonObject.getJSONObject(Key.INIT.toString());
            } catch (JSONException e) {
                return null;
            }

            try {
                authInit.mKt = initNode.getString(Key.KT.toString());

            } catch (JSONException e) {
                authInit.mKt = null;
            }

            try {
                authInit.mNonce = initNode.getString(Key.NONCE.toString());

            } catch (JSONException e) {
                authInit.mNonce = null;
            }

            try {
                authInit.mSession = initNode.getString(Key.SESSION.toString());

            } catch (JSONException e) {
                authInit.mSession = null;

            }

            return authInit;
        } else {
            return null;
        }
    }


    @Override
    public String toString() {
        return "[" +
                Key.KT.toString() + ": " +
                this.mKt + ", " +
                Key.SESSION.toString() + ": " +
                this.mSession + ", " +
                Key.NONCE.toString() + ": " +
                this.mNonce + "]";
    }

    /**
     * Unlike the other two authentication replies, this one reports AUTHENTICATION_INIT.
     */
    @Override
    public Type getType() {
        return Type.AUTHENTICATION_INIT;
    }

}
