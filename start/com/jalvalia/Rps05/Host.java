package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays on a device and Robolectric leaves out: it runs the Rps05
 * Activity through its life cycle, hands the SurfaceView a surface (a Canvas over a Bitmap of the
 * display's size) and starts the game's own thread through surfaceCreated. What the display shows
 * can be saved as a PNG.
 */
public class Host implements SurfaceHolder {
	public final ActivityController<Rps05> controller;
	public final Rps05 activity;
	public final Rps05SurfaceView view;
	private final SurfaceHolder m_pOrg;
	private final Bitmap m_iWork;
	private final Bitmap m_iShown;
	private final Object m_pLock = new Object();

	private Host() throws Exception {
		// CRam keeps its file where Android keeps the app's data.
		new File("/data/data/com.jalvalia.Rps05").mkdirs();
		controller = Robolectric.buildActivity(Rps05.class).create().start().resume().visible();
		controller.windowFocusChanged(true);
		activity = controller.get();
		view = (Rps05SurfaceView)field(Rps05.class, "view").get(null);
		m_pOrg = view.getHolder();
		m_iWork = Bitmap.createBitmap(Rps05SurfaceView.SX, Rps05SurfaceView.SY, Bitmap.Config.ARGB_8888);
		m_iShown = Bitmap.createBitmap(Rps05SurfaceView.SX, Rps05SurfaceView.SY, Bitmap.Config.ARGB_8888);
		field(Rps05SurfaceView.class, "m_pSH").set(view, this);
	}

	/** Starts the Activity and hands it the surface, so that the game's thread runs from the logo. */
	public static Host start() throws Exception {
		Host h = new Host();
		h.view.surfaceCreated(h);
		return h;
	}

	/**
	 * Starts the game and lets the logo load everything until the licence check's refusal has set
	 * mode 99, then stops the loop there, so that a scene can be entered behind the check.
	 */
	public static Host behindLicence() throws Exception {
		Host h = start();
		h.waitFor(() -> h.mode() == 99, 60000);
		h.stopLoop();
		return h;
	}

	/** Ends the game's thread as surfaceDestroyed does, and waits until it has left its loop. */
	public void stopLoop() throws Exception {
		Thread t = (Thread)field(Rps05SurfaceView.class, "m_pTH").get(null);
		view.surfaceDestroyed(this);
		if (t != null) t.join(10000);
	}

	/** Enters a scene with the view's own chg_loop_mode and starts the loop again. */
	public void enter(int mode) throws Exception {
		Method m = Rps05SurfaceView.class.getDeclaredMethod("chg_loop_mode", int.class);
		m.setAccessible(true);
		m.invoke(view, mode);
		view.surfaceCreated(this);
	}

	public int mode() {
		return staticInt(Rps05SurfaceView.class, "m_nMode");
	}

	/** Presses and releases a key, each held until the game's loop has seen it. */
	public void press(int keyCode) throws Exception {
		int before = Rps05SurfaceView.m_nPad[2];
		view.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		int bit = Rps05SurfaceView.m_nPad[0] & ~before;
		waitFor(() -> (Rps05SurfaceView.m_nPad[2] & bit) == bit, 10000);
		view.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		waitFor(() -> (Rps05SurfaceView.m_nPad[2] & bit) == 0, 10000);
	}

	/** Waits until the condition holds; fails after timeout milliseconds. */
	public void waitFor(BooleanSupplier cond, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out in mode " + mode());
			Thread.sleep(5);
		}
	}

	/** Lets the loop run for about the given number of frames. */
	public void frames(int n) throws Exception {
		Thread.sleep((long)n * CData.SYNC + 20);
	}

	/** A copy of what the display shows now. */
	public Bitmap screen() {
		synchronized (m_pLock) {
			return m_iShown.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/** Saves what the display shows as target/screens/NAME.png and returns the file. */
	public File save(String name) throws Exception {
		File f = new File("target/screens/" + name + ".png").getAbsoluteFile();
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	public static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static int staticInt(Class<?> c, String name) {
		try {
			return field(c, name).getInt(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// ----- SurfaceHolder: a canvas over the display bitmap; a posted frame becomes the shown one
	@Override public Canvas lockCanvas() {
		synchronized (m_pLock) {
			return new Canvas(m_iWork);
		}
	}
	@Override public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
	@Override public void unlockCanvasAndPost(Canvas canvas) {
		synchronized (m_pLock) {
			new Canvas(m_iShown).drawBitmap(m_iWork, 0, 0, null);
		}
	}
	@Override public void addCallback(Callback callback) { m_pOrg.addCallback(callback); }
	@Override public void removeCallback(Callback callback) { m_pOrg.removeCallback(callback); }
	@Override public boolean isCreating() { return false; }
	@Override public void setType(int type) {}
	@Override public void setFixedSize(int width, int height) {}
	@Override public void setSizeFromLayout() {}
	@Override public void setFormat(int format) {}
	@Override public void setKeepScreenOn(boolean screenOn) {}
	@Override public Surface getSurface() { return m_pOrg.getSurface(); }
	@Override public Rect getSurfaceFrame() { return new Rect(0, 0, m_iWork.getWidth(), m_iWork.getHeight()); }
}
