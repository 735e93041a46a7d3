/*
 * Checks Subreddit.validateName: every default subreddit name and a name with an underscore and
 * digit pass, while empty, null, spaced, slash-prefixed and hyphenated names fail.
 */
package org.ralderel.rainpaper.reddit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubredditTest {
    @Test
    public void namesAreLettersDigitsAndUnderscores() {
        for (Subreddit subreddit : RedditDbContract.DEFAULT_SUBREDDITS) {
            assertTrue(Subreddit.validateName(subreddit.mName));
        }
        assertTrue(Subreddit.validateName("rain_2"));
        for (String name : new String[] {"", null, "two words", "r/EarthPorn", "sky-porn"}) {
            // The rejected name is the failure message, so a failing case reports which input
            // wrongly passed.
            assertFalse(name, Subreddit.validateName(name));
        }
    }
}
