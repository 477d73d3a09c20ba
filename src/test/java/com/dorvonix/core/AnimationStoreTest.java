/*
 * Round-trips pre-rendered animations through ScriptManager's JSON store and loader: plain frames,
 * a script file with a pre-rendered sibling, gzipped Base64 frames and a bundled file. A second
 * test stores a device, compiles the gallery effects for it through CompilerHelper, pumps the main
 * looper until the completion callback runs, and compares one compiled frame with the bundled one.
 * The strip helper's cache is cleared before each test so an earlier LED layout does not carry
 * over.
 */
package com.dorvonix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;

import com.dorvonix.gui.fragment.BaseFragment;
import com.dorvonix.model.DorvonixDevice;
import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;
import com.dorvonix.scripting.XLedAnimation;
import com.dorvonix.scripting.XLedStripHelper;
import com.dorvonix.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pre-rendered animations and compiling the gallery's effects for a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationStoreTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // XLedStripHelper is reached through getInstance, so its cache is shared across tests
        // unless cleared here.
        XLedStripHelper.getInstance().clearCache();
    }

    private static Stripe stripe(int... colors) {
        // Builds one frame from RGB values; setColor drops any alpha, so 0x00FF80 reads back as
        // 0xFF00FF80.
        Led[] leds = new Led[colors.length];
        for (int i = 0; i < colors.length; i++) {
            leds[i] = new Led();
            leds[i].setColor(colors[i]);
        }
        Stripe stripe = new Stripe();
        stripe.setLeds(leds);
        return stripe;
    }

    private static int color(XLedAnimation animation, int frame, int led) {
        // Led.getColor always sets full alpha, so every expected colour below starts with FF.
        return animation.getListFrame().get(frame).getLeds()[led].getColor();
    }

    @Test
    public void storedFramesLoadBackAsTheyWereWritten() throws Exception {
        File folder = context.getFilesDir();
        File stored = new File(folder, "fx.json");
        // Stored with title "Two frames", frame interval 0.05, looping style 1 and preset id 7,
        // each read back by the assertions below.
        new ScriptManager().storeJsonPreRendered(Arrays.asList(stripe(0xFF0000, 0x00FF80), stripe(0x0000FF, 0xC8C8C8)),
                stored.getAbsolutePath(), "Two frames", 0.05, 1, 7);

        XLedAnimation animation = new ScriptManager().loadAnimation(context, stored);
        assertEquals("Two frames", animation.getTitle());
        assertEquals(0.05, animation.getFrameInterval(), 1e-9);
        assertEquals(1, (int) animation.getLoopingStyle());
        assertEquals(7, (int) animation.getPresetID());
        assertEquals(0xFFFF0000, color(animation, 0, 0));
        assertEquals(0xFF00FF80, color(animation, 0, 1));
        assertEquals(0xFFC8C8C8, color(animation, 1, 1));

        // Stored frames are not compressed, even where their bytes open like gzip.
        File teal = new File(folder, "teal.json");
        new ScriptManager().storeJsonPreRendered(Arrays.asList(stripe(0x1F8B08)), teal.getAbsolutePath(), "Teal", 0.05, 0, 0);
        assertEquals(0xFF1F8B08, color(new ScriptManager().loadAnimation(context, teal), 0, 0));

        // A script with a pre-rendered sibling loads the frames, not the script.
        File script = new File(folder, "fx.js");
        Files.write(script.toPath(), "not a script".getBytes(StandardCharsets.UTF_8));
        // The .js path comes back titled "Two frames", which shows fx.json beside it was read in
        // place of the script text.
        assertEquals("Two frames", new ScriptManager().loadAnimation(context, script).getTitle());

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            // Six bytes make two LEDs of three channels: 10, 20, 30 give 0xFF0A141E and 200, 0, 1
            // give 0xFFC80001.
            gzip.write(new byte[]{10, 20, 30, (byte) 200, 0, 1});
        }
        File compressed = new File(folder, "zipped.json");
        // Only a frames array is written, with no title or interval, so the loader must fall back
        // to DEFAULT_FRAME_INTERVAL.
        JSONObject json = new JSONObject().put("frames", new JSONArray().put(Base64.encodeToString(zipped.toByteArray(), Base64.NO_WRAP)));
        Files.write(compressed.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        animation = new ScriptManager().loadAnimation(context, compressed);
        assertEquals(0xFF0A141E, color(animation, 0, 0));
        assertEquals(0xFFC80001, color(animation, 0, 1));
        assertEquals(ScriptManager.DEFAULT_FRAME_INTERVAL, animation.getFrameInterval(), 1e-9);

        // The String overload loads the bundled glow file, which has 10 frames of 100 LEDs.
        animation = new ScriptManager().loadAnimation(context, "precompiled-effects/glow-2d-100.json");
        assertEquals("Glow", animation.getTitle());
        assertEquals(10, animation.getListFrame().size());
        assertEquals(100, animation.getListFrame().get(0).getLeds().length);
    }

    @Test
    public void galleryEffectsCompileForTheStoredDevice() throws Exception {
        // Expects the current layout to be handled at 100 LEDs but not at 50.
        assertTrue(XLedStripHelper.getInstance().isManageble(context, 100));
        assertFalse(XLedStripHelper.getInstance().isManageble(context, 50));
        // Called with a null fragment before any device is stored; the test only needs this call
        // not to throw.
        new CompilerHelper().compileAllScripts(null);

        DorvonixDevice device = new DorvonixDevice();
        // This BSSID names the folder under compiled-effects where the compiled glow.json is
        // looked for below.
        device.setDeviceBssid("6a:9b:44:e9:2b:68");
        DeviceManager.getInstance().setDorvonixDevice(context, device);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        BaseFragment fragment = new BaseFragment();
        // commitNow attaches the fragment at once, so it is in place before compiling starts.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "gallery").commitNow();

        final AtomicBoolean complete = new AtomicBoolean();
        new CompilerHelper().compileAllScripts(fragment, false, true, () -> complete.set(true));
        // The completion callback is reached through the main looper, so the looper is idled every
        // 10 ms, about 1000 times at most, until the flag is set.
        for (int i = 0; i < 1000 && !complete.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(complete.get());

        File compiled = new File(FileUtils.getFolderCompiledEffects(context, "6a:9b:44:e9:2b:68"), "glow.json");
        XLedAnimation animation = new ScriptManager().loadAnimation(context, compiled);
        XLedAnimation bundled = new ScriptManager().loadAnimation(context, "precompiled-effects/glow-2d-100.json");
        assertEquals("Glow", animation.getTitle());
        assertEquals(10, animation.getListFrame().size());
        // Every LED of frame 3 must match the bundled file, so the compiled effect and the
        // precompiled one agree at least on that frame.
        for (int led = 0; led < 100; led++) {
            assertEquals(color(bundled, 3, led), color(animation, 3, led));
        }
    }
}
