/*
 * Checks two resource loaders under Robolectric. AppGlobal's avatar loading returns a
 * 64-pixel-wide frame for a known id, a frame of the requested height from the sized variant, and
 * null for an unknown id. CountryLoader reads the raw countries list and maps a code to its name,
 * giving an empty string for an unknown code.
 */
package com.dorreza.brisca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dorreza.brisca.Online.CountryLoader;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void avatarSheetGivesNamedFramesOnly() {
		AppGlobal app = (AppGlobal) RuntimeEnvironment.getApplication();
		Bitmap avatar = app.loadAvatar(app, "F01");
		assertEquals(64, avatar.getWidth());
		// Only the height of the sized frame is checked: 48 asked, 48 returned.
		assertEquals(48, app.loadAvatarSized(app, "A02", 48).getHeight());
		assertNull(app.loadAvatar(app, "no-such-avatar"));
	}

	@Test
	public void countryListComesFromTheRawResource() {
		List<CountryLoader.Country> countries = new CountryLoader().loadCountries(RuntimeEnvironment.getApplication(), R.raw.countries);
		assertTrue(countries.size() > 20);
		assertEquals("Spain", CountryLoader.findCountryName(countries, "ES"));
		assertEquals("", CountryLoader.findCountryName(countries, "XX"));
	}
}
