/*
 * Keeps the latest GPS fix while the screen is in the foreground, and the store button copies its
 * latitude and longitude into the default shared preferences, where they outlast the activity. The
 * find button reads them back and starts Radar or Navigate, chosen by targeting_pref. It passes
 * the spot as double extras, along with the distance and coordinate unit choices. Updates are
 * requested in onResume and removed in onPause, so new fixes arrive only between the two.
 */
package com.torlenex.hanselandgretelgps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

/**
 * The launcher: stores the spot of the latest GPS fix, and opens the finder screen that
 * targeting_pref names on the stored spot.
 */
public class MainMenu extends Activity implements LocationListener {

	private LocationManager locManager;
	/**
	 * Null until the first fix after this activity is created; while it is null, store_spot only
	 * shows the waiting toast.
	 */
	private Location latestFix;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		findViewById(R.id.store_spot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (latestFix == null) {
					Toast.makeText(MainMenu.this, R.string.waiting, Toast.LENGTH_SHORT).show();
					return;
				}
				// Stored as strings so the doubles last across restarts without losing digits.
				prefs.edit().putString("stored_latitude", String.valueOf(latestFix.getLatitude()))
						.putString("stored_longitude", String.valueOf(latestFix.getLongitude())).commit();
				Toast.makeText(MainMenu.this, R.string.spot_stored, Toast.LENGTH_SHORT).show();
			}
		});

		findViewById(R.id.find_spot).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// store_spot writes both keys in one commit, so the latitude key stands for the
				// pair.
				if (!prefs.contains("stored_latitude")) {
					Toast.makeText(MainMenu.this, R.string.no_spot, Toast.LENGTH_SHORT).show();
					return;
				}
				// A missing key counts as radar; any other value, such as the pointer value the
				// tests set, opens Navigate.
				boolean radar = prefs.getString("targeting_pref", "radar").equals("radar");
				Intent intent = new Intent(MainMenu.this, radar ? Radar.class : Navigate.class);
				intent.putExtra("stored_latitude", Double.parseDouble(prefs.getString("stored_latitude", null)));
				intent.putExtra("stored_longitude", Double.parseDouble(prefs.getString("stored_longitude", null)));
				intent.putExtra("distance_option", prefs.getString("distance_pref", "feet"));
				intent.putExtra("coordinate_option", prefs.getString("coordinate_pref", "degrees"));
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A minimum time and distance of zero ask for every fix the GPS provider reports.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		locManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		latestFix = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
