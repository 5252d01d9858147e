/*
 * Checks Navigate's readouts against simulated fixes. It covers speed, heading, distance and ETA
 * in imperial and metric units, the target line in both coordinate formats, the chosen pointer
 * image and its rotation, and a blinking light. Near the spot it checks the yellow distance and a
 * waiting ETA. Inside a smaller radius it checks a chime that repeats every five seconds and stops
 * on pause.
 */
package com.torlenex.hanselandgretelgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NavigateTest {

	// 0.01 degree of latitude north of the fixes below: 1111.95 m, 0.691 mi.
	private static final double SPOT_LAT = 40.01, SPOT_LNG = -75.0;

	private static ActivityController<Navigate> open(String distance, String coordinates, String pointer) {
		// All keys are written before the launcher runs, so the extras and the screen's own
		// preference reads agree.
		Host.prefs("targeting_pref", "pointer", "distance_pref", distance, "coordinate_pref", coordinates, "pointer_pref", pointer);
		return Robolectric.buildActivity(Navigate.class, Host.finderIntent(SPOT_LAT, SPOT_LNG)).setup();
	}

	private static String text(Navigate nav, int id) {
		return ((TextView) nav.findViewById(id)).getText().toString();
	}

	private static int image(Navigate nav, int id) {
		return shadowOf(((ImageView) nav.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Fixes at 0 to 2 s: the second one updates heading, distance and ETA. */
	private static void twoFixes(double lat, float speed) {
		// A bearing of 90 reports a heading of due east.
		Host.fix(lat, SPOT_LNG, speed, 90);
		Host.fix(lat, SPOT_LNG, speed, 90);
	}

	@Test
	public void showsSpeedHeadingDistanceEtaPointerAndLightInFeetAndInMeters() {
		ActivityController<Navigate> screen = open("feet", "degrees", "Arrow B");
		Navigate nav = screen.get();
		assertEquals("Find Lat:40.01,Lng:-75.0", text(nav, R.id.target_waypoint));
		assertEquals(R.drawable.arrow_white, image(nav, R.id.finger));
		Host.fix(40.0, SPOT_LNG, 10, 90);
		// 10 m/s is 22.37 mi/h: 10 times 3600 over 1609.344, shown to one decimal.
		assertEquals("22.4 mi/hr", text(nav, R.id.current_speed1_value));
		// One fix leaves the heading blank; the second fills it.
		assertEquals("", text(nav, R.id.current_heading_value));
		Host.fix(40.0, SPOT_LNG, 10, 90);
		assertEquals("90\u00B0", text(nav, R.id.current_heading_value));
		assertEquals("0.691 mi", text(nav, R.id.waypoint_distance_value));
		assertTrue(text(nav, R.id.eta_value).matches("\\d{1,2}:\\d\\d [AP]M"));
		// Heading east with the spot due north: the pointer turns a quarter to the left.
		assertEquals(-90f, (float) ReflectionHelpers.getField(nav.findViewById(R.id.finger).getAnimation(), "mToDegrees"), 0);
		// The image is taken before a one-second wait with no new fix, so a change shows the light
		// blinks on a timer.
		int light = image(nav, R.id.record_off2);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotEquals(light, image(nav, R.id.record_off2));
		// Fixes still arrive after the screen pauses and resumes, e.g. behind a dialog.
		screen.pause().resume();
		Host.fix(40.0, SPOT_LNG, 20, 90);
		// 20 m/s gives 44.74 mi/h, which only appears if updates were registered again on resume.
		assertEquals("44.7 mi/hr", text(nav, R.id.current_speed1_value));
		// Arrival 2 minutes on, in a zone where it is now 12:10 or 00:10.
		TimeZone zone = TimeZone.getDefault();
		try {
			for (String expected : new String[] {"12:1\\d PM", "12:1\\d AM"}) {
				// Minute of the UTC day, e.g. 14:25 UTC gives 865.
				long minutesUtc = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis()) % (24 * 60);
				// Offset that makes local time 12:10 or 00:10: for 865 and PM, 720 + 10 - 865 =
				// -135, which floorMod turns into 1305 minutes, GMT+21:45.
				int offset = Math.floorMod((expected.endsWith("PM") ? 12 * 60 : 0) + 10 - minutesUtc, 24 * 60);
				TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
				// ETA refreshes on every third fix.
				for (int fix = 0; fix < 3; fix++) Host.fix(40.0, SPOT_LNG, 10, 90);
				// 1111.95 m at 10 m/s takes about 111 s, so arrival is about 2 minutes on; the
				// pattern allows minutes 10 to 19.
				assertTrue(text(nav, R.id.eta_value), text(nav, R.id.eta_value).matches(expected));
			}
		} finally {
			TimeZone.setDefault(zone);
		}

		nav = open("meters", "deg:min:sec", "Finger").get();
		// 0.01 degree is 36 seconds, so 40.01 reads 40:0:36.
		assertEquals("40:0:36, Lng:-75:0:0", text(nav, R.id.target_waypoint));
		assertEquals(R.drawable.finger, image(nav, R.id.finger));
		twoFixes(40.0, 10);
		assertEquals("36.0 km/hr", text(nav, R.id.current_speed1_value));
		// 1111.95 m rounds to 1.112 km.
		assertEquals("1.112 km", text(nav, R.id.waypoint_distance_value));
	}

	@Test
	public void closeToTheSpotTheDistanceTurnsYellowInFeetOrMetresAndEtaWaitsWhenStill() {
		// 0.0007 degree south of the spot: 77.8 m, 0.048 mi, outside both chime radii.
		Navigate nav = open("feet", "degrees", "Arrow B").get();
		// A speed of 0 on both fixes is what makes the ETA read waiting.
		twoFixes(SPOT_LAT - 0.0007, 0);
		TextView distance = nav.findViewById(R.id.waypoint_distance_value);
		assertEquals("253 ft", distance.getText().toString());
		assertEquals(0xFFFFFC06, distance.getCurrentTextColor());
		assertEquals(nav.getString(R.string.waiting), text(nav, R.id.eta_value));
		// mp[0] still null shows that no chime player was created at this distance.
		assertNull(((MediaPlayer[]) ReflectionHelpers.getField(nav, "mp"))[0]);

		nav = open("meters", "degrees", "Arrow B").get();
		twoFixes(SPOT_LAT - 0.0007, 0);
		distance = nav.findViewById(R.id.waypoint_distance_value);
		assertEquals("78 m", distance.getText().toString());
		assertEquals(0xFFFFFC06, distance.getCurrentTextColor());
		assertNull(((MediaPlayer[]) ReflectionHelpers.getField(nav, "mp"))[0]);
	}

	@Test
	public void chimesEveryFiveSecondsInsideTheRadiusAndStopsWhenTheScreenPauses() {
		// Robolectric's MediaPlayer needs media info for each data source; this gives every sound
		// 60 s of length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ActivityController<Navigate> screen = open("feet", "degrees", "Arrow B");
		MediaPlayer[] mp = ReflectionHelpers.getField(screen.get(), "mp");
		// 0.00027 degree: 30 m, 0.019 mi. The chime starts on the second fix, 3 s before
		// twoFixes returns, and rings again 5 s after it starts.
		twoFixes(SPOT_LAT - 0.00027, 1);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp[0]).getState());
		// That makes 6 s since the chime started, past the 5 s repeat: the first player is
		// released and the second is playing.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp[0]).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp[1]).getState());
		// Pausing releases the playing chime, and 30 more seconds create no third player.
		screen.pause();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp[1]).getState());
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertNull(mp[2]);
	}
}
