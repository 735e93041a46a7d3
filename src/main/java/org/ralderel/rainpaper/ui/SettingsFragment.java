/*
 * Settings screen for a live wallpaper: it wires preference clicks to wallpaper activation,
 * background-source selection, manual refresh, image saving and sub-screens, and it keeps those
 * preferences' icons and enabled states current. Choosing a source goes through a dialog built
 * from mBackgroundSourceDescs. Picker and crop results then come back through onActivityResult,
 * which stores the chosen source and its extras through BackgroundStorage. The save and next-image
 * preferences are enabled only after a short bind to the relevant source service reports that it
 * supports the action. EventBus events are registered in onCreatePreferences and unregistered in
 * onDestroy; they trigger re-checks after background changes and drive the sync icon animation.
 * Saving runs a SaveBackgroundTask on a thread pool, and its callbacks report the outcome as a
 * toast and, when notifications are permitted, a notification.
 */
package org.ralderel.rainpaper.ui;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.sangcomz.fishbun.FishBun;
import com.sangcomz.fishbun.MimeType;
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.ralderel.rainpaper.R;
import org.ralderel.rainpaper.RainpaperService;
import org.ralderel.rainpaper.api.BackgroundMetadata;
import org.ralderel.rainpaper.api.BackgroundSourceConnection;
import org.ralderel.rainpaper.api.BackgroundSourceInfo;
import org.ralderel.rainpaper.api.RainpaperServer;
import org.ralderel.rainpaper.backgrounds.BackgroundSourceManager;
import org.ralderel.rainpaper.backgrounds.BackgroundStorage;
import org.ralderel.rainpaper.backgrounds.GallerySource;
import org.ralderel.rainpaper.backgrounds.RefreshService;
import org.ralderel.rainpaper.backgrounds.SaveBackgroundTask;
import org.ralderel.rainpaper.backgrounds.muzei.MuzeiArtSourceInfo;
import org.ralderel.rainpaper.backgrounds.muzei.MuzeiSource;
import org.ralderel.rainpaper.events.BackgroundChangedEvent;
import org.ralderel.rainpaper.events.BackgroundSourceActivatedEvent;
import org.ralderel.rainpaper.events.WeatherSyncEndedEvent;
import org.ralderel.rainpaper.events.WeatherSyncStartedEvent;
import org.ralderel.rainpaper.reddit.RedditDbContract;
import org.ralderel.rainpaper.reddit.RedditDbHelper;
import org.ralderel.rainpaper.reddit.RedditSource;
import org.ralderel.rainpaper.reddit.Subreddit;
import org.ralderel.rainpaper.utils.SystemUtils;
import org.ralderel.rainpaper.utils.TimeUtils;

/**
 * Implements SaveBackgroundTask.ResultCallbacks so that the save task started in saveBackground
 * reports back through onSaveSuccess, onSaveFailure and onSaveTaskFinished.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SaveBackgroundTask.ResultCallbacks {

    /**
     * Looked up once in onCreatePreferences and null if the XML lacks the key. The update methods
     * call these without a null check, so the activate, next_image and save_image keys must stay
     * in R.xml.preferences.
     */
    private Preference mActivatePreference;
    private Preference mNextImagePreference;
    private Preference mSaveImagePreference;
    /**
     * Set when a save starts and cleared by onSaveTaskFinished. Volatile so that the write from
     * the task callback is seen by the in-progress check in saveBackground.
     */
    private volatile AsyncTask mCurrentSaveTask = null;

    private MuzeiArtSourceInfo[] mMuzeiArtSources = null;
    /**
     * Rows of the background-source dialog in display order. showBackgroundDialog rebuilds this
     * list, and the adapter, the click handler and the context menu all read it by position, so
     * dialog row n is always element n here.
     */
    private final ArrayList<BackgroundSourceDesc> mBackgroundSourceDescs = new ArrayList<>(4);

    /**
     * Original image picked before cropping. It is set just before each Crop launch and read when
     * the crop result arrives, where it becomes the gallery image list next to the cropped file.
     */
    private Uri mPreCropUri = null;

    /**
     * One row of the source dialog: the source id stored through BackgroundStorage, a label, an
     * icon and an optional external settings activity. The settings activity is null for the three
     * built-in entries.
     */
    private static class BackgroundSourceDesc {
        final int mId;
        final String mName;
        final Drawable mIcon;
        final ComponentName mSettingsActivity;

        BackgroundSourceDesc(int id, String name, Drawable icon, ComponentName settingsActivity) {
            mId = id;
            mName = name;
            mIcon = icon;
            mSettingsActivity = settingsActivity;
        }
    }

    /**
     * Stores the gallery source (id 2) with the picked image URIs under "images". The cropped file
     * goes under "cropUri" only when cropping produced one. setBackgroundSource does the
     * activation, so nothing else here changes state.
     */
    private void activateGallerySource(ArrayList<String> uris, String cropUri) {
        Bundle extras = new Bundle();
        extras.putStringArrayList("images", uris);
        if (cropUri != null) {
            extras.putString("cropUri", cropUri);
        }
        new BackgroundStorage(getActivity()).setBackgroundSource(2, extras);
    }

    /**
     * Stores the video source (id 5) with the single picked URI, as a string, under "videoUri".
     * uri must not be null; onActivityResult checks this before calling.
     */
    private void activateVideoSource(Uri uri) {
        Bundle extras = new Bundle();
        extras.putString("videoUri", uri.toString());
        new BackgroundStorage(getActivity()).setBackgroundSource(5, extras);
    }

    /**
     * Shared warning builder with only a cancel button. Each caller adds its own positive action
     * before showing it: launching the video picker, or keeping the allow-videos box checked.
     */
    private AlertDialog.Builder buildVideoWarningDialog() {
        return new AlertDialog.Builder(requireActivity())
                .setTitle("Warning")
                .setMessage("Video wallpapers are experimental and may consume more system " +
                        "resources which could potentially slow down your device.")
                .setNegativeButton(android.R.string.cancel, (di, i) -> di.dismiss());
    }

    /**
     * Handles the FishBun picker result. Several images go straight to the gallery source
     * uncropped. Exactly one image is sent through Crop at screen size, and the crop result
     * finishes activation in onActivityResult.
     */
    private void handleMultiImagePickResultFallback(Intent data) {
        ArrayList<Uri> result = data.getParcelableArrayListExtra(FishBun.INTENT_PATH);

        // A result without the path extra is ignored, and the current source stays in place.
        if (result == null) {
            return;
        }

        // Any count other than one, including an empty list, takes the multi-image path. For
        // example, three URIs become three strings and cropUri stays absent.
        if (result.size() != 1) {
            ArrayList<String> uris = new ArrayList<>(result.size());
            for (Uri uri : result) {
                uris.add(uri.toString());
            }
            activateGallerySource(uris, null);
            return;
        }

        // The crop output always goes to the same file, so each new crop replaces the previous
        // one. It is not background.jpg, where BackgroundStorage keeps the background itself.
        Uri dest = Uri.fromFile(new File(requireActivity().getFilesDir(), "background_cropped.jpg"));

        // The screen size in pixels sets both the crop aspect and the maximum output size. For
        // example, 1080x2340 gives a 1080:2340 frame scaled down to at most that size.
        Point size = new Point();
        requireActivity().getWindowManager().getDefaultDisplay().getSize(size);

        // Remembered so that the crop result handler can pair the original with the cropped
        // output.
        mPreCropUri = result.get(0);
        Crop.of(mPreCropUri, dest)
                .withAspect(size.x, size.y)
                .withMaxSize(size.x, size.y)
                .start(getActivity(), this);
    }

    /**
     * Handles the ACTION_OPEN_DOCUMENT result (request 4). A single pick arrives in getData and is
     * cropped the same way as the fallback path. Multiple picks arrive in ClipData and activate
     * the gallery source directly, with no crop.
     */
    private void handleMultiImagePickResultModern(Intent data) {
        if (data.getData() != null) {
            FragmentActivity activity = requireActivity();

            Uri dest = Uri.fromFile(new File(activity.getFilesDir(), "background_cropped.jpg"));

            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);

            mPreCropUri = data.getData();
            Crop.of(mPreCropUri, dest)
                    .withAspect(size.x, size.y)
                    .withMaxSize(size.x, size.y)
                    .start(getActivity(), this);
        } else {
            // With no single URI and no ClipData the result carries nothing usable, so it is
            // logged and dropped.
            ClipData clipData = data.getClipData();
            if (clipData == null) {
                Log.w(SettingsFragment.class.getSimpleName(),
                        "Clip data returned from image picker is invalid.");
                return;
            }

            // Each ClipData item's URI is stored as a string in pick order. This builds the same
            // extras as activateGallerySource with no cropUri.
            ArrayList<String> imagePaths = new ArrayList<>(clipData.getItemCount());
            for (int index = 0; index < clipData.getItemCount(); index++) {
                imagePaths.add(clipData.getItemAt(index).getUri().toString());
            }
            Bundle extras = new Bundle();
            extras.putStringArrayList("images", imagePaths);
            new BackgroundStorage(getActivity()).setBackgroundSource(2, extras);
        }
    }

    private boolean launchMuzeiSourceSettings(MuzeiArtSourceInfo sourceInfo) {
        try {
            new Intent();
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.e("SettingsFragment", "could not open Muzei source activity", e);
            return false;
        }
        throw null;
    }

    /**
     * Opens settings for the row at position. The built-in reddit and gallery sources and the id-4
     * source use in-app dialogs; any other source starts its declared settings activity. Returns
     * false only when that activity cannot be started, which the caller turns into a toast.
     */
    private boolean launchSourceSettings(int position) {
        BackgroundSourceDesc desc = mBackgroundSourceDescs.get(position);

        if (desc.mId == 3) {
            showSubredditsDialog(false);
        } else if (desc.mId == 2) {
            showGallerySourceSettingsDialogs();
        } else if (desc.mId == 4) {
            showMuzeiSettingsDialog();
        } else {
            try {
                // shouldEnableSourceSettings disables the context-menu item for rows that are
                // neither handled in-app nor declare an activity. So only rows with a settings
                // component reach this call.
                startActivity(new Intent().setComponent(desc.mSettingsActivity));
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.e("SettingsFragment", "could not launch source settings activity", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Runs once a host activity is attached, so that an action on the launching intent opens the
     * matching dialog right away.
     */
    private void onActivityAvailable(Activity activity) {
        handleIntent(activity.getIntent());
    }

    /**
     * Request code 2 identifies this storage-permission request among the host activity's
     * permission results.
     */
    private void requestSaveBackgroundPermission() {
        FragmentActivity activity = requireActivity();
        ActivityCompat.requestPermissions(activity, new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, 2);
    }

    /**
     * Mirrors launchSourceSettings: true for the three ids handled in-app and for any row that
     * names a settings activity. "My videos" (id 5, no activity) therefore gets a disabled item.
     */
    private boolean shouldEnableSourceSettings(int position) {
        BackgroundSourceDesc desc = mBackgroundSourceDescs.get(position);
        return desc.mId == 3
                || desc.mId == 2
                || desc.mId == 4
                || desc.mSettingsActivity != null;
    }

    /**
     * Prompts for a subreddit name after a fixed "/r/" label. An invalid or duplicate name shows a
     * message whose OK reopens this prompt. A valid name is added as enabled and the list dialog
     * is reopened, and cancel also returns to the list.
     */
    private void showAddSubredditDialog(RedditDbHelper helper, boolean asSource) {
        LinearLayout inputBox = new LinearLayout(getActivity());
        // The padding is given in raw pixels, not dp.
        inputBox.setPadding(16, 16, 16, 16);
        inputBox.setOrientation(LinearLayout.HORIZONTAL);

        TextView label = new TextView(getActivity());
        label.setText("/r/");
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        inputBox.addView(label);

        EditText textInput = new EditText(getActivity());
        textInput.setInputType(InputType.TYPE_CLASS_TEXT);
        inputBox.addView(textInput);

        AlertDialog addDialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_AlertDialog)
                .setTitle(R.string.add_subreddit)
                .setView(inputBox)
                .setPositiveButton(android.R.string.ok, (di, i) -> {
                    String subredditName = textInput.getText().toString();
                    // Validation runs before the duplicate lookup, so the database is never
                    // queried with a name that fails validation.
                    if (!Subreddit.validateName(subredditName)) {
                        new AlertDialog.Builder(requireActivity(), R.style.AppTheme_AlertDialog)
                                .setMessage(R.string.invalid_subreddit_name)
                                .setPositiveButton(android.R.string.ok, (di2, i2) -> showAddSubredditDialog(helper, asSource))
                                .show();
                        return;
                    }

                    if (helper.doesSubredditExist(subredditName)) {
                        new AlertDialog.Builder(requireActivity(), R.style.AppTheme_AlertDialog)
                                .setMessage("/r/" + subredditName + " " + getString(R.string.subreddit_already_in_list))
                                .setPositiveButton(android.R.string.ok, (di2, i2) -> showAddSubredditDialog(helper, asSource))
                                .show();
                        return;
                    }

                    // New entries start enabled. Reopening the list dialog rebuilds it from the
                    // database, so the new row appears.
                    helper.addSubreddit(new Subreddit(subredditName, true));
                    showSubredditsDialog(asSource);
                })
                .setNegativeButton(android.R.string.cancel, (di, i) -> showSubredditsDialog(asSource))
                .create();

        // Automatically open up the keyboard when the field is focused on.
        textInput.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Window window = addDialog.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        addDialog.show();
    }

    /**
     * Rebuilds the row list and shows a single-choice source dialog. Rows 0 to 2 are the built-in
     * images, videos and reddit sources, followed by one row per public source from
     * BackgroundSourceManager, with the active source checked.
     */
    private void showBackgroundDialog() {
        // Cleared first because the list is rebuilt on each showing; without this, rows would be
        // duplicated on every open.
        mBackgroundSourceDescs.clear();
        // The order in which these three rows are added must match the which == 0, 1 and 2
        // branches in the click handler below.
        mBackgroundSourceDescs.add(new BackgroundSourceDesc(
                2,
                getString(R.string.my_images),
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_photo_library_black_48dp,
                        null),
                null));
        mBackgroundSourceDescs.add(new BackgroundSourceDesc(
                5,
                "My videos",
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_video_library_black_48dp,
                        null),
                null));
        mBackgroundSourceDescs.add(new BackgroundSourceDesc(
                3,
                getString(R.string.backgrounds_from_reddit),
                ResourcesCompat.getDrawable(getResources(), R.drawable.ic_cloud_download_black_48dp,
                        null),
                null));

        // getPublicSources fills the given array keyed by source id. SparseArray iterates in key
        // order, so these rows appear sorted by id after the built-ins.
        SparseArray<BackgroundSourceInfo> publicSources = new SparseArray<>();
        BackgroundSourceManager.getPublicSources(publicSources);

        for (int index = 0; index < publicSources.size(); index++) {
            int id = publicSources.keyAt(index);
            BackgroundSourceInfo info = publicSources.valueAt(index);
            BackgroundSourceDesc desc =
                    new BackgroundSourceDesc(id, info.getName(), info.getIcon(),
                            info.getSettingsActivity());
            mBackgroundSourceDescs.add(desc);
        }

        // Read once when the dialog opens, so a row's check mark reflects the source that was
        // active at that moment.
        int activeSourceId = new BackgroundStorage(requireActivity()).getBackgroundSourceId();

        AlertDialog backgroundSourceDialog = new AlertDialog.Builder(requireActivity(),
                R.style.AppTheme_AlertDialog)
                .setTitle(R.string.background_source)
                .setAdapter(new ArrayAdapter<BackgroundSourceDesc>(
                        requireActivity(),
                        android.R.layout.select_dialog_singlechoice,
                        android.R.id.text1,
                        mBackgroundSourceDescs) {
                    // Reuses the platform single-choice row and swaps in the row's own name, icon
                    // and check state. The default text would come from the item's toString, which
                    // BackgroundSourceDesc does not override.
                    @NonNull
                    @Override
                    public View getView(
                            int position,
                            @Nullable View convertView,
                            @NonNull ViewGroup parent) {
                        BackgroundSourceDesc desc = mBackgroundSourceDescs.get(position);

                        // Inflate and retrieve views.
                        View row = super.getView(position, convertView, parent);
                        CheckedTextView view = row.findViewById(android.R.id.text1);

                        // Set text and icon.
                        view.setCompoundDrawablesWithIntrinsicBounds(desc.mIcon, null, null, null);
                        view.setText(desc.mName);
                        view.setChecked(desc.mId == activeSourceId);

                        // Converts 16dp to pixels, with the + 0.5 rounding to nearest before
                        // truncation. Density 1.5 gives 24.5 and so 24 px; density 2.0 gives 32.5
                        // and so 32 px.
                        int padding = (int) (16 * getResources().getDisplayMetrics().density + 0.5);
                        view.setCompoundDrawablePadding(padding);

                        return row;
                    }
                }, (di, which) -> {
                    // Row 0 asks the system document picker for several local images (request 4).
                    // If no picker can be started, the FishBun fallback is tried instead.
                    if (which == 0) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            startActivityForResult(Intent.createChooser(
                                    intent,
                                    getString(R.string.pick_background_images)), 4);
                        } catch (Exception e) {
                            tryShowFallbackMultiImagePicker();
                        }
                    } else if (which == 1) {
                        // Row 1 shows the video warning first and opens a single-video picker
                        // (request 5) only on OK. A failure to start the picker is reported as a
                        // toast.
                        buildVideoWarningDialog()
                                .setPositiveButton(android.R.string.ok, (di2, i) -> {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                        intent.setType("video/*");
                                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                                        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                                        startActivityForResult(Intent.createChooser(
                                                intent,
                                                getString(R.string.pick_background_images)), 5);
                                    } catch (Exception e) {
                                        Toast.makeText(getActivity(),
                                                "Could not show video picker",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .show();
                    } else if (which == 2) {
                        // Row 2 opens the subreddit list in source mode, so reddit is activated
                        // when that dialog's OK is pressed rather than immediately.
                        showSubredditsDialog(true);
                    } else {
                        // Any other row activates its source straight away with no extras.
                        new BackgroundStorage(getActivity())
                                .setBackgroundSource(mBackgroundSourceDescs.get(which).mId, null);
                    }
                    di.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (di, which) -> di.cancel())
                .create();
        // The tag is how the context menu handlers recognise this list. It must match the string
        // checked in onCreateContextMenu and onContextItemSelected.
        backgroundSourceDialog.getListView().setTag("RainpaperSourceList");
        // Registering the dialog's list lets a long press on a row open the per-source settings
        // menu.
        registerForContextMenu(backgroundSourceDialog.getListView());
        backgroundSourceDialog.getListView().setLongClickable(true);
        backgroundSourceDialog.show();
    }

    /**
     * Shows the gallery refresh interval choices with the stored interval preselected. The choices
     * come from two parallel resource arrays: labels in entries and minute values in values.
     */
    private void showGallerySourceSettingsDialogs() {
        String[] entries = getResources().getStringArray(R.array.gallery_intervals_entries);
        int[] values = getResources().getIntArray(R.array.gallery_intervals_values);

        long currentValue = GallerySource.get().getRefreshInterval();
        // Falls back to the first entry when the stored interval matches none of the listed
        // values.
        int index = 0;

        for (int n = 0; n < values.length; n++) {
            // Compared after the same minute conversion that is used when saving, so a value
            // stored from this dialog maps back to its own entry.
            if (TimeUtils.minutesToMilliseconds(values[n]) == currentValue) {
                index = n;
                break;
            }
        }

        new AlertDialog.Builder(requireActivity(), R.style.AppTheme_AlertDialog)
                .setTitle(R.string.multiple_images_refresh_interval)
                .setSingleChoiceItems(entries, index, (di, which) -> {
                    long milliseconds = TimeUtils.minutesToMilliseconds(values[which]);

                    // Picking the already stored entry writes nothing and sends no reschedule.
                    if (milliseconds != currentValue) {
                        GallerySource.get().setRefreshInterval(milliseconds);

                        // Reschedules only when the gallery source (id 2) is active; otherwise
                        // only the stored interval changes.
                        boolean galleryIsActive =
                                new BackgroundStorage(getActivity()).getBackgroundSourceId() == 2;
                        if (galleryIsActive) {
                            Intent intent = new Intent(RefreshService.ACTION_RESCHEDULE);
                            intent.setComponent(new ComponentName(requireActivity(),
                                    RefreshService.class));
                            getActivity().startService(intent);
                        }
                    }

                    di.dismiss();
                })
                .setPositiveButton(android.R.string.ok, (di, which) -> di.dismiss())
                .show();
    }

    private void showMuzeiSettingsDialog() {
        MuzeiSource.get();
        throw null;
    }

    /**
     * Explains why write access is needed. OK requests the permission again with code 2; cancel
     * does nothing further.
     */
    private void showSaveBackgroundPermissionExplanation() {
        new AlertDialog.Builder(requireActivity(), R.style.AppTheme_AlertDialog)
                .setMessage(R.string.save_background_permission_required)
                .setPositiveButton(android.R.string.ok, (di, i) -> requestSaveBackgroundPermission())
                .setNegativeButton(android.R.string.cancel, (di, i) -> di.cancel())
                .show();
    }

    /**
     * Shows the subreddit list with per-row enable toggles, plus refresh, NSFW, Wi-Fi, notify and
     * video options from the "Reddit" preferences. With asSource true, OK activates the reddit
     * source (id 3) with these options. With false, OK only updates the options on RedditSource.
     */
    private void showSubredditsDialog(boolean asSource) {
        SharedPreferences prefs = requireActivity().getSharedPreferences("Reddit", Context.MODE_PRIVATE);

        AlertDialog dialog;
        try (RedditDbHelper helper = new RedditDbHelper(getActivity())) {
            List<Subreddit> subredditList = helper.getSubredditList(false);

            // The name and flag arrays are parallel and indexed the same way as the list rows.
            String[] subredditNames = new String[subredditList.size()];
            final boolean[] enabled = new boolean[subredditList.size()];

            View subredditsLayout = requireActivity().getLayoutInflater().inflate(R.layout.subreddits, null, false);

            for (int index = 0; index < subredditList.size(); index++) {
                Subreddit subreddit = subredditList.get(index);
                // Each name is shown with a "/r/" prefix, and substring(3) strips it again later.
                // For example, "/r/earthporn" gives "earthporn".
                subredditNames[index] = "/r/" + subreddit.mName;
                enabled[index] = subreddit.mEnabled;
            }

            ListView list = subredditsLayout.findViewById(android.R.id.list);
            list.setAdapter(new ArrayAdapter<String>(
                    requireActivity(),
                    android.R.layout.simple_list_item_multiple_choice,
                    android.R.id.text1,
                    subredditNames) {
                @NonNull
                @Override
                public View getView(
                        final int position,
                        @Nullable View convertView,
                        @NonNull ViewGroup parent) {
                    // Re-applies the stored check state each time a row is drawn, because the
                    // ListView keeps checks by position and the enabled array is the record this
                    // adapter keeps.
                    View res = super.getView(position, convertView, parent);
                    list.setItemChecked(position, enabled[position]);

                    return res;
                }
            });
            list.setOnItemClickListener((parent, view, position, id) -> {
                // Toggles are written to the database immediately rather than waiting for the OK
                // button.
                enabled[position] = list.isItemChecked(position);
                helper.updateSubredditEnabled(subredditNames[position].substring(3), enabled[position]);
            });

            CheckBox refreshCheck = subredditsLayout.findViewById(R.id.refresh_enabled);
            refreshCheck.setChecked(prefs.getBoolean("enabled", true));

            NumberPicker numberPicker = subredditsLayout.findViewById(R.id.refresh_interval);
            numberPicker.setMinValue(1);
            // The interval is in whole hours from 1 to 168, which is one week; OK stores it back
            // in milliseconds.
            numberPicker.setMaxValue(24 * 7);
            numberPicker.setValue((int) TimeUtils.millisecondsToHours(
                    prefs.getLong("refresh_interval", 1)));

            CheckBox filterNsfwContent = subredditsLayout.findViewById(R.id.hide_nsfw_content);
            filterNsfwContent.setChecked(prefs.getBoolean("hide_nsfw_content", true));

            CheckBox refreshWifiOnlyCheck = subredditsLayout.findViewById(R.id.reddit_wifi_only);
            refreshWifiOnlyCheck.setChecked(prefs.getBoolean("refresh_only_on_wifi", true));

            CheckBox notifyCheck = subredditsLayout.findViewById(R.id.reddit_notify);
            // Unlike the other boxes, notify is written to preferences as soon as it changes, and
            // it is also passed in the extras on OK.
            notifyCheck.setChecked(prefs.getBoolean("notify", false));
            notifyCheck.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> prefs.edit().putBoolean("notify", isChecked).apply()
            );

            CheckBox allowVideosCheck = subredditsLayout.findViewById(R.id.allow_videos);
            allowVideosCheck.setChecked(prefs.getBoolean("allow_videos", false));
            // Checking the box asks for confirmation. Cancel or Back unchecks it through the
            // cancel listener, while OK's dismiss is not a cancel and keeps it checked. Unchecking
            // shows nothing.
            allowVideosCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    buildVideoWarningDialog()
                            .setPositiveButton(android.R.string.ok, (di, i2) -> di.dismiss())
                            .setNegativeButton(android.R.string.cancel, (di, i2) -> di.cancel())
                            .setOnCancelListener(di -> allowVideosCheck.setChecked(false))
                            .show();
                }
            });

            // The plural title is chosen for a fixed count of 8, regardless of how many subreddits
            // are listed.
            dialog = new AlertDialog.Builder(requireActivity())
                    .setTitle(getResources().getQuantityString(R.plurals.subreddit, 8, 8))
                    .setView(subredditsLayout)
                    .setPositiveButton(android.R.string.ok, (di, i) -> {
                        Bundle extras = new Bundle();
                        extras.putBoolean("enabled", refreshCheck.isChecked());
                        extras.putLong("refresh_interval",
                                TimeUtils.hoursToMilliseconds(numberPicker.getValue()));
                        extras.putBoolean("hide_nsfw_content", filterNsfwContent.isChecked());
                        extras.putBoolean("refresh_only_on_wifi", refreshWifiOnlyCheck.isChecked());
                        extras.putBoolean("notify", notifyCheck.isChecked());
                        extras.putBoolean("allow_videos", allowVideosCheck.isChecked());

                        BackgroundStorage storage = new BackgroundStorage(getActivity());
                        // With asSource, the options become the source's activation extras.
                        // Otherwise they are applied to RedditSource, with the last argument true
                        // only when reddit (id 3) is the active source.
                        if (asSource) {
                            storage.setBackgroundSource(3, extras);
                        } else {
                            RedditSource.get().updateOptions(RainpaperServer.get(),
                                    extras, storage.getBackgroundSourceId() == 3);
                        }
                    })
                    .setNeutralButton(R.string.add_subreddit,
                            (di, i) -> showAddSubredditDialog(helper, asSource))
                    .create();

            // Attached when the dialog shows. The di it receives is that dialog, which the delete
            // confirmation dismisses before opening a fresh list.
            dialog.setOnShowListener(di -> list.setOnItemLongClickListener((parent, view, position, id) -> {
                String subredditName = subredditNames[position].substring(3);

                AlertDialog.Builder deleteDialog;
                // Default subreddits only get an explanation; other subreddits ask for
                // confirmation before removal.
                if (RedditDbContract.isDefaultSubreddit(subredditName)) {
                    deleteDialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_AlertDialog)
                            .setMessage(R.string.subreddit_cant_delete)
                            .setPositiveButton(android.R.string.ok, null);
                } else {
                    deleteDialog = new AlertDialog.Builder(requireActivity(), R.style.AppTheme_AlertDialog)
                            .setMessage(R.string.subreddit_delete_confirmation)
                            .setPositiveButton(android.R.string.yes, (di2, i2) -> {
                                // After removal, the current dialog is closed and a new one is
                                // built, because the fixed-size name and flag arrays here cannot
                                // drop a row.
                                helper.removeSubreddit(subredditName);
                                di.dismiss();
                                showSubredditsDialog(asSource);
                            })
                            .setNegativeButton(android.R.string.no, null);
                }

                deleteDialog.show();
                // Returning true consumes the long press, so it is not also handled as a click
                // that toggles the row.
                return true;
            }));
        }

        dialog.show();
    }

    /**
     * Ends the sync icon animation. With force, it swaps straight to the static sync icon.
     * Otherwise the animation is made one-shot so it plays to its last frame and stops, instead of
     * cutting off mid-cycle.
     */
    private void stopAnimatingSyncIcon(boolean force) {
        Preference syncPreference = findPreference("synchronization");
        // The instanceof test also makes this a no-op when the icon is already static, for example
        // when no sync is running.
        if (syncPreference != null && syncPreference.getIcon() instanceof AnimationDrawable) {
            AnimationDrawable anim = (AnimationDrawable) syncPreference.getIcon();
            if (anim != null) {
                if (force) {
                    syncPreference.setIcon(R.drawable.ic_sync_black_24dp);
                } else {
                    anim.setOneShot(true);
                    anim.start();
                }
            }
        }
    }

    /**
     * From Android 10 (Q) on, no write permission is checked before saving. Below that, a missing
     * WRITE_EXTERNAL_STORAGE grant leads first to an explanation if the system says one is due, or
     * otherwise straight to the request.
     */
    private void trySaveBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(requireActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            saveBackground();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showSaveBackgroundPermissionExplanation();
            } else {
                requestSaveBackgroundPermission();
            }
        }
    }

    /**
     * Shows the check icon when the system reports this wallpaper as active, and the info icon
     * otherwise. Called on resume and after the chooser from request 3 returns.
     */
    private void updateActivatePreference() {
        if (SystemUtils.isWallpaperActive(getActivity())) {
            mActivatePreference.setIcon(R.drawable.ic_check_circle_black_24dp);
        } else {
            mActivatePreference.setIcon(R.drawable.ic_info_outline_black_24dp);
        }
    }

    /**
     * Enables the next-image preference only if the active source reports support for manual
     * refresh. The preference is disabled first, so any failure to find or bind the source leaves
     * it off.
     */
    private void updateNextImagePreference() {
        mNextImagePreference.setEnabled(false);

        final BackgroundSourceConnection connection =
                BackgroundSourceManager.createConnection(
                        getActivity(),
                        new BackgroundStorage(getActivity()).getBackgroundSourceId());
        if (connection == null) {
            Log.e("SettingsFragment", "Error while updating save image preference "
                + "(could not find source)");
            return;
        }

        // connect returns false when binding fails. Otherwise the callback runs later with the
        // bound source, which may be null, and finally releases the connection after this single
        // query.
        if (!connection.connect(source -> {
            try {
                mNextImagePreference.setEnabled(
                        source != null && source.isManualRefreshSupported());
            } catch (RemoteException e) {
                Log.e("SettingsFragment", "Unexpected error", e);
            } finally {
                connection.disconnect();
            }
        })) {
            Log.e("SettingsFragment", "Error while updating save image preference (could not "
                    + "bind service)");
        }
    }

    /**
     * Asks the source recorded in the current background's metadata, which need not be the active
     * source, whether it supports saving. With no stored metadata, the preference stays disabled.
     */
    private void updateSaveImagePreference() {
        mSaveImagePreference.setEnabled(false);

        BackgroundMetadata metadata =
                new BackgroundStorage(getActivity()).getBackgroundMetadata();
        if (metadata == null) {
            return;
        }

        final BackgroundSourceConnection connection =
                BackgroundSourceManager.createConnection(
                        getActivity(),
                        metadata.getSourceId());
        if (connection == null) {
            Log.e("SettingsFragment", "Error while updating save image preference "
                    + "(could not find source)");
            return;
        }

        if (!connection.connect(source -> {
            try {
                mSaveImagePreference.setEnabled(
                        source != null && source.isSaveImageSupported());
            } catch (RemoteException e) {
                Log.e("SettingsFragment", "Unexpected error", e);
            } finally {
                connection.disconnect();
            }
        })) {
            Log.e("SettingsFragment", "Error while updating save image preference (could not "
                    + "bind service)");
        }
    }

    /**
     * Opens a dialog for one of two custom actions on the host's intent. A null intent, a null
     * action or any other action does nothing.
     */
    public void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        switch (intent.getAction()) {
            case "org.ralderel.rainpaper.ui.action.MUZEI_SETTINGS":
                showMuzeiSettingsDialog();
                break;
            case "org.ralderel.rainpaper.ui.action.REDDIT_SETTINGS":
                showSubredditsDialog(false);
                break;
        }
    }

    /**
     * Routes results by request code: 4 for the document picker, FishBun's code for the fallback
     * picker, 9162 for a single image to crop, Crop's code for finished crops, 3 for the live
     * wallpaper chooser and 5 for the video picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            handleMultiImagePickResultModern(data);
        } else if (requestCode == FishBun.FISHBUN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            handleMultiImagePickResultFallback(data);
        } else if (requestCode == 9162 && resultCode == Activity.RESULT_OK) {
            // Same crop setup as the picker paths: the single returned image is cropped to the
            // screen size into the shared crop file.
            Point size = new Point();
            Uri source = data.getData();

            requireActivity().getWindowManager().getDefaultDisplay().getSize(size);

            mPreCropUri = source;
            Uri dest = Uri.fromFile(new File(requireActivity().getFilesDir(), "background_cropped.jpg"));
            Crop.of(mPreCropUri, dest)
                    .withAspect(size.x, size.y)
                    .withMaxSize(size.x, size.y)
                    .start(getActivity(), this);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            // The gallery source gets a one-element list with the uncropped original, plus the
            // crop output. mPreCropUri must have been set by whichever step launched this crop.
            ArrayList<String> imagePaths = new ArrayList<>(1);
            imagePaths.add(mPreCropUri.toString());
            activateGallerySource(imagePaths, Crop.getOutput(data).toString());
        } else if (requestCode == 3) {
            updateActivatePreference();
        } else if (requestCode == 5 && data != null && data.getData() != null) {
            activateVideoSource(data.getData());
        }
    }

    /**
     * Below API 23 (M), this Activity variant also passes the host on to onActivityAvailable; from
     * M on, this variant skips that step.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onActivityAvailable(activity);
        }
    }

    /**
     * getActivity is checked because a fragment's host is not always an activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            onActivityAvailable(activity);
        }
    }

    /**
     * Handles the settings item of a row. The list is identified by the tag on the row's parent
     * ListView, which showBackgroundDialog sets.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        String listName = (String) ((View) info.targetView.getParent()).getTag();

        if (item.getItemId() == R.id.settings) {
            if (listName.equals("RainpaperSourceList")) {
                // A false return means the settings activity could not be started. The toast
                // reports this, and returning false leaves the item unhandled.
                if (launchSourceSettings(info.position)) {
                    return true;
                }
                Toast.makeText(getActivity(), R.string.source_activity_error,
                        Toast.LENGTH_SHORT).show();
                return false;
            } else if (listName.equals("MuzeiSourceList")) {
                MuzeiArtSourceInfo sourceInfo = mMuzeiArtSources[info.position];
                return launchMuzeiSourceSettings(sourceInfo);
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the per-row menu only for tagged lists. The tag picks the menu resource, and for
     * source rows the settings item is enabled per row.
     */
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
                                    @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        String tag = (String) v.getTag();
        // Untagged views get nothing beyond the superclass menu.
        if (tag == null || tag.isEmpty()) {
            return;
        }

        MenuInflater inflater = requireActivity().getMenuInflater();

        int menuRes = 0;
        if (tag.equals("RainpaperSourceList")) {
            menuRes = R.menu.source_context_menu;
        } else if (tag.equals("MuzeiSourceList")) {
            menuRes = R.menu.muzei_source_context_menu;
        }

        if (menuRes != 0) {
            inflater.inflate(menuRes, menu);
        }

        // Each item is wired straight to onContextItemSelected through its own click listener, so
        // a selection reaches this fragment's handler directly.
        for (int n = 0; n < menu.size(); n++) {
            menu.getItem(n).setOnMenuItemClickListener(this::onContextItemSelected);
        }

        // The cast to adapter info holds for the ListView rows registered through
        // registerForContextMenu.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (tag.equals("RainpaperSourceList")) {
            MenuItem settings = menu.findItem(R.id.settings);
            settings.setEnabled(shouldEnableSourceSettings(info.position));
        } else if (tag.equals("MuzeiSourceList")) {
            MuzeiArtSourceInfo source = mMuzeiArtSources[info.position];

            menu.findItem(R.id.settings);
            throw null;
        }
    }

    /**
     * Inflates the preference tree, registers for EventBus events (undone in onDestroy) and
     * attaches the click handlers. Each preference is looked up by key and skipped if absent.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
        EventBus.getDefault().register(this);

        mActivatePreference = findPreference("activate");
        if (mActivatePreference != null) {
            mActivatePreference.setOnPreferenceClickListener(preference -> {
                Intent intent = new Intent();
                // Opens the system live wallpaper chooser preset to RainpaperService. Its result
                // (request 3) refreshes the activate icon.
                intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(requireActivity(), RainpaperService.class));

                try {
                    startActivityForResult(intent, 3);
                } catch (Exception e) {
                    Log.e(SettingsFragment.class.getSimpleName(),
                            "Changing wallpaper request failed", e);
                }

                return true;
            });
        }

        Preference selectBackgrounds = findPreference("background_image");
        if (selectBackgrounds != null) {
            selectBackgrounds.setOnPreferenceClickListener(preference -> {
                showBackgroundDialog();
                return true;
            });
        }

        mNextImagePreference = findPreference("next_image");
        if (mNextImagePreference != null) {
            mNextImagePreference.setOnPreferenceClickListener(preference -> {
                // isAdded guards against clicks that arrive after the fragment is detached, when
                // requireActivity would throw.
                if (isAdded()) {
                    requireActivity().startService(new Intent(RefreshService.ACTION_REFRESH)
                            .setComponent(new ComponentName(requireActivity(),
                                    RefreshService.class))
                            .putExtra(RefreshService.EXTRA_REFRESH_SENDER_ID, -1));
                }
                return true;
            });
        }

        mSaveImagePreference = findPreference("save_image");
        if (mSaveImagePreference != null) {
            mSaveImagePreference.setOnPreferenceClickListener(preference -> {
                trySaveBackground();
                return true;
            });
        }

        Preference customize = findPreference("customize");
        if (customize != null) {
            customize.setOnPreferenceClickListener(preference -> {
                if (isAdded()) {
                    // Replaces the content of R.id.drawer with the customize screen and adds the
                    // change to the back stack, so Back returns here.
                    getParentFragmentManager().beginTransaction().replace(R.id.drawer,
                            new CustomizeFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .addToBackStack(null).commit();
                }
                return true;
            });
        }

        Preference synchronization = findPreference("synchronization");
        if (synchronization != null) {
            synchronization.setOnPreferenceClickListener(preference -> {
                if (isAdded()) {
                    getParentFragmentManager().beginTransaction().replace(R.id.drawer,
                            new WeatherSyncFragment())
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .addToBackStack(null).commit();
                }
                return false;
            });
        }

        Preference about = findPreference("about");
        if (about != null) {
            about.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), AboutActivity.class));
                return true;
            });
        }
    }

    /**
     * Pairs with the register call in onCreatePreferences, so the bus holds no reference to this
     * fragment after destruction.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * A background change re-checks whether the new image can be saved. The guard skips the check
     * while detached or before the preference exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackgroundChangedEvent event) {
        if (getActivity() != null && mSaveImagePreference != null) {
            updateSaveImagePreference();
        }
    }

    /**
     * A newly activated source may differ in its support for manual refresh, so the next-image
     * preference is queried again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BackgroundSourceActivatedEvent event) {
        updateNextImagePreference();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WeatherSyncEndedEvent event) {
        stopAnimatingSyncIcon(false);
    }

    /**
     * Starts the looping sync animation; the matching end event lets it finish its current cycle
     * through stopAnimatingSyncIcon.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WeatherSyncStartedEvent event) {
        Preference syncPreference = findPreference("synchronization");
        if (syncPreference != null) {
            syncPreference.setIcon(R.drawable.anim_sync);
            // The cast relies on R.drawable.anim_sync inflating to an AnimationDrawable.
            AnimationDrawable sync = (AnimationDrawable) syncPreference.getIcon();
            if (sync != null) {
                sync.setOneShot(false);
                sync.start();
            }
        }
    }

    /**
     * Refreshes everything that can change while the screen is away: wallpaper status, the sync
     * icon and both source-dependent preferences.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateActivatePreference();

        // Forced, so the static sync icon shows on each resume whatever animation state was left.
        stopAnimatingSyncIcon(true);

        updateSaveImagePreference();
        updateNextImagePreference();
    }

    /**
     * Reports a failed save with a notification when an activity is attached and notifications are
     * permitted, and with a short toast otherwise.
     */
    @Override
    public void onSaveFailure(String errorMsg) {
        FragmentActivity activity = getActivity();
        if (activity == null ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // The toast also needs a context, and on versions before M it is skipped entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext() != null) {
                Toast.makeText(getContext(), R.string.image_not_saved, Toast.LENGTH_SHORT).show();
            }

            return;
        }

        final String CHANNEL_ID = "org.ralderel.rainpaper.Backgrounds";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getActivity(), CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher))
                        .setColor(ContextCompat.getColor(getActivity(), R.color.colorError))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(errorMsg)
                        .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 5 is shared with the success notification, so each save result replaces the previous
        // one.
        notificationManager.notify(5,
                notificationBuilder.build());
    }

    /**
     * Reports a saved image with a toast and, if notifications are permitted, a notification whose
     * tap opens the image in a viewer.
     */
    @Override
    public void onSaveSuccess(String outputDir, Uri outputImageUri) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        Toast.makeText(activity, R.string.image_saved, Toast.LENGTH_SHORT).show();

        Intent viewImageIntent = new Intent(Intent.ACTION_VIEW);
        viewImageIntent.setDataAndType(outputImageUri, "image/*");
        // The read grant lets the viewer open the content URI.
        viewImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // FLAG_ONE_SHOT lets the pending intent fire for one tap only. FLAG_IMMUTABLE is added
        // from API 23 (M), where it first exists.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;

        final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                viewImageIntent, flags);

        // Without notification permission, the toast above is the only feedback.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        final String CHANNEL_ID = "org.ralderel.rainpaper.Backgrounds";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(activity, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_file_download_white_24dp)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.mipmap.ic_launcher))
                        .setColor(ContextCompat.getColor(activity, R.color.colorTheme))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(outputDir)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(5,
                notificationBuilder.build());
    }

    @Override
    public void onSaveTaskFinished() {
        // Clearing the task lets the next saveBackground call start a new save.
        mCurrentSaveTask = null;
    }

    /**
     * Saves the current background image into the pictures gallery.
     */
    public void saveBackground() {

        Context context = getActivity();
        if (context == null)
            return;

        // Allows only one save at a time: a task that exists and has not finished makes this call
        // a no-op.
        if (mCurrentSaveTask != null &&
                mCurrentSaveTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        BackgroundMetadata metadata = new BackgroundStorage(getActivity()).getBackgroundMetadata();
        // Without metadata there is nothing to save, so the failure path reports it.
        if (metadata == null) {
            onSaveFailure(getString(R.string.error_while_saving_image));
            Log.e(SettingsFragment.class.getSimpleName(), "Background metadata is missing");
            return;
        }

        // The target is a "Rainpaper" folder under the public Pictures directory; mkdir creates
        // only that last level.
        File outputDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Rainpaper");
        if (!outputDir.exists()) {
            if (!outputDir.mkdir()) {
                Log.e(SettingsFragment.class.getSimpleName(),
                        "Couldn't create output directory");
                return;
            }
        }

        // The task holds the application context through a weak reference and reports back through
        // this fragment's callbacks; the metadata is its single input.
        mCurrentSaveTask = new SaveBackgroundTask(new WeakReference<>(context.getApplicationContext()),
                this, outputDir.toString())
            .executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, metadata);
    }

    /**
     * Album picker used when the document picker cannot be started. It leaves out GIFs, offers a
     * camera tile, and returns under FishBun.FISHBUN_REQUEST_CODE to
     * handleMultiImagePickResultFallback.
     */
    public void showFallbackMultiImagePicker() {
        FishBun.with(requireActivity())
                .setImageAdapter(new GlideAdapter())
                .setActionBarTitle(getString(R.string.pick_background_images))
                .setAllViewTitle(getString(R.string.all_photos))
                .exceptMimeType(Collections.singletonList(MimeType.GIF))
                .hasCameraInPickerPage(true)
                .startAlbum();
    }

    /**
     * Reading images needs READ_MEDIA_IMAGES from API 33 (Tiramisu) on and READ_EXTERNAL_STORAGE
     * before that. Without the grant, this call only requests it with code 3 and does not open the
     * picker.
     */
    public void tryShowFallbackMultiImagePicker() {
        final String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                Manifest.permission.READ_MEDIA_IMAGES :
                Manifest.permission.READ_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(requireActivity(), permission)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(requireActivity(), new String[]{permission}, 3);
        } else {
            showFallbackMultiImagePicker();
        }
    }
}
