/*
 * Builds a JSON object with mode 1 and a "station" object holding the SSID, dhcp 1 and the
 * password transformed by Security.calculateWifiPassword with the hardware id.
 */
package com.dorvonix.network;

import com.dorvonix.security.Security;

import org.json.JSONObject;

public class PacketHelper {
    public static JSONObject createPacketConfigure(final String SSID, final String password, final String hardwareId) {
        JSONObject result = new JSONObject();
        try {
            result.put("mode", 1);
            final JSONObject station = new JSONObject();
            station.put("ssid", SSID);
            station.put("encpassword", Security.calculateWifiPassword(password, hardwareId));
            station.put("dhcp", 1);
            result.put("station", station);
        } catch (Exception e) {
            // Any failure, including one from the password calculation, returns null instead of a
            // partial object.
            result = null;
        }
        return result;
    }
}
