/*
 * Turns each stripe into a UDP packet of one command byte, the decoded auth token, an LED count
 * byte and three bytes (R, G, B) per LED, and hands it to UDPManager for an asynchronous send. In
 * single mode every LED goes to one host with the token given at construction; in join mode, set
 * by setJoin, the stripe's LEDs are split across groupDevices in list order, each with the token
 * found for its host in mapHostAuth. A null stripe sends nothing.
 */
package com.dorvonix.core.render;

import android.util.Base64;

import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;
import com.dorvonix.model.DorvonixDevice;
import com.dorvonix.network.UDPManager;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

/**
 * Sends stripes to Dorvonix devices over UDP, either to a single host or split across a group of devices.
 */

public class UdpStripeRender extends StripeRender {
    private String hostAddress;
    private String[] hostsAddressList;
    /**
     * Decoded once in the constructor; join mode decodes a token per device instead.
     */
    private byte[] authTokenArray;
    private boolean join;
    private HashMap<String, String> mapHostAuth;
    private List<DorvonixDevice> groupDevices;

    public UdpStripeRender(String hostAddress, String authTokenBase64) {
        this.hostAddress = hostAddress;
        this.authTokenArray = Base64.decode(authTokenBase64, Base64.NO_WRAP);
        join = false;
    }

    @Override
    public void render(Stripe stripe) {
        if(stripe != null) {

            // Join mode needs setGroupDevices and setMapHostAuth to have been called first.
            if(join) {
                // LEDs of the stripe are split across the group devices in order
                int lastLedIndex = 0;
                for(DorvonixDevice device : groupDevices) {
                    String hostName = device.getHostAddress();
                    String tokenBase64 = mapHostAuth.get(device.getHostAddress());
                    if (tokenBase64 != null && tokenBase64.length() != 0) {
                        byte[] authTokenArray = Base64.decode(tokenBase64, Base64.NO_WRAP);

                        int numberOfLed = device.getNumberOfLed();
                        // The 10 header bytes cover the command byte, the count byte and up to 8
                        // token bytes; the stripe must hold at least as many LEDs as all devices
                        // sent to so far need.
                        ByteBuffer byteBuffer = ByteBuffer.allocate(10 + numberOfLed * 3);
                        byteBuffer.put((byte) 1);                       //command type, need preserve this value
                        for (byte authByte : authTokenArray)
                            byteBuffer.put(authByte);                   //binary for auth token
                        byteBuffer.put((byte) numberOfLed);             //length led of data need to send.

                        byte[] payload = new byte[numberOfLed * 3];
                        for (int i = 0; i < payload.length; i += 3, lastLedIndex++) {
                            Led led = stripe.getLeds()[lastLedIndex];
                            payload[i] = led.getR();
                            payload[i + 1] = led.getG();
                            payload[i + 2] = led.getB();
                        }
                        byteBuffer.put(payload);

                        UDPManager.getInstance().asyncSend(hostName, byteBuffer.array());
                    }
                }
            }else {
                ByteBuffer byteBuffer = ByteBuffer.allocate(10 + stripe.getLeds().length * 3);
                byteBuffer.put((byte) 1);                       //command type, need preserve this value
                for (byte authByte : authTokenArray)
                    byteBuffer.put(authByte);                   //binary for auth token
                byteBuffer.put((byte) stripe.getLeds().length); //length led of data need to send.

                byte[] payload = new byte[stripe.getLeds().length * 3];
                // j walks the LEDs while i walks the payload three bytes at a time.
                for (int i = 0, j = 0; i < payload.length; i+=3, j++) {
                    Led led = stripe.getLeds()[j];
                    payload[i] = led.getR();
                    payload[i + 1] = led.getG();
                    payload[i + 2] = led.getB();
                }
                byteBuffer.put(payload);

                UDPManager.getInstance().asyncSend(hostAddress, byteBuffer.array());
            }
        }
    }

    @Override
    public void destroy() {
    }

    public void setJoin(boolean isJoin) {
        join = isJoin;
    }

    public void setMapHostAuth(HashMap<String, String> mapAuth) {
        mapHostAuth = mapAuth;
    }

    public void setHostsAddressList(String[] hostsAddressList) {
        this.hostsAddressList = hostsAddressList;
    }

    public void setGroupDevices(List<DorvonixDevice> groupDevices) {
        this.groupDevices = groupDevices;
    }
}
