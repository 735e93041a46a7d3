/*
 * Static table mapping each integer source id to its singleton, filled once at class load with ids
 * 0 to 3. Lookups and bulk initialization lock the table, and findSource returns null for an
 * unknown id.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.Context;
import android.util.SparseArray;

import org.ralderel.rainpaper.reddit.RedditSource;

public class BackgroundSourceRegistry {
    private static final SparseArray<BackgroundSource> sSources = new SparseArray<>();

    static {
        synchronized (sSources) {
            sSources.append(0, DefaultBackgroundSource.get());
            sSources.append(1, SingleImageSource.get());
            sSources.append(2, GallerySource.get());
            sSources.append(3, RedditSource.get());
        }
    }

    public static BackgroundSource findSource(int sourceId) {
        synchronized (sSources) {
            return sSources.get(sourceId);
        }
    }

    public static void initialize(Context context) {
        synchronized (sSources) {
            // get(i) looks up by key rather than by index, so this visits every source only while
            // the ids stay contiguous from 0.
            for (int i = 0; i < sSources.size(); ++i) {
                sSources.get(i).initialize(context);
            }
        }
    }
}
