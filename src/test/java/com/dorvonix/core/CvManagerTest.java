package com.dorvonix.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CvManager over the library stand-in of stubs/cv.
 */
@RunWith(RobolectricTestRunner.class)
public class CvManagerTest {

    /** An NV21 frame of 4x2, grey (luma 16) but for one bright pixel, and a red right half. */
    private static byte[] frame(int brightX, int brightY) {
        byte[] nv21 = new byte[4 * 2 + 4];
        Arrays.fill(nv21, 0, 8, (byte) 16);
        nv21[brightY * 4 + brightX] = (byte) 235;
        nv21[8] = (byte) 128;       // left block: V, U neutral
        nv21[9] = (byte) 128;
        nv21[10] = (byte) 240;      // right block: V high, U low (red)
        nv21[11] = (byte) 90;
        return nv21;
    }

    @Test
    public void findsEachLitLedAtTheBrightestPixel() {
        CvManager cv = new CvManager();
        int[] pixels = cv.convertYuv(frame(0, 0), 4, 2);
        assertEquals(8, pixels.length);
        assertEquals(0xFFEBEBEB, pixels[0]);
        assertEquals(0xFF101010, pixels[1]);
        assertEquals(0xFFAD0000, pixels[3]);

        cv.start(1, new int[]{0, 2});
        int[] lit = cv.nextLedFrame();
        assertArrayEquals(new int[]{0xFFFFFF, 0, 0}, lit);
        assertEquals(1, cv.pushFrame(frame(3, 1), 4, 2));
        assertArrayEquals(new int[]{0, 0, 0xFFFFFF}, cv.nextLedFrame());
        assertEquals(2, cv.pushFrame(frame(0, 0), 4, 2));
        assertEquals(0, cv.nextLedFrame().length);

        assertArrayEquals(new double[]{1, 1, 0, -1, 1, 0, 0, 0, 0, -1, 1, 0}, cv.detectedLayout(4), 1e-9);
        assertEquals(2.0, cv.getPointsRed()[0], 1e-9);
        assertEquals(0.0, cv.getPointsGreen()[0], 1e-9);

        cv.stop();
        assertArrayEquals(new double[]{-1, 1, 0}, cv.detectedLayout(1), 1e-9);
    }
}
