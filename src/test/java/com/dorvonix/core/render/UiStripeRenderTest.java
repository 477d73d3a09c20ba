/*
 * Renders stripes into an ImageView bitmap through UiStripeRender and reads pixels back. It also
 * drives StripeAnimator's playback thread through a pause, a failing frame listener and a network
 * render removed mid-frame. The pixel checks map an LED's x from -1..1 onto the bitmap width and
 * its y from 0..1 onto the height from the bottom up, inside a 22 dp margin on every side. The
 * colour and random generators are checked to fill a single channel.
 */
package com.dorvonix.core.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dorvonix.core.DeviceManager;
import com.dorvonix.core.animator.StripeAnimator;
import com.dorvonix.core.generator.StripeColorGenerator;
import com.dorvonix.core.generator.StripeRandomGenerator;
import com.dorvonix.model.DorvonixDevice;
import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;
import com.dorvonix.scripting.XLedStripHelper;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiStripeRenderTest {

    @Test
    public void animatorDrawsEachLedAtItsPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView image = new ImageView(activity);
        // The last LED sits at (-1, 1), the mark of a hidden LED.
        double[][] positions = {{0, 0, 0}, {0.5, 0.5, 0}, {-1, 1, 0}};
        UiStripeRender render = new UiStripeRender(activity, image, 2f, 1.9f, positions);
        StripeAnimator animator = new StripeAnimator();
        animator.setPrimaryUiRender(render);
        Stripe stripe = new Stripe();
        Led[] leds = {new Led(), new Led(), new Led()};
        leds[0].setColor(0xFF0000);
        leds[1].setColor(0x00FF00);
        leds[2].setColor(0x0000FF);
        stripe.setLeds(leds);
        animator.addAllStripe(Arrays.asList(stripe));
        // One frame is pushed by hand rather than by starting the playback thread. The main looper
        // is run afterwards so that work the render queued there has taken effect before the
        // drawable is read.
        animator.processStripe();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Width and height below are the drawing area inside the margin.
        int padding = Math.round(22 * activity.getResources().getDisplayMetrics().density);
        int width = bitmap.getWidth() - 2 * padding;
        int height = bitmap.getHeight() - 2 * padding;
        // LED 0 is at (0, 0). x = 0 × (width / 2) + width / 2 puts it mid-width, and y = height −
        // 0 × height puts it on the bottom edge of the area.
        assertEquals(0xFFFF0000, bitmap.getPixel(width / 2 + padding, height + padding));
        // LED 1 is at (0.5, 0.5). x = width / 2 + width / 4 puts it three quarters across, and y =
        // height − height / 2 puts it halfway up.
        assertEquals(0xFF00FF00, bitmap.getPixel(width / 2 + width / 4 + padding, height / 2 + padding));
        // The hidden LED would map to the top-left corner of the area, so that pixel must not be
        // painted blue.
        assertNotEquals(0xFF0000FF, bitmap.getPixel(padding, padding));
    }

    @Test
    public void deviceWithoutLayoutAssetGetsTheGeneratedLayout() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // No layout asset exists for 36 LEDs.
        DeviceManager.getInstance().setNumberOfLeds(activity, 36);
        DorvonixDevice device = new DorvonixDevice();
        device.setGestalt(new JSONObject("{\"number_of_led\":36}"));
        DeviceManager.getInstance().setDorvonixDevice(activity, device);
        // The helper is a shared instance; clearing it means layouts built by earlier tests cannot
        // be reused, and the one for 36 LEDs is built now.
        XLedStripHelper.getInstance().clearCache();
        ImageView image = new ImageView(activity);
        // This render gets no positions, so the layout for 36 LEDs comes from the helper.
        UiStripeRender render = new UiStripeRender(activity, image);
        Stripe stripe = new Stripe();
        Led[] leds = new Led[36];
        for (int i = 0; i < leds.length; i++) {
            leds[i] = new Led();
            leds[i].setColor(0xFF0000);
        }
        stripe.setLeds(leds);
        render.render(stripe);
        shadowOf(Looper.getMainLooper()).idle();
        // The cache is cleared again so the layout fetched for the check is built afresh, not
        // taken from the render's run.
        XLedStripHelper.getInstance().clearCache();

        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int padding = Math.round(22 * activity.getResources().getDisplayMetrics().density);
        int width = bitmap.getWidth() - 2 * padding;
        int height = bitmap.getHeight() - 2 * padding;
        JSONArray layout = XLedStripHelper.getInstance().getLayoutByNumerOfLeds(activity, 36);
        for (int i = 0; i < 36; i++) {
            JSONObject position = layout.getJSONObject(i);
            // This uses the same mapping as the first test; the int cast truncates toward zero.
            int x = (int) (position.getDouble("x") * (width / 2) + width / 2 + padding);
            int y = (int) (height - position.getDouble("y") * height + padding);
            assertEquals(0xFFFF0000, bitmap.getPixel(x, y));
        }
    }

    @Test
    public void animatorPlaysOnOneThreadThroughPauseErrorsAndRenderRemoval() throws Exception {
        final StripeAnimator animator = new StripeAnimator();
        animator.addAllStripe(Arrays.asList(new Stripe(), new Stripe()));
        // A 0.02 s frame interval keeps the listener called many times within each sleep.
        animator.setFrameInterval(0.02);
        // Collects every thread that delivers a frame. A concurrent set is needed because the
        // playback thread adds to it while the test thread clears and reads it.
        final Set<Thread> players = ConcurrentHashMap.newKeySet();
        final AtomicBoolean fail = new AtomicBoolean();
        animator.setOnUpdateFrame(frame -> {
            // getAndSet resets the flag, so exactly one frame throws.
            if (fail.getAndSet(false)) {
                throw new IllegalStateException("listener failed");
            }
            players.add(Thread.currentThread());
        });
        animator.start();
        Thread.sleep(100);
        // Restarted while the first thread sleeps: only one thread plays on.
        animator.pause();
        animator.start();
        Thread.sleep(100);
        // Threads seen while the restart settled are dropped, so only those playing in the next
        // 200 ms are counted.
        players.clear();
        Thread.sleep(200);
        assertEquals(1, players.size());

        // A failed frame ends playback, and start() plays again.
        fail.set(true);
        // Gives the failing frame time to happen and playback time to end before the set is
        // cleared and start() is called again.
        Thread.sleep(200);
        players.clear();
        animator.start();
        Thread.sleep(200);
        assertFalse(players.isEmpty());

        // The network render is removed from another thread while it sends a frame.
        animator.setNetworkRender(new UdpStripeRender("127.0.0.1", "AAAAAAAAAAA=") {
            @Override
            public void render(Stripe stripe) {
                // The removal runs on another thread while this render call is still in progress.
                // join waits at most 100 ms, so the frame can finish even if the removal has to
                // wait for it.
                Thread remover = new Thread(animator::removeNetworkRender);
                remover.start();
                try {
                    remover.join(100);
                } catch (InterruptedException e) {
                }
            }
        });
        Thread.sleep(200);
        players.clear();
        Thread.sleep(200);
        // Frames still arrive after the removal, so playback neither stalls nor ends.
        assertFalse(players.isEmpty());
        // Ends the playback thread so it does not outlive the test.
        animator.stop();
    }

    @Test
    public void generatorsFillOneChannel() {
        // 0xFF007F00 is expected here: the factor 0.5 gives 255 × 0.5 = 127.5, stored as 127
        // (0x7F) in the green byte, with full alpha.
        for (Led led : StripeColorGenerator.next(2, 0.5f, 3).getLeds()) {
            assertEquals(0xFF007F00, led.getColor());
        }
        // A factor of 1 gives the full 0xFF in the red byte.
        for (Led led : StripeColorGenerator.next(1, 1f, 2).getLeds()) {
            assertEquals(0xFFFF0000, led.getColor());
        }
        int[] channels = new int[3];
        // OR-ing each channel over 200 LEDs shows which channels were ever non-zero.
        for (Led led : StripeRandomGenerator.next(200).getLeds()) {
            channels[0] |= led.getR();
            channels[1] |= led.getG();
            channels[2] |= led.getB();
        }
        int used = 0;
        for (int channel : channels) {
            used += channel != 0 ? 1 : 0;
        }
        // Exactly one channel may carry colour.
        assertTrue(used == 1);
    }
}
