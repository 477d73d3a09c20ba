/*
 * Checks on Robolectric's camera shadow that CameraPreview starts previewing on its own surface
 * once the surface is created. It also checks that each preview callback reaches the preview event
 * as a YuvImage of the preview size and format. A byte set only in the second frame shows the
 * frames arrive in call order.
 */
package com.dorvonix.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPreviewTest {

    @Test
    public void framesReachThePreviewEventOneAfterAnother() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        // A 4x2 NV21 frame holds 4*2 luma bytes plus 4 chroma bytes, 12 in all, which is why the
        // frames below are 12 bytes long.
        parameters.setPreviewSize(4, 2);
        // 1280x720 is a picture size here but no preview size.
        parameters.set("picture-size-values", "1280x720,640x480");
        camera.setParameters(parameters);
        CameraPreview preview = new CameraPreview(activity, camera);
        final List<YuvImage> frames = new ArrayList<>();
        preview.setOnPreviewEvent(frames::add);
        activity.setContentView(preview);

        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not fire its callbacks itself, so surfaceCreated is called on each
        // one by hand before the checks.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
        // After the surface is created the picture width must be 1280, the first entry of the list
        // set above.
        assertEquals(1280, camera.getParameters().getPictureSize().width);

        byte[] first = new byte[12];
        byte[] second = new byte[12];
        // Only the second frame has 99 in its first byte, so the check on frames.get(1) tells it
        // apart from the first.
        second[0] = 99;
        shadowOf(camera).invokePreviewCallback(first);
        shadowOf(camera).invokePreviewCallback(second);
        assertEquals(2, frames.size());
        assertEquals(4, frames.get(1).getWidth());
        assertEquals(2, frames.get(1).getHeight());
        assertEquals(ImageFormat.NV21, frames.get(1).getYuvFormat());
        assertEquals(99, frames.get(1).getYuvData()[0]);
    }
}
