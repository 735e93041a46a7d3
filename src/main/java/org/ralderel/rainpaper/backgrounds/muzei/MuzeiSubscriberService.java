package org.ralderel.rainpaper.backgrounds.muzei;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.apps.muzei.api.internal.SourceState;

/**
 * Intent service used to listen for updates from Muzei about source status.
 */
public class MuzeiSubscriberService extends IntentService {

    /**
     * Constructor for instantiating the subscriber service.
     */
    public MuzeiSubscriberService() {
        super(MuzeiSubscriberService.class.getName());
    }

    /**
     * Handles Muzei intents as they arrive.
     * @param intent The received intent.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Intents with no action, and any action other than PUBLISH_UPDATE, are ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "com.google.android.apps.muzei.api.action.PUBLISH_UPDATE":
                handlePublishState(intent);
                break;
        }
    }

    /**
     * Handles the PUBLISH_UPDATE intent.
     * @param intent The received intent.
     */
    private void handlePublishState(final Intent intent) {
        SourceState sourceState = null;
        if (intent.hasExtra("com.google.android.apps.muzei.api.extra.STATE")) {
            final Bundle intentState = intent.getBundleExtra("com.google.android.apps.muzei.api.extra.STATE");
            if (intentState != null) {
                sourceState = SourceState.fromBundle(intentState);
            }
        }

        // Updates without a readable STATE bundle are dropped before the token is looked at.
        if (sourceState == null) {
            return;
        }

        String token = intent.getStringExtra("com.google.android.apps.muzei.api.extra.TOKEN");
        if (!TextUtils.isEmpty(token)) {
            final MuzeiDbHelper dbHelper = new MuzeiDbHelper(this);
            // The component name returned here is discarded; the lookup has no effect on what
            // follows.
            dbHelper.querySourceComponentNameWithToken(token);
        } else {
            Log.w("MuzeiSubscriberService", "Could not identify source with token " + token + " for updating source state");
        }

        // A published state that carries a current artwork has no source to go to while
        // MuzeiSource.get() provides no instance, so the update is dropped.
        if (sourceState.getCurrentArtwork() != null && MuzeiSource.get() == null) {
            Log.w("MuzeiSubscriberService", "No Muzei source instance to update");
        }
    }

}
