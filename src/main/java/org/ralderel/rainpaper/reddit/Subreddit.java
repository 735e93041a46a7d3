package org.ralderel.rainpaper.reddit;

import java.util.regex.Pattern;

/**
 * A subreddit in the list, with whether backgrounds are taken from it.
 */
public class Subreddit {
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]+");

    public String mName;
    public boolean mEnabled;

    public Subreddit(String name, boolean enabled) {
        mName = name;
        mEnabled = enabled;
    }

    /** A subreddit name: letters, digits and underscores only. */
    public static boolean validateName(String name) {
        return name != null && NAME.matcher(name).matches();
    }
}
