package com.dorvonix.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtils {

    private static final String NO_MAC = "00:00:00:00:00:00";

    /**
     * The MAC the kernel's ARP table holds for the address, else all zeros.
     */
    public static String getHardwareAddress(String ip) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // IP address, HW type, Flags, HW address, Mask, Device
                String[] columns = line.trim().split("\\s+");
                if (columns.length >= 4 && columns[0].equals(ip) && columns[3].matches("..(:..){5}")) {
                    return columns[3];
                }
            }
        } catch (Exception e) {
        }
        return NO_MAC;
    }

    /**
     * Removes the double quotes Android wraps an SSID in.
     */
    public static String cleanSSID(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The broadcast address of the interface the Java property xled.interface names, or when it
     * is unset of the first up, non-loopback IPv4 interface; null when there is none.
     */
    public static InetAddress getBroadcastAddress() throws Exception {
        String name = System.getProperty("xled.interface");
        NetworkInterface named = name == null ? null : NetworkInterface.getByName(name);
        Iterable<NetworkInterface> interfaces = name == null ? Collections.list(NetworkInterface.getNetworkInterfaces())
                : named == null ? Collections.<NetworkInterface>emptyList() : Collections.singletonList(named);
        for (NetworkInterface networkInterface : interfaces) {
            if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address && address.getBroadcast() != null) {
                        return address.getBroadcast();
                    }
                }
            }
        }
        return null;
    }
}
