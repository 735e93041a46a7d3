/*
 * Serves canned responses from LocalWeb and checks two things. First, ImgurScraper turns an imgur
 * page into the direct image URL, even when the img address has no scheme or its size attributes
 * are not pixel counts. Second, a Reddit post linking to a Flickr page is resolved through
 * noembed, which is sent the encoded page URL. The photo's URL then ends up in the stored
 * background metadata under "image_url".
 */
package org.ralderel.rainpaper.reddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.LocalWeb;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.imgur.ImgurScraper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class RedditLinksTest {
    @Test
    public void pagesAndEmbedsResolveToTheirImages() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The shared LocalWeb answers each served host and path with the given content type and
        // body, and records the query strings it receives.
        LocalWeb web = LocalWeb.get();
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 64x48 JPEG, so that code which decodes or measures the image has valid data.
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        web.serve("i.imgur.com/big.jpg", "image/jpeg", jpeg.toByteArray());
        web.serve("live.staticflickr.com/1/photo.jpg", "image/jpeg", jpeg.toByteArray());

        // an imgur page whose image address has no scheme
        web.serve("imgur.com/abc", "text/html",
                "<html><body><img src=\"//i.imgur.com/big.jpg\"></body></html>".getBytes());
        // The scheme-less src "//i.imgur.com/big.jpg" is resolved to https.
        assertEquals(new URL("https://i.imgur.com/big.jpg"),
                ImgurScraper.getDirectImageURL(new URL("https://imgur.com/abc")));
        // a size that is no pixel count: the image is measured
        web.serve("imgur.com/pct", "text/html",
                "<html><body><img src=\"//i.imgur.com/big.jpg\" width=\"100%\" height=\"auto\"></body></html>".getBytes());
        assertEquals(new URL("https://i.imgur.com/big.jpg"),
                ImgurScraper.getDirectImageURL(new URL("https://imgur.com/pct")));

        // a page that noembed turns into its photo
        String page = "https://www.flickr.com/photos/a/1?x=1&y=2";
        // The listing holds one post, which links to the Flickr page rather than to an image.
        web.serve("www.reddit.com/r/EarthPorn/.json", "application/json", ("{\"data\":{\"children\":[{\"kind\":\"t3\","
                + "\"data\":{\"id\":\"f1\",\"created_utc\":1,\"url\":\"" + page + "\",\"title\":\"Photo\","
                + "\"domain\":\"flickr.com\",\"over_18\":false}}]}}").getBytes());
        web.serve("noembed.com/embed", "application/json",
                "{\"type\":\"photo\",\"media_url\":\"https://live.staticflickr.com/1/photo.jpg\"}".getBytes());
        // The other subreddits are disabled so that the refresh reads only the EarthPorn listing
        // that is served.
        RedditDbHelper db = new RedditDbHelper(app);
        db.updateSubredditEnabled("CityPorn", false);
        db.updateSubredditEnabled("SkyPorn", false);
        db.close();

        // refresh returns true once a background has been stored.
        assertTrue(RedditSource.get().refresh(null));
        // Queries are keyed by "/host/path", and the value is the raw query string.
        String query = web.mQueries.get("/noembed.com/embed");
        // The query is "url=" followed by the encoded page; decoding gives back the page with its
        // "&" intact, so the parameter was encoded rather than split.
        assertEquals(page, URLDecoder.decode(query.substring("url=".length()), "UTF-8"));
        // The media_url that noembed returned is what the metadata records as the image URL.
        assertEquals("https://live.staticflickr.com/1/photo.jpg", new BackgroundStorage(app)
                .getBackgroundMetadata().getUserObject().get("image_url").getAsString());
    }
}
