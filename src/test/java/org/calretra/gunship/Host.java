/*
 * Runs an activity stack by hand for Robolectric. The deque of Entry holds the activities, with
 * the top at the head. Every input method ends in settle(), which repeatedly idles the main
 * looper, joins the threads the app started, opens the activities the top one started and closes
 * finished ones until nothing changes. frames() moves the looper clock 33 ms and calls
 * Game.instance.onDrawFrame only for an entry that got surface callbacks when open() pushed it.
 * The constructor must run first: it registers the billing service and the accelerometer and takes
 * the thread snapshot before the launcher starts.
 */
package org.calretra.gunship;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.android.vending.billing.UnpaidBillingService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Plays the Android host's part for the app under Robolectric, and no more: it starts the launcher
 * activity, opens each activity that the one on top starts, hands a finished one's result back to
 * its caller, idles the main looper, waits for the app's own threads, and on GameActivity calls
 * Game's renderer callbacks as the GL thread would (1280x720, a frame every 1/30 s).
 */
final class Host {
	static final int WIDTH = 1280, HEIGHT = 720;
	/**
	 * 33 ms is about 1/30 s, the length of one game frame.
	 */
	static final long FRAME_MS = 33;

	/** An activity on the stack with the request code and intent its caller started it with. */
	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final int requestCode;
		/**
		 * Set only after open() called the renderer's surface callbacks for this activity, so
		 * frames() draws only on an activity that has a surface.
		 */
		boolean surface;

		Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requestCode = requestCode;
		}
	}

	/**
	 * Used as a stack: push, peek and pop all work at the head, and the launcher sits at the
	 * bottom.
	 */
	private final ArrayDeque<Entry> stack = new ArrayDeque<Entry>();
	/**
	 * Threads that were running before the app started, or that have already been handled;
	 * waitThreads joins only threads outside this set.
	 */
	private final Set<Thread> known = new HashSet<Thread>();
	private Sensor accelerometer;

	/** Starts the app from its launcher; with billing, the stand-in is the device's billing service. */
	Host(boolean billing) {
		if (billing) {
			android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
			// Registers the service for the app's bind intent so that binding reaches
			// UnpaidBillingService; with billing false nothing answers the bind, and
			// MenuTest.billingWithoutService relies on that.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(UnpaidBillingService.bindIntent(), UnpaidBillingService.resolveInfo());
			shadowOf(app).setComponentNameAndServiceForBindService(UnpaidBillingService.COMPONENT, new UnpaidBillingService());
		}
		SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		// An accelerometer is registered so the app finds one, and tilt() can send events to its
		// listeners.
		accelerometer = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		((ShadowSensorManager) org.robolectric.shadow.api.Shadow.extract(sm)).addSensor(accelerometer);
		// The snapshot is taken before the launcher starts, so every thread that appears afterward
		// counts as one of the app's.
		known.addAll(Thread.getAllStackTraces().keySet());
		// Request code -1 marks an activity with no caller to receive its result; close() passes a
		// result back only for codes of 0 or more.
		stack.push(new Entry(Robolectric.buildActivity(TableOfContents.class).setup(), null, -1));
		settle();
	}

	Activity top() {
		return stack.peek().controller.get();
	}

	/** Leaves the app as the system does when its process ends: destroys every activity, top first. */
	void quit() {
		// Only the top activity is running, so it is paused and stopped before it is destroyed;
		// the ones below were already stopped when open() covered them.
		stack.pop().controller.pause().stop().destroy();
		while (!stack.isEmpty())
			stack.pop().controller.destroy();
	}

	/** Runs the host until nothing is left to do: looper work, app threads, started and finished activities. */
	void settle() {
		// At most 50 rounds; each round either finds more work and continues, or returns when the
		// looper, the threads and the activity stack are all quiet. If it never settles, it
		// throws.
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A thread may have ended and posted its work after the idle above.
			if (waitThreads() || !shadowOf(Looper.getMainLooper()).isIdle())
				continue;
			Activity top = top();
			ShadowActivity shadow = shadowOf(top);
			// Taking the start from the for-result queue and also from the plain started queue
			// keeps the two queues in step, so the same start is not seen again.
			ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
			if (started != null) {
				shadow.getNextStartedActivity();
				open(started.intent, started.requestCode);
				continue;
			}
			// The last remaining activity is never closed, even if it is finishing, so top()
			// always has an activity to return.
			if (top.isFinishing() && stack.size() > 1) {
				close();
				continue;
			}
			return;
		}
		throw new IllegalStateException("the app did not settle");
	}

	private void open(Intent intent, int requestCode) {
		Entry caller = stack.peek();
		// Follows Android's order: the caller is paused before the new activity is created and
		// stopped once the new one is set up.
		caller.controller.pause();
		Class<? extends Activity> type;
		try {
			// Needs an explicit component in the intent, because the class is loaded by that name.
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		Entry entry = new Entry(Robolectric.buildActivity(type, intent).setup(), intent, requestCode);
		caller.controller.stop();
		stack.push(entry);
		// Calls the renderer's surface callbacks the way the GL thread would, passing null for GL
		// and config; this is done only when a Game instance exists.
		if (entry.controller.get() instanceof GameActivity && Game.instance != null) {
			Game.instance.onSurfaceCreated(null, null);
			Game.instance.onSurfaceChanged(null, WIDTH, HEIGHT);
			entry.surface = true;
		}
	}

	private void close() {
		Entry done = stack.pop();
		Activity finished = done.controller.get();
		ShadowActivity result = shadowOf(finished);
		done.controller.pause().stop().destroy();
		Entry caller = stack.peek();
		// The result goes back only for starts made for a result, under the caller's original
		// intent and with the finished activity's code and data.
		if (done.requestCode >= 0)
			shadowOf(caller.controller.get()).receiveResult(done.intent, result.getResultCode(), result.getResultIntent());
		// Restart and resume bring the caller back to the front, as the system does when the
		// activity above it finishes.
		caller.controller.restart().resume();
	}

	/** Joins the threads the app started since the last look, but the pathfinding worker, which loops for the level. */
	private boolean waitThreads() {
		boolean waited = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (known.contains(t) || !t.isAlive())
				continue;
			if (isWorker(t)) {
				known.add(t);
				continue;
			}
			try {
				// Waits at most 20 s. A thread still running after that is marked as known anyway
				// and is not waited on again.
				t.join(20000);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			known.add(t);
			waited = true;
		}
		return waited;
	}

	/**
	 * A thread counts as a worker if PathfindingWorker is on its stack, or if it is a daemon, or
	 * if its name starts with Robolectric or Signal; such threads are never joined.
	 */
	private static boolean isWorker(Thread t) {
		for (StackTraceElement e : t.getStackTrace())
			if (e.getClassName().equals(PathfindingWorker.class.getName()))
				return true;
		return t.isDaemon() || t.getName().startsWith("Robolectric") || t.getName().startsWith("Signal");
	}

	/** Clicks the visible view whose text is {@code text}, or its nearest clickable parent. */
	void tap(String text) {
		View v = find(top().getWindow().getDecorView(), text);
		if (v == null)
			throw new IllegalArgumentException("no view shows \"" + text + "\" on " + top().getClass().getSimpleName());
		// Climbs to the nearest clickable ancestor. If there is none, it clicks the highest view
		// it reaches.
		while (!v.isClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		v.performClick();
		settle();
	}

	private static View find(View v, String text) {
		// Hidden subtrees are skipped; the search is depth first and returns the first match in
		// child order.
		if (!v.isShown())
			return null;
		// contentEquals compares the whole text, so a label that only contains the text does not
		// match.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Touches the screen at (x, y) and lifts, as a finger would, with a frame in between on the game. */
	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// A frame between press and release lets the game see the press and the release as
		// separate events.
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, and each action gets a new event that is recycled
		// after dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		top().dispatchTouchEvent(e);
		e.recycle();
		settle();
	}

	void key(int keyCode) {
		Activity a = top();
		// Down and up are sent together, so the activity sees one whole key press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		settle();
		// One frame lets the game act on the key before the caller reads its state.
		frames(1);
	}

	/** Tilts the device so that the accelerometer reads the pitch (radians) that GameActivity derives. */
	void tilt(float pitch) {
		// Splits gravity of 9.81 between the axes: sin(pitch) goes to the side axis and cos(pitch)
		// to z, so a pitch of 0.4 gives about 3.82 and 9.04.
		float x = (float) (9.81 * Math.sin(pitch));
		int rotation = ((GameActivity) top()).rotation;
		float[] values = new float[3];
		// The sine part goes on the axis that matches the display rotation GameActivity reports:
		// +x for 0, -x for 180, -y for 90 and +y for 270, with the other axis left at 0.
		values[0] = rotation == android.view.Surface.ROTATION_0 ? x : rotation == android.view.Surface.ROTATION_180 ? -x : 0;
		values[1] = rotation == android.view.Surface.ROTATION_270 ? x : rotation == android.view.Surface.ROTATION_0 || rotation == android.view.Surface.ROTATION_180 ? 0 : -x;
		values[2] = (float) (9.81 * Math.cos(pitch));
		SensorEvent e = SensorEventBuilder.newBuilder(accelerometer, values).build();
		SensorManager sm = (SensorManager) top().getSystemService(android.content.Context.SENSOR_SERVICE);
		((ShadowSensorManager) org.robolectric.shadow.api.Shadow.extract(sm)).sendSensorEventToListeners(e);
		settle();
	}

	/** Runs n frames of the game (or, elsewhere, lets the clock run as long). */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			// The clock moves first, so posts that fall due within the frame run before the draw.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			Entry e = stack.peek();
			// No drawing happens on an activity without a surface, or on one that is finishing.
			if (e.surface && Game.instance != null && !e.controller.get().isFinishing())
				Game.instance.onDrawFrame(null);
			settle();
		}
	}

	/** The screen on top and what it shows. */
	String screen() {
		StringBuilder b = new StringBuilder(top().getClass().getSimpleName()).append(':');
		if (top() instanceof GameActivity) {
			b.append(" state=").append(Game.pauseState);
			if (Game.pauseState == GameState.LEVELCOMPLETE)
				b.append(" overlay=\"").append(PauseOverlay.statusText).append('"');
			else if (Game.pauseState == GameState.LEVELINTRO)
				b.append(" overlay=\"").append(LevelControl.mission.getDescription()).append('"');
			else if (Game.pauseState == GameState.TUTORIAL)
				b.append(" overlay=\"").append(TutorialManager.getHint()).append('"');
			// Newlines are flattened so the screen description prints as one line.
			b.replace(0, b.length(), b.toString().replace('\n', ' '));
			b.append(" kills=").append(KillStats.getKills()).append(" vehicles=").append(KillStats.getHits())
					.append(" shots=").append(KillStats.points).append(" xp=").append(Progression.xp)
					.append(" timeLeft=").append(Math.max(0, (int) (LevelControl.timeLimit - Game.elapsedTime)));
		} else {
			List<String> texts = new ArrayList<String>();
			texts(top().getWindow().getDecorView(), texts);
			for (String t : texts)
				b.append(" [").append(t).append(']');
		}
		return b.toString();
	}

	private static void texts(View v, List<String> out) {
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString().replace('\n', ' '));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
	}

	/**
	 * Runs the user's part, one step a line or ';'-separated: "tap TEXT", "tap X,Y", "key back",
	 * "key menu", "tilt RADIANS", "frames N". Prints the screen after each step.
	 */
	void run(String steps) {
		System.out.println("start -> " + screen());
		// Steps are split at ';' or at newlines, and blank steps are skipped.
		for (String step : steps.split("[;\n]")) {
			step = step.trim();
			if (step.isEmpty())
				continue;
			String[] w = step.split(" ", 2);
			String arg = w.length > 1 ? w[1].trim() : "";
			// "tap 640,360" taps at those coordinates; any other argument, such as "tap Settings",
			// is taken as a view's text.
			if (w[0].equals("tap") && arg.matches("[0-9.]+,[0-9.]+"))
				tap(Float.parseFloat(arg.split(",")[0]), Float.parseFloat(arg.split(",")[1]));
			else if (w[0].equals("tap"))
				tap(arg);
			else if (w[0].equals("key"))
				key(arg.equals("menu") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK);
			else if (w[0].equals("tilt"))
				tilt(Float.parseFloat(arg));
			else if (w[0].equals("frames"))
				frames(Integer.parseInt(arg));
			else
				throw new IllegalArgumentException("unknown step: " + step);
			System.out.println(step + " -> " + screen());
		}
	}
}
