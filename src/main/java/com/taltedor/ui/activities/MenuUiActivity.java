/*
 * Abstract screen for controlling a light device: a grid of saved color swatches with an add
 * button, an effect list and preset buttons taken from a bundled JSON config, speed and intensity
 * seekbars, and power and timer buttons. onCreate starts a background load of the config, and
 * presets and effects are filled in only when that load finishes. The swatch grid is rebuilt from
 * a stored JSON array on every onResume. Each user choice updates shared state
 * (selectedColorIndex, selectedEffectIndex, presetColors, and "selected" and "script" keys written
 * into config) and then calls the subclass's applySettings, which reads that state. Subclasses
 * also implement power and timer toggling; showTimerDialog collects a start and stop time and
 * hands them to applyTimer or disarmTimer.
 */
package com.taltedor.ui.activities;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.taltedor.R;
import com.taltedor.drawing.ColorBitmaps;
import com.taltedor.ui.dialog.DialogUtils;
import com.dorvonix.core.RegistryManager;
import com.dorvonix.core.WorkflowManager;
import com.dorvonix.network.HTTPProtocolManager;
import com.dorvonix.util.FileUtils;
import com.dorvonix.util.TUtils;
import com.dorvonix.util.TimerUtils;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the device side through the abstract applySettings, toggleOnOff, toggleTimer,
 * disarmTimer and applyTimer, and drive the icons and dialogs through the protected helpers below.
 */
public abstract class MenuUiActivity extends ProgressActivity {

    //region Fields

    @BindView(R.id.listColors) GridLayout listColors;
    @BindView(R.id.listEffects) LinearLayout listEffects;
    @BindView(R.id.seekbarSpeed) SeekBar seekbarSpeed;
    @BindView(R.id.seekbarIntensity) SeekBar seekbarIntensity;
    @BindView(R.id.buttonOnOff) ImageView buttonOnOff;
    @BindView(R.id.buttonTimer) ImageView buttonTimer;

    /**
     * Holds the parsed raw config and stays null until the background load succeeds. It is also
     * changed in place: selection flags and loaded effect scripts are written into its arrays, so
     * it records the current choice.
     */
    protected JSONObject config;
    /**
     * Grid position of the tapped swatch, or -1 when no swatch is chosen; choosing a non-null
     * preset resets it to -1.
     */
    protected int selectedColorIndex;
    protected int selectedEffectIndex;
    /**
     * Colors of the current choice, either parsed from a preset's "colors" array or converted from
     * a swatch through toDeviceColor. It is null until a preset or swatch has been chosen.
     */
    protected Integer[] presetColors;
    /**
     * Cleared when a long press opens the swatch editor and set again in onResume.
     */
    protected boolean canEditColors = true;

    //endregion

    //region Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);
        ButterKnife.bind(this);


        // Both seekbars call applySettings only when the finger lifts, so a drag sends one update
        // rather than one per progress step.
        this.seekbarIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applySettings();
            }
        });
        this.seekbarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                applySettings();
            }
        });

        // Start with no swatch highlighted; selectPreset compares grid positions against this
        // value.
        selectedColorIndex = -1;

        // Returns at once. Presets and effects appear only after the background task ends, so
        // config may still be null during early taps.
        loadConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilt on each resume, so swatches created or edited in ColorsEditorActivity show up
        // when the user returns.
        populateColors();
        canEditColors = true;
    }

    /**
     * Called after every seekbar release and every swatch, effect or preset tap. It runs after the
     * selection state above has been updated.
     */
    protected abstract void applySettings();

    protected abstract void toggleOnOff();

    protected abstract void toggleTimer();

    protected abstract void disarmTimer();

    //endregion

    //region Colors

    private void populateColors() {
        listColors.removeAllViews();

        // Swatch tiles are 50dp squares with a 5dp margin and a 1dp frame, converted to pixels for
        // the screen density. For example, at density 2.0 this gives 100, 10 and 2 pixels.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        int border = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        //region Items

        int count = 4;
        // A single try covers the whole loop. A parse failure on any stored entry drops that
        // swatch and every later one, but the add button below is still appended.
        try {
            // With nothing stored, the default empty array yields no swatches, and only the add
            // button is shown.
            String storedColorsJson = RegistryManager.getRegistryValue(getApplicationContext(), RegistryManager.K_COLORS, new JSONArray().toString());
            JSONArray storedColors = new JSONArray(storedColorsJson);
            if (storedColors.length() > 0) {
                for (int i = 0; i < storedColors.length(); i++) {
                    final int[] colors = new int[count];
                    JSONObject colorsJson = storedColors.optJSONObject(i);
                    // Passed to the editor on a long press so it knows which stored swatch to
                    // change.
                    final String id = colorsJson.optString("id");
                    for (int j = 0; j < colors.length; j++) {
                        // Each swatch has four slots, read from keys color0 to color3. A missing
                        // key reads as -1.
                        colors[j] = colorsJson.optInt("color" + j, -1);
                    }

                    ImageView image = new ImageView(this);
                    // The swatch image is drawn from the raw stored colors, not from the
                    // device-converted ones.
                    image.setImageBitmap(ColorBitmaps.createSwatchBitmap(this, colors));
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    //for lambda ahahah
                    final int position = i;
                    // A tap turns this swatch's leading colors into device colors, makes it the
                    // current choice in place of any preset, and applies the settings.
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //this colors are device colors (bit different than display ones)
                            int colorsLength = 0;
                            // Only colors before the first -1 are used. For {red, green, -1, blue}
                            // that gives two colors. Opaque white is also -1 as an int; the editor
                            // never empties slot 0, so -1 there is white and is kept.
                            for (int c : colors) {
                                if (c == -1 && colorsLength > 0) break;
                                colorsLength++;
                            }
                            // This replaces whatever the previous preset or swatch left in
                            // presetColors.
                            presetColors = new Integer[colorsLength];
                            for (int j = 0; j < presetColors.length; j++) {
                                presetColors[j] = toDeviceColor(colors[j]);
                            }

                            selectedColorIndex = position;
                            // Passing null keeps selectedColorIndex, tints this swatch, clears
                            // every preset's "selected" flag, and leaves presetColors as just set,
                            // because loadPresetColors ignores null.
                            selectPreset(null);
                            applySettings();
                        }
                    });

                    // The border drawable shows through the 1dp padding as a frame around the
                    // bitmap.
                    image.setBackgroundResource(R.drawable.border_color_selected);
                    image.setPadding(border, border, border, border);

                    image.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // The editor needs the config, so nothing opens until it has loaded.
                            if (config == null) {
                                return true;
                            }
                            canEditColors = false;
                            Intent intent = new Intent(MenuUiActivity.this, ColorsEditorActivity.class);
                            intent.putExtra("config", config.toString());
                            intent.putExtra("new", false);
                            intent.putExtra("id", id);
                            // Both the edit launch and the create launch use request code 101.
                            startActivityForResult(intent, 101);
                            return true;
                        }
                    });

                    //layout params
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(new LinearLayout.LayoutParams(size, size));
                    params.setMargins(margin, margin, margin, margin);
                    image.setLayoutParams(params);

                    // Swatches are added in stored order, so a child's position in the grid equals
                    // its index in the stored array. selectPreset relies on this.
                    listColors.addView(image, params);
                }
            }
        } catch (Exception ignored) {
        }

        //endregion

        //region Add Button

        ImageView addColorButton = new ImageView(this);
        // Added after all swatches, so the add button is always the last child of the grid.
        addColorButton.setImageResource(R.drawable.combo_create);
        addColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before the config has loaded do nothing, because the editor receives the
                // config as a string.
                if (config == null) {
                    return;
                }
                Intent intent = new Intent(MenuUiActivity.this, ColorsEditorActivity.class);
                intent.putExtra("config", config.toString());
                // "new" set to true with no id asks the editor for a fresh swatch.
                intent.putExtra("new", true);
                startActivityForResult(intent, 101);
            }
        });

        GridLayout.LayoutParams params = new GridLayout.LayoutParams(new LinearLayout.LayoutParams(size, size));
        params.setMargins(margin, margin, margin, margin);
        addColorButton.setLayoutParams(params);

        listColors.addView(addColorButton, params);

        //endregion

    }

    /**
     * Looks the display color up in the config's ColorsPresets entries and returns the matching
     * deviceColor. If config is null, the array is missing, a string fails to parse or nothing
     * matches, it returns the input unchanged. For example, an entry with displayColor #FF0000 and
     * deviceColor #FF2000 turns 0xFFFF0000 into 0xFFFF2000.
     */
    private int toDeviceColor(int displayColor) {
        try {
            JSONArray presets = this.config.optJSONArray("ColorsPresets");
            for (int i = 0; i < presets.length(); i++) {
                JSONObject preset = presets.optJSONObject(i);
                if (Color.parseColor(preset.optString("displayColor")) == displayColor) {
                    return Color.parseColor(preset.optString("deviceColor"));
                }
            }
        } catch (Exception ignored) {
        }
        return displayColor;
    }

    //endregion

    //region Config

    protected void loadConfig() {

        // The raw resource is read off the UI thread. onPostExecute runs on the UI thread, where
        // views may be touched. Any read or parse error leaves config null, and both populate
        // methods then do nothing.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    InputStream stream = getResources().openRawResource(R.raw.config);
                    String content = IOUtils.toString(stream);
                    config = new JSONObject(content);
                    IOUtils.closeQuietly(stream);
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Presets are populated first. The default preset is then chosen, and the default
                // effect is chosen after it.
                populatePresets();
                populateEffects();
            }
        }.execute();
    }

    //endregion

    //region Effects

    private void populateEffects() {
        // Rebuilds one row per entry in "Effects" and then selects the entry at index 3 (the
        // fourth) as the default.
        if (config != null) {
            listEffects.removeAllViews();
            JSONArray effects = config.optJSONArray("Effects");
            // Each row is inserted at index i, so a row's position equals its effect's index.
            // updateEffectSelection depends on this.
            for (int i = 0; i < effects.length(); i++) {
                //for lambda ahahah
                final int effectIndex = i;

                final JSONObject effect = effects.optJSONObject(i);
                //inflated item View
                View view = getLayoutInflater().inflate(R.layout.item_list_effect, listEffects, false);
                //name
                TextView effectName = view.findViewById(R.id.textNameEffect);
                effectName.setText(effect.optString("title"));
                //check
                ImageView effectSelect = view.findViewById(R.id.imageSelectEffect);
                // The check mark stays hidden until the selection flags are applied by
                // updateEffectSelection.
                effectSelect.setVisibility(View.INVISIBLE);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Snackbar.make(v, effect.optString("title"), Snackbar.LENGTH_SHORT).show();
                        // The snackbar shows the effect's title, then the effect is selected and
                        // applied.
                        selectEffect(effectIndex);
                        applySettings();
                    }
                });

                listEffects.addView(view, i);
            }
            //default
            selectEffect(3);

        }
    }

    private void selectEffect(int index) {
        try {
            this.selectedEffectIndex = index;
            //load effect if not already loaded
            if (TextUtils.isEmpty(this.config.optJSONArray("Effects").optJSONObject(index).optString("script"))) {
                this.config.optJSONArray("Effects").optJSONObject(index).put("script", new FileUtils().readFileFromAssets(getApplicationContext(), "effects/" + this.config.optJSONArray("Effects").optJSONObject(index).optString("file") + ".js"));
            }
            //unselect all and select interested one
            for (int j = 0; j < this.config.optJSONArray("Effects").length(); j++) {
                // Every flag is cleared before one is set, so at most one effect is ever marked as
                // selected.
                this.config.optJSONArray("Effects").optJSONObject(j).put("selected", false);
            }
            this.config.optJSONArray("Effects").optJSONObject(index).put("selected", true);
        } catch (Exception ignored) {
        }
        updateEffectSelection();
    }

    private void updateEffectSelection() {
        if (config != null) {
            JSONArray effects = config.optJSONArray("Effects");
            for (int i = 0; i < effects.length(); i++) {
                // Assumes each row's first child is a LinearLayout whose second child is the check
                // image, and shows or hides that image from the entry's "selected" flag.
                LinearLayout item = (LinearLayout) listEffects.getChildAt(i);
                ((LinearLayout) item.getChildAt(0)).getChildAt(1).setVisibility(effects.optJSONObject(i).optBoolean("selected", false) ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    //endregion

    //region Presets

    /**
     * Binds the preset buttons to config's Presets key
     */
    private void populatePresets() {
        // Binds preset i to the view whose id is named buttonCombo<i>, with its icon looked up by
        // the drawable name in "icon". Afterwards the first preset is selected by default.
        if (config != null) {
            JSONArray presets = config.optJSONArray("Presets");
            for (int i = 0; i < presets.length(); i++) {
                final JSONObject preset = presets.optJSONObject(i);
                // For example, preset 2 binds to the view with id buttonCombo2, so the layout
                // needs one such view for each preset.
                int id = this.getResources().getIdentifier("buttonCombo" + i, "id", this.getPackageName());
                int icon = this.getResources().getIdentifier(preset.optString("icon"), "drawable", this.getPackageName());
                ImageView buttonCombo = findViewById(id);
                buttonCombo.setImageResource(icon);
                buttonCombo.setContentDescription(preset.optString("title"));
                buttonCombo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Snackbar.make(v, preset.optString("title"), Snackbar.LENGTH_SHORT).show();
                        selectPreset(preset);
                        applySettings();
                    }
                });
            }
            //default
            selectPreset(this.config.optJSONArray("Presets").optJSONObject(0));
        }
    }

    /**
     * A non-null preset clears the swatch selection. Null (from a swatch tap) keeps it. In both
     * cases the swatch tints, the preset flags and the preset tints are refreshed, and then the
     * preset's colors are loaded.
     */
    private void selectPreset(JSONObject preset) {
        if (preset != null) selectedColorIndex = -1;
        // The last child is the add button, so the loop stops one short of it. A grid holding only
        // the add button has nothing to tint.
        if (listColors.getChildCount() > 1) { //we always have the "+ (add color)" button
            for (int i = 0; i < listColors.getChildCount() - 1; i++) {
                ImageView imageView = (ImageView) listColors.getChildAt(i);
                if (selectedColorIndex == i) {
                    imageView.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPresetSelected));
                } else {
                    // An identity ColorMatrix filter leaves the image looking untinted.
                    imageView.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()));
                }
            }
        }
        try {
            for (int i = 0; i < this.config.optJSONArray("Presets").length(); i++) {
                // Presets are matched by title, ignoring case, so presets sharing a title are
                // marked together. A null preset marks none of them.
                this.config.optJSONArray("Presets").optJSONObject(i).put("selected", preset != null && this.config.optJSONArray("Presets").optJSONObject(i).optString("title").equalsIgnoreCase(preset.optString("title")));
            }
        } catch (Exception e) {
        }
        updatePresetSelection();

        loadPresetColors(preset);
    }

    /**
     * Replaces presetColors with the preset's parsed "colors" array. For null it does nothing, so
     * colors set by a swatch tap survive. An empty array gives a zero-length presetColors.
     */
    private void loadPresetColors(JSONObject preset) {
        if (preset != null) {
            JSONArray presetColors = preset.optJSONArray("colors");
            this.presetColors = new Integer[presetColors.length()];
            if (presetColors.length() > 0) {
                for (int i = 0; i < presetColors.length(); i++) {
                    // Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB. An unparseable
                    // string throws IllegalArgumentException out of this method.
                    int color = Color.parseColor(presetColors.optString(i));
                    this.presetColors[i] = color;
                }
            }
        }
    }

    /**
     * Tints each buttonCombo<i> according to its preset's "selected" flag, using the same id
     * lookup as populatePresets.
     */
    private void updatePresetSelection() {
        if (config != null) {
            JSONArray presets = config.optJSONArray("Presets");
            for (int i = 0; i < presets.length(); i++) {
                int id = this.getResources().getIdentifier("buttonCombo" + i, "id", this.getPackageName());
                ImageView buttonCombo = findViewById(id);
                if (presets.optJSONObject(i).optBoolean("selected", false)) {
                    buttonCombo.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPresetSelected));
                } else {
                    buttonCombo.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix()));
                }
            }
        }
    }

    //endregion

    //region Firmware

    protected void confirmFirmwareUpdate(final String hostAddress, final String accessToken, final String actualVersion, final String newVersion, final int productVersion, final String productCode) {
        // Can be called from any thread; the update dialog is always built on the UI thread. On
        // confirm, the workflow is stopped and a progress dialog shown before the firmware update
        // starts, and the result closes the progress dialog and shows an alert.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DialogUtils.showUpdateDialog(MenuUiActivity.this, hostAddress, actualVersion, newVersion, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showProgress(R.string.loading);
                                WorkflowManager.getInstance().stop();
                            }
                        });
                        // The click arrives on the UI thread, so the runOnUiThread call above runs
                        // at once: progress is shown and the workflow stopped before
                        // updateFirmware begins.
                        WorkflowManager.getInstance().updateFirmware(getApplicationContext(), hostAddress, accessToken, productVersion, productCode, new HTTPProtocolManager.GenericResponse() {
                            @Override
                            public void onSuccess() {
                                // dismissProgress posts itself to the UI thread, so it works from
                                // whichever thread delivers the response.
                                dismissProgress();
                                TUtils.showAlert(MenuUiActivity.this, getString(R.string.firmware_update), getString(R.string.firmware_update_completed));
                            }

                            @Override
                            public void onError(Exception e) {
                                dismissProgress();
                                TUtils.showAlert(MenuUiActivity.this, getString(R.string.error), getString(R.string.update_firmware_error));
                            }
                        });
                    }
                });
            }
        });
    }

    //endregion

    //region UI

    protected void setPowerIcon(final boolean enabled) {
        // Posted to the UI thread so callers on any thread can update the icon. Exceptions, for
        // instance after the views have been unbound, are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    buttonOnOff.setImageResource(enabled ? R.drawable.icon_power_on : R.drawable.icon_power_off);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Same pattern as setPowerIcon, for the timer button.
     */
    protected void setTimerIcon(final boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    buttonTimer.setImageResource(enabled ? R.drawable.icon_timer_on : R.drawable.icon_timer_off);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Reached through the generated view binding, which filters clicks with a debouncing listener.
     */
    @OnClick(R.id.buttonOnOff)
    protected void onOff(View view) {
        toggleOnOff();
    }

    @OnClick(R.id.buttonTimer)
    protected void timer(View view) {
        toggleTimer();
    }

    /**
     * Receives start and stop as seconds after midnight. When called from the dialog, stop is
     * never earlier than start.
     */
    protected abstract void applyTimer(long start, long stop);

    /**
     * A negative armed value means no timer is set, and that field starts at 00:00. Times are
     * handled as seconds after midnight, e.g. 07:30 is 27000.
     */
    protected void showTimerDialog(final long armedStart, final long armedStop) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder timerDialog = new AlertDialog.Builder(MenuUiActivity.this);
                timerDialog.setTitle(R.string.timer);
                timerDialog.setMessage(R.string.please_select_switch);

                View dialogTimerView = getLayoutInflater().inflate(R.layout.dialog_timer, null);

                final EditText textStart = dialogTimerView.findViewById(R.id.editStartTime);
                textStart.setText(armedStart < 0 ? "00:00" : TimerUtils.formatSeconds(armedStart));
                // Removing the key listener stops typing in the field, so the time changes only
                // through the picker.
                textStart.setKeyListener(null);
                textStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TimePickerDialog dialog = new TimePickerDialog(MenuUiActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                                // For example, hours 7 and minutes 30 give 7*3600 + 30*60 = 27000
                                // seconds.
                                textStart.setText(TimerUtils.formatSeconds(hours * 60 * 60 + minutes * 60));
                            }
                        }, (int) TimerUtils.getHours(armedStart < 0 ? 0 : armedStart), (int) TimerUtils.getMinutes(armedStart < 0 ? 0 : armedStart), true);
                        dialog.show();
                    }
                });

                final EditText textStop = dialogTimerView.findViewById(R.id.editStopTime);
                textStop.setText(armedStop < 0 ? "00:00" : TimerUtils.formatSeconds(armedStop));
                textStop.setKeyListener(null);
                textStop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TimePickerDialog dialog = new TimePickerDialog(MenuUiActivity.this, new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                                //stop cannot be earlier than start
                                long timerStart = TimerUtils.getSeconds(textStart.getText().toString());
                                // Uses the same conversion as the start picker. An earlier stop
                                // time shows an alert and leaves the stop field unchanged.
                                long timerStop = hours * 60 * 60 + minutes * 60;
                                if (timerStop < timerStart) {
                                    TUtils.showAlert(MenuUiActivity.this, getString(R.string.timer), getString(R.string.invalid_time));
                                } else {
                                    textStop.setText(TimerUtils.formatSeconds(timerStop));
                                }
                            }
                        }, (int) TimerUtils.getHours(armedStop < 0 ? 0 : armedStop), (int) TimerUtils.getMinutes(armedStop < 0 ? 0 : armedStop), true);
                        dialog.show();
                    }
                });

                timerDialog.setView(dialogTimerView);
                timerDialog.setPositiveButton(R.string.set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        long start = TimerUtils.getSeconds(textStart.getText().toString());
                        long stop = TimerUtils.getSeconds(textStop.getText().toString());
                        // Checked again on Set because the start time may have been moved later
                        // after the stop time was picked.
                        if (stop < start) {
                            TUtils.showAlert(MenuUiActivity.this, getString(R.string.timer), getString(R.string.invalid_time));
                        } else {
                            applyTimer(start, stop);
                        }
                    }
                });
                // A null listener makes Cancel just close the dialog.
                timerDialog.setNegativeButton(R.string.cancel, null);

                //shown only when a start time is already armed
                if (armedStart >= 0) {
                    // disarmTimer is left to the subclass; this dialog only offers the choice.
                    timerDialog.setNeutralButton(R.string.disarm_timer, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            disarmTimer();
                        }
                    });
                }

                timerDialog.show();
            }
        });
    }

    //endregion

}
