/*
 * Runs the title screen as a per-frame state machine driven by update. init restores saved
 * settings; then each frame draws a scrolling background, the logo and a three-item menu, moves
 * the cursor on up/down input and acts on the confirm key. Choosing the web item opens a page and
 * stays on the menu. The other two items move to a finish phase that frees the images and returns
 * a mode number to the caller. The effect chosen in a frame is exposed through se(), and images
 * and counters are static, so instances share state.
 */
package com.jalvalia.Rps05;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

//===============================================================
//  CTitle クラス定義
//---------------------------------------------------------------
//  タイトルクラス。
//===============================================================
public class CTitle {
  //-----------------------------------------------------------
  //  定数定義
  //-----------------------------------------------------------
  // 進行フェーズ定数
  private static final int ePhase_init = 0;         // 初期化
  private static final int ePhase_choice = 1;       // 項目選択
  private static final int ePhase_finish = 6;       // 終了

  //-----------------------------------------------------------
  //  フィールド
  //-----------------------------------------------------------
  private static Bitmap[] img = new Bitmap[8];      // 画像
  /**
   * Reset to 0 whenever the cursor moves or a choice is confirmed.
   */
  private static int  m_fTime;                      // フレーム経過時間
  private static int  m_nPhase;                     // 進行フェーズ
  /**
   * Returned by update once the finish phase is reached: 3 for a new game, 2 for load.
   */
  private static int  m_nMode;                      // 遷移モード
  private static int  m_nCur;                       // カーソル位置
  /**
   * Horizontal scroll offset of the background, kept below 720 by render_title.
   */
  private static int  m_nBgX;                       // BG位置
  private static int  m_nBgm;                       // BGM番号
  /**
   * -1 means no effect for this frame.
   */
  private static int  m_nSe;                        // SE番号

  //===========================================================
  //    タイトル
  //===========================================================
  //-----------------------------------------------------------
  //  初期化
  //-----------------------------------------------------------
  public void init() {
    // 画像のロード
    try {
      img[0] = CUtil.createImage("t0.png", 0);  // タイトルロゴ
      img[1] = CUtil.createImage("t1.png", 1);  // タイトルBG
    } catch(Exception e) {
      System.out.println("[ERR]CTitle.init:" + e);
    }
    m_nCur = 0;
    // When saved data loads, the cursor starts on the load item instead of the new-game item.
    if (CRam.load()) {
      m_nCur = 1;
      int n = CRam.getLastSlot();
      // Only slots 0 to 2 are restored; any other value, such as the -1 a new game stores, is
      // skipped.
      if (n >= 0 && n < 3) CRam.loadSlot(n);

      // システムRAM
      CData.m_bFit = (CRam.get(CData.D_FIT) != 0);
      CData.m_nKeyStyle = CRam.get(CData.D_KEYSTYLE);
      CData.m_nKeySize = CRam.get(CData.D_KEYSIZE);
      CData.m_nFrame = CRam.get(CData.D_FRAME);    // 画面サイズ設定
      CData.m_nScrDir = CRam.get(CData.D_SCRDIR);   // 画面向き
      // 0 requests portrait, any other value landscape.
      if(CData.m_nScrDir == 0) {
        Rps05.m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else {
        Rps05.m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
      // Screen size and key layout are recomputed after the saved fit, key size and frame values
      // are set.
      Rps05SurfaceView.setScreenSize();
      CUi.setKeyLayout();
    }
    m_nBgm = -1;
    m_nSe = -1;
    m_fTime = 0;
    m_nPhase = ePhase_init;
    m_nMode = 0;
    m_nBgX = 0;
  }

    //-----------------------------------------------------------
  //  メイン処理
  //  int fTime         ... フレーム経過時間
  //  int[] abKey       ... キーバッファ
  //  Canvas gra        ... グラフィックオブジェクト
    //  戻り値        ... 遷移モード
  //-----------------------------------------------------------
    public int update(int fTime, int[] abKey, Canvas gra) {
    // -1 tells the caller to stay on the title screen this frame.
    int ret = -1;
    int iSe = -1;
    int n;
    // 経過時間の加算
    m_fTime += fTime;
    switch(m_nPhase) {
    case ePhase_init:		    // 初期化
      m_fTime = 0;
      // No break: the init phase falls through so the menu is drawn in the same frame.
      m_nPhase++;

    case ePhase_choice:		// 項目選択
      render_title(gra, fTime, m_nPhase);
      // Key bits in abKey[1]: 1 is up, 8 is down, 0x10 is confirm; only one is acted on per frame,
      // checked in that order.
      if((abKey[1] & 1) != 0) {			// 上
        // Effect 3 marks a cursor move, effect 1 a confirm.
        iSe = 3;
        m_nCur--;
        // The cursor wraps: up from 0 goes to 2, and down from 2 goes to 0.
        if(m_nCur < 0) { m_nCur = 2; }
        m_fTime = 0;
      } else if((abKey[1] & 8) != 0) {	// 下
        iSe = 3;
        m_nCur++;
        if(m_nCur > 2) { m_nCur = 0; }
        m_fTime = 0;
      } else if((abKey[1] & 0x10) != 0) {	// 決定
        iSe = 1;
        switch(m_nCur) {
        case 0:// 遊戯開始
          // A new game clears the last-slot record and resets the screen settings before leaving
          // with mode 3.
          CRam.setLastSlot(-1);

          // 画面設定の初期化
          CData.m_bFit = false;
          CData.m_nKeySize = 2;
          CData.m_nFrame = 0;
          Rps05SurfaceView.setScreenSize();
          CUi.setKeyLayout();

          m_nPhase = ePhase_finish;
          m_nMode = 3;
          break;
        case 1:// ロード
          m_nPhase = ePhase_finish;
          m_nMode = 2;
          break;
        case 2:// Webサイト
          try {
            // A failure to open the page is ignored, and the phase stays on the menu.
            Intent i2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.game-maker.example/"));
            Rps05.m_pActivity.startActivity(i2);
          } catch (Exception e) {
          }
          break;
        }
        m_fTime = 0;
      }

    // Reached by fall-through from both earlier phases, so the effect picked this frame is stored
    // for se().
    default:
      m_nSe = iSe;
      break;

    case ePhase_finish:		// 終了
      // 画像を解放.
      for(n=0;n<3;n++){
        // Only the first three image slots are freed; null entries are skipped.
        if(img[n] != null) { img[n].recycle(); }
        img[n] = null;
      }
      // Clears the 720 by 480 area before the mode is returned.
      CUtil.m_pPaint.setColor(CConst.COLOR[0]);
      gra.drawRect(0,0, 720,480, CUtil.m_pPaint);
      ret = m_nMode;	// モード戻し.
      break;
    }
    return(ret);	    	// 結果を返す.
    }

    //-----------------------------------------------------------
  //  タイトル表示
  //  Canvas gra        ... グラフィックオブジェクト
  //  int fTime         ... フレーム経過時間
    //  int phase         ... 進行フェーズ
  //-----------------------------------------------------------
    private void render_title(Canvas gra, int fTime, int phase) {
    // BG表示
    CUtil.m_pPaint.setColor(CConst.COLOR[0]);
    gra.drawRect(0,0, 720,480, CUtil.m_pPaint);

    // BGスクロール
    m_nBgX += CMath.fx2i(CMath.fx_mul(fTime,CMath.i2fx(60)));
    // e.g. at 715, a step of 10 gives 725, which wraps to 5.
    if (m_nBgX >= 720) m_nBgX -= 720;

    // The same background is drawn twice, positioned by 720-m_nBgX and m_nBgX, so the scroll wraps
    // around at 720.
    CUtil.drawRegion(gra, img[1], 720-m_nBgX, 0, 720,480, 0, 0, 0);
    CUtil.drawRegion(gra, img[1], 0, 0, 720,480, 0, m_nBgX, 0);

    // タイトル表示
    gra.drawBitmap(img[0], 120.0f, 32.0f, null);	// ロゴ.
    if(phase == ePhase_choice) {
      // 選択表示
      CUtil.m_pPaint.setColor(CConst.COLOR[8]);
      // The highlight bar is 32 pixels tall per row, e.g. cursor 2 covers y 374 to 406 behind the
      // third item at y 376.
      gra.drawRect(240,310+m_nCur*32, 464,310+m_nCur*32+32, CUtil.m_pPaint);
      // 選択肢
      CUtil.mes(gra, CConst.MSG_TITLE[1], 256, 312, m_nCur==0?3:2, 24, 1);
      CUtil.mes(gra, CConst.MSG_TITLE[2], 256, 344, m_nCur==1?3:2, 24, 1);
      CUtil.mes(gra, CConst.MSG_TITLE[3], 256, 376, m_nCur==2?3:2, 24, 1);
      // カーソル
            CUtil.updateCursor(gra, 224, 312+m_nCur*32, fTime);
      CUtil.m_pPaint.setColor(CConst.COLOR[1]);
      // MSG_TITLE[0] is drawn along the bottom, below the menu.
      CUtil.mes(gra, CConst.MSG_TITLE[0], 192, 448, 1, 24, 1);
    }

  }

  //===========================================================
  //    ゲットメソッド
  //===========================================================

  // 再生BGM
  public int bgm() { return(m_nBgm); }

  // 再生SE
  public int se() { return(m_nSe); }
}
