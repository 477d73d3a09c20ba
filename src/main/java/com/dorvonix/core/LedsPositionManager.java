/*
 * Stores custom LED position layouts in the registry, one per device key, plus a "current" layout
 * under the bare base key. The singleton remembers the last device identifier passed to saveAndSet
 * or set. When the selected device is a group and the given identifier matches its own, the key is
 * rewritten to include the sync or join mode and the group id. That way each group configuration
 * keeps its own layout.
 */
package com.dorvonix.core;

import android.content.Context;
import android.text.TextUtils;

import com.dorvonix.model.DorvonixDevice;

public class LedsPositionManager {

    private static LedsPositionManager ledsPositionManager;
    private static final String K_CUSTOM_LED_POSITION = "K_CUSTOM_LED_POSITION";
    private String bssid;

    public String getBssid() {
        return bssid;
    }

    public static LedsPositionManager getInstance() {
        if (ledsPositionManager == null) {
            ledsPositionManager = new LedsPositionManager();
        }

        return ledsPositionManager;
    }

    /**
     * Writes the layout both as the current layout and under the device's group-aware key.
     */
    public void saveAndSet(Context context, String bssid, String maskCameraLayout) {
        this.bssid = bssid;
        String checkedBssid = checkGroupBssid(context, bssid);
        RegistryManager.setRegistryValue(context, K_CUSTOM_LED_POSITION, maskCameraLayout);
        RegistryManager.setRegistryValue(context, K_CUSTOM_LED_POSITION + checkedBssid, maskCameraLayout);
    }

    /**
     * Unlike the other methods, this uses the identifier as given, with no group rewrite.
     */
    public void save(Context context, String bssid, String maskCameraLayout) {
        RegistryManager.setRegistryValue(context, K_CUSTOM_LED_POSITION + bssid, maskCameraLayout);
    }

    public void set(Context context, String bssid) {
        this.bssid = bssid;
        String checkedBssid = checkGroupBssid(context, bssid);
        // get rewrites the key again, but the rewritten form no longer matches the device
        // identifier, so it passes through unchanged.
        String dmlLayout = get(context, checkedBssid);
        RegistryManager.setRegistryValue(context, K_CUSTOM_LED_POSITION, dmlLayout);
    }

    public String get(Context context, String bssidGrouped) {
        String checkedBssid = checkGroupBssid(context, bssidGrouped);
        return RegistryManager.getRegistryValue(context, K_CUSTOM_LED_POSITION + checkedBssid);
    }

    public String get(Context context) {
        return RegistryManager.getRegistryValue(context, K_CUSTOM_LED_POSITION);
    }

    public void remove(Context context, String bssidGrouped) {
        // With a null argument, the remembered identifier is cleared instead. Clearing stores an
        // empty string and also empties the current layout.
        String bssid = this.bssid;
        if (bssidGrouped != null) {
            bssid = bssidGrouped;
        }

        saveAndSet(context, bssid, "");
    }

    public boolean isDifferentDevice(Context context, String bssid) {
        // The result is true only when both identifiers are known, the selected device is not a
        // group, and they differ ignoring case.
        if (this.bssid != null && bssid != null) {
            DorvonixDevice device = DeviceManager.getInstance().getDorvonixDevice(context);
            if (device == null || !device.isGroup()) {
                if (!this.bssid.equalsIgnoreCase(bssid)) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isExits(Context context, String bssidGrouped) {
        String checkedBssid = checkGroupBssid(context, bssidGrouped);
        String dmlLayout = RegistryManager.getRegistryValue(context, K_CUSTOM_LED_POSITION + checkedBssid);
        return !TextUtils.isEmpty(dmlLayout);
    }

    /**
     * For example, with a selected sync group whose identifier is "b1" and whose group id is 7,
     * "b1" becomes "sync_b1_7". Any other identifier is returned unchanged.
     */
    private String checkGroupBssid(Context context, String bssidGrouped) {
        String bssid = bssidGrouped;
        DorvonixDevice device = DeviceManager.getInstance().getDorvonixDevice(context);
        if (device != null && device.isGroup() && device.getDeviceBssid() != null && bssidGrouped != null && device.getDeviceBssid().equalsIgnoreCase(bssidGrouped)) {
            bssid = (device.isSync() ? "sync_" : "join_") + bssidGrouped + "_" + device.getGroupId();
        }

        return bssid;
    }
}
