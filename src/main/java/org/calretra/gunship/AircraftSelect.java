/*
 * Landscape, full-screen chooser whose buttons record an AircraftType through AircraftSelection
 * and then close the screen. The Apache button records a choice only when
 * TableOfContents.instance.europeEnabled is set; otherwise it opens ApachePromo instead.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public final class AircraftSelect extends Activity {
	/**
	 * Records the choice and finishes right away, so the screen that launched this one gets
	 * control back with the new aircraft already stored.
	 */
	private void selectAircraft(AircraftType type) {
		AircraftSelection.setAircraft(type);
		finish();
	}
	
	public final void AC130ButtonListener(View thisView) {
		selectAircraft(AircraftType.AIRCRAFT_AC130);
	}
	
	public final void apacheButtonListener(View thisView) {
		// When europeEnabled is false this screen stays open under ApachePromo, so leaving the
		// promo returns here.
		TableOfContents toc = TableOfContents.instance;
		if (toc.europeEnabled)
			selectAircraft(AircraftType.AIRCRAFT_APACHE);
		else
			startActivity(new Intent(getApplicationContext(), ApachePromo.class));
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // force landscape
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN ,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);    
	    setContentView(R.layout.aircraft_select);
	}
}
