package com.dorvonix.util;

import android.util.Log;

public class TLog {

    /**
     * Logs an error tagged with the source's class name.
     */
    public static void log(Object source, String message, Exception exception) {
        Log.e(source.getClass().getSimpleName(), message, exception);
    }
}
