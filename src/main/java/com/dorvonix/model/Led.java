package com.dorvonix.model;

/**
 * One LED's red, green and blue channels, kept as the bytes frame buffers send. A new LED is black.
 */
public class Led {

    private byte r;
    private byte g;
    private byte b;

    public byte getR() {
        return r;
    }

    public void setR(byte r) {
        this.r = r;
    }

    public byte getG() {
        return g;
    }

    public void setG(byte g) {
        this.g = g;
    }

    public byte getB() {
        return b;
    }

    public void setB(byte b) {
        this.b = b;
    }

    /**
     * Splits a color into the three channels; alpha is dropped.
     */
    public void setColor(int color) {
        r = (byte) (color >> 16);
        g = (byte) (color >> 8);
        b = (byte) color;
    }

    /**
     * The opaque color of the three channels.
     */
    public int getColor() {
        return 0xFF000000 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
    }

    public int getColorForUi() {
        return getColor();
    }
}
