/*
 * Offers two missions from LevelControl, the objective and the spare objective, showing each one's
 * title and skybox image. Tapping either one sets it as the mission and returns result code 2 to
 * the caller.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class MissionSelect extends Activity {
	private void finishWithChoice() {
		// Both choices end with result code 2, the same code RegionSelect sets after a region is
		// picked.
		setResult(2);
		finish();
	}
	
	public void choice1Listener(View buttonClicked) {
		LevelControl.setMission(LevelControl.getObjective());
		finishWithChoice();
	}
	
	public void choice2Listener(View buttonClicked) {
		LevelControl.setMission(LevelControl.getSpareObjective());
		finishWithChoice();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // force landscape
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(
	            WindowManager.LayoutParams.FLAG_FULLSCREEN ,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);    

	    setContentView(R.layout.mission_select);
	    
	    // LevelControl must already have chosen both missions before this screen opens, because a
	    // null mission fails at getTitle.
	    Mission objective = LevelControl.getObjective();
	    Mission spareObjective = LevelControl.getSpareObjective();
	    
	    TextView text1 = (TextView)findViewById(R.id.textView1);
	    text1.setText("Mission: " + objective.getTitle());
	    TextView text2 = (TextView)findViewById(R.id.textView2);
	    text2.setText("Mission: " + spareObjective.getTitle());
	    ImageView image1 = (ImageView)findViewById(R.id.imageView1);
	    ImageView image2 = (ImageView)findViewById(R.id.imageView2);
	    
	    image1.setImageResource(objective.getSkyboxId());
	    image2.setImageResource(spareObjective.getSkyboxId());
	    
	    // Both images are made visible once their skybox resources are set, rather than relying on
	    // the layout's initial visibility.
	    image1.setVisibility(View.VISIBLE);
	    image2.setVisibility(View.VISIBLE);
	}
}
