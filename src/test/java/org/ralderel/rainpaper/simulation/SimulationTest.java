/*
 * Runs RainSimulator and SnowSimulator without a device, under Robolectric with the
 * RecordingGles20 shadow, which keeps static counters of vertices drawn and of the widest quad
 * half extent. Tests hand the simulators' quads to a QuadRenderer through a prepare, add quads,
 * finish sequence, then read those counters. A quad counts as six vertices, so a vertex count
 * divided by six gives a drop count. The counters are static and shared by every test, so each
 * measurement resets the one it reads first.
 */
package org.ralderel.rainpaper.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.ralderel.rainpaper.graphics.QuadRenderer;
import org.ralderel.rainpaper.graphics.RecordingGles20;
import org.ralderel.rainpaper.graphics.gles.Texture;
import org.ralderel.rainpaper.weather.Presets;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGles20.class)
public class SimulationTest {
    /**
     * A blank 128x64 texture that prepare binds. Only vertex counts are checked, so its pixels
     * never matter.
     */
    private final Texture mStrip = Texture.createFromBitmap(Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888), false);

    /**
     * Resets the vertex counter and draws only the wipe quads for a 400x600 area. It returns the
     * count taken after finish, so every quad added in between is included.
     */
    private int drawnWipeVertices(RainSimulator simulator, QuadRenderer renderer) {
        RecordingGles20.sVerticesDrawn = 0;
        renderer.prepare(mStrip);
        simulator.addWipeQuadsToRenderer(renderer, 400, 600);
        renderer.finish();
        return RecordingGles20.sVerticesDrawn;
    }

    @Test
    public void rainDropsRunDownAndLeaveTheArea() {
        RainSimulator simulator = new RainSimulator();
        QuadRenderer renderer = new QuadRenderer();
        simulator.setArea(400, 600);
        simulator.setProperties(RainProperties.fromWeatherData(Presets.parseString("storm"), 1.0, 0.5));
        for (int i = 0; i < 200; i++) {
            simulator.tick();
        }
        assertTrue(simulator.hasDynamicRaindrops());
        // Running drops wipe the glass where they pass.
        assertTrue(drawnWipeVertices(simulator, renderer) > 0);

        // The clear preset stops new drops. The loop stops early once no drops are left, so the
        // assertion below fails only if drops are still present after 5000 ticks.
        simulator.setProperties(RainProperties.fromWeatherData(Presets.getClearPreset(), 1.0, 0.5));
        for (int i = 0; i < 5000 && simulator.hasDynamicRaindrops(); i++) {
            simulator.tick();
        }
        assertFalse(simulator.hasDynamicRaindrops());
    }

    @Test
    public void steadyRainStaysLevelAndWipesStayNearTheirDrops() {
        RainSimulator simulator = new RainSimulator();
        QuadRenderer renderer = new QuadRenderer();
        simulator.setArea(720, 1280);
        // heavy rain at rain scale 1
        RainProperties heavy = RainProperties.fromWeatherData(Presets.parseString("storm"), 1.0, 1.0);
        simulator.setProperties(heavy);
        // Reset here because it holds a running maximum over every wipe drawn in the loop below.
        RecordingGles20.sWidestQuadHalf = 0;
        int early = 0, late = 0;
        // Wipes are drawn on every tick, so the widest half extent covers the whole run. Drops are
        // sampled every 50 ticks in two windows of ten samples each (550 to 1000 and 19550 to
        // 20000), so the two sums compare directly.
        for (int tick = 1; tick <= 20000; tick++) {
            simulator.tick();
            drawnWipeVertices(simulator, renderer);
            if (tick % 50 == 0 && (tick > 500 && tick <= 1000 || tick > 19500)) {
                RecordingGles20.sVerticesDrawn = 0;
                renderer.prepare(mStrip);
                simulator.addDynamicRaindropsToRenderer(renderer);
                renderer.finish();
                if (tick <= 1000) {
                    // Six vertices per drop quad. For example, 120 vertices give 20 drops.
                    early += RecordingGles20.sVerticesDrawn / 6;
                } else {
                    late += RecordingGles20.sVerticesDrawn / 6;
                }
            }
        }
        // the drop count over the last 500 ticks stays near that from tick 500 to 1000
        assertTrue(early + " drops, then " + late, late > early * 0.7);
        // a wipe's half extent stays on the order of its drop's radius
        assertTrue(String.valueOf(RecordingGles20.sWidestQuadHalf), RecordingGles20.sWidestQuadHalf < 3 * heavy.mMaxRadius);
    }

    @Test
    public void clearWeatherMakesNoDrops() {
        RainSimulator simulator = new RainSimulator();
        simulator.setArea(400, 600);
        simulator.setProperties(RainProperties.fromWeatherData(Presets.getClearPreset(), 1.0, 0.5));
        for (int i = 0; i < 500; i++) {
            simulator.tick();
        }
        assertFalse(simulator.hasDynamicRaindrops());
        // A fresh renderer with no drops added gives zero vertices.
        assertEquals(0, drawnWipeVertices(simulator, new QuadRenderer()));
    }

    @Test
    public void snowflakesFallAndAreDrawnAsQuads() {
        SnowSimulator simulator = new SnowSimulator();
        simulator.setAreaSize(1280, 720);
        simulator.setSnowProperties(SnowProperties.fromWeatherData(Presets.parseString("snow"), 1.0));
        for (int i = 0; i < 60; i++) {
            // Sixty steps of 1/60 each give the simulator time to spawn flakes before the list is
            // read.
            simulator.simulate(1 / 60.0);
        }
        List<?> flakes = simulator.getSnowflakes();
        assertFalse(flakes.isEmpty());
        // The same list and its first flake are read again after one more step of 0.1. A larger y
        // means the flake moved down the area.
        double before = ((Snowflake) flakes.get(0)).mPositionY;
        simulator.simulate(0.1);
        assertTrue(((Snowflake) flakes.get(0)).mPositionY > before);

        QuadRenderer renderer = new QuadRenderer();
        RecordingGles20.sVerticesDrawn = 0;
        renderer.prepare(mStrip);
        renderer.addSnowflakeQuads(simulator.getSnowflakes());
        renderer.finish();
        // Each flake must become exactly one quad of six vertices.
        assertEquals(6 * flakes.size(), RecordingGles20.sVerticesDrawn);
    }
}
