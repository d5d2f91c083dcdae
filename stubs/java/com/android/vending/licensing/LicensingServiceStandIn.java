/*
 * Stand-in for the Google Play Store's licensing service (the service behind the intent action
 * com.android.vending.licensing.ILicensingService in package com.android.vending, which asks
 * Google's licence server). It always refuses: every check is answered NOT_LICENSED (0x1) with no
 * signed data and no signature.
 */
package com.android.vending.licensing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

public class LicensingServiceStandIn extends Service {

    /** Google Play licensing's response code for a refused licence. */
    public static final int NOT_LICENSED = 0x1;

    private final ILicensingService.Stub mBinder = new ILicensingService.Stub() {
        @Override
        public void checkLicense(long nonce, String packageName, ILicenseResultListener listener) throws RemoteException {
            listener.verifyLicense(NOT_LICENSED, null, null);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
