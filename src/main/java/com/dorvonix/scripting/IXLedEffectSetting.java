/*
 * Declares one script effect parameter: its name, title, type, an integer default, minimum and
 * maximum, a JavaScript array of options and a space string, each as a getter and setter.
 */
package com.dorvonix.scripting;

import org.liquidplayer.webkit.javascriptcore.JSBaseArray;

public interface IXLedEffectSetting {

    void setParamName(String paramName);

    String getParamName();

    void setTitle(String title);

    String getTitle();

    void setType(String type);

    String getType();

    void setDefaultValue(Integer defaultValue);

    Integer getDefaultValue();

    void setMinValue(Integer minValue);

    Integer getMinValue();

    void setMaxValue(Integer maxValue);

    Integer getMaxValue();

    void setOptions(JSBaseArray options);

    JSBaseArray getOptions();

    void setSpace(String space);

    String getSpace();

}
