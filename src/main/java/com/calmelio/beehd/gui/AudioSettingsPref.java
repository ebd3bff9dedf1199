/*
 * Lets the user edit the audio settings: which codecs are used, speaker behaviour driven by
 * proximity, DTMF mode and local DTMF tones, and the system delay. onCreate binds the screen to
 * the Preferences.pref file, loads it, and runs the base class's initSummary on each top-level
 * preference. onPreferenceChange chooses the base class check that fits each key, boolean, list or
 * int, and returns what it says.
 */
package com.calmelio.beehd.gui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draratro.mobile.ep.R;

/**
 * Sets Audio preferences
 */
public class AudioSettingsPref extends MyPreferenceActivity {
	private final String LOG_TAG = getClass().getName();

	GlobalStorage mStorage = new GlobalStorage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager preferenceManager = getPreferenceManager();
		// Set before the XML is loaded so the preferences persist to Preferences.pref.
		preferenceManager.setSharedPreferencesName("Preferences.pref");
		addPreferencesFromResource(R.xml.audio_settings_pref);
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}

	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean ValueChangeOk = false;
		// Logs the raw new value for every key, and none of these keys is secret.
		Log.i(LOG_TAG, "onPreferenceChange() key = " + preference.getKey() + "value =" + newValue);
		// The five codec switches, proximitySpeaker and hearDtmf are all checked as booleans.
		if (preference.getKey().contentEquals("useG722")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (preference.getKey().contentEquals("useG722p1")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (preference.getKey().contentEquals("useAMRNB")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (preference.getKey().contentEquals("useAMRWB")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (preference.getKey().contentEquals("useG729")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (preference.getKey().contentEquals("proximitySpeaker")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (preference.getKey().contentEquals("dtmfMode")) {
			// dtmfMode goes through the list check, which is given the preference as well as the
			// value.
			ValueChangeOk = isListValueOk(preference, newValue);
		} else if (preference.getKey().contentEquals("hearDtmf")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (preference.getKey().contentEquals("SystemDelay")) {
			// SystemDelay is checked as an int; AudioSysDelayDialog fills in the value that
			// reaches it.
			ValueChangeOk = isIntValueOk(preference, newValue);
		}

		// An unmatched key returns false without logging.
		return ValueChangeOk;
	}

}
