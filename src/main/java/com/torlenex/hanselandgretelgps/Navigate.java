/*
 * Drives a navigation screen toward one stored waypoint. onCreate reads the target coordinates
 * from the launching intent and checks a local database for a donation. onStart subscribes
 * LocationCallBack to GPS fixes and starts the ad refresh cycle. Each fix then updates heading,
 * distance, speed, ETA, the rotating pointer and a running total of distance travelled. onResume
 * re-reads preferences, may hand off to Radar, redraws the target and starts MyTimer, whose
 * one-second ticks blink a light; onPause cancels that timer and the alarm, and onStop drops
 * location updates.
 */
package com.torlenex.hanselandgretelgps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Date;

public class Navigate extends Activity
{
	/**
	 * Seconds to wait before retrying after a failed ad load; onAdFailedToLoad multiplies it by
	 * 1000, so 30 becomes a 30000 ms delay.
	 */
	private static final int REFRESH_RATE_IN_SECONDS = 30;

	/**
	 * Target waypoint in degrees, taken from the intent extras and passed on to Radar when this
	 * screen hands off.
	 */
	private double lat;
	private double lng;
	private RotateAnimation rotator;
	private MediaPlayer[] mp;
	private CountDownTimer timer;
	private LocationManager locManager;
	private LocationListener locCallBack;
	/**
	 * Latest GPS fix and bearing, overwritten on every location update and also read by onPause to
	 * close the distance total.
	 */
	private double rawLat;
	private double rawLng;
	private double rawHeading;
	private double totalDistance;
	/**
	 * Counts location callbacks, starting at 1; the modulo checks against it throttle display
	 * refreshes and track sampling, and because the first callback makes it 2, the display first
	 * refreshes on the second fix.
	 */
	private int satelliteSignalCount = 1;
	private Cursor c;
	private SQLiteDatabase donationDb;
	private Date time;
	private String unitPref;
	private ImageView light;
	private Drawable lightOn;
	private Drawable lightOff;

	private int hr;
	private int min;
	private int sec;
	/**
	 * Distance to the target converted to miles or kilometres per unitPref;
	 * distanceToWaypointMiles holds miles to three decimals and feeds the ETA.
	 */
	private double distanceToWaypoint;
	private double distanceToWaypointMiles;
	private double speed;
	private double calculatedHeading;
	/**
	 * Pointer rotation in degrees for the previous and the current fix; their difference picks the
	 * branch in rotateCompass.
	 */
	private double lastRotationAmountFromZero = 0.0;
	private double newRotationAmountFromZero = 0.0;
	/**
	 * Next free slot in mp; each alarm tick fills one slot, and onPause releases the slots below
	 * this index.
	 */
	private int mediaPlayerIndex = 0;
	/**
	 * Set the first time the target comes within alarm range and not cleared in this class, so the
	 * alarm timer starts only once per activity instance.
	 */
	private boolean shortDistanceFlag = false;
	private String navigatePref;
	/**
	 * Static, so the last chosen pointer carries over between instances; onResume overwrites it
	 * from preferences, with default "Arrow B".
	 */
	private static String pointerPref = "Finger";
	private String coordinatePref;
	private double distanceNew;
	/**
	 * 999 lies outside any valid latitude or longitude and marks that no track sample has been
	 * taken yet; distance is only added once both sampled points are real.
	 */
	private double newLat = 999;
	private double newLng = 999;
	private double lastLat = 999;
	private double lastLng = 999;
	/**
	 * Elapsed-time ticker created in onResume and cancelled in onPause, so it runs only while the
	 * screen is in the foreground.
	 */
	private MyTimer timeKeeper;
	protected enum travelMode {crawling, slowWalk, pedestrian, cityVehicle, fast}
	private int soundValue = 0;

	private boolean donationReceived = false;
	private AdView adView;
	private View adImageView;
	private boolean firstAdReceived = false;
	/**
	 * The handler and runnable schedule ad loads; onStop removes pending posts and
	 * onAdFailedToLoad reposts with a delay.
	 */
	private final Handler refreshHandler = new Handler();
	private final Runnable refreshRunnable = new RefreshRunnable();
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.navigate_menu, menu);
        return true;
    }
    
    /**
     * Each branch opens a store page, switches to Radar or opens Preferences; the superclass
     * result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.donate:
				String url="https://play.google.com/store/apps/details?id=com.torlenex.hanselandgretelgps.donation";
	            Intent donateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            startActivity(donateIntent);
	            break;
	        case R.id.go_to_radar:
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// Stores "radar" as the targeting mode before switching, and finish() closes this
				// screen so Radar replaces it.
				prefs.edit().putString("targeting_pref", "radar").commit();
	            Intent radarIntent = new Intent(this, Radar.class);
	            Bundle extras = new Bundle();
	       	 	extras.putDouble("stored_latitude", lat);
	       	 	extras.putDouble("stored_longitude", lng);
	       	 	radarIntent.putExtras(extras);
	            startActivity(radarIntent);
	            finish();
	            break;
	        case R.id.show_prefs_from_navigate:
				Intent intent = new Intent(this, Preferences.class);
				// Request code 2; on return onResume re-reads the preferences, so unit, coordinate
				// and pointer changes take effect here.
				startActivityForResult(intent, 2);
	            break;
	        case R.id.upgrade_from_navigate:
				String url2="https://play.google.com/store/apps/details?id=com.torlenex.android.polarisnavigation";
	            Intent polarisIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
	            startActivity(polarisIntent);
	            break;
	        default:
	            break;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.mp = new MediaPlayer[6];
		setContentView(R.layout.navigate);

		// Any row in DONATIONTABLE counts as a donation; with rows present the placeholder ad
		// image is hidden and no AdView is created.
		donationDb = 
				this.openOrCreateDatabase("donationDb", MODE_PRIVATE, null);
		donationDb.execSQL("CREATE TABLE IF NOT EXISTS DONATIONTABLE (Donation Integer);");
		c = donationDb.rawQuery(
				"SELECT * FROM DONATIONTABLE",  null);
		if (c.getCount() > 0)
		{
			donationReceived = true;
		}

		adImageView = findViewById(R.id.ad_image_nav);
		if(adImageView != null) {       		
			if (donationReceived == true) {
				adImageView.setClickable(false);
				adImageView.setVisibility(View.GONE);  				
			}
		}

		// Expects the launching intent to carry extras; a missing coordinate key reads as 0.0. The
		// unit and coordinate options read here are replaced from preferences in onResume.
		Bundle extras = getIntent().getExtras();
		lat = extras.getDouble("stored_latitude");
		lng = extras.getDouble("stored_longitude");
		unitPref = extras.getString("distance_option");
		coordinatePref = extras.getString("coordinate_option");
		
		light = findViewById(R.id.record_off2);
		lightOn = getApplicationContext().getResources().
				getDrawable(R.drawable.record_on);
		lightOff = getApplicationContext().getResources().
				getDrawable(R.drawable.record_off);
		
		// Builds the banner only for non-donors and adds it to the ad layout; the placeholder
		// image opens a store page until an ad loads.
		if (donationReceived == false)
		{
			adView = new AdView(this);

			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

			RelativeLayout layout = findViewById(R.id.ad_layout_nav);

			layout.addView(adView);
			
			 adImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, 
							Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
					startActivity(intent);       			
				}
			});
			 
			 adView.setAdListener(new MyAdListener());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
   	 	this.locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Posts an ad load only until the first ad has arrived; after that firstAdReceived stops
		// onStart from requesting more.
		if (!firstAdReceived && !donationReceived) {
			refreshHandler.post(refreshRunnable);
		}
		
		locCallBack = new LocationCallBack();
		// Zero minimum time and distance means every GPS fix reaches onLocationChanged.
		this.locManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, locCallBack);
		
		// Raw sound resource that the arrival alarm plays on each tick.
		soundValue = R.raw.ding;
		  
	} /* onStart() */


		/**
		 * Handles each GPS fix on the main thread, updating text views and the pointer and
		 * sampling the track; the provider status callbacks are left empty.
		 */
		public class LocationCallBack implements LocationListener
		{
			
			@Override
			public void onLocationChanged(Location location)
			{
				satelliteSignalCount++;
				
				rawLat = location.getLatitude();
				rawLng = location.getLongitude();
				double rawSpeed = location.getSpeed();
				// Converts metres per second to the display unit at one decimal: 10 m/s gives
				// 360000*10/160934.4 ≈ 22.369, times 10 is 223.69, rounded to 224, so 22.4 mi/hr;
				// in metric, 3.6*10*10 = 360, so 36.0 km/hr.
				if (unitPref.equals("feet")) {
					speed = (360000 * rawSpeed) / 160934.4;
					speed = speed * 10.0;
					speed = Math.round(speed);
					speed = speed / 10.0;
				} else {
					speed = Math.round((3.6 * rawSpeed * 10)) / 10.0;
				}
				String speedString = speed + "";

				
				rawHeading = location.getBearing();
				// Rounds the bearing to whole degrees and folds 360 to 0, keeping the shown
				// heading in 0–359.
				int heading = (int) Math.round(rawHeading);
				if (heading == 360) heading = 0;
				// Heading, distance and ETA refresh only when the count is a multiple of 3; speed,
				// pointer and track sampling below run on every fix.
				if (satelliteSignalCount % 3 == 0) {
				
					String headingString = heading + "";
					TextView txt = findViewById(R.id.current_heading_value);
					txt.setText(headingString + "\u00B0");
					// Haversine output is treated as metres: it is divided by 1609.344 for miles
					// and by 1000 for kilometres.
					distanceToWaypoint = NavigationTools.Haversine(rawLat, rawLng, lat, lng);
					distanceToWaypointMiles = Math.round(1000 * distanceToWaypoint / 1609.344) / 1000.0;
	
					if (unitPref.equals("feet")) {
						
						// The 10000 factors cancel, leaving metres over 1609.344, so 804.672 m
						// becomes 0.5 mi. Below 0.1 mi the text turns yellow and switches to feet,
						// so 0.05 mi shows as 264 ft.
						distanceToWaypoint = (10000 * distanceToWaypoint / 1609.344) / 10000;
						distanceToWaypoint = Math.round(1000 * distanceToWaypoint) / 1000.0;
						if (distanceToWaypoint >= 0.1)
						{
							txt = findViewById(R.id.waypoint_distance_value);
							txt.setTextColor(0xFFFFFFFF);
							txt.setText(distanceToWaypoint + " mi");
						} else {
							txt = findViewById(R.id.waypoint_distance_value);
							txt.setTextColor(0xFFFFFC06);
							txt.setText(Math.round((5280 * distanceToWaypoint)) + " ft");
						}
	
						// Under 0.04 mi, about 211 ft, the arrival alarm starts.
						if (distanceToWaypoint < 0.04) {
	
							if (!shortDistanceFlag) 
							{
								// Ticks about every 5 s for 30 s. Each tick fills the next of the
								// six slots in mp and releases the player started on the previous
								// tick.
								timer = new CountDownTimer(30000, 5000) {
	
									@Override
									public void onTick(long millisUntilFinished) {
										mp[mediaPlayerIndex] = MediaPlayer.create(
												getApplicationContext(), soundValue);
										mp[mediaPlayerIndex].start();
										if (mediaPlayerIndex >= 1)
										{
											mp[mediaPlayerIndex - 1].release();
										}
										mediaPlayerIndex++;
									}
	
									@Override
									public void onFinish() {
										mp[mediaPlayerIndex - 1].release();
									}
								}.start();
							}
							if (!shortDistanceFlag) shortDistanceFlag = true;
						}
	
					} else {
						// Metres to kilometres at three decimals; below 0.161 km the text turns
						// yellow and shows whole metres, e.g. 0.12 km as 120 m, and under 0.064 km
						// the alarm starts.
						distanceToWaypoint = distanceToWaypoint / 1000.0;
						distanceToWaypoint = Math.round(1000 * distanceToWaypoint) / 1000.0;
	
						if (distanceToWaypoint >= 0.161)
						{
							txt = findViewById(R.id.waypoint_distance_value);
							txt.setTextColor(0xFFFFFFFF);
							txt.setText(distanceToWaypoint + " km");
						} else {
							txt = findViewById(R.id.waypoint_distance_value);
							txt.setTextColor(0xFFFFFC06);
							txt.setText(Math.round((1000 * distanceToWaypoint)) + " m");
						}
	
						if (distanceToWaypoint < 0.064) {
	
							if (!shortDistanceFlag) 
							{
								timer = new CountDownTimer(30000, 5000) {
	
									@Override
									public void onTick(long millisUntilFinished) {
										mp[mediaPlayerIndex] = MediaPlayer.create(
												getApplicationContext(), soundValue);
										mp[mediaPlayerIndex].start();
										if (mediaPlayerIndex >= 1)
										{
											mp[mediaPlayerIndex - 1].release();
										}
										mediaPlayerIndex++;
									}
	
									@Override
									public void onFinish() {
										mp[mediaPlayerIndex - 1].release();
									}
								}.start();
							}
							if (!shortDistanceFlag) shortDistanceFlag = true;
						}
	
	
					}
					time = new Date();
					long msSince1970 = time.getTime();
					// The ETA works in miles and miles per hour whatever unitPref says: 2 mi at 30
					// mph gives 2/30 h, and times 3600000 that is 240000 ms, so arrival is 4
					// minutes from now.
					double speedForEta = ((location.getSpeed()) * 360000F / 160934.4);
					double eta = (distanceToWaypointMiles / speedForEta);
					eta = eta * 60.0 * 60.0 * 1000.0;
					long msFromNowToArrival = (long) eta;
					Date finalEta = new Date(msSince1970 + msFromNowToArrival);
					long hours = finalEta.getHours();
					long minute = finalEta.getMinutes();
					String stringMins = minute + "";
					if (minute < 10) stringMins = "0" + minute;
					String period = "AM";
					// getHours() is 0–23. Hours from 12 are PM, and those above 12 are shown minus
					// 12, so 15 becomes 3 PM. Hour 0 is shown as 12 AM.
					if (hours >= 12) {
						period = "PM";
					}
					if (hours > 12) {
						hours = hours - 12;
					}
					if (hours == 0) hours = 12;
	
					txt = findViewById(R.id.eta_value);
					// At zero speed there is no usable ETA, so the waiting string is shown instead
					// of a time.
					if (speedForEta > 0)
					{    
						txt.setText(hours + ":" + stringMins + " " + period);
					} else {
						String waiting = getApplicationContext().getResources().getString(R.string.waiting);
						txt.setText(waiting);
					}
					
				}
				
				TextView txt = findViewById(R.id.current_speed1_value);
				String spdUnits;
				if (unitPref.equals("feet")) {
					spdUnits = " mi/hr";
				} else {
					spdUnits = " km/hr";
				}
				txt.setText(speedString + spdUnits);

				// Bearing from the current fix to the target; the pointer turns by its difference
				// from the travel heading.
				calculatedHeading = NavigationTools.getHeading(rawLat, rawLng, lat, lng);

				

				/*
				 * The following cases deal with the compass rotation.    
				 */ 
				boolean calculatedHeadingGreaterThanHeading = calculatedHeading - heading >= 0.0;
				// Both branches give the negated difference modulo 360: target bearing 90 with
				// heading 30 gives -60, and bearing 30 with heading 90 gives 60.
				double rotationAmountFromZero = 0.0;
				switch (calculatedHeadingGreaterThanHeading == true ? 1 : 0)
				{
				case 0:    				
					rotationAmountFromZero = Math.abs((calculatedHeading - heading)%360);
					break;
				case 1:    				
					rotationAmountFromZero = -1.0 * Math.abs((calculatedHeading - heading)%360);
					break;
				}

				// Moves the previous rotation aside before storing the new one; rotateCompass
				// animates between them, truncated to whole degrees.
				lastRotationAmountFromZero = newRotationAmountFromZero;
				newRotationAmountFromZero = rotationAmountFromZero;
				int deltaH = (int)newRotationAmountFromZero - (int)lastRotationAmountFromZero;
				rotateCompass(deltaH, (int)lastRotationAmountFromZero, (int)newRotationAmountFromZero);


				
				// Travel mode follows speed in the display unit (mi/hr or km/hr): under 15 is
				// pedestrian, 15 up to 45 is cityVehicle, and 45 or more is fast.
				travelMode travel = travelMode.pedestrian;
				
				if (speed >= 15.0 && speed < 45.0)
				{
					travel = travelMode.cityVehicle;
				}
				
				if (speed >= 45.0)
				{
					travel = travelMode.fast;
				}
				
				// Faster travel samples the track more often
				switch (travel)
				{
				// Each case samples the track on every Nth fix (25, 18, 12, 5 or 2): the previous
				// sample moves to lastLat/lastLng, the current fix becomes the new sample, and the
				// leg between them is added to totalDistance.
				case crawling:
					if (satelliteSignalCount % 25 == 0)
					{
						lastLat = newLat;
						newLat = rawLat;
						lastLng = newLng;
						newLng = rawLng;
						// The first sample only seeds the pair, since lastLat is still 999 and no
						// leg exists yet.
						if (lastLat != 999.0 && lastLng != 999.0)
						{
							distanceNew = NavigationTools.Haversine(lastLat, lastLng, newLat, newLng);
							totalDistance += distanceNew;
						}
					}
					break;
				case slowWalk:
					if (satelliteSignalCount % 18 == 0)
					{
						lastLat = newLat;
						newLat = rawLat;
						lastLng = newLng;
						newLng = rawLng;
						if (lastLat != 999.0 && lastLng != 999.0)
						{
							distanceNew = NavigationTools.Haversine(lastLat, lastLng, newLat, newLng);
							totalDistance += distanceNew;
						}
					}
					break;
				case pedestrian:
					if (satelliteSignalCount % 12 == 0)
					{
						lastLat = newLat;
						newLat = rawLat;
						lastLng = newLng;
						newLng = rawLng;
						if (lastLat != 999.0 && lastLng != 999.0)
						{
							distanceNew = NavigationTools.Haversine(lastLat, lastLng, newLat, newLng);
							totalDistance += distanceNew;
						}
					}
					break;
				case cityVehicle:
					if (satelliteSignalCount % 5 == 0)
					{
						lastLat = newLat;
						newLat = rawLat;
						lastLng = newLng;
						newLng = rawLng;
						if (lastLat != 999.0 && lastLng != 999.0)
						{
							distanceNew = NavigationTools.Haversine(lastLat, lastLng, newLat, newLng);
							totalDistance += distanceNew;
						}
					}
					break;
				case fast:
					if (satelliteSignalCount % 2 == 0)
					{
						lastLat = newLat;
						newLat = rawLat;
						lastLng = newLng;
						newLng = rawLng;
						if (lastLat != 999.0 && lastLng != 999.0)
						{
							distanceNew = NavigationTools.Haversine(lastLat, lastLng, newLat, newLng);
							totalDistance += distanceNew;
						}
					}
					break;
				}

			} /* onLocationChanged(Location location) */

			@Override
			public void onProviderDisabled(String provider) {
			    
			} /* onProviderDisabled(String provider) */

			@Override
			public void onProviderEnabled(String provider) {
			    
			} /* onProviderEnabled(String provider) */

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			    
			} /* onStatusChanged(String provider, int status, Bundle extras) */

		} /* LocationCallBack implements LocationListener */
	
		@Override
		protected void onPause()
		{
		    super.onPause();

			if (this.adView != null && donationReceived == false) {
				this.adView.pause();       		
			}

			// Adds the leg from the last sampled point to the latest raw fix, so movement since
			// the last sample is counted. That fix then becomes the last sampled point.
			if (newLat != 999.0 && newLng != 999.0)
			{
				distanceNew = NavigationTools.Haversine(newLat, newLng, rawLat, rawLng);
				totalDistance += distanceNew;
				newLat = rawLat;
				newLng = rawLng;
			}

		    // Releases only the players created so far, slots 0 to mediaPlayerIndex-1, and cancels
		    // the alarm timer, which exists once any tick has run.
		    if (mediaPlayerIndex > 0)
		    {
		    	for (int iii = 0; iii < mediaPlayerIndex; iii++)
		   			{
		    			mp[iii].release();
		   			}
		    	timer.cancel();
		    }
		    // timeKeeper is created in onResume, which precedes onPause in the activity lifecycle.
		    timeKeeper.cancel();

		 
		} /* onPause() */
		
		@Override
		protected void onStop() {
			super.onStop();
			// Stops pending ad refreshes and location updates; onStart asks for both again.
			this.refreshHandler.removeCallbacks(this.refreshRunnable);
			locManager.removeUpdates(locCallBack);
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// Only non-donors get a banner in onCreate, so this is null for donors.
			if (this.adView != null) {
				this.adView.destroy();       		
			}
		}

		/**
		 * Re-reads preferences each time the screen returns to the foreground, so values saved in
		 * Preferences override the intent extras read in onCreate.
		 */
		@Override
		protected void onResume() {
		    super.onResume();
       	    
       			if (this.adView != null && donationReceived == false) {
       				this.adView.resume();       		
       			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			coordinatePref = prefs.getString("coordinate_pref", "degrees");
			unitPref = prefs.getString("distance_pref", "feet");
			navigatePref = prefs.getString("targeting_pref", "radar");
			
			// The targeting preference defaults to "radar", so unless it holds another value this
			// screen starts Radar with the target and finishes itself.
			if (navigatePref.equals("radar"))
			{
				Intent intent = new Intent(this, Radar.class);
				Bundle extras = new Bundle();
				extras.putDouble("stored_latitude", lat);
				extras.putDouble("stored_longitude", lng);
				intent.putExtras(extras);
				startActivity(intent);
				finish();
			}
			pointerPref = prefs.getString("pointer_pref", "Arrow B");
			
		    TextView txt = findViewById(R.id.target_waypoint); 
		    String find = getApplicationContext().getResources().getString(R.string.find);
		    String aLat = getApplicationContext().getResources().getString(R.string.aLat);
		    String aLng = getApplicationContext().getResources().getString(R.string.aLng);		    
			if (coordinatePref.equals("degrees")) {
				// Rounds to six decimals, so 12.3456789 shows as 12.345679.
				String targetInDegrees = find + aLat + ":"  + ((double)Math.round(lat*1000000)/1000000)+ "," + aLng + ":" + ((double)Math.round(lng*1000000)/1000000);
				txt.setText(targetInDegrees);
			} else if (lat != -999) {
				// Location.convert with FORMAT_SECONDS (2) yields degrees:minutes:seconds text.
				String targetInDegMinSec =  Location.convert(lat , 2) + ", " + aLng + ":" + Location.convert(lng, 2);
				
				txt.setText(targetInDegMinSec);
			}

		    // Only these three names change the image; any other value keeps the pointer set in
		    // the layout.
		    if (pointerPref.equals("Finger")) {
		    	ImageView pointer = findViewById(R.id.finger);
		    	Drawable drawablePointer = getResources().getDrawable(R.drawable.finger);
		    	pointer.setImageDrawable(drawablePointer);
		    } else if (pointerPref.equals("Arrow A")) {
		    	ImageView pointer = findViewById(R.id.finger);
		    	Drawable drawablePointer = getResources().getDrawable(R.drawable.arrow_red);
		    	pointer.setImageDrawable(drawablePointer);
		    }else if (pointerPref.equals("Arrow B")) {
		    	ImageView pointer = findViewById(R.id.finger);
		    	Drawable drawablePointer = getResources().getDrawable(R.drawable.arrow_white);
		    	pointer.setImageDrawable(drawablePointer);
		    }
		    
		    // Restart timer
			timeKeeper = new MyTimer(999999999, 1000);
			// 999999999 ms is roughly 11.6 days of one-second ticks; only the ticks are used.
			timeKeeper.start();
		   
	}

	/**
	 * Counts elapsed time in hr, min and sec, one tick per second, and toggles the light on each
	 * tick; onFinish does nothing.
	 */
	public class MyTimer extends CountDownTimer {
	    
	    public boolean clockIsRunning = true;
	        
	    public MyTimer(long millisInFuture, long countDownInterval) {
	        super(millisInFuture, countDownInterval);
	    }
	 
	    @Override
	    public void onTick(long millisUntilFinished) {
	        
	    	// Rolls seconds into minutes and minutes into hours, so the tick after 0:59:59 gives
	    	// 1:00:00.
	    	if (sec < 59) {
				sec++;
			} else {
				sec = 0;
				min++;
			}
			if (min == 60) {
				min = 0;
				hr++;
			}
			
			//turn 'lights' on or off
			controlLight();

	    }
	 
	    @Override
	    public void onFinish() {
	    	
	    }
	}

	/**
	 * Animates the pointer about its centre over 800 ms from the prior rotation to the current
	 * one, and fill-after keeps the end angle once the animation stops.
	 */
	public void rotateCompass(int deltaH, int priorHeading, int currentHeading)
    {
    	ImageView pointer = findViewById(R.id.finger);
    	long animationDuration = 800;
    	
		rotator = new RotateAnimation(
				0, 8000, 
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		
		// A jump of more than 180 degrees gets its own angles; current minus prior exceeds 180
		// here, so the modulus divisor is never zero: prior 10 and current 200 give 360 % 190 =
		// 170 and animate from -10 to 160.
		if (deltaH > 180) {
			rotator = new RotateAnimation(
					(-1*priorHeading),
					(360%(currentHeading - priorHeading)) - priorHeading,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotator.setDuration(animationDuration);
			rotator.setFillEnabled(true);
			rotator.setFillAfter(true);
			pointer.startAnimation(rotator);       				
		} else if (deltaH < -180) {
			// For a drop of more than 180 the start is 360 minus prior: prior 350 and current 10
			// animate from 10 to -10.
			rotator = new RotateAnimation(
					360 - priorHeading,
					-1*currentHeading,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotator.setDuration(animationDuration);
			rotator.setFillEnabled(true);
			rotator.setFillAfter(true);
			pointer.startAnimation(rotator);        				
		} else {
			// Otherwise the pointer turns directly, so prior -60 and current -30 animate from 60
			// to 30.
			rotator = new RotateAnimation(
					-1*priorHeading,
					-1*currentHeading,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			rotator.setDuration(animationDuration);
			rotator.setFillEnabled(true);
			rotator.setFillAfter(true);
			pointer.startAnimation(rotator);       				
		}
    }
	
	/**
	 * Even seconds show the on image and odd seconds the off image, so the light blinks with a
	 * two-second period.
	 */
	public void controlLight() {

		if (sec %2 == 0) {
			light.setImageDrawable(lightOn);
		} else {
			light.setImageDrawable(lightOff);
		}			

	}
	
	/**
	 * Shows the banner once an ad loads; on failure it shows the placeholder and schedules a
	 * retry.
	 */
	public class MyAdListener extends AdListener {
		
        @Override
        public void onAdLoaded() {
        	// Marks success so onStart no longer posts the refresh runnable on later starts.
        	firstAdReceived = true;        	
    		adImageView.setVisibility(View.GONE);
    		adView.setVisibility(View.VISIBLE);
        }
         
        @Override
        public void onAdFailedToLoad(int errorCode) {
        	adView.setVisibility(View.GONE);
      		adImageView.setVisibility(View.VISIBLE);
        	// A network error leaves the placeholder with no click action; other errors make it
        	// open a store page.
        	if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
                adImageView.setOnClickListener(null);
        	} else {
                adImageView.setOnClickListener(new View.OnClickListener() {

        			@Override
        			public void onClick(View v) {
        				Intent intent = new Intent(Intent.ACTION_VIEW, 
        						Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.gpswaypointsnavigator"));
        				startActivity(intent);
        			}
                 });
            }
        	
        	// Removing before reposting keeps at most one pending retry in the queue.
        	refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.postDelayed(refreshRunnable, 1000 * REFRESH_RATE_IN_SECONDS);
        }

       @Override
        public void onAdOpened() {
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdLeftApplication() {
        }
    }
	
	/**
	 * Requests a fresh ad while a banner exists and no donation is recorded, and does nothing
	 * otherwise.
	 */
	private class RefreshRunnable implements Runnable {
		@Override
		public void run() {
        if(adView != null && donationReceived == false) {
       			adView.loadAd(new AdRequest.Builder().build());
       		} 
		}
	}


}
