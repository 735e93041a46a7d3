/*
 * Nothing is asserted: the printed titles and simulation state and the PNG files under
 * target/screens are the output. save idles the main looper first, so pending layout and fragment
 * work lands before the decor view is drawn. field reads a private field by its declared name from
 * the object's own class. The engine steps must run in order: the engine exists only after the
 * looper idles, its view only after onSurfaceCreated, and the renderer needs onSurfaceCreated and
 * onSurfaceChanged before any onDrawFrame.
 */
package org.ralderel.rainpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Looper;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.graphics.MainRenderer;
import org.ralderel.rainpaper.simulation.RainSimulator;
import org.ralderel.rainpaper.simulation.SnowSimulator;
import org.ralderel.rainpaper.ui.AboutActivity;
import org.ralderel.rainpaper.ui.SettingsActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The start example (see README): plays the host's part only. Robolectric boots the application;
 * this opens the settings, Customize and About screens, prints the settings' titles and saves a
 * picture of each screen, then attaches the wallpaper engine to a surface, runs frames through its
 * renderer as GLSurfaceView would, and prints what the simulation holds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static void save(Activity activity, String name) throws IOException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. A view not yet laid out would give
        // zero, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // Creates target/screens on first use, relative to the directory the tests run in.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }

    /**
     * Prints only the group's direct children; nested preferences are not visited.
     */
    static void printTitles(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println("  " + preference.getTitle());
        }
    }

    /**
     * getDeclaredField looks only at the runtime class and not its superclasses, so the name must
     * be declared on that exact class.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void start() throws Exception {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragmentCompat root = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.drawer);
        System.out.println("Settings:");
        printTitles(root.getPreferenceScreen());
        save(settings, "settings");

        // The Customize picture is taken from the settings activity after the click, so the click
        // must show that screen in the same activity.
        root.findPreference("customize").performClick();
        save(settings, "customize");
        save(Robolectric.setupActivity(AboutActivity.class), "about");

        // the wallpaper engine on a surface, its frames driven as GLSurfaceView would
        RainpaperService service = Robolectric.setupService(RainpaperService.class);
        RainpaperServiceTest.Host host = new RainpaperServiceTest.Host();
        // 720 by 1280 is requested here, and the renderer below is given the same size.
        IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)))
                .attach(host, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, false, 720, 1280,
                        new Rect(), 0, 1, null);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        WallpaperService.Engine engine = (WallpaperService.Engine) field(host.mEngine, "mEngine");
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        GLSurfaceView view = (GLSurfaceView) field(engine, "mView");
        MainRenderer renderer = (MainRenderer) field(view, "mRenderer");
        // GL10 and EGLConfig are passed as null, so the renderer must cope without them; no GL
        // context exists under Robolectric.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 720, 1280);
        for (int frame = 1; frame <= 120; frame++) {
            renderer.onDrawFrame(null);
            // Prints on every 40th frame, that is frames 40, 80 and 120.
            if (frame % 40 == 0) {
                RainSimulator rain = (RainSimulator) field(renderer, "mRainSimulator");
                SnowSimulator snow = (SnowSimulator) field(renderer, "mSnowSimulator");
                System.out.println("frame " + frame + ": raindrops running " + rain.hasDynamicRaindrops()
                        + ", snowflakes " + snow.getSnowflakes().size());
            }
        }
    }
}
