package org.ralderel.rainpaper.reddit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite storage for the subreddit list. Each public method opens the database and closes it again
 * before returning.
 */
public class RedditDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "reddit.db";


    public RedditDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Works on a database the caller has already opened, so onCreate can use it without reopening
     * or closing.
     */
    private void addSubreddit(final SQLiteDatabase db, final Subreddit subreddit) {
        final ContentValues values = new ContentValues();
        values.put("name", subreddit.mName);
        values.put("enabled", subreddit.mEnabled);
        db.insert("subreddits", null, values);
    }

    /**
     * Adds the given {@link Subreddit} to the database.
     *
     * @param subreddit The {@link Subreddit} whose information is to be added.
     */
    public void addSubreddit(final Subreddit subreddit) {
        final SQLiteDatabase db = this.getWritableDatabase();
        addSubreddit(db, subreddit);
        db.close();
    }


    /**
     * Checks if the given subreddit exists in the database.
     *
     * @param subreddit The subreddit in question.
     * @return Will return true if so, otherwise false.
     */
    public boolean doesSubredditExist(final String subreddit) {
        boolean exists = false;
        final SQLiteDatabase db = this.getReadableDatabase();
        // The lowercased parameter is compared against LOWER(name), so the check ignores case.
        final Cursor c = db.rawQuery("SELECT * FROM subreddits WHERE LOWER(name)=? LIMIT 1", new String[] { subreddit.toLowerCase() });
        // This early return leaves the database open.
        if (c == null)
            return false;
        exists = (c.getCount() > 0);
        c.close();
        db.close();
        return exists;
    }


    /**
     * Retrieves the list of subreddits from the database.
     *
     * @param checkEnabledOnly Whether only enabled subreddits are returned.
     * @return The list of subreddits.
     */
    public List<Subreddit> getSubredditList(final boolean checkEnabledOnly) {
        List<Subreddit> subreddits = new ArrayList<>();
        final SQLiteDatabase db = this.getReadableDatabase();
        final Cursor cursor = db.query(
                "subreddits",
                new String[] { "name", "enabled" },
                checkEnabledOnly ? "enabled = " + 1 : null,
                null,
                null,
                null,
                null
        );

        if (cursor != null) {
            // moveToFirst returns false on an empty cursor, and the loop then runs zero times.
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); ++i) {
                final int nameCol = cursor.getColumnIndex("name");
                final int enabledCol = cursor.getColumnIndex("enabled");
                subreddits.add(new Subreddit(cursor.getString(nameCol), cursor.getInt(enabledCol) > 0));
                cursor.moveToNext();
            }
            cursor.close();
        }

        db.close();

        return subreddits;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The enabled column is stored as an integer, which is why it is read back as getInt() >
        // 0.
        db.execSQL("CREATE TABLE subreddits (id INTEGER PRIMARY KEY, name TEXT, enabled BOOL)");

        // create default subreddits
        for (final Subreddit subreddit : RedditDbContract.DEFAULT_SUBREDDITS) {
            addSubreddit(db, subreddit);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all user entries and reseeds the defaults.
        db.execSQL("DROP TABLE IF EXISTS subreddits");
        onCreate(db);
    }



    /**
     * Removes the given subreddit from the database.
     *
     * @param subreddit The name of the subreddit to remove.
     */
    public void removeSubreddit(final String subreddit) {
        final SQLiteDatabase db = this.getWritableDatabase();
        // Deletes every row whose name matches ignoring case.
        db.delete("subreddits", "LOWER(name)=?", new String[] { subreddit.toLowerCase() });
        db.close();
    }


    /**
     * Changes the enabled state of the specified subreddit.
     *
     * @param subreddit The subreddit.
     * @param enabled The new enabled state.
     */
    public void updateSubredditEnabled(final String subreddit, final boolean enabled) {
        final ContentValues values = new ContentValues();
        values.put("enabled", enabled);

        final SQLiteDatabase db = this.getWritableDatabase();
        // Unlike the other lookups, this match is case-sensitive. String.valueOf turns a null name
        // into "null".
        db.update("subreddits", values, "name=?", new String[] { String.valueOf(subreddit) });
        db.close();
    }
}
