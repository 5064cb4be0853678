/*
 * Shows the campaign map and lets the player pick a region to attack by touching it. loadMap
 * starts a RegionMapLoader on a background thread. onMapLoaded stores the bitmap and shows the
 * controls, and touches are ignored until then. A tapped pixel's colour is looked up as a region;
 * an attackable region gets a mission from LevelControl and the screen returns result 2. The
 * screen finishes at once when there is no campaign, and returns result 5 when the campaign is
 * finished.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class RegionSelect extends Activity {
	/**
	 * Divisor applied to tapped coordinates after the image matrix is undone. It stays 1 in this
	 * code.
	 */
	float scale = 1f;
	private Bitmap mapBitmap = null;
	private ImageView mapView;

	private void loadMap() {
		setContentView(R.layout.region_select);
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		Button b = (Button)findViewById(R.id.changePlaneButton);
		ViewGroup.LayoutParams lp = b.getLayoutParams();
		// The button is square and 17% of the screen width; for example, a screen 1280 px wide
		// gives 217 px.
		lp.width = (int)(0.17f * displayMetrics.widthPixels);
		lp.height = lp.width;
		b.setLayoutParams(lp);
		mapView = (ImageView)findViewById(R.id.regionMap);
		// Weak references let the view and the activity be collected if the screen closes before
		// the loader thread ends.
		WeakReference mapViewRef = new WeakReference(mapView);
		WeakReference contextRef = new WeakReference(this);
		RegionMapLoader mapRenderTask = new RegionMapLoader(this, mapViewRef, contextRef);
		(new Thread(mapRenderTask)).start();
	}

	private void setControlsVisibility(int visibility) {
		TextView ctrl = (TextView)findViewById(R.id.chooseMissionTextView);
		if (ctrl != null)
			ctrl.setVisibility(visibility);
		Button b = (Button)findViewById(R.id.changePlaneButton);
		if (b != null) {
			// The button shows the current aircraft's artwork, and any type other than AC130 gets
			// the Apache image.
			switch (AircraftSelection.currentAircraft) {
			case AIRCRAFT_AC130:
				b.setBackgroundResource(R.drawable.changeplane_ac130);
				break;
			default:
				b.setBackgroundResource(R.drawable.changeplane_apache);
			}
			b.setVisibility(visibility);
		}
	}

	final void onMapLoaded(Bitmap mapBitmap) {
		this.mapBitmap = mapBitmap;
		setControlsVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returned result, including one from AircraftSelect, rebuilds the layout and reloads
		// the map, so the button then shows the newly chosen aircraft.
		loadMap();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // force landscape
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (Campaign.current == null)
			this.finish();
		else if (Campaign.isFinished()) {
			setResult(5);
			finish();
		}
		else {
			setContentView(R.layout.region_select);
			loadMap();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mapBitmap != null) {
			int action = event.getAction();
			int x = (int)event.getX();
			int y = (int)event.getY();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
			{
				// The view's screen position is subtracted, and then the inverted image matrix
				// maps the point into bitmap pixels. For example, with the view at (100, 0) and
				// the image scaled 2x, a touch at (300, 40) becomes (100, 20).
				int[] absPos = new int[2];
				mapView.getLocationOnScreen(absPos);
				int offsetX = x - absPos[0];
				int offsetY = y - absPos[1];
				float[] transPoint = {offsetX, offsetY};
				Matrix imageMatrix = mapView.getImageMatrix();
				Matrix invertedMatrix = new Matrix();
				imageMatrix.invert(invertedMatrix);
				invertedMatrix.mapPoints(transPoint);
				// scale the coords by the defined device scale
				transPoint[0] /= 1f * scale;
				transPoint[1] /= 1f * scale;
				x = (int)transPoint[0];
				y = (int)transPoint[1];

				// Taps outside the bitmap, on a colour with no region, or on a region that cannot
				// be attacked do nothing.
				if (x >= 0 && y >= 0 &&
						x < mapBitmap.getWidth() && y < mapBitmap.getHeight())
				{
					int color = mapBitmap.getPixel(x, y);
					Region region = Campaign.regionForColor(color);
					if (region != null) {
						if (region.isAttackable()) {
							Campaign.setSelectedRegion(region);
							if (mapView != null)
								mapView.setImageResource(R.drawable.clockloading);
							setControlsVisibility(View.INVISIBLE);
							LevelControl.reset();
							LevelControl.chooseObjective();
							LevelControl.setMission(LevelControl.getObjective());
							setResult(2);
							finish();
						}
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				break;
			}
		}

		// Always returns false, so no touch event is reported as consumed.
		return false;
	}

	public void planeSelectClick(View thisView) {
		Intent intent = new Intent(getApplicationContext(), AircraftSelect.class);
		startActivityForResult(intent, 1);
	}
}
