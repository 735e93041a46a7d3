/*
 * Walks through the background source picker. Clicking the background_image preference opens a
 * list dialog, and the test checks each row's name and whether it is ticked. A long press on a row
 * then opens a menu whose first item leads to that source's settings dialog. Screens supplies the
 * helpers that open the activity, click preferences and fetch the latest dialog.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SourceDialogTest {
    @Test
    public void listsTheSourcesWithTheActiveOneTickedAndTheirSettings() {
        SettingsActivity activity = Screens.open();
        SettingsFragment settings = Screens.root(activity);
        Screens.click(settings, "background_image");
        AlertDialog dialog = Screens.dialog();
        ListView list = dialog.getListView();

        String[] names = {"My images", "My videos", "Backgrounds from Reddit"};
        assertEquals(3, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // getView with a null convertView builds a fresh row from the adapter, so the name and
            // tick are read from the adapter's state.
            CheckedTextView row = list.getAdapter().getView(i, null, list).findViewById(android.R.id.text1);
            assertEquals(names[i], row.getText().toString());
            // reddit (3) is the active source after the first start
            assertEquals(i == 2, row.isChecked());
        }

        // a long press offers each source's settings: for reddit, its subreddits
        assertTrue(list.getChildAt(2).performLongClick());
        Screens.idle();
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Settings", menu.getListView().getAdapter().getItem(0).toString());
        // Item 0 of the menu opens the settings dialog, which is recognised by the
        // refresh_interval view it carries.
        menu.getListView().performItemClick(null, 0, 0);
        Screens.idle();
        assertNotNull(Screens.dialog().findViewById(R.id.refresh_interval));
    }
}
