/*
 * Wraps an Android MediaPlayer per music track and one SoundPool for sound effects, with all state
 * in static fields so every instance shares the same players, IDs and volumes. init must run first
 * to create the pool and set every volume to 100. onStart then loads each track and effect, and
 * onStop releases the players and unloads the effects, so loading is redone on each start/stop
 * cycle. One track is current at a time: playBgm stops the previous one before starting the new
 * one, and onPause/onResume suspend and restart that same track.
 */
package com.jalvalia.Rps05;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

//===============================================================
//	CSound クラス定義
//---------------------------------------------------------------
//	システムに依存するサウンド処理を行う。
//===============================================================
public class CSound {
	//-----------------------------------------------------------
	//	定数定義
	//-----------------------------------------------------------
	public static final int BGM_MAX = 8;					// BGM最大数
	public static final int SE_MAX = 36;					// SE最大数

	//-----------------------------------------------------------
	//	フィールド
	//-----------------------------------------------------------
	private static Context	m_pContext;						// コンテキスト
	/**
	 * One player per track slot; a slot stays null if loading failed, and again after onStop.
	 */
	private static MediaPlayer[] m_pBgm = new MediaPlayer[BGM_MAX];// BGM
	/**
	 * Volumes are percentages scaled to 0.0-1.0 when applied, e.g. 75 becomes 0.75f.
	 */
	private static int[] m_nBgmVol = new int[BGM_MAX];		// BGM音量
	/**
	 * Starts at 0 after init, so the first playBgm call stops slot 0 even if nothing was playing.
	 */
	private static int	m_nBgm;								// 再生中BGMのID
	private static SoundPool m_pSe;							// SE
	/**
	 * Sample IDs returned by SoundPool.load, indexed by effect number.
	 */
	private static int[] m_nSeId = new int[SE_MAX];			// SEのID
	private static int[] m_nSeVol = new int[SE_MAX];		// SE音量
	/**
	 * Set only when onPause actually paused a playing track, so onResume does not start music that
	 * was already stopped.
	 */
	private static boolean m_bPaused;						// onPauseで止めたBGMがある

	//===========================================================
	//		サウンド処理
	//===========================================================
	//-----------------------------------------------------------
	//	初期化処理
	//-----------------------------------------------------------
	public void init(Context c) {
		m_pContext = c;
		// The pool can mix up to SE_MAX effects at once on the music stream.
		m_pSe = new SoundPool(SE_MAX, AudioManager.STREAM_MUSIC, 0);
		m_nBgm = 0;
		int i;
		for(i = 0; i < BGM_MAX; i++) { m_nBgmVol[i] = 100; }
		for(i = 0; i < SE_MAX; i++) { m_nSeVol[i] = 100; }
	}

	//-----------------------------------------------------------
	//	BGMのロード
	//-----------------------------------------------------------
	public void loadBgm(int n) {
		if(n < 0 || n >= BGM_MAX) { return; }
		try {
			// BGMのリソースIDは連番
			m_pBgm[n] = MediaPlayer.create(m_pContext, 2130968576+n);
		} catch(Exception e) {
			Log.e("[ERR]", "CSound.loadBgm[" + n + "]:" + e);
		}
	}

	//-----------------------------------------------------------
	//	BGM再生
	//-----------------------------------------------------------
	public void playBgm(int n, boolean flag) {
		// A track that failed to load or was released is ignored without error.
		if(m_pBgm[n] == null) { return; }
		// Asking again for the track already playing leaves it running instead of restarting it
		// from the beginning.
		if(m_nBgm == n && m_pBgm[n].isPlaying()) { return; }
		// Rewinds and pauses the previous track; stopBgm's exception handling covers an empty
		// slot.
		stopBgm(m_nBgm);
		m_nBgm = n;
		m_pBgm[n].setLooping(flag);
		try {
				 // e.g. a stored volume of 50 gives 0.5f on both channels.
				 m_pBgm[n].setVolume(m_nBgmVol[n] / 100f, m_nBgmVol[n] / 100f);
			m_pBgm[n].seekTo(0);
			m_pBgm[n].start();
		} catch(Exception e) {
			Log.e("[ERR]", "CSound.playBgm:" + e);
		}
	}

	//-----------------------------------------------------------
	//	BGM停止（一時停止）
	//-----------------------------------------------------------
	public void pauseBgm(int n) {
		try {
			m_pBgm[n].pause();
		} catch(Exception e) {
			Log.e("[ERR]", "CSound.pauseBgm:" + e);
		}
	}

	//-----------------------------------------------------------
	//	BGM停止
	//-----------------------------------------------------------
	public void stopBgm(int n) {
		try {
			// Seeking before pausing leaves the track at its start, so a later start plays from
			// the beginning, unlike pauseBgm.
			m_pBgm[n].seekTo(0);
			m_pBgm[n].pause();
		} catch(Exception e) {
			Log.e("[ERR]", "CSound.stop:" + e);
		}
	}

	//-----------------------------------------------------------
	//	再生中のBGM番号の取得
	//-----------------------------------------------------------
	public static int getBgm() {
		return m_nBgm;
	}

	//-----------------------------------------------------------
	//	SEのロード
	//-----------------------------------------------------------
	public void loadSe(int n) {
		if(n < 0 || n >= SE_MAX) { return; }
		try {
			// SEのリソースIDはBGMの後に連番
			m_nSeId[n] = m_pSe.load(m_pContext, 2130968584+n, 1);
		} catch(Exception e) {
			Log.e("[ERR]", "CSound.loadSe[" + n + "]:" + e);
		}
	}

	//-----------------------------------------------------------
	//	SE再生
	//-----------------------------------------------------------
	public void playSe(int n) {
		if(n < 0) { return; }
		// Plays the stored sample at equal volume on both channels, priority 1, no loop (0) and
		// normal rate 1.0.
		m_pSe.play(m_nSeId[n], m_nSeVol[n] / 100f, m_nSeVol[n] / 100f, 1, 0, 1.0f);
	}

	//-----------------------------------------------------------
	//	音量
	//-----------------------------------------------------------
	// BGM
	public static void setBgmVol(int n) {
		int i;
		// Every track slot gets the same volume, which is then applied at once to the current
		// track.
		for(i = 0; i < BGM_MAX; i++) { m_nBgmVol[i] = n; }
		try {
			if(m_pBgm[m_nBgm] != null) {
				 m_pBgm[m_nBgm].setVolume(m_nBgmVol[m_nBgm] / 100f, m_nBgmVol[m_nBgm] / 100f);
			}
		} catch(Exception e) {
			Log.e("[ERR]", "CSound.setBgmVol:" + e);
		}
	}

	// SE
	public static void setSeVol(int n) {
		int i;
		// Applied only when playSe next starts an effect; effects already sounding keep their
		// volume.
		for(i = 0; i < SE_MAX; i++) { m_nSeVol[i] = n; }
	}

	//-----------------------------------------------------------
	//	onStart()
	//-----------------------------------------------------------
	public void onStart() {
		// BGMのロード
		int i;
		// loadBgm checks the index and catches its own errors, so one missing track does not stop
		// the others from loading.
		for(i = 0; i < BGM_MAX; i++) {
			try {
				loadBgm(i);
			} catch(Exception e) {
			}
		}
		// SEのロード
		for(i = 0; i < SE_MAX; i++) {
			try {
				loadSe(i);
			} catch(Exception e) {
			}
		}
	}

	//-----------------------------------------------------------
	//	onStop()
	//-----------------------------------------------------------
	public void onStop() {
		int i;
		for(i = 0; i < BGM_MAX; i++) {
			try {
				if(m_pBgm[i] != null) {
					if(m_pBgm[i].isPlaying()) { m_pBgm[i].stop(); }
					// Each stopped player is released and its slot nulled, so playBgm ignores it
					// until onStart loads it again.
					m_pBgm[i].release();
					m_pBgm[i] = null;
				}
			} catch(Exception e) {
			}
		}
		// The effects are loaded again by onStart.
		for(i = 0; i < SE_MAX; i++) { m_pSe.unload(m_nSeId[i]); }
	}

	//-----------------------------------------------------------
	//	onPause()
	//-----------------------------------------------------------
	public void onPause() {
		// Pauses the current track only if it is actually playing, and records that it did.
		if(m_nBgm >= 0 && m_pBgm[m_nBgm] != null && m_pBgm[m_nBgm].isPlaying()) { m_pBgm[m_nBgm].pause(); m_bPaused = true; }
	}

	//-----------------------------------------------------------
	//	onResume()
	//-----------------------------------------------------------
	public void onResume() {
		// Only a track that onPause stopped starts again.
		if(m_bPaused && m_nBgm >= 0 && m_pBgm[m_nBgm] != null) {
			m_bPaused = false;
			 m_pBgm[m_nBgm].setVolume(m_nBgmVol[m_nBgm] / 100f, m_nBgmVol[m_nBgm] / 100f);
			m_pBgm[m_nBgm].start();
			// Looping is switched on here whatever flag the last playBgm call used.
			m_pBgm[m_nBgm].setLooping(true);
		}
	}
}
