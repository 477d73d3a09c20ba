/*
 * Builds LED animations either from stored JSON of pre-rendered frames or by running a JavaScript
 * effect in a JavaScriptCore context, and writes rendered frames back out in that same JSON form.
 * A pre-rendered frame is one Base64 string of R, G, B bytes per LED that becomes one Stripe added
 * to an XLedAnimation. For scripts, Java objects are put into the context as globals, the script
 * is run with its createAnimation call removed, defaults are applied to its settings, and
 * createAnimation is then called from Java. storeJsonPreRendered writes uncompressed frames that
 * loadAnimationPrerenderdScript reads back.
 */
package com.dorvonix.core;

import android.content.Context;
import android.graphics.Color;
import android.util.Base64;

import com.dorvonix.model.Led;
import com.dorvonix.model.Stripe;
import com.dorvonix.scripting.XLedAnimation;
import com.dorvonix.scripting.XLedColor;
import com.dorvonix.scripting.XLedEffectSetting;
import com.dorvonix.scripting.XLedFrame;
import com.dorvonix.scripting.XLedLed;
import com.dorvonix.scripting.XLedStrip;
import com.dorvonix.scripting.XLedStripHelper;
import com.dorvonix.util.FileUtils;
import com.dorvonix.util.GZipUtils;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.liquidplayer.webkit.javascriptcore.JSArray;
import org.liquidplayer.webkit.javascriptcore.JSBaseArray;
import org.liquidplayer.webkit.javascriptcore.JSContext;
import org.liquidplayer.webkit.javascriptcore.JSException;
import org.liquidplayer.webkit.javascriptcore.JSFunction;
import org.liquidplayer.webkit.javascriptcore.JSObject;
import org.liquidplayer.webkit.javascriptcore.JSValue;

public class ScriptManager {

	/**
	 * Used as the presetID when pre-rendered JSON has no "presetID" key.
	 */
	public static final int NO_PRESET = -1;
	
	/**
	 * Fallback for a missing "frameInterval"; it evaluates to about 0.0333.
	 */
	public static final double DEFAULT_FRAME_INTERVAL = 30.0 / 900.0;
	public static final int DEFAULT_LOOPING_STYLE = 0;
	
	/**
	 * Load Animation - Script or Precomputed
	 * 
	 * @param context
	 * @param file
	 * @return
	 */
	public XLedAnimation loadAnimation(Context context, File file) {
		// The suffix checks are case-sensitive, so "FX.JSON" is treated as a script.
		if (file.getName().endsWith(".json")) {
			return loadAnimationPrerenderdScript(context, new FileUtils().readFile(context, file), file.getName());
		} else {
			if (file.getName().endsWith(".js")) {
				// A .js file with a sibling .json is loaded from the pre-rendered frames instead
				// of being run. Example: /a/fx.js looks for /a/fx.json. Only the extension is
				// replaced.
				File jsonFile = new File(file.getAbsolutePath().replaceAll("\\.js$", "\\.json"));
				if (jsonFile.exists()) {
					return loadAnimationPrerenderdScript(context, new FileUtils().readFile(context, jsonFile), jsonFile.getName());
				}
			}
			// Reached for any other extension, and for a .js file with no sibling .json; the
			// script runs in a new context because both jsContext and createAnimation are null.
			return loadAnimationScript(context, new FileUtils().readFile(context, file), file.getAbsolutePath(), null, null, null);
		}
	}
	
	public XLedAnimation loadAnimation(Context context, String fileName) {
		// Every name is parsed as pre-rendered JSON, whatever its extension; names starting with
		// "precompiled-effects" are read from the app's assets, others as file paths.
		return loadAnimationPrerenderdScript(context, fileName.startsWith("precompiled-effects") ? new FileUtils().readFileFromAssets(context, fileName) : new FileUtils().readFile(context, new File(fileName)), fileName);
	}
	
	
	/**
	 * Load animation (pre-rendered)
	 * 
	 * @param context
	 * @param rawScript
	 * @param fileName
	 * @return
	 */
	public XLedAnimation loadAnimationPrerenderdScript(Context context, String rawScript, String fileName) {
		try {
			JSContext jsContext = null;
			
			// Context creation is serialized on the caller's Context object, the same lock the
			// script loader uses.
			synchronized (context) {
				jsContext = new JSContext();
			}
			
			JSONObject obj = new JSONObject(rawScript);
			JSONArray frames = obj.optJSONArray("frames");
			
			XLedAnimation animation = new XLedAnimation(jsContext);
			animation.setTitle(obj.optString("title", fileName));
			animation.setPresetID(obj.optInt("presetID", NO_PRESET));
			animation.setFrameInterval(obj.optDouble("frameInterval", DEFAULT_FRAME_INTERVAL));
			animation.setLoopingStyle(obj.optInt("loopingStyle", DEFAULT_LOOPING_STYLE));
			// Left null when the JSON has no "settings" array.
			animation.setSettings(obj.optJSONArray("settings"));
			animation.setSource(obj.optString("source"));
			
			for (int i = 0; i < frames.length(); i++) {
				// Each frame is a Base64 string holding bytes, three per LED in R, G, B order,
				// gzip-compressed unless "frameCompressionMethod" is 0.
				byte[] bytes = Base64.decode(frames.optString(i), Base64.NO_WRAP);
				if (obj.optInt("frameCompressionMethod", 1) != 0)
					bytes = GZipUtils.decompress(bytes);

				// Integer division drops a partial triple: 10 bytes give 3 LEDs and the last byte
				// is ignored.
				int nLeds = bytes.length / 3;
				
				Led[] leds = new Led[nLeds];
				
				for (int j = 0, ledIdx = 0; j < nLeds * 3; j += 3) {
					leds[ledIdx] = new Led();
					// Masking turns Java's signed bytes into 0..255, so byte -1 becomes channel
					// value 255; alpha is always fully opaque.
					leds[ledIdx].setColor(Color.argb(255, (bytes[j] & 0xFF), (bytes[j + 1] & 0xFF), (bytes[j + 2] & 0xFF)));
					ledIdx++;
				}
				
				Stripe stripe = new Stripe();
				stripe.setLeds(leds);
				
				animation.addStripe(stripe);
				
			}
			
			return animation;
			
		} catch (Exception e) {
		}
		
		return null;
		
	}
	
	public XLedAnimation loadAnimationScript(Context context, String rawScript, String fileName, JSONObject settingsExtraValues, final JSContext jsContext, JSValue createAnimation) {
		return loadAnimationScript(context, rawScript, fileName, settingsExtraValues, jsContext, createAnimation, false);
	}
	
	/**
	 * Load animation (raw script)
	 * 
	 * @param context
	 * @param rawScript
	 * @param fileName
	 * @param settingsExtraValues
	 * @return
	 */
	public XLedAnimation loadAnimationScript(Context context, String rawScript, String fileName, JSONObject settingsExtraValues, final JSContext jsContext, JSValue createAnimation, boolean setEmptyStripCustom) {
		
		// The fixed seed makes getRandomReal and getRandomInt yield the same sequence on every
		// load, so a script drawing values in the same order renders the same frames each time.
		final Random random = new Random(42);
		
		try {
			
			JSContext jsContextLocal = null;
			
			synchronized (context) {
				// A caller-supplied context is reused, which keeps globals from an earlier run.
				if (jsContext != null) {
					jsContextLocal = jsContext;
				} else {
					jsContextLocal = new JSContext();
				}
			}
			
			// With a createAnimation value given, no globals are installed and nothing is
			// evaluated, so the supplied context must already hold "createAnimation" and
			// "settings"; otherwise both read as undefined and null is returned.
			if (createAnimation == null) {
				jsContextLocal.property("Color", new XLedColor(jsContextLocal));
				jsContextLocal.property("Frame", new XLedFrame(jsContextLocal));
				XLedAnimation animation = new XLedAnimation(jsContextLocal);
				animation.setSource(rawScript);
				jsContextLocal.property("Animation", animation);
				jsContextLocal.property("getRandomReal", new JSFunction(jsContextLocal, "getRandomReal") {
					public Double getRandomReal(JSValue min, JSValue max) {
						// Uniform in [min, max): min 1 and max 3 gives values from 1 up to but not
						// including 3.
						return random.nextDouble() * (max.toNumber() - min.toNumber()) + min.toNumber();
					}
				});
				jsContextLocal.property("getRandomInt", new JSFunction(jsContextLocal, "getRandomInt") {
					public int getRandomInt(JSValue min, JSValue max) {
						// Both bounds are truncated to int and max is exclusive: min 2, max 5
						// calls nextInt(3) and returns 2, 3 or 4. The library's nextInt throws
						// when max is not above min.
						return random.nextInt(max.toNumber().intValue() - min.toNumber().intValue()) + min.toNumber().intValue();
					}
				});

				XLedStrip xLedStrip = null;
				if (setEmptyStripCustom) {
					xLedStrip = XLedStripHelper.getInstance().getEmptyLedStripCustom(context, jsContextLocal);
				} else {
					xLedStrip = XLedStripHelper.getInstance().getEmptyLedStrip(context, jsContextLocal);
				}
				
				jsContextLocal.property("Strip", xLedStrip);
				// Both names refer to the same strip object.
				jsContextLocal.property("defaultStrip", xLedStrip);
				jsContextLocal.property("Led", new XLedLed(jsContextLocal));
				jsContextLocal.property("Setting", new XLedEffectSetting(jsContextLocal));
				
				jsContextLocal.setExceptionHandler(new JSContext.IJSExceptionHandler() {
					
					@Override
					public void handle(JSException exception) {
					}
				});
				
				/**
				 * create a temp script to avoid execution of createAnimation
				 */
				String tempRawScript = rawScript.replace("animation = createAnimation(settings);", "");
				
				// Running the stripped script only defines globals such as createAnimation and
				// settings; the removal is an exact text match, so the call stays if it is written
				// with different spacing.
				jsContextLocal.evaluateScript(tempRawScript);	
				
			}
			
			// This always replaces the createAnimation argument with the context's current global.
			createAnimation = jsContextLocal.property("createAnimation");
			JSValue settingsArray = jsContextLocal.property("settings");
							
			if (createAnimation.isUndefined() || settingsArray.isUndefined()) {
				return null;
			}
			
			// default values
			if (settingsExtraValues != null) {
				
				// Each setting is matched by its paramName, case-insensitively, against the extra
				// values.
				JSBaseArray sArray = settingsArray.toJSArray();
				
				for (int i = 0; i < sArray.size(); i++) {
					
					JSValue setting = (JSValue) sArray.get(i);
					
					try {
						
						String paramName = setting.toObject().property("paramName").toString();
						if (paramName.equalsIgnoreCase("colors")) {
							
							// Options become a one-element array wrapping a string array, with
							// defaultValue 0 selecting that first entry; without "options" the
							// colors setting is left unchanged.
							JSONArray opts = settingsExtraValues.optJSONArray("options");
							
							if (opts != null) {
								JSValue[] jsOpts = new JSValue[opts.length()];
								for (int j = 0; j < opts.length(); j++) {
									jsOpts[j] = new JSValue(jsContextLocal, opts.getString(j));
								}
								
								JSArray jsOptions = new JSArray(jsContextLocal, jsOpts, String.class);
								
								JSValue[] wrapperOptions = new JSValue[1];
								wrapperOptions[0] = jsOptions;
								
								JSArray jsOptionsWrapper = new JSArray(jsContextLocal, wrapperOptions, JSBaseArray.class);
								
								setting.toObject().property("defaultValue", 0);
								setting.toObject().property("options", jsOptionsWrapper);							
							}
							
						} else {
							if (paramName.equalsIgnoreCase("text")) {
								setting.toObject().property("defaultValue", settingsExtraValues.getString(setting.toObject().property("paramName").toString()));							
							} else {
								// getInt throws when the key is missing or not numeric; the catch
								// below then leaves that setting's defaults as they were and moves
								// on to the next.
								setting.toObject().property("defaultValue", settingsExtraValues.getInt(setting.toObject().property("paramName").toString()));
							}
						}
						
					} catch (Exception e) {
						// do nothing
					}
					
				}
				
			}
			
			// The whole settings array is passed as the single argument, with the function itself
			// as this.
			JSValue animationJSValue = createAnimation.toFunction().call(createAnimation.toObject(), settingsArray);
			
			if (!animationJSValue.isObject()) {
				return null;
			}
			
			JSObject animationObject = animationJSValue.toObject();
			
			// Only an object backed by the Java XLedAnimation class is returned; a plain
			// JavaScript object yields null.
			if (animationObject instanceof XLedAnimation) {
			    return (XLedAnimation) animationObject;
			}
			
		} catch (Exception e) {
		}
		
		return null;
		
	}

	/**
	 * Store Pre-Rendered Animation
	 * 
	 * @param stripes
	 * @param fileName
	 * @param title
	 * @param frameInterval
	 * @param loopingStyle
	 * @param preset
	 */
	public void storeJsonPreRendered(List<Stripe> stripes, String fileName, String title, double frameInterval, int loopingStyle, int preset) {
		
		File cachedFile = new File(fileName);
		
		try {
			
			JSONObject root = new JSONObject();
			JSONArray frames = new JSONArray();
			
			for (Stripe s : stripes) {
				// Three bytes per LED in R, G, B order, the layout the loader expects.
				byte[] buffer = new byte[s.getLeds().length * 3];
				int i = 0;
				for (Led l : s.getLeds()) {
					buffer[i++] = l.getR();
					buffer[i++] = l.getG();
					buffer[i++] = l.getB();
				}
				frames.put(Base64.encodeToString(buffer, Base64.NO_WRAP));
			}
			
			root.put("title", title);
			// Frames are stored as plain Base64 without gzip, so the loader skips decompression;
			// no "settings" or "source" is written.
			root.put("frameCompressionMethod", 0);
			root.put("frameInterval", frameInterval);
			root.put("loopingStyle", loopingStyle);
			root.put("presetID", preset);
			root.put("frames", frames);
			
			FileWriter writer = new FileWriter(cachedFile);
			// Pretty-printed with an indent of four spaces.
			writer.write(root.toString(4));
			writer.flush();
			writer.close();
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Store Pre-Rendered Animation
	 * 
	 * @param stripes
	 * @param fileName
	 * @param json
	 */
	public void storeJsonPreRendered(List<Stripe> stripes, String fileName, JSONObject json) {
		
		File cachedFile = new File(fileName);
		
		try {
			
			JSONArray frames = new JSONArray();
			
			for (Stripe s : stripes) {
				// Same per-LED R, G, B layout as the other overload.
				byte[] buffer = new byte[s.getLeds().length * 3];
				int i = 0;
				for (Led l : s.getLeds()) {
					buffer[i++] = l.getR();
					buffer[i++] = l.getG();
					buffer[i++] = l.getB();
				}
				frames.put(Base64.encodeToString(buffer, Base64.NO_WRAP));
			}
			
			// This changes the caller's JSONObject: any existing "frames" is replaced, and the
			// frames are marked as written without compression.
			json.put("frames", frames);
			json.put("frameCompressionMethod", 0);
			
			FileWriter writer = new FileWriter(cachedFile);
			writer.write(json.toString(4));
			writer.flush();
			writer.close();
			
		} catch (Exception e) {
		}
		
	}
	
}
