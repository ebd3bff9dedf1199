/*
 * SIP settings screen stored in "Preferences.pref". onCreate loads the XML and runs initSummary on
 * each top-level preference. After that loop it sets the password summary with setPasswordSummary
 * from the stored text. onPreferenceChange routes each sip_ key to an inherited string, list, int
 * or boolean check and masks the password in the log. It updates the password summary only after
 * validation, and rejects keys not listed.
 */
package com.calmelio.beehd.gui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.Log;

import com.draratro.mobile.ep.R;

public class SipSettingsPref extends MyPreferenceActivity
{
	private final String LOG_TAG = this.getClass().getName();
	GlobalStorage mStorage = new GlobalStorage();
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getPreferenceManager().setSharedPreferencesName("Preferences.pref");
		addPreferencesFromResource(R.xml.sip_settings_pref);

		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i)
		{
			Preference p = getPreferenceScreen().getPreference(i);
			initSummary(p);
		}

		// The XML must define sip_password as an EditTextPreference for this cast to work; this
		// call runs after the summary loop, so it sets the password summary last.
		EditTextPreference pass = (EditTextPreference) findPreference("sip_password");
		setPasswordSummary(pass, pass.getText());
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newValue) {        
		// The password value is logged as "***" instead of its text.
		Log.i(LOG_TAG, "onPreferenceChange() key=" + p.getKey() + " value=" + (p.getKey().contentEquals("sip_password") ? "***" : newValue));
		boolean result = false;
		 
		 if(p.getKey().contentEquals("sip_username"))
	 	 {// String
	 		 result = isStringValueOk(p, newValue);
	 	 }
		 else if(p.getKey().contentEquals("sip_usernameAuth"))
	 	 {// String
	 		 result = isStringValueOk(p, newValue);
	 	 }
		 else if(p.getKey().contentEquals("sip_password"))
	 	 {// String
			 // The summary changes only when validation passes; otherwise result stays false and
			 // the value is not saved.
			 if(isStringValueOk(p, newValue)) {
	             setPasswordSummary(p, (String)newValue);
	             result = true;
			 }
	 	 }
	 	 else if(p.getKey().contentEquals("sip_transportType"))
	 	 {// list
	 		 result = isListValueOk(p, newValue);
	 	 }
	 	 else if(p.getKey().contentEquals("sip_sessionTimerExpires"))
	 	 {// String
	 		 // The session timer is checked as a string, while the port keys use the int check.
	 		 result = isStringValueOk(p, newValue);
	 	 }
	 	 else if(p.getKey().contentEquals("sip_useRegistrar"))
	 	 {// boolean
	 		 result = isBooleanValueOk(newValue);
	 	 }
	 	 else if(p.getKey().contentEquals("sip_registrarIpDomain"))
	 	 {// String
	 		 result = isStringValueOk(p, newValue);
	 	 }
	 	 else if(p.getKey().contentEquals("sip_registrarPort"))
	 	 {// int
	 		 result = isIntValueOk(p, newValue);
	 	 }
	 	 else if(p.getKey().contentEquals("sip_useOutboundProxy"))
	 	 {// boolean
	 		 result = isBooleanValueOk(newValue);
	 	 }
	 	 else if(p.getKey().contentEquals("sip_outboundProxyAddress"))
	 	 {// String
	 		 result = isStringValueOk(p, newValue);
	 	 }
	 	 else if(p.getKey().contentEquals("sip_outboundProxyPort"))
	 	 {// int
	 		 result = isIntValueOk(p, newValue);
	 	 }
	 
	 	 // Keys not matched above return false, so the edit is dropped.
	 	 return result;
	 }
	 
}
