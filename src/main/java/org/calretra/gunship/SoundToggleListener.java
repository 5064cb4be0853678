/*
 * Mirrors a toggle's checked state into the "soundOn" boolean of the given SharedPreferences on
 * every change.
 */
package org.calretra.gunship;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class SoundToggleListener implements CompoundButton.OnCheckedChangeListener {
	final PreferencesActivity settingsActivity;
	private final SharedPreferences preferences;

	SoundToggleListener(PreferencesActivity settingsActivity, SharedPreferences prefs) {
		this.settingsActivity = settingsActivity;
		preferences = prefs;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences.Editor prefEditor = preferences.edit();
		prefEditor.putBoolean("soundOn", isChecked);
		// commit writes synchronously, so the setting is stored before onCheckedChanged returns.
		prefEditor.commit();
	}

}
