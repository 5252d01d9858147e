/*
 * Stands in for the outside world in tests. It feeds GPS fixes through the shadow LocationManager,
 * writes string preferences, picks options menu items, and runs MainMenu's store and find buttons
 * to get the intent that opens a finder screen. Each fix also advances the main looper, so work
 * the screen posts has run before the caller checks it.
 */
package com.torlenex.hanselandgretelgps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.PopupMenu;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as its host does: GPS fixes, and the launcher handing on a stored spot. */
final class Host {

	/** A GPS fix, then 3 s on the clock: Radar asks for fixes at least that far apart. */
	static void fix(double lat, double lng, float speed, float bearing) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Advancing the looper also runs every callback posted within those 3 s, so consecutive
		// fixes land 3 s apart on the test clock.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
	}

	/** Sets preferences, given as key, value, key, value... */
	static void prefs(String... pairs) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Expects an even count: each key at an even index, its value right after it.
		for (int i = 0; i < pairs.length; i += 2) editor.putString(pairs[i], pairs[i + 1]);
		editor.commit();
	}

	/** Picks an item of the screen's own options menu. */
	static void menu(Activity screen, int id) {
		// The PopupMenu serves only to supply an empty Menu, which the screen fills in its own
		// onCreateOptionsMenu before the item is found by id.
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onOptionsItemSelected(menu.findItem(id));
	}

	/** The intent with which the launcher opens the finder screen on a spot stored at lat, lng. */
	static Intent finderIntent(double lat, double lng) {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The fix must come after setup, once onResume has registered for updates; otherwise
		// store_spot finds no fix.
		fix(lat, lng, 0, 0);
		menu.findViewById(R.id.store_spot).performClick();
		menu.findViewById(R.id.find_spot).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}
}
