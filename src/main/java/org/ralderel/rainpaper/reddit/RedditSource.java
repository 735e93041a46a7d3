/*
 * Supplies wallpapers from Reddit posts to the background server through the IBackgroundSource
 * Binder stub. refresh picks a random subreddit from RedditDbHelper, and fetchFromSubreddit
 * downloads that subreddit's listing, turns its link posts into URLMetadata sorted oldest first,
 * and continues after the post last recorded for that subreddit. Each candidate is resolved to a
 * direct media URL through known hosts, ImgurScraper, the gfycat API or noembed, checked with a
 * HEAD request for a supported MIME type, and handed to BackgroundStorage. Per-subreddit history
 * and the last post are kept as Gson JSON under "history" in the "Reddit" shared preferences, and
 * the methods that write it synchronize on the single instance. register has to run first, because
 * it sets the User-Agent, the notification builder and the minimum noembed image size that later
 * calls use.
 */
package org.ralderel.rainpaper.reddit;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.RainpaperApplication;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.api.IBackgroundSource;
import org.ralderel.rainpaper.api.IRainpaperServer;
import org.ralderel.rainpaper.api.SaveBackgroundResult;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.backgrounds.RefreshService;
import org.ralderel.rainpaper.imgur.ImgurScraper;
import org.ralderel.rainpaper.ui.SettingsActivity;
import org.ralderel.rainpaper.utils.TimeUtils;

/**
 * A single instance is created by initialize and returned by get, and the server reaches it
 * through the overridden IBackgroundSource methods.
 */
public class RedditSource extends IBackgroundSource.Stub {
    private static final String TAG = "RedditSource";
    /**
     * matches() has to cover the whole lowercased domain, so any number of dash or word labels may
     * precede the base name, e.g. "farm5.staticflickr.com".
     */
    private static final Pattern FLICKR_STATIC_PATTERN =
            Pattern.compile("([\\w-]+\\.)*staticflickr.com", Pattern.CASE_INSENSITIVE);
    /**
     * Accepts the bare imgur host and any subdomain of it, e.g. "m.imgur.com", again as a
     * whole-string match.
     */
    private static final Pattern IMGUR_DOMAIN_PATTERN =
            Pattern.compile("([\\w-]+\\.)*imgur.com", Pattern.CASE_INSENSITIVE);
    /**
     * With matches() and no subdomain group, only the bare host itself qualifies, so a subdomain
     * of it falls through to the noembed lookup.
     */
    private static final Pattern GFYCAT_DOMAIN_PATTERN =
            Pattern.compile("gfycat.com", Pattern.CASE_INSENSITIVE);
    /**
     * Preference order for getGfycatMp4Url: the first key present in the gfyItem whose value
     * parses as a URL is returned.
     */
    private static final String[] GFYCAT_FORMATS = new String[] {"webmUrl", "max5mbGif", "max2mbGif", "mobileUrl", "gifUrl", "mp4Url"};
    /**
     * Still-image types accepted after the HEAD request in getFirstValidUrl.
     */
    private static final String[] SUPPORTED_IMAGE_MIME_TYPES = new String[] {
            "image/bmp",
            "image/jpeg",
            "image/png",
            "image/webp"
    };
    private static final String[] SUPPORTED_VIDEO_MIME_TYPES = new String[] {
            "video/webm",
            "video/mp4"
    };
    /**
     * Union of both lists, used by isMimeTypeSupported, while isMimeTypeVideo consults only the
     * video list.
     */
    private static final String[] SUPPORTED_MIME_TYPES = ArrayUtils.addAll(SUPPORTED_IMAGE_MIME_TYPES, SUPPORTED_VIDEO_MIME_TYPES);

    /**
     * Hosts whose post URL is already the media file, compared by exact equality against the
     * lowercased post domain.
     */
    private static final String[] DIRECT_IMAGE_URL_DOMAIN = new String[] {
            "i.reddituploads.com",
            "i.rddt.co",
            "i.redd.it",
            "i.imgur.com",
            "static.flickr.com"
    };

    /**
     * The post URL of this host is used directly, but only when videos are allowed.
     */
    private static final String[] DIRECT_VIDEO_URL_DOMAIN = new String[] {
            "v.redd.it"
    };

    /**
     * Carried by the notification's content intent through RefreshService and handled in
     * handleCustomIntent.
     */
    private static final String ACTION_VIEW_POST = "org.ralderel.rainpaper.action.VIEW_POST";

    /**
     * Set by initialize, so get returns null before the first initialize call.
     */
    private static RedditSource sInstance;

    private final RainpaperApplication mContext;
    private final Random mRandom = new Random();
    /**
     * Created in register, and showNotification only changes its text and timestamp before
     * building, so it is null until register runs.
     */
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Built from the package info in register and sent with every subreddit listing request.
     */
    private String mUserAgent;
    /**
     * Minimum width and height a noembed result must report. It stays 0 until register sets a
     * quarter of the longer screen side, so until then no noembed result is rejected for size.
     */
    private int mMinNoEmbedImageExtent = 0;

    /**
     * One candidate post. Instances are stored inside History, so the SerializedName keys define
     * the stored JSON, and changing them would make existing history unreadable to Gson.
     */
    private static class URLMetadata {
        @SerializedName("id")
        String mId;

        @SerializedName("post_time")
        Date mPostTime;

        @SerializedName("post_url")
        String mPostUrl;

        @SerializedName("url")
        URL mUrl;

        @SerializedName("title")
        String mTitle;

        @SerializedName("domain")
        String mDomain;

        @SerializedName("direct_image_url")
        URL mDirectUrl;

        @SerializedName("is_video")
        boolean mIsVideo;
    }

    /**
     * Persisted state, written as JSON under "history" and read back by getHistory.
     */
    private static class History {
        @SerializedName("last_image_title")
        String mLastPostTitle;

        @SerializedName("last_image_post_url")
        String mLastPostUrl;

        /**
         * Wall-clock milliseconds, set when a History is created and after each successful
         * download.
         */
        @SerializedName("last_fetch_time")
        long mLastFetchTime;

        /**
         * Keyed by subreddit name; each list holds the posts in the order they were picked, so the
         * last element is the most recent pick.
         */
        @SerializedName("recently_visited")
        Map<String, List<URLMetadata>> mRecentlyVisited;

        /**
         * Defaults used for a new install, for missing or unreadable stored JSON, and by
         * clearHistory.
         */
        History() {
            mLastPostTitle = "No image";
            mLastPostUrl = "";
            mLastFetchTime = System.currentTimeMillis();
            mRecentlyVisited = new HashedMap<>(8);
        }
    }

    /**
     * Private so that only initialize can create the instance.
     */
    private RedditSource(RainpaperApplication context) {
        mContext = context;
    }

    @Override
    public void activate(IRainpaperServer server, Bundle options) {
        // Null options leave the stored preferences untouched; otherwise they are stored with
        // invalidate set, which may trigger a reschedule.
        if (options != null) {
            updateOptions(server, options, true);
        }
    }

    public synchronized void clearHistory() {
        // Reset history data
        SharedPreferences prefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);
        // Storing a fresh History drops every subreddit's visited list, so the next fetch for each
        // subreddit starts again from the oldest post in its listing.
        prefs.edit().putString("history", new Gson().toJson(new History())).apply();
    }

    @Override
    public void deactivate() {

    }

    /**
     * Fetches a new image from Reddit.
     *
     * @param subreddit The subreddit to fetch the image from.
     * @return true if successful, false otherwise
     */

    private synchronized boolean fetchFromSubreddit(Subreddit subreddit, boolean hideNSFW, boolean allowVideos) {
        // Returns true only when BackgroundStorage stores the chosen media. Failures while
        // fetching or parsing the listing return before history is touched. Once a post is chosen,
        // the history is saved even if its download fails.
        List<URLMetadata> redditImages;
        URLMetadata redditImage;
        boolean success = false;

        Log.i(TAG, "Fetching image from Reddit... (subreddit: /r/" + subreddit.mName + ")");

        try {
            // Any network or JSON exception from this step or from the parsing below is caught by
            // the handler after it and turns into a false result.
            JsonObject obj = getSubredditData(subreddit.mName);

            // The prefix is later joined with "/comments/" and the post id to form each post's
            // page URL.
            redditImages = getImageUrlsFromSubreddit(obj, !hideNSFW, "https://www.reddit.com/r/" + subreddit.mName);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        }

        History history = getHistory(mContext);

        // The stored JSON can carry a null map, and the get and put calls below need a real one.
        if (history.mRecentlyVisited == null)
            history.mRecentlyVisited = new HashedMap<>(8);

        List<URLMetadata> subredditHistory = history.mRecentlyVisited.get(subreddit.mName);

        // First visit to this subreddit: start at index 0, the oldest post because the list is
        // sorted ascending, with no wraparound and up to 26 attempts.
        if (subredditHistory == null || subredditHistory.isEmpty()) {
            subredditHistory = new ArrayList<>(25);
            history.mRecentlyVisited.put(subreddit.mName, subredditHistory);

            redditImage = getFirstValidUrl(redditImages, 0, false, 25, allowVideos);
        }
        else {
            // The newest pick for this subreddit marks where the previous fetch stopped.
            URLMetadata lastVisited = subredditHistory.get(subredditHistory.size() - 1);
            redditImage = null;
            // True when the last visited post is the newest one in the current listing.
            boolean startedAtTop = false;

            // Find the last visited image so that images are not repeated.
            for (int i = 0; i < redditImages.size(); i++) {
                // If the last visited post has dropped out of the listing, nothing matches and the
                // fallback below restarts from the oldest post.
                if (redditImages.get(i).mId.equals(lastVisited.mId)) {
                    // Example with 25 posts: last visited at index 24 restarts at 0, and last
                    // visited at index 10 continues at 11.
                    startedAtTop = (i == redditImages.size() - 1);

                    // If it's at the end of the list, we need to wrap around.
                    redditImage = getFirstValidUrl(redditImages, startedAtTop ? 0 : i + 1, true,
                            50, allowVideos);
                    // A null result keeps the scan going, and if no match yields a post, the
                    // fallback below runs.
                    if (redditImage != null)
                        break;
                }
            }

            // Fall back to the start of the list
            if (redditImage == null)
                redditImage = getFirstValidUrl(redditImages, 0, false, 25, allowVideos);
        }

        // Returning here skips the save at the end, so a list created above for a first-visited
        // subreddit is not persisted.
        if (redditImage == null) {
            Log.i(TAG, "Could not find image to fetch");
            return false;
        }
        else {
            // Added before the download result is known, so a post whose download fails is still
            // treated as visited next time.
            subredditHistory.add(redditImage);

            // saveImage later reads these same two keys back from the background's user object.
            JsonObject userObject = new JsonObject();
            userObject.addProperty("image_url", redditImage.mDirectUrl.toString());
            userObject.addProperty("post_id", redditImage.mId);
            // The post's video flag, set by getFirstValidUrl from the probed MIME type, decides
            // which storage call runs below.
            BackgroundMetadata metadata = new BackgroundMetadata(3, redditImage.mIsVideo, userObject);

            boolean result;

            // Download the background
            if (redditImage.mIsVideo) {
                // Both storage calls receive the resolved direct URL, never the post page URL.
                result = new BackgroundStorage(mContext).downloadAndStoreVideo(redditImage.mDirectUrl, metadata);
            } else {
                result = new BackgroundStorage(mContext).downloadAndStoreImage(redditImage.mDirectUrl, metadata);
            }

            SharedPreferences rawPrefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);

            // The title, post URL and fetch time change only on success, so the view-post action
            // always points to the last post that was actually stored.
            if (result) {
                history.mLastPostTitle = redditImage.mTitle;
                history.mLastPostUrl = redditImage.mPostUrl;
                history.mLastFetchTime = System.currentTimeMillis();

                // The "notify" preference defaults to false, and showNotification additionally
                // needs the POST_NOTIFICATIONS grant.
                if (rawPrefs.getBoolean("notify", false))
                    showNotification(mContext, redditImage.mTitle);
            }

            success = result;
        }

        // Only hold the last 128 images for each subreddit in the history
        if (subredditHistory.size() > 128)
            subredditHistory.subList(0, subredditHistory.size() - 128).clear();

        // Save new history as a JSON string
        SharedPreferences rawPrefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);
        // Saves the whole History, including the lists of every other subreddit read earlier in
        // this call.
        rawPrefs.edit().putString("history", new Gson().toJson(history)).apply();

        return success;
    }

    /**
     * Returns null until initialize has been called.
     */
    public static RedditSource get() {
        return sInstance;
    }

    /**
     * Walks items from startAt, resolves each to a direct media URL and probes its MIME type. The
     * first acceptable item is returned with mDirectUrl and mIsVideo filled in place. Each
     * rejected or throwing item counts as one failure, and the walk stops once failures exceed
     * maxTries or the list ends.
     */
    private URLMetadata getFirstValidUrl(List<URLMetadata> items, int startAt, boolean wraparound, int maxTries, boolean allowVideos) {
        URLMetadata validUrl = null;

        int failures = 0;

        for (int i = startAt; i < items.size(); i++) {
            URLMetadata metadata = items.get(i);

            try {
                // Set for hosts that only serve videos or need resolving to a direct URL
                boolean ok = false;

                // For known direct hosts and staticflickr subdomains, the post URL itself is the
                // media URL, and the item is checked whether or not videos are allowed.
                if (isDirectImageUrlDomain(metadata.mDomain) || FLICKR_STATIC_PATTERN.matcher(metadata.mDomain).matches()) {
                    metadata.mDirectUrl = metadata.mUrl;
                } else if (isDirectVideoUrlDomain(metadata.mDomain)) {
                    ok = true;

                    // With videos off, mDirectUrl stays unset for a freshly parsed item and the
                    // item is counted as a failure below.
                    if (allowVideos) metadata.mDirectUrl = metadata.mUrl;
                } else if (IMGUR_DOMAIN_PATTERN.matcher(metadata.mDomain).matches()) {
                    ok = true;

                    // The scraper turns an imgur page URL into a media URL, and anything it throws
                    // lands in the catch below.
                    if (allowVideos) metadata.mDirectUrl = ImgurScraper.getDirectImageURL(metadata.mUrl);
                } else if (GFYCAT_DOMAIN_PATTERN.matcher(metadata.mDomain).matches()) {
                    ok = true;

                    // The last path segment is taken as the gfycat id, e.g. a path "/SomeName"
                    // gives "SomeName".
                    if (allowVideos) metadata.mDirectUrl = getGfycatMp4Url(FilenameUtils.getName(metadata.mUrl.getPath()));
                }

                // A plain direct-image host (ok == false) is checked on every pass. Video, imgur
                // and gfycat hosts are only resolved and checked when allowVideos is true;
                // otherwise they fall through as failures.
                if (!ok || allowVideos) {
                    // Hosts not listed above, and imgur or gfycat lookups that returned null, fall
                    // back to noembed using the post URL.
                    if (metadata.mDirectUrl == null && metadata.mUrl != null) {
                        String url = metadata.mUrl.toString();
                        // For flic.kr short links, ".json" is appended to the URL before it is
                        // passed to noembed.
                        if (metadata.mDomain.equals("flic.kr"))
                            url = url + ".json";

                        metadata.mDirectUrl = getMediaUrlFromNoEmbed(url, allowVideos);
                    }

                    if (metadata.mDirectUrl != null) {
                        // A null MIME type from a failed HEAD request counts as supported and not
                        // video, so such an item is accepted as an image.
                        String mimeType = requestMimeType(metadata.mDirectUrl);

                        if (isMimeTypeSupported(mimeType)) {
                            boolean isVideo = isMimeTypeVideo(mimeType);

                            // Recorded so that fetchFromSubreddit can choose between the image and
                            // video storage calls.
                            metadata.mIsVideo = isVideo;

                            // Videos are accepted only when allowVideos is set, so with videos
                            // disabled a video MIME type is skipped.
                            if (!isVideo || allowVideos) {
                                validUrl = metadata;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // try the next item
            }

            // Reached for every item that was not accepted, including those whose resolution or
            // probing threw.
            failures++;

            // Example with maxTries 25: the 26th failure breaks the loop, so at most 26 items are
            // probed.
            if (failures > maxTries)
                break;
            if (i + 1 > items.size() && wraparound)
                i = 0;
        }

        // Null when no item in range passed, and the callers treat that as nothing to fetch.
        return validUrl;
    }

    /**
     * Asks the gfycat API for the named item and returns the first usable URL in GFYCAT_FORMATS
     * order. It returns null on a connection failure or a missing gfyItem, or when no listed
     * format parses as a URL.
     */
    private URL getGfycatMp4Url(String name) {
        URL url;
        URL mediaURL = null;

        try {
            url = new URL("https://api.gfycat.com/v1/gfycats/" + name);
        } catch (MalformedURLException e) {
            Log.e(TAG, "could not form gfycat direct url request", e);
            return null;
        }

        InputStream is = null;
        JsonObject root;

        try {
            URLConnection conn = url.openConnection();
            // Sends a browser-style User-Agent rather than the one built in register.
            conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.82 Safari/537.36");
            conn.setDoInput(true);

            is = conn.getInputStream();

            // Parsing failures other than IOException are not caught here and propagate to
            // getFirstValidUrl's catch, where they count as a failure.
            root = JsonParser.parseReader(new InputStreamReader(is)).getAsJsonObject();
        } catch (IOException e) {
            Log.e(TAG, "could not request direct image url from gfycat", e);
            return null;
        } finally {
            // The stream is closed whether parsing succeeded or threw, and close errors are
            // ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    //do nothing
                }
            }
        }

        if (root == null)
            return null;

        // The format URLs sit inside the "gfyItem" object, not at the root.
        JsonElement gfyItemElement = root.get("gfyItem");

        if (gfyItemElement == null)
            return null;

        JsonObject gfyItem = gfyItemElement.getAsJsonObject();

        if (gfyItem == null)
            return null;

        // Example: without "webmUrl" but with "max5mbGif", the 5 MB gif URL is returned.
        for (String mediaName : GFYCAT_FORMATS) {
            JsonElement media = gfyItem.get(mediaName);

            if (media == null)
                continue;

            try {
                // The first format that parses wins, while a malformed one is logged and the next
                // format is tried.
                mediaURL = new URL(media.getAsString());
                break;
            }
            catch (MalformedURLException e) {
                Log.e(TAG, "could not parse direct URL returned by gfycat", e);
            }
        }

        return mediaURL;
    }

    /**
     * Parses the stored JSON and falls back to a fresh History when the key is missing or the JSON
     * is malformed, so callers always get a non-null object.
     */
    private synchronized History getHistory(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Reddit", Context.MODE_PRIVATE);

        History history = null;

        try {
            // Gson maps the stored keys through the SerializedName annotations on History and
            // URLMetadata.
            history = new Gson().fromJson(prefs.getString("history", ""), History.class);
        }
        catch (JsonSyntaxException e) {
            // The malformed value is left in storage until the next save replaces it.
            Log.w(TAG, e.toString());
        }

        if (history == null) {
            history = new History();
        }

        return history;
    }

    /**
     * Takes the listing's "data" object, keeps link entries ("t3") that have a url and pass the
     * NSFW filter, and returns them sorted by creation time, oldest first.
     */
    private List<URLMetadata> getImageUrlsFromSubreddit(JsonObject root, boolean allowNSFW, String prefixURL) {
        List<URLMetadata> out = new ArrayList<>(25);

        JsonArray entries = root.get("children").getAsJsonArray();

        for (JsonElement o : entries) {
            JsonObject entryParent = o.getAsJsonObject();

            String kind = entryParent.get("kind").getAsString();

            /* only want links */
            if (!kind.equals("t3")) continue;

            JsonObject entry = entryParent.getAsJsonObject("data");

            // Entries without a url are skipped before any other field is read.
            if (!entry.has("url"))
                continue;
            // The over_18 flag is read only when NSFW posts are hidden.
            if (!allowNSFW && entry.get("over_18").getAsBoolean())
                continue;

            URLMetadata item = new URLMetadata();

            item.mId = entry.get("id").getAsString();

            // created_utc is in seconds, so it is multiplied by 1000 for Date, e.g. 1500 s gives
            // 1,500,000 ms.
            item.mPostTime = new Date(entry.get("created_utc").getAsLong() * 1000L);
            item.mPostUrl = prefixURL + "/comments/" + entry.get("id").getAsString();

            try {
                // The listing HTML-escapes URLs, e.g. "&amp;" becomes "&" before parsing, and a
                // malformed URL drops only this entry.
                item.mUrl = new URL(StringEscapeUtils.unescapeHtml4(entry.get("url").getAsString()));
            } catch (MalformedURLException e) {
                Log.w(TAG, e.toString());
                continue;
            }

            item.mTitle = StringEscapeUtils.unescapeHtml4(entry.get("title").getAsString());
            // Lowercased so that the exact comparisons and patterns in getFirstValidUrl match
            // regardless of case.
            item.mDomain = entry.get("domain").getAsString().toLowerCase();

            out.add(item);
        }

        /* sort by post time */
        Collections.sort(out, (lhs, rhs) -> {
            // compare by created_utc
            if (lhs.mPostTime.equals(rhs.mPostTime)) {
                return 0;
            }

            // Ascending order puts the oldest post at index 0, and equal times compare as 0, so
            // the stable sort keeps their listing order.
            return lhs.mPostTime.getTime() < rhs.mPostTime.getTime() ? -1 : 1;
        });

        return out;
    }

    /**
     * Asks noembed for the oEmbed data of a page URL and returns its media_url. The result type
     * must be "photo", or "video" when allowed, and any reported width or height must reach
     * mMinNoEmbedImageExtent. Every failure returns null.
     */
    private URL getMediaUrlFromNoEmbed(String url, boolean allowVideo) {
        URL out = null;

        URL request;

        try {
            // The page URL is percent-encoded so that its own slashes and query characters stay
            // inside the single url parameter.
            request = new URL("https://noembed.com/embed?url=" + URLEncoder.encode(url, "UTF-8"));

            HttpURLConnection urlConnection = (HttpURLConnection) request.openConnection();

            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.82 Safari/537.36");
            urlConnection.connect();

            try (InputStreamReader rd = new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(rd).getAsJsonObject();

                JsonElement mediaType = root.get("type");

                if (mediaType == null)
                    return null;
                if (!isSupportedNoembedType(mediaType.getAsString(), allowVideo))
                    return null;

                JsonElement mediaUrl = root.get("media_url");

                if (mediaUrl == null)
                    return null;

                // A missing width or height skips that size check instead of rejecting the result.
                JsonElement imgWidth = root.get("width");

                if (imgWidth != null) {
                    // We don't want low-res images as background

                    if (imgWidth.getAsInt() < mMinNoEmbedImageExtent) {
                        // Example: on a 1080 by 2400 screen the minimum is 600, so a
                        // 500-pixel-wide result is rejected.
                        return null;
                    }
                }

                JsonElement imgHeight = root.get("height");

                if (imgHeight != null) {
                    // We don't want low-res images as background

                    if (imgHeight.getAsInt() < mMinNoEmbedImageExtent) {
                        // The height check uses the same minimum as the width check.
                        return null;
                    }
                }

                try {
                    out = new URL(mediaUrl.getAsString());
                } catch (MalformedURLException e) {
                    Log.e(TAG, "invalid URL given by noembed", e);
                    return null;
                }
            } catch (IOException e) {
                Log.e(TAG, "couldn't parse JSON from noembed", e);
                return null;
            } finally {
                // The connection is also disconnected after the early null returns inside this
                // block.
                urlConnection.disconnect();
            }
        } catch (MalformedURLException e) {
            // MalformedURLException extends IOException, so it has to be caught before the general
            // IOException handler.
            Log.e(TAG, "invalid URL given by reddit", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "couldn't connect to noembed", e);
            return null;
        }

        return out;
    }

    /**
     * Fetches the subreddit's default listing limited to 25 posts and returns its "data" object,
     * which holds the "children" array.
     */
    private JsonObject getSubredditData(String name) throws IOException {
        URL url = new URL("https://www.reddit.com/r/" + name + "/.json?limit=25");
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

        // The User-Agent set in register, which stays null if register has not run.
        urlConnection.setRequestProperty("User-Agent", mUserAgent);
        urlConnection.connect();

        // The status message itself is discarded.
        urlConnection.getResponseMessage();

        JsonObject root;

        // An HTTP error status makes getInputStream throw IOException, which fetchFromSubreddit
        // turns into a false result.
        try (InputStreamReader rd = new InputStreamReader(urlConnection.getInputStream(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(rd).getAsJsonObject();
        }
        finally {
            urlConnection.disconnect();
        }

        return root.get("data").getAsJsonObject();
    }

    /**
     * The PendingIntent starts RefreshService with ACTION_VIEW_POST, which the service passes on
     * to handleCustomIntent.
     */
    private PendingIntent getViewPostIntent(Context context) {
        Intent viewPostIntent = new Intent(ACTION_VIEW_POST);
        viewPostIntent.setComponent(new ComponentName(context, RefreshService.class));

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        // FLAG_IMMUTABLE exists from API 23, so it is added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;

        return PendingIntent.getService(context, 0, viewPostIntent, flags);
    }

    /**
     * Not synchronized: the first call creates the instance, and later calls return it and ignore
     * their context argument.
     */
    public static RedditSource initialize(RainpaperApplication context) {
        if (sInstance != null) {
            return sInstance;
        }
        else {
            sInstance = new RedditSource(context);
            return sInstance;
        }
    }

    /**
     * Exact host equality, e.g. "i.redd.it" matches but "preview.redd.it" does not.
     */
    private static boolean isDirectImageUrlDomain(String url) {
        for (String domain : DIRECT_IMAGE_URL_DOMAIN) {
            if (domain.equals(url))
                return true;
        }

        return false;
    }

    private static boolean isDirectVideoUrlDomain(String url) {
        for (String domain : DIRECT_VIDEO_URL_DOMAIN) {
            if (domain.equals(url))
                return true;
        }

        return false;
    }

    /**
     * A null or empty type counts as supported, and other types compare case-insensitively, e.g.
     * "IMAGE/JPEG" passes and "image/gif" fails.
     */
    private boolean isMimeTypeSupported(String mime) {
        if (TextUtils.isEmpty(mime))
            return true;

        for (String supportedType : SUPPORTED_MIME_TYPES) {
            if (mime.equalsIgnoreCase(supportedType))
                return true;
        }

        return false;
    }

    private boolean isMimeTypeVideo(String mime) {
        for (String supportedType : SUPPORTED_VIDEO_MIME_TYPES) {
            // Calling equalsIgnoreCase on the constant makes a null mime return false instead of
            // throwing.
            if (supportedType.equalsIgnoreCase(mime))
                return true;
        }

        return false;
    }

    /**
     * Case-sensitive match on the oEmbed type: "photo" always passes and "video" passes only when
     * videos are allowed.
     */
    private boolean isSupportedNoembedType(String type, boolean allowVideo) {
        if (TextUtils.isEmpty(type))
            return false;

        return type.equals("photo") || (allowVideo && type.equals("video"));
    }

    /**
     * A HEAD request fetches only the headers. Parameters after ';' are stripped, e.g.
     * "image/jpeg; charset=binary" becomes "image/jpeg", and an IOException yields null.
     */
    private String requestMimeType(URL url) {
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.82 Safari/537.36");
            connection.connect();

            String contentTypeHeader = connection.getContentType();

            return contentTypeHeader.split(";")[0].trim();
        } catch (IOException e) {
            Log.e(TAG, "couldn't request mime type", e);
        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return null;
    }

    private void showNotification(Context context, String title) {
        // Without the POST_NOTIFICATIONS grant, nothing is shown and no error is raised.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Reuses the builder from register, so register must have run before the first successful
        // fetch with notifications on.
        Notification notification = mNotificationBuilder
                .setContentText(title)
                .setWhen(System.currentTimeMillis())
                .build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new notification replace the previous one.
        manager.notify(4, notification);
    }

    @Override
    public long getRefreshInterval() {
        SharedPreferences prefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);
        // Defaults to 15 minutes in milliseconds when the server has never stored an interval.
        return prefs.getLong("refresh_interval", TimeUtils.minutesToMilliseconds(15));
    }

    @Override
    public void handleCustomIntent(Intent intent) {
        // Only ACTION_VIEW_POST is handled, and intents without an action are ignored.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_VIEW_POST)) {
                Intent openPostIntent = new Intent(Intent.ACTION_VIEW);
                openPostIntent.setData(Uri.parse(getHistory(mContext).mLastPostUrl));
                // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK.
                openPostIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    mContext.startActivity(openPostIntent);
                }
                catch (ActivityNotFoundException e) {
                    Log.e(TAG, "could not launch view post intent", e);
                }
            }
        }
    }

    @Override
    public synchronized void initializeHistory() {
        SharedPreferences prefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);

        // getHistory returns defaults when the key is absent, so this stores a fresh History only
        // on first use and never overwrites existing history.
        if (!prefs.contains("history"))
            prefs.edit().putString("history", new Gson().toJson(getHistory(mContext))).apply();
    }

    @Override
    public boolean isAutoRefreshEnabled() {
        SharedPreferences prefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);
        // Auto refresh is on unless the stored option says otherwise.
        return prefs.getBoolean("enabled", true);
    }

    @Override
    public boolean isManualRefreshSupported() {
        return true;
    }

    @Override
    public boolean isSaveImageSupported() {
        return true;
    }

    /**
     * Rewrites stored history from two older key layouts into the current SerializedName layout.
     * Any missing required key throws JSONException before the write, so stored data is left
     * unchanged.
     */
    public synchronized void migrateHistoryToExplicitNames(int oldVersionCode) throws JSONException {
        SharedPreferences prefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);

        String rawHistory = prefs.getString("history", "");

        // A missing or empty stored value means there is nothing to migrate.
        if (TextUtils.isEmpty(rawHistory))
            return;

        JSONObject jsonObject = new JSONObject(rawHistory);
        History history = new History();

        // The full-field-name layout is used only when the old version code is 188 or lower and
        // the long title key exists. Any other case reads single-letter keys, e.g. version 200
        // always uses the short layout.
        final boolean shortHistory = !(oldVersionCode <= 188 && jsonObject.has("mLastImageTitle"));

        String lastImageTitle;
        String lastImagePostURL;
        String lastFetchTime;
        String recentlyVisited;

        if (shortHistory) {
            lastImageTitle = "a";
            lastImagePostURL = "b";
            lastFetchTime = "c";
            recentlyVisited = "d";
        }
        else {
            lastImageTitle = "mLastImageTitle";
            lastImagePostURL = "mLastImagePostURL";
            lastFetchTime = "mLastFetchTime";
            recentlyVisited = "mRecentlyVisited";
        }

        // getString and getLong throw when the key is absent, which aborts the migration.
        history.mLastPostTitle = jsonObject.getString(lastImageTitle);
        history.mLastPostUrl = jsonObject.getString(lastImagePostURL);
        history.mLastFetchTime = jsonObject.getLong(lastFetchTime);

        // An object mapping each subreddit name to an array of visited links.
        JSONObject recentlyVisitedJSON = jsonObject.getJSONObject(recentlyVisited);

        Iterator<String> recentlyVisitedKeys = recentlyVisitedJSON.keys();

        while (recentlyVisitedKeys.hasNext()) {
            String subreddit = recentlyVisitedKeys.next();

            JSONArray links = recentlyVisitedJSON.getJSONArray(subreddit);

            // Only an initial capacity, since the list grows to the number of stored links.
            List<URLMetadata> newLinks = new ArrayList<>(8);

            for (int i = 0; i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                URLMetadata metadata = new URLMetadata();
                String domainKey;

                if (shortHistory) {
                    metadata.mId = link.getString("a");

                    try {
                        // DateFormat.getInstance parses the default locale's short date-time
                        // format, and a mismatch leaves mPostTime null with a warning.
                        metadata.mPostTime = DateFormat.getInstance().parse(link.getString("b"));
                    } catch (ParseException e) {
                        Log.w(TAG, e.getMessage(), e);
                    }

                    metadata.mPostUrl = link.getString("c");

                    try {
                        metadata.mUrl = new URL(link.getString("d"));
                    } catch (MalformedURLException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    metadata.mTitle = link.getString("e");

                    // The older history's fields in their order: mId, mPostTime, mPostURL, mURL,
                    // mTitle, mDomain, mDirectImageURL.
                    try {
                        metadata.mDirectUrl = new URL(link.getString("g"));
                    } catch (MalformedURLException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    // Domain keys differ between layouts, so the key is recorded here and read
                    // once after the branch.
                    domainKey = "f";
                }
                else {
                    metadata.mId = link.getString("mId");

                    try {
                        // In this layout, a parse failure silently leaves mPostTime null.
                        metadata.mPostTime = DateFormat.getInstance().parse(link.getString("mPostTime"));
                    } catch (ParseException ignored) {
                    }

                    metadata.mPostUrl = link.getString("mPostURL");

                    try {
                        metadata.mUrl = new URL(link.getString("mURL"));
                    } catch (MalformedURLException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    metadata.mTitle = link.getString("mTitle");

                    try {
                        metadata.mDirectUrl = new URL(link.getString("mDirectImageURL"));
                    } catch (MalformedURLException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }

                    domainKey = "mDomain";
                }

                // Shared by both layouts, and throws if the domain key is missing.
                metadata.mDomain = link.getString(domainKey);

                newLinks.add(metadata);
            }

            // The new History starts with an empty map, so each subreddit is put exactly once.
            history.mRecentlyVisited.put(subreddit, newLinks);
        }

        // Write new history
        prefs.edit().putString("history", new Gson().toJson(history)).apply();
    }

    @Override
    public boolean refresh(IRainpaperServer server) {
        // NSFW posts are hidden and videos refused unless the stored options say otherwise.
        SharedPreferences prefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);

        boolean hideNSFW = prefs.getBoolean("hide_nsfw_content", true);
        boolean allowVideos = prefs.getBoolean("allow_videos", false);

        RedditDbHelper db = new RedditDbHelper(mContext);
        List<Subreddit> subreddits = db.getSubredditList(true);

        // Closed right after reading, before any network work begins.
        db.close();

        // Returns before mRandom.nextInt, which would throw for a bound of 0.
        if (subreddits.isEmpty()) {
            Log.i(TAG, "Not fetching image, subreddit list is empty.");
            return false;
        }

        // Used to avoid retrying failed subreddits again
        Set<Integer> failedIndices = new HashSet<>(subreddits.size());

        boolean success;

        // Example: with 3 subreddits, idx is 0, 1 or 2.
        int idx = mRandom.nextInt(subreddits.size());
        success = fetchFromSubreddit(subreddits.get(idx), hideNSFW, allowVideos);

        if (!success && subreddits.size() > 0) {
            // Failed indices are skipped when picked again, so each subreddit is fetched at most
            // once per refresh.
            failedIndices.add(idx);

            // Keep trying other subreddits until one succeeds, all have failed,
            // or 200 have failed.
            do {
                // Example: 3 subreddits, first pick 1 fails. Later picks of 1 just recheck the
                // loop condition, and the loop ends on a success or once all 3 indices have
                // failed.
                idx = mRandom.nextInt(subreddits.size());

                if (failedIndices.contains(idx))
                    continue;

                success = fetchFromSubreddit(subreddits.get(idx), hideNSFW, allowVideos);

                if (!success) {
                    failedIndices.add(idx);
                }
            }
            while(!success && failedIndices.size() < subreddits.size() && failedIndices.size() < 200);
        }

        return success;
    }

    /**
     * Prepares the state that later calls depend on: the User-Agent for listing requests, the
     * notification builder and the minimum noembed image size.
     */
    @Override
    public void register(int handshakeVersion) {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

            // The package name and versionName are embedded, e.g. versionName "2.0" gives ":v2.0".
            mUserAgent = "android:" + packageInfo.packageName + ":v" + packageInfo.versionName + " (by /u/example_user)";
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Couldn't get package information", e);

            mUserAgent = "android:org.ralderel.rainpaper:unknown (by /u/example_user)";
        }

        int nextIcon;
        int settingsIcon;

        // Black action icons from Lollipop onward, white ones on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settingsIcon = R.drawable.ic_settings_black_24dp;
            nextIcon = R.drawable.ic_skip_next_black_24dp;
        }
        else {
            settingsIcon = R.drawable.ic_settings_white_24dp;
            nextIcon = R.drawable.ic_skip_next_white_24dp;
        }

        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);

        int flags = 0;

        // FLAG_IMMUTABLE exists only from API 23, so older releases pass 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;

        PendingIntent settingsIntent = PendingIntent.getActivity(mContext, 0, new Intent(mContext, SettingsActivity.class)
                .setAction("org.ralderel.rainpaper.ui.action.REDDIT_SETTINGS")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), flags);

        // The "next image" action asks RefreshService for a manual refresh.
        PendingIntent nextImageIntent = RefreshService.getRefreshIntent(mContext,
                RefreshService.REQUEST_MANUAL, true);

        // Built once with fixed icons, actions and title, while showNotification swaps in the post
        // title and time.
        mNotificationBuilder = new NotificationCompat.Builder(mContext, "org.ralderel.rainpaper.Backgrounds")
                .setSmallIcon(R.drawable.ic_cloud_white_24dp)
                .setLargeIcon(largeIcon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(mContext.getString(R.string.reddit_notification_title))
                .setContentText(mContext.getString(R.string.reddit_no_image))
                .setColor(ContextCompat.getColor(mContext, R.color.colorTheme))
                .addAction(settingsIcon, mContext.getString(R.string.settings),
                        settingsIntent)
                .addAction(nextIcon, mContext.getString(R.string.reddit_new_image),
                        nextImageIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(getViewPostIntent(mContext));

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        // Example: 1080 by 2400 pixels gives 2400 / 4 = 600 as the minimum noembed width and
        // height.
        mMinNoEmbedImageExtent = Math.max(dm.widthPixels, dm.heightPixels) / 4;
    }

    @Override
    public boolean requiresWifi() {
        SharedPreferences prefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);

        // Refreshes wait for Wi-Fi unless the option is off.
        return prefs.getBoolean("refresh_only_on_wifi", true);
    }

    /**
     * Downloads the current background's image_url and inserts it into MediaStore images as
     * "<postId><extension>". From Android Q it goes under Pictures/Rainpaper, with a pending flag
     * cleared once the bytes are written. Each failure returns a failure result with the
     * saving-error string.
     */
    @Override
    public SaveBackgroundResult saveImage(BackgroundMetadata background, String preferredOutputLocation) {
        JsonObject userObject = background.getUserObject();

        String imageURL = userObject.get("image_url").getAsString();
        String postId = userObject.get("post_id").getAsString();

        HttpURLConnection connection = null;

        if (imageURL == null || postId == null) {
            Log.e(TAG, "Missing current background data");
            return SaveBackgroundResult.createFailure(mContext.getString(R.string.error_while_saving_image));
        }

        InputStream in;

        try {
            // A JVM-wide system property, so it also turns off HTTP keep-alive for later
            // connections elsewhere in the process.
            System.setProperty("http.keepAlive", "false");
            connection = (HttpURLConnection) new URL(imageURL).openConnection();
            connection.connect();
            in = connection.getInputStream();
        } catch (Exception e) {
            if (connection != null)
                connection.disconnect();
            Log.e(TAG, "Couldn't download background image", e);
            return SaveBackgroundResult.createFailure(mContext.getString(R.string.error_while_saving_image));
        }

        String mimeType = connection.getContentType();

        // When MimeTypeMap knows the type, the extension comes from the URL, e.g. ".../abc.png"
        // gives ".png"; otherwise ".jpg" is used.
        String extension = MimeTypeMap.getSingleton().hasMimeType(mimeType) ?
                "." + MimeTypeMap.getFileExtensionFromUrl(imageURL) : ".jpg";

        Uri collection;

        // From Q the primary external volume is named explicitly, while older releases use the
        // legacy external URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        else
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        ContentValues imageDetails = new ContentValues();

        imageDetails.put(MediaStore.MediaColumns.DISPLAY_NAME, postId + extension);
        imageDetails.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);

        // RELATIVE_PATH and IS_PENDING are MediaStore columns that exist from Android Q onward.
        // The entry is marked pending so it stays hidden until the data is written. It is cleared
        // after the copy succeeds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageDetails.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Rainpaper");
            imageDetails.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }

        ContentResolver resolver = mContext.getContentResolver();
        Uri imageUri = resolver.insert(collection, imageDetails);

        // Insertion failed, so the download stream and connection are released before returning.
        if (imageUri == null) {
            Log.e(TAG, "Content Resolver insert returned a null URI.");
            try {
                in.close();
            } catch (IOException ignored) {
            }
            connection.disconnect();
            return SaveBackgroundResult.createFailure(mContext.getString(R.string.error_while_saving_image));
        }

        OutputStream outputStream;

        try {
            outputStream = resolver.openOutputStream(imageUri, "w");

            if (outputStream == null) {
                Log.e(TAG, "openOutputStream returned a null value.");
                in.close();
                connection.disconnect();
                // Deletes the entry inserted above so that no empty record stays behind.
                resolver.delete(imageUri, null, null);
                return SaveBackgroundResult.createFailure(mContext.getString(R.string.error_while_saving_image));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while opening output stream", e);
            try {
                in.close();
            }
            catch (Exception ignored) {
            }
            connection.disconnect();
            return SaveBackgroundResult.createFailure(mContext.getString(R.string.error_while_saving_image));
        }

        try {
            // Copies in 4096-byte chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[4096];
            int bytesRead;

            while ((bytesRead = in.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while saving image", e);
            // The return value is computed before the finally block runs, and the streams and
            // connection are still closed. The unfinished entry is deleted.
            resolver.delete(imageUri, null, null);
            return SaveBackgroundResult.createFailure(mContext.getString(R.string.error_while_saving_image));
        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing output stream", e);
            }

            try {
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing input stream", e);
            }

            // Disconnected after both streams are closed, on success and on failure.
            connection.disconnect();
        }

        // Clearing the pending flag makes the finished image visible to other apps, while before Q
        // there is no flag to clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            imageDetails.clear();
            imageDetails.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(imageUri, imageDetails, null, null);
        }

        // The content Uri of the saved image goes back to the caller.
        return SaveBackgroundResult.createSuccess(imageUri);
    }

    /**
     * Old values are read before the new ones are written, so the comparisons below see the
     * previous state.
     */
    @Override
    public void updateOptions(IRainpaperServer server, Bundle options, boolean invalidate) {
        SharedPreferences prefs = mContext.getSharedPreferences("Reddit", Context.MODE_PRIVATE);

        // These fallbacks differ from the getters' defaults, e.g. on a first call with nothing
        // stored, turning enabled on counts as a change.
        boolean oldEnabled = prefs.getBoolean("enabled", false);
        boolean newEnabled = options.getBoolean("enabled");

        long oldRefreshInterval = prefs.getLong("refresh_interval", 0);
        long newRefreshInterval = options.getLong("refresh_interval");

        boolean oldRefreshOnlyOnWiFi = prefs.getBoolean("refresh_only_on_wifi", false);
        boolean newRefreshOnlyOnWiFi = options.getBoolean("refresh_only_on_wifi");

        SharedPreferences.Editor edit = prefs.edit();

        // Keys missing from the Bundle are stored as false or 0.
        edit.putBoolean("enabled", options.getBoolean("enabled"));
        edit.putLong("refresh_interval", options.getLong("refresh_interval"));
        edit.putBoolean("hide_nsfw_content", options.getBoolean("hide_nsfw_content"));
        edit.putBoolean("refresh_only_on_wifi", options.getBoolean("refresh_only_on_wifi"));
        edit.putBoolean("notify", options.getBoolean("notify"));
        edit.putBoolean("allow_videos", options.getBoolean("allow_videos"));

        edit.apply();

        // && binds tighter than ||, so a reschedule happens when invalidate is set and either the
        // interval changed or enabled switched from off to on. Switching it off never reschedules.
        if (invalidate && (oldRefreshInterval != newRefreshInterval || !oldEnabled && newEnabled)) {
            Intent rescheduleIntent = new Intent(RefreshService.ACTION_RESCHEDULE);

            rescheduleIntent.setComponent(new ComponentName(mContext, RefreshService.class));

            mContext.startService(rescheduleIntent);
        }
        // Only a change from Wi-Fi-only to any network tells the server, regardless of invalidate.
        if (oldRefreshOnlyOnWiFi && !newRefreshOnlyOnWiFi) {
            try {
                // A failed remote call is ignored, and the options stay saved.
                server.onNetworkOptionsChanged(3);
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override
    public boolean usesNetwork() {
        return true;
    }
}
