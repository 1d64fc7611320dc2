package com.velririx.flag.sysguard.log;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The remote log service: each call writes one message, with its tag, to the named log file.
 * Laid out as the AIDL tool lays out a binder interface.
 */
public interface ILogService extends IInterface {

	void d(String filename, String tag, String message) throws RemoteException;

	void e(String filename, String tag, String message) throws RemoteException;

	void i(String filename, String tag, String message) throws RemoteException;

	/**
	 * The client side: asInterface gives the caller's view of the service's binder.
	 */
	public static abstract class Stub extends Binder implements ILogService {
		/**
		 * Written first into every call's data. Both sides must use the same string.
		 */
		private static final String DESCRIPTOR = "com.velririx.flag.sysguard.log.ILogService";
		/**
		 * The service must use the same codes for d, e and i. Reordering these sends messages to
		 * the wrong level.
		 */
		static final int TRANSACTION_d = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_e = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_i = IBinder.FIRST_CALL_TRANSACTION + 2;

		/**
		 * The local implementation when the binder lives in this process, else a proxy that sends
		 * each call through the binder.
		 */
		public static ILogService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// Returns a non-null object only when this binder was attached in this process under
			// the same descriptor, so calls then skip parceling.
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof ILogService) {
				return (ILogService) local;
			}
			return new Proxy(obj);
		}

		private static class Proxy implements ILogService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			private void call(int code, String filename, String tag, String message) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// The order is filename, tag, then message. The receiving side must read them
					// in this order.
					data.writeString(filename);
					data.writeString(tag);
					data.writeString(message);
					// Flag 0 makes the call synchronous: it waits for the reply parcel.
					mRemote.transact(code, data, reply, 0);
					// Rethrows an exception the service wrote into the reply.
					reply.readException();
				} finally {
					// Recycled in finally, so both parcels return to the pool even when transact
					// throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void d(String filename, String tag, String message) throws RemoteException {
				call(TRANSACTION_d, filename, tag, message);
			}

			@Override
			public void e(String filename, String tag, String message) throws RemoteException {
				call(TRANSACTION_e, filename, tag, message);
			}

			@Override
			public void i(String filename, String tag, String message) throws RemoteException {
				call(TRANSACTION_i, filename, tag, message);
			}
		}
	}
}
