/*
 * Sends and receives UDP datagrams on fixed device ports, each exchange on a background thread. A
 * broadcast send waits for one reply, and a unicast send to the streaming port expects no reply. A
 * listening loop bound to the port passes every datagram to a callback until it is stopped or
 * times out. The volatile mReceiving flag gates that loop: receiveBroadcast sets it and starts the
 * thread, stop clears it, and the loop checks it after each datagram.
 */
package com.dorvonix.network;

import com.dorvonix.config.Configuration;
import com.dorvonix.util.NetworkUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UDPManager {

    interface PacketResponse {
        void onPacketReceived(DatagramPacket packet);

        void onError(Exception ex);
    }

    private static UDPManager udpManager;
    /**
     * Volatile so the listener thread sees the write made by stop; the flag is read only between
     * receives, so clearing it takes effect after the next datagram or timeout.
     */
    private volatile boolean mReceiving = false;

    public static UDPManager getInstance() {
        if (udpManager == null)
            udpManager = new UDPManager();
        return udpManager;
    }

    /**
     * Broadcasts bytes to the network's broadcast address and blocks up to 5000 ms for a single
     * reply; only the first datagram is delivered, and a timeout arrives as an exception in
     * onError.
     */
    private void sendReceiveBroadcast(byte[] bytes, PacketResponse packetResponse) {
        DatagramSocket datagramSocket = null;
        try {
            InetAddress inetAddress = NetworkUtils.getBroadcastAddress();
            datagramSocket = new DatagramSocket(null);
            datagramSocket.setBroadcast(true);
            datagramSocket.setReuseAddress(true);
            datagramSocket.setSoTimeout(5000);
            datagramSocket.setTrafficClass(0x10);
            datagramSocket.setReceiveBufferSize(1024);
            datagramSocket.setSendBufferSize(bytes.length);
            datagramSocket.send(new DatagramPacket(bytes, bytes.length, inetAddress, Configuration.UDP_PORT));
            // A reply longer than 1024 bytes is truncated to this buffer.
            byte[] buffer = new byte[1024];
            DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
            datagramSocket.receive(datagramPacket);
            datagramSocket.close();
            if (packetResponse != null)
                packetResponse.onPacketReceived(datagramPacket);
        } catch (Exception ex) {
            if (datagramSocket != null)
                datagramSocket.close();
            packetResponse.onError(ex);
        }
    }

    /**
     * Unicast send to the streaming port; every failure, including an unresolvable host, is
     * swallowed, so the caller gets no feedback.
     */
    private void send(String hostAddress, byte[] bytes) {
        DatagramSocket datagramSocket = null;
        try {
            InetAddress inetAddress = InetAddress.getByName(hostAddress);
            datagramSocket = new DatagramSocket(null);
            datagramSocket.setBroadcast(false);
            datagramSocket.setReuseAddress(false);
            datagramSocket.setSendBufferSize(bytes.length);
            datagramSocket.setTrafficClass(0x04);
            datagramSocket.setSoTimeout(30);
            datagramSocket.send(new DatagramPacket(bytes, bytes.length, inetAddress, Configuration.UDP_PORT_STREAMING));
            datagramSocket.close();
        } catch (Exception e) {
            if (datagramSocket != null)
                datagramSocket.close();
        }
    }

    /**
     * Each call starts a new thread at maximum priority, so successive sends are not guaranteed to
     * leave in call order.
     */
    public void asyncSend(final String hostAddress, final byte[] bytes) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                send(hostAddress, bytes);
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    /**
     * Runs the broadcast exchange on a new thread so the 5000 ms wait does not block the caller.
     */
    void asyncSendBroadcast(final byte[] bytes, final PacketResponse packetResponse) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sendReceiveBroadcast(bytes, packetResponse);
            }
        });
        thread.start();
    }

    private synchronized void stopReceiveBroadcast() {
        mReceiving = false;
    }

    /**
     * Starts at most one listener; a call made while mReceiving is true does nothing, and the
     * callback passed in is not used.
     */
    public synchronized void receiveBroadcast(final PacketResponse packetResponse) {
        if (!mReceiving) {
            mReceiving = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    DatagramSocket datagramSocket = null;
                    try {
                        // Reuse-address is set before the bind to 5555, where it takes effect.
                        datagramSocket = new DatagramSocket(null);
                        datagramSocket.setReuseAddress(true);
                        datagramSocket.bind(new InetSocketAddress(Configuration.UDP_PORT));
                        // After 15000 ms without a datagram, receive throws, which ends the loop
                        // through the catch below.
                        datagramSocket.setSoTimeout(15000);
                        // The same packet and buffer are reused for every datagram, so a callback
                        // that keeps the data must copy it before returning.
                        while (mReceiving) {
                            datagramSocket.receive(packet);
                            if (packetResponse != null)
                                packetResponse.onPacketReceived(packet);
                        }
                        datagramSocket.close();
                    } catch (Exception e) {
                        if (datagramSocket != null)
                            datagramSocket.close();
                        mReceiving = false;
                        packetResponse.onError(e);
                    }
                }
            }).start();
        }
    }

    /**
     * Only clears the flag; a listener blocked in receive exits after its next datagram or its
     * timeout.
     */
    public synchronized void stop() {
        stopReceiveBroadcast();
    }
}
