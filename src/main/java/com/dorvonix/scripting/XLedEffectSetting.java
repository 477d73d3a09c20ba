/*
 * Describes one adjustable parameter of a script effect. Every value is stored as a property of
 * the JavaScript object, so a setting filled in by a script can be read from Java and the other
 * way round. The getters convert the stored value on each read.
 */
package com.dorvonix.scripting;

import java.lang.reflect.Array;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSObject;

public class XLedEffectSetting extends JSObject implements IXLedEffectSetting {

    /**
     * Passing the interface exposes IXLedEffectSetting's methods to JavaScript code running in
     * ctx.
     */
    public XLedEffectSetting(JSContext ctx) {
        super(ctx, IXLedEffectSetting.class);
    }

    public XLedEffectSetting settingWithTitle(String policy, Integer frameInterval, Integer defaultColor, Integer currentColor, String type, String title, Array palette){
        XLedEffectSetting settings = new XLedEffectSetting(getContext());
        return settings;
    }

    public void setParamName(String paramName) {
        property("paramName", paramName);
    }

    public String getParamName() {
        return property("paramName").toString();
    }

    public void setTitle(String title) {
        property("title", title);
    }

    public String getTitle() {
        return property("title").toString();
    }

    public void setType(String type) {
        property("type", type);
    }

    public String getType() {
        return property("type").toString();
    }

    public void setDefaultValue(Integer defaultValue) {
        property("defaultValue", defaultValue);
    }

    public Integer getDefaultValue() {
        // The value is read as a double and truncated toward zero, so 2.7 becomes 2. The minimum
        // and maximum are read the same way.
        return property("defaultValue").toNumber().intValue();
    }

    public void setMinValue(Integer minValue) {
        property("minValue", minValue);
    }

    public Integer getMinValue() {
        return property("minValue").toNumber().intValue();
    }

    public void setMaxValue(Integer maxValue) {
        property("maxValue", maxValue);
    }

    public Integer getMaxValue() {
        return property("maxValue").toNumber().intValue();
    }

    public void setOptions(JSBaseArray options) {
        property("options", options);
    }

    public JSBaseArray getOptions() {
        // Converts the stored property back into a JavaScript array each time it is called.
        return property("options").toJSArray();
    }

    @Override
    public void setSpace(String space) {
        property("space", space);
    }

    @Override
    public String getSpace() {
        return property("space").toString();
    }
}
