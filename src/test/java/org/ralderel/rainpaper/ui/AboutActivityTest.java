package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.graphics.MainRenderer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsVersionCopyrightDependenciesAndThePreview() throws Exception {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("Rainpaper 2.2.5", ((TextView) about.findViewById(R.id.build)).getText().toString());
        Spanned copyright = (Spanned) ((TextView) about.findViewById(R.id.copyright_notice)).getText();
        assertTrue(copyright.getSpans(0, copyright.length(), URLSpan.class).length > 0);

        // each dependency by name, in bold up to its name only, opening its licence
        Spanned list = (Spanned) ((TextView) about.findViewById(R.id.thirdparty)).getText();
        String text = list.toString();
        assertTrue(text, text.startsWith("AndroidX") && text.contains("jsoup") && text.contains("Gson"));
        StyleSpan bold = list.getSpans(0, list.length(), StyleSpan.class)[0];
        // The first bold span ends at the first newline, so only the first entry's name line is
        // bold.
        assertEquals(text.indexOf('\n'), list.getSpanEnd(bold));
        ClickableSpan[] links = list.getSpans(0, list.length(), ClickableSpan.class);
        assertEquals(6, links.length);
        // The fifth link is treated as jsoup's; the comparison below holds only if it opens
        // licenses/jsoup-mit.txt.
        links[4].onClick(about.findViewById(R.id.thirdparty));
        // Runs the main-looper work posted by the click, so the licence dialog exists before it is
        // read.
        Screens.idle();
        TextView licence = Screens.dialog().findViewById(R.id.license);
        try (InputStream in = about.getAssets().open("licenses/jsoup-mit.txt")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), licence.getText().toString());
        }
        Screens.dialog().dismiss();

        // the preview runs the wallpaper's renderer, which follows the settings while shown
        PreviewView preview = about.findViewById(R.id.preview);
        // getDeclaredField with setAccessible reaches the field even though PreviewView does not
        // expose it.
        Field rendererField = PreviewView.class.getDeclaredField("mRenderer");
        rendererField.setAccessible(true);
        MainRenderer renderer = (MainRenderer) rendererField.get(preview);
        assertNotNull(renderer);
        assertTrue(EventBus.getDefault().isRegistered(renderer));
        // Null GL arguments mean these callbacks must not use their GL10 or EGLConfig parameters.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 160);
        renderer.onDrawFrame(null);

        // Up is handled here (Robolectric does not carry out the navigation itself)
        MenuItem up = new RoboMenuItem(android.R.id.home);
        assertTrue(about.onOptionsItemSelected(up));
    }
}
