/*
 * Holds one frame of LED colors as Java Led objects: setLedCount creates them, and they are
 * colored by index or all together. XLedAnimation copies these objects into a Stripe. Until
 * setLedCount runs the list is null, so the color methods throw.
 */
package com.dorvonix.scripting;

import android.graphics.Color;

import com.dorvonix.model.Led;

import java.util.ArrayList;
import java.util.List;

import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;

public class XLedFrame extends JSObject implements IXLedFrame {

    private List<Led> listLed ;

    public XLedFrame(JSContext ctx) {
        super(ctx, IXLedFrame.class);
    }

    /**
     * Returns a new frame in this frame's JavaScript context; this frame is left unchanged.
     */
    public XLedFrame frameWithLedCount(Integer ledCount){
        XLedFrame frame = new XLedFrame(getContext());
        frame.setLedCount(ledCount);
        return frame;
    }

    public void setLedCount(Integer ledCount){
        // Replaces any earlier list, dropping its colors. A count of zero or less leaves the list
        // empty.
        listLed = new ArrayList<>();

        for (int i = 0; i < ledCount; i++){
            Led led = new Led();
            listLed.add(led);
        }
    }

    public Integer colorForLedAtIndex(Integer index){
        // Unlike the setter, this does not check the index, so an out-of-range index throws. The
        // result always has full alpha.
        return Color.rgb(listLed.get(index).getR(), listLed.get(index).getG(), listLed.get(index).getB());
    }

    public void setColorForLedAtIndex(Integer color, Integer index){
        // An out-of-range index is ignored without any error.
        if (index >= 0 && index < listLed.size()) {
            listLed.get(index).setColor(color);
        }
    }

    public void setColorForAllLeds(Integer color){
        for (int i = 0; i < listLed.size(); i++){
            listLed.get(i).setColor(color);
        }
    }

    public List<Led> getListLed() {
        return listLed;
    }
}
