/*
 * Declares the animation API that scripts see. Title, frame interval, looping style, preset id and
 * layout flag are properties, alongside adding frames, stepping through them and compiling.
 */
package com.dorvonix.scripting;

public interface IXLedAnimation {

    public void setTitle(String title);
    public String getTitle();
    public XLedAnimation animationWithFrameInterval(Double interval);
    public void addFrame(XLedFrame frame);
    public XLedFrame frameAtIndex(int index);
    /**
     * Moves an internal cursor forward; rewind sets it back to the first frame.
     */
    public XLedFrame pullNextFrame();
    public void rewind();
    public boolean compile();
    public Double getFrameInterval();
    public void setFrameInterval(Double frameInterval);

    Integer getLoopingStyle();

    void setLoopingStyle(Integer loopingStyle);

    Integer getPresetID();

    void setPresetID(Integer presetID);

    boolean isIsLayoutIndependent();

    void setIsLayoutIndependent(Boolean isLayoutIndependent);
}
