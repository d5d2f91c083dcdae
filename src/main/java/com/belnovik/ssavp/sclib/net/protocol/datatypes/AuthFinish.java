/*
 * Parses the reply that finishes authentication: fromJsonObject reads the nested "pair" object and
 * keeps its "m2" string for getM2.
 */
package com.belnovik.ssavp.sclib.net.protocol.datatypes;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthFinish implements DataType {

    private enum Key {

        FINISH("pair"),
        M2("m2");


        private final String value;

        private Key(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }

    }

    private String mM2;

    public String getM2() {
        return mM2;
    }

    /**
     * Returns null for null input or a missing "pair" object; a missing "m2" still returns an
     * instance whose getM2() is null.
     */
    public static AuthFinish fromJsonObject(JSONObject jsonObject) {
        if (jsonObject != null) {
            AuthFinish authFinish = new AuthFinish();

            JSONObject finishNode;
            try {
                finishNode = jsonObject.getJSONObject(Key.FINISH.toString());
            } catch (JSONException e) {
                return null;
            }

            try {
                authFinish.mM2 = finishNode.getString(Key.M2.toString());

            } catch (JSONException e) {
                authFinish.mM2 = null;
            }

            return authFinish;

        } else {
            return null;
        }
    }


    @Override
    public String toString() {
        return "[" +
                Key.M2.toString() + ": " +
                this.mM2 + "]";
    }

    /**
     * Reports the same AUTHENTICATION_CONFIRMATION type as AuthConfirmation, so code that
     * dispatches on getType sees both as one kind.
     */
    @Override
    public Type getType() {
        return Type.AUTHENTICATION_CONFIRMATION;
    }

}
