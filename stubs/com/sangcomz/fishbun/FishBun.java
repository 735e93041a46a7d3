/*
 * Stand-in for the image-picker library that the registry does not serve: only the members that
 * Rainpaper calls. startAlbum opens PickerActivity for request code 27, which lists the images of
 * the MediaStore and returns the chosen ones' URIs under "intent_path".
 */
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;

import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import java.util.ArrayList;
import java.util.List;

public class FishBun {
    public static final int FISHBUN_REQUEST_CODE = 27;
    public static final String INTENT_PATH = "intent_path";

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_EXCEPT_TYPES = "except_types";

    private final Activity mActivity;
    private final Intent mIntent;
    private final ArrayList<String> mExceptTypes = new ArrayList<>();

    private FishBun(Activity activity) {
        mActivity = activity;
        mIntent = new Intent(activity, PickerActivity.class);
    }

    public static FishBun with(Activity activity) {
        return new FishBun(activity);
    }

    public FishBun setImageAdapter(GlideAdapter adapter) {
        return this;
    }

    public FishBun setActionBarTitle(String title) {
        mIntent.putExtra(EXTRA_TITLE, title);
        return this;
    }

    public FishBun setAllViewTitle(String title) {
        return this;
    }

    public FishBun exceptMimeType(List<MimeType> types) {
        for (MimeType type : types) {
            mExceptTypes.add(type.mType);
        }
        return this;
    }

    /** The stand-in picker has no camera. */
    public FishBun hasCameraInPickerPage(boolean hasCamera) {
        return this;
    }

    public void startAlbum() {
        mIntent.putStringArrayListExtra(EXTRA_EXCEPT_TYPES, mExceptTypes);
        mActivity.startActivityForResult(mIntent, FISHBUN_REQUEST_CODE);
    }
}
