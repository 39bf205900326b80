package com.jalvalia.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: the start loads everything behind the logo, and the licence stand-in's refusal ends it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartTest {
	private Host h;

	@After
	public void stop() throws Exception {
		if (h != null) h.stopLoop();
	}

	@Test
	public void logoLoadsThenTheRefusalIsDrawn() throws Exception {
		h = Host.start();
		h.waitFor(() -> h.mode() == 99, 60000);
		h.frames(2);
		assertEquals(2, Rps05.m_nCode);
		assertEquals(50, Host.staticInt(Rps05SurfaceView.class, "m_nPhase"));
		// the sine table was loaded at phase 10: sin(pi/2) is one
		assertEquals(4095, CMath.fx_sin(6434));
		Bitmap s = h.screen();
		assertTrue("message drawn", lit(s, 32, 50, 460, 110) > 200);
		assertEquals("nothing else drawn", 0, lit(s, 0, 150, s.getWidth(), s.getHeight()));
		// the surface goes and comes back at once: only the new loop runs on
		Thread old = (Thread) Host.field(Rps05SurfaceView.class, "m_pTH").get(null);
		h.view.surfaceDestroyed(h);
		h.view.surfaceCreated(h);
		old.join(2000);
		assertFalse("the old loop has ended", old.isAlive());
	}

	@Test
	public void backAsksBeforeFinishing() throws Exception {
		h = Host.behindLicence();
		h.view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(CConst.MSG[9], shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(h.activity.isFinishing());

		h.view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(CConst.MSG[5], d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(h.activity.isFinishing());
	}

	/** Counts the pixels in the rectangle that are not black. */
	static int lit(Bitmap b, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((b.getPixel(x, y) & 0xFFFFFF) != 0) n++;
		return n;
	}
}
