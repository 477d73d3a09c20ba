/*
 * Holds app-wide constants (UDP ports, remote config address, discovery time, debug flags) and
 * builds the support and shop addresses. init relaxes the StrictMode thread policy.
 */
package com.dorvonix.config;

import android.os.StrictMode;

import java.util.Locale;

public class Configuration {
    public static final boolean DEBUG = false;

    public static final int UDP_PORT = 5555;
    public static final int UDP_PORT_STREAMING = 7777;

    public static final String URL_CONFIG = "https://ws.vendor.example/xled/ios/config-android-10.json";
    private static final String URL_SUPPORT = "http://support.vendor.example";

    public static void init() {
        try {
            // permitAll lets disk and network calls run on the main thread without StrictMode
            // penalties.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        } catch (Exception e) {
            //Nothing to do
        }
    }

    public static String getBuyUrl() {
        // The whole result is lowercased, so a country of "DE" ends the address with "/de".
        return (String.format(Locale.getDefault(), "http://buy.vendor.example/%s", Locale.getDefault().getCountry())).toLowerCase();
    }

    public static String getSupportUrl() {
        return URL_SUPPORT;
    }

    public static final boolean DEBUG_TIMING = false;
    public static final long DISCOVERY_TIME = 25000;
}
