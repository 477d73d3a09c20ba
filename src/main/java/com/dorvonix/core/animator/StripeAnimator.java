/*
 * Plays frames on its own thread: each pass of run calls processStripe, which draws the frame at
 * frameCount on either the primary or the secondary UI render, sends a frame to every UDP render,
 * reports the index to the listener and advances frameCount with wraparound, then sleeps for the
 * frame interval. The UDP renders take frames from the network list when it holds any and from the
 * UI list otherwise, both indexed by the same frameCount. start, stop and pause work with the loop
 * through mAnimating and the mThreadAnimation reference, and the synchronized methods keep the UDP
 * render list from changing during a frame's sends. Script, preset and looping values are only
 * stored and returned.
 */
package com.dorvonix.core.animator;

import com.dorvonix.core.render.UdpStripeRender;
import com.dorvonix.core.render.UiStripeRender;
import com.dorvonix.model.Stripe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSValue;

/**
 * Plays a list of stripes in a loop on a background thread and hands each frame
 * to the UI renders and to the network (UDP) renders.
 */

public class StripeAnimator implements Runnable {

    /**
     * Paired with mThreadAnimation: the run loop keeps going only while this is true and the same
     * thread reference is still held. Both are volatile, as other threads write them.
     */
    private volatile boolean mAnimating = false;

    /**
     * Frames for the UI renders; its size also sets the loop length, and addAllStripe appends to
     * it rather than replacing it.
     */
    private List<Stripe> mStripeList = new ArrayList<>();

    /**
     * When non-empty it replaces mStripeList for UDP output only. Since frameCount wraps at the UI
     * list size, with 10 UI frames and 5 network frames, frames 5 to 9 send nothing over UDP.
     */
    private List<Stripe> mStripeNetworkList = new ArrayList<>();

    private UiStripeRender primaryUiRender, secondaryUiRender;

    private List<UdpStripeRender> networkRenderList;

    private volatile Thread mThreadAnimation;

    /**
     * About 30 frames per second (1000 / 33 ≈ 30).
     */
    private static final long FRAME_TIME_MS = 33;

    /**
     * Sleep after each frame, so the real period is this plus the time processStripe takes.
     */
    private long frameIntervalMs = FRAME_TIME_MS;

    /**
     * Index of the next frame to play; read and written both by the animator thread and by
     * callers, without a lock.
     */
    private int frameCount;

    private JSContext jsContext;

    private JSValue result;

    /**
     * Used when start creates a thread, and changed while running by setNetworkRender and
     * removeNetworkRender.
     */
    private int mPriority = Thread.NORM_PRIORITY;

    private String source;

    private JSONArray settings;

    private boolean isUsePrimaryUiRender = true;

    private OnUpdateFrameListener mOnUpdateFrameListener;

    private String mPrecompiledFilename;

    public int getLoopingStyle() {
        return loopingStyle;
    }

    public void setLoopingStyle(int loopingStyle) {
        this.loopingStyle = loopingStyle;
    }

    private int loopingStyle;

    public int getPresetID() {
        return presetID;
    }

    public void setPresetID(int presetID) {
        this.presetID = presetID;
    }

    private int presetID;

    public  StripeAnimator() {
        clearRender();
    }

    public List<Stripe> getStripeList() {
        return mStripeList;
    }

    public List<Stripe> getStripeNetworkList() {
        return mStripeNetworkList;
    }

    public void addAllStripe(List<Stripe> stripes) {
        mStripeList.addAll(stripes);
    }

    /**
     * Replaces the network frames, unlike addAllStripe, which appends.
     */
    public void addAllStripeNetwork(List<Stripe> stripes) {
        if(mStripeNetworkList == null)
            mStripeNetworkList = new ArrayList<>();

        mStripeNetworkList.clear();
        mStripeNetworkList.addAll(stripes);
    }

    /**
     * Synchronized so two concurrent calls cannot create two threads. If a thread is still held it
     * keeps running; after pause or stop the reference is null, so a new thread is made, and the
     * old one, if still sleeping, exits at its next check because it is no longer
     * mThreadAnimation.
     */
    public synchronized void start() {
        mAnimating = true;
        if(mThreadAnimation == null) {
            mThreadAnimation = new Thread(this);
            mThreadAnimation.setPriority(mPriority);
            mThreadAnimation.start();
        }
    }

    /**
     * Releases only the UI renders and keeps their references; it neither stops the loop nor
     * touches the UDP renders.
     */
    public void destroy() {
        try {
            if(primaryUiRender != null)
                primaryUiRender.destroy();
            if(secondaryUiRender != null)
                secondaryUiRender.destroy();
        }catch (Exception e) {
        }
    }

    /**
     * Unlike pause, also rewinds so the next start begins at the first frame.
     */
    public void stop() {
        mAnimating = false;
        mThreadAnimation = null;
        frameCount = 0;
    }

    public void pause() {
        mAnimating = false;
        mThreadAnimation = null;
    }

    @Override
    public void run() {
        try {
            // Loops through all stripes until stopped or paused, or until start() has replaced this
            // thread
            while (mAnimating && mThreadAnimation == Thread.currentThread() && !mThreadAnimation.isInterrupted()) {

                processStripe();

                waitForNextStripe();
            }
        }catch (Exception ex) {
            // An exception thrown by a render or the listener ends playback. The loop does not
            // resume by itself, but the reference is dropped so that start() launches a new thread.
            synchronized (this) {
                // Clears state only if no newer thread has taken over, so a failing old thread
                // cannot stop its successor.
                if (mThreadAnimation == Thread.currentThread()) {
                    mAnimating = false;
                    mThreadAnimation = null;
                }
            }
        }
    }

    /**
     * Only rewinds; it does not start a stopped loop.
     */
    public void restart() {
        frameCount = 0;
    }

    public void processStripe() {



        // Exactly one UI render gets each frame. An empty list or an out-of-range frameCount
        // passes null, which UiStripeRender draws as outlines only and UdpStripeRender skips.
        if(!isUsePrimaryUiRender) {
            if(secondaryUiRender != null) {
                if(mStripeList.size() > 0 && frameCount < mStripeList.size()) {
                    secondaryUiRender.render(mStripeList.get(frameCount));
                }else {
                    secondaryUiRender.render(null);
                }
            }
        }else {
            if(primaryUiRender != null) {
                if(mStripeList.size() > 0 && frameCount < mStripeList.size()) {
                    primaryUiRender.render(mStripeList.get(frameCount));
                }else {
                    primaryUiRender.render(null);
                }
            }
        }


        // Held while sending, so removeNetworkRender() and clearRender() wait for the frame to end.
        synchronized (this) {
            if(networkRenderList != null) {
                for(int i = 0; i < networkRenderList.size(); i++) {
                    UdpStripeRender udpRender = networkRenderList.get(i);

                    // A non-empty network list is used alone; a frame index past its end sends
                    // nothing rather than falling back to mStripeList.
                    if(mStripeNetworkList != null && mStripeNetworkList.size() > 0) {
                        if(mStripeNetworkList.size() > 0 && frameCount < mStripeNetworkList.size()) {
                            udpRender.render(mStripeNetworkList.get(frameCount));
                        }
                    } else {
                        if(mStripeList.size() > 0 && frameCount < mStripeList.size()) {
                            udpRender.render(mStripeList.get(frameCount));
                        }
                        else
                            udpRender.render(null);
                    }
                }
            }
        }

        // Notify when change to next frame to activity can updating Ui for easy management
        if(mOnUpdateFrameListener != null && mStripeList.size() > 0) {
            // Runs on the animator thread with the index just rendered, before it advances.
            mOnUpdateFrameListener.onUpdateFrame(frameCount);
        }

        frameCount ++;
        // With three frames the indices go 0, 1, 2, then 3 wraps to 0; with an empty list
        // frameCount goes to 1 and straight back to 0.
        if(frameCount >= mStripeList.size())
            frameCount = 0;
    }

    private void waitForNextStripe() {
        try {
            // A negative interval makes sleep throw, which is ignored here, so frames then run
            // back to back.
            Thread.sleep(frameIntervalMs);
        }catch (Exception ex) {
        }
    }

    /**
     * Each UI render is destroyed in its own try, so a failure in one still releases the other.
     * Synchronized, so it waits for a frame's UDP sends to finish.
     */
    public synchronized void clearRender() {
        try {
            if(primaryUiRender != null)
                primaryUiRender.destroy();
        }catch (Exception e) {
        }
        try {
            if(secondaryUiRender != null)
                secondaryUiRender.destroy();
        }catch (Exception e) {
        }

        primaryUiRender = null;
        secondaryUiRender = null;

        if(networkRenderList != null) {
            networkRenderList.clear();
        }
        networkRenderList = null;
    }

    /**
     * The network frame list is left as it is.
     */
    public void clearStripe() {
        frameCount = 0;
        mStripeList.clear();
    }

    public boolean isEmpty() {
        return mStripeList.isEmpty();
    }


    public synchronized void removeNetworkRender() {
        mPriority = Thread.NORM_PRIORITY;
        if(mThreadAnimation != null)
            mThreadAnimation.setPriority(mPriority);

        if(networkRenderList != null) {
            networkRenderList.clear();
        }
        networkRenderList = null;
    }

    /**
     * Renders are appended, and adding the same one twice sends each frame to it twice. The thread
     * runs at maximum priority while UDP renders are set; removeNetworkRender restores normal
     * priority.
     */
    public synchronized void setNetworkRender(UdpStripeRender udpRender) {
        if(networkRenderList == null) {
            networkRenderList = new ArrayList<>();
        }
        networkRenderList.add(udpRender);

        mPriority = Thread.MAX_PRIORITY;
        if(mThreadAnimation != null)
            mThreadAnimation.setPriority(mPriority);
    }

    public double getFrameInterval() {
        // Milliseconds to seconds, e.g. 33 becomes 0.033.
        return frameIntervalMs / 1000d;
    }

    public void setFrameInterval(double frameInterval) {
        // Seconds to whole milliseconds, truncated: 0.05 gives 50 and 0.0333 gives 33; NaN
        // restores the 33 ms default.
        if(!Double.isNaN(frameInterval))
            this.frameIntervalMs = (long)(1000d * frameInterval);
        else
            this.frameIntervalMs = FRAME_TIME_MS;
    }

    public void setSecondaryUiRender(UiStripeRender secondaryUiRender) {
        try {
            // The replaced render is destroyed before the new one is stored.
            if(this.secondaryUiRender != null)
                this.secondaryUiRender.destroy();
        }catch (Exception e) {
        }
        this.secondaryUiRender = secondaryUiRender;
    }

    public void setPrimaryUiRender(UiStripeRender primaryUiRender) {
        try {
            if(this.primaryUiRender != null)
                this.primaryUiRender.destroy();
        }catch (Exception e) {
        }
        this.primaryUiRender = primaryUiRender;
    }

    public void usePrimaryUiRender(boolean isUsePrimaryUiRender) {
        this.isUsePrimaryUiRender = isUsePrimaryUiRender;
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

    public int getFrameCount() {
        return frameCount;
    }

    /**
     * Returns null for an empty list or for a frame count at or past the end.
     */
    public Stripe getCurrentStripe() {
        return mStripeList.size() > 0 && frameCount < mStripeList.size() ? mStripeList.get(frameCount) : null;
    }

    public Stripe getStripe(int frameIndex) {
        // Same bounds as getCurrentStripe, applied to any index.
        return mStripeList.size() > 0 && frameIndex < mStripeList.size() ? mStripeList.get(frameIndex) : null;
    }

    public void setOnUpdateFrame(OnUpdateFrameListener onUpdateFrame) {
        mOnUpdateFrameListener = onUpdateFrame;
    }

    public void setFrameCount(int frameIndex) {
        // No range check: with 10 frames, setting 20 makes the next processStripe render null,
        // report 20 to the listener and wrap to 0.
        frameCount = frameIndex;
    }

    public String getPrecompiledFilename() {
        return mPrecompiledFilename;
    }

    public void setPrecompiledFilename(String fileName) {
        mPrecompiledFilename = fileName;
    }
}
