/*
 * Reads and writes typed values in one private SharedPreferences file for the whole app. With a
 * null context, getters return the default (or an empty string) and setters do nothing. Each
 * setter commits synchronously, so the value is on disk when the call returns. Reading a key with
 * a getter of a different type than the one used to write it throws ClassCastException.
 */
package com.dorvonix.core;

import android.content.Context;
import android.content.SharedPreferences;

public class RegistryManager {

    private static final String KEY_SHARED_PREFS = "KEY_DORVONIX";
    public static final String K_FIRST_TIME = "K_FIRST_TIME";
    public static final String K_AUTOPLAY = "K_AUTOPLAY";
    public static final String K_JOIN_LOCAL_WIFI = "K_JOIN_LOCAL_WIFI";
    public static final String K_COLORS = "K_COLORS";
    public static final String K_SYNC_CHECK = "K_SYNC_CHECK";
    public static final String K_DEVICES_DISCOVERED = "K_DEVICES_DISCOVERED";

    public static String getRegistryValue(Context context, String key) {
        // A missing key or a null context yields an empty string, never null.
        return context == null ? "" : context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static String getRegistryValue(Context context, String key, String defaultValue) {
        return context != null ? context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE).getString(key, defaultValue) : defaultValue;
    }

    public static void setRegistryValue(Context context, String key, String value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            // commit blocks until the write finishes; its success flag is not checked.
            editor.commit();
        }
    }

    public static int getRegistryValue(Context context, String key, int defaultValue) {
        return context != null ? context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE).getInt(key, defaultValue) : defaultValue;
    }

    public static void setRegistryValue(Context context, String key, int value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.commit();
        }
    }

    public static boolean getRegistryValue(Context context, String key, boolean defaultValue) {
        return context != null ? context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue) : defaultValue;
    }

    public static void setRegistryValue(Context context, String key, boolean value) {
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(KEY_SHARED_PREFS, Context.MODE_PRIVATE).edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }
}
