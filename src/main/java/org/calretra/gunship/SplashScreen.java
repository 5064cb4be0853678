/*
 * Campaign-complete screen whose background and caption depend on Campaign.current.theatre. The
 * left button starts a new campaign in the same theatre, saves progress and returns result 4. The
 * right button only closes the screen.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SplashScreen extends Activity {
	public void leftButtonListener(View thisView) {
		// Campaign.current must be non-null here, as it is in onCreate. Progress is saved right
		// after the restart, so the fresh campaign is what gets stored.
		Campaign.startNew(Campaign.current.theatre);
		Progression.saveProgress();
		setResult(4);
		finish();
	}
	
	public void rightButtonListener(View thisView) {
		finish();
	}
	
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // force landscape
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.getWindow().setFlags(
	        WindowManager.LayoutParams.FLAG_FULLSCREEN ,
	        WindowManager.LayoutParams.FLAG_FULLSCREEN);    
	    setContentView(R.layout.splashscreen);
	    LinearLayout layout = (LinearLayout)findViewById(R.id.splashScreenLayout);
	    TextView text = (TextView)findViewById(R.id.campaignCompleteText);
	    // The caption font is loaded from the app assets every time the screen is created.
	    text.setTypeface(Typeface.createFromAsset(this.getApplicationContext().getAssets(),"fonts/venusris.ttf"));
	    switch (Campaign.current.theatre) {
	    case TUTORIAL:
	    	layout.setBackgroundResource(R.drawable.trainingcomplete);
	    	text.setText("Training Complete");
	    	// Training hides the left button, so it cannot be restarted from this screen.
	    	Button leftButton = (Button)findViewById(R.id.leftButton);
	    	leftButton.setVisibility(View.INVISIBLE);
	    	break;
	    case GRENADA:
	    	layout.setBackgroundResource(R.drawable.grenadacomplete);
	    	text.setText("Communists repelled from Grenada");
	    	break;
	    // EUROPE shares its case with default, so any theatre not listed gets the Europe
	    // background and caption.
	    case EUROPE:
	    default:
	    	layout.setBackgroundResource(R.drawable.europecomplete);
	    	text.setText("Communists repelled from Europe");
	    	break;
	    case UKRAINE:
	    	layout.setBackgroundResource(R.drawable.ukrainecomplete);
	    	text.setText("Communists repelled from Ukraine");
	    	break;
	    }
	}
}
