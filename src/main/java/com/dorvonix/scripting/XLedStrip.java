/*
 * Represents an LED strip to scripts. The count is a JavaScript property, while the LEDs are
 * XLedLed objects in a Java list that callers fill through getListLed.
 */
package com.dorvonix.scripting;

import java.util.ArrayList;
import java.util.List;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;

public class XLedStrip extends JSObject implements IXLedStrip{

    private List<XLedLed> listLed = new ArrayList<>();

    public XLedStrip(JSContext ctx) {
        super(ctx, IXLedStrip.class);
    }

    /**
     * Only records the count; the LED list is not resized to match.
     */
    public void setLedCount(Integer ledCount) {
        property("ledCount", ledCount);
    }

    public Integer getLedCount() {
        return property("ledCount").toNumber().intValue();
    }

    public XLedLed ledAtIndex(Integer index){
        // Indexes the Java list directly, so an index past its size throws even if ledCount is
        // larger.
        return listLed.get(index);
    }

    public void sendFrame(XLedFrame frame){

    }

    public List<XLedLed> getListLed() {
        return listLed;
    }
}
