/*
 * Robolectric tests of MenuActivity and ColorsEditorActivity, run while no light string can be
 * reached. Each test sets the xled.interface property, builds the menu and waits until its config
 * has loaded and its four effect rows exist. The tests then check effect and preset selection, and
 * the create, edit and delete cycle of a colour set saved under the registry key K_COLORS. The
 * controller and menu fields are rebuilt for each test, but the property is shared by the whole
 * class. The class hook puts the property back only after every test has run.
 */
package com.taltedor.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvonix.core.RegistryManager;
import com.dorvonix.model.Led;
import com.taltedor.R;
import com.taltedor.TalteDorApplication;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The two screens with no device on the network (discovery looks on an interface that is not
 * there).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Drives the menu's lifecycle; the colour-set test calls pause() and resume() on it to make
     * the menu reread K_COLORS.
     */
    private ActivityController<MenuActivity> controller;
    private MenuActivity menu;

    @Before
    public void openMenu() throws Exception {
        // Set before setup(), so the discovery the menu starts looks on the absent interface.
        System.setProperty("xled.interface", "no-device");
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        menu = controller.get();
        // Config and effect rows arrive after setup() returns, so asserting at once would race
        // their loading.
        waitFor(() -> menu.config != null && menu.listEffects.getChildCount() == 4);
    }

    @After
    public void closeMenu() {
        // Taking each activity to destroyed keeps one test's menu from running into the next test.
        controller.pause().stop().destroy();
    }

    @AfterClass
    public static void restoreInterface() throws Exception {
        // Discovery retries a second after each miss, on its own thread; once the retry has seen
        // that it was stopped, it can't take over the next class's discovery of the stand-in.
        Thread.sleep(1500);
        // Later test classes discover on this interface again.
        System.setProperty("xled.interface", "xled0");
    }

    /**
     * Polls up to 500 times, each time draining the main looper and sleeping 10 ms, so the wait is
     * about 5 s. The final call turns a timeout into a failed assertion instead of letting the
     * test go on.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /**
     * Goes row, then its first child layout, then that layout's second child; changing the row's
     * view nesting breaks this cast chain.
     */
    private static View checkMark(LinearLayout listEffects, int index) {
        return ((LinearLayout) ((LinearLayout) listEffects.getChildAt(index)).getChildAt(0)).getChildAt(1);
    }

    /**
     * Looks the id up by name, for example index 2 gives "buttonCombo2". An unknown name gives id
     * 0, so the method returns null.
     */
    private ImageView presetButton(int index) {
        return (ImageView) menu.findViewById(menu.getResources().getIdentifier("buttonCombo" + index, "id", menu.getPackageName()));
    }

    @Test
    public void menuShowsEffectsPresetsAndAddButton() {
        TextView name = (TextView) menu.listEffects.getChildAt(0).findViewById(R.id.textNameEffect);
        assertEquals("Steady", name.getText().toString());
        // Row 3 carries the check mark before any click, so it is the default effect.
        assertEquals(View.VISIBLE, checkMark(menu.listEffects, 3).getVisibility());
        assertEquals(View.INVISIBLE, checkMark(menu.listEffects, 0).getVisibility());

        assertEquals(R.drawable.preset_warm, shadowOf(presetButton(0).getDrawable()).getCreatedFromResId());
        assertEquals("Warm", presetButton(0).getContentDescription());
        // A selected preset shows a PorterDuffColorFilter and an unselected one a
        // ColorMatrixColorFilter; the next test relies on the same pair.
        assertTrue(presetButton(0).getColorFilter() instanceof PorterDuffColorFilter);
        assertTrue(presetButton(1).getColorFilter() instanceof ColorMatrixColorFilter);

        // The add button is always the last child of listColors.
        ImageView add = (ImageView) menu.listColors.getChildAt(menu.listColors.getChildCount() - 1);
        assertEquals(R.drawable.combo_create, shadowOf(add.getDrawable()).getCreatedFromResId());
        // With no device found, the dialog stays up.
        assertTrue(menu.progressDialog.isShowing());
    }

    @Test
    public void choosingEffectOrPresetUpdatesSelectionAndLooksForDevice() throws Exception {
        menu.listEffects.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, menu.selectedEffectIndex);
        assertEquals(View.VISIBLE, checkMark(menu.listEffects, 1).getVisibility());
        assertEquals(View.INVISIBLE, checkMark(menu.listEffects, 3).getVisibility());

        presetButton(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(presetButton(2).getColorFilter() instanceof PorterDuffColorFilter);
        assertTrue(presetButton(0).getColorFilter() instanceof ColorMatrixColorFilter);
        // Choosing preset 2 loads exactly these two colours into presetColors.
        assertEquals(0xFF0000FF, (int) menu.presetColors[0]);
        assertEquals(0xFF00C0FF, (int) menu.presetColors[1]);
        assertEquals(2, menu.presetColors.length);

        assertTrue(menu.progressDialog.isShowing());
        assertEquals(menu.getString(R.string.looking), shadowOf(menu.progressDialog).getMessage());
    }

    private ColorsEditorActivity openEditor() {
        // Reading the next started intent consumes it, so each call must follow exactly one
        // launch.
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(ColorsEditorActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ColorsEditorActivity.class, intent).setup().get();
    }

    private static ImageView slot(ColorsEditorActivity editor, String kind, int index) {
        return (ImageView) editor.findViewById(editor.getResources().getIdentifier(kind + index, "id", editor.getPackageName()));
    }

    /**
     * The editor previews the selected slot's colour on all 100 LEDs of the first stripe.
     */
    private static void assertStripeColor(ColorsEditorActivity editor, int color) {
        Led[] leds = ((TalteDorApplication) editor.getApplication()).getStripeAnimator().getStripeList().get(0).getLeds();
        assertEquals(100, leds.length);
        for (Led led : leds) {
            assertEquals(color, led.getColor());
        }
    }

    @Test
    public void colourSetIsCreatedEditedAndDeleted() throws Exception {
        // With no saved sets, child 0 is the add button.
        menu.listColors.getChildAt(0).performClick();
        ColorsEditorActivity editor = openEditor();
        assertStripeColor(editor, 0xFFFFFFFF);

        GridLayout grid = editor.gridColors;
        assertEquals(20, grid.getChildCount());
        // This click is ignored, so the grid click below still fills slot 0 with 0xFFF44336.
        slot(editor, "imageSelect", 2).performClick(); // not selectable before slot 1 is filled
        grid.getChildAt(5).performClick();
        assertStripeColor(editor, 0xFFF44336);
        slot(editor, "imageSelect", 1).performClick();
        assertStripeColor(editor, -1); // the empty slot
        grid.getChildAt(12).performClick();
        assertStripeColor(editor, 0xFF2196F3);
        slot(editor, "imageSelect", 2).performClick();
        grid.getChildAt(16).performClick();

        // Only the last filled slot can be removed by a long press. After slot 2 goes, the preview
        // shows slot 0's colour.
        assertFalse(slot(editor, "imageSelect", 0).performLongClick());
        assertFalse(slot(editor, "imageSelect", 1).performLongClick()); // slot 2 is still filled
        assertTrue(slot(editor, "imageSelect", 2).performLongClick());
        assertStripeColor(editor, 0xFFF44336);

        // Menu item 1 saves the set to K_COLORS and finishes the editor; an empty slot is stored
        // as -1.
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        assertTrue(editor.isFinishing());
        JSONArray stored = new JSONArray(RegistryManager.getRegistryValue(menu, "K_COLORS"));
        assertEquals(1, stored.length());
        JSONObject set = stored.getJSONObject(0);
        assertEquals(0xFFF44336, set.getInt("color0"));
        assertEquals(0xFF2196F3, set.getInt("color1"));
        assertEquals(-1, set.getInt("color2"));

        // Resuming rebuilds the list: one saved set plus the add button gives 2 children.
        controller.pause().resume();
        assertEquals(2, menu.listColors.getChildCount());
        menu.listColors.getChildAt(0).performClick();
        assertEquals(0xFFFF0000, (int) menu.presetColors[0]);
        assertEquals(0xFF0000FF, (int) menu.presetColors[1]);

        // A long press on a set reopens it in the editor. Grid swatch 16 then replaces slot 0,
        // which is still selected, with 0xFF4CAF50.
        assertTrue(menu.listColors.getChildAt(0).performLongClick());
        editor = openEditor();
        assertStripeColor(editor, 0xFFF44336);
        grid = editor.gridColors;
        grid.getChildAt(16).performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        set = new JSONArray(RegistryManager.getRegistryValue(menu, "K_COLORS")).getJSONObject(0);
        assertEquals(0xFF4CAF50, set.getInt("color0"));
        assertEquals(0xFF2196F3, set.getInt("color1"));

        controller.pause().resume();
        menu.listColors.getChildAt(0).performLongClick();
        editor = openEditor();
        // Menu item 2 deletes the set, leaving K_COLORS an empty array and only the add button in
        // the list.
        editor.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(0, new JSONArray(RegistryManager.getRegistryValue(menu, "K_COLORS")).length());
        controller.pause().resume();
        assertEquals(1, menu.listColors.getChildCount());
        assertNotNull(menu.config);

        // White, the first slot's default, is a colour of the set, alone or before another.
        menu.listColors.getChildAt(0).performClick();
        // Saving without picking anything stores the default white as a one-colour set.
        openEditor().onOptionsItemSelected(new RoboMenuItem(1));
        controller.pause().resume();
        assertEquals(2, menu.listColors.getChildCount());
        menu.listColors.getChildAt(0).performClick();
        assertEquals(1, menu.presetColors.length);
        assertEquals(0xFFFFFFFF, (int) menu.presetColors[0]);
        menu.listColors.getChildAt(0).performLongClick();
        editor = openEditor();
        // Filling slot 1 keeps white in front, so the presets become white then 0xFFFF0000.
        slot(editor, "imageSelect", 1).performClick();
        editor.gridColors.getChildAt(5).performClick();
        editor.onOptionsItemSelected(new RoboMenuItem(1));
        controller.pause().resume();
        menu.listColors.getChildAt(0).performClick();
        assertEquals(2, menu.presetColors.length);
        assertEquals(0xFFFFFFFF, (int) menu.presetColors[0]);
        assertEquals(0xFFFF0000, (int) menu.presetColors[1]);

        // Until the config has loaded, neither the add button nor a long press opens the editor.
        JSONObject config = menu.config;
        // With config null, the add click starts nothing. The long press is still consumed,
        // returning true, but opens no editor.
        menu.config = null;
        menu.listColors.getChildAt(1).performClick();
        assertTrue(menu.listColors.getChildAt(0).performLongClick());
        assertNull(shadowOf(menu).getNextStartedActivityForResult());
        // The loaded config is put back after the check.
        menu.config = config;
    }
}
