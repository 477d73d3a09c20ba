package com.dorvonix.core.generator;

import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;

/**
 * Generate the same colour on one channel for each LED: R, G or B
 */

public class StripeColorGenerator {
    /**
     * Sets one channel of every LED to the same level, which is the fraction times 255. For
     * example, 0.5 gives 127. Channel 1 is R, 2 is G, and anything else is B.
     */
    public static Stripe next(int channelType, float intervalRandomSelectColor, int numberOfLed) {
        Stripe stripe = new Stripe();

        Led[] leds = new Led[numberOfLed];
        for(int i = 0; i < leds.length; i ++) {
            leds[i] = new Led();

            byte val = (byte)(255f * intervalRandomSelectColor);

            if(channelType == 1)//R
                leds[i].setR(val);
            else if(channelType == 2)//G
                leds[i].setG(val);
            else //B
                leds[i].setB(val);
        }
        stripe.setLeds(leds);

        return stripe;
    }
}
