/*
 * initSummary walks the preference tree and gives every leaf one shared listener. On a change that
 * listener asks the subclass first; only an accepted value raises the global changed flag and
 * refreshes the summary, and returning true lets the preference store it. Summaries come from
 * showValue, for text fields and lists only.
 */
package com.calmelio.beehd.gui;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.util.Log;

/**
 * Base of the settings screens. A screen loads its preferences, passes them to initSummary and
 * decides in its onPreferenceChange, with the is*ValueOk checks, which new values it accepts.
 * An accepted value is stored by the preference, marks the configuration as changed (the main
 * screen then has the service apply it) and is shown in the summary.
 */
public abstract class MyPreferenceActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
	private final String LOG_TAG = this.getClass().getName();

	/**
	 * Registered on every preference by initSummary. Asks the screen's onPreferenceChange; a value
	 * it refuses is not stored.
	 */
	private final Preference.OnPreferenceChangeListener mChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference p, Object newValue) {
			// Returning false here makes the preference keep its old value.
			if (!MyPreferenceActivity.this.onPreferenceChange(p, newValue)) {
				Log.i(LOG_TAG, "value refused, key=" + p.getKey());
				return false;
			}
			// Set only after the subclass accepts, so a refused value leaves the flag as it was.
			GlobalStorage.bConfigurationChanged = true;
			// Uses newValue because the preference stores the value only after this listener
			// returns true.
			showValue(p, newValue);
			return true;
		}
	};

	/**
	 * Shows the current value of p (and of every preference inside it, for a group) in its
	 * summary, and makes the screen listen for changes of it.
	 */
	public void initSummary(Preference p)
	{
		if (p instanceof PreferenceGroup) {
			PreferenceGroup group = (PreferenceGroup) p;
			// Recursion reaches leaves at any depth; groups themselves get no listener.
			for (int i = 0; i < group.getPreferenceCount(); ++i) {
				initSummary(group.getPreference(i));
			}
			return;
		}

		// Replaces any listener set on p before, including one a subclass may have set.
		p.setOnPreferenceChangeListener(mChangeListener);
		if (p instanceof EditTextPreference) {
			showValue(p, ((EditTextPreference) p).getText());
		} else if (p instanceof ListPreference) {
			showValue(p, ((ListPreference) p).getValue());
		}
		// A checkbox keeps the summary of its XML.
	}

	/**
	 * Shows a password as one asterisk per character.
	 */
	public void setPasswordSummary(Preference p, String password)
	{
		StringBuilder masked = new StringBuilder();
		// null counts as empty and gives a blank summary; a six-character password shows six
		// asterisks.
		int len = (password == null) ? 0 : password.length();
		for (int i = 0; i < len; ++i) {
			masked.append('*');
		}
		p.setSummary(masked.toString());
	}

	public boolean isBooleanValueOk(Object newValue)
	{
		// A checkbox sends a Boolean; anything else, null included, is refused.
		return newValue instanceof Boolean;
	}

	/**
	 * True when newValue is one of the entry values of the list preference p.
	 */
	public boolean isListValueOk(Preference p, Object newValue)
	{
		if (!(p instanceof ListPreference) || newValue == null) {
			return false;
		}
		// Matched by text, so an Integer 2 is accepted when "2" is an entry value.
		return ((ListPreference) p).findIndexOfValue(newValue.toString()) >= 0;
	}

	/**
	 * True when newValue is a whole number, exactly as the stored text will be read back
	 * (Integer.parseInt).
	 */
	public boolean isIntValueOk(Preference p, Object newValue)
	{
		if (newValue == null) {
			return false;
		}
		try {
			// For example "42" and "-7" pass, while "4.5" fails, and so does "3000000000", which
			// is beyond the int range.
			Integer.parseInt(newValue.toString());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public boolean isStringValueOk(Preference p, Object newValue)
	{
		// Only the type is checked; any String passes.
		return newValue instanceof String;
	}

	/**
	 * Puts value into the summary of p: the text of a text field (masked for a password field), the
	 * entry shown for the value of a list.
	 */
	private void showValue(Preference p, Object value)
	{
		if (p instanceof EditTextPreference) {
			String text = (value == null) ? "" : value.toString();
			if (isPassword((EditTextPreference) p)) {
				setPasswordSummary(p, text);
			} else {
				p.setSummary(text);
			}
		} else if (p instanceof ListPreference) {
			ListPreference list = (ListPreference) p;
			// A value missing from the entry values, or a list without entries, falls back to the
			// raw value text.
			int index = (value == null) ? -1 : list.findIndexOfValue(value.toString());
			CharSequence[] entries = list.getEntries();
			if (index >= 0 && entries != null && index < entries.length) {
				p.setSummary(entries[index]);
			} else {
				p.setSummary((value == null) ? "" : value.toString());
			}
		}
	}

	private static boolean isPassword(EditTextPreference p)
	{
		int type = p.getEditText().getInputType();
		// Class and variation bits are kept together, so each check below matches one exact pair
		// and flags such as multi-line are ignored.
		int variation = type & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
		return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
			|| variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
			|| variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
			|| variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}
}
