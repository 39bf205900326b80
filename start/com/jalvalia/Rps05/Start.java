package com.jalvalia.Rps05;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs Rps05 under Robolectric on a 1280x720 landscape display, as a device would, and
 * saves what the display shows: the loading logo with its percentage, then the licence message.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Host h = Host.start();
		h.waitFor(() -> Host.staticInt(Rps05SurfaceView.class, "m_nPhase") >= 24, 60000);
		System.out.println("logo: " + h.save("logo"));
		h.waitFor(() -> h.mode() == 99, 60000);
		h.frames(3);
		System.out.println("licence: " + h.save("licence"));
		h.stopLoop();
		h.controller.pause().stop().destroy();
	}
}
