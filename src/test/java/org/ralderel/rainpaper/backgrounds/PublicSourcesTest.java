/*
 * Checks public sources, which are background sources living in other apps. installOtherApp puts a
 * fake package into Robolectric's package manager with the IS_SOURCE flag, a service answering
 * BIND_BACKGROUND_SERVICE and a settings activity, and binding it yields an OtherAppSource stub.
 * Offers go through RegistrationService.onHandleIntent; the offered source is registered with an
 * id from 501 upward and recorded in the "sources" preferences. The test then simulates a restart,
 * activates the public source so that it stores its image through the server, and checks which ids
 * start a network request update. Finally it unregisters the source, which returns the active
 * source to 3.
 */
package org.ralderel.rainpaper.backgrounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.api.BackgroundSourceInfo;
import org.ralderel.rainpaper.api.IBackgroundSource;
import org.ralderel.rainpaper.api.IRainpaperServer;
import org.ralderel.rainpaper.api.RainpaperServer;
import org.ralderel.rainpaper.api.SaveBackgroundResult;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PublicSourcesTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * onHandleIntent is called directly on this instance, on the test thread, instead of through a
     * started intent.
     */
    private final RegistrationService mRegistration =
            Robolectric.buildService(RegistrationService.class).create().get();

    /** Another app's source, as its service's binder. */
    private static class OtherAppSource extends IBackgroundSource.Stub {
        /**
         * Set by register during an offer; the test also sets it before activation.
         */
        int mId;
        String mImage;

        @Override public void activate(IRainpaperServer server, Bundle options) throws android.os.RemoteException {
            // Stores the image named by mImage as this source's background, tagged with the id it
            // holds and with history cleared.
            server.storeBackground(new Intent().setData(Uri.parse(mImage)), new BackgroundMetadata(mId, false), true);
        }
        @Override public void deactivate() { }
        @Override public long getRefreshInterval() { return 0; }
        @Override public void handleCustomIntent(Intent intent) { }
        @Override public void initializeHistory() { }
        @Override public boolean isAutoRefreshEnabled() { return false; }
        @Override public boolean isManualRefreshSupported() { return false; }
        @Override public boolean isSaveImageSupported() { return false; }
        @Override public boolean refresh(IRainpaperServer server) { return false; }
        @Override public void register(int id) { mId = id; }
        @Override public boolean requiresWifi() { return false; }
        @Override public SaveBackgroundResult saveImage(BackgroundMetadata metadata, String filename) { return null; }
        @Override public void updateOptions(IRainpaperServer server, Bundle options, boolean fromUser) { }
        @Override public boolean usesNetwork() { return true; }
    }

    /**
     * Sets up everything the app looks for in a source package. The application carries IS_SOURCE
     * meta-data. A service component named after the package plus ".Source" gets a label and
     * SETTINGS_ACTIVITY meta-data. An intent filter covers the bind action.
     */
    private OtherAppSource installOtherApp(String packageName, String label) {
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = packageName;
        application.metaData = new Bundle();
        application.metaData.putBoolean("org.ralderel.rainpaper.api.IS_SOURCE", true);
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = application;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Source");
        ServiceInfo service = shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(component);
        service.nonLocalizedLabel = label;
        service.metaData = new Bundle();
        service.metaData.putString("org.ralderel.rainpaper.api.SETTINGS_ACTIVITY", packageName + ".Settings");
        // Writes the edited label and meta-data back to the package manager.
        shadowOf(mApp.getPackageManager()).addOrUpdateService(service);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter("org.ralderel.rainpaper.api.BIND_BACKGROUND_SERVICE"));

        OtherAppSource source = new OtherAppSource();
        // Bind requests for the action restricted to this package are answered with the stub, so
        // the other app's service runs inside the test process.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("org.ralderel.rainpaper.api.BIND_BACKGROUND_SERVICE").setPackage(packageName),
                component, source);
        return source;
    }

    private void offer(String action, String packageName) {
        mRegistration.onHandleIntent(new Intent(action).putExtra("package", packageName));
        // Lets the bind and registration callbacks queued on the main looper run before the test
        // reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offeredSourcesAreInstalledUsedAndRemoved() throws Exception {
        OtherAppSource first = installOtherApp("com.example.first", "First");
        offer("org.ralderel.rainpaper.api.PUBLIC_SOURCE_OFFER", "com.example.first");
        // The first public id handed out is 501.
        assertEquals(501, first.mId);
        SparseArray<BackgroundSourceInfo> sources = new SparseArray<>();
        BackgroundSourceManager.getPublicSources(sources);
        assertEquals("First", sources.get(501).getName());
        assertEquals(new ComponentName("com.example.first", "com.example.first.Settings"),
                sources.get(501).getSettingsActivity());
        // The package name is kept in the "sources" preferences, so the source can be restored on
        // a later start.
        assertTrue(mApp.getSharedPreferences("sources", 0).getString("sources", "").contains("com.example.first"));

        // after a restart (a new process counts from 500 again) the stored source keeps its id
        // and a new one gets the next
        Field counter = BackgroundSourceManager.class.getDeclaredField("sLastAssignedId");
        counter.setAccessible(true);
        ((AtomicInteger) counter.get(null)).set(500);
        BackgroundSourceManager.initialize((org.ralderel.rainpaper.RainpaperApplication) mApp);
        OtherAppSource second = installOtherApp("com.example.second", "Second");
        offer("org.ralderel.rainpaper.api.PUBLIC_SOURCE_OFFER", "com.example.second");
        assertEquals(502, second.mId);
        sources.clear();
        BackgroundSourceManager.getPublicSources(sources);
        assertEquals("First", sources.get(501).getName());

        // the active public source stores its background through the server
        BackgroundStorage storage = new BackgroundStorage(mApp);
        first.mImage = Images.image(mApp, "first.png", Color.CYAN, 20, 20);
        // Pins mId to 501, so the metadata that activate sends carries the id the storage selects
        // next.
        first.mId = 501;
        storage.setBackgroundSource(501, null);
        // Lets the bind and the activate call queued on the main looper run before the stored
        // background is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(501, storage.getBackgroundSourceId());
        assertEquals(501, storage.getBackgroundMetadata().getSourceId());
        assertTrue(Images.near(Color.CYAN, Images.storedColor(mApp)));

        shadowOf(mApp).clearStartedServices();
        // Only the public source 501 leads to an UPDATE_NETWORK_REQUEST service start; id 3 starts
        // nothing here.
        RainpaperServer.get().onNetworkOptionsChanged(3);
        assertEquals(null, shadowOf(mApp).getNextStartedService());
        RainpaperServer.get().onNetworkOptionsChanged(501);
        assertEquals("org.ralderel.rainpaper.action.UPDATE_NETWORK_REQUEST", shadowOf(mApp).getNextStartedService().getAction());

        // Unregistering the active source removes it from the list and falls back to source 3.
        offer("org.ralderel.rainpaper.api.PUBLIC_SOURCE_UNREGISTER", "com.example.first");
        sources.clear();
        BackgroundSourceManager.getPublicSources(sources);
        assertEquals(null, sources.get(501));
        assertEquals(3, storage.getBackgroundSourceId());
    }
}
