/*
 * Draws a stripe as filled circles over a cached outline image in a bitmap and shows it in an
 * ImageView. The constructor sizes the drawing from the window width, resolves an LED layout from
 * the given positions or from several fallbacks, and converts it to pixel centres plus a depth
 * value per LED. render may be called from any thread: it posts drawStripe to the activity's UI
 * thread, which clears the bitmap, copies in the outline image and paints each LED in its colour.
 * With a null activity nothing is set up and render does nothing.
 */
package com.dorvonix.core.render;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import com.dorvonix.core.DeviceManager;
import com.dorvonix.core.LedsPositionManager;
import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;
import com.dorvonix.model.DorvonixDevice;
import com.dorvonix.scripting.XLedStripHelper;
import com.dorvonix.util.TUtils;

import org.json.JSONArray;

public class UiStripeRender extends StripeRender {
    private Canvas canvas;

    private Bitmap mBitmapEmptyTree;

    private Bitmap mBitmapToRender;

    private Activity mActivity;

    private int width, height, padding, radius;

    private Paint paintBorder, paintFill, paintBorderAlpha;

    /**
     * One row per LED: pixel x, pixel y and a depth; a depth of -1 or below hides the LED, and a
     * depth between -1 and 0 draws it translucent.
     */
    private float[][] ledsPosition;

    private Led led;

    private ImageView mImageStripe;


    private Led[] arrayLed;
    public  UiStripeRender(Activity activity, ImageView imageStripe) {
        this(activity, imageStripe, 2f, 1.9f, null);
    }


    public UiStripeRender(Activity activity, ImageView imageStripe, float size, float ratio, double[][] ledsPos) {
        mActivity = activity;

        mImageStripe = imageStripe;

        double[][] position = ledsPos;

        if(mActivity != null) {
            Point windowSize = TUtils.getWindowSize(mActivity);


            //- Init render
            padding = (int) TUtils.convertDpToPixel(22, activity.getApplicationContext());
            // For a 1080 px window, size 2 and a padding that converts to 66 px: width = 540 - 132
            // = 408, height = (int)(408 * 1.9) - 132 = 643, and radius is 408 / 35 = 11.
            width = (int) ((float)windowSize.x / size) - padding * 2;
            height = (int)((float)width * ratio) - padding * 2;
            radius = width / 35;

            paintBorder = new Paint();
            paintBorder.setAntiAlias(true);
            paintBorder.setDither(true);
            paintBorder.setColor(Color.argb(255, 225, 197, 152));
            paintBorder.setStrokeWidth(2);
            paintBorder.setStyle(Paint.Style.STROKE);

            paintBorderAlpha = new Paint();
            paintBorderAlpha.setAntiAlias(true);
            paintBorderAlpha.setDither(true);
            paintBorderAlpha.setColor(Color.argb(128, 225, 197, 152));
            paintBorderAlpha.setStrokeWidth(2);
            paintBorderAlpha.setStyle(Paint.Style.STROKE);

            paintFill = new Paint();
            paintFill.setAntiAlias(false);
            paintFill.setDither(false);
            paintFill.setStyle(Paint.Style.FILL);

            String ledsPosJson;
            // A JSON parse failure leaves position null here, so the fallbacks below still run.
            if(position == null) {
                ledsPosJson = LedsPositionManager.getInstance().get(activity);
                if(ledsPosJson != null && ledsPosJson.length() > 0) {
                    try {
                        position = XLedStripHelper.convertLedPosition(new JSONArray(ledsPosJson));
                    }catch (Exception ex) {
                        position = ledsPos;
                    }
                }
            }

            // Fall back to the helper's layout, then to a layout built from the device's LED count
            if(position == null)
                position = XLedStripHelper.getInstance().getLedPosition(mActivity.getApplicationContext());
            if(position == null) {
                DorvonixDevice device = DeviceManager.getInstance().getDorvonixDevice(mActivity.getApplicationContext());
                if(device != null)
                    position = XLedStripHelper.getInstance().setAndConvert(XLedStripHelper.getInstance().getLayoutByNumerOfLeds(mActivity.getApplicationContext(), device.getNumberOfLed()));
            }


            if(position != null) {
                ledsPosition = new float[position.length][3];
                for (int i = 0; i < position.length; i++) {
                    // Layout x is scaled by half the width around the centre and y is flipped so
                    // larger values sit higher: with width 408, height 643 and padding 66, a point
                    // (0, 0.5) lands at x = 270, y = 387.5.
                    float xPos = (float) (position[i][0] * (width / 2));
                    float yPos = (float) (position[i][1] * height);

                    ledsPosition[i] = new float[3];

                    ledsPosition[i][0] = (xPos + (width / 2) + padding);
                    ledsPosition[i][1] = ((height) - yPos + padding);

                    // An LED at (-1, 1) is marked with -1 so that it is not drawn
                    if (position[i][0] == -1 && position[i][1] == 1)
                        ledsPosition[i][2] = -1;
                    else
                        ledsPosition[i][2] = (float) position[i][2];
                }
            }

            destroy();

            // The bitmap includes the padding on each side; render(null) then shows the outlines
            // alone.
            mBitmapToRender = Bitmap.createBitmap(width + padding * 2, height + padding * 2, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(mBitmapToRender);
            render(null);
        }
    }


    @Override
    public void render(final Stripe stripe) {
        if(mActivity != null) mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawStripe(stripe);
            }
        });
    }


    private void drawStripe(Stripe stripe) {
        // Built lazily on the UI thread; it stays null while there are no positions, so it is
        // tried again each frame.
        if(mBitmapEmptyTree == null)
            mBitmapEmptyTree = generateEmptyTree();
        // Clear the old canvas in Bitmap
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // Draw the cached empty tree after clearing
        if(mBitmapEmptyTree != null)
            canvas.drawBitmap(mBitmapEmptyTree, 0f, 0f, null);

        if(stripe != null) {
            arrayLed = stripe.getLeds();

            if(arrayLed != null && ledsPosition != null && arrayLed.length > 0) {
                // LEDs beyond the layout are ignored, and layout points beyond the stripe keep
                // only their outline.
                for (int i = 0; i < ledsPosition.length; i++) {
                    if(i < arrayLed.length) {
                        led = arrayLed[i];
                        if (ledsPosition[i][2] > -1) {
                            // Negative depth is drawn semi-transparent
                            if (ledsPosition[i][2] < 0)
                                paintFill.setColor(led.getColorForUi() & 0xFFFFFF | 0x40000000);
                            else
                                paintFill.setColor(led.getColorForUi());

                            canvas.drawCircle(ledsPosition[i][0], ledsPosition[i][1], radius, paintFill);
                        }
                    }
                }
            }
        }

        if(mImageStripe != null)
            mImageStripe.setImageBitmap(mBitmapToRender);
    }

    /**
     * Need to destroy and properly release the resources: Bitmap when the instance not associate any more
     */
    @Override
    public void destroy() {
        // Each bitmap is recycled in its own try, so a failure on one still releases the other.
        try {
            if (mBitmapEmptyTree != null) {
                mBitmapEmptyTree.recycle();
                mBitmapEmptyTree = null;
            }
        } catch (Exception ex) {
        }
        try {
            if (mBitmapToRender != null) {
                mBitmapToRender.recycle();
                mBitmapToRender = null;
            }
        }catch (Exception e) {
        }
    }

    // Generate cache
    private Bitmap generateEmptyTree() {
        Bitmap bitmap = Bitmap.createBitmap(width + padding * 2, height + padding * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        if(ledsPosition != null) {
            // Every LED with negative depth, hidden ones at -1 included, gets the faint outline.
            for (int i = 0; i < ledsPosition.length; i++) {

                if(ledsPosition[i][2] < 0) // negative depth gets a faint border
                    canvas.drawCircle(ledsPosition[i][0], ledsPosition[i][1], radius, paintBorderAlpha);
                else
                    canvas.drawCircle(ledsPosition[i][0], ledsPosition[i][1], radius, paintBorder);
            }
        }else
            bitmap = null;

        return bitmap;
    }
}
