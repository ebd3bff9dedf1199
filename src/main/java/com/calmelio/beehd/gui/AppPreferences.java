/*
 * Shows the top settings menu and opens a separate settings screen when one of its five entries is
 * clicked. onCreate loads the menu from XML, registers this activity as click listener on the
 * entries keyed General, Events, H.323, Video and NAT, and disables H.323 and Video when the
 * compile-time flags in GlobalStorage turn them off. onPreferenceClick matches the clicked key
 * against those same strings and starts the matching activity.
 */
package com.calmelio.beehd.gui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.draratro.mobile.ep.R;

/**
 * Sets application preferences
 */
public class AppPreferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Taken from the runtime class, so log lines carry the full class name.
	 */
	private final String LOG_TAG = getClass().getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every key looked up below must exist in settings_pref, because findPreference returns
		// null for an unknown key and the next call would then throw.
		addPreferencesFromResource(R.xml.settings_pref);
		Preference genPref = findPreference("General");
		genPref.setOnPreferenceClickListener(this); // listening for click

		Preference eventsPref = findPreference("Events");
		eventsPref.setOnPreferenceClickListener(this); // listening for click

		Preference h323Pref = findPreference("H.323");
		h323Pref.setOnPreferenceClickListener(this); // listening for click
		// check about H323 compiled and if no then disable this item
		if (false == GlobalStorage.sCompileTimeCondition.isEnableH323()) {
			// A disabled entry cannot be clicked, so the listener set above never fires for it.
			h323Pref.setEnabled(false);
		}

		Preference videoPref = findPreference("Video");
		videoPref.setOnPreferenceClickListener(this);
		// Same rule as H.323: a build without video keeps the entry visible but unusable.
		if (false == GlobalStorage.sCompileTimeCondition.isEnableVideo()) {
			videoPref.setEnabled(false);
		}

		Preference natPref = findPreference("NAT");
		natPref.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.i(LOG_TAG, "onPreferenceClick key =" + preference.getKey());
		// Separate ifs rather than else-if; since the five keys differ, at most one branch runs
		// for a click.
		if (preference.getKey().contentEquals("General")) {
			Intent genSettingsActivity = new Intent(this, GeneralSettingsPref.class);
			// Each sub-screen starts with FLAG_ACTIVITY_NEW_TASK, the same for all five branches.
			genSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(genSettingsActivity);
		}

		if
		(preference.getKey().contentEquals("Events")) {
			Intent eventsSettingsActivity = new Intent(this, EventsSettingsPref.class);
			eventsSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(eventsSettingsActivity);
		}

		if
		(preference.getKey().contentEquals("H.323")) {
			Intent h323SettingsActivity = new Intent(this, H323SettingsPref.class);
			h323SettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(h323SettingsActivity);
		}

		if
		(preference.getKey().contentEquals("Video")) {
			Intent videoSettingsActivity = new Intent(this, VideoSettingsPref.class);
			videoSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(videoSettingsActivity);
		}

		if (preference.getKey().contentEquals("NAT")) {
			Intent natSettingsActivity = new Intent(this, NatSettingsPref.class);
			natSettingsActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(natSettingsActivity);
		}
		// Returns true for every key, reporting the click as handled even if no branch matched.
		return true;
	}

}
