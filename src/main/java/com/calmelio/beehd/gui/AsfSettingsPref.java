/*
 * Lets the user edit the ASF settings, which covers presence, instant messaging, XCAP and XDM
 * server addresses, ports and a password. onCreate points the preference manager at the
 * Preferences.pref file, loads the screen, runs the base class's initSummary on each preference at
 * the top level of the screen, and sets the password summary through setPasswordSummary.
 * onPreferenceChange picks a check by key from the base class, boolean, string or int, and returns
 * its result. Keys it does not know are logged and give false.
 */
package com.calmelio.beehd.gui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draratro.mobile.ep.R;

/**
 * Sets Asf preferences
 */
public class AsfSettingsPref extends MyPreferenceActivity {
	private final String LOG_TAG = getClass().getName();

	GlobalStorage mStorage = new GlobalStorage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager preferenceManager = getPreferenceManager();
		// Must come before addPreferencesFromResource, so the inflated preferences read and write
		// Prepreferences.pref rather than the default file.
		preferenceManager.setSharedPreferencesName("Preferences.pref");
		addPreferencesFromResource(R.xml.asf_settings_pref);

		// Walks only the screen's direct children, from index 0 to getPreferenceCount() - 1.
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			initSummary(getPreferenceScreen().getPreference(i));
		}
		// The XDMPassword entry must be an EditTextPreference in asf_settings_pref; otherwise this
		// cast fails, and a missing key gives null and fails on getText.
		EditTextPreference pass = (EditTextPreference) findPreference("XDMPassword");
		setPasswordSummary(pass, pass.getText());

	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		// Stays false unless a branch below accepts the value.
		boolean ValueChangeOk = false;
		// the password value is never written to the log
		Object loggedValue = p.getKey().contentEquals("XDMPassword") ? "***" : newValue;
		Log.i(LOG_TAG, "AsfSettingsPref.onPreferenceChange() key=" + p.getKey() + " value=" + loggedValue);

		if (p.getKey().contentEquals("presenceEnabled")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (p.getKey().contentEquals("IMsgEnabled")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (p.getKey().contentEquals("automatic")) {
			ValueChangeOk = isBooleanValueOk(newValue);
		} else if (p.getKey().contentEquals("xcapRoot")) {
			ValueChangeOk = isStringValueOk(p, newValue);
		} else if (p.getKey().contentEquals("presenceServerPort")) {
			ValueChangeOk = isIntValueOk(p, newValue);
		} else if (p.getKey().contentEquals("presenceServerAddress")) {
			ValueChangeOk = isStringValueOk(p, newValue);
		} else if (p.getKey().contentEquals("aggregationProxy")) {
			ValueChangeOk = isStringValueOk(p, newValue);
		} else if (p.getKey().contentEquals("asf_XDMServerPort")) {
			ValueChangeOk = isIntValueOk(p, newValue);
		}
		else if (p.getKey().contentEquals("XDMPassword")) {
			// The summary changes only when the string check accepts the value, before the method
			// returns true.
			if (isStringValueOk(p, newValue)) {
				setPasswordSummary(p, (String)newValue);
				ValueChangeOk = true;
			}
		} else {
			// The password key is caught by the branch above, so this log line never sees the
			// password.
			Log.i(LOG_TAG, "ERROR AsfSettingsPref.onPreferenceChange() Unknnown key=" + p.getKey() + " value=" + newValue);
		}
		return ValueChangeOk;
	}

}
