/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (com.google.android.gms:play-services-base,
 * which checks the Play services app on the device). The Play services app stands in as present
 * and current, so every check answers ConnectionResult.SUCCESS. isUserRecoverableError and
 * getErrorString come from the served GooglePlayServicesUtilLight (play-services-basement).
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil extends GooglePlayServicesUtilLight {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage(getErrorString(errorCode))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
