/*
 * Drives Radar through fixes and hand-stepped frames. It checks the distance readout in each unit,
 * where the icon is placed for every quadrant and heading sign, the turn advice as the spot moves
 * round, and the icon, colour and sound preferences. The choreographer is paused, and frames
 * advance the main looper 16 ms at a time. The sweep starts only after a simulated first GNSS fix.
 */
package com.torlenex.hanselandgretelgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

	// The spot lies 500 m from the fixes below, at a bearing of 45 degrees.
	private static final double LAT = 40.0, LNG = -75.0;
	/**
	 * About 354 m north and 354 m east of LAT, LNG, which gives 500 m at 45 degrees.
	 */
	private static final double SPOT_LAT = 40.003180, SPOT_LNG = -74.995848;

	private ActivityController<Radar> screen;
	private Radar radar;

	@Before
	public void resetTheHost() {
		Radar.firstFixObtained = false;
		RadarSurfaceView.filter = null;
		// With the choreographer paused, animations move only as frame() advances the looper
		// clock.
		ShadowChoreographer.setPaused(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private void open(String distance) {
		Host.prefs("distance_pref", distance);
		screen = Robolectric.buildActivity(Radar.class, Host.finderIntent(SPOT_LAT, SPOT_LNG)).setup();
		radar = screen.get();
	}

	private String text(int id) {
		return ((TextView) radar.findViewById(id)).getText().toString();
	}

	/** The first fix, then a frame: until the screen is drawn, its traversal holds back posted work. */
	private void firstFix() {
		// 1000 is the time to first fix, in milliseconds, that the shadow reports to GNSS status
		// listeners.
		shadowOf((LocationManager) radar.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatusFirstFix(1000);
		frame();
	}

	/** Frames until the sweep passes the icon and starts its fade. */
	private static void sweepPastTheIcon(View icon) {
		// 200 frames of 16 ms give the sweep 3.2 s to reach the icon.
		for (int frames = 0; icon.getAnimation() == null && frames < 200; frames++) frame();
		assertNotNull("the sweep never passed the icon", icon.getAnimation());
	}

	private static void frame() {
		ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
	}

	@Test
	public void sweepFindsTheSpotAheadAndToTheRight() throws InterruptedException {
		open("feet");
		Host.fix(LAT, LNG, 1, 0);
		TextView readout = radar.findViewById(R.id.distance_readout);
		// 500 m is 0.311 mi, shown to three decimals.
		assertEquals("0.311 mi", readout.getText().toString());
		assertEquals(0xffffffff, readout.getCurrentTextColor());
		View icon = ReflectionHelpers.getField(radar, "car");
		assertEquals(View.INVISIBLE, icon.getVisibility());

		firstFix();
		assertNotNull(radar.findViewById(R.id.radarsurfaceview).getAnimation());
		MediaPlayer sound = ReflectionHelpers.getField(radar, "mediaPlayer");
		sweepPastTheIcon(icon);
		// Radar starts the sound on a thread of its own.
		for (int wait = 0; !sound.isPlaying() && wait < 200; wait++) Thread.sleep(10);
		assertTrue(sound.isPlaying());
		assertEquals("Straight and to the right", text(R.id.target_distance));

		// Once the screen has closed, a first fix no longer reaches it.
		screen.pause().stop().destroy();
		// Cleared after destroy, so the check passes only if the closed screen ignores the fix.
		Radar.firstFixObtained = false;
		firstFix();
		assertFalse(Radar.firstFixObtained);
	}

	@Test
	public void placesTheIconByHeadingAndBearingInEachQuadrant() {
		open("feet");
		Host.fix(LAT, LNG, 1, 0);
		Radar.LocationCallBack plot = radar.new LocationCallBack();
		int carWidth = ReflectionHelpers.getField(radar, "carWidth");
		int carHeight = ReflectionHelpers.getField(radar, "carHeight");
		int leftMargin = ReflectionHelpers.getField(radar, "leftMargin");
		float bgHeight = ReflectionHelpers.getField(radar, "bgHeight");
		// The spot at 30, 120, 210 and 300 degrees clockwise of the heading, seen heading north
		// (the heading less the bearing is negative) and heading 359 (positive).
		int[] angles = {30, 120, 210, 300};
		int[] quadrants = {1, 4, 3, 2};
		for (int heading : new int[] {0, 359}) {
			for (int i = 0; i < angles.length; i++) {
				double bearing = (heading + angles[i]) % 360;
				// Bearings above 180 pass as negatives: heading 359 plus 300 gives 299, passed as
				// -61.
				Point p = plot.calculateTargetPoint(heading, bearing > 180 ? bearing - 360 : bearing, 100);
				double a = Math.toRadians(angles[i]);
				String where = "heading " + heading + ", spot at " + angles[i];
				assertEquals(where, quadrants[i], (int) ReflectionHelpers.getField(radar, "quadrantLocation"));
				// Expected x: the icon's left edge at the radar centre plus the margin, moved by
				// the sine of the angle times the 100 px distance.
				assertEquals(where, Radar.bgWidth / 2 - carWidth / 2 + leftMargin + Math.sin(a) * 100, p.x, 1);
				// Expected y: up from the centre by cosine times 100; when the cosine is negative,
				// at 120 and 210 degrees, the icon's height is taken off as well.
				assertEquals(where, bgHeight / 2 - Math.cos(a) * 100 - (Math.cos(a) < 0 ? carHeight : 0), p.y, 1);
			}
		}
	}

	@Test
	public void tellsTheWayToTurnAsTheSweepGoesRound() {
		open("feet");
		Host.fix(LAT, LNG, 1, 0);
		firstFix();
		// The spot lies at 45 degrees: each heading puts it at another angle from ahead.
		int[] headings = {35, 325, 305, 255, 215, 155, 125, 75};
		String[] ways = {"Straight Ahead", "Straight and to the right", "Turn right", "Turn right",
				"Turn around", "Turn left", "Turn left", "Straight and to the left"};
		for (int i = 0; i < headings.length; i++) {
			Host.fix(LAT, LNG, 1, headings[i]);
			frame();
			assertEquals("heading " + headings[i], ways[i], text(R.id.target_distance));
		}
	}

	@Test
	public void readsOutKilometresThenBigYellowMetresOrFeetUnder100Metres() {
		open("meters");
		Host.fix(LAT, LNG, 1, 0);
		TextView readout = radar.findViewById(R.id.distance_readout);
		assertEquals("0.5 km", readout.getText().toString());
		// 0.00045 degree south of the spot is 50 m, under the 100 m the test name refers to.
		Host.fix(SPOT_LAT - 0.00045, SPOT_LNG, 1, 0);
		assertEquals("50 m", readout.getText().toString());
		assertEquals(0xfffffc06, readout.getCurrentTextColor());
		// 65 scaled by the display density, within half a pixel.
		assertEquals(65 * radar.getResources().getDisplayMetrics().density, readout.getTextSize(), 0.5);

		open("feet");
		Host.fix(SPOT_LAT - 0.00045, SPOT_LNG, 1, 0);
		// 50.04 m is 164.2 ft.
		assertEquals("164 ft", text(R.id.distance_readout));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void iconColourAndSoundFollowThePreferencesWithTheHouseUntinted() throws InterruptedException {
		Host.prefs("radar_image_pref", "circle", "radar_color_pref", "blue");
		open("feet");
		View icon = ReflectionHelpers.getField(radar, "car");
		assertEquals(R.drawable.circle, shadowOf(icon.getBackground()).getCreatedFromResId());
		assertNotNull(icon.getBackground().getColorFilter());
		assertEquals(0xff00ffff, centreOfTheRadar());

		Host.prefs("radar_image_pref", "house", "radar_color_pref", "red", "radar_sound_pref", "off");
		open("feet");
		icon = ReflectionHelpers.getField(radar, "car");
		assertEquals(R.drawable.car2, shadowOf(icon.getBackground()).getCreatedFromResId());
		// The house image gets no colour filter, yet the red choice still tints the background.
		assertNull(icon.getBackground().getColorFilter());
		assertEquals(0xffff0000, centreOfTheRadar());
		Host.fix(LAT, LNG, 1, 0);
		firstFix();
		sweepPastTheIcon(icon);
		// Gives the sound thread 200 ms to start, as the earlier test shows it does when sound is
		// on.
		Thread.sleep(200);
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(radar, "mediaPlayer")).isPlaying());
	}

	private int centreOfTheRadar() {
		frame();
		View view = radar.findViewById(R.id.radarsurfaceview);
		// Only this view is drawn, so the pixel shows the background bitmap through the filter,
		// not the icon.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}
}
