/*
 * Carries the service's notices to a client, which receives them in trackHasChanged and
 * stateHasChanged. Across processes, Proxy sends each notice as a one-way transaction, and the
 * client's Stub.onTransact unpacks it and calls the matching method. Because the calls are
 * one-way, the sender does not wait for the client and gets no reply back.
 */
package com.evlevan.common.service;

/**
 * What the music service tells its registered clients: the track and the play state changed.
 * Written in the form the AIDL tool gives: Stub is the service side, Proxy the caller side of
 * another process; in the same process asInterface returns the service object itself.
 */
public interface IMusicServiceCallback extends android.os.IInterface {

    /**
     * The client extends this class; its methods run when the service calls them through the
     * binder.
     */
    abstract class Stub extends android.os.Binder implements com.evlevan.common.service.IMusicServiceCallback {
        private static final String DESCRIPTOR = "com.evlevan.common.service.IMusicServiceCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Looks for a local object first. In one process the service then calls the client's
         * methods directly and synchronously, so FLAG_ONEWAY does not apply; across processes it
         * wraps the binder in a new Proxy.
         */
        public static com.evlevan.common.service.IMusicServiceCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof com.evlevan.common.service.IMusicServiceCallback) {
                return (com.evlevan.common.service.IMusicServiceCallback) iin;
            }
            return new com.evlevan.common.service.IMusicServiceCallback.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_trackHasChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the three strings in the order the proxy wrote them: title, artist,
                    // album. No reply is written, since a one-way caller reads none.
                    this.trackHasChanged(data.readString(), data.readString(), data.readString());
                    return true;
                }
                case TRANSACTION_stateHasChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // The flag travels as an int, and any nonzero value means playing.
                    this.stateHasChanged(data.readInt() != 0);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements com.evlevan.common.service.IMusicServiceCallback {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void trackHasChanged(String title, String artist, String album) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(title);
                    _data.writeString(artist);
                    _data.writeString(album);
                    // FLAG_ONEWAY makes transact return without waiting for the client to run the
                    // method, so a slow client does not hold up the caller. For the same reason,
                    // no readException follows.
                    mRemote.transact(Stub.TRANSACTION_trackHasChanged, _data, _reply, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stateHasChanged(boolean isPlaying) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(isPlaying ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_stateHasChanged, _data, _reply, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Proxy and onTransact share these numbers, so both processes must use the same numbering.
         */
        static final int TRANSACTION_trackHasChanged = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_stateHasChanged = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
    }

    void trackHasChanged(String title, String artist, String album) throws android.os.RemoteException;

    void stateHasChanged(boolean isPlaying) throws android.os.RemoteException;
}
