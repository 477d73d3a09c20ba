/*
 * Converts between seconds since midnight and "HH:MM" text; seconds within a minute are dropped
 * both ways.
 */
package com.dorvonix.util;

import java.util.Locale;

/**
 * Times of day as seconds since midnight.
 */
public class TimerUtils {

    /**
     * 67500 gives "18:45".
     */
    public static String formatSeconds(long seconds) {
        return String.format(Locale.US, "%02d:%02d", getHours(seconds), getMinutes(seconds));
    }

    public static long getHours(long seconds) {
        return seconds / 3600;
    }

    public static long getMinutes(long seconds) {
        // The remainder after whole hours, so 67530 gives 45 and the 30 leftover seconds are lost.
        return seconds % 3600 / 60;
    }

    /**
     * "18:45" gives 67500.
     */
    public static long getSeconds(String time) {
        String[] parts = time.split(":");
        // Only the first two fields count, so "18:45:30" also gives 67500; text without a colon
        // throws.
        return Long.parseLong(parts[0].trim()) * 3600 + Long.parseLong(parts[1].trim()) * 60;
    }
}
