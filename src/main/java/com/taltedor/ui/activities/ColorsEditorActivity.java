/*
 * Edits one set of four colors and previews the selected one on the LED strip. onCreate reads the
 * "config", "new" and "id" extras. It either starts a new set with white in slot 0 or loads the
 * stored set whose id matches. The user picks a slot, then a color from the preset grid or from a
 * touch on the color map image. Every change goes through refreshSlots, which redraws the slots
 * and sends the selected slot's color to the shared StripeAnimator as one uniform stripe. Save and
 * Delete rewrite the JSON array stored under RegistryManager.K_COLORS and close the screen.
 */
package com.taltedor.ui.activities;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.taltedor.TalteDorApplication;
import com.taltedor.R;
import com.dorvonix.core.DeviceManager;
import com.dorvonix.core.RegistryManager;
import com.dorvonix.core.animator.StripeAnimator;
import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColorsEditorActivity extends ProgressActivity {

	@BindView(R.id.gridColors)
	GridLayout gridColors;

	@BindView(R.id.imageColorMap)
	ImageView imageColorMap;

	private JSONObject config;
	private String colorsId;
	/**
	 * Four slots of ARGB ints, where -1 marks an empty slot; the count must match the layout ids
	 * imageSelect0..3 and imageColor0..3 and the fixed index 3 in the long-press handler.
	 */
	private int[] colors = new int[4];
	/**
	 * Chosen from the "new" extra; it decides the default colors, whether saveColor appends or
	 * updates, and whether the Delete menu item appears.
	 */
	private boolean isNew = false;
	/**
	 * Slot that the next selectColor call writes into; refreshSlots previews it only when it is
	 * not negative.
	 */
	private int selectedIndex = 0;

	private StripeAnimator animator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_colors_editor);
		ButterKnife.bind(this);

		TalteDorApplication app = (TalteDorApplication) getApplication();
		animator = app.getStripeAnimator();

		if (getIntent() != null) {
			try {
				// If the extra is missing or is not JSON, the exception is swallowed and config
				// stays null.
				config = new JSONObject(getIntent().getStringExtra("config"));
			} catch (Exception e) {
			}
			isNew = getIntent().getBooleanExtra("new", false);
			if (getIntent().hasExtra("id")) {
				colorsId = getIntent().getStringExtra("id");
			}
		}

		/*
		 * On initialise toutes les couleurs à "Aucune" (-1).
		 */
		for (int i = 0; i < colors.length; i++) {
			// Every slot starts empty, so a new set, or a stored set whose id is not found, keeps
			// -1 in the slots that are not filled below.
			colors[i] = -1;
		}
		if (isNew) {

			// Par défaut, la première couleur est le blanc.
			colors[0] = Color.parseColor("#ffffff");
		} else {
			// Needs colorsId from the "id" extra to find the stored set.
			this.loadColors();
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		imageColorMap.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent e) {
				if (e.getAction() == MotionEvent.ACTION_DOWN) {
					try {
						// Reads the pixel under the finger straight from the bitmap, so view
						// coordinates match bitmap pixels only when the image is shown unscaled; a
						// point outside the bitmap throws and the touch is ignored.
						int clr = ((BitmapDrawable) imageColorMap.getDrawable()).getBitmap().getPixel((int) e.getX(), (int) e.getY());
						selectColor(clr);
					} catch (Exception ee) {
					}
				}
				return true;
			}
		});

		buildPresetGrid();

		selectedIndex = 0;

		// First refresh previews slot 0 on the strip and draws all four slot icons.
		refreshSlots();

	}

	private void loadColors() {
		try {
			// The stored value is a JSON array of objects {id, color0..color3}; an empty array is
			// the default when nothing was saved yet.
			String colorIds = RegistryManager.getRegistryValue(getApplicationContext(), RegistryManager.K_COLORS, new JSONArray().toString());
			JSONArray json = new JSONArray(colorIds);
			for (int i = 0; i < json.length(); i++) {
				// Ids are compared without case; if several entries match, the last one wins
				// because each match overwrites all four slots.
				if (colorsId.equalsIgnoreCase(json.optJSONObject(i).optString("id"))) {
					JSONObject o = json.optJSONObject(i);
					for (int j = 0; j < colors.length; j++) {
						// A key missing from the stored object loads as an empty slot.
						colors[j] = o.optInt("color" + j, -1);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	private void refreshSlots() {
		if (selectedIndex >= 0) {
			// An empty selected slot is sent as -1, which as an ARGB int is 0xFFFFFFFF, opaque
			// white.
			this.showOnStripe(this.colors[selectedIndex]);
		}

		for (int i = 0; i < colors.length; i++) {
			// Views are found by building their id name, such as "imageSelect2", at run time.
			ImageView imageSelect = findViewById(getResources().getIdentifier("imageSelect" + i, "id", getPackageName()));
			ImageView colorSelect = findViewById(getResources().getIdentifier("imageColor" + i, "id", getPackageName()));

			// Example: colors {white, red, -1, -1} with selectedIndex 1 gives slot 0 colorWhite,
			// slot 1 newcombo_full, and slots 2 and 3 newcombo_empty.
			int resId = selectedIndex == i ? R.drawable.newcombo_full : colors[i] == -1 ? R.drawable.newcombo_empty : R.color.colorWhite;
			imageSelect.setImageResource(resId);
			colorSelect.setClickable(false);
			// The drawable is mutated before tinting so each slot gets its own color instead of
			// changing state that other users of circle_border may share; empty slots are painted
			// white.
			colorSelect.setImageResource(R.drawable.circle_border);
			((GradientDrawable) colorSelect.getDrawable().mutate()).setColor(colors[i] == -1 ? Color.parseColor("#ffffff") : colors[i]);

			// Event pour la suppression
			final int index = i;
			imageSelect.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					boolean done = false;
					// Only the last filled slot can be cleared, and never slot 0. With {W, R, G,
					// -1}, a long press on slot 2 clears it, while slot 1 is refused because slot
					// 2 is filled. Testing index == 3 first keeps colors[index + 1] inside the
					// array.
					if ((index == 3 || (colors[index + 1]) == -1) && index != 0) {
						colors[index] = -1;
						selectedIndex = 0;
						refreshSlots();
						done = true;
					}
					// Returning false leaves a refused long press unconsumed.
					return done;
				}
			});

			// Event pour changer de fente
			imageSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A slot is selectable only when the one before it is filled, so the only
					// empty slot reachable is the one right after the last color. Slot 0 is never
					// empty, and -1 there is white, so slot 1 always is.
					if (index <= 1 || (colors[index - 1]) != -1) {
						selectedIndex = index;
						refreshSlots();
					}
				}
			});

		}
	}

	private void buildPresetGrid() {
		gridColors.removeAllViews();

		// Each preset must carry a "displayColor" string that Color.parseColor accepts, such as
		// "#ff0000".
		JSONArray presets = config.optJSONArray("ColorsPresets");

		// 50 dp cells and 5 dp margins are converted to pixels for the screen density.
		int sizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

		int index = 0;
        // Fills a fixed 4-row by 5-column grid, 20 cells, taking presets in row order: cell (y, x)
        // uses preset y*5+x, so row 1, column 2 shows preset 7.
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 5; x++) {
                JSONObject item = presets.optJSONObject(index);

                ImageView c = new ImageView(this);

                c.setImageResource(R.drawable.circle_border);
                ((GradientDrawable) c.getDrawable().mutate()).setColor(Color.parseColor(item.optString("displayColor")));

                final int color = Color.parseColor(item.optString("displayColor"));
                // Ici je rajoute le click sur l'item nouvellement créé
                c.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectColor(color);
                    }
                });

                // The LinearLayout params carry the pixel width and height, and the row and column
                // specs then place the cell.
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(new LinearLayout.LayoutParams(sizePx, sizePx));
                params.setMargins(marginPx, marginPx, marginPx, marginPx);
                params.rowSpec = GridLayout.spec(y);
                params.columnSpec = GridLayout.spec(x);
                c.setLayoutParams(params);// Application des paramètres

                gridColors.addView(c, params);// attachement à la grille
                ++index;
            }
        }
	}

	private void selectColor(int color) {
		Log.d("LUL", "selectColor() color=" + color);
		// Overwrites the selected slot, then refreshes to redraw the slots and preview the new
		// color.
		this.colors[selectedIndex] = color;
		this.refreshSlots();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 and 2 are matched in onOptionsItemSelected; Delete gets order 0 so it sits
		// before Save.
		MenuItem item = menu.add(Menu.NONE, 1, 1, R.string.save);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		if (!isNew) {
			item = menu.add(Menu.NONE, 2, 0, R.string.delete);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1: {
			saveColor();
			finish();
			break;
		}

		case 2: {
			deleteColor();
			finish();
			break;
		}

		// Any other item, such as the up arrow, closes the screen without saving.
		default:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void deleteColor() {
		if (!isNew) {
			try {
				// Rebuilds the array without the entries whose id matches, then stores the result.
				String colorIds = RegistryManager.getRegistryValue(getApplicationContext(), RegistryManager.K_COLORS, new JSONArray().toString());
				JSONArray json = new JSONArray(colorIds);
				JSONArray newArray = new JSONArray();
				for (int i = 0; i < json.length(); i++) {
					if (!colorsId.equalsIgnoreCase(json.optJSONObject(i).optString("id"))) {
						newArray.put(json.optJSONObject(i));
					}
				}
				RegistryManager.setRegistryValue(getApplicationContext(), RegistryManager.K_COLORS, newArray.toString());
			} catch (Exception e) {
			}
		}
	}

	private void saveColor() {
		try {
			String colorIds = RegistryManager.getRegistryValue(getApplicationContext(), RegistryManager.K_COLORS, new JSONArray().toString());
			JSONArray json = new JSONArray(colorIds);
			if (isNew) {
				JSONObject colorSet = new JSONObject();
				// A fresh random UUID identifies the new set; later edits find it again through
				// the "id" extra.
				colorSet.put("id", UUID.randomUUID());
                for (int i = 0; i < colors.length; i++) {
                    // All four slots are stored, empty ones as -1, so loadColors restores gaps as
                    // they were.
                    colorSet.put("color" + i, colors[i]);
                }
				json.put(colorSet);
			} else {
				for (int i = 0; i < json.length(); i++) {
					if (colorsId.equalsIgnoreCase(json.optJSONObject(i).optString("id"))) {
                        for (int j = 0; j < colors.length; j++) {
                            // Updates the matching object inside the parsed array, which is
                            // written back as a whole below.
                            json.optJSONObject(i).put("color" + j, colors[j]);
                        }
					}
				}
			}
			// One write covers both branches; an exception anywhere above skips it without notice.
			RegistryManager.setRegistryValue(getApplicationContext(), RegistryManager.K_COLORS, json.toString());
		} catch (Exception e) {
		}
	}

	private void showOnStripe(int color) {

		List<Stripe> ledsList = new ArrayList<Stripe>();
		Stripe line = createStripe(color);
		ledsList.add(line);
		// Stop previous
		animator.pause();
		synchronized (animator.getStripeList()) {
			animator.clearStripe();
			animator.addAllStripe(ledsList);
		}
		animator.start();

	}

	/**
	 * Crée un bandeau de couleur
	 */
	private Stripe createStripe(int color) {
		Stripe line = new Stripe();
		// One Led per LED reported for this device, all set to the same color.
		Led[] leds = new Led[DeviceManager.getInstance().getNumberOfLeds(getApplicationContext())];
		for (int i = 0; i < leds.length; i++) {
			leds[i] = new Led();
			leds[i].setColor(color);
		}
		line.setLeds(leds);
		return line;
	}
}
