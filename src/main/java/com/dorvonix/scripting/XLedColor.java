/*
 * Builds packed ARGB color integers for scripts with android.graphics.Color. Channel inputs are
 * fractions from 0 to 1, scaled by 255 and masked to one byte, and alpha is always 255.
 */
package com.dorvonix.scripting;

import android.graphics.Color;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;

public class XLedColor extends JSObject implements IXLedColor {

    public XLedColor(JSContext ctx) {
        super(ctx, IXLedColor.class);
    }

    @Override
    public Integer colorWithHueSaturationValue(Double hue, Double saturation, Double value) {
        // Hue is a fraction as well and is scaled to degrees: 0.5 becomes 180 before HSVToColor.
        return Color.HSVToColor(new float[]{hue.floatValue() * 360, saturation.floatValue(), value.floatValue()});
    }

    @Override
    public Integer colorWithRed(Double red) {
        // The cast truncates and the mask keeps the low 8 bits, so 1.0 gives 255 but 1.2 gives
        // 306, which masks to 50.
        return Color.argb(255, (int)(red*255) & 0xff, 0, 0);
    }

    @Override
    public Integer colorWithRedGreen(Double red, Double green) {
        return Color.argb(255, (int)(red*255) & 0xff, (int)(green*255) & 0xff, 0);
    }

    @Override
    public Integer colorWithRedGreenBlue(Double red, Double green, Double blue) {
        return Color.argb(255, (int)(red*255) & 0xff, (int)(green*255) & 0xff, (int)(blue*255) & 0xff);
    }

    @Override
    public Integer colorWithHTMLString(String htmlString) {
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse; the hex
        // variant below behaves the same.
        return Color.parseColor(htmlString);
    }

    @Override
    public Integer colorWithHexString(String hexString) {
        return Color.parseColor(hexString);
    }

    /**
     * Kept only as a Java field, not as a JavaScript property, so scripts do not see it through
     * this object.
     */
    private int color;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

}
