package com.jalvalia.Rps05;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** Base of the tests that begin behind the licence check, on a fresh save file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class GameTest {
	static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
	static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
	static final int A = KeyEvent.KEYCODE_Z, B = KeyEvent.KEYCODE_X, C = KeyEvent.KEYCODE_C;
	static final File RAM = new File("/data/data/com.jalvalia.Rps05/rps05.ram");
	Host h;

	@Before
	public void freshSave() {
		RAM.delete();
	}

	@After
	public void stop() throws Exception {
		if (h != null) h.stopLoop();
	}

	/** Behind the licence check, in the given scene. */
	Host begin(int mode) throws Exception {
		h = Host.behindLicence();
		h.enter(mode);
		h.frames(2);
		return h;
	}

	/** Title, then new game: the map of p.dat. */
	void newGame() throws Exception {
		begin(1);
		h.press(A);
		h.waitFor(() -> h.mode() == 3, 5000);
		// the town's opening event makes the leader visible
		h.waitFor(() -> CData.m_nState == CMap.eST_walk, 5000);
		waitStand();
	}

	/** B on the map: the menu, once it has slid in. */
	void openMenu() throws Exception {
		h.press(B);
		h.waitFor(() -> h.mode() == 4, 5000);
		h.frames(2);
		h.waitFor(() -> priv(CMenu.class, "m_nPhase") == 2, 5000);
	}

	/** Menu entry e from the entry row, then its list once it has slid in. */
	void entry(int e) throws Exception {
		for (int i = 0; i < e; i++) h.press(RIGHT);
		pick();
	}

	/** A, then the slide that follows. */
	void pick() throws Exception {
		h.press(A);
		settle();
	}

	/** Waits for the screen's slide to end: its timer is back at 0. */
	void settle() throws Exception {
		Class<?> screen = h.mode() == 8 ? CShop.class : CMenu.class;
		h.frames(2);
		h.waitFor(() -> priv(screen, "m_fTime") == 0, 5000);
	}

	/** Menu entry 7, the first slot, then back on the map. */
	void saveGame() throws Exception {
		openMenu();
		h.press(LEFT);
		h.press(A);
		h.waitFor(() -> h.mode() == 2, 5000);
		h.frames(20);
		h.press(A);
		h.waitFor(() -> h.mode() == 4, 10000);
		h.frames(12);
		h.press(B);
		h.waitFor(() -> h.mode() == 3, 5000);
	}

	static int priv(Class<?> c, String name) {
		return Host.staticInt(c, name);
	}

	static int phase() {
		return priv(CMap.class, "m_nPhase");
	}

	/** A on a script's pages (and yes on its questions) until the map stands again or the scene changes. */
	void readOn() throws Exception {
		for (int i = 0; i < 20 && h.mode() == 3 && phase() != 1; i++) {
			h.waitFor(() -> h.mode() != 3 || phase() == 1 || phase() == 10 || phase() == 13, 10000);
			if (h.mode() == 3 && phase() != 1) h.press(A);
			h.frames(1);
		}
	}

	void waitStand() throws Exception {
		h.waitFor(() -> h.mode() != 3 || priv(CMap.class, "m_nPhase") == 1, 10000);
	}

	/** Holds a pad key on the map until a step has been taken or refused, then releases it. */
	void walk(int key) throws Exception {
		waitStand();
		h.view.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		h.frames(3);
		h.view.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
		h.frames(1);
		waitStand();
	}

	/** The screen's pixel in the middle of the map tile dx, dy from the leader's. */
	int tileMiddle(int dx, int dy) {
		return h.screen().getPixel(280 + 336 + 24 + dx * 48, 120 + 216 + 24 + dy * 48);
	}
}
