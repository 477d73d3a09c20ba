/*
 * Finds a device on the local network by broadcasting a discovery datagram through UDPManager. It
 * reports the first reply's sender address together with a hardware address looked up for that
 * sender. Any running UDPManager listener is stopped first, and mDiscovering, guarded by
 * mutexDiscovering, lets stop() cause a late reply to be ignored.
 */
package com.dorvonix.network;

import android.content.Context;

import com.dorvonix.util.NetworkUtils;

import java.net.DatagramPacket;

public class UDPProtocolManager {

    public interface DiscoveryEndpointResponse {
        void onDiscoveredEndpoint(String hostAddress, String hwId);

        void onError(Exception ex);
    }

    private static UDPProtocolManager protocolManager;
    private static final byte[] PACKET_DISCOVER_ENDPOINT = new byte[]{0x01, 0x64, 0x69, 0x73, 0x63, 0x6f, 0x76, 0x65, 0x72};

    public static UDPProtocolManager getInstance() {
        if (protocolManager == null)
            protocolManager = new UDPProtocolManager();
        return protocolManager;
    }

    private boolean mDiscovering = false;
    private final Object mutexDiscovering = new Object();

    public synchronized void discoveryEndpoint(final Context context, final DiscoveryEndpointResponse discoveryEndpointResponse) {
        // Clears UDPManager's listening flag before broadcasting; a listener already blocked in
        // receive keeps its socket until its next datagram or timeout.
        UDPManager.getInstance().stop();
        synchronized (mutexDiscovering) {
            mDiscovering = true;
            UDPManager.getInstance().asyncSendBroadcast(PACKET_DISCOVER_ENDPOINT, new UDPManager.PacketResponse() {
                @Override
                public void onPacketReceived(DatagramPacket packet) {
                    // Only the first reply after discoveryEndpoint and before stop is reported,
                    // because the flag is cleared at once.
                    if (mDiscovering) {
                        mDiscovering = false;

                        StringBuilder hwId = new StringBuilder();

                        // If the hardware address lookup throws, hwId stays empty and the endpoint
                        // is still reported.
                        try {
                            hwId.append(NetworkUtils.getHardwareAddress(packet.getAddress().getHostAddress()));
                        } catch (Exception ignore) {
                        }

                        discoveryEndpointResponse.onDiscoveredEndpoint(packet.getAddress().getHostAddress(), hwId.toString());
                    }
                }

                @Override
                public void onError(Exception ex) {
                    // Any error, including the 5000 ms reply timeout in UDPManager, ends
                    // discovery.
                    mDiscovering = false;
                    discoveryEndpointResponse.onError(ex);
                }
            });
        }
    }

    /**
     * A reply arriving after this call is dropped by the mDiscovering check.
     */
    public synchronized void stop() {
        synchronized (mutexDiscovering) {
            mDiscovering = false;
            UDPManager.getInstance().stop();
        }
    }
}
