/*
 * Immutable event that carries the URI of a newly set background to EventBus subscribers.
 */
package org.ralderel.rainpaper.events;

import android.net.Uri;

public class SetBackgroundEvent {
    private final Uri mUri;

    public Uri getUri() {
        return mUri;
    }

    public SetBackgroundEvent(Uri uri) {
        mUri = uri;
    }
}
