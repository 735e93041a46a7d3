/*
 * Manages a SQLite database of Muzei art sources. Each row holds a source's name, component,
 * settings activity, color, enabled flag and token. The only query shown looks up a source's
 * component name by its token. The schema is version 1, and any version change drops and recreates
 * the table, discarding every stored row.
 */
package org.ralderel.rainpaper.backgrounds.muzei;

import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MuzeiDbHelper extends SQLiteOpenHelper {

    MuzeiDbHelper(Context context) {
        super(context, "muzei.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sources (" +
                "id INTEGER PRIMARY KEY," +
                "name TEXT NOT NULL," +
                "component TEXT NOT NULL," +
                "settings_activity TEXT," +
                "color INTEGER," +
                "enabled BOOLEAN NOT NULL," +
                "token TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Stored sources are lost on any version change; no rows are carried over into the new
        // table.
        db.execSQL("DROP TABLE sources");
        onCreate(db);
    }

    /**
     * Obtains the component name for a source based on its token.
     * @param token The token for a source.
     * @return The component name if valid, null otherwise.
     */
    ComponentName querySourceComponentNameWithToken(final String token) {
        ComponentName source = null;

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.query("sources", new String[] { "component" }, "token = ?",
                new String[] { token }, null, null, null);
        if (c != null) {
            try {
                c.moveToFirst();
                // The count check guards against no match. If several rows share a token, the
                // first row the cursor returns is used.
                if (c.getCount() > 0) {
                    // The stored string must be in flattened package/class form;
                    // ComponentName.unflattenFromString returns null for text without the
                    // separator.
                    source = ComponentName.unflattenFromString(c.getString(c.getColumnIndex("component")));
                }
            } finally {
                c.close();
            }
        }

        // Closing here means each lookup reopens the database through getReadableDatabase.
        db.close();

        return source;
    }

}
