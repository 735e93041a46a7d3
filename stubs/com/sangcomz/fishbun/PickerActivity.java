/*
 * Stand-in for the image-picker library's album screen (see FishBun): a multiple-choice list of
 * the MediaStore's images, less the excluded MIME types; Done returns the chosen URIs,
 * or nothing (as a cancel does) when none is ticked.
 */
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class PickerActivity extends Activity {
    private final ArrayList<Uri> mUris = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(FishBun.EXTRA_TITLE));

        List<String> except = getIntent().getStringArrayListExtra(FishBun.EXTRA_EXCEPT_TYPES);
        ArrayList<String> names = new ArrayList<>();
        String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                if (except != null && except.contains(cursor.getString(2))) {
                    continue;
                }
                mUris.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
                names.add(cursor.getString(1));
            }
        }

        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));

        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            ArrayList<Uri> chosen = new ArrayList<>();
            for (int i = 0; i < mUris.size(); i++) {
                if (list.isItemChecked(i)) {
                    chosen.add(mUris.get(i));
                }
            }
            if (!chosen.isEmpty()) {
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(FishBun.INTENT_PATH, chosen));
            }
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }
}
