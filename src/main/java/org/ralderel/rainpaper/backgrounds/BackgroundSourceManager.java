/*
 * Keeps a static map from background source IDs to factories that make connections, guarded by
 * locking on that map. initialize rebuilds it in order: built-in in-process sources at fixed IDs
 * 0, 2, 3 and 5, then public sources from other packages whose IDs were stored as JSON in shared
 * preferences. It then asks RegistrationService to offer each service found for the bind action
 * whose package is not yet mapped. installPublicSource and uninstallPublicSource add or drop a
 * package's entry and rewrite the stored JSON, while createConnection and getPublicSources read
 * the map for callers.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.ralderel.rainpaper.RainpaperApplication;
import org.ralderel.rainpaper.api.BackgroundSourceConnection;
import org.ralderel.rainpaper.api.BackgroundSourceInfo;
import org.ralderel.rainpaper.api.IBackgroundSource;
import org.ralderel.rainpaper.api.PrivateBackgroundSourceConnection;
import org.ralderel.rainpaper.api.PublicBackgroundSourceConnection;
import org.ralderel.rainpaper.reddit.RedditSource;

/**
 * Provides access to all installed background source connections.
 */
public abstract class BackgroundSourceManager {
    /** Last ID assigned to a public source. */
    private static final AtomicInteger sLastAssignedId =
            new AtomicInteger(500);

    /** Map of background source IDs to their connection factories. */
    private static final SparseArray<BackgroundSourceConnectionFactory>
            sFactories = new SparseArray<>();

    /** Create a connection to the specified background source. */
    public static BackgroundSourceConnection createConnection(Context context,
            int sourceId) {
        // The lookup holds the map's lock only briefly, and the connection is built outside it, so
        // a factory's work does not block other registry users.
        BackgroundSourceConnectionFactory factory;

        synchronized (sFactories) {
            factory = sFactories.get(sourceId);
        }

        if (factory != null) {
            return factory.createConnection(context);
        } else {
            // An ID with no factory yields null, so callers must check the result. Examples are an
            // ID never registered, a built-in whose register call failed, or an uninstalled public
            // source.
            return null;
        }
    }

    /**
     * Returns a list of all public background sources available for the
     * currently installed packages.
     */
    public static void getPublicSources(SparseArray<BackgroundSourceInfo> sourceList) {

        // Only entries made by the public factory are copied, keyed by their source ID, so
        // built-in sources are left out; an entry already in the caller's array under the same key
        // is overwritten by put.
        synchronized (sFactories) {
            for (int i = 0; i < sFactories.size(); i++) {
                BackgroundSourceConnectionFactory factory = sFactories.valueAt(i);

                if (factory instanceof PublicBackgroundSourceConnectionFactory) {
                    sourceList.put(sFactories.keyAt(i),
                            factory.getSourceInfo());
                }
            }
        }
    }

    /** Initializes the background source manager. */
    public static void initialize(RainpaperApplication context) {
        synchronized (sFactories) {
            // Clearing first makes each initialize call rebuild the whole map. The ID counter is
            // not reset here and only grows, so IDs handed out earlier in the process are not
            // handed out again.
            sFactories.clear();

            // Built-in private sources
            installPrivateFactory(0, DefaultBackgroundSource.initialize(context));
            // The built-in sources take fixed IDs below 500, where public IDs begin, so the two
            // ranges cannot collide.
            installPrivateFactory(2, GallerySource.initialize(context));
            installPrivateFactory(3, RedditSource.initialize(context));
            installPrivateFactory(5, VideoSource.initialize(context));

            // Stored public sources are loaded while the lock is still held, so other callers
            // never see the built-ins without the restored registry entries.
            loadSourceRegistry(context);
        }

        // Offer public sources that have not been loaded already
        PackageManager packageManager = context.getPackageManager();
        // This finds every installed service that answers the bind action, including ones already
        // in the map.
        Intent findSourceIntent = new Intent("org.ralderel.rainpaper.api.BIND_BACKGROUND_SERVICE");
        List<ResolveInfo> availableSources = packageManager.queryIntentServices(findSourceIntent, 0);

        for (ResolveInfo info : availableSources) {
            String packageName = info.serviceInfo.packageName;

            // Packages already mapped, including those restored from the registry just above, are
            // skipped so that only new sources are offered.
            if (isSourcePackageInstalled(packageName)) {
                continue;
            }

            Intent offerIntent = new Intent(context, RegistrationService.class);
            offerIntent.setAction("org.ralderel.rainpaper.api.PUBLIC_SOURCE_OFFER");
            offerIntent.putExtra("package", packageName);

            // The offer is handed to RegistrationService by package name; this method does not add
            // anything to the map itself.
            context.startService(offerIntent);
        }
    }

    private static void installPrivateFactory(int id, IBackgroundSource source)
    {
        // register tells the source its ID. If it throws RemoteException the source gets no
        // factory, and createConnection then returns null for that ID.
        try {
            source.register(id);
        } catch (RemoteException ex) {
            // If the source isn't usable, don't add it
            return;
        }

        // Private factories carry no source info, which getPublicSources never reads because it
        // skips them.
        PrivateBackgroundSourceConnectionFactory factory =
                new PrivateBackgroundSourceConnectionFactory(source, null);

        sFactories.put(id, factory);
    }

    static void installPublicSource(Context context, String packageName,
            IBackgroundSource source) throws RemoteException
    {
        // Resolve the source's metadata
        BackgroundSourceInfo sourceInfo = resolveSourceInfo(context, packageName);

        // A package whose service no longer resolves for the bind action gets no entry and no ID.
        if (sourceInfo == null) {
            return;
        }

        // Check if the package is already installed
        synchronized (sFactories) {
            // A package that already has a public entry is not added again, so repeated offers
            // keep its first ID.
            for (int i = 0; i < sFactories.size(); i++) {
                if (!(sFactories.valueAt(i) instanceof PublicBackgroundSourceConnectionFactory)) {
                    continue;
                }

                PublicBackgroundSourceConnectionFactory currentFactory =
                        (PublicBackgroundSourceConnectionFactory)sFactories.valueAt(i);

                if (currentFactory.mPackageName.equals(packageName)) {
                    return;
                }
            }
        }

        // The counter starts at 500 and is raised to the highest stored ID, so with stored IDs 501
        // and 503 the next install gets 504. The number is taken before register runs; if register
        // throws, that ID is skipped and nothing is mapped or saved.
        int sourceId = sLastAssignedId.incrementAndGet();
        source.register(sourceId);

        PublicBackgroundSourceConnectionFactory factory =
                new PublicBackgroundSourceConnectionFactory(packageName, sourceInfo);

        synchronized (sFactories) {
            sFactories.put(sourceId, factory);
        }

        // The registry is rewritten after the map changes, so the new entry is restored by the
        // next initialize.
        saveSourceRegistry(context);
        Log.i("BackgroundSourceManager", "Installed source: " + sourceInfo.getName());
    }

    private static boolean isSourcePackageInstalled(String packageName) {
        synchronized (sFactories) {
            for (int i = 0; i < sFactories.size(); i++) {
                if (!(sFactories.valueAt(i) instanceof PublicBackgroundSourceConnectionFactory)) {
                    continue;
                }

                PublicBackgroundSourceConnectionFactory currentFactory =
                        (PublicBackgroundSourceConnectionFactory)sFactories.valueAt(i);

                if (currentFactory.mPackageName.equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the JSON written by saveSourceRegistry and maps a public factory for each stored
     * entry. initialize calls it with the map's lock already held. A missing preference means no
     * public source was ever saved.
     */
    private static synchronized void loadSourceRegistry(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("sources", Context.MODE_PRIVATE);
        String packages = preferences.getString("sources", null);

        if (packages == null) {
            return;
        }

        // The stored form maps each ID string to an object holding its package. For example
        // {"501":{"package":"a.b"}} yields a factory for package a.b under ID 501.
        JsonObject root = JsonParser.parseString(packages).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            JsonObject source = entry.getValue().getAsJsonObject();
            String packageName = source.get("package").getAsString();
            BackgroundSourceInfo sourceInfo = resolveSourceInfo(context, packageName);

            // Entries for packages that are gone or no longer answer the bind action are not
            // mapped. They also drop out of storage the next time it is saved.
            if (sourceInfo == null) {
                continue;
            }

            PublicBackgroundSourceConnectionFactory factory =
                    new PublicBackgroundSourceConnectionFactory(packageName, sourceInfo);

            int id = Integer.parseInt(entry.getKey());

            // Stored IDs under 500 are ignored because that range belongs to the built-in sources.
            if (id >= 500) {
                sFactories.put(id, factory);
                // New public ids are assigned above every stored one.
                if (id > sLastAssignedId.get()) {
                    sLastAssignedId.set(id);
                }
            }
        }
    }

    private static ResolveInfo resolveSourceByPackage(Context context, String packageName)
    {
        Intent intent = new Intent("org.ralderel.rainpaper.api.BIND_BACKGROUND_SERVICE");
        PackageManager pm = context.getPackageManager();
        intent.setPackage(packageName);

        // GET_META_DATA is requested so that resolveSourceInfo can read the settings activity
        // entry from the service's meta-data bundle. A null result means the package has no such
        // service.
        return pm.resolveService(intent, PackageManager.GET_META_DATA);
    }

    private static BackgroundSourceInfo resolveSourceInfo(Context context, String packageName) {
        ResolveInfo info = resolveSourceByPackage(context, packageName);

        if (info == null || info.serviceInfo == null) {
            return null;
        }

        Bundle metadata = info.serviceInfo.metaData;
        CharSequence name = info.loadLabel(context.getPackageManager());
        ComponentName settingsActivity = null;

        // The settings activity is optional: without this meta-data entry the info carries a null
        // component. When present, the activity name is paired with the source's own package.
        if (metadata != null && metadata.containsKey("org.ralderel.rainpaper.api.SETTINGS_ACTIVITY")) {
            String activityName = metadata.getString("org.ralderel.rainpaper.api.SETTINGS_ACTIVITY");

            settingsActivity = new ComponentName(packageName, activityName);
        }

        Drawable icon = info.loadIcon(context.getPackageManager());

        // The label and icon come from the resolved service as the package manager reports them
        // when this runs.
        return new BackgroundSourceInfo(name.toString(), settingsActivity, icon);
    }

    /**
     * Writes only public entries, keyed by ID, and replaces the whole stored string. Built-in
     * sources are recreated by initialize and never stored. apply commits to memory at once and
     * writes to disk later.
     */
    private static synchronized void saveSourceRegistry(Context context) {
        JsonObject root = new JsonObject();

        for (int i = 0; i < sFactories.size(); i++) {
            if (!(sFactories.valueAt(i) instanceof PublicBackgroundSourceConnectionFactory)) {
                continue;
            }

            PublicBackgroundSourceConnectionFactory factory =
                    (PublicBackgroundSourceConnectionFactory)sFactories.valueAt(i);

            JsonObject source = new JsonObject();
            source.addProperty("package", factory.mPackageName);

            // A public source with ID 502 in package a.b adds "502":{"package":"a.b"} to the root
            // object.
            root.add(Integer.toString(sFactories.keyAt(i)), source);
        }

        SharedPreferences preferences = context.getSharedPreferences("sources", Context.MODE_PRIVATE);
        preferences.edit().putString(
                "sources",
                root.toString()).apply();
    }

    /**
     * Removes the public entry for a package, if it has one. A package without an entry returns
     * early and leaves storage and the active source untouched.
     */
    static void uninstallPublicSource(Context context, String packageName) {
        PublicBackgroundSourceConnectionFactory factory = null;
        int id = -1;

        synchronized (sFactories) {
            for (int i = 0; i < sFactories.size(); i++) {
                if (!(sFactories.valueAt(i) instanceof PublicBackgroundSourceConnectionFactory)) {
                    continue;
                }

                factory =
                        (PublicBackgroundSourceConnectionFactory)sFactories.valueAt(i);

                if (factory.mPackageName.equals(packageName)) {
                    id = sFactories.keyAt(i);
                    break;
                }

                // Resetting here leaves factory non-null only when the loop broke on a match, so a
                // loop that finds no match leads to the early return.
                factory = null;
            }

            if (factory != null && id != -1) {
                sFactories.remove(id);
            } else {
                return;
            }
        }

        // Fall back to another source if the removed one was active
        BackgroundStorage storage = new BackgroundStorage(context);
        int activeSourceId = storage.getBackgroundSourceId();

        // If the removed source was the active one, the active source switches to ID 3, the one
        // RedditSource provides, so the active ID does not point at the removed entry.
        if (id == activeSourceId) {
            storage.setBackgroundSource(3, null);
        }

        saveSourceRegistry(context);
        Log.i("BackgroundSourceManager", "Uninstalled source: " + packageName);
    }

    /** Factory implementation for public sources. */
    private static class PublicBackgroundSourceConnectionFactory
            implements BackgroundSourceConnectionFactory {
        /**
         * Each connection is made from the package name, while the info object is resolved once,
         * when the factory is built.
         */
        private final String mPackageName;
        private final BackgroundSourceInfo mSourceInfo;

        PublicBackgroundSourceConnectionFactory(String packageName, BackgroundSourceInfo sourceInfo) {
            mPackageName = packageName;
            mSourceInfo = sourceInfo;
        }

        @Override
        public BackgroundSourceConnection createConnection(Context context) {
            return new PublicBackgroundSourceConnection(context, mPackageName);
        }

        @Override
        public BackgroundSourceInfo getSourceInfo() {
            return mSourceInfo;
        }
    }

    /** Factory implementation for private sources. */
    private static class PrivateBackgroundSourceConnectionFactory
            implements BackgroundSourceConnectionFactory {
        /**
         * Built-in sources run in the app's process, so every connection from this factory wraps
         * this same source object.
         */
        private final IBackgroundSource mSource;
        private final BackgroundSourceInfo mSourceInfo;

        PrivateBackgroundSourceConnectionFactory(IBackgroundSource source,
                BackgroundSourceInfo sourceInfo) {
            mSource = source;
            mSourceInfo = sourceInfo;
        }

        @Override
        public BackgroundSourceConnection createConnection(Context context) {
            return new PrivateBackgroundSourceConnection(mSource);
        }

        @Override
        public BackgroundSourceInfo getSourceInfo() {
            return mSourceInfo;
        }
    }

    /** Base interface for background source factory classes. */
    private interface BackgroundSourceConnectionFactory {
        /** Creates a background source connection. */
        BackgroundSourceConnection createConnection(Context context);

        /** Retrieves the background source's metadata. */
        BackgroundSourceInfo getSourceInfo();
    }
}
