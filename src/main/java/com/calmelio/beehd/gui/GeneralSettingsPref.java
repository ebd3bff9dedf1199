/*
 * Shows the general settings screen stored in the "Preferences.pref" shared preferences and checks
 * edits to three of its keys. onCreate loads the XML, fills the local address list, and only then
 * runs initSummary on each top-level preference. initListAddresses asks NetworkUtils for local IP
 * addresses together with interface names. prepareNetworkNames then rewrites both arrays in place,
 * turning the names into display labels and the addresses into network-type strings that become
 * the stored values. onPreferenceChange accepts a change only for autoAnswer, showCallInfo and
 * listAddresses, and only when the inherited check passes.
 */
package com.calmelio.beehd.gui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import com.calmelio.beehd.utils.NetworkUtils;
import com.draratro.mobile.ep.R;

import java.util.ArrayList;

public class GeneralSettingsPref extends MyPreferenceActivity
{
	private final String		LOG_TAG	= this.getClass().getName();
    private final GlobalStorage mStorage = new GlobalStorage();
   
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    	    
    	getPreferenceManager().setSharedPreferencesName("Preferences.pref");
	    addPreferencesFromResource(R.xml.general_settings_pref);
	    
	    initListAddresses();     
    	
	    for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i)
	    {
		    Preference p = getPreferenceScreen().getPreference(i);
		    initSummary(p);
	    }
    }
    
    @Override
    public boolean onPreferenceChange(Preference p, Object newValue) {
    	Log.i(LOG_TAG, "onPreferenceChange() key = " + p.getKey() + "value =" + newValue);
        boolean result = false;

    	// A key not matched below leaves result false, so the change is rejected.
    	if(p.getKey().contentEquals("autoAnswer"))
    	{// boolean
            result = isBooleanValueOk(newValue);
        }
    	else if(p.getKey().contentEquals("showCallInfo"))
    	{// boolean
            result = isBooleanValueOk(newValue);
        }        
    	else if(p.getKey().contentEquals("listAddresses"))
    	{// list address
            result = isListValueOk(p, newValue);
        }
        return result;
    }
    
    private void initListAddresses() {
		// The XML must define "listAddresses" as a ListPreference for this cast to work.
		ListPreference listPref = (ListPreference) findPreference("listAddresses");
		ArrayList<String> names = new ArrayList<String>();
		// getLocalIpAddresses also fills names as an out-parameter; prepareNetworkNames pairs
		// names.get(i) with addresses[i], so the two must line up by index and addresses must be
		// at least as long as names.
		CharSequence[] addresses = NetworkUtils.getLocalIpAddresses(names);
		prepareNetworkNames(names, addresses);
		listPref.setEntries(names.toArray(new CharSequence[names.size()]));
		// After prepareNetworkNames these values are network-type strings rather than IP
		// addresses, so the stored preference is a type.
		listPref.setEntryValues(addresses);

		String currentAddressType = GlobalStorage.getLocalIpAddressPref();
		// Selects the entry matching the saved preference, falling back to the first entry.
		int index = GetIndexForAddress(addresses, currentAddressType);
		listPref.setValueIndex(index);
	}
	
   /**
    * Returns the first index whose value contains addressType, ignoring case, or 0 when none does.
    * For example, values {"Auto", "Other"} with the stored value "other" give index 1. Because the
    * match is by containment, an earlier entry that contains the stored text wins.
    */
   private int GetIndexForAddress(CharSequence entryValues[], String addressType) {
		for (int i = 0; i < entryValues.length; i++) {
			if (entryValues[i].toString().toLowerCase().contains(addressType.toLowerCase())) {
				return i;
			}
		}
		return 0;
	}

   private void prepareNetworkNames(ArrayList<String> names, CharSequence[] addresses) {
   		for (int i = 0; i < names.size(); i++) {
			String name = names.get(i);
			
			if (name.equals("auto")) {
				names.set(i, "Auto");
				addresses[i] = getString(R.string.networkTypeAuto);
			}
			else if (name.startsWith("wlan"))
			{
				// The label must be built before the next line overwrites addresses[i] with the
				// type string.
				names.set(i, formatNetworkAddress(addresses[i], R.string.networkWifi));				
				addresses[i] = getString(R.string.networkWifi);
			}
			else if(name.startsWith("rmnet")) 
			{
				names.set(i, formatNetworkAddress(addresses[i], R.string.networkSim));
				addresses[i] = getString(R.string.networkSim);
			}
			else if(name.startsWith("tun") || name.startsWith("ppp"))
			{
				names.set(i, formatNetworkAddress(addresses[i], R.string.networkVPN));
				addresses[i] = getString(R.string.networkVPN);
			}
			else {
				names.set(i, addresses[i].toString() + " (Other)");
				addresses[i] = "Other";
			}
		}
	}

	/**
	 * Produces "address (name)", with the name resolved from the string resource id.
	 */
	private String formatNetworkAddress(CharSequence address, int networkID)
	{
		return address + " (" + getString(networkID) + ")";
	}
}
