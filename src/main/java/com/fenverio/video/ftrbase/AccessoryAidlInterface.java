/*
 * Defines a Binder IPC contract with three calls: sending a byte array, registering a peer
 * IBinder, and a start signal, together with its receiving stub and calling proxy. A caller
 * obtains an implementation through asInterface. In the same process it gets the stub object
 * itself; otherwise it gets a proxy that packs arguments into a Parcel and transacts with the
 * remote binder. On the receiving side, onTransact checks the interface token, unpacks the
 * arguments in the order the proxy wrote them, and calls the concrete method. The descriptor
 * string and transaction codes must be identical on both ends for any call to succeed.
 */
package com.fenverio.video.ftrbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface AccessoryAidlInterface extends IInterface {
    public abstract void sendBytes(byte[] bytes) throws RemoteException;

    public abstract void registerBinder(IBinder binder) throws RemoteException;

    public abstract void start() throws RemoteException;


    public static abstract class AccessoryAidlStub extends Binder
            implements
                AccessoryAidlInterface {
        /**
         * Interface token that every proxy call writes first and enforceInterface checks; it is
         * also the key for the local lookup in asInterface.
         */
        private static final String DESCRIPTOR = "com.fenverio.video.ftrbase.IAccessoryAidlInterface";
        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION: sendBytes uses the base value,
         * registerBinder one above it, and start two above it. Reordering them changes which
         * method a given code reaches.
         */
        static final int TRANSACTION_sendBytes = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_registerBinder = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 2);


        public AccessoryAidlStub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface on this binder returns
            // it, letting same-process callers skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local implementation when the binder lives in
         * this process; otherwise it wraps the binder in a new proxy on every call.
         */
        public static AccessoryAidlInterface asInterface(IBinder binder) {
            if ((binder == null)) {
                return null;
            }
            IInterface iin = (IInterface) binder
                    .queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof AccessoryAidlInterface)) {
                return ((AccessoryAidlInterface) iin);
            }
            return new AccessoryAidlStub.AccessoryAidlProxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's descriptor query; answering it tells
                // the other side which interface this binder implements.
                case INTERFACE_TRANSACTION : {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_sendBytes : {
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    byte[] bytes = data.createByteArray();
                    this.sendBytes(bytes);
                    // Marks the reply as successful; the proxy's readException consumes this
                    // marker and would rethrow a parceled exception in its place.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerBinder : {
                    data.enforceInterface(DESCRIPTOR);
                    IBinder binder = data.readStrongBinder();
                    this.registerBinder(binder);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_start : {
                    data.enforceInterface(DESCRIPTOR);
                    this.start();
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not handled above go to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Calling side, which turns each method into a transaction on the remote binder; flags 0
         * makes every call block until the reply arrives.
         */
        private static class AccessoryAidlProxy
                implements
                    AccessoryAidlInterface {
            private IBinder remote;

            AccessoryAidlProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendBytes(byte[] bytes) throws RemoteException {
                // Both parcels come from the framework pool and are returned in finally, even when
                // transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeByteArray(bytes);
                    // The write order here, token then byte array, must match the read order in
                    // onTransact.
                    remote.transact(TRANSACTION_sendBytes, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerBinder(IBinder binder) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writing the binder object itself lets the receiver call back into the
                    // caller's process through it.
                    data.writeStrongBinder(binder);
                    remote.transact(TRANSACTION_registerBinder, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void start() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_start, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

        }
    }
}
