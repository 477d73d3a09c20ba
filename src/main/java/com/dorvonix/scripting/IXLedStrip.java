/*
 * Declares a strip with an LED count, access to each LED by index, and sending frames.
 */
package com.dorvonix.scripting;

public interface IXLedStrip {

    void setLedCount(Integer ledCount);
    Integer getLedCount();
    XLedLed ledAtIndex(Integer index);
    void sendFrame(XLedFrame frame);

}
