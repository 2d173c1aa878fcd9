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
public interface a_2 extends IInterface {

    void a(Bundle bundle) throws RemoteException;

    abstract class a_3 extends Binder implements a_2 {
        private static final String DESCRIPTOR = "a.a.a.a_2";
        static final int TRANSACTION_a = IBinder.FIRST_CALL_TRANSACTION;

        public a_3() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * asInterface: the local object, or a proxy for a binder of another process.
         */
        public static a_2 a(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof a_2) {
                return (a_2) iin;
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
            if (code != TRANSACTION_a) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            a(b.a_2.readBundle(data));
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements a_2 {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void a(Bundle bundle) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    b.a_2.writeBundle(data, bundle);
                    mRemote.transact(TRANSACTION_a, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
