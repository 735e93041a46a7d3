/*
 * Wraps a source already in this process: connect calls the listener with it at once and returns
 * true, synchronousConnect is always true, and disconnect has nothing to release.
 */
package org.ralderel.rainpaper.api;

public class PrivateBackgroundSourceConnection extends BackgroundSourceConnection {
    private final IBackgroundSource mSource;
    
    public PrivateBackgroundSourceConnection( IBackgroundSource source ) {
        mSource = source;
    }
    
    @Override
    public boolean connect( ConnectionResultListener listener ) {
        listener.onBackgroundSourceConnected( mSource );

        return true;
    }
    
    @Override
    public void disconnect() {
    }
    
    @Override
    public IBackgroundSource getSource() {
        return mSource;
    }

    @Override
    public boolean synchronousConnect() {
        return true;
    }
}
