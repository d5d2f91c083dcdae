package com.belnovik.ssavp.sclib.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.licensing.ILicenseResultListener;
import com.android.vending.licensing.ILicensingService;
import com.belnovik.ssavp.sclib.log.LogUtils;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Asks Google Play's licensing service about this app, the way Google's licensing library does:
 * bind to the service, call checkLicense with the nonce and wait for verifyLicense. Blocks the
 * calling thread (never the main thread: the connection is delivered there).
 */
public class LicenseChecker {

    private static final String TAG = LicenseChecker.class.getSimpleName();

    private static final String SERVICE_ACTION = "com.android.vending.licensing.ILicensingService";
    private static final String SERVICE_PACKAGE = "com.android.vending";
    private static final long TIMEOUT_MS = 10000;

    public static class Results {
        /** 0 = LICENSED, 1 = NOT_LICENSED, 2 = LICENSED_OLD_KEY, others are errors. */
        public int responseCode;
        public String signature;
        public String signedData;

        @Override
        public String toString() {
            return "Results[responseCode=" + responseCode + ", signedData=" + signedData + ", signature=" + signature + "]";
        }
    }

    public LicenseChecker() {
    }

    /**
     * Returns the service's answer for the given nonce, or null when the service can't be bound
     * or gives no answer within 10 seconds.
     */
    public Results getLicense(Context ctx, final long nonce) {
        final String packageName = ctx.getPackageName();
        final Results results = new Results();
        final CountDownLatch answered = new CountDownLatch(1);

        final ILicenseResultListener listener = new ILicenseResultListener.Stub() {
            @Override
            public void verifyLicense(int responseCode, String signedData, String signature) {
                results.responseCode = responseCode;
                results.signedData = signedData;
                results.signature = signature;
                answered.countDown();
            }
        };

        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                try {
                    ILicensingService.Stub.asInterface(service).checkLicense(nonce, packageName, listener);
                } catch (RemoteException e) {
                    LogUtils.e(TAG, "checkLicense(): " + e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        boolean bound = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        boolean received = false;
        if (bound) {
            try {
                received = answered.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                LogUtils.e(TAG, "getLicense(): " + e);
            }
        } else {
            LogUtils.e(TAG, "getLicense(): licensing service not available");
        }
        // Unbound in both cases, as Context.bindService asks even when it returned false.
        ctx.unbindService(connection);
        return received ? results : null;
    }
}
