/*
 * Carries one call, onPush with a bundle, across a binder. Stub receives the transaction and hands
 * the bundle to onPush, while Proxy packs the call for a binder in another process. Both sides
 * must agree on the descriptor and the transaction code, and Proxy writes the token and then the
 * bundle in the order onTransact reads them. The bundle goes through IOpenPlatform.Stub's
 * writeBundle and readBundle, so a null bundle arrives as null.
 */
package a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The push callback the library gives the service in bound-service mode, written as the aidl
 * tool writes it.
 */
public interface IOPCallback extends IInterface {

    void onPush(Bundle bundle) throws RemoteException;

    abstract class Stub extends Binder implements IOPCallback {
        /**
         * Written by Proxy as the interface token and checked by enforceInterface, so a mismatch
         * makes the call throw instead of reaching onPush.
         */
        private static final String DESCRIPTOR = "a.a.a.a_2";
        static final int TRANSACTION_onPush = IBinder.FIRST_CALL_TRANSACTION;

        /**
         * Registers this object under the descriptor, so queryLocalInterface in asInterface finds
         * it within the same process and no parceling happens.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object, or a proxy for a binder of another process.
         */
        public static IOPCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOPCallback) {
                return (IOPCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_onPush) {
                return super.onTransact(code, data, reply, flags);
            }
            // Reads in the order Proxy.onPush wrote: the token, then the flag and the bundle.
            data.enforceInterface(DESCRIPTOR);
            onPush(IOpenPlatform.Stub.readBundle(data));
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IOPCallback {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onPush(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    IOpenPlatform.Stub.writeBundle(data, bundle);
                    // Flags 0 make the call synchronous: it blocks until the other side's
                    // onTransact has written its reply.
                    mRemote.transact(TRANSACTION_onPush, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
