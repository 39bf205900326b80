/*
 * Drives the running game under Robolectric to check touch keys, the time bar, where the game
 * picture sits on different displays, and sound. Private static state of CUi, Rps05SurfaceView and
 * CSound is read by reflection through Host.field. Each test reaches its scene through the
 * GameTest helpers or Host.start. Before newGame starts a fresh host, the running loop is stopped
 * with stopLoop.
 */
package com.jalvalia.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;

/** J20 touch keys, J21 time bar, J22 screen size and fit, J23 sound requests. */
public class DeviceTest extends GameTest {
	/**
	 * Key rows as these tests use them: [0] the down arrow, [4] OK, [5] and [6] soft keys. Each
	 * row holds x, y, width and height, and in [4] a MSG_COMMAND index, or -1 when the key is
	 * hidden.
	 */
	private static int[][] keys() throws Exception {
		return (int[][]) Host.field(CUi.class, "m_nKeyLayout").get(null);
	}

	/**
	 * Down time and event time are both now, and the event goes straight to the view's
	 * onTouchEvent.
	 */
	private void touch(int action, int x, int y) {
		long t = SystemClock.uptimeMillis();
		h.view.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void touchKeysFollowTheirMasksAndShowTheScenesCommands() throws Exception {
		begin(1);
		int[] down = keys()[0];
		// the down arrow's corner lies outside its triangle
		touch(MotionEvent.ACTION_DOWN, down[0] + 4, down[1] + down[3] - 4);
		// The touch lies inside the key's box but outside its mask, so no pad bit is set.
		assertEquals(0, Rps05SurfaceView.m_nPad[0]);
		touch(MotionEvent.ACTION_DOWN, down[0] + down[2] / 2, down[1] + 8);
		assertEquals(8, Rps05SurfaceView.m_nPad[0]);
		// The held down key moves the title cursor from new game to load.
		h.waitFor(() -> priv(CTitle.class, "m_nCur") == 1, 5000);
		touch(MotionEvent.ACTION_UP, down[0] + down[2] / 2, down[1] + 8);
		assertEquals(0, Rps05SurfaceView.m_nPad[0]);
		// OK under the finger confirms: load, on an empty save the file screen
		int[] ok = keys()[4];
		touch(MotionEvent.ACTION_DOWN, ok[0] + ok[2] / 2, ok[1] + ok[3] / 2);
		h.waitFor(() -> h.mode() == 2, 5000);
		touch(MotionEvent.ACTION_UP, ok[0] + ok[2] / 2, ok[1] + ok[3] / 2);

		// the map shows menu on a soft key, the menu shows cancel and hides the other
		h.stopLoop();
		newGame();
		// 3 is the menu label in MSG_COMMAND, and 1 is cancel.
		assertEquals(3, keys()[5][4]);
		openMenu();
		assertEquals(1, keys()[5][4]);
		assertEquals(-1, keys()[6][4]);
		h.save("keys_menu");
		// key size and style from the system page move and resize the keys
		entry(6);
		// Six downs from the volume row reach the key size row, and RIGHT picks its second value.
		for (int i = 0; i < 6; i++) h.press(DOWN);
		h.press(RIGHT);
		assertEquals("size 1.25", 80, keys()[0][2]);
		// The next row is the key order, and its second style moves the down arrow's x to 80.
		h.press(DOWN);
		h.press(RIGHT);
		assertEquals("the second style", 80, keys()[0][0]);
		h.save("keys_style");
	}

	@Test
	public void timeBarShowsTheBatteryAndTheClock() throws Exception {
		newGame();
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 57);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		h.activity.sendBroadcast(battery);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		h.frames(3);
		Bitmap bar = (Bitmap) Host.field(Rps05SurfaceView.class, "m_iTB").get(null);
		Bitmap[] digit = (Bitmap[]) Host.field(CUi.class, "m_iTb").get(null);
		// Level 57 of 100 draws digit 5 at x 40 and digit 7 at x 48, both on row 26.
		assertTrue("5", same(bar, 40, 26, digit[5]));
		assertTrue("7", same(bar, 48, 26, digit[7]));
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), priv(CUi.class, "m_nHour"));
		h.save("timebar");
		// no extras: the bar is still drawn
		h.activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		h.frames(3);
		assertEquals(3, h.mode());
		// Without extras, the second digit place shows 0.
		assertTrue(same(bar, 48, 26, digit[0]));
	}

	/**
	 * True only when every pixel of digit matches bar at offset x, y.
	 */
	private static boolean same(Bitmap bar, int x, int y, Bitmap digit) {
		for (int j = 0; j < digit.getHeight(); j++)
			for (int i = 0; i < digit.getWidth(); i++)
				if (bar.getPixel(x + i, y + j) != digit.getPixel(i, j)) return false;
		return true;
	}

	/**
	 * The rectangle the game picture is drawn into on the display.
	 */
	private static Rect dst() throws Exception {
		return (Rect) Host.field(Rps05SurfaceView.class, "m_rDst").get(null);
	}

	@Test
	public void largerDisplayCentresTheGameAndFitScalesItFiltered() throws Exception {
		h = Host.start();
		h.waitFor(() -> h.mode() == 99, 60000);
		// A 720x480 picture at scale 1 on 1280x720 is centred: x = (1280 - 720) / 2 = 280 and y =
		// (720 - 480) / 2 = 120.
		assertEquals(new Rect(280, 120, 1000, 600), dst());
		assertEquals("the frame around it", 0xFF000000, h.screen().getPixel(100, 360));
		h.stopLoop();
		newGame();
		openMenu();
		entry(6);
		// Five downs reach the screen size row, and RIGHT turns fit on.
		for (int i = 0; i < 5; i++) h.press(DOWN);
		h.press(RIGHT);
		h.frames(2);
		assertTrue(CData.m_bFit);
		// Fit scales by 720 / 480 = 1.5 to 1080x720, centred at x = (1280 - 1080) / 2 = 100.
		assertEquals(new Rect(100, 0, 1180, 720), dst());
		assertTrue("filtered", CUtil.m_pPaint.isFilterBitmap());
		h.save("fit");
	}

	@Test
	@Config(qualifiers = "w1440dp-h960dp-land-mdpi")
	public void exactMultipleFillsTheDisplay() throws Exception {
		h = Host.start();
		// 1440x960 is exactly twice 720x480, so scale 2 fills the display.
		assertEquals(2, CData.m_nScale);
		assertEquals(new Rect(0, 0, 1440, 960), dst());
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp-land-mdpi")
	public void smallerDisplayIsFitted() throws Exception {
		h = Host.start();
		assertTrue(CData.m_bFit);
		assertEquals(new Rect(0, 0, 480, 320), dst());
		h.waitFor(() -> h.mode() == 99, 60000);
		h.save("small");
	}

	@Test
	@Config(qualifiers = "w720dp-h1280dp-port-mdpi")
	public void portraitPlacesTheGameAtTheTop() throws Exception {
		h = Host.start();
		assertEquals(1, CData.m_nScale);
		// Only the top edge differs from the landscape case: 0 instead of 120.
		assertEquals(new Rect(280, 0, 1000, 480), dst());
		h.waitFor(() -> h.mode() == 99, 60000);
		h.save("portrait");
	}

	@Test
	public void soundRequestsReachTheSoundAndFollowTheActivity() throws Exception {
		// Robolectric's media player plays anything once it has a length for it
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		begin(1);
		SoundPool pool = (SoundPool) Host.field(CSound.class, "m_pSe").get(null);
		h.press(DOWN);
		h.frames(2);
		// Moving the title cursor requests sound 3, played from s03.
		assertTrue("cursor SE 3", shadowOf(pool).wasResourcePlayed(R.raw.s03));
		h.stopLoop();
		newGame();
		MediaPlayer[] bgm = (MediaPlayer[]) Host.field(CSound.class, "m_pBgm").get(null);
		h.frames(2);
		assertEquals("the town's music from its opening event", 1, CSound.getBgm());
		assertTrue(bgm[1].isPlaying());
		assertTrue(bgm[1].isLooping());

		// Pause stops the music and resume restarts it, but only while the window has focus.
		// Regaining focus restarts it.
		h.controller.pause();
		assertFalse(bgm[1].isPlaying());
		h.controller.resume();
		assertTrue(bgm[1].isPlaying());
		h.controller.windowFocusChanged(false);
		h.controller.pause();
		h.controller.resume();
		assertFalse("no sound without focus", bgm[1].isPlaying());
		h.controller.windowFocusChanged(true);
		assertTrue(bgm[1].isPlaying());
		h.controller.pause();
		h.controller.stop();
		// Stop releases the player and clears its slot. Start and resume create and play a new
		// one.
		assertNull("released", ((MediaPlayer[]) Host.field(CSound.class, "m_pBgm").get(null))[1]);
		h.controller.start();
		h.controller.resume();
		assertTrue(((MediaPlayer[]) Host.field(CSound.class, "m_pBgm").get(null))[1].isPlaying());

		// the system page's volume row sets the volume of what plays
		openMenu();
		entry(6);
		h.press(RIGHT);
		MediaPlayer now = ((MediaPlayer[]) Host.field(CSound.class, "m_pBgm").get(null))[1];
		// The expected percentage is the stored value rounded down to a multiple of 12, plus 12;
		// for example 50 gives 48 + 12 = 60. It is compared with the left volume times 100,
		// rounded.
		assertEquals(CData.get(4529) / 12 * 12 + 12, (int) (shadowOf(now).getLeftVolume() * 100 + 0.5f));
	}
}
