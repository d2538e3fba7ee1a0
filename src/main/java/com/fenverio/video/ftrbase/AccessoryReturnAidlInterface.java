/*
 * Defines the reverse Binder channel with two calls, sendData (a byte array plus a length) and
 * flush, together with its receiving stub and calling proxy. asInterface returns the stub when the
 * binder is in the same process. Otherwise it returns a proxy that writes the interface token and
 * arguments into a Parcel, transacts synchronously and reads back any exception. onTransact on the
 * receiving side checks the token, reads the array and then the int in the order they were
 * written, and invokes the implementation.
 */
package com.fenverio.video.ftrbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AccessoryReturnAidlInterface extends IInterface {
    public abstract void sendData(byte[] response, int len)
            throws RemoteException;
    public abstract void flush() throws RemoteException;

    public abstract static class AccessoryReturnAidlStub extends Binder
            implements
                AccessoryReturnAidlInterface {
        /**
         * Differs from the other interface's descriptor, so a binder of the other type is never
         * matched locally here and its calls fail enforceInterface.
         */
        private static final String DESCRIPTOR = "com.fenverio.video.ftrbase.IAccessoryReturnAidlInterface";
        /**
         * sendData uses FIRST_CALL_TRANSACTION and flush the next code; both ends must agree on
         * these numbers.
         */
        static final int TRANSACTION_sendData = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_flush = (IBinder.FIRST_CALL_TRANSACTION + 1);

        public AccessoryReturnAidlStub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AccessoryReturnAidlInterface asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            IInterface iin = (IInterface) binder
                    .queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof AccessoryReturnAidlInterface)) {
                return ((AccessoryReturnAidlInterface) iin);
            }
            return new AccessoryReturnAidlStub.AccessoryReturnAidlProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION : {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendData : {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray returns null when the sender wrote a null array.
                    byte[] response = data.createByteArray();
                    // len travels separately from the array and is not compared with
                    // response.length here, so the two can differ; the implementation decides how
                    // len is used.
                    int len = data.readInt();
                    this.sendData(response, len);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_flush : {
                    data.enforceInterface(DESCRIPTOR);
                    this.flush();
                    reply.writeNoException();
                    return true;

                }

            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class AccessoryReturnAidlProxy
                implements
                    AccessoryReturnAidlInterface {
            private IBinder remote;

            AccessoryReturnAidlProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendData(byte[] response, int len)
                    throws RemoteException {
                // Parcels are pooled, and both are recycled in finally so a failed transact does
                // not hold them.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writing the array before the int must mirror the reads in onTransact.
                    data.writeByteArray(response);
                    data.writeInt(len);
                    remote.transact(TRANSACTION_sendData, data, reply, 0);
                    // Rethrows an exception that the remote side parceled into the reply; with no
                    // exception it only consumes the marker.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            @Override
            public void flush() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // flush sends only the token but still waits for the reply because flags is 0.
                    remote.transact(TRANSACTION_flush, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }
        }
    }
}
