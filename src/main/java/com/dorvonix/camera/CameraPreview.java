/*
 * Shows a live camera preview on this view's surface and hands preview frames, one at a time, to a
 * registered listener as YuvImage objects. The camera comes in through the constructor and is
 * neither opened nor released here. When the surface is created or resized, the camera is set to
 * 1280x720 if it supports that size, attached to the holder and started, and a one-shot preview
 * callback is armed. That callback re-arms itself after each frame, so frames keep coming one by
 * one while the preview runs.
 */
package com.dorvonix.camera;

import android.content.Context;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dorvonix.util.TLog;

import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder mHolder;
    private Camera mCamera;
    private PreviewEvent mPreviewEvent;
    /**
     * Wraps the raw frame bytes in a YuvImage, using the camera's current preview size and format;
     * the null strides mean the default row strides. If anything throws before the callback is
     * re-armed, no further frames arrive until the surface is created or changed again.
     */
    private Camera.PreviewCallback mCameraShotCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    int width = parameters.getPreviewSize().width;
                    int height = parameters.getPreviewSize().height;
                    YuvImage yuv = new YuvImage(bytes, parameters.getPreviewFormat(), width, height, null);
                    // Frames still flow with no listener set; they are just dropped.
                    if (mPreviewEvent != null) {
                        mPreviewEvent.onImageShot(yuv);
                    }
                    // Re-arming only after the listener returns means the next frame is requested
                    // once this one has been handed off.
                    camera.setOneShotPreviewCallback(mCameraShotCallback);
                } catch (Exception e) {
                    //Nothing to do
                }
            }
        }
    };

    public void setOnPreviewEvent(PreviewEvent previewEvent) {
        mPreviewEvent = previewEvent;
    }

    public CameraPreview(Context context, Camera camera) {
        super(context);
        mCamera = camera;
        mHolder = getHolder();
        mHolder.addCallback(this);
        // Older Android versions need the push-buffers type for camera preview surfaces; newer
        // versions set it on their own.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The 1280x720 size is applied only when the picture-size list contains it, and to the
        // preview only when the preview-size list does too. Otherwise the camera keeps its current
        // sizes.
        try {
            Camera.Parameters mParams = mCamera.getParameters();
            List<Camera.Size> mListSize = mParams.getSupportedPictureSizes();
            for (Camera.Size mSize : mListSize) {
                if (1280 == mSize.width && 720 == mSize.height) {
                    // This check works because Camera.Size equality compares width and height.
                    if (mParams.getSupportedPreviewSizes().contains(mSize))
                        mParams.setPreviewSize(mSize.width, mSize.height);
                    mParams.setPictureSize(mSize.width, mSize.height);
                    break;
                }
            }
            // The parameters are applied even when no 1280x720 size was found, which leaves the
            // camera's sizes as they were.
            mCamera.setParameters(mParams);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            mCamera.setOneShotPreviewCallback(mCameraShotCallback);
        } catch (Exception e) {
            TLog.log(this, "Error setting camera preview: ", e);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // With no surface yet there is nothing to attach the preview to.
        if (mHolder.getSurface() == null) {
            return;
        }

        try {
            // Stopping before reconfiguring is needed because preview size can't change while the
            // preview runs; the failure is ignored because the preview may not have been started.
            mCamera.stopPreview();
        } catch (Exception e) {
            //Nothing to do
        }

        try {
            Camera.Parameters mParams = mCamera.getParameters();
            List<Camera.Size> mListSize = mParams.getSupportedPictureSizes();
            for (Camera.Size mSize : mListSize) {
                if (1280 == mSize.width && 720 == mSize.height) {
                    if (mParams.getSupportedPreviewSizes().contains(mSize))
                        mParams.setPreviewSize(mSize.width, mSize.height);
                    mParams.setPictureSize(mSize.width, mSize.height);
                    break;
                }
            }
            mCamera.setParameters(mParams);
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            mCamera.setOneShotPreviewCallback(mCameraShotCallback);
        } catch (Exception e) {
            TLog.log(this, "Error starting camera preview: ", e);
        }
    }

    /**
     * Gets each preview frame from the one-shot callback chain.
     */
    public interface PreviewEvent {
        void onImageShot(YuvImage yuv);
    }
}
