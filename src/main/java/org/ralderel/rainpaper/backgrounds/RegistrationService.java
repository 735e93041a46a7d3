/*
 * Reacts to other packages offering or withdrawing themselves as public background sources. An
 * offer is accepted only if the package's manifest metadata sets IS_SOURCE to true; the service
 * then binds through PublicBackgroundSourceConnection and, in the connect callback, installs the
 * source through BackgroundSourceManager, disconnects and stops itself. Withdrawal requests remove
 * the source directly and stop the service. Intents with no action or no "package" extra are
 * ignored.
 */
package org.ralderel.rainpaper.backgrounds;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import org.ralderel.rainpaper.InterceptableIntentService;
import org.ralderel.rainpaper.api.BackgroundSourceConnection;
import org.ralderel.rainpaper.api.PublicBackgroundSourceConnection;

/**
 * RegistrationService is a service that can handle dynamic installation and uninstallation of
 * background sources.
 */
public class RegistrationService extends InterceptableIntentService {
    public final static String TAG = "RegistrationService";

    public RegistrationService() {
        super("RegistrationService", false);
    }

    private void handleInstallRequest(final String packageName) {
        Log.d(TAG, "got install request for package " + packageName);

        // Check the app manifest to see if package is valid.
        if (!isPackageBackgroundSource(packageName)) {
            Log.d(TAG, "package is not a background source");
            return;
        }

        // Connect
        final BackgroundSourceConnection connection =
                new PublicBackgroundSourceConnection(this, packageName);
        // The callback disconnects in finally, so the binding is released even when installation
        // throws, before stopSelf runs.
        boolean result = connection.connect(source -> {
            try {
                BackgroundSourceManager.installPublicSource(this, packageName, source);
            } catch (RemoteException e) {
                Log.e(TAG, "remote error during source installation", e);
            } finally {
                connection.disconnect();
            }

            stopSelf();
        });

        // If binding fails the callback never runs, so the connection is released here instead.
        if (!result) {
            Log.e(TAG, "Unexpected error during source installation (could not bind)");
            connection.disconnect();
        }
    }

    private void handleUninstallRequest(String packageName) {
        Log.i(TAG, "Got uninstall request for package" + packageName);
        BackgroundSourceManager.uninstallPublicSource(this, packageName);
        stopSelf();
    }

    /**
     * False for a null name, a package that cannot be found, a package without metadata, or
     * metadata where IS_SOURCE is missing or false.
     */
    private boolean isPackageBackgroundSource(String packageName) {
        if (packageName == null)
            return false;

        // Check the app manifest to see if package is valid.
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo;

        try {
            applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "package could not be inspected as potential background source", e);
            return false;
        }

        Bundle metaData = applicationInfo.metaData;
        if (metaData == null) {
            Log.e(TAG, "missing metadata for package " + packageName);
            return false;
        }

        if (!metaData.getBoolean("org.ralderel.rainpaper.api.IS_SOURCE", false))
            return false;

        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() == null)
            return;

        if (intent.getAction().equals("org.ralderel.rainpaper.api.PUBLIC_SOURCE_OFFER")) {
            // When a source announces availability
            String packageName = intent.getStringExtra("package");
            if (packageName != null)
                handleInstallRequest(packageName);
        } else if (intent.getAction().equals("org.ralderel.rainpaper.api.PUBLIC_SOURCE_UNREGISTER")) {
            String packageName = intent.getStringExtra("package");
            if (packageName != null)
                handleUninstallRequest(packageName);
        }
    }
}
