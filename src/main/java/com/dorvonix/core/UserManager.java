package com.dorvonix.core;

import android.content.Context;
import android.text.TextUtils;

import com.dorvonix.model.EffectsGallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Stores favorite effects as a JSON array of key strings under one registry value.
 */
public class UserManager {
	
	private static final String K_FAVORITES = "K_FAVORITES";
	
	private static UserManager userManager;
	
	public static UserManager getInstance() {
		if (userManager == null) {
			userManager = new UserManager();
		}
		return userManager;
	}

	/**
	 * Get identifier key from effect
	 * 
	 * @param context
	 */
	private String getStriptFromEffectsGallery(Context context, EffectsGallery effectGallery) {
		// The key is the effect's file path when it has one, otherwise its script name.
		if (effectGallery == null) {
			return null;
		}
		if (effectGallery.getFile() == null) {
			return effectGallery.getScriptName();
		} else {
			return effectGallery.getFile().toString();
		}
	}
	
	/**
	 * Check if effect is favorite. 
	 * 
	 * @param context
	 * @param effectsGallery
	 * @return
	 */
	public boolean isFavorites(Context context, EffectsGallery effectsGallery) {
		String strip = getStriptFromEffectsGallery(context, effectsGallery);
		// A null effect, or an effect with no key, is never a favorite.
		return strip != null && isFavorites(context, strip);
	}
	
	/**
	 * Check if strip key is favorite. 
	 * 
	 * @param context
	 * @param strip
	 * @return
	 */
	private boolean isFavorites(Context context, String strip) {
		// This lookup is case-sensitive, like removal in setFavorites.
		return strip != null && getFavorites(context).contains(strip);
	}
	
	/**
	 * Toggle favorite effect
	 * 
	 * @param context
	 * @param effectGallery
	 */
	public void toggleFavorites(Context context, EffectsGallery effectGallery) {
		String strip = getStriptFromEffectsGallery(context, effectGallery);
		// A key is added only when the exact string is not already stored; otherwise every
		// exact match is removed.
		setFavorites(context, strip, !isFavorites(context, strip));
	}

	/**
	 * Make given string favorite or no
	 * 
	 * @param context
	 * @param strip
	 * @param favorite
	 */
	private void setFavorites(Context context, String strip, boolean favorite) {
		try {
			
			String favorites = RegistryManager.getRegistryValue(context, K_FAVORITES);
			
			JSONArray favoritesArray = null;
			// A missing or empty stored value counts as an empty list.
			if (TextUtils.isEmpty(favorites)) {
				favoritesArray = new JSONArray();
			} else {
				favoritesArray = new JSONArray(favorites);
			}
			
			if (favorite) {
				// Adding appends to the list and does not check for duplicates.
				favoritesArray.put(strip);
				RegistryManager.setRegistryValue(context, K_FAVORITES, favoritesArray.toString());
			} else {
				JSONArray favNew = new JSONArray();
				for (int i = 0; i < favoritesArray.length(); i++) {
					if (favoritesArray.optString(i).equals(strip)) {
						continue;
					} else {
						favNew.put(favoritesArray.optString(i));
					}
				}
				RegistryManager.setRegistryValue(context, K_FAVORITES, favNew.toString());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Get a list of favorite effects
	 * 
	 * @param context
	 */
	public List<String> getFavorites(Context context) {
		List<String> toReturn = new ArrayList<String>();
		
		try {
			
			String favorites = RegistryManager.getRegistryValue(context, K_FAVORITES);
			
			JSONArray favoritesArray = null;
			if (TextUtils.isEmpty(favorites)) {
				favoritesArray = new JSONArray();
			} else {
				favoritesArray = new JSONArray(favorites);
			}
			
			for (int i = 0; i <  favoritesArray.length(); i++) {
				toReturn.add(favoritesArray.getString(i));
			} 
			
		} catch (Exception e) {
		}
		
		return toReturn;
	}
	
}
