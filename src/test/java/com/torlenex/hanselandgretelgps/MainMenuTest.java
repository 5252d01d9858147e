/*
 * Checks MainMenu end to end. With no fix and no stored spot, each button only shows its toast.
 * After one fix, the stored spot opens Radar with the default units. A fresh MainMenu still finds
 * the spot and, once targeting_pref is set to pointer, opens Navigate.
 */
package com.torlenex.hanselandgretelgps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void storesTheLatestFixAndOpensTheFinderScreenOnIt() {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.store_spot).performClick();
		assertEquals(menu.getString(R.string.waiting), ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.find_spot).performClick();
		assertEquals(menu.getString(R.string.no_spot), ShadowToast.getTextOfLatestToast());

		// The fix comes after setup, when the resumed screen is already listening for updates.
		Host.fix(51.5007, -0.1246, 0, 0);
		menu.findViewById(R.id.store_spot).performClick();
		menu.findViewById(R.id.find_spot).performClick();
		Intent started = shadowOf(menu).getNextStartedActivity();
		// No targeting_pref has been written yet, so the radar default picks the screen.
		assertEquals(Radar.class.getName(), started.getComponent().getClassName());
		assertEquals(51.5007, started.getDoubleExtra("stored_latitude", 0), 0);
		assertEquals(-0.1246, started.getDoubleExtra("stored_longitude", 0), 0);
		assertEquals("feet", started.getStringExtra("distance_option"));
		assertEquals("degrees", started.getStringExtra("coordinate_option"));

		// The spot outlasts the screen; the preference picks the pointer screen.
		Host.prefs("targeting_pref", "pointer");
		// A new activity instance with no fix of its own shows that the spot is read from
		// preferences, not from the earlier screen.
		MainMenu restarted = Robolectric.buildActivity(MainMenu.class).setup().get();
		restarted.findViewById(R.id.find_spot).performClick();
		started = shadowOf(restarted).getNextStartedActivity();
		assertEquals(Navigate.class.getName(), started.getComponent().getClassName());
		assertEquals(51.5007, started.getDoubleExtra("stored_latitude", 0), 0);
	}
}
