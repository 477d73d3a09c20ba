/*
 * Declares one LED as scripts see it: a short index, a packed color, and x, y, z, rho and theta
 * position values.
 */
package com.dorvonix.scripting;

public interface IXLedLed {

    void setIndex(Short ledIndex);

    Short getIndex();

    void setColor(Integer color);

    Integer getColor();

    Double getX();

    void setX(Double x);

    Double getY();

    void setY(Double y);

    Double getZ();

    void setZ(Double z);

    Double getRho();

    void setRho(Double rho);

    Double getTheta();

    void setTheta(Double theta);
}
