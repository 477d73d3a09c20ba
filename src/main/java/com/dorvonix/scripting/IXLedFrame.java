/*
 * Declares a frame of LED colors that scripts create by count and color per index or all together.
 */
package com.dorvonix.scripting;

public interface IXLedFrame {

     public void setColorForLedAtIndex(Integer color, Integer index);
     public void setColorForAllLeds(Integer color);
     public Integer colorForLedAtIndex(Integer index);
     public XLedFrame frameWithLedCount(Integer ledCount);

}
