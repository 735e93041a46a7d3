/*
 * Drives the live wallpaper service the way the system's wallpaper host does: it binds the service
 * and attaches an engine over IWallpaperService, with a Host that captures the engine. It then
 * checks the services the engine starts, its EventBus registration, that its view survives a
 * second surface, that its renderer subscribes only while visible, and that detaching unregisters
 * both. Location and weather sync are switched on and coarse location is granted first, so the
 * engine schedules both. Reflection reaches the Engine inside the binder wrapper, and its mView
 * field, so the test can call engine callbacks directly.
 */
package org.ralderel.rainpaper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperColors;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Binder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.ralderel.rainpaper.events.DimAmountChangedEvent;
import org.ralderel.rainpaper.events.LocationServicesChangedEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RainpaperServiceTest {
    /** The host's side of the connection: it receives the engine. */
    static class Host extends IWallpaperConnection.Stub {
        /**
         * Set by attachEngine and null until the work queued by attach has run on the main looper.
         */
        IWallpaperEngine mEngine;

        @Override public void attachEngine(IWallpaperEngine engine, int displayId) { mEngine = engine; }
        @Override public void engineShown(IWallpaperEngine engine) { }
        @Override public ParcelFileDescriptor setWallpaper(String name) { return null; }
        @Override public void onWallpaperColorsChanged(WallpaperColors colors, int displayId) { }
        @Override public void onLocalWallpaperColorsChanged(RectF area, WallpaperColors colors, int displayId) { }
    }

    @Test
    public void engineSchedulesAndFollowsTheSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RainpaperService service = Robolectric.setupService(RainpaperService.class);
        IWallpaperService wallpaperService = IWallpaperService.Stub.asInterface(
                service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
        Host host = new Host();
        // location updates go to Play services, a host that is not here: they are asked for, and
        // stopped when the settings say so
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("location_enable", true).putBoolean("weather_synchronize", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Drops services started during setup, so the loop below sees only what the new engine
        // starts.
        shadowOf(app).clearStartedServices();
        Binder windowToken = new Binder();
        // Not a preview, a 320 by 480 requested size, no padding, display 0.
        wallpaperService.attach(host, windowToken, WindowManager.LayoutParams.TYPE_WALLPAPER, false,
                320, 480, new Rect(), 0, 1, null);
        // Runs the work attach queued on the main looper; without it host.mEngine is still null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.mEngine);

        List<String> actions = new ArrayList<>();
        Intent started;
        // Drains every started service intent into a list, so both schedule actions can be checked
        // whatever their order and whatever else was started.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            actions.add(started.getAction());
        }
        assertTrue(actions.toString(), actions.contains("org.ralderel.rainpaper.action.SCHEDULE"));
        assertTrue(actions.toString(), actions.contains("org.ralderel.rainpaper.weather.action.ACTION_SCHEDULE"));

        // The binder handed to attachEngine holds the Engine in a field named mEngine. Reading it
        // gives the Engine itself, whose callbacks the test calls directly.
        Field engineField = host.mEngine.getClass().getDeclaredField("mEngine");
        engineField.setAccessible(true);
        WallpaperService.Engine engine = (WallpaperService.Engine) engineField.get(host.mEngine);
        assertTrue(EventBus.getDefault().isRegistered(engine));
        Field view = engine.getClass().getDeclaredField("mView");
        view.setAccessible(true);
        // the host's surface, then a new one: the same view serves both
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        Object firstView = view.get(engine);
        assertNotNull(firstView);
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        assertSame(firstView, view.get(engine));
        // While visible, the renderer's subscription to dim changes is present.
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(DimAmountChangedEvent.class));
        // Hiding the wallpaper drops that subscription, and showing it again adds it back.
        engine.onVisibilityChanged(false);
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(DimAmountChangedEvent.class));
        engine.onVisibilityChanged(true);
        assertTrue(EventBus.getDefault().hasSubscriberForEvent(DimAmountChangedEvent.class));

        // Posts a location-services change to the registered engine. The test only needs it
        // handled without an exception before detaching.
        EventBus.getDefault().post(new LocationServicesChangedEvent(false, true));

        // Detaches with the same window token used for attach. Idling then runs the queued
        // teardown before the registration is checked.
        wallpaperService.detach(windowToken);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EventBus.getDefault().isRegistered(engine));
        // the view's renderer goes with the engine
        assertFalse(EventBus.getDefault().hasSubscriberForEvent(DimAmountChangedEvent.class));
    }
}
