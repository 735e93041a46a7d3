/*
 * Builds WeatherData from hand-made WeatherCondition lists to check how rain and snow take their
 * values; the condition helper sets type, likelihood and intensity directly.
 */
package org.ralderel.rainpaper.weather;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest {
    private static WeatherCondition condition(int type, double likelihood, double intensity) {
        WeatherCondition condition = new WeatherCondition();
        condition.mType = type;
        condition.mLikelihood = likelihood;
        condition.mIntensity = intensity;
        return condition;
    }

    @Test
    public void rainAndSnowTakeTheirConditionsIntensities() {
        WeatherData data = WeatherData.constructFromConditions(Arrays.asList(
                condition(1, 0.6, 0.4), condition(5, 0.9, 0.3), condition(5, 0.9, 0.5)), new HashMap<>());
        assertEquals(0.6, data.mChanceOfRain, 1e-9);
        assertEquals(0.4, data.mRainIntensity, 1e-9);
        // the first snow sets the intensity, the next one is averaged in
        assertEquals(0.4, data.mSnowIntensity, 1e-9);
    }
}
