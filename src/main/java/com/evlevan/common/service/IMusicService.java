/*
 * Lets a client drive the music service and read its current track, whether the two run in one
 * process or in two. A client turns the service's IBinder into an IMusicService with
 * Stub.asInterface. Across processes, Proxy writes the interface token and arguments into a Parcel
 * and sends a numbered transaction; the service's Stub.onTransact checks the token, calls the
 * matching method and writes the result back. Both sides must write and read each call's values in
 * the same order and agree on the transaction numbers at the end of Stub. Callbacks travel as
 * binders and come back on the service side as IMusicServiceCallback objects.
 */
package com.evlevan.common.service;

/**
 * The music service as its clients see it: the current track, play and pause, queue moves and seeks, and the callbacks it calls.
 * Written in the form the AIDL tool gives: Stub is the service side, Proxy the caller side of
 * another process; in the same process asInterface returns the service object itself.
 */
public interface IMusicService extends android.os.IInterface {

    /**
     * The service extends this class and implements the interface methods; the Binder base
     * receives incoming transactions and hands them to onTransact.
     */
    abstract class Stub extends android.os.Binder implements com.evlevan.common.service.IMusicService {
        /**
         * The proxy writes this first in each request and enforceInterface checks it;
         * queryLocalInterface also looks up by it, so both sides must use the same string.
         */
        private static final String DESCRIPTOR = "com.evlevan.common.service.IMusicService";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on it returns it,
            // which is how asInterface detects a caller in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the service object itself for a local binder.
         * Otherwise it builds a new Proxy on each call, so two calls give two proxy objects over
         * one binder.
         */
        public static com.evlevan.common.service.IMusicService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof com.evlevan.common.service.IMusicService) {
                return (com.evlevan.common.service.IMusicService) iin;
            }
            return new com.evlevan.common.service.IMusicService.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            // The service object is itself the binder handed to clients.
            return this;
        }

        /**
         * Runs on a binder thread of the service process for each incoming call. It unpacks the
         * arguments in the order the proxy wrote them, calls the service method and writes the
         * reply.
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the system's request for the interface name; no token check is done for
                // this code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_duration: {
                    // Throws SecurityException when the request does not start with this
                    // interface's token, so a mismatched caller fails before any service method
                    // runs.
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.duration();
                    // The no-exception marker goes before the result because the proxy calls
                    // readException before it reads any value.
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getAlbumCover: {
                    data.enforceInterface(DESCRIPTOR);
                    android.graphics.Bitmap _result = this.getAlbumCover();
                    reply.writeNoException();
                    // A Bitmap is sent as a presence int, 1 or 0, followed by its data only when
                    // it is not null. The whole bitmap goes into the reply parcel, so its size
                    // counts against the binder transaction buffer.
                    if (_result != null) { reply.writeInt(1); _result.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_getAlbumName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getAlbumName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getArtistName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getArtistName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getIcon: {
                    data.enforceInterface(DESCRIPTOR);
                    android.graphics.Bitmap _result = this.getIcon();
                    reply.writeNoException();
                    if (_result != null) { reply.writeInt(1); _result.writeToParcel(reply, 0); } else { reply.writeInt(0); }
                    return true;
                }
                case TRANSACTION_getPath: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getPath();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getRepeatMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getRepeatMode();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isPlaying: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    // The boolean travels as an int: true is written as 1 and false as 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_next: {
                    data.enforceInterface(DESCRIPTOR);
                    this.next();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_pause: {
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_play: {
                    data.enforceInterface(DESCRIPTOR);
                    this.play();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_position: {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.position();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_prev: {
                    data.enforceInterface(DESCRIPTOR);
                    this.prev();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    // The client's callback arrives as a binder. asInterface turns it into the
                    // client's own object in one process, a new Proxy across processes, and null
                    // for a null binder.
                    this.registerCallback(com.evlevan.common.service.IMusicServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_seek: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the long the proxy wrote after the token and passes it on unchanged.
                    this.seek(data.readLong());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setRepeatMode: {
                    data.enforceInterface(DESCRIPTOR);
                    this.setRepeatMode(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(com.evlevan.common.service.IMusicServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Lets Binder handle the other system codes; an unknown code returns false.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * asInterface builds this for a binder from another process. Each method blocks the
         * calling thread until the service's onTransact has returned.
         */
        private static class Proxy implements com.evlevan.common.service.IMusicService {
            private final android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                // Returns the remote binder, so handing this proxy on passes the service itself.
                return mRemote;
            }

            @Override
            public long duration() throws android.os.RemoteException {
                // Parcels come from a pool and go back in the finally block, both on success and
                // when transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make the call synchronous: the reply parcel is filled by the time
                    // transact returns.
                    mRemote.transact(Stub.TRANSACTION_duration, _data, _reply, 0);
                    // Throws, on this side, an exception the service side wrote into the reply.
                    // After writeNoException it returns normally and the result can be read.
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.graphics.Bitmap getAlbumCover() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAlbumCover, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence int the stub wrote. Nonzero means a Bitmap follows and is
                    // rebuilt from the parcel; zero gives null.
                    return _reply.readInt() != 0 ? android.graphics.Bitmap.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getAlbumName() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAlbumName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getArtistName() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getArtistName, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.graphics.Bitmap getIcon() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getIcon, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt() != 0 ? android.graphics.Bitmap.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPath() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPath, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getRepeatMode() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRepeatMode, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isPlaying() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPlaying, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int reads as true, which matches the 1 or 0 the stub writes.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void next() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_next, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void pause() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void play() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_play, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long position() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_position, _data, _reply, 0);
                    _reply.readException();
                    return _reply.readLong();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void prev() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_prev, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void registerCallback(com.evlevan.common.service.IMusicServiceCallback cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder, or null for a null argument; the service side
                    // then gets null back from asInterface.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void seek(long whereto) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments follow the interface token, in the order onTransact reads them.
                    _data.writeLong(whereto);
                    mRemote.transact(Stub.TRANSACTION_seek, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setRepeatMode(int repeatmode) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(repeatmode);
                    mRemote.transact(Stub.TRANSACTION_setRepeatMode, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterCallback(com.evlevan.common.service.IMusicServiceCallback cb) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the same binder as registerCallback. Across processes the service side
                    // gets a new Proxy object for it each time, so the two objects differ but
                    // share one binder.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in the order the methods are listed. Proxy
         * and onTransact both use them, so caller and service must agree on every number.
         */
        static final int TRANSACTION_duration = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getAlbumCover = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getAlbumName = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getArtistName = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getIcon = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getPath = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getRepeatMode = android.os.IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isPlaying = android.os.IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_next = android.os.IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_pause = android.os.IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_play = android.os.IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_position = android.os.IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_prev = android.os.IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_registerCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_seek = android.os.IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_setRepeatMode = android.os.IBinder.FIRST_CALL_TRANSACTION + 15;
        static final int TRANSACTION_unregisterCallback = android.os.IBinder.FIRST_CALL_TRANSACTION + 16;
    }

    long duration() throws android.os.RemoteException;

    android.graphics.Bitmap getAlbumCover() throws android.os.RemoteException;

    String getAlbumName() throws android.os.RemoteException;

    String getArtistName() throws android.os.RemoteException;

    android.graphics.Bitmap getIcon() throws android.os.RemoteException;

    String getPath() throws android.os.RemoteException;

    /**
     * The int is passed through both directions unchanged; the proxy and the stub give it no
     * meaning.
     */
    int getRepeatMode() throws android.os.RemoteException;

    boolean isPlaying() throws android.os.RemoteException;

    void next() throws android.os.RemoteException;

    void pause() throws android.os.RemoteException;

    void play() throws android.os.RemoteException;

    long position() throws android.os.RemoteException;

    void prev() throws android.os.RemoteException;

    void registerCallback(com.evlevan.common.service.IMusicServiceCallback cb) throws android.os.RemoteException;

    /**
     * whereto is written as a long and reaches the service's seek unchanged.
     */
    void seek(long whereto) throws android.os.RemoteException;

    void setRepeatMode(int repeatmode) throws android.os.RemoteException;

    /**
     * The proxy accepts a null argument and sends it as a null binder.
     */
    void unregisterCallback(com.evlevan.common.service.IMusicServiceCallback cb) throws android.os.RemoteException;
}
