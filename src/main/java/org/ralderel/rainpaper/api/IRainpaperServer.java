/*
 * Defines a Binder interface with two calls, onNetworkOptionsChanged and storeBackground, and
 * marshals them by hand. A caller holding an IBinder goes through Stub.asInterface and gets either
 * the in-process Stub itself or a Proxy. The Proxy writes the interface token and the arguments
 * into a Parcel, transacts, and rethrows any exception found in the reply. On the receiving side
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the abstract
 * method and writes an empty success reply. _Parcel supplies the nullable-object encoding that
 * both sides use for Intent and BackgroundMetadata.
 */
package org.ralderel.rainpaper.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface through which a background source reaches Rainpaper. Stub and Proxy must agree
 * on codes, argument order and types, since each side only reads what the other wrote.
 */
public interface IRainpaperServer extends IInterface {
	public static abstract class Stub extends Binder implements IRainpaperServer {
        /**
         * Proxy writes this as the interface token and onTransact checks it with enforceInterface,
         * so both sides must use this exact string; a different token makes enforceInterface
         * throw.
         */
        private static final String DESCRIPTOR = "org.ralderel.rainpaper.api.IRainpaperServer";
        /**
         * Both sides dispatch on these codes, which start at 1, the value of
         * FIRST_CALL_TRANSACTION.
         */
        private static final int TRANSACTION_onNetworkOptionsChanged = 1;
        private static final int TRANSACTION_storeBackground = 2;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface on the same
            // binder returns it, which lets asInterface skip the Proxy within one process.
            attachInterface( this, DESCRIPTOR );
        }

        /**
         * A null binder gives null. A local Stub is returned directly. Anything else is wrapped in
         * a Proxy that marshals every call.
         */
        public static IRainpaperServer asInterface( IBinder obj ) {
            if ( obj == null ) {
                return null;
            }

            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            if ( ( iin != null ) && ( iin instanceof IRainpaperServer ) ) {
                return (IRainpaperServer) iin;
            }

            return new Proxy( obj );
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

	    @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {
            switch ( code ) {
                // This is the system's descriptor query; the reply tells a remote caller which
                // interface this binder serves.
                case INTERFACE_TRANSACTION:
                    reply.writeString( DESCRIPTOR );
                    return true;
                case TRANSACTION_onNetworkOptionsChanged:
                    data.enforceInterface( DESCRIPTOR );
                    onNetworkOptionsChanged( data.readInt() );
                    reply.writeNoException();
                    return true;
                case TRANSACTION_storeBackground:
                    data.enforceInterface( DESCRIPTOR );
                    // The reads must mirror Proxy.storeBackground exactly: the Intent, then the
                    // metadata, then the boolean as an int, each taken from the current data
                    // position.
                    Intent intent = _Parcel.readTypedObject( data, Intent.CREATOR );
                    BackgroundMetadata metadata = _Parcel.readTypedObject( data, BackgroundMetadata.CREATOR );
                    // Any non-zero int counts as true; Proxy only ever writes 1 or 0.
                    boolean clearHistory = data.readInt() != 0;
                    storeBackground( intent, metadata, clearHistory );
                    reply.writeNoException();
                    return true;
            }

            // Unknown codes in the call range still have their token checked before the base class
            // handles them.
            if ( code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION ) {
                data.enforceInterface( DESCRIPTOR );
            }

            return super.onTransact( code, data, reply, flags );
        }

		private static class Proxy implements IRainpaperServer {
            private IBinder mRemote;

            Proxy( IBinder remote ) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override public void onNetworkOptionsChanged( int sourceId ) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    request.writeInt( sourceId );
                    mRemote.transact( TRANSACTION_onNetworkOptionsChanged, request, reply, 0 );
                    // Flags 0 make transact block until the remote side returns, so this can
                    // rethrow, on the calling side, an exception the remote side wrote instead of
                    // writeNoException.
                    reply.readException();
                } finally {
                    // Both parcels come from Parcel's pool, so they are recycled in finally even
                    // when transact or readException throws.
                    reply.recycle();
                    request.recycle();
                }
            }

            @Override public void storeBackground( Intent intent, BackgroundMetadata metadata, boolean clearHistory ) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    _Parcel.writeTypedObject( request, intent, 0 );
                    _Parcel.writeTypedObject( request, metadata, 0 );
                    request.writeInt( clearHistory ? 1 : 0 );
                    mRemote.transact( TRANSACTION_storeBackground, request, reply, 0 );
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
        }
    }

	/**
	 * Nullable Parcelable encoding: an int flag of 1 followed by the object, or just 0 for null.
	 */
	public abstract class _Parcel {
        /**
         * Reads the flag int that writeTypedObject wrote; a 0 gives null without calling the
         * creator.
         */
        private static <T> T readTypedObject( Parcel parcel, Parcelable.Creator<T> creator ) {
            if ( parcel.readInt() != 0 ) {
                return creator.createFromParcel( parcel );
            } else {
                return null;
            }
        }

        private static void writeTypedObject( Parcel parcel, Parcelable value, int parcelableFlags ) {
            if ( value != null ) {
                parcel.writeInt( 1 );
                value.writeToParcel( parcel, parcelableFlags );
            } else {
                parcel.writeInt( 0 );
            }
        }
    }

	public void onNetworkOptionsChanged( int sourceId ) throws RemoteException;
	public void storeBackground( Intent intent, BackgroundMetadata metadata, boolean clearHistory ) throws RemoteException;
}
