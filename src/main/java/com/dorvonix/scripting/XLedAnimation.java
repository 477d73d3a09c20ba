/*
 * Holds an animation built by a script. Scalar settings live as properties on the JavaScript
 * object, so script and Java read the same values, while frames are kept on the Java side as
 * Stripe objects. Each added XLedFrame is converted at once, copying its LEDs along with the frame
 * interval, looping style and preset id current at that moment. Those settings must therefore be
 * set before frames are added. The collected stripes are handed out through getListFrame.
 */
package com.dorvonix.scripting;

import com.dorvonix.core.ScriptManager;
import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

public class XLedAnimation extends JSObject implements IXLedAnimation {

    /**
     * Frames in insertion order. getListFrame returns this same list, so changes made through it
     * show here.
     */
    private List<Stripe> listFrame = new ArrayList<>();
    private JSONArray settings;
    private String source;
    private JSContext jsContext;
    private JSValue result;

    /**
     * Passing the interface exposes IXLedAnimation's methods to JavaScript code running in ctx.
     */
    public XLedAnimation(JSContext ctx) {
        super(ctx, IXLedAnimation.class);
    }

    /**
     * Cursor for pullNextFrame. It starts at 0 and only rewind moves it back to 0.
     */
    private int nextFrameIndex;



    public void setTitle(String title){
        property("title", title);
    }

    public String getTitle(){
        return property("title").toString();
    }

    /**
     * Resets looping style and preset id to ScriptManager's defaults and returns this same object
     * for chaining.
     */
    public XLedAnimation animationWithFrameInterval(Double interval){
        setFrameInterval(interval);
        setLoopingStyle(ScriptManager.DEFAULT_LOOPING_STYLE);
        setPresetID(ScriptManager.NO_PRESET);
        // A null, zero or negative interval is replaced by the default: 0.05 is kept, while 0 or
        // -1 becomes DEFAULT_FRAME_INTERVAL.
        setFrameInterval(interval != null && !(interval <= 0) ? interval : ScriptManager.DEFAULT_FRAME_INTERVAL);
        return this;
    }

    public void addFrame(XLedFrame frame){
        listFrame.add(convertFrame(frame));
    }

    /**
     * Adds the Stripe as is, without copying the current interval, looping style or preset id into
     * it.
     */
    public void addStripe(Stripe stripe){
        listFrame.add(stripe);
    }

    public XLedFrame frameAtIndex(int index){

        if (index >= 0 && index < listFrame.size()) {

        }

        return null;
    }

    public XLedFrame pullNextFrame(){
        // Post-increment: the index moves on even when null comes back, so only rewind starts
        // over.
        return frameAtIndex(nextFrameIndex++);
    }

    public void rewind(){
        nextFrameIndex = 0;
    }

    public boolean compile(){
        return true;
    }

    public Double getFrameInterval() {
        return property("frameInterval").toNumber();
    }

    public void setFrameInterval(Double frameInterval) {
        property("frameInterval", frameInterval);
    }

    public Integer getLoopingStyle() {
        // The stored number is truncated by intValue, so 1.9 reads back as 1; getPresetID reads
        // the same way.
        return property("loopingStyle").toNumber().intValue();
    }

    public void setLoopingStyle(Integer loopingStyle) {
        property("loopingStyle", loopingStyle);
    }

    public Integer getPresetID() {
        return property("presetID").toNumber().intValue();
    }

    public void setPresetID(Integer presetID) {
        property("presetID", presetID);
    }

    public List<Stripe> getListFrame() {
        return listFrame;
    }

    /**
     * Throws if setLedCount was never called on the frame, because its LED list is then null.
     */
    private Stripe convertFrame(XLedFrame frame){
        Stripe stripe = new Stripe();
        stripe.setFrameInterval(getFrameInterval());
        stripe.setLoopingStyle(getLoopingStyle());
        stripe.setPresetID(getPresetID());
        Led[] listLed = new Led[frame.getListLed().size()];
        for (int i = 0; i < listLed.length; i++){
            // The array holds the frame's own Led objects, so later changes to those LEDs also
            // change this stripe.
            listLed[i] = frame.getListLed().get(i);
        }
        stripe.setLeds(listLed);
        return stripe;
    }

    public JSONArray getSettings() {
        return settings;
    }

    public void setSettings(JSONArray settings) {
        this.settings = settings;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public JSContext getJsContext() {
        return jsContext;
    }

    public void setJsContext(JSContext jsContext) {
        this.jsContext = jsContext;
    }

    public JSValue getResult() {
        return result;
    }

    public void setResult(JSValue result) {
        this.result = result;
    }

    public boolean isIsLayoutIndependent() {
        // Read using JavaScript truthiness, so an unset property reads as false.
        return property("isLayoutIndependent").toBoolean();
    }

    public void setIsLayoutIndependent(Boolean isLayoutIndependent) {
        property("isLayoutIndependent", isLayoutIndependent);
    }

}
