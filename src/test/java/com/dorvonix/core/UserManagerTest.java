/*
 * Checks the favourites kept by the shared UserManager. Each toggle adds or removes an effect. An
 * effect with a file is keyed by its path, and one without a file by its name. getFavorites lists
 * the keys in the order they were added. The exact-list check assumes no favourites are stored
 * before the test runs.
 */
package com.dorvonix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvonix.model.EffectsGallery;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    @Test
    public void togglingMakesAnEffectAFavouriteAndBack() {
        Context context = RuntimeEnvironment.getApplication();
        UserManager users = UserManager.getInstance();
        EffectsGallery fromFile = new EffectsGallery(new File("/effects/snow.js"), "snow");
        EffectsGallery fromScript = new EffectsGallery(null, "rainbow");

        users.toggleFavorites(context, fromFile);
        users.toggleFavorites(context, fromScript);
        assertTrue(users.isFavorites(context, fromFile));
        assertTrue(users.isFavorites(context, fromScript));
        // This effect has the same name as the file-backed one but no file, so its key is "snow"
        // rather than the path, and it is not a favourite.
        assertFalse(users.isFavorites(context, new EffectsGallery(null, "snow")));
        assertEquals(Arrays.asList("/effects/snow.js", "rainbow"), users.getFavorites(context));

        users.toggleFavorites(context, fromFile);
        assertFalse(users.isFavorites(context, fromFile));
        assertEquals(Arrays.asList("rainbow"), users.getFavorites(context));
        // A null effect is answered with false rather than an exception.
        assertFalse(users.isFavorites(context, null));
    }
}
