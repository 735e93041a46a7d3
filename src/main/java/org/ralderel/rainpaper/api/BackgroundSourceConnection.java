/*
 * Common shape for reaching a background source, either in process or through a bound service,
 * asynchronously through a listener or blocking until connected.
 */
package org.ralderel.rainpaper.api;

public abstract class BackgroundSourceConnection {
    public interface ConnectionResultListener {
        void onBackgroundSourceConnected( IBackgroundSource source );
    }
    
    public abstract boolean connect( ConnectionResultListener listener );
    public abstract void disconnect();
    public abstract IBackgroundSource getSource();
    public abstract boolean synchronousConnect();
}
