/*
 * Runs start requests one at a time on a private background thread. Each start becomes a message
 * on a handler bound to a looper created in onCreate, and the handler calls onHandleIntent with
 * the intent. Subclasses can override onIntentRequested to decide per request, and call
 * discardIntent to skip one. A skipped request still goes through the same queue, so stopSelf
 * receives its start id in order.
 */
package org.ralderel.rainpaper;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class InterceptableIntentService extends Service {
    private final String mName;
    private volatile ServiceHandler mHandler;
    private volatile Looper mLooper;
    private final boolean mStopSelfWhenFinished;

    public InterceptableIntentService(String name, boolean stopSelfWhenFinished) {
        this.mName = name;
        this.mStopSelfWhenFinished = stopSelfWhenFinished;
    }

    /**
     * Queues a message with no intent. The handler then skips onHandleIntent but still calls
     * stopSelf with this startId when stop-on-finish is set. The intent argument is not read.
     */
    protected final void discardIntent(Intent intent, int startId) {
        Message msg = this.mHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = null;
        this.mHandler.sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("InterceptableIntentService[" + this.mName + "]");
        thread.start();
        this.mLooper = thread.getLooper();
        this.mHandler = new ServiceHandler(this.mLooper);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends the handler thread and drops any messages still queued.
        this.mLooper.quit();
    }

    protected abstract void onHandleIntent(Intent intent);

    protected void onIntentRequested(Intent intent, int startId) {
        Message msg = this.mHandler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        this.mHandler.sendMessage(msg);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        onIntentRequested(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // A service that stops itself is not restarted after being killed.
        return this.mStopSelfWhenFinished ? START_NOT_STICKY : START_STICKY;
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                InterceptableIntentService.this.onHandleIntent(intent);
            }
            // stopSelf(startId) stops the service only when startId is the most recent start, so
            // requests still queued behind this one keep it running.
            if (InterceptableIntentService.this.mStopSelfWhenFinished) {
                InterceptableIntentService.this.stopSelf(msg.arg1);
            }
        }
    }
}
