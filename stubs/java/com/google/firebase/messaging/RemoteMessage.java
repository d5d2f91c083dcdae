/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: the sender and the data pairs of one
 * message, built by the FirebaseMessagingService stand-in from a delivered intent.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData;

    RemoteMessage(String from, Map<String, String> data) {
        mFrom = from;
        mData = data;
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
