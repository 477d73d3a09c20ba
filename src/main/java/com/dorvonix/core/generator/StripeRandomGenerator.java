/*
 * Builds one stripe of numberOfLed LEDs in which a single channel, picked once per call, gets its
 * own random value for each LED.
 */
package com.dorvonix.core.generator;

import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;

import java.security.SecureRandom;

/**
 * Generates a stripe with random values on one randomly chosen channel.
 */

public class StripeRandomGenerator {
    public static Stripe next(int numberOfLed) {
        Stripe stripe = new Stripe();

        byte val;
        SecureRandom rand = new SecureRandom();
        // 0 selects B, as does any value other than 1 or 2.
        int channel = rand.nextInt(3);   //select random channel
        Led[] leds = new Led[numberOfLed];
        for(int i = 0; i < leds.length; i ++) {
            leds[i] = new Led();

            // nextInt(255) gives 0 to 254, so val ranges from -127 to 127.
            val = (byte)(rand.nextInt(255) - 127);
            if(channel == 1)//R
                leds[i].setR(val);
            else if(channel == 2)//G
                leds[i].setG(val);
            else
                leds[i].setB(val);
        }
        stripe.setLeds(leds);

        return stripe;
    }
}
