/*
 * Binds Java methods to native computer-vision code in a library loaded when the class
 * initializes; every method here is implemented natively.
 */
package com.dorvonix.core;

public class CvManager {

    static {
        System.loadLibrary("dorvonix-cv-lib");
    }

    public native void start(int pixelShape, int[] ledIndexes);

    public native void stop();

    public native int[] convertYuv(byte[] yuv, int width, int height);

    public native double[] detectedLayout(int size);

    public native double[] getPointsRed();

    public native double[] getPointsGreen();

    public native int pushFrame(byte[] frame, int width, int height);

    public native int[] nextLedFrame();

}
