/*
 * Drives MenuActivity end to end against DeviceStandIn and checks what it did by reading the log
 * from a mark. Before each test, the menu is started and the test waits until it has found the
 * device, streams real-time frames, shows the power icon as on, sends the selected effect's
 * colours and offers the firmware update. That firmware dialog is kept for the firmware test. The
 * tests then click views, wait for log text or an icon, and check requests, frames and dialogs.
 * waitFor is the one waiting primitive, and it advances both the simulated main looper and real
 * time.
 */
package com.taltedor.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import com.dorvonix.DeviceStandIn;
import com.taltedor.R;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The menu against the device stand-in of stubs/device (started by stubs/device/start), read back
 * through the stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuDeviceTest {

    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;
    /**
     * The log position from which log() reads. markLog moves it before each action so that older
     * lines cannot satisfy a wait.
     */
    private int logStart;
    /**
     * The firmware offer captured during set-up.
     */
    private AlertDialog firmwarePrompt;

    /** The stand-in's log since the mark. */
    private String log() throws Exception {
        return DeviceStandIn.logSince(logStart);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 1500 rounds of 10 ms simulated plus 10 ms real time, about 15 s of real waiting.
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that never held fails with
        // this message.
        assertTrue("condition not met in time", condition.call());
    }

    private void waitForLog(String text) throws Exception {
        waitFor(() -> log().contains(text));
    }

    private void markLog() throws Exception {
        logStart = DeviceStandIn.mark();
    }

    private int icon(ImageView view) {
        // The resource id the drawable was created from, compared with the on and off icons.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** The shown alert with that title; the menu's progress dialog may be shown again after it. */
    private AlertDialog shownAlert(int title) {
        // Searches every shown dialog, not just the latest, since another may have appeared after
        // the alert.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a missing title into "null", so no null check is needed.
            if (dialog instanceof AlertDialog && menu.getString(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Before
    public void findDevice() throws Exception {
        markLog();
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = controller.get();
        // The first real-time frame for 100 LEDs shows the device was found and logged in.
        waitForLog("UDP frame mode=rt leds=100");
        waitFor(() -> icon(menu.buttonOnOff) == R.drawable.icon_power_on);
        // The selected effect (Chase, Warm preset) is compiled and streams.
        waitForLog("#cc4d00");
        // The device's firmware is older than the bundled one, so the update is offered.
        waitFor(() -> (firmwarePrompt = shownAlert(R.string.firmware_update_available)) != null);
    }

    @After
    public void closeMenu() {
        controller.pause().stop().destroy();
    }

    @Test
    public void findsLogsInAndStreamsTheSelectedEffect() throws Exception {
        String log = log();
        assertTrue(log.contains("UDP discover from 10.77.0.1"));
        assertTrue(log.contains("HTTP POST verify"));
        assertTrue(log.contains("HTTP POST led/mode {\"mode\":\"rt\"}"));
        // Chase with the Warm preset at 80 % intensity.
        waitForLog("#cc2000");
    }

    @Test
    public void otherEffectOrPresetChangesTheFrames() throws Exception {
        markLog();
        // Selects the first effect in the list; the mark taken before it keeps frames of the
        // former effect out of the match.
        menu.listEffects.getChildAt(0).performClick();
        waitForLog("leds=100 #cc4d00 #cc2000 #cc4d00 #cc2000 #cc4d00");

        markLog();
        // The preset at index 2; the expected frames follow from its colours.
        ImageView ocean = (ImageView) menu.findViewById(menu.getResources().getIdentifier("buttonCombo2", "id", menu.getPackageName()));
        ocean.performClick();
        waitForLog("leds=100 #0000cc #009acc #0000cc #009acc #0000cc");
    }

    @Test
    public void powerButtonTurnsTheDeviceOffAndOn() throws Exception {
        markLog();
        // Turning off sends led/reset and mode off; the log is read once the icon has switched.
        menu.buttonOnOff.performClick();
        waitFor(() -> icon(menu.buttonOnOff) == R.drawable.icon_power_off);
        assertTrue(log().contains("HTTP POST led/reset"));
        assertTrue(log().contains("HTTP POST led/mode {\"mode\":\"off\"}"));

        markLog();
        menu.buttonOnOff.performClick();
        // Turning on sets real-time mode again, and streaming resumes.
        waitForLog("HTTP POST led/mode {\"mode\":\"rt\"}");
        waitFor(() -> icon(menu.buttonOnOff) == R.drawable.icon_power_on);
        waitForLog("UDP frame mode=rt leds=100");
    }

    private AlertDialog openTimerDialog() throws Exception {
        // The dialog shown before the click, so the wait ignores it and only a new timer dialog
        // counts.
        Dialog before = ShadowDialog.getLatestDialog();
        menu.buttonTimer.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.editStartTime) != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void pickStop(AlertDialog timer, int hours, int minutes) {
        timer.findViewById(R.id.editStopTime).performClick();
        // Clicking the stop field opens a time picker, which is now the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hours, minutes);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the picker's callback so the field or an error alert is updated before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String latestAlertMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void timerIsSetRefusedAndDisarmed() throws Exception {
        markLog();
        AlertDialog timer = openTimerDialog();
        ((EditText) timer.findViewById(R.id.editStartTime)).setText("18:00");
        String stop = ((EditText) timer.findViewById(R.id.editStopTime)).getText().toString();
        // A stop time of 17:30, before the 18:00 start, is refused with invalid_time, and the
        // field keeps its old value.
        pickStop(timer, 17, 30);
        assertEquals(menu.getString(R.string.invalid_time), latestAlertMessage());
        assertEquals(stop, ((EditText) timer.findViewById(R.id.editStopTime)).getText().toString());
        // Confirming with the invalid times shows the same message again.
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(menu.getString(R.string.invalid_time), latestAlertMessage());

        timer = openTimerDialog();
        ((EditText) timer.findViewById(R.id.editStartTime)).setText("18:00");
        pickStop(timer, 23, 15);
        assertEquals("23:15", ((EditText) timer.findViewById(R.id.editStopTime)).getText().toString());
        // Nothing has been sent before OK, including for the refused attempt.
        assertFalse(log().contains("HTTP POST timer"));
        timer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Times are sent as seconds from midnight: 18 × 3600 = 64800 and 23 × 3600 + 15 × 60 =
        // 83700.
        waitForLog("\"time_on\":64800,\"time_off\":83700");
        waitFor(() -> icon(menu.buttonTimer) == R.drawable.icon_timer_on);

        timer = openTimerDialog();
        // The dialog reopens with the start time set before.
        assertEquals("18:00", ((EditText) timer.findViewById(R.id.editStartTime)).getText().toString());
        timer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button disarms the timer by sending -1 for both times.
        waitForLog("\"time_on\":-1,\"time_off\":-1");
        waitFor(() -> icon(menu.buttonTimer) == R.drawable.icon_timer_off);
    }

    @Test
    public void acceptedFirmwareUpdateUploadsBothStagesAndCompletes() throws Exception {
        String message = String.valueOf(shadowOf(firmwarePrompt).getMessage());
        // The offer names both the device's version and the bundled one.
        assertTrue(message.contains("1.0.8"));
        assertTrue(message.contains("1.1.0"));
        markLog();
        firmwarePrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shownAlert(R.string.firmware_update) != null);
        assertEquals(menu.getString(R.string.firmware_update_completed), String.valueOf(shadowOf(shownAlert(R.string.firmware_update)).getMessage()));
        String log = log();
        // Both firmware stages are uploaded, 28 bytes each, and the device accepts the update.
        assertTrue(log.contains("HTTP POST fw/0/update 28 bytes"));
        assertTrue(log.contains("HTTP POST fw/1/update 28 bytes"));
        assertTrue(log.contains("firmware update accepted"));
    }

    @Test
    public void leavingTheMenuWhileOnUploadsTheFramesAsAMovie() throws Exception {
        // The number of frames in the animator kept by the application; the movie is expected to
        // hold this many.
        int frames = ((com.taltedor.TalteDorApplication) menu.getApplication()).getStripeAnimator().getStripeList().size();
        markLog();
        // Pausing the menu while the device is on uploads the frames as a movie.
        controller.pause();
        waitForLog("HTTP POST led/mode {\"mode\":\"movie\"}");
        String log = log();
        // Each frame is 300 bytes: 100 LEDs × 3 colour bytes.
        assertTrue(log.contains("HTTP POST led/movie/full " + frames * 300 + " bytes"));
        // Chase at the default speed 5 has a frame interval of 0.3 / 5 s.
        assertTrue(log.contains("led/movie/config {\"frame_delay\":60,\"leds_number\":100,\"frames_number\":" + frames + "}"));
        // Returns the activity to resumed, the state closeMenu's pause() starts from.
        controller.resume();
    }
}
