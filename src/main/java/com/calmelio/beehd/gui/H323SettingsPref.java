/*
 * Shows the H.323 settings screen stored in "Preferences.pref" and checks each edit by key.
 * onCreate loads the XML, runs initSummary on each top-level preference, and keeps a reference to
 * the gatekeeper address preference. onPreferenceChange routes each key to an inherited string,
 * int or boolean check. The password is masked in the log, and its summary is updated only after
 * it passes. The gatekeeper address must also be non-empty and pass BeehdServiceInt.checkIp. Keys
 * not listed are rejected.
 */
package com.calmelio.beehd.gui;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.calmelio.beehd.appl.BeehdServiceInt;
import com.draratro.mobile.ep.R;

public class H323SettingsPref extends MyPreferenceActivity
{
	private final String		LOG_TAG	= this.getClass().getName();
	private EditTextPreference gateKeeper;
    GlobalStorage mStorage = new GlobalStorage();
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
    	getPreferenceManager().setSharedPreferencesName("Preferences.pref");
	    addPreferencesFromResource(R.xml.h323_settings_pref);
	    
	    for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i)
	    {
		    Preference p = getPreferenceScreen().getPreference(i);
		    initSummary(p);
	    }
	    
	    gateKeeper =  (EditTextPreference) findPreference("h323_gatekeeperIpAddress");
    }
    
    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
// The password value is logged as "***" instead of its text.
Log.i(LOG_TAG, "onPreferenceChange() key = " + p.getKey() + "value =" + (p.getKey().contentEquals("h323_password") ? "***" : newValue));
	    boolean result = false;
	    	    
	    if(p.getKey().contentEquals("h323_username"))
	    {// String
		    result = isStringValueOk(p, newValue);
	    }
	    else if(p.getKey().contentEquals("h323_usernameAuth"))
	    {// String
		    result = isStringValueOk(p, newValue);
	    }
	    else if(p.getKey().contentEquals("h323_password"))
	    {// String
			// The summary changes only when validation passes; otherwise result stays false and
			// the value is not saved.
			if (isStringValueOk(p, newValue)) {
				setPasswordSummary(p, (String) newValue);
				result = true;
			}
		} else if (p.getKey().contentEquals("h323_e164PhoneNumber")) {// String
			result = isStringValueOk(p, newValue);
		} else if (p.getKey().contentEquals("h323_localSignalingPort")) {// int
			result = isIntValueOk(p, newValue);
		} else if (p.getKey().contentEquals("h323_useGK")) {// boolean
			result = isBooleanValueOk(newValue);
		} else if (p.getKey().contentEquals("h323_gatekeeperIpAddress")) {// String
			// A null or empty address and a failed IP check both show the same toast and leave
			// result false, so the stored address is kept.
			if (newValue != null && !newValue.toString().isEmpty()) {
				if (!BeehdServiceInt.checkIp(newValue.toString())) {
					Toast.makeText(this, R.string.checkGatekeeperAddress,
							Toast.LENGTH_LONG).show();
				} else {
					result = isStringValueOk(p, newValue);
				}
			} else {
				Toast.makeText(this, R.string.checkGatekeeperAddress,
						Toast.LENGTH_LONG).show();
			}
		} else if (p.getKey().contentEquals("h323_gatekeeperPort")) {// int
			result = isIntValueOk(p, newValue);
		}
	    
	    return result;
    }
    
}
