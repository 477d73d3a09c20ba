/*
 * Builds LED strip objects for a JavaScriptCore script context from per-LED x/y/z coordinates, and
 * generates default layouts for a given LED count. Coordinates are tried in order from the cache,
 * then the string held by LedsPositionManager, then a coordinates array in an asset file chosen by
 * DeviceManager. The result is cached in mLedsPosition on the shared instance until clearCache or
 * setAndConvert replaces it. Both getEmptyLedStrip methods copy coordinates into one XLedLed per
 * LED. Layouts come back as JSON arrays of {x, y, z} objects, either a narrowing 3D spiral or flat
 * triangle rows, depending on the device layout type.
 */
package com.dorvonix.scripting;

import android.content.Context;
import android.text.TextUtils;

import com.dorvonix.core.DeviceManager;
import com.dorvonix.core.LedsPositionManager;
import com.dorvonix.util.FileUtils;
import com.dorvonix.util.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSContext;

public class XLedStripHelper {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static XLedStripHelper ledStripHelper;

	/**
	 * Last strip built by either getEmptyLedStrip method; each call replaces it.
	 */
	private XLedStrip mLedStrip;

	/**
	 * Cached coordinates, one row of {x, y, z} per LED; null means not loaded yet or cleared.
	 */
	private double[][] mLedsPosition;

	/**
	 * Raw coordinates array from the asset file or from setAndConvert, kept so a reload does not
	 * read the asset again.
	 */
	private JSONArray mLedsPositionJson;


	public static XLedStripHelper getInstance() {
		if (ledStripHelper == null) {
			ledStripHelper = new XLedStripHelper();
		}
		return ledStripHelper;
	}

	/**
	 * The strip's LED count equals the number of position rows, and each XLedLed takes columns 0,
	 * 1 and 2 as x, y and z.
	 */
	public synchronized XLedStrip getEmptyLedStrip(Context context, JSContext jsContext) {
		mLedsPosition = getLedPosition(context);
		synchronized (mLedsPosition) {
			mLedStrip = new XLedStrip(jsContext);
			mLedStrip.setLedCount(mLedsPosition.length);
			for (int i = 0; i < mLedsPosition.length; i++) {
				XLedLed ledLed = new XLedLed(jsContext);
				ledLed.setX(mLedsPosition[i][0]);
				ledLed.setY(mLedsPosition[i][1]);
				ledLed.setZ(mLedsPosition[i][2]);
				mLedStrip.getListLed().add(ledLed);
			}
		}
		return mLedStrip;
	}

	/**
	 * Reads the stored positions afresh on each call instead of using the cache, and does not
	 * write them back to mLedsPosition. A missing or unparsable string is swallowed, and the
	 * cached or asset positions are used instead.
	 */
	public synchronized XLedStrip getEmptyLedStripCustom(Context context, JSContext jsContext) {
		double[][] ledsPositionLocal = null;
		try {
			JSONArray arrayPosition = new JSONArray(LedsPositionManager.getInstance().get(context));
			ledsPositionLocal = convertLedPosition(arrayPosition);

		} catch (Exception e) {
		}

		if (ledsPositionLocal == null) {
			ledsPositionLocal = getLedPosition(context);
		}

		synchronized (ledsPositionLocal) {
			mLedStrip = new XLedStrip(jsContext);
			mLedStrip.setLedCount(ledsPositionLocal.length);
			for (int i = 0; i < ledsPositionLocal.length; i++) {
				XLedLed ledLed = new XLedLed(jsContext);
				ledLed.setX(ledsPositionLocal[i][0]);
				ledLed.setY(ledsPositionLocal[i][1]);
				ledLed.setZ(ledsPositionLocal[i][2]);
				mLedStrip.getListLed().add(ledLed);
			}
		}
		return mLedStrip;
	}

	/**
	 * Same positions as getLedPosition, reshaped into one map per LED with the keys x, y and z.
	 */
	public List<HashMap<String, Double>> getLedPositionList(Context context) {
		List<HashMap<String, Double>> list = new ArrayList<HashMap<String, Double>>();
		double[][] ledPositions = getLedPosition(context);
		for (int i = 0; i < ledPositions.length; i++) {
			HashMap<String, Double> xyz = new HashMap<String, Double>();
			xyz.put("x", ledPositions[i][0]);
			xyz.put("y", ledPositions[i][1]);
			xyz.put("z", ledPositions[i][2]);
			list.add(xyz);
		}

		return list;
	}

	/**
	 * Entries that are not JSON objects are skipped, so the list can be shorter than the array; a
	 * missing key gives NaN from optDouble.
	 */
	public List<HashMap<String, Double>> getLedPositionJson(JSONArray position) {
		List<HashMap<String, Double>> list = new ArrayList<HashMap<String, Double>>();
		for (int i = 0; i < position.length(); i++) {
			try {
				JSONObject jsonObject = position.getJSONObject(i);
				HashMap<String, Double> xyz = new HashMap<String, Double>();
				xyz.put("x", jsonObject.optDouble("x"));
				xyz.put("y", jsonObject.optDouble("y"));
				xyz.put("z", jsonObject.optDouble("z"));
				list.add(xyz);
			} catch (Exception e) {
			}
		}

		return list;
	}

	/**
	 * Only the 3D tree layout type gets the spiral; every other layout type gets the flat
	 * triangle.
	 */
	public JSONArray getLayoutByNumerOfLeds(Context context, int numerofLeds) {
		return DeviceManager.getInstance().getLayout(context) == DeviceManager.TYPE_LAYOUT_3D_TREE ? getLayoutByNumerOfLeds3d(numerofLeds) : getLayoutByNumerOfLeds2d(numerofLeds);
	}

	// Places the LEDs on a spiral that narrows towards the top
	private JSONArray getLayoutByNumerOfLeds3d(int n) {
		JSONArray ledsPosition =  new JSONArray();
		try {

			// The angle argument 2*y*d runs from 0 to 2*d half-turns, which is d full turns. For n
			// = 10, d = 4.
			double d = Math.ceil(Math.sqrt(n));
			for (int i = 0; i < n; ++i) {
				// y rises exponentially from 0 at the first LED to 1 at the last, so LEDs bunch
				// near the bottom; n = 1 gives y = 0. For n = 3 the middle LED gets (e^0.5 - 1)/(e
				// - 1) ≈ 0.38.
				double y = (Math.exp(n > 1 ? (double)i / (n - 1) : 0) - 1) / (Math.E - 1);
				double[] coords = sincospi(2 * y * d);
				double x = coords[0];
				double z = coords[1];

				// The radius shrinks linearly with height and reaches 0 at the top LED.
				x *= (1-y);
				z *= (1-y);

				JSONObject ledPosition = new JSONObject();
				ledPosition.put("x", x);
				ledPosition.put("y", y);
				ledPosition.put("z", z);

				ledsPosition.put(ledPosition);

			}
		} catch (Exception e) {
		}
		return ledsPosition;
	}

	/**
	 * Takes the angle in half-turns and returns {sin, cos}, which are used as x and z.
	 */
	private double[] sincospi(double x) {
		x *= Math.PI;
		return new double[] { Math.sin(x), Math.cos(x) };
	}


	// Places the LEDs in triangle rows, alternating direction on each row
	private JSONArray getLayoutByNumerOfLeds2d(int n) {
		JSONArray ledsPosition =  new JSONArray();
		try {
			// rawRoot is the largest row count r with r(r+1)/2 <= n. The leftover LEDs are added
			// one each to the lowest rows, and there are never more leftovers than rows. For n =
			// 8: rawRoot = 3, triangle = 6, carry = 2, so the rows get 4, 3 and 1 LEDs.
			int rawRoot = triangular_root(n);
			int carry = n - triangle(rawRoot);
			for (int row = 0; row < rawRoot; ++row) {
				double rowExtent;
				// Row half-width shrinks from 1 at the bottom row to 0 at the top row.
				if (rawRoot > 1)
					rowExtent = ((rawRoot - 1.0) - row) / (rawRoot - 1.0);
				else
					rowExtent = 1.0;
				double y;
				if (rawRoot > 1)
					y = linear_interpolate(0.0, 1.0, (double)row / (rawRoot - 1));
				else
					y = 0.0;
				int columns = rawRoot - row;
				if (carry > 0) {
					carry--;
					columns++;
				}
				for (int c = 0; c < columns; ++c) {
					int col = c;
					// Odd rows run right to left, so consecutive LEDs snake back and forth.
					if ((row % 2) != 0)
						col = columns - 1 - c;

					double x;
					// With a single column the LED sits at x = 0, avoiding a division by zero.
					if (columns > 1) {
						x = linear_interpolate(-rowExtent, rowExtent, (double)col / (columns - 1));
					} else {
						x = 0.0;
					}
					int z = 0;


					JSONObject ledPosition = new JSONObject();
					ledPosition.put("x", x);
					ledPosition.put("y", y);
					ledPosition.put("z", z);

					ledsPosition.put(ledPosition);

				}
			}
		} catch (Exception e) {
		}
		return ledsPosition;
	}

	private int triangle(int n) {
		return (n * (1 + n)) / 2;
	}

	private int triangular_root(int n) {
		// Solves r(r+1)/2 = n for r and truncates; n = 8 gives (-1 + √65)/2 ≈ 3.53, so 3.
		return (int)((-1 + Math.sqrt(1.0F + 8 * n)) / 2);
	}

	private double linear_interpolate(double f0, double f1, double t) {
		// t = 0 gives f0 and t = 1 gives f1.
		return t * f1 + (1 - t) * f0;
	}



	/**
	 * Returns null if neither the stored string nor the asset yields data.
	 */
	public double[][] getLedPosition(Context context) {

		if (mLedsPosition == null) {
			String ledsPositionStr = LedsPositionManager.getInstance().get(context);
			// A null or empty string goes straight to the asset fallback, and a parse failure
			// leaves mLedsPosition null so the fallback still runs.
			if (ledsPositionStr != null && ledsPositionStr.length() > 0) {
				try {
					JSONArray arrayPosition = new JSONArray(ledsPositionStr);
					mLedsPosition = convertLedPosition(arrayPosition);
				} catch (Exception e) {
				}
			}
		}

		if (mLedsPosition == null) {
			if (mLedsPositionJson == null) {
				JSONObject jsonObject = JSONUtils.getOjectFromAssets(context, DeviceManager.getInstance().getPositionLedLayout(context));
				if (jsonObject != null) {
					mLedsPositionJson = jsonObject.optJSONArray("coordinates");
				}
			}

			if (mLedsPositionJson != null) {
				mLedsPosition = new double[mLedsPositionJson.length()][3];
				for (int i = 0; i < mLedsPositionJson.length(); i++) {
					JSONObject jpos = mLedsPositionJson.optJSONObject(i);
					mLedsPosition[i] = new double[3];
					// Entries that are not objects stay at 0, 0, 0 from the array allocation.
					if (jpos != null) {
						mLedsPosition[i][0] = jpos.optDouble("x");
						mLedsPosition[i][1] = jpos.optDouble("y");
						mLedsPosition[i][2] = jpos.optDouble("z");

					}
				}
			}
		}
		return mLedsPosition;
	}

	/**
	 * Replaces both caches, so later getLedPosition and getEmptyLedStrip calls use these
	 * positions. Null leaves the caches unchanged and returns the current array.
	 */
	public double[][] setAndConvert(JSONArray entrada) {
		if(entrada != null) {
			mLedsPositionJson = entrada;
			mLedsPosition = new double[mLedsPositionJson.length()][3];
			for (int i = 0; i < mLedsPositionJson.length(); i++) {
				JSONObject jpos = mLedsPositionJson.optJSONObject(i);
				mLedsPosition[i] = new double[3];
				if (jpos != null) {
					mLedsPosition[i][0] = jpos.optDouble("x");
					mLedsPosition[i][1] = jpos.optDouble("y");
					mLedsPosition[i][2] = jpos.optDouble("z");

				}
			}
		}
		return mLedsPosition;
	}

	/**
	 * The next getLedPosition call reloads from the stored string or the asset.
	 */
	public void clearCache() {
		mLedsPositionJson = null;
		mLedsPosition = null;
	}

	/**
	 * Parses without touching the caches; entries that are not objects become the origin, and
	 * missing keys become NaN.
	 */
	public static double[][] convertLedPosition(JSONArray arrayPosition) {
		double[][] array2D = new double[arrayPosition.length()][3];

		for (int i = 0; i < arrayPosition.length(); i++) {
			JSONObject pos = arrayPosition.optJSONObject(i);
			array2D[i] = new double[3];
			if (pos != null) {
				array2D[i][0] = pos.optDouble("x");
				array2D[i][1] = pos.optDouble("y");
				array2D[i][2] = pos.optDouble("z");

			}else{
				array2D[i][0] = 0;
				array2D[i][1] = 0;
				array2D[i][2] = 0;

			}
		}
		return array2D;
	}

	/**
	 * True when the precompiled effect for the first file in the effects asset folder, sized for
	 * numberLeds, is non-empty. Any failure, such as an empty listing or an unreadable file, gives
	 * false.
	 */
	public boolean isManageble(Context context, int numberLeds) {
		boolean manageble = false;
		try {
			String fileName = context.getAssets().list(DeviceManager.getInstance().getFolderNameEffects())[0];
			String effectGenerated = new FileUtils().readFileFromAssets(context,
					DeviceManager.getInstance().getPrecompiledEffect(context, fileName, numberLeds));
			manageble = !TextUtils.isEmpty(effectGenerated);
		} catch (Exception e) {
		}

		return manageble;
	}

}
