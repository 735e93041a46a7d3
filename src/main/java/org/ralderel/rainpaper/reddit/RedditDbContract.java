package org.ralderel.rainpaper.reddit;

/**
 * Static data for the subreddit database, including the rows seeded on first creation.
 */
abstract public class RedditDbContract {


    /**
     * The boolean is each entry's initial enabled state, and onCreate inserts the entries in this
     * order.
     */
    public static final Subreddit[] DEFAULT_SUBREDDITS = {
            new Subreddit("EarthPorn", true),
            new Subreddit("CityPorn", true),
            new Subreddit("SkyPorn", true),

            new Subreddit("Cinemagraphs", false),
            new Subreddit("WeatherPorn", false),
            new Subreddit("BotanicalPorn", false),
            new Subreddit("LakePorn", false),
            new Subreddit("VillagePorn", false),
            new Subreddit("BeachPorn", false),
            new Subreddit("WaterPorn", false),
            new Subreddit("AbandonedPorn", false)
    };



    /**
     * Checks if the given subreddit name is in the default subreddit list.
     *
     * @param subreddit The subreddit name.
     * @return Will return true if so, otherwise false.
     */
    public static boolean isDefaultSubreddit(final String subreddit) {
        // The match ignores case, the same as the LOWER(name) queries in RedditDbHelper.
        for (final Subreddit s : DEFAULT_SUBREDDITS) {
            if (s.mName.equalsIgnoreCase(subreddit))
                return true;
        }
        return false;
    }
}
