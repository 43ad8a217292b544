/*
 * Defines a Binder IPC contract with two calls, one that sets a tempo and one that reads a phase,
 * both carrying doubles. A caller turns an IBinder into this interface with Stub.asInterface. That
 * returns the local object when the binder lives in the same process and otherwise wraps it in
 * Proxy. Proxy writes the interface token and arguments into a Parcel and sends them under a
 * transaction code; on the receiving side Stub.onTransact checks the token, calls the concrete
 * implementation and writes the reply. A process-wide default implementation, which can be set
 * only once, answers in Proxy when the remote side does not handle a transaction.
 */
package com.evlevan.common.service;

public interface IMvSync extends android.os.IInterface
{
/** Default implementation for IMvSync. */
public static class Default implements com.evlevan.common.service.IMvSync
{
@Override public void setTempo(double tempo) throws android.os.RemoteException
{
}
@Override public double getPhase() throws android.os.RemoteException
{
return 0.0;
}
@Override
public android.os.IBinder asBinder() {
return null;
}
}
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.evlevan.common.service.IMvSync
{
private static final java.lang.String DESCRIPTOR = "com.evlevan.common.service.IMvSync";
/** Construct the stub at attach it to the interface. */
public Stub()
{
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.evlevan.common.service.IMvSync interface,
 * generating a proxy if needed.
 */
public static com.evlevan.common.service.IMvSync asInterface(android.os.IBinder obj)
{
if ((obj==null)) {
return null;
}
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
// A same-process binder returns the implementation itself, so calls skip parceling entirely.
if (((iin!=null)&&(iin instanceof com.evlevan.common.service.IMvSync))) {
return ((com.evlevan.common.service.IMvSync)iin);
}
return new com.evlevan.common.service.IMvSync.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
java.lang.String descriptor = DESCRIPTOR;
switch (code)
{
// Answered with the descriptor so a peer can check which interface this binder implements.
case INTERFACE_TRANSACTION:
{
reply.writeString(descriptor);
return true;
}
case TRANSACTION_setTempo:
{
// enforceInterface rejects a Parcel whose leading token is not this descriptor, and the double
// must then be read in the same order Proxy wrote it.
data.enforceInterface(descriptor);
double tempo;
tempo = data.readDouble();
this.setTempo(tempo);
reply.writeNoException();
return true;
}
case TRANSACTION_getPhase:
{
data.enforceInterface(descriptor);
double _result = this.getPhase();
// The no-exception marker has to come before the result, because Proxy calls readException before
// readDouble.
reply.writeNoException();
reply.writeDouble(_result);
return true;
}
default:
{
return super.onTransact(code, data, reply, flags);
}
}
}
private static class Proxy implements com.evlevan.common.service.IMvSync
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public void setTempo(double tempo) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeDouble(tempo);
boolean _status = mRemote.transact(Stub.TRANSACTION_setTempo, _data, _reply, 0);
// transact returns false when the remote side did not handle the code; only then, and only if a
// default is set, is the call routed locally.
if (_status == false && getDefaultImpl() != null)
{
getDefaultImpl().setTempo(tempo);
return;
}
_reply.readException();
}
finally {
// Both Parcels come from a pool and are returned in finally, including when the remote call
// throws.
_reply.recycle();
_data.recycle();
}
}
@Override public double getPhase() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
double _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
boolean _status = mRemote.transact(Stub.TRANSACTION_getPhase, _data, _reply, 0);
if (_status == false && getDefaultImpl() != null)
{
return getDefaultImpl().getPhase();
}
_reply.readException();
_result = _reply.readDouble();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
public static com.evlevan.common.service.IMvSync sDefaultImpl;
}
/**
 * Codes are offsets from FIRST_CALL_TRANSACTION, and Stub and Proxy must agree on them, so
 * reordering the methods changes the wire protocol.
 */
static final int TRANSACTION_setTempo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_getPhase = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
/**
 * Setting a default a second time throws, even when the argument is null. Passing null while none
 * is set leaves it unset and returns false.
 */
public static boolean setDefaultImpl(com.evlevan.common.service.IMvSync impl) {
if (Stub.Proxy.sDefaultImpl != null) {
throw new IllegalStateException("setDefaultImpl() called twice");
}
if (impl != null) {
Stub.Proxy.sDefaultImpl = impl;
return true;
}
return false;
}
public static com.evlevan.common.service.IMvSync getDefaultImpl() {
return Stub.Proxy.sDefaultImpl;
}
}
public void setTempo(double tempo) throws android.os.RemoteException;
public double getPhase() throws android.os.RemoteException;
}
