/*
 * Starts from a default gallery refresh interval of two hours and opens the background-source
 * dialog. It long-presses the first source and picks the first item of the dialog that appears,
 * which brings up the interval list, where position 3 is checked. Choosing position 1 stores 30
 * minutes as 1,800,000 milliseconds.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.backgrounds.GallerySource;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryIntervalTest {
    @Test
    public void theIntervalIsPickedInMinutesAndStoredInMilliseconds() {
        SettingsActivity activity = Screens.open();
        assertEquals(2 * 3600000L, GallerySource.get().getRefreshInterval());
        Screens.click(Screens.root(activity), "background_image");
        ListView sources = Screens.dialog().getListView();
        sources.getChildAt(0).performLongClick();
        Screens.idle();
        // performItemClick accepts a null view here, which clicks position 0 without building its
        // row.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        Screens.idle();

        ListView intervals = Screens.dialog().getListView();
        assertEquals(3, intervals.getCheckedItemPosition());
        Screens.clickItem(Screens.dialog(), 1);
        assertEquals(30 * 60000L, GallerySource.get().getRefreshInterval());
    }
}
