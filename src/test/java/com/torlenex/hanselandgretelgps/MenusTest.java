/*
 * Exercises the menus shared by Navigate and Radar. Switching screens keeps the spot and rewrites
 * targeting_pref, and a screen resumed after targeting_pref changes hands over to the other one.
 * Both menus open Preferences, whose list choices show when the screen returns. Store links open
 * the right pages, and the banner and placeholder follow ad results and a recorded donation. Every
 * screen is reached through Host.finderIntent, as the launcher would open it.
 */
package com.torlenex.hanselandgretelgps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Switching screens, preferences, store links, ads and donation. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

	/**
	 * One hundredth of a degree north of 40.0; since 0.01 degree is 36 seconds, 40.01 shows as
	 * 40:0:36 in deg:min:sec.
	 */
	private static final double SPOT_LAT = 40.01, SPOT_LNG = -75.0;
	private static final String STORE = "https://play.google.com/store/apps/details?id=";

	@Before
	public void resetTheHost() {
		// Both fields are static, so values left by an earlier test would carry over; each test
		// starts with no first fix recorded and no background filter.
		Radar.firstFixObtained = false;
		RadarSurfaceView.filter = null;
	}

	/**
	 * targeting_pref is set to match, because a resumed screen whose targeting_pref names the
	 * other screen starts that one instead.
	 */
	private static ActivityController<Navigate> navigate() {
		Host.prefs("targeting_pref", "pointer");
		return Robolectric.buildActivity(Navigate.class, Host.finderIntent(SPOT_LAT, SPOT_LNG)).setup();
	}

	private static ActivityController<Radar> radar() {
		Host.prefs("targeting_pref", "radar");
		return Robolectric.buildActivity(Radar.class, Host.finderIntent(SPOT_LAT, SPOT_LNG)).setup();
	}

	/** The intent that {@code from} started last, checked to open {@code to} on the spot. */
	private static Intent next(Activity from, Class<?> to) {
		// getNextStartedActivity removes and returns the oldest start not yet read, so successive
		// calls see successive starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		assertEquals(SPOT_LAT, intent.getDoubleExtra("stored_latitude", 0), 0);
		assertEquals(SPOT_LNG, intent.getDoubleExtra("stored_longitude", 0), 0);
		return intent;
	}

	private static void assertStorePage(Activity from, String app) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(STORE + app, intent.getDataString());
	}

	/**
	 * Reads back what the menus wrote; null if nothing has set the key.
	 */
	private static String targeting() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("targeting_pref", null);
	}

	@Test
	public void menusSwitchScreensOnTheSameSpotAndAResumedScreenHandsOver() {
		Navigate pointer = navigate().get();
		// Switching finishes the current screen and records the new choice, so the launcher would
		// reopen the same screen.
		Host.menu(pointer, R.id.go_to_radar);
		Intent toRadar = next(pointer, Radar.class);
		assertTrue(pointer.isFinishing());
		assertEquals("radar", targeting());

		Radar radar = Robolectric.buildActivity(Radar.class, toRadar).setup().get();
		Host.menu(radar, R.id.go_to_pointer);
		Intent toPointer = next(radar, Navigate.class);
		assertTrue(radar.isFinishing());
		assertEquals("pointer", targeting());

		// Each screen is rebuilt from the intent a menu produced, and targeting_pref then changes
		// behind its back; one pause and resume must make it start the other screen on the same
		// spot.
		ActivityController<Navigate> again = Robolectric.buildActivity(Navigate.class, toPointer).setup();
		Host.prefs("targeting_pref", "radar");
		again.pause().resume();
		next(again.get(), Radar.class);
		ActivityController<Radar> radarAgain = Robolectric.buildActivity(Radar.class, toRadar).setup();
		Host.prefs("targeting_pref", "pointer");
		radarAgain.pause().resume();
		next(radarAgain.get(), Navigate.class);
	}

	@Test
	public void bothMenusOpenThePreferencesWhoseChoicesShowWhenTheScreenComesBack() {
		Radar radar = radar().get();
		Host.menu(radar, R.id.show_prefs_from_navigate);
		assertEquals(Preferences.class.getName(), shadowOf(radar).getNextStartedActivity().getComponent().getClassName());

		ActivityController<Navigate> pointer = navigate();
		Host.menu(pointer.get(), R.id.show_prefs_from_navigate);
		Intent intent = shadowOf(pointer.get()).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		Preferences screen = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		// Each list: key, default, values.
		String[][] lists = {{"coordinate_pref", "degrees", "degrees", "deg:min:sec"},
				{"distance_pref", "feet", "feet", "meters"}, {"targeting_pref", "radar", "radar", "pointer"},
				{"pointer_pref", "Arrow B", "Finger", "Arrow A", "Arrow B"},
				{"radar_image_pref", "star", "house", "star", "circle"},
				{"radar_color_pref", "green", "green", "red", "yellow", "blue"},
				{"radar_sound_pref", "on", "on", "off"}};
		for (String[] list : lists) {
			ListPreference preference = (ListPreference) screen.findPreference(list[0]);
			// mDefaultValue is read by reflection because ListPreference has no getter for the
			// default given in XML.
			assertEquals(list[1], ReflectionHelpers.getField(preference, "mDefaultValue"));
			// Values run from index 2 to the end, e.g. four for radar_color_pref.
			String[] values = new String[list.length - 2];
			System.arraycopy(list, 2, values, 0, values.length);
			assertArrayEquals(list[0], values, preference.getEntryValues());
		}
		((ListPreference) screen.findPreference("distance_pref")).setValue("meters");
		((ListPreference) screen.findPreference("coordinate_pref")).setValue("deg:min:sec");
		((ListPreference) screen.findPreference("pointer_pref")).setValue("Arrow A");

		// The full stop, restart and resume cycle is what the checks below rely on to pick up the
		// new coordinate format, pointer image and speed unit.
		pointer.pause().stop().restart().resume();
		assertEquals("40:0:36, Lng:-75:0:0", ((TextView) pointer.get().findViewById(R.id.target_waypoint)).getText().toString());
		ImageView image = pointer.get().findViewById(R.id.finger);
		assertEquals(R.drawable.arrow_red, shadowOf(image.getDrawable()).getCreatedFromResId());
		// 10 m/s is 36 km/h: 10 times 3600 over 1000.
		Host.fix(40.0, SPOT_LNG, 10, 0);
		assertEquals("36.0 km/hr", ((TextView) pointer.get().findViewById(R.id.current_speed1_value)).getText().toString());
	}

	@Test
	public void storeLinksOpenTheirPages() {
		Navigate pointer = navigate().get();
		// Each pick or click leaves one view intent for the store details page of the given
		// package, which assertStorePage then consumes.
		Host.menu(pointer, R.id.donate);
		assertStorePage(pointer, "com.torlenex.hanselandgretelgps.donation");
		Host.menu(pointer, R.id.upgrade_from_navigate);
		assertStorePage(pointer, "com.torlenex.android.polarisnavigation");
		pointer.findViewById(R.id.ad_image_nav).performClick();
		assertStorePage(pointer, "com.torlenex.android.gpswaypointsnavigator");
		Radar radar = radar().get();
		Host.menu(radar, R.id.upgrade_from_navigate);
		assertStorePage(radar, "com.torlenex.android.polarisnavigation");
	}

	/**
	 * Searches only the direct children of the ad layout; null means no banner was added.
	 */
	private static AdView banner(Navigate pointer) {
		ViewGroup layout = pointer.findViewById(R.id.ad_layout_nav);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof AdView) return (AdView) layout.getChildAt(i);
		}
		return null;
	}

	@Test
	public void withoutADonationAFailedAdShowsThePlaceholderAndRetriesAndWithADonationNoBanner() {
		Navigate pointer = navigate().get();
		View placeholder = pointer.findViewById(R.id.ad_image_nav);
		assertEquals(View.GONE, banner(pointer).getVisibility());
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		assertTrue(placeholder.hasOnClickListeners());
		// Hidden by hand, the placeholder comes back with the failure of the retry 30 s later.
		placeholder.setVisibility(View.GONE);
		// 29 s leaves the placeholder hidden and the 30th second brings it back, which pins the
		// retry delay at 30 s.
		ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
		assertEquals(View.GONE, placeholder.getVisibility());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, placeholder.getVisibility());

		// A row in DONATIONTABLE of donationDb, written before the next screen is built, is what
		// that screen must answer with no banner and a hidden placeholder.
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("donationDb", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");
		db.execSQL("INSERT INTO DONATIONTABLE VALUES (?)", new Object[] {1});
		db.close();
		Navigate donated = navigate().get();
		assertNull(banner(donated));
		assertEquals(View.GONE, donated.findViewById(R.id.ad_image_nav).getVisibility());
	}

	@Test
	public void aLoadedAdHidesThePlaceholderAndANetworkErrorLeavesItUntappable() {
		Navigate pointer = navigate().get();
		View placeholder = pointer.findViewById(R.id.ad_image_nav);
		// Built as an inner instance of this screen, the listener acts on its views with no real
		// ad traffic.
		Navigate.MyAdListener listener = pointer.new MyAdListener();
		// Unlike the failure seen at setup, a network error shows the placeholder without a click
		// listener.
		listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		assertFalse(placeholder.hasOnClickListeners());
		listener.onAdLoaded();
		assertEquals(View.GONE, placeholder.getVisibility());
		assertEquals(View.VISIBLE, banner(pointer).getVisibility());
	}
}
