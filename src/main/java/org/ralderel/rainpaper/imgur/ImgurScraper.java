package org.ralderel.rainpaper.imgur;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Static helpers that turn an imgur page URL into a direct i.imgur.com image URL, or null when
 * none can be found.
 */
abstract public class ImgurScraper {

    private final static Pattern IMGUR_DIRECT_PATTERN = Pattern.compile("^(https?:)?//i\\.imgur\\.com/", Pattern.CASE_INSENSITIVE);

    /**
     * Returns the src of the largest i.imgur.com image on the page by pixel area, or null if no
     * image qualifies.
     */
    private static String findLargestImageInDocument(final Document document) throws IOException {
        int largestImageArea = 0;
        String largestImageUrl = null;

        // scan through the page and get the url for the largest image
        for (Element imgElement : document.select("img")) {

            // make sure the source url is non-null and starts with i.imgur.com
            final String imgSrc = imgElement.attr("src");
            // Only direct imgur images count, so avatars and images from other hosts are skipped.
            if (imgSrc == null || imgSrc.isEmpty() || !IMGUR_DIRECT_PATTERN.matcher(imgSrc).find())
                continue;

            // set once the image is known to be larger than the previous largest
            boolean validImageFound = false;

            // evaluate the area of the image by using 'width' and 'height' properties if they exist
            // TODO: check if these properties will lie, then add additional checks to avoid thumbnails
            if (imgElement.hasAttr("width") && imgElement.hasAttr("height")) {
                // The declared attributes are trusted here without downloading. A value that is no
                // pixel count, such as "100%", leaves the image to be measured below.
                try {
                    final int area = Integer.parseInt(imgElement.attr("width")) * Integer.parseInt(imgElement.attr("height"));
                    // The comparison is strict, so on equal area the first image seen is kept.
                    if (area > largestImageArea) {
                        validImageFound = true;
                        largestImageArea = area;
                        largestImageUrl = imgSrc;
                    }
                } catch (NumberFormatException ignored) {
                }
            }

            // check the image's actual dimensions if it could be larger than previous largest
            if (!validImageFound) {
                // Reached when attributes are missing or not larger.
                URL url;
                try {
                    url = new URL(withScheme(imgSrc));
                } catch (MalformedURLException e) {
                    Log.e("ImgurScraper", "malformed url found on imgur page", e);
                    continue;
                }

                // With inJustDecodeBounds only the header is read, so outWidth and outHeight are
                // filled in but no bitmap is allocated.
                final BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                InputStream in = null;
                try {

                    // open a new connection to the image url
                    final URLConnection conn = url.openConnection();
                    conn.setDoInput(true);
                    conn.setRequestProperty(
                            "User-Agent",
                            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.82 Safari/537.36"
                    );
                    conn.connect();
                    in = conn.getInputStream();

                    // decode an image from the connection just to check the dimensions
                    BitmapFactory.decodeStream(in, null, opts);
                } catch (IOException e) {
                    // one image that fails to download does not end the scan
                    Log.e("ImgurScraper", "could not measure image " + imgSrc, e);
                    continue;
                }
                finally {

                    // close the connection
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignored) { }
                    }
                }

                // check if the image is larger than previous largest
                final int area = opts.outWidth * opts.outHeight;
                // If the decode fails, outWidth and outHeight stay at -1, giving area 1, which
                // only wins while nothing larger has been found.
                if (area > largestImageArea) {
                    largestImageArea = area;
                    largestImageUrl = imgSrc;
                }
            }
        }

        return largestImageUrl;
    }



    /**
     * Will return a direct image URL for the given URL.
     *
     * @param viewUrl The URL which is to be processed.
     * @return The direct image URL, null on error.
     */
    public static URL getDirectImageURL(final URL viewUrl) throws MalformedURLException {
        // scrape the imgur page
        String fileUrl = viewUrl.toString().replace("http://", "https://");
        // An I/O failure is logged and reported as null rather than thrown. Only a malformed final
        // URL throws.
        try {
            fileUrl = scrape(fileUrl);
        } catch (IOException e) {
            Log.e("ImgurScraper", "Could not get direct image URL for " + fileUrl, e);
            return null;
        }
        if (fileUrl == null)
            return null;

        // parse the string url into URL object
        return new URL(withScheme(fileUrl).replace("http://", "https://"));
    }

    /** Gives a protocol-relative address ("//i.imgur.com/...") the https scheme. */
    private static String withScheme(final String url) {
        return url.startsWith("//") ? "https:" + url : url;
    }

    /**
     * Returns a direct image URL string, or null when the page yields none. Tries the redirect
     * target first, then the image_src link, then the largest image.
     */
    private static String scrape(final String viewUrl) throws IOException {

        final Connection conn = Jsoup.connect(viewUrl)
                .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.82 Safari/537.36")
                .followRedirects(true);

        final Connection.Response res;

        // execute the request
        try {
            // Jsoup rejects non-HTML responses, so a redirect straight to an image file ends up in
            // the catch below.
            res = conn.execute();
        } catch (final UnsupportedMimeTypeException e) {

            // check if we were redirected to i.imgur.com, Jsoup throws
            // if the content type is not text/html
            final String redirectUrl = e.getUrl();
            try {
                final URI uri = new URI(redirectUrl);
                // Only a redirect that lands on i.imgur.com is accepted. getHost() can return null
                // for a URI with no host, which throws here.
                if (uri.getHost().equals("i.imgur.com"))
                    return redirectUrl;
                else
                    // invalid imgur url
                    return null;
            } catch (final URISyntaxException ex) {
                return null;
            }
        }
        final Document doc = res.parse();

        // lets try to get the image_src from the HTML
        final Elements imgSrc = doc.select("link[rel=image_src]");
        // The page's image_src link is preferred over scanning every img element.
        if (!imgSrc.isEmpty()) {
            final Element aEl = imgSrc.first();
            if (aEl.hasAttr("href"))
                return aEl.attr("href");
        }

        // last try, not a single page picture (probably) or an album
        return findLargestImageInDocument(doc);
    }
}
