/*
 * Wraps the Android WifiManager to turn Wi-Fi on, start scans, read scan results and saved
 * networks, find the current SSID or BSSID, and join an open network by SSID. One shared instance
 * caches the WifiManager in a field. Each method that takes a Context fills that field from the
 * application context on first use, and later calls reuse it whatever Context they are given.
 * Scans and connections finish asynchronously. Each registers a BroadcastReceiver on the caller's
 * Context, which unregisters itself when the awaited broadcast arrives and then calls back or
 * retries.
 */
package com.dorvonix.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.dorvonix.util.NetworkUtils;

import java.util.List;

public class WifiNetworkManager {

    /**
     * Null until the first call that takes a Context. It is taken from the application context, so
     * the cached reference is not tied to the caller's Context.
     */
    private WifiManager mWifiManager;

    private static WifiNetworkManager wifiNetworkManager;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards, so
     * every caller shares its cached WifiManager.
     */
    public static WifiNetworkManager getInstance() {

        if (wifiNetworkManager == null) {
            wifiNetworkManager = new WifiNetworkManager();
        }

        return wifiNetworkManager;
    }

    /**
     * Does nothing when context is null. The callback only signals that results are ready; the
     * caller then reads them with getScanResult. The receiver is registered before startScan so
     * the results broadcast cannot arrive before anything listens for it.
     */
    public void scanWifiNetwork(final Context context, final ScanWifiNetworkResponse scanWifiNetworkResponse) {
        if (context != null) {
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }

            try{
                BroadcastReceiver receiver = new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context c, Intent intent) {
                        if(intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                            // Unregistering on the first results broadcast means onSuccess runs at
                            // most once for each call to scanWifiNetwork.
                            c.unregisterReceiver(this);
                            if (scanWifiNetworkResponse != null) {
                                scanWifiNetworkResponse.onSuccess();
                            }
                        }
                    }

                };

                IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                context.registerReceiver(receiver, filter);
            }catch (Exception e){

            }
            // Runs even if registering the receiver threw; in that case the scan starts but no
            // callback follows.
            startScan(context);
        }

    }

    public interface ScanWifiNetworkResponse {
        void onSuccess();
    }

    /**
     * A null context returns false without touching the WifiManager.
     */
    public boolean isWifiEnabled(Context context) {
        if (context == null) {
            return false;
        } else {
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }

            return mWifiManager.isWifiEnabled();
        }

    }

    /**
     * Returns the SSID of the saved network whose status is CURRENT, passed through
     * NetworkUtils.cleanSSID. Returns null when context is null, Wi-Fi is off, no saved network is
     * current, or reading the list throws.
     */
    public String getCurrentSSID(Context context) {
        if (context == null) {
            return null;
        } else {
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }

            if (mWifiManager.isWifiEnabled()) {
                try {
                    // The saved list is fetched once for the null check and again for the loop.
                    if (mWifiManager.getConfiguredNetworks() != null) {
                        for (WifiConfiguration con : mWifiManager.getConfiguredNetworks()) {
                            if (con.status == WifiConfiguration.Status.CURRENT) {
                                return NetworkUtils.cleanSSID(con.SSID);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }

        return null;
    }

    /**
     * Same lookup as getCurrentSSID, but it returns the CURRENT config's BSSID field as stored,
     * without passing it through cleanSSID.
     */
    public String getCurrentBSSID(Context context) {
        if (context == null) {
            return null;
        } else {
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }

            if (mWifiManager.isWifiEnabled()) {
                try {
                    if(mWifiManager.getConfiguredNetworks() != null) {
                        for (WifiConfiguration con : mWifiManager.getConfiguredNetworks()) {
                            if (con.status == WifiConfiguration.Status.CURRENT) {
                                return con.BSSID;
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }


        return null;
    }

    /**
     * Only requests the change. Wi-Fi comes on later, which WIFI_STATE_CHANGED_ACTION announces
     * and connectToWifi waits for. A null context throws here if the manager is not cached yet.
     */
    public void turnOnWifi(Context context) {

        if (mWifiManager == null) {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        if (mWifiManager != null) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * The boolean returned by startScan is discarded, so callers learn that a scan is done only
     * through the results broadcast.
     */
    private void startScan(Context context) {

        if (mWifiManager == null) {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        if (mWifiManager != null) {
            mWifiManager.startScan();
        }
    }

    /**
     * Returns whatever results the system holds, whether or not a scan started here has finished.
     * For fresh results, call it after scanWifiNetwork's callback.
     */
    public List<ScanResult> getScanResult(Context context) {

        if (mWifiManager == null) {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        if (mWifiManager != null) {
            return mWifiManager.getScanResults();
        }

        return null;
    }

    /**
     * Turns Wi-Fi on before reading the saved networks, so calling this also enables the radio.
     */
    public List<WifiConfiguration> getConfiguredNetworks(Context context) {
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }

        if(mWifiManager != null) {
            mWifiManager.setWifiEnabled(true);
            return mWifiManager.getConfiguredNetworks();
        }else{
            return null;
        }
    }

    /**
     * Called once the device is on the requested network: either at once, or when the supplicant
     * reports COMPLETED.
     */
    public interface ConnectWifiResponse{
        public void onSuccess();
    }
    /**
     * If the device is already on the requested SSID (case-insensitive), it calls back at once.
     * Otherwise it makes sure Wi-Fi is on and waits until it is, reuses or adds a saved config,
     * waits for the supplicant to reach COMPLETED, and switches to that network.
     * connectWifiResponse must not be null.
     */
    public void connectToWifi(final Context context, final String ssid,final ConnectWifiResponse connectWifiResponse) {
        String currentSSID = WifiNetworkManager.getInstance().getCurrentSSID(context);
        if(currentSSID != null && ssid != null && currentSSID.equalsIgnoreCase(ssid)){
            connectWifiResponse.onSuccess();
        }
        else{
            WifiConfiguration conf = null;
            if (mWifiManager == null) {
                mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            }

            // When Wi-Fi is off, the method returns after arming a receiver and runs again from it
            // once the state is ENABLED. Intermediate states such as ENABLING are ignored.
            if(!isWifiEnabled(context)){
                turnOnWifi(context);
                // Turning Wi-Fi on is asynchronous, so the saved networks are read once it is on.
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED) {
                            c.unregisterReceiver(this);
                            // The rerun repeats the whole method, including the current-SSID
                            // check, now that the saved networks can be read.
                            connectToWifi(context, ssid, connectWifiResponse);
                        }
                    }
                }, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
                return;
            }

            if(mWifiManager.getConfiguredNetworks() != null) {
                try {
                    // Saved SSIDs are quoted, so ssid is wrapped before comparing; Cafe is matched
                    // against "Cafe" in quotes. The loop keeps the last match. If an entry's SSID
                    // is null the comparison throws, the loop stops, and conf keeps any earlier
                    // match.
                    for (WifiConfiguration existingConfig : mWifiManager.getConfiguredNetworks()) {
                        if (existingConfig.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                            conf = existingConfig;
                        }
                    }
                } catch (Exception e) {

                }
            }

            // A network not found in the saved list is added as an open network with no key
            // management. The id returned by addNetwork is not kept; the network is found again by
            // SSID below.
            if(conf == null){
                conf = new WifiConfiguration();
                conf.SSID = "\"" + ssid + "\"";   // Please note the quotes. String should contain ssid in quotes
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                mWifiManager.addNetwork(conf);
            }

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    String action = intent.getAction();
                    if(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action))
                    {
                        SupplicantState supl_state=intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
                        // Only COMPLETED ends the wait. The receiver stays registered through all
                        // other states, DISCONNECTED included.
                        if (supl_state == SupplicantState.COMPLETED) {
                            connectWifiResponse.onSuccess();
                            context.unregisterReceiver(this);
                        }
                        if (supl_state == SupplicantState.DISCONNECTED) {
                        }
                    }
                }
            };
            // Registered before enableNetwork so that a quick COMPLETED transition is not missed.
            context.registerReceiver(receiver, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));



            // The list is read again so that a config added above is included. The match ignores
            // case, like the lookup above. If no network is enabled, the receiver is dropped.
            boolean enabled = false;
            List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
            if(list!= null) {
                try {
                    for (WifiConfiguration config : list) {
                        if (config.SSID != null && config.SSID.equalsIgnoreCase("\"" + ssid + "\"")) {
                            // Disconnecting, then enableNetwork with true (which disables the
                            // other saved networks), then reconnecting moves the device onto this
                            // config. enabled records only enableNetwork's result.
                            mWifiManager.disconnect();
                            enabled = mWifiManager.enableNetwork(config.networkId, true);
                            mWifiManager.reconnect();

                            break;
                        }
                    }
                } catch (Exception e) {

                }
            }
            // On this path connectWifiResponse is not called at all.
            if (!enabled) {
                context.unregisterReceiver(receiver);
            }
        }
    }

}
