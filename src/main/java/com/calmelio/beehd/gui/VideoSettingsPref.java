/*
 * Video settings screen stored in the shared preferences file "Preferences.pref" and built from an
 * XML resource, with a summary set up for each top-level preference. When the compile-time
 * condition disables video, the useVideo checkbox and the optional useH263 checkbox are forced off
 * and greyed out. onPreferenceChange keeps useH263 in step with useVideo and checks
 * maxTotalBandwidth values.
 */
package com.calmelio.beehd.gui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draratro.mobile.ep.R;

public class VideoSettingsPref extends MyPreferenceActivity implements Preference.OnPreferenceClickListener {

	private final String  LOG_TAG = getClass().getName();
	GlobalStorage mStorage = new GlobalStorage();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager pm = this.getPreferenceManager();
		// The file name is set before addPreferencesFromResource, so the loaded preferences read
		// and write that file.
		pm.setSharedPreferencesName("Preferences.pref");
		this.addPreferencesFromResource(R.xml.video_settings_pref);	
		
		for (int i=0; i<getPreferenceScreen().getPreferenceCount(); i++)
		{
			initSummary(getPreferenceScreen().getPreference(i));
		} 
		
		if (!GlobalStorage.sCompileTimeCondition.isEnableVideo()) { 
			CheckBoxPreference cbpUseVideo = (CheckBoxPreference) findPreference("useVideo");
			CheckBoxPreference cbpUseH263 = (CheckBoxPreference) findPreference("useH263");	
			cbpUseVideo.setDefaultValue(false);
			cbpUseVideo.setChecked(false);
			cbpUseVideo.setEnabled(false);
			// useH263 may be absent from the resource, so it is null-checked; useVideo is used
			// without a check.
			if (cbpUseH263!=null) {
				cbpUseH263.setDefaultValue(false);
				cbpUseH263.setChecked(false);
				cbpUseH263.setEnabled(false);		
			}
		}
	}

	public boolean onPreferenceClick(Preference preference) {
		return false;
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.i(LOG_TAG, "onPreferenceChange() key = " + preference.getKey() +"value ="+ newValue);
		boolean bRet = false; 
		if (preference.getKey().contentEquals("useVideo")) {
			// bRet becomes true only when video is enabled at build time and isBooleanValueOk
			// accepts the value. useH263 is then checked, enabled and defaulted to match useVideo.
			if (GlobalStorage.sCompileTimeCondition.isEnableVideo() && isBooleanValueOk(newValue)) {
				CheckBoxPreference cbpH263 = (CheckBoxPreference) findPreference("useH263");
				Boolean val = (Boolean) newValue;
				if (cbpH263!=null) {
					cbpH263.setDefaultValue(val);
					cbpH263.setChecked(val);
					cbpH263.setEnabled(val);
				}
				bRet = true;
			}
		}
		else if (preference.getKey().contentEquals("maxTotalBandwidth")){
			// For any key other than useVideo or maxTotalBandwidth, false is returned.
			bRet = isListValueOk(preference, newValue);
		}
		return bRet;
	}
}
