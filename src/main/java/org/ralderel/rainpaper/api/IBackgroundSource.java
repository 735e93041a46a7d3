/*
 * Binder interface through which the wallpaper drives a background source that may live in another
 * app: activating it, passing options, querying its refresh policy, asking for refreshes,
 * forwarding intents and saving images. Stub is the service side: it checks the interface token on
 * each call, reads the arguments, calls the abstract method and writes any result into the reply.
 * Proxy is the client side: it writes the token and arguments in the same order, sends the code,
 * rethrows any exception the reply carries and reads the result. Both sides share DESCRIPTOR and
 * the TRANSACTION_ codes, and _Parcel encodes nullable Parcelables behind a 1 or 0 marker.
 */
package org.ralderel.rainpaper.api;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IBackgroundSource extends IInterface {
	/**
	 * Service-side base: subclasses supply the interface methods, and onTransact turns incoming
	 * transactions into calls to them.
	 */
	public static abstract class Stub extends Binder implements IBackgroundSource {
        /**
         * Every Proxy call writes this token and onTransact checks it with enforceInterface, so
         * both ends must use the same string or the call fails.
         */
        private static final String DESCRIPTOR = "org.ralderel.rainpaper.api.IBackgroundSource";
        /**
         * Each code identifies one method on the wire and is shared by Stub and Proxy; both ends
         * must agree on every value.
         */
        private static final int TRANSACTION_activate = 2;
        private static final int TRANSACTION_deactivate = 3;
        private static final int TRANSACTION_getRefreshInterval = 9;
        private static final int TRANSACTION_handleCustomIntent = 12;
        private static final int TRANSACTION_initializeHistory = 11;
        private static final int TRANSACTION_isAutoRefreshEnabled = 5;
        private static final int TRANSACTION_isManualRefreshSupported = 8;
        private static final int TRANSACTION_isSaveImageSupported = 13;
        private static final int TRANSACTION_refresh = 10;
        private static final int TRANSACTION_register = 1;
        private static final int TRANSACTION_requiresWifi = 7;
        private static final int TRANSACTION_saveImage = 14;
        private static final int TRANSACTION_updateOptions = 4;
        private static final int TRANSACTION_usesNetwork = 6;
		
        /**
         * attachInterface lets queryLocalInterface find this object, which asInterface relies on
         * for in-process calls.
         */
        public Stub() {
            attachInterface( this, DESCRIPTOR );
        }
        
        /**
         * Within one process the stub itself is returned and calls skip parceling; otherwise a
         * Proxy wraps the remote binder, and a null binder gives null.
         */
        public static IBackgroundSource asInterface( IBinder obj ) {
            if ( obj == null ) {
                return null;
            }
            
            // Finds the object attached by Stub's constructor only when the binder lives in this
            // process.
            IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
            if ( ( iin != null ) && ( iin instanceof IBackgroundSource ) ) {
                return (IBackgroundSource) iin;
            }
            
            return new Proxy( obj );
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder, so handing it out lets other processes reach this
            // implementation.
            return this;
        }
        
	    @Override
        public boolean onTransact( int code, Parcel data, Parcel reply, int flags ) throws RemoteException {
            switch ( code ) {
                // Answers the framework's descriptor query, with no token check needed.
                case INTERFACE_TRANSACTION:
                    reply.writeString( DESCRIPTOR );
                    return true;
                case TRANSACTION_register:
                    data.enforceInterface( DESCRIPTOR );
                    int realId = data.readInt();
                    register( realId );
                    reply.writeNoException();
                    return true;
                case TRANSACTION_activate:
                    data.enforceInterface( DESCRIPTOR );
                    // The server arrives as a binder and is turned into an IRainpaperServer,
                    // followed by a Bundle that may be null.
                    IRainpaperServer service = IRainpaperServer.Stub.asInterface( data.readStrongBinder() );
                    Bundle options = _Parcel.readTypedObject( data, Bundle.CREATOR );
                    activate( service, options );
                    reply.writeNoException();
                    return true;
                case TRANSACTION_deactivate:
                    data.enforceInterface( DESCRIPTOR );
                    deactivate();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_updateOptions:
                    data.enforceInterface( DESCRIPTOR );
                    // Reads the same binder and Bundle layout as activate, followed by the
                    // fromUser int.
                    service = IRainpaperServer.Stub.asInterface( data.readStrongBinder() );
                    options = _Parcel.readTypedObject( data, Bundle.CREATOR );
                    // Booleans travel as ints: 0 means false and any other value means true.
                    boolean user = data.readInt() != 0;
                    updateOptions( service, options, user );
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isAutoRefreshEnabled:
                    data.enforceInterface( DESCRIPTOR );
                    boolean result = isAutoRefreshEnabled();
                    reply.writeNoException();
                    // The result follows writeNoException, matching the read order in Proxy.
                    reply.writeInt( result ? 1 : 0 );
                    return true;
                case TRANSACTION_usesNetwork:
                    data.enforceInterface( DESCRIPTOR );
                    result = usesNetwork();
                    reply.writeNoException();
                    reply.writeInt( result ? 1 : 0 );
                    return true;
                case TRANSACTION_requiresWifi:
                    data.enforceInterface( DESCRIPTOR );
                    result = requiresWifi();
                    reply.writeNoException();
                    reply.writeInt( result ? 1 : 0 );
                    return true;
                case TRANSACTION_isManualRefreshSupported:
                    data.enforceInterface( DESCRIPTOR );
                    result = isManualRefreshSupported();
                    reply.writeNoException();
                    reply.writeInt( result ? 1 : 0 );
                    return true;
                case TRANSACTION_getRefreshInterval:
                    data.enforceInterface( DESCRIPTOR );
                    long interval = getRefreshInterval();
                    reply.writeNoException();
                    // Sent as a long, which Proxy.getRefreshInterval reads back with readLong.
                    reply.writeLong( interval );
                    return true;
                case TRANSACTION_refresh:
                    data.enforceInterface( DESCRIPTOR );
                    service = IRainpaperServer.Stub.asInterface( data.readStrongBinder() );
                    // A null binder from the caller arrives here as a null server, because
                    // asInterface maps null to null.
                    result = refresh( service );
                    reply.writeNoException();
                    reply.writeInt( result ? 1 : 0 );
                    return true;
                case TRANSACTION_initializeHistory:
                    data.enforceInterface( DESCRIPTOR );
                    initializeHistory();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_handleCustomIntent:
                    data.enforceInterface( DESCRIPTOR );
                    // A null Intent arrives as the 0 marker and is passed to handleCustomIntent as
                    // null.
                    Intent intent = _Parcel.readTypedObject( data, Intent.CREATOR );
                    handleCustomIntent( intent );
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isSaveImageSupported:
                    data.enforceInterface( DESCRIPTOR );
                    result = isSaveImageSupported();
                    reply.writeNoException();
                    reply.writeInt( result ? 1 : 0 );
                    return true;
                case TRANSACTION_saveImage:
                    data.enforceInterface( DESCRIPTOR );
                    // The metadata may be null; the filename follows it as a plain string.
                    BackgroundMetadata metadata = _Parcel.readTypedObject( data, BackgroundMetadata.CREATOR );
                    String filename = data.readString();
                    SaveBackgroundResult saveResult = saveImage( metadata, filename ); 
                    reply.writeNoException();
                    // The flag tells the result's writeToParcel that it is a return value; a null
                    // result is written as the 0 marker alone.
                    _Parcel.writeTypedObject( reply, saveResult, Parcelable.PARCELABLE_WRITE_RETURN_VALUE );
                    return true;
            }
            
            // Unknown call transactions still have their interface token checked
            if ( code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION ) {
                data.enforceInterface( DESCRIPTOR );
            }
            
            // Codes not handled above go to Binder, which serves framework codes and returns false
            // for the rest.
            return super.onTransact( code, data, reply, flags );
        }
        
		/**
		 * Client side of a remote source; each method makes one transact call with flags 0, so the
		 * caller blocks until the service replies.
		 */
		private static class Proxy implements IBackgroundSource {
            private IBinder mRemote;
            
            Proxy( IBinder remote ) {
                mRemote = remote;
            }
            
            @Override
            public void activate( IRainpaperServer srv, Bundle options ) throws RemoteException {
                // Both parcels come from the shared pool and are returned in finally, even when
                // transact or readException throws.
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    // The server is written as its binder, which the service turns back into an
                    // IRainpaperServer it can call.
                    request.writeStrongInterface( srv );
                    _Parcel.writeTypedObject( request, options, 0 );
                    mRemote.transact( TRANSACTION_activate, request, reply, 0 );
                    // Rethrows any exception the service wrote into the reply; without this call a
                    // failed remote method would look like it succeeded.
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
            
            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this proxy on passes the original service.
                return mRemote;
            }
            
			@Override public void deactivate() throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( TRANSACTION_deactivate, request, reply, 0 );
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }				
			}
			
			@Override public long getRefreshInterval() throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( TRANSACTION_getRefreshInterval, request, reply, 0 );
                    reply.readException();
                    // The value is read before finally recycles the reply.
                    return reply.readLong();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}
			
			@Override public void handleCustomIntent( Intent intent ) throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    // The Intent uses the same marker encoding, so null may be sent.
                    _Parcel.writeTypedObject( request, intent, 0 );
                    mRemote.transact( TRANSACTION_handleCustomIntent, request, reply, 0 );
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}
			
			@Override public void initializeHistory() throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( TRANSACTION_initializeHistory, request, reply, 0 );
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}
			
			@Override public boolean isAutoRefreshEnabled() throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( TRANSACTION_isAutoRefreshEnabled, request, reply, 0 );
                    reply.readException();
                    // Any non-zero int from the service reads as true.
                    return ( reply.readInt() != 0 );
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}
			
			@Override public boolean isManualRefreshSupported() throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( TRANSACTION_isManualRefreshSupported, request, reply, 0 );
                    reply.readException();
                    return ( reply.readInt() != 0 );
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}

			@Override public boolean isSaveImageSupported() throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( TRANSACTION_isSaveImageSupported, request, reply, 0 );
                    reply.readException();
                    return ( reply.readInt() != 0 );
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}            
			
			@Override public boolean refresh( IRainpaperServer service ) throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    request.writeStrongInterface( service );
                    mRemote.transact( TRANSACTION_refresh, request, reply, 0 );
                    reply.readException();
                    return ( reply.readInt() != 0 );
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}
			
			@Override public void register( int id ) throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    // The id follows the token, which is where the register case in onTransact
                    // reads it.
                    request.writeInt( id );
                    mRemote.transact( TRANSACTION_register, request, reply, 0 );
                    reply.readException();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}
			
			@Override public boolean requiresWifi() throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( TRANSACTION_requiresWifi, request, reply, 0 );
                    reply.readException();
                    return ( reply.readInt() != 0 );
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}
			
            @Override
            public SaveBackgroundResult saveImage( BackgroundMetadata metadata, String filename ) throws RemoteException {
                Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    // Sent as the marker, then the metadata's int, byte and JSON string; the
                    // filename follows as a plain string.
                    _Parcel.writeTypedObject( request, metadata, 0 );
                    request.writeString( filename );
                    mRemote.transact( TRANSACTION_saveImage, request, reply, 0 );
                    reply.readException();
                    // Null when the service wrote the 0 marker for its result.
                    return _Parcel.readTypedObject( reply, SaveBackgroundResult.CREATOR );
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
            
			/**
			 * This method is declared without RemoteException, so a remote failure is caught and
			 * printed here instead of reaching the caller.
			 */
			@Override public void updateOptions( IRainpaperServer service, Bundle options, boolean fromUser ) {
			    Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    request.writeStrongInterface( service );
                    _Parcel.writeTypedObject( request, options, 0 );
                    // fromUser is sent as 1 or 0 after the options.
                    request.writeInt( fromUser ? 1 : 0 );
                    mRemote.transact( TRANSACTION_updateOptions, request, reply, 0 );
                    reply.readException();
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    reply.recycle();
                    request.recycle();
                }
            }
			
			@Override public boolean usesNetwork() throws RemoteException {
				Parcel request = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                
                try {
                    request.writeInterfaceToken( DESCRIPTOR );
                    mRemote.transact( TRANSACTION_usesNetwork, request, reply, 0 );
                    reply.readException();
                    return ( reply.readInt() != 0 );
                } finally {
                    reply.recycle();
                    request.recycle();
                }
			}
		}
	}
	
	/**
	 * Encodes a nullable Parcelable as an int marker, 1 followed by its fields or 0 alone; for
	 * example, a null Bundle becomes a single 0, and the reader then returns null without calling
	 * the creator.
	 */
	public abstract class _Parcel {
        private static <T> T readTypedObject( Parcel parcel, Parcelable.Creator<T> creator ) {
            // Any non-zero marker counts as present.
            if ( parcel.readInt() != 0 ) {
                return creator.createFromParcel( parcel );
            } else {
                return null;
            }
        }
        
        private static void writeTypedObject( Parcel parcel, Parcelable value, int parcelableFlags ) {
            if ( value != null ) {
                parcel.writeInt( 1 );
                // The flags are passed through to writeToParcel, for example
                // PARCELABLE_WRITE_RETURN_VALUE for saveImage's result.
                value.writeToParcel( parcel, parcelableFlags );
            } else {
                parcel.writeInt( 0 );
            }
        }
    }
	
	/**
	 * The server and options come from the caller, and the options may be null.
	 */
	public void activate( IRainpaperServer server, Bundle options ) throws RemoteException;
	public void deactivate() throws RemoteException;
	public long getRefreshInterval() throws RemoteException;
	public void handleCustomIntent( Intent intent ) throws RemoteException;
	public void initializeHistory() throws RemoteException;
	public boolean isAutoRefreshEnabled() throws RemoteException;
	public boolean isManualRefreshSupported() throws RemoteException;
	public boolean isSaveImageSupported() throws RemoteException;	
	public boolean refresh( IRainpaperServer server ) throws RemoteException;
	public void register( int id ) throws RemoteException;
	public boolean requiresWifi() throws RemoteException;
	public SaveBackgroundResult saveImage( BackgroundMetadata metadata, String filename ) throws RemoteException;
	public void updateOptions( IRainpaperServer server, Bundle options, boolean fromUser );
	public boolean usesNetwork() throws RemoteException;
}
