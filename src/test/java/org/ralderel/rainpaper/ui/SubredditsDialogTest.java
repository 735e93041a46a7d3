/*
 * Drives the reddit source's subreddit dialog, opened as item 2 of the source picker, and checks
 * each change against the RedditDbHelper database and the Reddit shared preferences. The helpers
 * find a row by its "/r/" label and read a subreddit's enabled flag straight from the database.
 * They add a name through the neutral button, the input dialog and its positive button. The steps
 * share one dialog and list, so each error or confirmation dialog needs its positive button
 * pressed before the next step acts on the list.
 */
package org.ralderel.rainpaper.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.reddit.RedditDbHelper;
import org.ralderel.rainpaper.reddit.Subreddit;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubredditsDialogTest {
    /**
     * Matches on the adapter item's toString, so a row must read "/r/" followed by the exact,
     * case-sensitive name; returns -1 when no row does.
     */
    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals("/r/" + name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads from a fresh RedditDbHelper, so the flag reflects what the dialog has already written.
     * A name that is absent throws an AssertionError carrying that name instead of reading as
     * disabled.
     */
    private static boolean enabled(Context context, String name) {
        RedditDbHelper db = new RedditDbHelper(context);
        List<?> subreddits = db.getSubredditList(false);
        db.close();
        for (Object subreddit : subreddits) {
            if (((Subreddit) subreddit).mName.equals(name)) {
                return ((Subreddit) subreddit).mEnabled;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Whatever follows the positive button, whether an error message or the list again, is what
     * Screens.dialog() returns next.
     */
    private static void add(String name) {
        Screens.clickButton(Screens.dialog(), DialogInterface.BUTTON_NEUTRAL);
        findEditText(Screens.dialog()).setText(name);
        Screens.clickButton(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depends on the add dialog's layout: the appcompat custom frame holds one container whose
     * second child is the EditText, so a changed layout breaks these casts.
     */
    private static EditText findEditText(AlertDialog dialog) {
        android.view.ViewGroup box = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(
                androidx.appcompat.R.id.custom)).getChildAt(0);
        return (EditText) box.getChildAt(1);
    }

    private static String message(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void subredditsAreTickedAddedDeletedAndTheOptionsActivateReddit() {
        SettingsActivity activity = Screens.open();
        Screens.click(Screens.root(activity), "background_image");
        Screens.clickItem(Screens.dialog(), 2);
        AlertDialog dialog = Screens.dialog();
        ListView list = dialog.findViewById(android.R.id.list);
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());

        // ticking is stored at once
        assertFalse(enabled(activity, "WeatherPorn"));
        int weather = position(list, "WeatherPorn");
        // The row view comes from the adapter, so the click runs the list's item handling, and
        // that handling has to store the tick before the check below.
        list.performItemClick(list.getAdapter().getView(weather, null, list), weather, weather);
        assertTrue(enabled(activity, "WeatherPorn"));

        // a name that isn't one, then one that is there already
        add("no spaces");
        assertEquals(activity.getString(R.string.invalid_subreddit_name), message(Screens.dialog()));
        // Positive on the error message leads back to the input dialog, so its EditText is looked
        // up again before the next name is typed.
        Screens.clickButton(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        EditText input = findEditText(Screens.dialog());
        input.setText("EarthPorn");
        Screens.clickButton(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        // Only the ending is compared, so the message may carry text before the already-in-list
        // string.
        assertTrue(message(Screens.dialog()).endsWith(activity.getString(R.string.subreddit_already_in_list)));
        Screens.clickButton(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        input = findEditText(Screens.dialog());
        input.setText("Storms");
        Screens.clickButton(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(enabled(activity, "Storms"));

        // a default can't be deleted, another one can after confirming
        dialog = Screens.dialog();
        list = dialog.findViewById(android.R.id.list);
        int earth = position(list, "EarthPorn");
        // The long-click listener is called directly with a null view. Idling then lets the dialog
        // it opens be shown before its message is read.
        list.getOnItemLongClickListener().onItemLongClick(list, null, earth, earth);
        Screens.idle();
        assertEquals(activity.getString(R.string.subreddit_cant_delete), message(Screens.dialog()));
        Screens.clickButton(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        int storms = position(list, "Storms");
        list.getOnItemLongClickListener().onItemLongClick(list, null, storms, storms);
        Screens.idle();
        Screens.clickButton(Screens.dialog(), DialogInterface.BUTTON_POSITIVE);
        RedditDbHelper db = new RedditDbHelper(activity);
        assertFalse(db.doesSubredditExist("Storms"));
        db.close();

        // OK makes reddit the source with these options
        dialog = Screens.dialog();
        ((NumberPicker) dialog.findViewById(R.id.refresh_interval)).setValue(6);
        ((CheckBox) dialog.findViewById(R.id.reddit_wifi_only)).setChecked(false);
        Screens.clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
        // 3 is reddit's source id. The picker value 6 is stored as 6 × 3,600,000 = 21,600,000 ms,
        // and the unticked box is stored as false under refresh_only_on_wifi.
        assertEquals(3, new BackgroundStorage(activity).getBackgroundSourceId());
        assertEquals(6 * 3600000L, activity.getSharedPreferences("Reddit", Context.MODE_PRIVATE).getLong("refresh_interval", 0));
        assertFalse(activity.getSharedPreferences("Reddit", Context.MODE_PRIVATE).getBoolean("refresh_only_on_wifi", true));
    }
}
