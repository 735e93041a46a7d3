package org.ralderel.rainpaper.backgrounds;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Test helper: solid-colour images to pick, and the colour of the stored background. Each test
 * class holds one test, since the sources are process-wide singletons bound to the application
 * that started first.
 */
final class Images {
    private Images() {
    }

    static String image(Application app, String name, int color, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file).toString();
    }

    static int storedColor(Application app) {
        Bitmap stored = BitmapFactory.decodeFile(new File(app.getFilesDir(), "background.jpg").getPath());
        return stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2);
    }

    static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 8
                && Math.abs(Color.green(expected) - Color.green(actual)) < 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
    }
}
