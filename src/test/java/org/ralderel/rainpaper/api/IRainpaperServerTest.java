/*
 * Checks the AIDL binding of IRainpaperServer both locally and through marshalling. For a local
 * binder asInterface returns the stub itself, and for null it returns null. A binder whose
 * onTransact forwards to the stub forces calls through the proxy's parcels. The Recorder stub
 * keeps the last arguments of each call, so the test can compare what arrives after marshalling,
 * including a null intent and null metadata.
 */
package org.ralderel.rainpaper.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IRainpaperServerTest {
    private static class Recorder extends IRainpaperServer.Stub {
        /**
         * Starts at -1, an id the test never sends, so a stored 501 can only come from the call.
         */
        int mSourceId = -1;
        Intent mIntent;
        BackgroundMetadata mMetadata;
        boolean mClearHistory;

        @Override
        public void onNetworkOptionsChanged(int sourceId) {
            mSourceId = sourceId;
        }

        @Override
        public void storeBackground(Intent intent, BackgroundMetadata metadata, boolean clearHistory) {
            mIntent = intent;
            mMetadata = metadata;
            mClearHistory = clearHistory;
        }
    }

    @Test
    public void callsCrossTheBinderThroughStubAndProxy() throws RemoteException {
        Recorder server = new Recorder();
        assertSame(server, IRainpaperServer.Stub.asInterface(server));
        assertNull(IRainpaperServer.Stub.asInterface(null));

        // A binder of another process: no local interface, so calls are marshalled.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return server.transact(code, data, reply, flags);
            }
        };
        IRainpaperServer proxy = IRainpaperServer.Stub.asInterface(remote);
        assertNotSame(server, proxy);

        proxy.onNetworkOptionsChanged(501);
        assertEquals(501, server.mSourceId);

        JsonObject user = new JsonObject();
        user.addProperty("title", "Lake");
        // The metadata carries id 501, the video flag and a JSON user object. Each part is checked
        // after the round trip to show that it survives parceling.
        proxy.storeBackground(new Intent().setData(Uri.parse("content://x/1")),
                new BackgroundMetadata(501, true, user), true);
        assertEquals(Uri.parse("content://x/1"), server.mIntent.getData());
        assertEquals(501, server.mMetadata.getSourceId());
        assertTrue(server.mMetadata.isVideo());
        assertEquals("Lake", server.mMetadata.getUserObject().get("title").getAsString());
        assertTrue(server.mClearHistory);

        // Nulls and false must arrive as null and false rather than as empty objects, so each
        // parcelable's absence has to survive marshalling.
        proxy.storeBackground(null, null, false);
        assertNull(server.mIntent);
        assertNull(server.mMetadata);
        assertFalse(server.mClearHistory);
    }
}
