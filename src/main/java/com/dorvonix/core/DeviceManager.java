/*
 * Keeps the connected device's settings through RegistryManager: LED count, layout type, host
 * list, firmware versions per prefix, and the selected device and device group, stored as JSON. It
 * also builds the asset paths for precompiled effects, LED position layouts and the setup script
 * from the stored layout type and LED count. It is reached through a lazily created singleton.
 */
package com.dorvonix.core;

import android.content.Context;
import android.text.TextUtils;

import com.dorvonix.model.DorvonixDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager {
    private static final String K_LAYOUT = "K_LAYOUT";
    private static final String K_FIRMWARE_VERSION = "K_FIRMWARE_VERSION";
    private static final String K_HOSTS = "K_HOSTS";
    private static final String K_SYNC = "K_SYNC";
    private static final String K_LEDS = "K_LEDS";
    private static final String K_DORVONIX_DEVICE = "K_DORVONIX_DEVICE";
    private static final String K_DORVONIX_DEVICES_GROUP = "K_DORVONIX_DEVICES_GROUP";
    private static final String K_GROUP_DEVICES = "K_GROUP_DEVICES";

    private static DeviceManager deviceManager;

    public static final int TYPE_LAYOUT_LINEAR = 0;
    public static final int TYPE_LAYOUT_2D_TREE = 1;
    public static final int TYPE_LAYOUT_3D_TREE = 2;

    /**
     * The instance is created lazily on first call, with no locking.
     */
    public static DeviceManager getInstance() {
        if (deviceManager == null) {
            deviceManager = new DeviceManager();
        }
        return deviceManager;
    }

    public String getFolderNameEffects() {
        return "effects-2d";
    }

    public String getPrecompiledEffect(Context context, String effectName) {
        return getPrecompiledEffect(context, effectName, getNumberOfLeds(context));
    }

    public String getPrecompiledEffect(Context context, String effectName, int numberLeds) {
        // Every ".json" in the name is removed before the suffix is added. For example,
        // "fire.json" with a 3D layout and 50 LEDs gives "precompiled-effects/fire-3d-050.json".
        // Counts of 1000 or more use all their digits.
        String name = effectName.replace(".json", "") + "-" + getPrefixLayoutPrecompiledEffect(context) + "-" + String.format(Locale.getDefault(), "%03d", numberLeds) + ".json";
        return "precompiled-effects/" + name;
    }

    public String getPrefixLayoutPrecompiledEffect(Context context) {
        int layout = getLayout(context);
        String name;
        // Layout values outside the three constants fall back to "2d".
        switch (layout) {
            case TYPE_LAYOUT_LINEAR:
                name = "linear";
                break;
            case TYPE_LAYOUT_2D_TREE:
                name = "2d";
                break;
            case TYPE_LAYOUT_3D_TREE:
                name = "3d";
                break;
            default:
                name = "2d";
                break;
        }
        return name;
    }

    public String getSetupConfig(Context context) {
        int layout = getLayout(context);
        String folder = "config/";
        String name;
        // Every layout value, linear included, maps to the same script.
        switch (layout) {
            case TYPE_LAYOUT_2D_TREE:
            case TYPE_LAYOUT_3D_TREE:
            default:
                name = "manual-setup.js";
        }
        return folder + name;
    }

    public String getPositionLedLayout(Context context) {
        // Unlike the precompiled names, the LED count is not zero-padded: the defaults give
        // "layouts/2d-tree-layout-100.json".
        String name = getPrefixLayoutPositionLed(context) + "-layout-" + getNumberOfLeds(context) + ".json";
        return "layouts/" + name;
    }

    private String getPrefixLayoutPositionLed(Context context) {
        int layout = getLayout(context);
        String name;
        switch (layout) {
            case TYPE_LAYOUT_LINEAR:
                name = "linear";
                break;
            case TYPE_LAYOUT_2D_TREE:
                name = "2d-tree";
                break;
            case TYPE_LAYOUT_3D_TREE:
                name = "3d-tree";
                break;
            default:
                name = "2d-tree";
                break;
        }
        return name;
    }

    public int getNumberOfLeds(Context context) {
        // With nothing stored, the LED count is 100.
        return RegistryManager.getRegistryValue(context, K_LEDS, 100);
    }

    public void setNumberOfLeds(Context context, int leds) {
        RegistryManager.setRegistryValue(context, K_LEDS, leds);
    }

    public void setLayout(Context context, int type) {
        RegistryManager.setRegistryValue(context, K_LAYOUT, type);
    }

    public int getLayout(Context context) {
        // With nothing stored, the layout is the 2D tree.
        return RegistryManager.getRegistryValue(context, K_LAYOUT, TYPE_LAYOUT_2D_TREE);
    }

    public String getCustomFolderEffects() {
        return "custom_" + getFolderNameEffects() + "/";
    }

    public String[] getHostsAddressList(Context context) {
        String[] mAddresses = new String[0];
        String hosts = RegistryManager.getRegistryValue(context, K_HOSTS);
        // Hosts are stored as one semicolon-separated string. An empty value gives an empty array,
        // and a split into one element or fewer returns the raw stored string unchanged as the
        // only entry.
        if (hosts.length() > 0) {
            mAddresses = hosts.split(";");
            if (mAddresses.length <= 1) {
                mAddresses = new String[]{hosts};
            }
        }
        return mAddresses;
    }

    @Deprecated
    public boolean isSync(Context context) {
        return RegistryManager.getRegistryValue(context, K_SYNC, false);
    }

    @Deprecated
    public void setSync(Context context, boolean flag) {
        RegistryManager.setRegistryValue(context, K_SYNC, flag);
    }

    public void setHosts(Context context, String hosts) {
        RegistryManager.setRegistryValue(context, K_HOSTS, hosts);
    }

    public boolean isDeviceSelected(Context context) {
        String hosts = RegistryManager.getRegistryValue(context, K_HOSTS);
        // A device counts as selected as soon as any host string is stored.
        return !TextUtils.isEmpty(hosts);
    }

    void setFirmwareVersion(Context context, String pre, String firmwareVersion) {
        // The prefix gives each caller-chosen scope its own firmware-version key.
        RegistryManager.setRegistryValue(context, pre + K_FIRMWARE_VERSION, firmwareVersion);
    }

    public String getFirmwareVersion(Context context, String pre) {
        return RegistryManager.getRegistryValue(context, pre + K_FIRMWARE_VERSION);
    }

    public void setDorvonixDevice(Context context, DorvonixDevice device) {
        try {
            // A null device or a failed conversion is swallowed, leaving the previous value
            // stored.
            JSONObject jsonObject = device.toJson();
            RegistryManager.setRegistryValue(context, K_DORVONIX_DEVICE, jsonObject.toString());
        } catch (Exception e) {
            //Nothing to do
        }
    }

    public DorvonixDevice getDorvonixDevice(Context context) {
        DorvonixDevice dorvonixDevice = null;
        try {
            // With no device stored, the empty string fails to parse and the method returns null,
            // so callers must handle null.
            JSONObject jsonObject = new JSONObject(RegistryManager.getRegistryValue(context, K_DORVONIX_DEVICE));
            dorvonixDevice = new DorvonixDevice(jsonObject);
        } catch (JSONException e) {
            //Nothing to do
        }


        return dorvonixDevice;
    }

    public void setDorvonixDevicesGroup(Context context, List<DorvonixDevice> devices) {
        try {
            JSONArray jsonArray = new JSONArray();
            for (DorvonixDevice device : devices) {
                JSONObject jsonObject = device.toJson();
                jsonArray.put(jsonObject);
            }
            // Any failure while building the array leaves the previously stored group unchanged.
            RegistryManager.setRegistryValue(context, K_DORVONIX_DEVICES_GROUP, jsonArray.toString());
        } catch (Exception e) {
            //Nothing to do
        }
    }

    public List<DorvonixDevice> getDorvonixDevicesGroup(Context context) {
        List<DorvonixDevice> devices = new ArrayList<>();
        try {
            // A missing or unparsable value yields an empty list.
            JSONArray jsonObject = new JSONArray(RegistryManager.getRegistryValue(context, K_DORVONIX_DEVICES_GROUP));
            for (int i = 0; i < jsonObject.length(); i++) {
                devices.add(new DorvonixDevice(jsonObject.optJSONObject(i)));
            }
        } catch (Exception e) {
            //Nothing to do
        }

        return devices;
    }
}
