/*
 * Checks WifiNetworkManager on Robolectric's WifiManager. Scan results reach the callback once.
 * The current SSID and BSSID come from the saved network marked current and are null while Wi-Fi
 * is off. Connecting either calls back at once for the network already current, or waits for the
 * supplicant to report completion. Each test gets a fresh manager with Wi-Fi turned on.
 */
package com.dorvonix.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WifiNetworkManagerTest {

    private Context context;
    private WifiManager wifi;

    @Before
    public void freshManager() throws Exception {
        // The shared instance keeps the WifiManager of the first context; each test has a new one.
        Field instance = WifiNetworkManager.class.getDeclaredField("wifiNetworkManager");
        instance.setAccessible(true);
        // A null instance makes getInstance build a new manager on its next call, bound to this
        // test's WifiManager.
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is turned on because the current-network getters answer null while it is off.
        wifi.setWifiEnabled(true);
    }

    private void saveCurrent(String ssid) {
        WifiConfiguration current = new WifiConfiguration();
        // SSIDs are stored wrapped in double quotes, as WifiConfiguration expects.
        current.SSID = "\"" + ssid + "\"";
        current.BSSID = "6a:9b:44:e9:2b:68";
        // Marks this saved network as the one connected.
        current.status = WifiConfiguration.Status.CURRENT;
        wifi.addNetwork(current);
    }

    @Test
    public void scanCallsBackOnceWithTheResults() {
        ScanResult result = new ScanResult();
        result.SSID = "Dorvonix-E92B68";
        shadowOf(wifi).setScanResults(Arrays.asList(result));
        final AtomicInteger calls = new AtomicInteger();
        // Robolectric's WifiManager announces the results of the scan it is asked for.
        WifiNetworkManager.getInstance().scanWifiNetwork(context, calls::incrementAndGet);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.get());
        // A second results broadcast leaves the count at 1, so the callback runs only for the
        // first.
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.get());
        assertEquals("Dorvonix-E92B68", WifiNetworkManager.getInstance().getScanResult(context).get(0).SSID);
    }

    @Test
    public void currentNetworkIsTheSavedCurrentOneWhileWifiIsOn() {
        saveCurrent("Home");
        // The quotes stored with the SSID are stripped from the answer.
        assertEquals("Home", WifiNetworkManager.getInstance().getCurrentSSID(context));
        assertEquals("6a:9b:44:e9:2b:68", WifiNetworkManager.getInstance().getCurrentBSSID(context));
        wifi.setWifiEnabled(false);
        assertNull(WifiNetworkManager.getInstance().getCurrentSSID(context));
        assertNull(WifiNetworkManager.getInstance().getCurrentBSSID(context));
    }

    @Test
    public void connectingCallsBackAtOnceOrWhenTheSupplicantCompletes() {
        saveCurrent("Home");
        final AtomicInteger calls = new AtomicInteger();
        // "home" differs from "Home" only in case and still calls back at once, so the match
        // ignores case and no new network is needed.
        WifiNetworkManager.getInstance().connectToWifi(context, "home", calls::incrementAndGet);
        assertEquals(1, calls.get());

        // An unknown network is added as an open one, with key management NONE, and no callback is
        // made yet.
        WifiNetworkManager.getInstance().connectToWifi(context, "Dorvonix-E92B68", calls::incrementAndGet);
        WifiConfiguration added = null;
        for (WifiConfiguration config : wifi.getConfiguredNetworks()) {
            if (config.SSID.equals("\"Dorvonix-E92B68\"")) {
                added = config;
            }
        }
        // If the loop found no such network, added is null and this line fails the test.
        assertEquals(true, added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(1, calls.get());
        context.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The COMPLETED state triggers the pending callback.
        assertEquals(2, calls.get());
    }
}
