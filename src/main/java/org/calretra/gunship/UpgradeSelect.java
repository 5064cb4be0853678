/*
 * Shows the post-mission screen: onCreate fills a kill-stats block once, then refreshLayout
 * rebuilds the lower panel from Progression. While a level-up is pending it lists one clickable
 * row per upgrade option and hides the continue button; otherwise it shows an XP bar and the next
 * level's options with continue visible. onUpgradeChosen applies an option and rebuilds the panel,
 * and the continue button finishes with result code 5 or 4 for the menu activity to route.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

public final class UpgradeSelect extends Activity {

	private void refreshLayout() {
		Context ctx = getApplicationContext();

		LinearLayout mainItemView = ((LinearLayout)findViewById(R.id.tab2content));
		TextView tab2title = (TextView)findViewById(R.id.tab2title);
		
		// Cleared first so repeated calls never stack old rows under new ones.
		mainItemView.removeAllViews();
		
		Button continueButton = (Button) findViewById(R.id.continueButton);
		
		if (Progression.canUpgrade()) {
			
			continueButton.setVisibility(View.INVISIBLE);
			
			// update the titleplate to read about a level upgrade.
			tab2title.setText("Your " + AircraftSelection.getAircraftName() + " has reached level " + (Progression.playerLevel+1) + "! Choose one upgrade below.");
			
			// Options are for the level being reached, playerLevel+1, e.g. level 3 asks for level
			// 4's choices; each row's listener gets its index i.
			Upgrade [] upgrades = Progression.upgradeOptions(Progression.playerLevel+1);
			
			for (int i = 0; i < upgrades.length; i++) {
				Upgrade option = upgrades[i];
				
				LinearLayout item = (LinearLayout) LayoutInflater.from(ctx)
				        .inflate(R.layout.upgrade_item, mainItemView, false);
				
				TextView titleView =     (TextView) item.findViewById(R.id.UpgradeTitle);
				TextView subtitleView =  (TextView) item.findViewById(R.id.UpgradeSubTitle);
				
				titleView.setText(option.getName());
				subtitleView.setText(option.getDescription());
				
				ImageView iconView = (ImageView) item.findViewById(R.id.UpgradeIcon);
				iconView.setImageResource(option.getIconResId());
				iconView.invalidate();
				
				item.setOnClickListener(new UpgradeClickListener(this, i));
				
				mainItemView.addView(item); // append a child to the view
				
			}
			
		} else {
			continueButton.setVisibility(View.VISIBLE);
			
			tab2title.setText("");
			
			// otherwise, show an XP bar.
			LinearLayout item = (LinearLayout) LayoutInflater.from(ctx)
			        .inflate(R.layout.xp_bar, mainItemView, false);
			
			// The bar counts only XP earned within the current level: with a base of 1000, the
			// next level at 1500 and 1200 XP, max is 500 and progress 200.
			int levelBase = Progression.xpForLevel(Progression.playerLevel);
			
			ProgressBar xpBar = (ProgressBar) item.findViewById(R.id.xpProgressBar);
			xpBar.setMax(Progression.xpForNextLevel - levelBase);
			xpBar.setProgress(Progression.xp - levelBase);
			
			TextView tv =    (TextView) item.findViewById(R.id.xpLastLevel);
			tv.setText("Level " + Progression.playerLevel);
			
			tv =    (TextView) item.findViewById(R.id.xpCurrently);
			tv.setText((Progression.xp) + "/" + Progression.xpForNextLevel + " XP");
			
			tv =    (TextView) item.findViewById(R.id.xpNextLevel);
			tv.setText("Level " + (Progression.playerLevel+1));
			
			tv =    (TextView) item.findViewById(R.id.nextUpgrade);

			String nextUpgrade = "Next upgrade: ";
			
			Upgrade [] upgrades = Progression.upgradeOptions(Progression.playerLevel+1);
			
			// Joins every option name with " or ", e.g. "Next upgrade: A or B".
			for (int i = 0; i < upgrades.length; i++) {
				
				if (i > 0)
					nextUpgrade = nextUpgrade + " or ";
				
				Upgrade choice = upgrades[i];
				
				nextUpgrade = nextUpgrade + choice.getName();
			}
			
			tv.setText(nextUpgrade);
			mainItemView.addView(item); // append a child to the view
		}
		
		mainItemView.postInvalidate();
	} // refreshLayout
	
	
	
	/**
	 * Applies the option by index, then rebuilds so the panel follows the new Progression state.
	 */
	public final void onUpgradeChosen(int which) {
		Progression.applyUpgrade(which);
		
		refreshLayout();
	}
	
	public final void continueButtonListener(View v)
	{

		// if they were going through the tutorial and have conquered at least two regions,
		// go back to the splash screen; note that we are comparing against two,
		// and not against the total number of regions!
		
		if (Campaign.current.theatre == Theatre.TUTORIAL && Campaign.countConquered() >= 2)
		{
			setResult(5); // swing back around to splash screen.
		}
		else {
			setResult(4); // back to region select.
		}
		
		// finish hands the result code to the starting activity's onActivityResult.
		finish();
	}
	
	@Override
	public final void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.upgrade_select);
		
		// make the body text.

		DecimalFormat decimalFormat = new DecimalFormat();
        // Efficiency shows at most two decimals, e.g. 1.3333 as 1.33.
        decimalFormat.setMaximumFractionDigits(2);
		
		String statsHtml = "<big><b>Kill count</b>";
		
		// populate it here:
		statsHtml += "<br />Communist grunts: " + KillStats.getKills();
		statsHtml += "<br />Communist vehicles: " + KillStats.getHits();
		
		statsHtml += "<br /><b>Efficiency</b>";
		
		// Hits plus kills per point, with the divisor floored at 1 so zero points gives the plain
		// sum instead of dividing by zero; e.g. 6 hits, 9 kills and 5 points give 3.
		float efficiency = (KillStats.getHits() + KillStats.getKills()) / (float) Math.max(1, KillStats.points);
		
		statsHtml += "<br />Average kills per shot fired: " + decimalFormat.format(efficiency);
		statsHtml += "<br />Most kills in a single explosion: " + (KillStats.getBestStreak());
		
		statsHtml += "<br />Bonus for difficulty level: " + LevelControl.getDifficultyBonus() + " XP";
		
		statsHtml += "</big>";
		
		TextView body = (TextView)findViewById(R.id.levelStatsTextView);
		// Html.fromHtml turns the big, b and br tags into styled text.
		body.setText(Html.fromHtml(statsHtml));

		
		refreshLayout();
		
	} // onCreate
	
}
