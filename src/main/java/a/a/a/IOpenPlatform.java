/*
 * Carries two calls to the assistant service: auth sends a bundle and an optional callback binder,
 * and send sends only a bundle, and both return a bundle. Proxy.call builds the request as token,
 * flagged bundle, and for auth alone the callback binder. onTransact reads the request in that
 * same order, dispatches on the code and writes the reply as a no-exception header followed by a
 * flagged bundle, which call reads back in that order. The static writeBundle and readBundle are
 * shared with IOPCallback, so both interfaces encode a bundle the same way and a null bundle
 * survives the trip in either direction.
 */
package a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The assistant service's binder interface, written as the aidl tool writes it.
 */
public interface IOpenPlatform extends IInterface {

    /**
     * Auth (type 1001); callback is the app's push channel in bound-service mode.
     */
    Bundle auth(Bundle data, IOPCallback callback) throws RemoteException;

    /**
     * Every other call, and the pushes the service sends to the library's binder in provider mode.
     */
    Bundle send(Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements IOpenPlatform {
        private static final String DESCRIPTOR = "a.a.a.b";
        /**
         * auth and send take consecutive codes, so any other code falls through to Binder's
         * default handling below.
         */
        static final int TRANSACTION_auth = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local object, or a proxy for a binder of another process.
         */
        public static IOpenPlatform asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IOpenPlatform) {
                return (IOpenPlatform) iin;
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
            if (code != TRANSACTION_auth && code != TRANSACTION_send) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Bundle in = readBundle(data);
            // The callback binder is read after the bundle because Proxy.call writes it after the
            // bundle. A null binder gives a null callback through asInterface.
            Bundle out = code == TRANSACTION_auth
                    ? auth(in, IOPCallback.Stub.asInterface(data.readStrongBinder())) : send(in);
            // The header must come before the bundle: Proxy.call runs readException first, then
            // readBundle.
            reply.writeNoException();
            writeBundle(reply, out);
            return true;
        }

        /**
         * The int flag lets null survive the trip. A null bundle is written as just 0, while a
         * non-null one is written as 1 followed by the bundle's own parcel form.
         */
        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            } else {
                parcel.writeInt(0);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            // Any non-zero flag means a bundle follows, so this reads back whatever writeBundle
            // wrote, null included.
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        private static class Proxy implements IOpenPlatform {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public Bundle auth(Bundle data, IOPCallback callback) throws RemoteException {
                // A null callback is written as a null binder, which onTransact turns back into a
                // null callback.
                return call(TRANSACTION_auth, data, callback != null ? callback.asBinder() : null);
            }

            @Override
            public Bundle send(Bundle data) throws RemoteException {
                return call(TRANSACTION_send, data, null);
            }

            private Bundle call(int code, Bundle in, IBinder callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    writeBundle(data, in);
                    // Only auth carries a binder. A send parcel ends after the bundle, matching
                    // what onTransact reads for that code.
                    if (code == TRANSACTION_auth) {
                        data.writeStrongBinder(callback);
                    }
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    // If the remote side wrote an exception, readException throws and the bundle
                    // is never read. The finally block still recycles both parcels.
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
