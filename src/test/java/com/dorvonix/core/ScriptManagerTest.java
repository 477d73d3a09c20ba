/*
 * Runs small JavaScript effects through ScriptManager.loadAnimationScript and checks the frames
 * they produce. The scripts use the Animation and Frame helpers and defaultStrip, and settings
 * passed as JSON override the script's defaults. LED positions are saved and the strip helper's
 * cache cleared first, so the strip has a known LED count.
 */
package com.dorvonix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvonix.model.Led;
import com.dorvonix.scripting.XLedAnimation;
import com.dorvonix.scripting.XLedStripHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScriptManagerTest {

    /**
     * The defaults are speed 1 and a black colour option, both overridden by the settings below.
     * The frame interval is 0.5 divided by speed, and frame f lights LED f with the chosen colour.
     */
    private static final String SCRIPT = "var settings = [{paramName: 'speed', defaultValue: 1},"
            + " {paramName: 'colors', defaultValue: 0, options: [['0x000000']]}];\n"
            + "function createAnimation(settings) {\n"
            + "  var color = parseInt(settings[1].options[settings[1].defaultValue][0], 16);\n"
            + "  var animation = Animation.animationWithFrameInterval(0.5 / settings[0].defaultValue);\n"
            + "  for (var f = 0; f < 2; f++) {\n"
            + "    var frame = Frame.frameWithLedCount(defaultStrip.getLedCount());\n"
            + "    frame.setColorForLedAtIndex(color, f);\n"
            + "    animation.addFrame(frame);\n"
            + "  }\n"
            + "  return animation;\n"
            + "}\n";

    @Test
    public void scriptCompilesIntoFramesWithTheColoursItSet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Three positions give defaultStrip 3 LEDs, which sets the frame length checked below.
        LedsPositionManager.getInstance().saveAndSet(context, "AA:BB:CC:DD:EE:FF",
                "[{\"x\":0,\"y\":0,\"z\":0},{\"x\":0.5,\"y\":0,\"z\":0},{\"x\":1,\"y\":0,\"z\":0}]");
        // Cleared after the positions are saved so the helper builds the strip from them, not from
        // a cached layout.
        XLedStripHelper.getInstance().clearCache();
        // A speed of 2 gives an interval of 0.5 / 2 = 0.25, and the options entry makes option 0
        // the colour 0x336699.
        JSONObject settings = new JSONObject().put("speed", 2).put("options", new JSONArray().put("0x336699"));

        XLedAnimation animation = new ScriptManager().loadAnimationScript(context, SCRIPT, null, settings, null, null);

        assertEquals(2, animation.getListFrame().size());
        assertEquals(0.25, animation.getFrameInterval(), 1e-9);
        Led[] first = animation.getListFrame().get(0).getLeds();
        Led[] second = animation.getListFrame().get(1).getLeds();
        assertEquals(3, first.length);
        assertEquals(0xFF336699, first[0].getColor());
        // LED 1 of frame 0 is never set, so it stays black, read back with full alpha.
        assertEquals(0xFF000000, first[1].getColor());
        assertEquals(0xFF336699, second[1].getColor());
    }

    @Test
    public void randomIntegersStayBetweenTheirBounds() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        XLedStripHelper.getInstance().clearCache();
        // Each random value is written as an LED colour so it can be read back; 40 frames give 40
        // draws to check.
        String script = "var settings = [];\n"
                + "function createAnimation(settings) {\n"
                + "  var animation = Animation.animationWithFrameInterval(0.1);\n"
                + "  for (var f = 0; f < 40; f++) {\n"
                + "    var frame = Frame.frameWithLedCount(1);\n"
                + "    frame.setColorForLedAtIndex(getRandomInt(5, 8), 0);\n"
                + "    animation.addFrame(frame);\n"
                + "  }\n"
                + "  return animation;\n"
                + "}\n";

        XLedAnimation animation = new ScriptManager().loadAnimationScript(context, script, null, null, null, null);

        assertEquals(40, animation.getListFrame().size());
        for (int f = 0; f < 40; f++) {
            int value = animation.getListFrame().get(f).getLeds()[0].getColor() & 0xFFFFFF;
            // The lower bound is inclusive and the upper exclusive, so 5 passes and 8 would fail.
            assertTrue("out of range: " + value, value >= 5 && value < 8);
        }
    }
}
