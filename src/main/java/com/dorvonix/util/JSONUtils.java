/*
 * Builds JSON objects from assets or from single key-value pairs without throwing: a missing or
 * malformed asset yields null, and a failed put is logged through TLog.
 */
package com.dorvonix.util;

import android.content.Context;

import org.json.JSONObject;

public class JSONUtils {

    /**
     * The asset parsed as an object, or null when it is missing or not JSON.
     */
    public static JSONObject getOjectFromAssets(Context context, String path) {
        try {
            return new JSONObject(new FileUtils().readFileFromAssets(context, path));
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject createObject(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    public static JSONObject put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (Exception e) {
            // The object is still returned below, so a caller chaining puts goes on after a
            // failure.
            TLog.log(object, "Cannot put " + key, e);
        }
        return object;
    }
}
