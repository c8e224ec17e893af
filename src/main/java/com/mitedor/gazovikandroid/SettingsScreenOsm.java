/*
 * Shows the preferences defined in the osm_preferences resource. onPreferenceChange accepts every
 * value without acting on it, and Back plays the menu animation when ANIMATION_MENU is set.
 */
package com.mitedor.gazovikandroid;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;

public class SettingsScreenOsm extends PreferenceActivity implements Preference.OnPreferenceChangeListener{
	DBAdapter db;
	ArrayList<Worker> names;
	CharSequence[] entries;
	CharSequence[] entryValues;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.osm_preferences);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (DBAndroidActivity.ANIMATION_MENU == true)
			overridePendingTransition(R.anim.anim3, R.anim.anim4);
	}
}
