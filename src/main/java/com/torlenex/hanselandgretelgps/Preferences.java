/*
 * Shows settings built from the preferences XML resource; PreferenceActivity saves each choice to
 * the default shared preferences.
 */
package com.torlenex.hanselandgretelgps;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preferences screen opened from the Navigate and Radar menus.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
