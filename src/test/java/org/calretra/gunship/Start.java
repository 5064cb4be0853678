/*
 * Runs a scripted session from the launcher, taking the steps from the "steps" property or the
 * built-in example, and asserts where the session ends only for the example.
 */
package org.calretra.gunship;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app from its launcher under Robolectric and runs the user's steps from the system
 * property "steps" (see Host.run), printing the screen after each; without it, the example below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Start {
	/**
	 * Steps are separated by semicolons; tap takes either a label or x,y coordinates on the
	 * 1280x720 screen.
	 */
	static final String EXAMPLE = "tap Grenada: Operation URGENT FURY; tap 702,206; tap 640,360; tap 640,300; frames 30;"
			+ " key back; tap 640,360; frames 2200; tap 640,360";

	@Test
	public void run() {
		Host host = new Host(true);
		host.run(System.getProperty("steps", EXAMPLE));
		// A user's script may end on any screen, so the final screen is checked only when the
		// example ran.
		if (System.getProperty("steps") == null)
			assertEquals(UpgradeSelect.class, host.top().getClass());
	}
}
