/*
 * Holds stateless static helpers: dotted version strings packed into integers that compare in
 * order, alerts posted to the UI thread, seconds since local midnight, hex strings, window size
 * and dp-to-pixel conversion.
 */
package com.dorvonix.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;

import java.util.Calendar;

public class TUtils {

    /**
     * "a.b.c" gives a * 1000000 + b * 1000 + c; a part that is not a number counts 0.
     */
    public static int versionToInt(String version) {
        int value = 0;
        // A null version gives no parts, so each of the three reads below fails and counts 0, and
        // null becomes 0.
        String[] parts = version == null ? new String[0] : version.split("\\.");
        for (int i = 0; i < 3; i++) {
            int part = 0;
            try {
                part = Integer.parseInt(parts[i].trim());
            } catch (Exception e) {
            }
            // Multiplying by 1000 per part keeps order only while each part stays below 1000;
            // "2.10.5" gives 2010005.
            value = value * 1000 + part;
        }
        return value;
    }

    /**
     * An alert with an OK button, shown on the UI thread whatever thread calls.
     */
    public static void showAlert(final Activity activity, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    /**
     * Seconds since local midnight.
     */
    public static long getCurrentSeconds() {
        Calendar now = Calendar.getInstance();
        // For 18:45:30 this gives 67530; the long literals keep the sum in long arithmetic.
        return now.get(Calendar.HOUR_OF_DAY) * 3600L + now.get(Calendar.MINUTE) * 60L + now.get(Calendar.SECOND);
    }

    public static String bytesToHex(byte[] bytes, boolean upperCase) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte adds 256 to negatives, so -1 prints as "ff" and every byte takes
            // exactly two digits.
            hex.append(String.format(upperCase ? "%02X" : "%02x", b));
        }
        return hex.toString();
    }

    /**
     * The window size in pixels.
     */
    public static Point getWindowSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Scales by the display density, so 10 dp becomes 20 px where the density is 2.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
