/*
 * Copies byte streams into files or UTF-8 strings for Android code. downloadFile opens a URL
 * connection and passes its input to readStreamToFile, which copies it to disk and closes it. The
 * two readWholeTextFile overloads open an asset or a raw resource and decode it through
 * readWholeStreamAsText. They log read errors and return an empty string instead of throwing.
 */
package org.ralderel.rainpaper.utils;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public abstract class IOUtils {

    /**
     * Downloads a file from the given URL and stores it in the given file.
     * @param url source to get the file
     * @param file target to store the file to
     * @throws IOException
     */
    public static void downloadFile(URL url, File file) throws IOException {
        InputStream inputStream = null;

        try {
            URLConnection urlConnection = url.openConnection();
            // Sends a browser-style User-Agent header, set before getInputStream because request
            // properties can no longer be changed once the connection is open.
            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.82 Safari/537.36");
            urlConnection.setDoInput(true);
            inputStream = urlConnection.getInputStream();
            readStreamToFile(inputStream, file);
        } finally {
            // A failing close is ignored here, so a close error never replaces an exception thrown
            // by the download itself.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public static void readStreamToFile(InputStream inputStream, File file) throws IOException {
        // The try-with-resources closes the output file even when a read or write throws, and
        // opening it truncates any existing file.
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int bytesRead;
            // read returns -1 only at end of stream, and only the bytesRead actually filled are
            // written, so a short final chunk such as 100 of 4096 bytes leaves no stale bytes.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }
        } finally {
            // The caller's input stream is closed here as well, so callers must not reuse it
            // afterwards.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads every byte first and decodes them once as UTF-8, so no character is split.
     */
    private static String readWholeStreamAsText(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int numBytesRead;
        while ((numBytesRead = inputStream.read(buf)) != -1) {
            bytes.write(buf, 0, numBytesRead);
        }
        return bytes.toString("UTF-8");
    }

    public static String readWholeTextFile(AssetManager assets, String path) {
        InputStream inputStream = null;
        try {
            inputStream = assets.open(path);
            return readWholeStreamAsText(inputStream);
        } catch (IOException e) {
            Log.e("IOUtils", "error reading text file", e);
            // An unreadable asset yields an empty string, so callers cannot tell a failed read
            // from an empty file.
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("IOUtils", "error closing file", e);
                }
            }
        }
    }

    public static String readWholeTextFile(Resources res, int rawFileId) {
        // openRawResource throws Resources.NotFoundException for an unknown id outside the try, so
        // that case is not turned into an empty string.
        InputStream inputStream = res.openRawResource(rawFileId);
        try {
            return readWholeStreamAsText(inputStream);
        } catch (IOException e) {
            Log.e("IOUtils", "error reading text file", e);
            return "";
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e("IOUtils", "error closing file", e);
                }
            }
        }
    }

}
