/*
 * Mutable data holder for an LED animation: an array of Led values with a frame interval, a
 * looping style and a preset id, all set and read through plain accessors without any checks.
 */
package com.dorvonix.model;

public class Stripe {

    private Led[] leds;
    private double frameInterval;
    private int loopingStyle;
    private int presetID;

    public Led[] getLeds() {
        return leds;
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show through getLeds.
     */
    public void setLeds(Led[] leds) {
        this.leds = leds;
    }

    public double getFrameInterval() {
        return frameInterval;
    }

    public void setFrameInterval(double frameInterval) {
        this.frameInterval = frameInterval;
    }

    public int getLoopingStyle() {
        return loopingStyle;
    }

    public void setLoopingStyle(int loopingStyle) {
        this.loopingStyle = loopingStyle;
    }

    public int getPresetID() {
        return presetID;
    }

    public void setPresetID(int presetID) {
        this.presetID = presetID;
    }

}
