/*
 * Checks RedditSource's refresh against a canned listing from LocalWeb. With NSFW hidden and
 * videos off, it stores the oldest post it hasn't shown yet and posts a notification with the
 * unescaped title. The next refresh moves on to the next post, and saving that image gives a
 * MediaStore URI. After the history is cleared and the options are changed, the video post comes
 * first. Subreddit choices go through RedditDbHelper, and stored results are read through
 * BackgroundStorage.
 */
package org.ralderel.rainpaper.reddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.LocalWeb;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.api.SaveBackgroundResult;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class RedditTest {
    /**
     * Builds one listing entry; the title carries an HTML-escaped "&amp;", so the tests can see
     * whether it is unescaped.
     */
    private static String post(String id, long created, String domain, String url, boolean nsfw) {
        return "{\"kind\":\"t3\",\"data\":{\"id\":\"" + id + "\",\"created_utc\":" + created
                + ",\"url\":\"" + url + "\",\"title\":\"Post &amp; " + id + "\",\"domain\":\"" + domain
                + "\",\"over_18\":" + nsfw + "}}";
    }

    /**
     * Builds the options bundle for setBackgroundSource and updateOptions, with a one-hour
     * interval (3600000 ms), no Wi-Fi condition and notifications on.
     */
    private static Bundle options(boolean hideNsfw, boolean allowVideos) {
        Bundle options = new Bundle();
        options.putBoolean("enabled", true);
        options.putLong("refresh_interval", 3600000L);
        options.putBoolean("hide_nsfw_content", hideNsfw);
        options.putBoolean("refresh_only_on_wifi", false);
        options.putBoolean("notify", true);
        options.putBoolean("allow_videos", allowVideos);
        return options;
    }

    @Test
    public void refreshStoresTheFirstNewSupportedPost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The notification permission is granted so that the refresh can post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        LocalWeb web = LocalWeb.get();
        // Creation times in the listing: clip 1000, nsfw 2000, lake 3000, hill 4000.
        String listing = "{\"data\":{\"children\":["
                + post("lake", 3000, "i.redd.it", "https://i.redd.it/lake.jpg", false) + ","
                + post("clip", 1000, "v.redd.it", "https://v.redd.it/clip", false) + ","
                + post("nsfw", 2000, "i.redd.it", "https://i.redd.it/nsfw.jpg", true) + ","
                + post("hill", 4000, "i.redd.it", "https://i.redd.it/hill.jpg", false) + "]}}";
        // the enabled subreddits: one answers, one is gone
        RedditDbHelper db = new RedditDbHelper(app);
        // SkyPorn is disabled and EarthPorn is served; per the comment above, another enabled
        // subreddit is left with no response.
        db.updateSubredditEnabled("SkyPorn", false);
        db.close();
        web.serve("www.reddit.com/r/EarthPorn/.json", "application/json", listing.getBytes());
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Only the three image posts are served as JPEG images.
        for (String name : new String[] {"lake.jpg", "nsfw.jpg", "hill.jpg"}) {
            web.serve("i.redd.it/" + name, "image/jpeg", jpeg.toByteArray());
        }
        web.serve("v.redd.it/clip", "video/mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});

        BackgroundStorage storage = new BackgroundStorage(app);
        storage.setBackgroundSource(3, options(true, false));
        // Setting the source copies the "notify" option into the "Reddit" shared preferences.
        assertTrue(app.getSharedPreferences("Reddit", Context.MODE_PRIVATE).getBoolean("notify", false));

        // the video is not allowed and the NSFW post is hidden: the oldest other post
        assertTrue(RedditSource.get().refresh(null));
        BackgroundMetadata metadata = storage.getBackgroundMetadata();
        assertEquals(3, metadata.getSourceId());
        // With clip (1000) excluded as a video and nsfw (2000) as NSFW, the candidates are lake
        // (3000) and hill (4000), so lake, the oldest, is chosen.
        assertEquals("lake", metadata.getUserObject().get("post_id").getAsString());
        assertFalse(metadata.isVideo());
        String history = app.getSharedPreferences("Reddit", Context.MODE_PRIVATE).getString("history", "");
        assertTrue(history, history.contains("\"last_image_title\":\"Post \\u0026 lake\""));

        // The refresh's notification is looked up under id 4.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(4);
        // The notification text has the unescaped title.
        assertEquals("Post & lake", notification.extras.getString(Notification.EXTRA_TEXT));
        // The first action opens the Reddit settings, and tapping the notification views the post.
        assertEquals("org.ralderel.rainpaper.ui.action.REDDIT_SETTINGS",
                shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("org.ralderel.rainpaper.action.VIEW_POST",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());

        // the history has shown it: the next one
        assertTrue(RedditSource.get().refresh(null));
        // lake is now in the history, so hill is the only eligible post left.
        assertEquals("hill", storage.getBackgroundMetadata().getUserObject().get("post_id").getAsString());

        SaveBackgroundResult saved = RedditSource.get().saveImage(storage.getBackgroundMetadata(), "hill");
        assertTrue(saved.mSuccess);
        // The saved copy gets a MediaStore content URI.
        assertTrue(saved.mOutputUri.toString().startsWith("content://media/"));

        // NSFW shown and videos allowed: the video comes first
        RedditSource.get().clearHistory();
        // New options: NSFW shown and videos allowed.
        RedditSource.get().updateOptions(null, options(false, true), false);
        assertTrue(RedditSource.get().refresh(null));
        // With the history cleared and nothing excluded, clip, created at 1000, is the oldest of
        // the four posts, so it is chosen.
        assertEquals("clip", storage.getBackgroundMetadata().getUserObject().get("post_id").getAsString());
        // The stored background is marked as a video.
        assertTrue(storage.getBackgroundMetadata().isVideo());
    }
}
