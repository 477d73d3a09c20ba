/*
 * Declares color factories for scripts, each returning a packed Integer color built from channel
 * values, HSV values or a color string.
 */
package com.dorvonix.scripting;

public interface IXLedColor {

    public Integer colorWithHueSaturationValue(Double hue, Double saturation, Double value);
    public Integer colorWithRed(Double red);
    public Integer colorWithRedGreen(Double red, Double green);
    public Integer colorWithRedGreenBlue(Double red, Double green, Double blue);
    public Integer colorWithHTMLString(String htmlString);
    public Integer colorWithHexString(String hexString);

}
