/*
 * Checks the LED positions XLedStripHelper hands out. Layouts are generated by LED count: flat
 * rows by default, and a cone-shaped spiral for the 3D tree layout. Custom positions saved through
 * LedsPositionManager apply per device and, for a synced group, per group. The shared helper
 * caches positions, so the tests clear the cache wherever a new value must be read.
 */
package com.dorvonix.scripting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvonix.core.DeviceManager;
import com.dorvonix.core.LedsPositionManager;
import com.dorvonix.core.RegistryManager;
import com.dorvonix.model.DorvonixDevice;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LedLayoutTest {

    /**
     * Three LEDs spread across x from -1 to 1 and rising in y; the second LED's y of 0.5 is read
     * back by the custom check.
     */
    private static final String THREE = "[{\"x\":-1,\"y\":0,\"z\":0},{\"x\":0,\"y\":0.5,\"z\":0},{\"x\":1,\"y\":1,\"z\":0}]";
    /**
     * Two LEDs; the first has a non-zero z of 0.75, which is checked on the group strip.
     */
    private static final String TWO = "[{\"x\":0.25,\"y\":0.5,\"z\":0.75},{\"x\":0,\"y\":1,\"z\":0}]";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The helper is a shared instance; clearing it keeps layouts from earlier tests out of
        // this one.
        XLedStripHelper.getInstance().clearCache();
    }

    @Test
    public void generatedLayoutsPlaceEveryLed() throws Exception {
        JSONArray rows = XLedStripHelper.getInstance().getLayoutByNumerOfLeds(context, 10);
        assertEquals(10, rows.length());
        // The first LED starts the bottom row at the left edge.
        assertEquals(-1.0, rows.getJSONObject(0).getDouble("x"), 1e-9);
        assertEquals(0.0, rows.getJSONObject(0).getDouble("y"), 1e-9);
        // Rows of 4, 3, 2 and 1 LEDs, every other row right to left.
        assertEquals(2 / 3.0, rows.getJSONObject(4).getDouble("x"), 1e-9);
        // Index 4 is the first LED of the second row, which runs right to left. The rows step up
        // by 1/3 in y, so the fourth and last row sits at 1.
        assertEquals(1 / 3.0, rows.getJSONObject(4).getDouble("y"), 1e-9);
        assertEquals(1.0, rows.getJSONObject(9).getDouble("y"), 1e-9);

        DeviceManager.getInstance().setLayout(context, DeviceManager.TYPE_LAYOUT_3D_TREE);
        JSONArray spiral = XLedStripHelper.getInstance().getLayoutByNumerOfLeds(context, 10);
        assertEquals(10, spiral.length());
        double lastY = -1;
        for (int i = 0; i < spiral.length(); i++) {
            JSONObject led = spiral.getJSONObject(i);
            // Each LED must be higher than the last; starting lastY at -1 lets the first one
            // through.
            assertTrue(led.getDouble("y") > lastY);
            lastY = led.getDouble("y");
            // The distance from the vertical axis shrinks as 1 − y: radius 1 at the bottom, 0.5
            // halfway up and 0 at the top, which makes a cone.
            assertEquals(1 - lastY, Math.hypot(led.getDouble("x"), led.getDouble("z")), 1e-9);
        }
        // The last LED sits at the apex.
        assertEquals(1.0, lastY, 1e-9);
    }

    @Test
    public void customPositionsAreUsedPerDeviceAndGroupUntilRemoved() throws Exception {
        // With no custom positions, the default of 100 LEDs is used.
        assertEquals(100, XLedStripHelper.getInstance().getLedPosition(context).length);

        LedsPositionManager.getInstance().saveAndSet(context, "AA", THREE);
        // Still 100, because the saved positions are not seen until the cache is cleared.
        assertEquals(100, XLedStripHelper.getInstance().getLedPosition(context).length);
        XLedStripHelper.getInstance().clearCache();
        // Row 1, column 1 is the second LED's y from THREE.
        assertEquals(0.5, XLedStripHelper.getInstance().getLedPosition(context)[1][1], 1e-9);
        XLedStrip strip = XLedStripHelper.getInstance().getEmptyLedStripCustom(context, new JSContext());
        assertEquals(3, (int) strip.getLedCount());
        assertEquals(1.0, strip.ledAtIndex(2).getX(), 1e-9);

        DorvonixDevice group = new DorvonixDevice();
        group.setGroup(true);
        group.setSync(true);
        group.setGroupId("3");
        group.setDeviceBssid("AA");
        DeviceManager.getInstance().setDorvonixDevice(context, group);
        LedsPositionManager.getInstance().saveAndSet(context, "AA", TWO);
        // In a synced group, the positions are stored under a key built from sync, the BSSID and
        // the group id, while the device's own key keeps THREE.
        assertEquals(TWO, RegistryManager.getRegistryValue(context, "K_CUSTOM_LED_POSITIONsync_AA_3"));
        assertEquals(THREE, RegistryManager.getRegistryValue(context, "K_CUSTOM_LED_POSITIONAA"));
        assertEquals(TWO, LedsPositionManager.getInstance().get(context, "AA"));
        // The strip follows the group's two positions without a cache clear.
        strip = XLedStripHelper.getInstance().getEmptyLedStripCustom(context, new JSContext());
        assertEquals(2, (int) strip.getLedCount());
        assertEquals(0.75, strip.ledAtIndex(0).getZ(), 1e-9);

        LedsPositionManager.getInstance().remove(context, "AA");
        assertTrue(!LedsPositionManager.getInstance().isExits(context, "AA"));
        XLedStripHelper.getInstance().clearCache();
        // After removal, both the positions and the custom strip fall back to 100 LEDs.
        assertEquals(100, XLedStripHelper.getInstance().getLedPosition(context).length);
        assertEquals(100, (int) XLedStripHelper.getInstance().getEmptyLedStripCustom(context, new JSContext()).getLedCount());
    }
}
