/*
 * Static helpers drive the settings UI through Robolectric. Every helper that clicks ends with
 * idle(), so main-looper work posted by the click runs before the test reads any state. root()
 * finds the settings fragment by its "settings" tag, and dialog() returns the most recently shown
 * dialog.
 */
package org.ralderel.rainpaper.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Test helper for the settings screens, used as a person uses them. Each test class holds one
 * test where the background sources take part: they are process-wide singletons bound to the
 * application that started first.
 */
final class Screens {
    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SettingsActivity open() {
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    static SettingsFragment root(SettingsActivity activity) {
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag("settings");
    }

    static void click(androidx.preference.PreferenceFragmentCompat fragment, String key) {
        fragment.findPreference(key).performClick();
        idle();
    }

    static AlertDialog dialog() {
        // Throws a ClassCastException if the latest dialog is not an AppCompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void clickButton(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    static void clickItem(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The row view is built from the adapter, because performItemClick needs a view and the
        // list may not have laid out its children.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    static List<String> startedServiceActions(SettingsActivity activity) {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Draining the queue consumes each started service, so a later call sees only services
        // started after this one.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
