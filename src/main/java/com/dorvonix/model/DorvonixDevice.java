/*
 * Models one LED device seen on the network, or a named group of such devices, and converts it to
 * and from JSONObject using the same keys both ways. Both the JSON constructor and toJson recurse
 * into groupDevices, so a group carries its members inside it. Details reported by the device are
 * kept as JSON text in gestalt and parsed again on every read. toString and getNumberOfLed take
 * the name and LED count from gestalt unless the object is a group, in which case the group's own
 * name and count win.
 */
package com.dorvonix.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class DorvonixDevice {

    public static final int kXLedProductVersion_Unknown = 0;
    public static final int kXLedProductVersion_Dorvonix2016 = 1;
    public static final int kXLedProductVersion_Dorvonix2017_Consumer = 2;
    public static final int kXLedProductVersion_Dorvonix2017_Pro = 3;
    public static final int kXLedProductVersion_TalteDor = 4;
    public static final int kXLedProductVersion_LedNet = 5;
    public static final int kXLedProductVersion_LedCone = 6;
    public static final int kXLedProductVersion_LedTree = 7;

    private String address;
    private String BSSID;
    private String SSID;
    private boolean station;
    private boolean original;
    private boolean selected;
    private boolean group;
    private boolean sync;
    private boolean join;
    private String groupName;
    private String groupId;
    private int groupNumberOfLed;

    /**
     * Member devices of a group, held as the same type. getGroupDevices returns this live list,
     * not a copy.
     */
    private List<DorvonixDevice> groupDevices;

    /**
     * Raw JSON text of the device's gestalt data; it is kept as a string so toJson can write it
     * back, and getGestalt parses it each time.
     */
    private String gestalt;
    private String deviceBssid;
    private String hostAddress;

    /**
     * Every field is read with opt* calls, so absent keys give defaults instead of exceptions: an
     * empty string for text, false for flags and 100 for groupNumberOfLed. For example
     * {"SSID":"x"} yields SSID x, address "" and station false.
     */
    public DorvonixDevice(JSONObject o) {
        this.BSSID = o.optString("BSSID");
        this.SSID = o.optString("SSID");
        this.station = o.optBoolean("station");
        this.address = o.optString("address");
        this.original = o.optBoolean("original");
        this.selected = o.optBoolean("selected");
        this.gestalt = o.optString("gestalt");
        this.deviceBssid = o.optString("deviceBssid");
        this.hostAddress = o.optString("hostAddress");
        this.group = o.optBoolean("group", false);
        this.sync = o.optBoolean("sync", false);
        this.join = o.optBoolean("join", false);
        this.groupName = o.optString("groupName");
        this.groupId = o.optString("groupId");
        this.groupDevices = new ArrayList<>();
        this.groupNumberOfLed = o.optInt("groupNumberOfLed", 100);

        // Each entry is built with this same constructor, so nested groups are read to any depth.
        JSONArray groupDevicesArray = o.optJSONArray("groupDevices");
        if (groupDevicesArray != null) {
            for (int i = 0; i < groupDevicesArray.length(); i++) {
                JSONObject device = groupDevicesArray.optJSONObject(i);
                groupDevices.add(new DorvonixDevice(device));
            }
        }
    }

    /**
     * Builds an empty device with a fresh random groupId, an empty name and an empty member list.
     * Text fields such as SSID and gestalt stay null, and groupNumberOfLed stays 0 instead of the
     * JSON constructor's 100.
     */
    public DorvonixDevice() {
        this.selected = false;
        this.group = false;
        this.sync = false;
        this.join = false;
        this.groupName = "";
        this.groupId = UUID.randomUUID().toString();
        this.groupDevices = new ArrayList<>();
    }

    public boolean isStation() {
        return station;
    }

    public void setStation(boolean station) {
        this.station = station;
    }

    /**
     * Picks a display name in priority order: the group name for groups, then a non-empty
     * device_name from gestalt, then address for station devices, and SSID otherwise. It returns
     * null when the chosen field was never set, as after the no-arg constructor.
     */
    @Override
    public String toString() {
        String name = "";
        if (group) {
            name = groupName;
        } else if (getGestalt() != null && !TextUtils.isEmpty(getGestalt().optString("device_name"))) {
            name = getGestalt().optString("device_name");
        } else if (station) {
            name = address;
        } else {
            name = SSID;
        }
        return name;

    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBSSID() {
        return BSSID;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public boolean isOriginal() {
        return original;
    }

    public void setOriginal(boolean original) {
        this.original = original;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Writes the same keys the JSON constructor reads, with gestalt as a string rather than a
     * nested object. org.json's put drops a key whose value is null, so unset text fields come
     * back as empty strings after a round trip. If an exception occurs, the object built so far is
     * returned.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();

        try {
            o.put("BSSID", BSSID);
            o.put("SSID", SSID);
            o.put("station", station);
            o.put("address", address);
            o.put("original", original);
            o.put("selected", selected);
            o.put("gestalt", gestalt);
            o.put("deviceBssid", deviceBssid);
            o.put("hostAddress", hostAddress);
            o.put("group", group);
            o.put("sync", sync);
            o.put("join", join);
            o.put("groupName", groupName);
            o.put("groupId", groupId);
            o.put("groupNumberOfLed", groupNumberOfLed);
            JSONArray groupDevicesArray = new JSONArray();
            if (groupDevices != null) {
                for (DorvonixDevice device : groupDevices) {
                    groupDevicesArray.put(device.toJson());
                }
            }
            o.put("groupDevices", groupDevicesArray);
        } catch (Exception e) {
        }
        return o;
    }

    /**
     * Stores the serialised text, so later edits to the passed object do not reach this device.
     * The argument must not be null.
     */
    public void setGestalt(JSONObject gestalt) {
        this.gestalt = gestalt.toString();
    }

    /**
     * Read-modify-write of one gestalt key: parse, put, then serialise back. When gestalt is unset
     * or unparsable, getGestalt returns null and the put throws; that exception is swallowed and
     * gestalt stays unchanged.
     */
    public void setGestalt(String key, int value) {
        try {
            JSONObject gestaltJson = getGestalt();
            gestaltJson.putOpt(key, value);
            setGestalt(gestaltJson);
        } catch (Exception e) {

        }
    }

    /**
     * Returns a new JSONObject on every call, or null when gestalt is unset or not valid JSON.
     * Edits to the result are lost unless they are passed back through setGestalt.
     */
    public JSONObject getGestalt() {
        JSONObject o = null;
        try {
            o = new JSONObject(gestalt);
        } catch (Exception e) {

        }
        return o;
    }

    public void setDeviceBssid(String deviceBssid) {
        this.deviceBssid = deviceBssid;
    }

    public void setHostAddress(String hostAddress) {
        this.hostAddress = hostAddress;
    }

    /**
     * Groups report groupNumberOfLed. Other devices report gestalt's number_of_led, with 100 when
     * gestalt is missing or lacks the key. For example, gestalt {"number_of_led":250} gives 250,
     * and no gestalt gives 100.
     */
    public int getNumberOfLed() {
        int numberOfLed = 100;
        if (group) {
            numberOfLed = groupNumberOfLed;
        }
        else if (getGestalt() != null) {
            numberOfLed = getGestalt().optInt("number_of_led", 100);
        }
        return numberOfLed;
    }

    public String getDeviceBssid() {
        return deviceBssid;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }

    public boolean isJoin() {
        return join;
    }

    public void setJoin(boolean join) {
        this.join = join;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public List<DorvonixDevice> getGroupDevices() {
        return groupDevices;
    }

    public void setGroupDevices(List<DorvonixDevice> groupDevices) {
        this.groupDevices = groupDevices;
    }

    public void setGroupNumberOfLed(int groupNumberOfLed) {
        this.groupNumberOfLed = groupNumberOfLed;
    }
}
