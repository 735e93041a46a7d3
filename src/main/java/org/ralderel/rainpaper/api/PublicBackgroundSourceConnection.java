/*
 * Binds to another app's background-source service by action and package, and turns the binder it
 * gets into an IBackgroundSource. connect starts the bind and returns at once; onServiceConnected
 * later stores the source and notifies the listener. synchronousConnect wraps connect with a latch
 * so the caller blocks until that callback. mBound records whether a binding is registered, so
 * disconnect and finalize unbind it only once.
 */
package org.ralderel.rainpaper.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.CountDownLatch;

public class PublicBackgroundSourceConnection extends BackgroundSourceConnection implements ServiceConnection {
    private boolean mBound = false;
    private ConnectionResultListener mConnectionResultListener = null;
    private final Context mContext;
    private final Intent mIntent;
    private IBackgroundSource mSource = null;
    
    /**
     * source is a package name; the intent resolves only to services in that package.
     */
    public PublicBackgroundSourceConnection( Context context, String source ) {
        mContext = context;
        mIntent = new Intent( "org.ralderel.rainpaper.api.BIND_BACKGROUND_SERVICE" );
        mIntent.setPackage( source );
    }
    
    @Override
    public boolean connect( ConnectionResultListener listener ) {
        if ( mBound ) {
            return true;
        }

        mConnectionResultListener = listener;
        // True means only that binding started. The listener fires later from onServiceConnected.
        // From here on the binding is registered, so disconnect unbinds it.
        mBound = mContext.bindService( mIntent, this, Context.BIND_AUTO_CREATE );
        return mBound;
    }
    
    @Override
    public void disconnect() {
        if ( mBound ) {
            mContext.unbindService( this );
            mBound = false;
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        try {
            disconnect();
        } finally {
            super.finalize();
        }
    }
    
    @Override
    public IBackgroundSource getSource() {
        return mSource;
    }
    
    /**
     * Also runs again when the system rebinds after the service restarts, which replaces mSource.
     */
    @Override
    public void onServiceConnected( ComponentName className, IBinder service ) {
        mSource = IBackgroundSource.Stub.asInterface( service );
        mBound = true;
        
        if ( mConnectionResultListener != null ) {
            mConnectionResultListener.onBackgroundSourceConnected( mSource );
        }
    }
    
    @Override
    public void onServiceDisconnected( ComponentName name ) {
        // The binding stays registered, and the system connects it again when the service restarts.
        mSource = null;
    }

    /**
     * Blocks until onServiceConnected runs, and the system delivers that callback on the main
     * thread, so this method must be called from another thread; when already bound it returns
     * true at once, and getSource can still be null until the callback arrives.
     */
    @Override
    public boolean synchronousConnect() {
        if ( mBound ) {
            return true;
        }

        final CountDownLatch latch = new CountDownLatch( 1 );
        ConnectionResultListener handler = new ConnectionResultListener() {
            @Override public void onBackgroundSourceConnected( IBackgroundSource source ) {
                latch.countDown();
            }
        };

        // The latch handler replaces any listener that an earlier connect call stored.
        if ( !connect( handler ) ) {
            return false;
        }
        
        try {
            latch.await();
        } catch ( InterruptedException e ) {
            // An interrupt ends the wait before the source is there.
            Thread.currentThread().interrupt();
            return false;
        }

        return true;
    }
}
