/*
 * Stores a toggle's checked state under the "debugPopups" boolean key of the given
 * SharedPreferences whenever it changes.
 */
package org.calretra.gunship;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class DebugPopupsListener implements CompoundButton.OnCheckedChangeListener {
	final PreferencesActivity settingsActivity;
	private final SharedPreferences preferences;

	DebugPopupsListener(PreferencesActivity settingsActivity, SharedPreferences prefs) {
		this.settingsActivity = settingsActivity;
		preferences = prefs;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putBoolean("debugPopups", isChecked);
		// commit is synchronous, so the value is written before the callback returns.
		prefEditor.commit();
	}

}
