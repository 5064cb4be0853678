/*
 * Edits settings kept in the private "BumperKartPrefs" preferences. A sound checkbox, two debug
 * checkboxes and a difficulty spinner are filled from the stored values. Each change is written
 * back: the checkboxes through their own listener classes, and the spinner through this activity's
 * onItemSelected.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class PreferencesActivity extends Activity implements AdapterView.OnItemSelectedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.toc);
		setContentView(R.layout.preferences);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // force landscape
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// When nothing is stored yet, the defaults are sound on, both debug options off and
		// difficulty index 0.
		SharedPreferences prefs = getSharedPreferences("BumperKartPrefs", Context.MODE_PRIVATE);	
		CheckBox soundBox = (CheckBox)findViewById(R.id.soundOn);
		soundBox.setChecked(prefs.getBoolean("soundOn", true));
		soundBox.setOnCheckedChangeListener(new SoundToggleListener(this, prefs));
		CheckBox displayBox = (CheckBox)findViewById(R.id.debugDisplay);
		displayBox.setChecked(prefs.getBoolean("debugDisplay", false));
		displayBox.setOnCheckedChangeListener(new DebugDisplayListener(this, prefs));
		CheckBox popupsBox = (CheckBox)findViewById(R.id.debugPopups);
		popupsBox.setChecked(prefs.getBoolean("debugPopups", false));
		popupsBox.setOnCheckedChangeListener(new DebugPopupsListener(this, prefs));

		// The debug checkboxes are set up and wired and then removed from the layout, so they are
		// never shown. Their listeners and stored values are still in place.
		LinearLayout bigLayout = (LinearLayout)findViewById(R.id.bigLayout);
		bigLayout.removeView(displayBox);
		bigLayout.removeView(popupsBox);
		
		Spinner difficultySpinner = (Spinner)findViewById(R.id.difficultySpinner);
		// The spinner position is the stored difficulty value: 0 is easy, 1 is medium and 2 is
		// hard. Reordering this list changes the meaning of values that are already saved.
		List<String> list = new ArrayList<String>(3);
		list.add("easy");
		list.add("medium");
		list.add("hard");
		ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, list);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		difficultySpinner.setAdapter(arrayAdapter);	
		difficultySpinner.setSelection(prefs.getInt("difficulty", 0));
		difficultySpinner.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		// The selected position is stored as is. commit writes synchronously and does not return
		// until the value is saved.
		SharedPreferences.Editor prefsEditor = getSharedPreferences("BumperKartPrefs", Context.MODE_PRIVATE).edit();
		prefsEditor.putInt("difficulty", position);
		prefsEditor.commit();
	}

	@Override
	public void onNothingSelected(AdapterView parent) {
	}
}
