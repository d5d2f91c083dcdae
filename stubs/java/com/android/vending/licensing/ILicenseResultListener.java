/*
 * Stand-in for Google Play licensing's AIDL callback com.android.vending.licensing.ILicenseResultListener
 * (its .aidl is not in any registry). Hand-written Binder interface in the shape aidl generates, with
 * its one method; one-way like Google's.
 */
package com.android.vending.licensing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the one-way licence result callback: asInterface returns the in-process
 * Stub, or wraps a remote binder in a Proxy whose verifyLicense parcels code, signed data and
 * signature for onTransact to read back in that order.
 */
public interface ILicenseResultListener extends IInterface {

    void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException;

    abstract class Stub extends Binder implements ILicenseResultListener {

        private static final String DESCRIPTOR = "com.android.vending.licensing.ILicenseResultListener";
        static final int TRANSACTION_verifyLicense = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILicenseResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILicenseResultListener) {
                return (ILicenseResultListener) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_verifyLicense) {
                data.enforceInterface(DESCRIPTOR);
                verifyLicense(data.readInt(), data.readString(), data.readString());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILicenseResultListener {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void verifyLicense(int responseCode, String signedData, String signature) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(responseCode);
                    data.writeString(signedData);
                    data.writeString(signature);
                    mRemote.transact(TRANSACTION_verifyLicense, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
