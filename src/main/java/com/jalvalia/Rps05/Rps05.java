/*
 * Runs the game as one full-screen activity whose content is Rps05SurfaceView. onCreate also
 * registers a battery receiver that copies level and scale into CUi and builds the license checker
 * objects, whose callback stores its result in static fields. Lifecycle callbacks forward to the
 * view's static sound object; onResume resumes sound only while the window has focus, otherwise
 * onWindowFocusChanged resumes it when focus returns. Static fields let other classes reach the
 * activity, its window and the license result without a reference.
 */
package com.jalvalia.Rps05;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

public class Rps05 extends Activity {
	public static Window m_pWindow;
	static public Rps05 	m_pActivity;										// コンテキスト
	private static Rps05SurfaceView view;

	// BatteryAPI
	private static IntentFilter m_pIF;
	/**
	 * Runs for each battery change broadcast while registered; missing extras default to 0.
	 */
	private BroadcastReceiver m_pBR = new BroadcastReceiver() {
	  @Override public void onReceive(Context con, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)){
        CUi.m_nBtyNow = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,0);
        CUi.m_nBtyMax = intent.getIntExtra(BatteryManager.EXTRA_SCALE,0);
      }
    }
	};
	/**
	 * Set while the window lacks focus; onResume reads it so sound resumes only once focus is
	 * back.
	 */
	private static boolean m_bFocusLost;
	public static Runtime m_pRuntime;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// License state starts empty on each creation: m_nCode 0 means no answer yet, and
		// LCCallback later sets 1, 2 or 3.
		m_nCode = 0;
		m_nErr = null;

		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// タイトルバーを消す
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	// フルスクリーン

		m_pWindow = getWindow();
		CData.m_sPkgName = getPackageName();

		m_pActivity = this;

		view = new Rps05SurfaceView(getApplication());
		setContentView(view);
		// BatteryAPI:生存中呼ばれる
		m_pIF = new IntentFilter();
    m_pIF.addAction(Intent.ACTION_BATTERY_CHANGED);
    // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current level right after
    // registering; onDestroy unregisters it.
    this.registerReceiver(m_pBR,m_pIF);

    //GooglePlay ライセンス確認
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		m_pLCC = new LCCallback();
		m_pSmp = new ServerManagedPolicy(getApplication(), new AESObfuscator(CConst.CNUM, getPackageName(), deviceId));
		m_pLC = new LicenseChecker(getApplication(), m_pSmp, "YOUR_BASE64_PUBLIC_KEY");
		m_bFocusLost = false;
		m_pRuntime = Runtime.getRuntime();
}

	/* アクティビティがユーザに対して見える状態になった時に呼び出される */
  @Override
	protected void onStart() {
		super.onStart();
		Rps05SurfaceView.m_pSound.onStart();
		Log.w("[STATE]","Start");
	}

  /* アクティビティが見えなくなってから、次に処理が再開されるまでの間にCall */
	@Override
	protected void onStop() {
		super.onStop();
		Rps05SurfaceView.m_pSound.onStop();
    Log.w("[STATE]","Stop");
	}

	/** メッセージダイアログ等の一時的な制御 */
  @Override
	protected void onPause() {
		super.onPause();
		Rps05SurfaceView.m_pSound.onPause();
		Log.w("[STATE]","Pause");
	}

	/** メッセージダイアログから復帰時 */
  @Override
	protected void onResume() {
		super.onResume();
		// When focus was lost, sound waits for onWindowFocusChanged instead of resuming here.
		if(!m_bFocusLost) Rps05SurfaceView.m_pSound.onResume();
		Log.w("[STATE]","Resume");
	}

	/* アクティビティが破棄される直前にコール */
  @Override
	protected void onDestroy() {
		super.onDestroy();
    Rps05SurfaceView.m_pSound.onStop();
		view = null;
		Thread.interrupted();

		// Matches the registerReceiver in onCreate; the receiver must not be unregistered twice.
		unregisterReceiver(m_pBR);	// レシーバーの登録解除
		m_pBR = null;
		m_pIF = null;
    if(m_pLCC != null) {
    	m_pLCC = null;
    }
    if(m_pLC != null) {
    	// Lets the checker release its resources before the reference is dropped.
    	m_pLC.onDestroy();
    	m_pLC = null;
    }
    Log.w("[STATE]","Destroy");
	}

	/* アクティビティが表示状態に変化する時にコール */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus){
			m_bFocusLost = false;
			// The sound restarts now that the window has focus again.
			Rps05SurfaceView.m_pSound.onResume();
		}else{
			m_bFocusLost = true;
		}
		// Reapplies the fixed orientation from CData.m_nScrDir on every focus change: 0 is
		// portrait, any other value landscape.
		if(CData.m_nScrDir == 0) {
			m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	// 画面表示固定 縦
		}else{
			m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	// 画面表示固定 横
		}
		Log.w("[STATE]","onWindowFocusChanged:"+hasWindowFocus());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a confirmation dialog instead of closing: MSG[5] finishes the activity and
		// MSG[6] only dismisses the dialog.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setMessage(CConst.MSG[9]);
			dlg.setPositiveButton(CConst.MSG[5],new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					finish();
				}
			});
			dlg.setNegativeButton(CConst.MSG[6],new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			dlg.create();
			dlg.show();
			return false;
		}
		return super.onKeyDown(keyCode,event);
	}

    /**
     * Width of the visible display frame, the window area not covered by system decorations; getSY
     * returns its height.
     */
    public static int getSX(Window window) {
	    final Rect rect = new Rect();
	    window.getDecorView().getWindowVisibleDisplayFrame(rect);
	    System.out.println("X top:"+rect.top+" bottom:"+rect.bottom+" left:"+rect.left+" right:"+rect.right);
	    return rect.right-rect.left;
    }
    public static int getSY(Window window) {
	    final Rect rect = new Rect();
	    window.getDecorView().getWindowVisibleDisplayFrame(rect);
	    System.out.println("Y top:"+rect.top+" bottom:"+rect.bottom+" left:"+rect.left+" right:"+rect.right);
	    return rect.bottom-rect.top;
    }

    /**
     * Logs heap figures in kilobytes; used memory is total minus free within the current heap.
     */
    public static void viewHeap() {
      Log.v("Runtime","totalMemory[KB] = " + (int)(m_pRuntime.totalMemory()/1024));
      Log.v("Runtime","freeMemory[KB] = " + (int)(m_pRuntime.freeMemory()/1024));
      Log.v("Runtime","usedMemory[KB] = " + (int)((m_pRuntime.totalMemory() - m_pRuntime.freeMemory())/1024));
      Log.v("Runtime","maxMemory[KB] = " + (int)(m_pRuntime.maxMemory()/1024));
    }

    public static int m_nCode;
    public static LicenseChecker m_pLC;
    public static LicenseCheckerCallback m_pLCC;
    public static ServerManagedPolicy m_pSmp;
    public static LicenseCheckerCallback.ApplicationErrorCode m_nErr;
    /**
     * Each result is ignored once the activity is finishing; otherwise m_nCode becomes 1 for
     * allow, 2 for dontAllow, or 3 for an error whose code is kept in m_nErr.
     */
    private class LCCallback implements LicenseCheckerCallback {
      @Override
      public void allow() { if(!isFinishing()) { m_nCode = 1; } }
      @Override
	    public void dontAllow() { if(!isFinishing()) { m_nCode = 2; } }
      @Override
  	  public void applicationError(ApplicationErrorCode	errorCode) { if(!isFinishing()) { m_nCode = 3; m_nErr = errorCode; } }
	  }

  	public boolean isPortrait(){
      // Reads the current configuration each call rather than the orientation requested in
      // onWindowFocusChanged.
      return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
  	}
}
