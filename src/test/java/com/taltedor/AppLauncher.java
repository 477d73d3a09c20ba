/*
 * Runs MenuActivity under Robolectric for launch.seconds, or 20 if unset. Each time a text summary
 * of its screen changes, the summary is printed; at the end the activity is paused, stopped and
 * destroyed. The loop steps the main looper in 50 ms slices and also sleeps 50 ms of real time, so
 * both the simulated clock and background threads advance. describe reads the effect list,
 * presets, power and timer icons, colour grid, snackbar and top dialog, and state tells the on
 * icon from any other.
 */
package com.taltedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltedor.ui.activities.MenuActivity;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host, as Android would (README: the start command): the
 * launcher activity runs for launch.seconds and what its screen shows is printed whenever it
 * changes. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
        MenuActivity menu = controller.get();
        String shown = "";
        // Integer.getInteger reads a system property, and 1000L keeps the product a long.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 20);
        while (System.currentTimeMillis() < end) {
            // Runs the tasks due within the next 50 ms of simulated time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            String screen = describe(menu);
            // Printing only on change limits the output to the moments the screen changes.
            if (!screen.equals(shown)) {
                System.out.println("---- " + java.time.LocalTime.now() + "\n" + screen);
                shown = screen;
            }
        }
        controller.pause().stop().destroy();
    }

    private static String describe(MenuActivity menu) {
        StringBuilder screen = new StringBuilder();
        LinearLayout effects = menu.findViewById(R.id.listEffects);
        for (int i = 0; i < effects.getChildCount(); i++) {
            View item = effects.getChildAt(i);
            // An effect row counts as selected when its select mark is visible.
            boolean checked = item.findViewById(R.id.imageSelectEffect).getVisibility() == View.VISIBLE;
            screen.append(checked ? "  [x] " : "  [ ] ").append(((TextView) item.findViewById(R.id.textNameEffect)).getText()).append('\n');
        }
        for (int i = 0; i < 4; i++) {
            ImageView preset = menu.findViewById(menu.getResources().getIdentifier("buttonCombo" + i, "id", menu.getPackageName()));
            // A preset counts as selected when it carries a PorterDuffColorFilter; its content
            // description names it.
            if (preset.getColorFilter() instanceof android.graphics.PorterDuffColorFilter) {
                screen.append("preset: ").append(preset.getContentDescription()).append('\n');
            }
        }
        screen.append("power: ").append(state(menu.findViewById(R.id.buttonOnOff), R.drawable.icon_power_on))
                .append(", timer: ").append(state(menu.findViewById(R.id.buttonTimer), R.drawable.icon_timer_on)).append('\n');
        // One child of the grid is left out of the count of stored sets.
        screen.append("stored colour sets: ").append(((android.widget.GridLayout) menu.findViewById(R.id.listColors)).getChildCount() - 1).append('\n');
        // This is null when no snackbar is shown.
        TextView snackbar = menu.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        if (snackbar != null) {
            screen.append("snackbar: ").append(snackbar.getText()).append('\n');
        }
        // Only the latest dialog is described, and only while it is showing. A dialog that is
        // neither a progress dialog nor the latest alert prints an empty entry.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen.append("dialog: ");
            if (dialog instanceof android.app.ProgressDialog) {
                screen.append(shadowOf((android.app.ProgressDialog) dialog).getMessage());
            } else if (dialog == ShadowAlertDialog.getLatestAlertDialog()) {
                screen.append(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).append(" - ")
                        .append(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            }
            screen.append('\n');
        }
        return screen.toString();
    }

    private static String state(ImageView icon, int onIcon) {
        // Compares the resource the drawable was loaded from with the on icon; any other resource
        // reads as off.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == onIcon ? "on" : "off";
    }
}
