/*
 * Hosts the game in a GameSurfaceView and turns accelerometer readings into two angles passed to
 * GameSurfaceView.forwardTilt. Sensors are registered in onCreate and onResume and unregistered in
 * onPause, alongside the view's own pause and resume calls. The display rotation read during
 * registration decides how the raw axes are remapped.
 */
package org.calretra.gunship;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import java.util.TimerTask;

public class GameActivity extends Activity implements SensorEventListener {
	private GameSurfaceView gameView = null;
	private TimerTask timerTask;
	private static boolean running = false;
	SensorManager sensorManager = null;
	Sensor accelerometer = null;
	int rotation;

	/**
	 * Uses the first accelerometer found. If there is none, sensorManager is set to null so that
	 * onPause skips unregistering. Rotation is read by reflection through getRotation, and any
	 * failure falls back to ROTATION_90, the same mapping that the switch default uses.
	 */
	private void setupSensors() {
		sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		if (sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0) {
			accelerometer = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		} else {
			sensorManager = null;
		}
		try {
			rotation = (Integer)Display.class.getMethod("getRotation").invoke(getWindowManager().getDefaultDisplay());
		} catch (Exception e) {
			rotation = Surface.ROTATION_90;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN ,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);    

		running = true;
		if (running) {
			gameView = new GameSurfaceView(this);
			setContentView(gameView);
			setupSensors();
		}
	}
	
	@Override
	protected void onDestroy() {
		running = false;
		super.onDestroy();
		if (timerTask == null || timerTask.cancel()) {
			Game.instance = null;
			gameView = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		if (gameView != null)
			gameView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sensors are registered again only when the view exists, matching the unregister in
		// onPause.
		if (gameView != null) {
			setupSensors();
			gameView.onResume();
		}
	}

	@Override
	public final void onSensorChanged(SensorEvent e) {
		if (e.sensor == accelerometer) {
			double pitch;
			double x, y, z;
			double sumsq;

			x = e.values[0];
			y = e.values[1];
			z = e.values[2];
			// Remaps device x and y into screen axes for the current rotation, while z is used
			// unchanged. For example, with ROTATION_90 a reading of (0, 9.8, 0) becomes x = -9.8
			// and y = 0.
			switch (rotation) {
			case Surface.ROTATION_0: // Portrait
				x = e.values[0];
				y = e.values[1];
				break;
			case Surface.ROTATION_90:
				x = -e.values[1];
				y = e.values[0];
				break;
			case Surface.ROTATION_180: // same as portrait but upside-down
				x = -e.values[0];
				y = -e.values[1];
				break;
			case Surface.ROTATION_270:
				x = e.values[1];
				y = -e.values[0];
				break;
			default: // case Surface.ROTATION_90:
				x = -e.values[1];
				y = e.values[0];
				break;
			}

			sumsq = x * x + y * y + z * z;
			// A zero vector would cause a division by zero, so that reading is skipped. Both
			// angles are arcsines of a normalised component and lie in [-pi/2, pi/2]; for example,
			// x = -9.8 with y = z = 0 gives pitch -pi/2 and a second angle of 0.
			if (sumsq != 0) {
				
				pitch = Math.asin(x / Math.sqrt(sumsq));
				GameSurfaceView.forwardTilt((float)pitch, (float)(Math.asin(z / Math.sqrt(sumsq))));
			}
		}
	}
}
