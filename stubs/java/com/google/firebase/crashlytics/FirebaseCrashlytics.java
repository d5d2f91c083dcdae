/*
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): no crash-report
 * cloud here; log lines go to the device log (android.util.Log, tag "FirebaseCrashlytics").
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";

    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
