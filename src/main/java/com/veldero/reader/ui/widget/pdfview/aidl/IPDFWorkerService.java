/*
 * Binder interface with one remote call, max, which takes two ints and returns an int. Stub is the
 * service-side base class: a concrete subclass supplies max, and onTransact unpacks the arguments,
 * calls it and writes the result. asInterface returns the local object when the binder lives in
 * the same process and otherwise wraps it in Proxy, which marshals the call through transact.
 */
package com.veldero.reader.ui.widget.pdfview.aidl;

import android.os.IBinder;

public interface IPDFWorkerService extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public abstract class Stub extends android.os.Binder implements
			IPDFWorkerService {
		private static final java.lang.String DESCRIPTOR = "com.veldero.reader.ui.widget.pdfview.aidl.IPDFWorkerService";

		/**
		 * Construct the stub at attach it to the interface.
		 */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IPDFWorkerService
		 * interface, generating a proxy if needed.
		 */
		public static IPDFWorkerService asInterface(android.os.IBinder obj) {
			// A null binder yields null. A same-process binder registered under DESCRIPTOR is
			// returned directly, so calls skip marshalling.
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IPDFWorkerService))) {
				return ((IPDFWorkerService) iin);
			}
			return new Proxy(obj);
		}

		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_max:
			{
				data.enforceInterface(DESCRIPTOR);

				// Java evaluates arguments left to right, so the first int read is w and the
				// second is h, matching the order Proxy writes them.
				int intMax = max(data.readInt(), data.readInt());
				reply.writeNoException();
				reply.writeInt(intMax);
				return true;

			}
			}
			// Codes not handled here fall through to the default Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPDFWorkerService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				this.mRemote = remote;
			}

			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public int max(int w, int h) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					// The token has to come first because onTransact calls enforceInterface before
					// reading any argument.
					_data.writeInterfaceToken(DESCRIPTOR);

					_data.writeInt(w);
					_data.writeInt(h);

					// Flag 0 makes this a two-way call that blocks until the reply arrives.
					// readException rethrows any error the service reported before the result is
					// read.
					mRemote.transact(Stub.TRANSACTION_max, _data, _reply, 0);
					_reply.readException();
					int _result = _reply.readInt();
					return _result;

				} finally {
					// Both parcels are recycled in finally, so they go back to the pool even when
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

		}

		static final int TRANSACTION_max = IBinder.FIRST_CALL_TRANSACTION;

		
	}

	public int max(int w, int h) throws android.os.RemoteException;
}
