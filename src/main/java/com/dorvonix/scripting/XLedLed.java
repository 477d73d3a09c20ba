/*
 * Represents one LED to scripts. Its index, color and position values are stored as properties of
 * the JavaScript object rather than Java fields, so each getter reads the current script-side
 * value.
 */
package com.dorvonix.scripting;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;

public class XLedLed extends JSObject implements IXLedLed {

    public XLedLed(JSContext ctx) {
        super(ctx, IXLedLed.class);
    }

    public void setIndex(Short value) {
        property("index", value);
    }

    public Short getIndex() {
        // Read as a double and narrowed to short, so 40000 wraps to -25536.
        return property("index").toNumber().shortValue();
    }

    public void setColor(Integer value) {
        property("color", value);
    }

    public Integer getColor() {
        // Truncated to int. A double holds every int exactly, so a packed color written by
        // setColor reads back unchanged, negative values included.
        return property("color").toNumber().intValue();
    }

    public Double getX() {
        // x, y, z, rho and theta are separate properties; setting one does not update the others.
        return property("x").toNumber();
    }

    public void setX(Double value) {
        property("x", value);
    }

    public Double getY() {
        return property("y").toNumber();
    }

    public void setY(Double value) {
        property("y", value);
    }

    public Double getZ() {
        return property("z").toNumber();
    }

    public void setZ(Double value) {
        property("z", value);
    }

    public Double getRho() {
        return property("rho").toNumber();
    }

    public void setRho(Double value) {
        property("rho", value);
    }

    public Double getTheta() {
        return property("theta").toNumber();
    }

    public void setTheta(Double value) {
        property("theta", value);
    }

}
