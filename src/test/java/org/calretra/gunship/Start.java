package org.calretra.gunship;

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
	static final String EXAMPLE = "tap Grenada: Operation URGENT FURY; tap 640,360; frames 5";

	@Test
	public void run() {
		new Host(true).run(System.getProperty("steps", EXAMPLE));
	}
}
