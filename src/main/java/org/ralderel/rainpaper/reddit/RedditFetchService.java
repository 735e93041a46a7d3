/*
 * Runs as a background intent service that picks a random subreddit, reads the 25 newest posts in
 * its listing, finds a linked image it can download and stores it as the app's background. Intents
 * drive it: SCHEDULE, RESCHEDULE and UNSCHEDULE manage a one-shot alarm that sends FETCH with
 * sender id 0, and the notification's "new image" button sends FETCH with sender id 1. A FETCH
 * flows through fetch, fetchFromSubreddit, getFirstValidImageURL (which resolves a direct image
 * URL by domain, by the imgur scraper or by noembed, then checks its MIME type) and
 * fetchImageFromURL, which decodes a downsampled bitmap for BackgroundStorageHelper. State between
 * runs lives in the "Reddit" SharedPreferences, both settings and a Gson-serialized History that
 * remembers what was shown and where each subreddit left off.
 */
package org.ralderel.rainpaper.reddit;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringEscapeUtils;
import org.ralderel.rainpaper.InterceptableIntentService;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.backgrounds.BackgroundMetadata;
import org.ralderel.rainpaper.backgrounds.BackgroundStorageHelper;
import org.ralderel.rainpaper.imgur.ImgurScraper;
import org.ralderel.rainpaper.ui.SettingsActivity;
import org.ralderel.rainpaper.utils.SystemUtils;

public class RedditFetchService extends InterceptableIntentService {
    /**
     * Matched with matches(), so the whole lowercased domain must fit: bare imgur.com or any
     * number of subdomain labels before it, such as i.imgur.com or m.imgur.com.
     */
    private final static Pattern IMGUR_DOMAIN_PATTERN = Pattern.compile("([\\w-]+\\.)*imgur.com", Pattern.CASE_INSENSITIVE);
    private final static Pattern FLICKR_STATIC_PATTERN = Pattern.compile("([\\w-]+\\.)*staticflickr.com",Pattern.CASE_INSENSITIVE);

    /**
     * Compared case-insensitively against the Content-Type header with any parameters stripped, so
     * "image/jpeg; charset=binary" still counts as a JPEG.
     */
    private static final String[] SUPPORTED_MIME_TYPES = {
        "image/bmp",
        "image/jpeg",
        "image/png",
        "image/webp"
    };

    /**
     * Domains whose links are taken as image files without a lookup; compared by exact string
     * equality with the lowercased post domain, so subdomains of these do not match.
     */
    private static final String[] DIRECT_IMAGE_URL_DOMAINS = {
        "i.reddituploads.com",
        "i.rddt.co",
        "i.imgur.com",
        "static.flickr.com"
    };

    private final Random mRandom = new Random();

    /**
     * Set once in onCreate and sent only on the subreddit listing request, not on image or noembed
     * requests.
     */
    private String mUserAgent;

    /**
     * Built once in onCreate with its actions and tap target; showNotification only swaps the text
     * and reposts under id 0, so each new image replaces the previous notification.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    /**
     * A quarter of the longer screen side; noembed photos narrower or shorter than this are
     * rejected. For a 1080x1920 screen it is 1920 / 4 = 480 pixels.
     */
    private int mMinNoEmbedImageExtent = 0;

    /**
     * True only while fetch runs inside onHandleIntent; onIntentRequested reads it to drop
     * duplicate FETCH intents, and volatile makes a write from one thread visible to reads from
     * another.
     */
    private volatile boolean mIsFetching = false;

    /**
     * One post from the listing with its id, creation time, comments link, linked URL, unescaped
     * title and lowercase domain; mDirectImageURL stays null until getFirstValidImageURL resolves
     * it.
     */
    private class URLMetadata {
        public String mId;
        public Date mPostTime;
        public String mPostURL;
        public URL mURL;
        public String mTitle;
        public String mDomain;
        public URL mDirectImageURL;
    }

    /**
     * Persisted as JSON under the "history" key; mRecentlyVisited maps a subreddit name to the
     * posts chosen from it in order, and its last entry is where the next fetch from that
     * subreddit resumes.
     */
    private class History {
        public String mLastImageTitle = "No image";
        public String mLastImagePostURL = "";
        public long mLastFetchTime = System.currentTimeMillis();
        public Map<String,List<URLMetadata>> mRecentlyVisited =
                new HashedMap<>(8);
    }

    public RedditFetchService() {
        super("RedditFetchService", true);
    }

    /**
     * A missing key yields an empty string, which Gson parses to null; malformed JSON is logged;
     * both cases fall back to a fresh History whose mLastFetchTime is the current time.
     */
    private History getHistory() {
        SharedPreferences prefs = getSharedPreferences("Reddit", Context.MODE_PRIVATE);
        History h = null;
        try {
            h = new Gson().fromJson(
                    prefs.getString("history", ""), RedditFetchService.History.class
            );
        } catch (JsonSyntaxException e) {
            Log.w("RedditFetchService", e.toString());
        }
        if (h == null) h = new History();
        return h;
    }

    private void showNotification(String text) {
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, mNotificationBuilder.setContentText(text).build());
    }

    /**
     * A static check for callers outside the service; the "enabled" preference defaults to false,
     * and ignoreActive skips the check that this app's wallpaper is the active one.
     */
    public static boolean isEnabled(Context context, boolean ignoreActive) {
        return (ignoreActive || SystemUtils.isWallpaperActive(context)) &&
            context.getSharedPreferences("Reddit", Context.MODE_PRIVATE).getBoolean("enabled", false);
    }

    /**
     * Inside the service only the preference matters; whether the wallpaper is active is not
     * consulted.
     */
    private boolean isEnabled() {
        return isEnabled(this, true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Produces a string of the form android:<package>:v<versionName> followed by the
            // author suffix.
            mUserAgent = "android:" + info.packageName + ":v" + info.versionName + " (by /u/example_user)";
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("RedditFetchService", "Couldn't get package information", e);
            mUserAgent = "android:org.ralderel.rainpaper:unknown (by /u/example_user)";
        }
        int viewPostIcon, newImageIcon;
        // Lollipop and later get black action icons, older releases white ones.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewPostIcon = R.drawable.ic_forum_black_24dp;
            newImageIcon = R.drawable.ic_skip_next_black_24dp;
        } else {
            viewPostIcon = R.drawable.ic_forum_white_24dp;
            newImageIcon = R.drawable.ic_skip_next_white_24dp;
        }
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // The "view post" action sends VIEW_POST and the "new image" action sends FETCH with
        // sender id 1, which onHandleIntent treats as a user request that skips the
        // refresh-interval and Wi-Fi checks; tapping the body opens SettingsActivity on the Reddit
        // settings action.
        mNotificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_cloud_white_24dp)
                .setLargeIcon(largeIcon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentTitle(getString(R.string.reddit_notification_title))
                .setContentText(getString(R.string.reddit_no_image))
                .setColor(ContextCompat.getColor(this, R.color.colorTheme))
                .addAction(viewPostIcon,
                        getString(R.string.reddit_view_post),
                        getViewPostIntent())
                .addAction(newImageIcon,
                        getString(R.string.reddit_new_image),
                        getFetchIntent(1, true))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, SettingsActivity.class)
                                .setAction("org.ralderel.rainpaper.ui.action.REDDIT_SETTINGS"), 0));
        // Uses the default display's current size, so the threshold reflects the orientation at
        // the moment the service is created.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        mMinNoEmbedImageExtent = Math.max(size.x, size.y) / 4;
    }

    @Override
    protected void onIntentRequested(Intent intent, int startId) {
        // Only FETCH can be discarded; every other action, and FETCH while no fetch runs, goes to
        // the base class queue.
        if (intent.getAction().equals("org.ralderel.rainpaper.reddit.action.FETCH") && mIsFetching) {
            // We're currently fetching, so throw this intent away
            // onHandleIntent() will reschedule this anyway
            discardIntent(intent, startId);
        } else {
            super.onIntentRequested(intent, startId);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only SCHEDULE checks the enabled flag before setting an alarm; RESCHEDULE and the end of
        // a FETCH set one unconditionally.
        if (intent.getAction().equals("org.ralderel.rainpaper.reddit.action.SCHEDULE")) {
            if (isEnabled()) {
                scheduleFetch(false);
            }

            SharedPreferences prefs = getSharedPreferences("Reddit", Context.MODE_PRIVATE);
            // Storing a default History once fixes mLastFetchTime at first scheduling; otherwise
            // getHistory would return "now" on every read and the interval check for alarm fetches
            // would never pass.
            if (!prefs.contains("history")) {
                prefs.edit().putString("history", new Gson().toJson(getHistory())).apply();
            }
        } else if (intent.getAction().equals("org.ralderel.rainpaper.reddit.action.UNSCHEDULE")) {
            unscheduleFetch();
        } else if (intent.getAction().equals("org.ralderel.rainpaper.reddit.action.RESCHEDULE")) {
            scheduleFetch(true);
        } else if (intent.getAction().equals("org.ralderel.rainpaper.reddit.action.FETCH")) {
            // Sender ids: -1 means no extra was given, 0 the alarm, 1 the notification button, and
            // 2 is also recognized below.
            int senderId = intent.getIntExtra("org.ralderel.rainpaper.reddit.EXTRA_FETCH_SENDER_ID", -1);
            long refreshInterval = getRefreshInterval();
            // Ids -1 and 1 bypass the refresh interval. With a one-hour interval and a last fetch
            // at 10:00, an alarm fetch (id 0) arriving at 10:30 returns here and only resets the
            // alarm.
            boolean isRequest = (senderId == -1 || senderId == 1);
            if (!isRequest &&
                    System.currentTimeMillis() < getHistory().mLastFetchTime + refreshInterval) {
                // It's too early to fetch again.
                // Reschedule in case it didn't get scheduled before, but only if we're actually
                // supposed to.
                if (senderId == 0) scheduleFetch(true);
                return;
            }

            // Only ids 0 and 2 respect the Wi-Fi-only preference, and only -1 skips the enabled
            // check in fetch.
            boolean ignoreWifi = senderId != 0 && senderId != 2;
            boolean ignoreSystemStatus = senderId == -1;

            mIsFetching = true;
            fetch(ignoreWifi, ignoreSystemStatus);
            mIsFetching = false;

            // Runs whether or not an image was set, so the next alarm fires one full interval
            // after this attempt.
            scheduleFetch(true);
        } else if (intent.getAction().equals("org.ralderel.rainpaper.reddit.action.VIEW_POST")) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // The post URL is read from the stored History when the button is pressed, so it opens
            // whichever post was saved last.
            viewIntent.setData(Uri.parse(getHistory().mLastImagePostURL));
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(viewIntent);
        }
    }

    private PendingIntent getViewPostIntent() {
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action; its distinct
        // action keeps it apart from the FETCH PendingIntents sharing request code 0.
        return PendingIntent.getService(this, 0,
                new Intent("org.ralderel.rainpaper.reddit.action.VIEW_POST")
                        .setComponent(
                                new ComponentName(this, getClass())),
                PendingIntent.FLAG_CANCEL_CURRENT
        );
    }

    private boolean isScheduled() {
        // FLAG_NO_CREATE returns null instead of creating one, so this reports whether the alarm's
        // FETCH PendingIntent (request code 0) exists.
        return getFetchIntent(0, false) != null;
    }

    private long getRefreshInterval() {
        // Milliseconds, defaulting to 60 * 60 * 1000 = 3,600,000, one hour.
        return getSharedPreferences("Reddit", Context.MODE_PRIVATE).getLong("refresh_interval", 60 * 60 * 1000);
    }

    private void scheduleFetch(boolean reschedule) {
        // A plain schedule leaves an existing alarm alone; reschedule always moves it to one
        // interval from now.
        if (!reschedule && isScheduled()) {
            return;
        }

        long time = System.currentTimeMillis() + getRefreshInterval();

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        try {
            // A failure to cancel is only logged so a new alarm is still set.
            alarmManager.cancel(getFetchIntent(0, false));
        } catch (Exception e) {
            Log.w("RedditFetchService", "Couldn't cancel pending fetch", e);
        }

        // RTC is wall-clock time without a wakeup, so a sleeping device runs the fetch when it
        // next wakes; FLAG_UPDATE_CURRENT reuses the same PendingIntent, so set replaces the
        // previous alarm.
        alarmManager.set(AlarmManager.RTC, time, getFetchIntent(0, true));
    }

    private void unscheduleFetch() {
        try {
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getFetchIntent(0, false));
        } catch (Exception e) {
            Log.w("RedditFetchService", "Couldn't unschedule fetch", e);
        }
    }

    private PendingIntent getFetchIntent(int senderID, boolean create) {
        // The sender id is both the request code and the extra, which keeps the alarm's (0) and
        // the notification's (1) PendingIntents separate while each carries its own id.
        return PendingIntent.getService(this, senderID,
                new Intent("org.ralderel.rainpaper.reddit.action.FETCH")
                    .setComponent(new ComponentName(this, getClass()))
                    .putExtra("org.ralderel.rainpaper.reddit.EXTRA_FETCH_SENDER_ID", senderID),
                create ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE
        );
    }

    private void fetch(boolean ignoreWifi, boolean ignoreSystemStatus) {
        // The enabled check here ignores whether the wallpaper is active.
        if (!ignoreSystemStatus && !isEnabled()) return;

        SharedPreferences prefs = getSharedPreferences("Reddit", Context.MODE_PRIVATE);
        // The Wi-Fi-only setting defaults to true, so a missing preference blocks fetches off
        // Wi-Fi.
        if (!ignoreWifi &&
                prefs.getBoolean("refresh_only_on_wifi", true) &&
                !SystemUtils.isWifiConnected(this)) {
            Log.i("RedditFetchService", "Not fetching (not connected to Wi-Fi)");
            return;
        }

        boolean hideNSFW = prefs.getBoolean("hide_nsfw_content", true);

        RedditDbHelper db = new RedditDbHelper(this);
        List<Subreddit> subreddits = db.getSubredditList(true);
        db.close();

        if (subreddits.isEmpty()) {
            Log.i("RedditFetchService", "Not fetching image, subreddit list is empty.");
        } else {
            // Each subreddit in the returned list has the same chance of being chosen.
            fetchFromSubreddit(subreddits.get(mRandom.nextInt(subreddits.size())), hideNSFW);
        }
    }

    private void fetchFromSubreddit(Subreddit s, boolean hideNSFW) {
        Log.i("RedditFetchService", "Fetching image from Reddit... (subreddit: /r/" + s.mName + ")");

        List<URLMetadata> imageURLs;
        try {
            JsonObject dataObject = getSubredditData(s.mName);
            // Any failure while reading or parsing the listing, including malformed JSON, ends the
            // fetch here with the history untouched.
            imageURLs = getImageURLsFromSubreddit(dataObject, !hideNSFW, "https://www.reddit.com/r/" + s.mName);
        } catch (Exception e) {
            Log.e("RedditFetchService", e.toString());
            return;
        }

        URLMetadata imageToFetch = null;
        History history = getHistory();
        List<URLMetadata> recentlyVisited = history.mRecentlyVisited.get(s.mName);
        // With no history for this subreddit, the search starts at the oldest post of the sorted
        // listing, does not wrap, and gives up after 25 failed candidates.
        if (recentlyVisited == null || recentlyVisited.isEmpty()) {
            recentlyVisited = new ArrayList<URLMetadata>(25);
            history.mRecentlyVisited.put(s.mName, recentlyVisited);
            imageToFetch = getFirstValidImageURL(imageURLs, 0, false, 25);
        } else {
            URLMetadata lastImageURL = recentlyVisited.get(recentlyVisited.size() - 1);
            boolean found = false;
            for (int i = 0; i < imageURLs.size(); i++) {
                URLMetadata imageURL = imageURLs.get(i);
                if (imageURL.mId.equals(lastImageURL.mId)) {
                    // Searching starts just after the last shown post, wrapping to index 0 when it
                    // was the newest. For 25 posts with the last one at index 24, the search
                    // starts at 0 and may loop around the list for up to 50 failures.
                    int j = (i == imageURLs.size() - 1) ? 0 : i + 1;
                    imageToFetch = getFirstValidImageURL(imageURLs, j, true, 50);
                    if (imageToFetch != null) {
                        found = true;
                        break;
                    }
                }
            }
            // Reached when the last shown post has dropped out of the listing or nothing after it
            // resolved.
            if (!found) { // Couldn't find last image or a valid one after it, start from beginning
                imageToFetch = getFirstValidImageURL(imageURLs, 0, false, 25);
            }
        }
        if (imageToFetch == null) {
            // No image found at all
            Log.i("RedditFetchService", "Could not find image to fetch");
            return;
        }
        // Recorded before the download, and the history is saved even if the download fails, so a
        // post that fails is not retried first next time.
        recentlyVisited.add(imageToFetch);

        SharedPreferences redditPrefs = getSharedPreferences("Reddit", MODE_PRIVATE);
        // The title, post URL and fetch time change only on success, so a failed download leaves
        // mLastFetchTime as it was and a later alarm may retry.
        if (fetchImageFromURL(imageToFetch.mDirectImageURL, imageToFetch.mId)) {
            history.mLastImageTitle = imageToFetch.mTitle;
            history.mLastImagePostURL = imageToFetch.mPostURL;
            history.mLastFetchTime = System.currentTimeMillis();
            if (redditPrefs.getBoolean("notify", false))
                showNotification(imageToFetch.mTitle);
        }
        redditPrefs.edit().putString("history", new Gson().toJson(history)).apply();
    }

    private static boolean isDirectImageURLDomain(String domain) {
        // Linear exact-match scan over DIRECT_IMAGE_URL_DOMAINS.
        boolean found = false;
        for (String d : DIRECT_IMAGE_URL_DOMAINS) {
            if (d.equals(domain)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private boolean verifyMimeTypeSupported(URL url) {
        // Sends a HEAD request, so only headers are transferred; any connect failure counts as
        // unsupported.
        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("HEAD");
            connection.connect();
        } catch (IOException e) {
            Log.e("RedditFetchService", "Couldn't connect to noembed", e);
            return false;
        }

        // Drops parameters after the first semicolon before comparing.
        String contentType = connection.getContentType().split(";")[0].trim();
        connection.disconnect();

        boolean result = false;
        for (String m : SUPPORTED_MIME_TYPES) {
            if (contentType.equalsIgnoreCase(m)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Asks the noembed service to describe a page URL and accepts the result only if its type is
     * "photo", it has a media_url, any width and height it reports are at least
     * mMinNoEmbedImageExtent, and a HEAD check finds a supported MIME type. For example, width 300
     * against a threshold of 480 returns null; every failure returns null.
     */
    private URL getMediaURLFromNoEmbed(String url) {
        URL requestURL;
        try {
            // The page URL is URL-encoded so its own query string reaches noembed as one
            // parameter.
            requestURL= new URL("http://noembed.com/embed?url=" +
                    URLEncoder.encode(url, "UTF-8"));
        } catch (IOException e) {
            Log.e("RedditFetchService", "Invalid URL given by reddit", e);
            return null;
        }

        HttpURLConnection connection;
        try {
            connection = (HttpURLConnection)requestURL.openConnection();
            connection.connect();
        } catch (IOException e) {
            Log.e("RedditFetchService", "Couldn't connect to noembed", e);
            return null;
        }

        try {
            JsonObject object = new JsonParser().parse(
                    new InputStreamReader(connection.getInputStream(), "UTF-8")
            ).getAsJsonObject();

            JsonElement typeElement = object.get("type");
            if (typeElement == null ||
                    !typeElement.getAsString().equalsIgnoreCase("photo"))
                return null;

            JsonElement mediaUrlElement = object.get("media_url");
            if (mediaUrlElement == null)
                return null;

            JsonElement widthElement = object.get("width");
            // A missing width or height is not treated as too small; only reported values are
            // compared.
            if (widthElement != null && widthElement.getAsInt() < mMinNoEmbedImageExtent)
                return null;
            JsonElement heightElement = object.get("height");
            if (heightElement != null && heightElement.getAsInt() < mMinNoEmbedImageExtent)
                return null;

            URL r;
            try {
                r = new URL(mediaUrlElement.getAsString());
            } catch (MalformedURLException e) {
                Log.e("RedditFetchService", "Invalid URL given by noembed", e);
                return null;
            }
            if (!verifyMimeTypeSupported(r)) {
                r = null;
            }
            return r;
        } catch (IOException e) {
            Log.e("RedditFetchService", "Couldn't parse JSON from noembed", e);
        } finally {
            connection.disconnect();
        }

        return null;
    }

    /**
     * Walks candidates from offset and returns the first whose direct image URL resolves and
     * passes checks, or null. Each failure, including a swallowed exception, counts one try, and
     * null is returned once tries exceed maxTries, so up to maxTries + 1 candidates are examined.
     * With wrap, this limit is what ends the loop, since the index resets to the start after the
     * last element.
     */
    private URLMetadata getFirstValidImageURL(
            List<URLMetadata> imageURLs, int offset, boolean wrap, int maxTries) {
        int verifyCount = 0;
        for (int i = offset; i < imageURLs.size(); i++) {
            URLMetadata imageURL = imageURLs.get(i);
            try {
                // Direct and static Flickr domains reuse the post URL, imgur domains go through
                // ImgurScraper, and anything unresolved falls through to noembed below.
                if (isDirectImageURLDomain(imageURL.mDomain) ||
                        FLICKR_STATIC_PATTERN.matcher(imageURL.mDomain).matches()) {
                    // We don't want to query these URLs, mark them as direct for now.
                    // They will get verified in verifyMimeTypeSupported.
                    imageURL.mDirectImageURL = imageURL.mURL;
                } else if (IMGUR_DOMAIN_PATTERN.matcher(imageURL.mDomain).matches()) {
                    // Use imgur scraper to get direct image URL directly to avoid
                    // unnecessary requests to noembed
                    imageURL.mDirectImageURL = ImgurScraper.getDirectImageURL(imageURL.mURL);
                }

                if (imageURL.mDirectImageURL == null) {
                    // Use noembed to get an image out of this URL.
                    // If this fails, this URL is beyond saving.
                    // Also, if this fails, then verifyMimeTypeSupported will not be queried.
                    String url = imageURL.mURL.toString();
                    if (imageURL.mDomain.equals("flic.kr"))
                        url += ".json"; // flic.kr links are passed to noembed with a .json suffix
                    imageURL.mDirectImageURL = getMediaURLFromNoEmbed(url);

                    if (imageURL.mDirectImageURL != null)
                        return imageURL;
                } else {
                    // Direct and imgur-scraped URLs must still pass the HEAD MIME check; noembed
                    // results were already checked inside getMediaURLFromNoEmbed.
                    if (verifyMimeTypeSupported(imageURL.mDirectImageURL)) {
                        return imageURL;
                    }
                }
            } catch (Exception e) {
                // ignored
            }

            verifyCount++;
            if (verifyCount > maxTries) return null;

            // Setting i to -1 lets the loop increment bring it to 0, so the next candidate is the
            // first post.
            if (wrap && (i + 1 >= imageURLs.size())) {
                i = -1;
            }
        }
        return null;
    }

    private JsonObject getSubredditData(String subreddit) throws IOException {
        // Requests the listing as JSON with limit=25, which matches the 25-entry capacity used for
        // lists and the no-history try limit.
        URL subredditURL = new URL("https://www.reddit.com/r/" + subreddit +
                "/.json?limit=25");
        HttpURLConnection subredditConnection = (HttpURLConnection)subredditURL.openConnection();
        subredditConnection.setRequestProperty("User-Agent", mUserAgent);
        subredditConnection.connect();
        subredditConnection.getResponseMessage();
        try (InputStreamReader reader = new InputStreamReader(subredditConnection.getInputStream(), "UTF-8")) {
            JsonElement subredditJSON = new JsonParser().parse(reader);

            // Returns the listing's "data" object; a missing or non-object value throws, and
            // fetchFromSubreddit catches it.
            return subredditJSON.getAsJsonObject().get("data").getAsJsonObject();
        } finally {
            subredditConnection.disconnect();
        }
    }

    /**
     * Builds candidates from the listing's children, keeping only "t3" link posts that have a url,
     * skipping over_18 posts unless allowed, and skipping URLs that fail to parse. The result is
     * sorted by creation time, oldest first, so moving to a higher index moves to a newer post.
     */
    private List<URLMetadata> getImageURLsFromSubreddit(JsonObject dataObject,
            boolean allowNSFW, String baseURL) throws IOException {
        JsonArray children = dataObject.get("children").getAsJsonArray();
        List<URLMetadata> imageURLs = new ArrayList<URLMetadata>(25);
        for (JsonElement child : children) {
            JsonObject childObject = child.getAsJsonObject();
            if (!childObject.get("kind").getAsString().equals("t3"))
                continue;

            JsonObject data = childObject.getAsJsonObject("data");
            if (!data.has("url"))
                continue;
            if (!allowNSFW && data.get("over_18").getAsBoolean())
                continue;

            URLMetadata metadata = new URLMetadata();
            metadata.mId = data.get("id").getAsString();
            // created_utc is in seconds; multiplying by 1000 gives the milliseconds Date expects.
            metadata.mPostTime = new Date(data.get("created_utc").getAsLong() * 1000L);
            // Builds the comments link from the subreddit base and post id, which VIEW_POST later
            // opens.
            metadata.mPostURL = baseURL + "/comments/" + data.get("id").getAsString();
            try {
                // Reddit's JSON HTML-escapes URLs and titles, for example "&amp;" for "&", so they
                // are unescaped before use.
                metadata.mURL = new URL(StringEscapeUtils.unescapeHtml4(
                        data.get("url").getAsString()));
            } catch (MalformedURLException e) {
                Log.w("RedditFetchService", e.toString());
                continue;
            }
            metadata.mTitle = StringEscapeUtils.unescapeHtml4(data.get("title").getAsString());
            // Lowercased so the exact-match and pattern domain checks see one case.
            metadata.mDomain = data.get("domain").getAsString().toLowerCase();
            imageURLs.add(metadata);
        }
        Collections.sort(imageURLs, new Comparator<URLMetadata>() {
            @Override
            public int compare(URLMetadata lhs, URLMetadata rhs) {
                // Equal times compare as 0 and the sort is stable, so posts with the same time
                // keep their listing order.
                return lhs.mPostTime.equals(rhs.mPostTime) ? 0 :
                        (lhs.mPostTime.getTime() < rhs.mPostTime.getTime() ? -1 : 1);
            }
        });
        return imageURLs;
    }

    /**
     * Downloads the image twice: the first pass decodes only its bounds, and after that stream is
     * closed a second connection supplies the data for a downsampled decode. Returns true only
     * when a bitmap was decoded and handed to BackgroundStorageHelper.
     */
    private boolean fetchImageFromURL(URL url, String imageId) {
        Bitmap bitmap = null;

        InputStream imageStream = null;
        try {
            HttpURLConnection imageConnection = (HttpURLConnection) url.openConnection();
            imageConnection.setDoInput(true);
            imageConnection.connect();
            imageStream = imageConnection.getInputStream();

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferQualityOverSpeed = true;
            opts.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight
            // are filled.
            BitmapFactory.decodeStream(imageStream, null, opts);
            imageStream.close();

            // The first stream has been read and closed, so a new connection is needed for the
            // real decode.
            imageConnection = (HttpURLConnection) url.openConnection();
            imageConnection.setDoInput(true);
            imageConnection.connect();
            imageStream = imageConnection.getInputStream();

            Point point = getTargetSize();

            opts.inJustDecodeBounds = false;
            opts.inSampleSize = findSuitableSampleSize(
                    opts.outWidth,
                    opts.outHeight,
                    point.x, point.y
            );
            Log.d("RedditFetchService", "Decoding image with sample size: " + opts.inSampleSize);
            // A failed decode returns null, so the method reports false without an exception.
            bitmap = BitmapFactory.decodeStream(imageStream, null, opts);
        } catch (IOException e) {
            Log.w("RedditFetchService", e.toString());
        } finally {
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (IOException e) {
                    Log.e("RedditFetchService", e.toString());
                }
            }
        }

        boolean ok = false;
        if (bitmap != null) {
            BackgroundMetadata metadata = new BackgroundMetadata(getClass().getCanonicalName());
            // The image URL and post id are stored with the background under the keys "image_url"
            // and "post_id".
            metadata.getUserObject().addProperty("image_url", url.toString());
            metadata.getUserObject().addProperty("post_id", imageId);

            BackgroundStorageHelper bsh = new BackgroundStorageHelper(this);
            bsh.setBackgroundFromBitmap(bitmap, metadata, true);
            // Recycled right after setBackgroundFromBitmap returns, so the helper must not keep
            // using this bitmap after the call.
            bitmap.recycle();

            System.gc();

            ok = true;
        }

        return ok;
    }

    /**
     * Uses a square of the longer screen side so the image can cover the screen in either
     * orientation; a 1080x1920 screen gives 1920x1920.
     */
    private Point getTargetSize() {
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int m = Math.max(point.x, point.y);
        return new Point(m, m);
    }

    /**
     * Returns a power of two that keeps both decoded sides at or above the target size. For
     * 8000x6000 against 1920x1920, the halves are 4000x3000; with size 1 both exceed 1920, so it
     * becomes 2; then 2000 exceeds but 1500 does not, so 2 is returned and the decode is
     * 4000x3000.
     */
    public static int findSuitableSampleSize(int width, int height, int targetWidth, int targetHeight) {
        int sampleSize = 1;

        // An image no larger than the target on both sides keeps size 1.
        if (width > targetWidth || height > targetHeight) {
            int halfWidth = width / 2;
            int halfHeight = height / 2;

            while ((halfWidth / sampleSize) > targetWidth &&
                    (halfHeight / sampleSize) > targetHeight) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }
}
