/*
 * NAT settings screen stored in "Preferences.pref". onCreate loads the XML and runs initSummary on
 * each top-level preference. onPreferenceChange accepts only h323_natTraversalMode changes that
 * pass the inherited boolean check and rejects every other key.
 */
package com.calmelio.beehd.gui;

import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;

import com.draratro.mobile.ep.R;

public class NatSettingsPref extends MyPreferenceActivity {
	private final String LOG_TAG = this.getClass().getName();

	GlobalStorage mStorage = new GlobalStorage();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getPreferenceManager().setSharedPreferencesName("Preferences.pref");
		addPreferencesFromResource(R.xml.nat_settings_pref);

		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
			Preference p = getPreferenceScreen().getPreference(i);
			initSummary(p);
		}
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {
		Log.i(LOG_TAG, "onPreferenceChange() key = " + p.getKey() + "value ="
				+ newValue);
		boolean result = false;

		// Any other key leaves result false, so the change is not saved.
		if (p.getKey().contentEquals("h323_natTraversalMode"))
		{// boolean
			result = isBooleanValueOk(newValue);
		}

		return result;
	}
}
