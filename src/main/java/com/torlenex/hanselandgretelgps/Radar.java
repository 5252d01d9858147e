/*
 * Runs a radar-style screen that shows where a stored target lies relative to the phone's heading
 * and reports its distance. The target's coordinates arrive as intent extras. Each GPS update
 * computes a haversine distance, scales it to pixels and turns the bearing into an icon position
 * and quadrant. A chain of 4° rotations sweeps the background, and each step tests whether the
 * sweep line has reached the icon's angle; a hit fades the icon in and may play a sound. The
 * location callback and the sweep listener share quadrantLocation and carCoordinates, and the
 * sweep starts only after the first GNSS fix. Preferences choose the icon, colour, sound and
 * units, and can redirect to the Navigate screen.
 */
package com.torlenex.hanselandgretelgps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Radar extends Activity {
	
	private LocationManager locManager;
	private LocationListener locCallBack;
	private GnssStatus.Callback gnssCallBack;
	/**
	 * Output buffer for Location.distanceBetween, which writes the distance and, when the array is
	 * long enough, the initial and final bearings into it.
	 */
	private float[] results;
	private double currentLat, currentLng; //  Current Latitude and Longitude
	private RelativeLayout layout;
	private ImageView car;
	private TextView tv;
	private RelativeLayout.LayoutParams carLayout;
	public static float screenWidth;
	private double carLat, carLng;
	private Drawable drawableCar;
	private int carWidth, carHeight;
	private Point myPoint;  // Coordinates used for setting up the icon for the car
	public static float logicalDensity;
	private DisplayMetrics metrics;
	public static float bgWidth;
	private float bgHeight;
	private int leftMargin;  // Distance from left of screen to left of radar background
	public static boolean firstFixObtained = false;  // Gets set to "true" when the first GPS signal is obtained
	private TextView txtDistance;
	private float bearingTo;
	private float actualHeading;
	private String distancePref;
	private String navigatePref;
	private MediaPlayer mediaPlayer;
	private boolean soundIsOn = true;
	private View radarBg;
	/**
	 * Start angle of the current sweep step, in degrees clockwise from the top. It steps by 4 and
	 * runs 0, 4, …, 356, 360, then 0, so it reaches 360 once per turn.
	 */
	private float degrees = 0;
	private Drawable radarBackgroundBm;
	/**
	 * Set once, on the first location update, from maxDistance.
	 */
	private double pixelsPerMeter;
	private boolean maxDistanceHasBeenCalculated = false;
	private float maxDistance = 0;
	private RotateAnimation rotator;
	/**
	 * Icon quadrant set by calculateTargetPoint: 1 upper right, 2 upper left, 3 lower left, 4
	 * lower right. The initial -999 matches no case, so the sweep listener skips the hit test and
	 * never reads carCoordinates before the first location arrives.
	 */
	private int quadrantLocation = -999;
	/**
	 * Slopes of the sweep line and of the line from the radar centre to the icon, recomputed at
	 * each sweep step.
	 */
	double carSlope = 0, radarSlope = 0;
	double carAngle = 0, radarAngle = 0;
	private AlphaAnimation alpha;
	private AlphaAnimationThread alphaAnimThread;
	public static boolean exit = false;
	double acuteCarAngle = 0;
	double acuteRadarAngle = 0;
	Animation.AnimationListener rotateAnimListener;
	private String soundPref;
	private double pixelDistance;
	/**
	 * Refers to the same Point as myPoint, so every calculateTargetPoint call changes it in place.
	 */
	private Point carCoordinates;
	private double distanceToTarget = 0;
	/**
	 * Unrounded haversine metres, used for the on-screen text; distanceToTarget may be rounded in
	 * metric mode.
	 */
	private double reportableDistanceToTarget = 0;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radar);
       
        // Find the screen logical density and width
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        logicalDensity = metrics.density;
        screenWidth = metrics.widthPixels;
       
        
        // Create the Drawable from the radar background image
        radarBackgroundBm = getResources().getDrawable(R.drawable.radar_bg);
        bgHeight = radarBackgroundBm.getIntrinsicHeight();
        bgWidth = radarBackgroundBm.getIntrinsicWidth();
        // The surface view class gets the decoded background through its static field, while the
        // Drawable above is used only for its intrinsic size in layout maths.
        RadarSurfaceView.radarBackgroundBm = BitmapFactory.decodeResource(getResources(), R.drawable.radar_bg);
        radarBg = findViewById(R.id.radarsurfaceview);
        
        // Setup for GPS-related tasks
        results = new float[3];
        myPoint = new Point();
        
         // Setup the RElative layout that holds the Radar background
        layout = findViewById(R.id.frame_layout);
       
        // Setup the custom icon for showing the vehicle position on the radar screen
        car = new ImageView(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String radarImage = prefs.getString("radar_image_pref", "star");
        // The preference must hold house, star or circle, because the next lines read
        // drawableCar's size.
        if (radarImage.equals("house")) drawableCar = getResources().getDrawable(R.drawable.car2);
        else if (radarImage.equals("star")) drawableCar = getResources().getDrawable(R.drawable.star);
        else if (radarImage.equals("circle")) drawableCar = getResources().getDrawable(R.drawable.circle);
        carWidth = drawableCar.getIntrinsicWidth();
        carHeight = drawableCar.getIntrinsicHeight();
        carLayout = new RelativeLayout.LayoutParams(carWidth, carHeight);
        // Calculate the distance from the left edge of the screen to the left edge of the radar background
        leftMargin = ((int) (screenWidth - bgWidth)) / 2;
        // Now set up the radar car icon
        carLayout.topMargin = ((int) bgHeight) / 2 - carHeight / 2;
        // Centres the icon over the radar. Example: bgWidth 800, carWidth 40, leftMargin 140 → 400
        // - 20 + 140 = 520.
        carLayout.leftMargin = ((int) bgWidth) / 2 - carWidth / 2 + leftMargin;
        car.setLayoutParams(carLayout);
        car.bringToFront();
        car.setBackgroundDrawable(drawableCar);
        layout.addView(car);
        
        // MediaPlayer.create returns a prepared player, which onDestroy releases.
        mediaPlayer = MediaPlayer.create(this, R.raw.radar);
        
        // The extras must exist and carry both coordinates; Bundle.getDouble yields 0.0 for a
        // missing key.
        Bundle bundleReceived = getIntent().getExtras();
        carLat = bundleReceived.getDouble("stored_latitude");
        carLng = bundleReceived.getDouble("stored_longitude");
        txtDistance = findViewById(R.id.distance_readout);
        
    }


    
    /*
     * Create Menu items (using XML menu file)
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.radar, menu);
		return true;
	}
    
    
    /*
     * Process selected menu item
     */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
			case R.id.show_prefs_from_navigate:
				Intent i = new Intent(this, Preferences.class);
				// The chosen preferences take effect when onResume runs again after the
				// Preferences screen closes.
				startActivityForResult(i, 2);
				break;
			
			case R.id.upgrade_from_navigate:
				String uri = "https://play.google.com/store/apps/details?id=com.torlenex.android.polarisnavigation";
				Intent polarisIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				startActivity(polarisIntent);
				break;
				
			case R.id.go_to_pointer:
				// Change the main menu preference so that we don't end up trying
				// to reload this activity on our next startup.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				prefs.edit().putString("targeting_pref", "pointer").commit();
				// Passes the target under the same keys that onCreate reads, then finish drops
				// this radar from the back stack.
				Intent arrowIntent = new Intent(this, Navigate.class);
				Bundle extras = new Bundle();
				extras.putDouble("stored_latitude", carLat);
				extras.putDouble("stored_longitude", carLng);
				arrowIntent.putExtras(extras);
				startActivity(arrowIntent);
				finish();
				break;
		
		
		}
		// Every case ends here and returns the superclass result.
		return super.onOptionsItemSelected(item);
	}
    
	
	
	/*
	 * Initialize variables and grab GPS fix
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
    @Override
	public void onResume() {
		super.onResume();
		exit = false;
		tv = findViewById(R.id.target_distance);
		    
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		distancePref = prefs.getString("distance_pref", "feet");
		navigatePref = prefs.getString("targeting_pref", "radar");
		// Any targeting choice other than radar hands the same target to Navigate and closes this
		// screen.
		if (!navigatePref.equals("radar")) {
			Intent arrowIntent = new Intent(this, Navigate.class);
			Bundle extras = new Bundle();
			extras.putDouble("stored_latitude", carLat);
			extras.putDouble("stored_longitude", carLng);
			arrowIntent.putExtras(extras);
			startActivity(arrowIntent);
			finish();
		}
		
		
		// The icon is read again so a choice made in Preferences replaces the one set in onCreate.
		String radarImage = prefs.getString("radar_image_pref", "star");
		Drawable gingerHouse = null;
        if (radarImage.equals("house")) {
        	drawableCar = getResources().getDrawable(R.drawable.car2);
        	gingerHouse = drawableCar;
        }
        else if (radarImage.equals("star")) drawableCar = getResources().getDrawable(R.drawable.star);
        else if (radarImage.equals("circle")) drawableCar = getResources().getDrawable(R.drawable.circle);
        String radarColorPref = prefs.getString("radar_color_pref", "green");
        // Each colour goes to both RadarSurfaceView's static filter and the icon. Any other value,
        // including the default green, sets the static filter to null and adds no icon filter.
        if (radarColorPref.equals("red")) {
        	RadarSurfaceView.filter = new LightingColorFilter(0xffff0000, 0xffff0000);
        	drawableCar.setColorFilter(new LightingColorFilter(0xffff0000, 0xffff0000));
        }
        
        else if (radarColorPref.equals("yellow")) {
        	RadarSurfaceView.filter = new LightingColorFilter(0xfffaff00, 0xfffaff00);
        	drawableCar.setColorFilter(new LightingColorFilter(0xfffaff00, 0xfffaff00));
        }
        else if (radarColorPref.equals("blue")) {
        	RadarSurfaceView.filter = new LightingColorFilter(0xff00ffff, 0xff00ffff);
        	drawableCar.setColorFilter(new LightingColorFilter(0xff00ffff, 0xff00ffff));
        }
        else RadarSurfaceView.filter = null;
        
        
        
        // Code for removing the color filter if the ginger house is the icon in use
        if (drawableCar.equals(gingerHouse)) drawableCar.setColorFilter(null);
        
        // Same centring as in onCreate, repeated because the icon, and so its size, may have
        // changed.
        carWidth = drawableCar.getIntrinsicWidth();
        carHeight = drawableCar.getIntrinsicHeight();
        carLayout = new RelativeLayout.LayoutParams(carWidth, carHeight);
        leftMargin = ((int) (screenWidth - bgWidth)) / 2;
        carLayout.topMargin = ((int) bgHeight) / 2 - carHeight / 2;
        carLayout.leftMargin = ((int) bgWidth) / 2 - carWidth / 2 + leftMargin;
        car.setLayoutParams(carLayout);
        car.bringToFront();
        car.setBackgroundDrawable(drawableCar);
        
        soundPref = prefs.getString("radar_sound_pref", "on");
        // Any value other than "on" keeps sweep hits silent.
        soundIsOn = soundPref.equals("on");
        locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // One 4° step pivoting on the radar centre in screen coordinates. Fill-after holds the
        // background at the step's end angle.
        rotator = new RotateAnimation(degrees, degrees + 4, bgWidth / 2 + leftMargin, bgHeight / 2);
        rotator.setFillEnabled(true);
        rotator.setFillAfter(true);
        rotator.setDuration(rotator.computeDurationHint());
        rotator.setInterpolator(new LinearInterpolator());
		
        
        // Chains the sweep. Each end advances degrees and starts a new 4° RotateAnimation with
        // this same listener, and each start runs the hit test and refreshes the direction text.
        rotateAnimListener = 
    			new Animation.AnimationListener() {
    			
    				public void onAnimationEnd(Animation animate){
    					// Example: 356 < 359 gives 360, and the next end resets 360 to 0.
    					if (degrees < 359) degrees+= 4;
    					else degrees = 0;
    					Animation animate1 = new RotateAnimation(degrees, degrees + 4, bgWidth / 2 + leftMargin, bgHeight / 2);
    					animate1.setAnimationListener(rotateAnimListener);
    					radarBg.startAnimation(animate1);
    				}
    		        
    				public void onAnimationRepeat(Animation animate){
    		        	
    		        }

					public void onAnimationStart(Animation animate) {
						// Converts the sweep angle, measured clockwise from the top, to a maths
						// angle from the positive x axis. Example: degrees 40 → 50°, whose tangent
						// is about 1.19.
						radarAngle = 90 - degrees;
						int offsetX = 0;
	        			int offsetY = 0;
	        			switch (quadrantLocation) {
	        			case 1:
	        				
	        				radarSlope = Math.tan(radarAngle * Math.PI / 180);
	        				// Slope from the radar centre to the icon, with y flipped so up is
	        				// positive. screenWidth/2 serves as the centre because leftMargin
	        				// centres the radar. These are float divisions, so a zero run gives an
	        				// infinite slope and atan turns it into 90°.
	        				carSlope = ((bgHeight / 2) - (carCoordinates.y) - carHeight - offsetY) / ((carCoordinates.x - screenWidth / 2) - offsetX);
	        				acuteCarAngle = Math.abs(Math.toDegrees(Math.atan(carSlope)));
	        				acuteRadarAngle = Math.abs(Math.toDegrees(Math.atan(radarSlope)));
	        				// Both slopes are reduced to acute angles from the horizontal, so the
	        				// degrees range decides the quadrant. A hit needs the two angles
	        				// within 2°. Example: degrees 40 gives 50°, so an icon 49° above the
	        				// horizontal in quadrant 1 fades in.
	        				if ((Math.abs(acuteCarAngle - acuteRadarAngle)) < 2) {
	        					if ((degrees >=0) && (degrees <= 90)) {
	        						alphaAnimThread = new AlphaAnimationThread();
	        						alphaAnimThread.run();
	        						if (soundIsOn) {
	        							SoundThread sound = new SoundThread();
	        							sound.start();
	        						}
	        					}
	        				}
	        				break;
	        				
	        			case 2: 
	        				radarSlope = -1 * (Math.tan(radarAngle * Math.PI / 180));
	        				carSlope = (((bgHeight / 2.0) - (carCoordinates.y) - offsetY) / ((-1 * (screenWidth / 2 - (carCoordinates.x)) - offsetX)));
	        				acuteCarAngle = Math.abs(Math.toDegrees(Math.atan(carSlope)));
	        				acuteRadarAngle = Math.abs(Math.toDegrees(Math.atan(radarSlope)));
	        				if ((Math.abs(acuteCarAngle - acuteRadarAngle)) < 2) {
	        					// Quadrant 2 is swept last in each turn, up to 360, a value
	        					// degrees reaches once before wrapping.
	        					if ((degrees >=270) && (degrees <= 360)) {
	        						alphaAnimThread = new AlphaAnimationThread();
	        						alphaAnimThread.run();
	        						if (soundIsOn) {
	        							SoundThread sound = new SoundThread();
	        							sound.start();
	        						}
	        					}
	        				}
	        				break;
	        				
	        			case 3:
	        				radarSlope = Math.tan(radarAngle * Math.PI / 180);
	        				carSlope = ((-1 * ((carCoordinates.y) - (bgHeight / 2) - carHeight)) - offsetY) / ((-1 * ((screenWidth / 2) - (carCoordinates.x) - carWidth)) - offsetX);
	        				acuteCarAngle = Math.abs(Math.toDegrees(Math.atan(carSlope)));
	        				acuteRadarAngle = Math.abs(Math.toDegrees(Math.atan(radarSlope)));
	        				if ((Math.abs(acuteCarAngle - acuteRadarAngle)) < 2) {
	        					if ((degrees >=180) && (degrees < 270)) {
	        						alphaAnimThread = new AlphaAnimationThread();
	        						alphaAnimThread.run();
	        						if (soundIsOn) {
	        							SoundThread sound = new SoundThread();
	        							sound.start();
	        						}
	        					}
	        				}
	        				break;
	        			
	        				
	        			case 4:
	        				radarSlope = -1 * (Math.tan(radarAngle * Math.PI / 180));
	        				carSlope = ((-1 * ((carCoordinates.y) - (bgHeight / 2) + carHeight)) - offsetY) / (((carCoordinates.x) - (screenWidth/2)) + carWidth);
	        				acuteCarAngle = Math.abs(Math.toDegrees(Math.atan(carSlope)));
	        				acuteRadarAngle = Math.abs(Math.toDegrees(Math.atan(radarSlope)));
	        				if ((Math.abs(acuteCarAngle - acuteRadarAngle)) < 2) {
	        					if ((degrees >=90) && (degrees < 180)) {
	        						alphaAnimThread = new AlphaAnimationThread();
	        						alphaAnimThread.run();
	        						if (soundIsOn) {
	        							SoundThread sound = new SoundThread();
	        							sound.start();
	        						}
	        					}
	        				}
	        				break;
	        			
	        			}
						int reportableQuadrant;
						// Turns the quadrant into a code for reportDirections. Steep above the
						// centre in quadrant 1 (over 60°) gives Straight Ahead, and steep below in
						// quadrant 3 gives Turn around. Near-horizontal in quadrant 2 or 4 (under
						// 40°) gives Turn left or Turn right. Example: quadrant 3 at 72° → -180 →
						// Turn around.
						if ((quadrantLocation == 1) && (Math.round(acuteCarAngle) > 60)) reportableQuadrant = -1;
						else if ((quadrantLocation == 2) && (Math.round(acuteCarAngle) < 40)) reportableQuadrant = -270;
						else if ((quadrantLocation == 3) && (Math.round(acuteCarAngle) > 60)) reportableQuadrant = -180;
						else if ((quadrantLocation == 4) && (Math.round(acuteCarAngle) < 40)) reportableQuadrant = -90;
						else reportableQuadrant = quadrantLocation;
						// Before the first location, -999 reaches reportDirections, which returns
						// null.
						tv.setText(reportDirections(reportableQuadrant));
	        			
					}
    			};
    	
    			
    			
	    rotator.setAnimationListener(rotateAnimListener);
		    locCallBack = new LocationCallBack();
			// Get values for location and state updates
        locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locCallBack);
        myGpsStatusListener bigEars = new myGpsStatusListener();
        // The host hands first fixes only to a GnssStatus.Callback, which passes them on here.
        gnssCallBack = new GnssStatus.Callback() {
        	public void onFirstFix(int ttffMillis) {
        		bigEars.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        	}
        };
        locManager.registerGnssStatusCallback(gnssCallBack, null);
	}

    
    /*
     * Rotation is started by the GPS status listener once a fix is obtained
     */
	public void onWindowFocusChanged(boolean hasFocus) {
	}
    
	
	
    /*
     * Remove listener when activity is paused
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
	public void onPause() {
        super.onPause();
        // Stops location and GNSS callbacks while paused. firstFixObtained is reset, so after
        // onResume builds a new rotator the sweep waits for a fresh first fix.
        locManager.removeUpdates(locCallBack);
        locManager.unregisterGnssStatusCallback(gnssCallBack);
        firstFixObtained = false;
	    radarBg.clearAnimation();
	    exit = true;
    }
    
    
    /*
     * Remove locationlistener when the activity is stopped
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	locManager.removeUpdates(locCallBack);
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// After release this player must not be started again.
    	mediaPlayer.release();
    }
	

    /* 
     * Modified LocationListener class (inner class)
     */
    public class LocationCallBack implements LocationListener {
    	
    	
    	/*
    	 * What actions to take whenever a location update occurs
    	 * (non-Javadoc)
    	 * @see android.location.LocationListener#onLocationChanged(android.location.Location)
    	 */
    	public void onLocationChanged(Location location) {
    		
    		// The provider name is only a label; this Location carries the target coordinates for
    		// bearingTo.
    		Location target = new Location("bulya");
    		
    		target.setLatitude(carLat);
    		target.setLongitude(carLng);
    		
    		currentLat = location.getLatitude();
			currentLng = location.getLongitude();
			// bearingTo gives degrees east of true north in -180..180. getBearing gives the travel
			// direction in 0..360, or 0 when the fix has no bearing, and the radar then treats
			// north as ahead.
			bearingTo = location.bearingTo(target);
			actualHeading = location.getBearing();
			
    		Location.distanceBetween(location.getLatitude(), location.getLongitude(), target.getLatitude(), target.getLongitude(), results);
    		distanceToTarget = reportableDistanceToTarget = haversine(currentLat, currentLng, carLat, carLng);
    		String stringDistanceToTarget;
    		// Metric mode rounds distanceToTarget to whole metres and shows km to three decimals,
    		// e.g. 1234.6 m → 1.235 km. Miles use round(1000·m/1609.344)/1000, e.g. 2414 m → 1.5
    		// mi.
    		if (distancePref.equals("meters")) {
    			distanceToTarget = Math.round(distanceToTarget);
    			stringDistanceToTarget = String.valueOf(Math.round((1000 * (reportableDistanceToTarget)) / 1000) / 1000d) + " km";
    		}
    		else stringDistanceToTarget = String.valueOf(Math.round((1000 * haversine(currentLat, currentLng, carLat, carLng))/1609.344)/ 1000d) + " mi";
    		txtDistance.setText(stringDistanceToTarget);
    		// The scale is fixed on the first fix: the starting distance (at least 70 m) maps to
    		// half the radar width. Example: bgWidth 400 px, first distance 500 m →
    		// pixelsPerMeter = 200 / 500 = 0.4 px per metre.
    		if (!maxDistanceHasBeenCalculated) {
    			maxDistance = (int) distanceToTarget;
    			// A start closer than 70 m still uses a 70 m scale.
    			if (distanceToTarget <= 70) maxDistance = 70;
    			maxDistanceHasBeenCalculated = true;
    			pixelsPerMeter = (bgWidth / 2) / maxDistance;
    		}
    		
    		// Clamps to the radar edge. Example: maxDistance 500 and pixelsPerMeter 0.4, and the
    		// user is now 800 m away → 200 px.
    		pixelDistance = pixelsPerMeter * Math.min(distanceToTarget, maxDistance);
    		// Within 70 m a fixed 70 m-to-edge scale replaces pixelsPerMeter. Example: 35 m on a
    		// 400 px radar → 100 px from centre.
    		if (distanceToTarget <= 70) pixelDistance = (distanceToTarget / 70) * bgWidth / 2;
    		
    			
    		// Removing and re-adding the view makes the layout apply the new margins in carLayout.
    		layout.removeView(car);
    		carCoordinates = calculateTargetPoint(actualHeading, bearingTo, pixelDistance);
    		carLayout.topMargin = carCoordinates.y;
    		carLayout.leftMargin = carCoordinates.x;
    		layout.addView(car);
    		// The icon shows only while the fade from a sweep hit draws it.
    		car.setVisibility(View.INVISIBLE);
    		
    		// This compares distanceToTarget (rounded in metric mode), while the text uses the
    		// unrounded reportableDistanceToTarget. Example: 30.48 m → 100 ft.
    		if (distanceToTarget < 100) {
    			txtDistance.setTextColor(0xfffffc06);
    			txtDistance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 65);
    			// Metres to feet, e.g. 30 m × 3.28084 → 98 ft.
    			if (!distancePref.equals("meters")) txtDistance.setText(String.valueOf((Math.round(reportableDistanceToTarget * 3.28084))) + " ft");
    			else txtDistance.setText(String.valueOf((Math.round(reportableDistanceToTarget))) + " m");
    			
    		}
    		else {
    			txtDistance.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
    			txtDistance.setTextColor(0xffffffff);
    		}
    	}
    	
    	
    	/**
    	 * Maps a relative bearing and a pixel distance to the icon's top-left position and records
    	 * quadrantLocation. difference is the heading minus the target bearing, with negative
    	 * bearings moved into 0..360, so it lies strictly between -360 and 360. Negative means the
    	 * target is clockwise from the heading, positive counter-clockwise. Example: heading 0,
    	 * bearing 45, 100 px → difference -45, quadrant 1, about 71 px right of and above the
    	 * centre. It changes and returns the myPoint field.
    	 */
    	public Point calculateTargetPoint(double currentBearing, double bearingToTake, double pixelDistance) {
    		double difference = currentBearing - ((bearingToTake < 0) ? (360  + bearingToTake) : bearingToTake);
    		double differenceAbs = -1 * difference;
    		     if (difference <= 0) {
    		    
    		    	if (difference > -90) {
    		    		myPoint.x = (int) ((bgWidth / 2 - carWidth / 2) + ((Math.sin(Math.PI/180 * differenceAbs)) * pixelDistance));
    		    		myPoint.y = (int) ((bgHeight / 2) - (Math.cos(Math.PI/180 * differenceAbs) * pixelDistance));
    		    		quadrantLocation = 1;
    		    	}
    		    	else if ((difference > -180) && (difference <= -90)) {
    		    		// The lower quadrants also subtract carHeight from the centre height for
    		    		// y.
    		    		myPoint.x = (int) ((bgWidth / 2 - carWidth / 2) + ((Math.sin(Math.PI/180 * (180 + difference))) * pixelDistance));
    		    		myPoint.y = (int) ((Math.cos(Math.PI/180 * (180 + difference))) * pixelDistance + (bgHeight / 2 - carHeight));
    		    		quadrantLocation = 4;
    		    	}
    		    	else if ((difference > -270) && (difference <= -180)) {
    		    		myPoint.x = (int) ((bgWidth / 2 - carWidth / 2) - ((Math.cos(Math.PI/180 * (270 + difference))) * pixelDistance));
    		    		myPoint.y = (int) ((Math.sin(Math.PI/180 * (270 + difference))) * pixelDistance + (bgHeight / 2 - carHeight));
    		    		quadrantLocation = 3;
    		    	}
    		    	else if ((difference >= -360) && (difference <= -270)) {
    		    		myPoint.x = (int) ((bgWidth / 2 - carWidth / 2) - ((Math.sin(Math.PI/180 * (360 + difference))) * pixelDistance));
    		    		myPoint.y = (int) (bgHeight / 2 - ((Math.cos(Math.PI/180 * (360 + difference))) * pixelDistance));
    		    		quadrantLocation = 2;
    		    	}
    		    	
    		     }
    		     else if (difference > 0) {
    		    	 
    		    	 // A positive difference puts the target counter-clockwise. Example:
    		    	 // difference 30 → 60° from the horizontal, so the icon moves left by cos
    		    	 // 60°·d and up by sin 60°·d.
    		    	 if (difference < 90) {
    		    		 myPoint.x = (int) (bgWidth / 2 - carWidth / 2 - (Math.cos(Math.PI/180 * (90 - difference)) * pixelDistance));
    		    		 myPoint.y = (int) (bgHeight / 2 - (Math.sin(Math.PI/180 * (90 - difference)) * pixelDistance));
    		    		 quadrantLocation = 2;
    		    	 }
    		    	 else if ((difference >= 90) && (difference < 180)) {
    		    		 myPoint.x = (int) (bgWidth / 2 - carWidth / 2 - (Math.sin(Math.PI/180 * (180 - difference)) * pixelDistance));
    		    		 myPoint.y = (int) ((Math.cos(Math.PI/180 * (180 - difference)) * pixelDistance) + (bgHeight / 2 - carHeight));
    		    		 quadrantLocation = 3;
    		    	 }
    		    	 else if ((difference >= 180) && (difference < 270)) {
    		    		 myPoint.x = (int) ((bgWidth / 2 - carWidth / 2) + ((Math.cos(Math.PI/180 * (270 - difference)) * pixelDistance)));
    		    		 myPoint.y = (int) ((Math.sin(Math.PI/180 * (270 - difference)) * pixelDistance) + (bgHeight / 2 - carHeight));
    		    		 quadrantLocation = 4;
    		    	 }
    		    	 else if ((difference >= 270) && (difference <= 360)) {
    		    		 myPoint.x = (int) ((bgWidth / 2 - carWidth / 2) + ((Math.sin(Math.PI/180 * (360 - difference)) * pixelDistance)));
    		    		 myPoint.y = (int) (bgHeight / 2 - ((Math.cos(Math.PI/180 * (360 - difference)) * pixelDistance)));
    		    		 quadrantLocation = 1;
    		    	 }
    		    	 
    		     }
    		     
    		     // Account for left margin
    		     myPoint.x = myPoint.x + leftMargin;
    		     // Within 10 m, y is pinned to half the radar width minus half the icon height,
    		     // while x keeps its bearing-based value.
    		     if (distanceToTarget < 10) {
    		    	 myPoint.y = (int) (bgWidth / 2 - (carHeight / 2));
    		     }
    		     
    		     return myPoint;
    	}
    	
    	
    	/**
    	 * Provider and status changes are ignored; only position updates drive the radar.
    	 */
    	public void onProviderDisabled(String provider) {}

		
    	public void onProviderEnabled(String provider) {
			
		}

		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
    	
    	

    
    }
    

    
    
    
    /*
     * Use the haversine function to get the Great Circle distance between two points.
     * Points should be expressed in decimal degrees.
     * Latitudes south of equator should be negative, and longitudes west of prime meridian should be negative.
     */
    public static double haversine(double lat1, double lon1, double lat2, double lon2) {
    	// Example: a 0.001° latitude step gives c ≈ 1.745e-5 rad, so 6371 × c × 1000 ≈ 111.2 m.
    	int R = 6371; // Approximate mean radius of Earth in km.
    	double dLat =(lat2 - lat1) * Math.PI / 180;
    	double dLon =(lon2 - lon1) * Math.PI / 180;
    	 lat1 = lat1 * Math.PI / 180;
    	 lat2 = lat2 * Math.PI / 180;

    	double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
    	        Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2); 
    	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a)); 
    	double d = R * c * 1000; // Great Circle distance in meters
    	return d;
    }
    
    
    /**
     * Takes height before width. Example: a 100×50 bitmap with newHeight 25 and newWidth 50 scales
     * by 0.5 on both axes.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		
		matrix.postScale(scaleWidth, scaleHeight);
	 
		// DRAW THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

    
    
    
    
    /*
     * Plays the radar sound on a separate thread
     */
    public class SoundThread extends Thread {
    	/**
    	 * Plays the radar clip on a new thread each time a sweep hit occurs.
    	 */
    	public void run() {
    		mediaPlayer.start();
    	}
    }
    
    
    /**
     * Codes 1–4 are raw quadrants and the negative codes are the near-axis cases chosen in the
     * sweep listener. Any other code, such as -999, returns null.
     */
    public String reportDirections(int quadrant) {
    	String report = null;
		switch (quadrant) {
		
		case -270:
			report = "Turn left";
			break;
		
		case -180: 
			report = "Turn around";
			break;
			
		case -90:
			report = "Turn right";
			break;
			
		case -1:
			report = "Straight Ahead";
			break;
		
		case 1:
			report = "Straight and to the right";
			break;
			
		case 2:
			report = "Straight and to the left";
			break;
		
		case 3:
			report = "Turn left";
			break;
		
		case 4:
			report = "Turn right";
			break;
			
		
		}
		return report;
		
    }
    
    
    
    
    /*
     * Fix status listener. Allows Android to accurately and expediently report on when
     * a GPS fix has been obtained.
     */
    public class myGpsStatusListener implements GpsStatus.Listener {
	/**
	 * Only the first-fix event does anything. It starts the sweep unless this rotator has already
	 * begun, and later sweep steps are new animations started by the chain listener.
	 */
	public void onGpsStatusChanged(int event) {
		switch (event) {
		
			case GpsStatus.GPS_EVENT_STARTED:
			break;
			
			case GpsStatus.GPS_EVENT_STOPPED:
			break;
			
			case GpsStatus.GPS_EVENT_FIRST_FIX:
			firstFixObtained = true;
			if (firstFixObtained && !rotator.hasStarted()) {
				
				radarBg.startAnimation(rotator);
            }
			break;
			
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			break;
			
			
		
		}
	
	}
}
    
    
	/**
	 * Fades the icon from full to 30% opacity over 750 ms. At the end the listener clears the
	 * animation and hides the icon again, and reset in onAnimationStart rewinds it on each start.
	 */
	public class AlphaAnimationThread extends Thread {
		
		AlphaAnimationThread() {}
		public void run() {
			
			Animation.AnimationListener alphaAnimListener =
			new Animation.AnimationListener() {
				
				public void onAnimationStart(Animation animate) {
					animate.reset();
				}
		        
				public void onAnimationEnd(Animation animate) {
		        	car.clearAnimation();
		        	animate.cancel();
		        	car.setVisibility(View.INVISIBLE);
		        }
		        
				public void onAnimationRepeat(Animation animate) {}
		     };
			
			alpha = new AlphaAnimation(1, 0.3f);
			alpha.setAnimationListener(alphaAnimListener);
			alpha.setDuration(750);
			car.startAnimation(alpha);
			
		}
	}
}
