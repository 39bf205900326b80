/*
 * Runs the party-editing screen as a phase machine that update drives once per frame. init decodes
 * which characters are locked, builds the off-screen panels and resets to the first phase. update
 * then slides the panels in, lets the player pick one of three party slots and then a candidate
 * for it, slides everything out, and returns 3 once finished (otherwise -1). Panels are redrawn
 * only when the cursor or party changes, while each frame composes them onto the given canvas.
 * Party slots live in CData.m_nParty, where 127 marks an empty slot, and setMember must rerun
 * after any change so the candidate list excludes placed members.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class CParty {
    /**
     * Current phase, one of the ePhase_ constants; update mostly advances it by incrementing, so
     * their numeric order matters.
     */
    private static int					m_nPhase;						//位相
    /**
     * Which characters 0..4 may be offered in the candidate list; setMember recomputes it and
     * clears characters already in a party slot.
     */
    private static boolean[]			m_bMember = new boolean[8];		//パーティーの有無
    /**
     * Off-screen panels and their drawing canvases are static, so all instances share them and
     * each construction replaces them.
     */
    private static Bitmap				m_iParty, m_iMember, m_iState;
    private static Canvas				m_gParty, m_gMember, m_gState;
    private static Bitmap				m_iMenu;						//メニュー表示用
    private static Bitmap				m_iExplain;						//説明表示用
    private static Canvas				m_gMenu;
    private static Canvas				m_gExplain;
    /**
     * Bit i of CData.m_nPNChr, decoded in init; a true entry makes the party phase refuse to
     * change that character's slot.
     */
    private static boolean[]			m_bPNChr = new boolean[8];		//PNのCHR用
    /**
     * m_nCur is the selected party slot 0..2, m_nCurMem the list entry 0..4, where choosing entry
     * 0 empties the slot.
     */
    private static int					m_nCur, m_nCurMem;				//カーソル位置
    /**
     * Clock for the slide phases, plus per-panel slide length and stagger, all derived from
     * MOVE_TIME in the init phase.
     */
    private static int					m_fTime, m_fOneTime, m_fNextTime;
    /**
     * Sound requests from the most recent update, -1 for none, read back through bgm and se.
     */
    private static int					m_nBgm, m_nSe;					//音
	
	//--------------------------------------------------------------------------------
	private static final int			MOVE_TIME = 1024;
	private static final int			ePhase_init	= 0;				//初期化
	private static final int			ePhase_in = 1;					//入場
	private static final int			ePhase_party = 2;				//選択
	private static final int			ePhase_member = 3;				//交替
	private static final int			ePhase_out = 4;					//退場
	private static final int			ePhase_exit = 5;				//終了

	//--------------------------------------------------------------------------------
	//クラスの生成
	//--------------------------------------------------------------------------------
	public CParty() {
		// Party, list and stats panels are RGB_565; the menu and explanation bars below use
		// ARGB_4444, which has an alpha channel.
		m_iParty = Bitmap.createBitmap(480, 112, Bitmap.Config.RGB_565);
		m_gParty = new Canvas(m_iParty);
		m_iMember = Bitmap.createBitmap(480, 112, Bitmap.Config.RGB_565);
		m_gMember = new Canvas(m_iMember);
		m_iState = Bitmap.createBitmap(480, 128, Bitmap.Config.RGB_565);
		m_gState = new Canvas(m_iState);
		m_iMenu = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
		m_gMenu = new Canvas(m_iMenu);
		m_iExplain = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
		m_gExplain = new Canvas(m_iExplain);
	};
	
	//--------------------------------------------------------------------------------
	//初期化
	//--------------------------------------------------------------------------------
	public void init() {
		//パーティーメンバー表示ビットフィールドを演算
		int			pnchr = CData.m_nPNChr;
		// Decodes the lowest eight bits, e.g. pnchr 5 (binary 101) marks characters 0 and 2.
		for ( int i = 0; i < 8; i++ ) m_bPNChr[i] = ((byte)((pnchr>>i)&1)==1);
		//パーティーメンバーを設定する
		setMember();
		// These run after setMember because makeMember reads m_bMember; the panels start with slot
		// 0 highlighted, no list highlight and character 0's stats.
		makeMenu();
		makeExplain("");
		makeParty(0);
		makeMember(-1);
		makeState(0);
		// Returning to the init phase makes the next update recompute timings and replay the
		// slide-in.
		m_nPhase = ePhase_init;
		m_nCur = 0;
		m_nCurMem = 0;
		//音
		m_nBgm = -1;
		m_nSe = -1;
	};
	
	//--------------------------------------------------------------------------------
	//更新
	//--------------------------------------------------------------------------------
	public int update(int f_nTime, int[] pad, Canvas gra) {
		// Stays -1 until the exit phase, which returns 3 on that call and on every later one.
		int			ret = -1;
		//音
		int			bgm, se;
		// Rebuilt each call, so a sound is reported only for the frame that triggered it.
		bgm = se = -1;
		//ベースの描画
		if ( m_nPhase > ePhase_in ) renderBase(gra);
		// The slide-in draws its own background at moving positions, so the fixed base comes only
		// from the party phase on; out and exit then paint over it.
		switch ( m_nPhase ) {
		case ePhase_init:
			{
				// Chosen so that 2*m_fNextTime + m_fOneTime equals MOVE_TIME and the third panel
				// lands as the clock ends; taking 4096 as one, as the clamps below do, t =
				// 2048+4096 = 6144, m_fOneTime = 682, m_fNextTime = 170, and panel 2 slides from
				// 340 to 1022.
				int		t = CMath.fx_mul(CMath.i2fx(2), MOVE_TIME)+4096;
				m_fOneTime = CMath.fx_div(MOVE_TIME, t);
				m_fNextTime = CMath.fx_mul(m_fOneTime, MOVE_TIME);
				m_fTime = 0;
				// No break: falls into the in phase so the very first frame already draws.
				m_nPhase++;
			}
		case ePhase_in:
			{
				m_fTime += f_nTime;
				// Clamped so the last frame lands exactly on the final positions even if f_nTime
				// overshoots.
				if ( m_fTime > MOVE_TIME ) m_fTime = MOVE_TIME;
				//背景の描画
				CUtil.m_pPaint.setColor(CConst.COLOR[0]);
				gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
				// Eased progress scaled to the 32-pixel bar height: the explanation bar rises from
				// y 480 to 448 while the menu drops from -32 to 0; adding 2048 rounds to the
				// nearest pixel.
				int		t = CMath.fx_ease(CMath.fx_div(m_fTime, MOVE_TIME));
				t = CMath.fx_mul(t, CMath.i2fx(32));
				gra.drawBitmap(m_iExplain, 0, 480-CMath.fx2i(t+2048), null);
				t = t-CMath.i2fx(32)+2048;
				gra.drawBitmap(m_iMenu, 0, CMath.fx2i(t), null);
				for ( int i = 0; i < 3; i++ ) {
					t = CMath.fx_mul(m_fNextTime, CMath.i2fx(i));
					// Panel i starts i*m_fNextTime into the slide with its progress clamped to
					// 0..4096, so it waits at x offset 600 and ends at 0.
					t = CMath.MATH_CLAMP(CMath.fx_div(m_fTime-t, m_fOneTime), 0, 4096);
					t = CMath.fx2i(CMath.i2fx(600)-CMath.fx_mul(t, CMath.i2fx(600))+2048);
					if ( i == 0 ) {
						gra.drawBitmap(m_iParty, CData.m_nSOX+t, 48, null);
					}
					if ( i == 1 ) {
						gra.drawBitmap(m_iMember, CData.m_nSOX+t, 176, null);
					}
					if ( i == 2 ) {
						gra.drawBitmap(m_iState, CData.m_nSOX+t, 304, null);
					}
				};
				// Resets the clock for the later slide-out and begins selection on slot 0.
				if ( m_fTime >= MOVE_TIME ) {
					m_nCur = 0;
					m_fTime = 0;
					m_nPhase++;
				}
			}
			break;
		case ePhase_party:
			//カーソルの移動
			CUtil.updateCursor(gra, CData.m_nSOX+m_nCur*64+120, 96, f_nTime);
			//上
			if ( (pad[1]&2) != 0 ) {
				// Up and down wrap over the three slots, e.g. up from slot 0 goes to 2; the stats
				// panel follows the slot's occupant and is blank for 127.
				se = 3;
				m_nCur--;
				if ( m_nCur < 0 ) m_nCur = 2;
				makeParty(m_nCur);
				makeExplain("");
				makeState(CData.m_nParty[m_nCur]);
			//下
			} else if ( (pad[1]&4) != 0 ) {
				se = 3;
				m_nCur++;
				if ( m_nCur > 2 ) m_nCur = 0;
				makeParty(m_nCur);
				makeExplain("");
				makeState(CData.m_nParty[m_nCur]);
			//終了
			} else if ( (pad[1]&0x20) != 0 ) {
				makeExplain("");
				se = 2;
				// m_fTime was zeroed on entering this phase and is not advanced here, so the
				// slide-out starts from 0.
				m_nPhase = ePhase_out;
			//メンバー選択
			} else if ( (pad[1]&0x10) != 0 ) {
				//パーティーメンバー
				int		t = CData.m_nParty[m_nCur];
				// An empty slot, or one whose character has no m_bPNChr bit, opens the list at
				// entry 0 with blank stats; a locked character instead shows MSG_PARTY[3] and
				// plays se 2.
				if ( t == 127 ) {
					se = 1;
					m_nCurMem = 0;
					makeMember(m_nCurMem);
					makeState(127);
					m_nPhase++;
				//個キャラデータが存在しない
				} else if ( !m_bPNChr[t] ) {
					se = 1;
					m_nCurMem = 0;
					makeMember(m_nCurMem);
					makeState(127);
					m_nPhase++;
				//個キャラデータが存在する
				} else {
					se = 2;
					makeExplain(CConst.MSG_PARTY[3]);
				}
			};
			break;
		case ePhase_member:
			//カーソルの移動
			CUtil.updateCursor(gra, CData.m_nSOX+m_nCurMem*64+56, 224, f_nTime);
			//上
			if ( (pad[1]&2) != 0 ) {
				// Up and down wrap over entries 0..4; the stats panel shows an entry only while it
				// is still available.
				se = 3;
				m_nCurMem--;
				if ( m_nCurMem < 0 ) m_nCurMem = 4;
				makeMember(m_nCurMem);
				makeState(m_bMember[m_nCurMem] ? m_nCurMem: 127);
			//下
			} else if ( (pad[1]&4) != 0 ) {
				se = 3;
				m_nCurMem++;
				if ( m_nCurMem > 4 ) m_nCurMem = 0;
				makeMember(m_nCurMem);
				makeState(m_bMember[m_nCurMem] ? m_nCurMem: 127);
			//選択へ戻る
			} else if ( (pad[1]&0x20) != 0 ) {
				// Cancel goes back to slot selection without changing the party.
				se = 2;
				makeMember(-1);
				makeState(CData.m_nParty[m_nCur]);
				m_nPhase = ePhase_party;
			//決定
			} else if ( (pad[1]&0x10) != 0 ) {
				if ( m_nCurMem == 0 ) {
					se = 1;
					//パーティーから外す
					CData.m_nParty[m_nCur] = 127;
					// Keeps slots 1 and 2 packed: removing slot 1 while slot 2 is filled moves
					// that member down, e.g. {0,3,4} becomes {0,4,127}.
					if ( m_nCur==1 && CData.m_nParty[2]!=127 ) {
						CData.m_nParty[1] = CData.m_nParty[2];
						CData.m_nParty[2] = 127;
					}
					// Rerun so the removed character is offered again before the panels are
					// redrawn from the new slots.
					setMember();
					makeParty(m_nCur);
					makeMember(-1);
					makeState(CData.m_nParty[m_nCur]);
					m_nPhase = ePhase_party;
				} else if ( m_bMember[m_nCurMem]==true ) {
					se = 1;
					//パーティーメンバーとして
					CData.m_nParty[m_nCur] = m_nCurMem;
					// Filling slot 2 while slot 1 is empty moves the choice to slot 1, e.g.
					// picking 3 into {0,127,127} gives {0,3,127}; m_nCur stays 2, so makeState
					// below shows the emptied slot 2 as blank.
					if ( m_nCur==2 && CData.m_nParty[1]==127 ) {
						CData.m_nParty[1] = CData.m_nParty[2];
						CData.m_nParty[2] = 127;
					}
					setMember();
					makeParty(m_nCur);
					makeMember(-1);
					makeState(CData.m_nParty[m_nCur]);
					m_nPhase = ePhase_party;
				} else {
					se = 2;
				}
			};
			break;
		case ePhase_out:
			//背景の描画
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
			m_fTime += f_nTime;
			if ( m_fTime > MOVE_TIME ) m_fTime = MOVE_TIME;
			{
				int		t;
				//説明領域の描画
				t = CMath.fx_div(m_fTime, MOVE_TIME);
				t = CMath.fx_ease(t);
				// Offset runs from 0 to -32, so the explanation bar sinks from 448 to 480 and the
				// menu rises from 0 to -32.
				t = CMath.fx_mul(t, CMath.i2fx(-32));
				gra.drawBitmap(m_iExplain, 0, 448-CMath.fx2i(t+2048), null);
				gra.drawBitmap(m_iMenu, 0, CMath.fx2i(t+2048), null);
				for ( int i = 0; i < 3; i++ ) {
					t = CMath.fx_mul(m_fNextTime, CMath.i2fx(i));
					// Same stagger as the slide-in, but panels move from offset 0 to -600, leaving
					// to the left in slot order.
					t = CMath.MATH_CLAMP(CMath.fx_div(m_fTime-t, m_fOneTime), 0, 4096);
					t = CMath.fx2i(CMath.fx_mul(t, CMath.i2fx(-600))+2048);
					if ( i == 0 ) {
						gra.drawBitmap(m_iParty, CData.m_nSOX+t, 48, null);
					}
					if ( i == 1 ) {
						gra.drawBitmap(m_iMember, CData.m_nSOX+t, 176, null);
					}
					if ( i == 2 ) {
						gra.drawBitmap(m_iState, CData.m_nSOX+t, 304, null);
					}
				};
			};
			// After the slide-out the exit phase blanks the screen, and update returns 3 from then
			// on.
			if ( m_fTime >= MOVE_TIME ) {
				//終了
				m_fTime = 0;
				m_nPhase++;
			};
			break;
		case ePhase_exit:
			//背景の描画
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
			ret = 3;
			break;
		}
		//音
		m_nBgm = bgm;
		m_nSe = se;
		return	ret;
	};
	
	//--------------------------------------------------------------------------------
	//背景の描画
	//--------------------------------------------------------------------------------
	private void renderBase(Canvas gra) {
		//背景
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		// Fixed layout: menu at the top, explanation at y 448, and the party, list and stats
		// panels at y 48, 176 and 304, shifted by CData.m_nSOX.
		gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
		//ウィンドウの描画
		gra.drawBitmap(m_iMenu, 0, 0, null);
		gra.drawBitmap(m_iExplain, 0, 448, null);
		gra.drawBitmap(m_iParty, CData.m_nSOX, 48, null);
		gra.drawBitmap(m_iMember, CData.m_nSOX, 176, null);
		gra.drawBitmap(m_iState, CData.m_nSOX, 304, null);
	};
	
	//--------------------------------------------------------------------------------
	//メニュー表示の作成
	//--------------------------------------------------------------------------------
	private void makeMenu() {
		// Called only from init, so the header text is built once.
		CUtil.windowex(m_gMenu, 0, 0, 3);
		CUtil.mes(m_gMenu, CConst.MSG_PARTY[0], CData.m_nSOX+8, 4, 3, 24, 1);
	};
	
	//--------------------------------------------------------------------------------
	//説明表示の作成
	//--------------------------------------------------------------------------------
	private void makeExplain(String msg) {
		//メッセージ
		CUtil.windowex(m_gExplain, 0, 0, 3);
		// The window is redrawn first so earlier text is wiped; update passes an empty message to
		// leave the bar blank.
		if ( msg != "" )
		CUtil.mes(m_gExplain, msg, CData.m_nSOX+8, 4, 3, 24, 1);
	};
	
	//--------------------------------------------------------------------------------
	//パーティー表示の作成
	//--------------------------------------------------------------------------------
	private void makeParty(int f_nCur) {
		// Rebuilt fully each call: frame, highlight box for slot f_nCur (none when negative),
		// title, then every filled slot's character.
		m_gParty.drawColor(0, PorterDuff.Mode.CLEAR);
		CUtil.window(m_gParty, 0, 0, 720, 112, 6);
		if ( f_nCur >= 0 )
		CUtil.window(m_gParty, f_nCur*64+144, 32, 64, 64, 8);
		CUtil.windowex(m_gParty, 0, 0, 1);
		CUtil.mes(m_gParty, CConst.MSG_PARTY[1], 8, 4, 3, 24, 1);
		//キャラの描画
		for ( int i = 0; i < 3; i++ ) {
			if ( CData.m_nParty[i] != 127 ) {
			// Each 48x48 image is cut from row id*48+96 of sheet chr(1), so character 2 comes from
			// y 192; slot i sits at x i*64+152.
			CUtil.drawRegion(m_gParty, CData.chr(1), 0, CData.m_nParty[i]*48+96, 48, 48, 0, i*64+152, 40);
			}
		}
	};
	
	//--------------------------------------------------------------------------------
	//パーティーメンバー表示の作成
	//--------------------------------------------------------------------------------
	private void makeMember(int f_nCur) {
		// Same scheme as makeParty, with five entries from x 88, the label at entry 0, and only
		// characters whose m_bMember flag is set.
		m_gMember.drawColor(0, PorterDuff.Mode.CLEAR);
		CUtil.window(m_gMember, 0, 0, 720, 112, 6);
		if ( f_nCur >= 0 )
		CUtil.window(m_gMember, f_nCur*64+80, 32, 64, 64, 8);
		CUtil.windowex(m_gMember, 0, 0, 1);
		CUtil.mes(m_gMember, CConst.MSG_PARTY[2], 8, 4, 3, 24, 1);
		//「外す」
		CUtil.mes(m_gMember, CConst.MSG_PARTY[4], 76, 56, 3, 24, 1);
		//キャラの描画
		for ( int i = 0; i < 5; i++ ) {
			if ( m_bMember[i] == true )
			CUtil.drawRegion(m_gMember, CData.chr(1), 0, i*48+96, 48, 48, 0, i*64+88, 40);
		}
	};
	
	//--------------------------------------------------------------------------------
	//ステート表示の作成
	//--------------------------------------------------------------------------------
	private void makeState(int f_nChr) {
		// The window is drawn before the early return, so 127 yields an empty panel.
		CUtil.window(m_gState, 0, 0, 720, 128, 6);
		if ( f_nChr == 127 ) return;
		//顔
		m_gState.drawBitmap(CData.face(f_nChr), 0, 0, null);
		//Lv
		CUtil.mes(m_gState, CConst.MSG_STATE[0], 16, 96, 3, 24, 1);
		CUtil.mes(m_gState, ""+CData.m_nLv[f_nChr], 72, 96, 3, 24, 2);
		//経験値
		CUtil.mes(m_gState, CConst.MSG_STATE[1], 88, 96, 3, 24, 1);
		CUtil.mes(m_gState, ""+CData.m_nExp[f_nChr], 248, 96, 3, 24, 2);
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		m_gState.drawRect(132, 96, 208, 120, CUtil.m_pPaint);
		CUtil.m_pPaint.setColor(CConst.COLOR[1]);
		// The bar is 72 pixels wide at 100, e.g. exp 50 fills 36 pixels from x 134; integer
		// division means exp 1 draws nothing.
		int		ex = CData.m_nExp[f_nChr];
		ex = ex * 72 / 100;
		m_gState.drawRect(134, 98, ex+134, 118, CUtil.m_pPaint);
		//名前
		CUtil.mes(m_gState, CData.m_szName[f_nChr], 80, 6, 3, 24, 1);
		//HP
		CUtil.mes(m_gState, CConst.MSG_STATE[2], 184, 6, 3, 24, 1);
		CUtil.num(m_gState, CData.m_nHp[f_nChr], 240, 4);
		m_gState.drawBitmap(CData.icon(19), 256, 4, null);
		CUtil.num(m_gState, CData.m_nMHp[f_nChr], 304, 4);
		CUtil.mes(m_gState, CConst.MSG_STATE[3], 328, 4, 3, 24, 1);
		//MP
		CUtil.num(m_gState, CData.m_nMp[f_nChr], 384, 4);
		m_gState.drawBitmap(CData.icon(19), 400, 4, null);
		CUtil.num(m_gState, CData.m_nMMp[f_nChr], 448, 4);
		//攻撃
		CUtil.mes(m_gState, CConst.MSG_STATE[4], 96, 32, 3, 24, 1);
		CUtil.num(m_gState, CData.m_nAp[f_nChr], 160, 32);
		//防御
		CUtil.mes(m_gState, CConst.MSG_STATE[5], 176, 32, 3, 24, 1);
		CUtil.num(m_gState, CData.m_nDp[f_nChr], 240, 32);
		//素早さ
		CUtil.mes(m_gState, CConst.MSG_STATE[6], 96, 64, 3, 24, 1);
		CUtil.num(m_gState, CData.m_nSp[f_nChr], 160, 64);
		CUtil.mes(m_gState, CConst.MSG_STATE[7], 176, 64, 3, 24, 1);
		CUtil.num(m_gState, CData.m_nLp[f_nChr], 240, 64);
		//装備
		for ( int i = 0; i < 3; i++ ) {
			// Equipment entries holding 127 are empty and skipped; others draw icon and name in
			// rows 32 pixels apart.
			int		it = CData.m_nEquip[f_nChr][i];
			if ( it != 127 ) {
				m_gState.drawBitmap(CItem.icon(it), 256, i*32+32, null);
				CUtil.mes(m_gState, CItem.name(it), 280, i*32+32, 3, 24, 1);
			}
		}
	};
	
	//--------------------------------------------------------------------------------
	//パーティーメンバーの設定
	//--------------------------------------------------------------------------------
	private void setMember() {
		//主人公
		m_bMember[0] = true;
		//仲間
		for ( int i = 1; i < 5; i++ ) {
			// Character 0 is set available first; companions 1..4 are available when CData.m_nMate
			// is positive.
			m_bMember[i] = false;
			if ( CData.m_nMate[i] > 0 ) m_bMember[i] = true;
		}
		//選択済みのチェック
		for ( int i = 0; i < 3; i++ ) {
			int		t = CData.m_nParty[i];
			// Characters already in a slot are withdrawn, so the list offers only unplaced ones.
			if ( t != 127 ) m_bMember[t] = false;
		}
	};
	
	//--------------------------------------------------------------------------------
	//音の取得
	//--------------------------------------------------------------------------------
	public int bgm() { return m_nBgm; }
	/**
	 * se reports 1, 2 or 3 from the latest update, or -1; the shown update sets bgm to -1 every
	 * time.
	 */
	public int se() { return m_nSe; }
}
