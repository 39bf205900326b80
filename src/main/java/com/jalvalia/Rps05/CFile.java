/*
 * Runs the save-file screen, which lists three save slots and either loads one (file mode 0) or
 * writes the current game into one (any other mode). init reads each slot's party from CRam into
 * the slot arrays, draws one 480x128 panel per slot plus a 720x32 banner, and puts the cursor on
 * the last used slot. update must then be called once per frame and steps through the phases: the
 * panels slide in, the player moves the cursor and confirms, a pause follows, then everything
 * slides out. update returns -1 while the screen runs and 3 or 4 once it ends, and bgm and se
 * report the sound requests of the latest update call.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class CFile
	{

	/**
	 * Phases run in declared order, except that choice jumps to wait on confirm or straight to out
	 * on cancel; init falls through into in on the same frame.
	 */
	private static final int	ePhase_init	= 0;
	private static final int	ePhase_in	= 1;
	private static final int	ePhase_choice = 2;
	private static final int	ePhase_wait	= 3;
	private static final int	ePhase_out = 4;
	private static final int	ePhase_finish = 5;

	/**
	 * MOVE_TIME bounds both slide animations and WAIT_TIME the pause after a confirm; both are
	 * compared with m_fTime, which accumulates the fTime passed to update.
	 */
	private static final int	MOVE_TIME	= 2048;
	private static final int	WAIT_TIME	= 4096;

	// character table for names stored as kana indices
	private static final String	KANA_TABLE = "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a";

	/**
	 * m_nMode copies CData.m_nFileMode at init: 0 loads a slot and other values save into one.
	 */
	private static int					m_nMode;
	private static int					m_fTime;
	private static int					m_nPhase;
	private static int					m_nCur;
	private static int					m_nBgm;
	private static int					m_nSe;
	/**
	 * m_fOneTime is the slide length of one panel and m_fNextTime the delay between panel starts;
	 * both are computed in the init phase from MOVE_TIME.
	 */
	private static int					m_fOneTime;
	private static int					m_fNextTime;

	private static Canvas[]				m_gInfo	= new Canvas[3];
	private static Bitmap[]				m_iInfo	= new Bitmap[3];
	private static Canvas				m_gExplain = null;
	private static Bitmap				m_iExplain = null;

	/**
	 * Per-slot cache of what the panels show, indexed [slot][party place]; m_bUse marks the slots
	 * that hold a saved game.
	 */
	private static boolean[]		m_bUse	= new boolean[3];
	private static int[][]			m_nParty	= new int[3][3];
	private static int[][]			m_nLv	= new int[3][3];
	private static String[][]		m_szName	= new String[3][3];



	public void init()
		{
		m_nMode = CData.m_nFileMode;
		m_nCur = 0;
		for(int i=0;i<3;i++)
			{
			m_bUse[i] = false;
			}

		// Without RAM data every slot stays unused and the cursor stays at 0.
		if(CRam.isRam())
			{
			for(int i=0;i<3;i++)
				{
				CRam.loadSlot(i);
				// A positive value at byte 8 of a loaded slot marks it as holding a game; other
				// slots stay unused and makeInfo ignores their party arrays.
				if(CRam.get(8)>0)
					{
					boolean	bKanji = true;
					// When the D_KANJI byte is zero, names are built from kana indices stored in
					// the save. Otherwise they come from CData.m_szName.
					if(CRam.get(CData.D_KANJI)==0 ){ bKanji = false; }

					m_bUse[i] = true;
					for(int j=0;j<3;j++)
						{
						// Party member ids sit in the three bytes from D_PARTY. The value 127 marks
						// an empty place, which gets level 0 and an empty name.
						m_nParty[i][j] = CRam.get(j+CData.D_PARTY);
						if(m_nParty[i][j]!=127)
							{
							// Each member has a 32-byte record at id*32 in the slot; the level
							// sits at offset 8 and the name's kana indices at offsets 0 to 3.
							m_nLv[i][j] = CRam.get(m_nParty[i][j]*32+8);

							if(bKanji)
								{
								m_szName[i][j] = CData.m_szName[ m_nParty[i][j] ];
								}
							else
								{
								// The first index is always used, and each of the next three is
								// appended only when nonzero; indices 5, 9, 0, 0 give a
								// two-character name from KANA_TABLE positions 5 and 9.
								m_szName[i][j] = KANA_TABLE.substring(CRam.get(m_nParty[i][j] * 32),
									CRam.get(m_nParty[i][j] * 32) + 1);
								for (int k = 1; k < 4; k++)
									{
									if (CRam.get(m_nParty[i][j] * 32 + k) != 0)
										{
										m_szName[i][j] = m_szName[i][j]+KANA_TABLE.substring(CRam.get(m_nParty[i][j] * 32 + k),
											CRam.get(m_nParty[i][j] * 32 + k) + 1);
										}
									}
								}
							}
						else
							{
							m_nLv[i][j] = 0;
							m_szName[i][j] = "";
							}
						}
					}
				}

			m_nCur = CRam.getLastSlot();
			// getLastSlot values outside 0..2, such as a negative one when none is recorded, fall
			// back to slot 0.
			if(m_nCur<0||m_nCur>2){ m_nCur = 0; }
			}

		for(int i=0;i<3;i++)
			{
			// A panel's canvas must exist before makeInfo draws into it, so each is created in
			// this loop just ahead of its call.
			m_iInfo[i] = Bitmap.createBitmap(480, 128, Bitmap.Config.RGB_565);
			m_gInfo[i] = new Canvas(m_iInfo[i]);

			makeInfo(i, i==m_nCur);
			}
		m_iExplain = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
		m_gExplain = new Canvas(m_iExplain);
		makeExplain(m_nMode);

		// Sound requests start at -1, meaning none.
		m_nPhase = ePhase_init;
		m_fTime = 0;
		m_nBgm = -1;
		m_nSe = -1;
		}

	public int update(int fTime, int[] pad, Canvas gra)
		{
		int	ret = -1;
		int	bgm = -1;
		int	se = -1;

		// From choice onward the screen is redrawn each frame from the finished panels; the in
		// phase draws its own moving frame instead, and the out phase paints over this base.
		if(m_nPhase>=ePhase_choice)
			{
			renderBase(gra);
			}

		switch(m_nPhase)
			{
		case ePhase_init://init
			{
			// Computes the per-panel slide length and stagger once, then falls through to start
			// sliding in on this same frame.
			int mulval = CMath.fx_mul(CMath.i2fx(2), 1024) + 4096;
			m_fOneTime = CMath.fx_div(MOVE_TIME, mulval);
			m_fNextTime = CMath.fx_mul(m_fOneTime, 1024);
			m_fTime = 0;

			m_nPhase++;
			}
		case ePhase_in://in
			{
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);

			m_fTime += fTime;
			if(m_fTime>MOVE_TIME)
				{
				m_fTime = MOVE_TIME;
				}

			// As m_fTime goes from 0 to MOVE_TIME, the eased progress moves the 32-pixel-high
			// banner from y=-32, just above the top edge, down to y=0.
			int ang= CMath.fx_div(m_fTime, MOVE_TIME);
			ang = CMath.fx_ease(ang);
			ang = CMath.fx2i(CMath.fx_mul(ang, CMath.i2fx(32)) + MOVE_TIME) - 32;
			gra.drawBitmap(m_iExplain, 0, ang, null);

			for(int i=0;i<3;i++)
				{
				// Panel i starts moving only after i*m_fNextTime, so the three arrive one after
				// another; the clamp to 0..4096 holds a panel at its start before then and at its
				// end once m_fOneTime has passed, while xx shrinks from 600 to bring x from 720
				// toward 120.
				int	fAng = CMath.fx_mul(m_fNextTime, CMath.i2fx(i));
				fAng = CMath.MATH_CLAMP(CMath.fx_div(m_fTime-fAng,m_fOneTime),0,4096);
				int	xx = CMath.fx2i(CMath.i2fx(600)-CMath.fx_mul(fAng, CMath.i2fx(600))+MOVE_TIME);
				gra.drawBitmap(m_iInfo[i], 120+xx, 136*i + 48 ,null);
				}

			if(m_fTime>=MOVE_TIME)
				{
				m_fTime = 0;
				m_nPhase++;
				}
			}break;
		case ePhase_choice://choice
			{
			CUtil.updateCursor(gra,
												  96,
												  136*m_nCur + 96,
												  fTime);

			// Bit 1 of pad[1] decrements the cursor and bit 8 increments it, wrapping 0 to 2 and 2
			// to 0; the old and new panels are redrawn so only one shows the selected frame.
			if((pad[1] & 1)!=0)
				{
				se = 3;
				makeInfo(m_nCur, false);
				m_nCur--;
				if(m_nCur<0){ m_nCur = 2; }
				makeInfo(m_nCur, true);
				}
			else if((pad[1] & 8)!=0)
				{
				se = 3;
				makeInfo(m_nCur, false);
				m_nCur++;
				if(m_nCur>2){ m_nCur = 0; }
				makeInfo(m_nCur, true);
				}
			else if((pad[1] & 0x10)!=0)
				{
				// In load mode a used slot is loaded and decoded and its volumes and saved bgm are
				// applied, while an empty slot is only recorded as the last slot and the screen
				// and key settings are reset for a new game.
				if(m_nMode==0)
					{
					CData.m_bTB = true;
					if(m_bUse[m_nCur])
						{
						CRam.setLastSlot(m_nCur);
						CRam.loadSlot(m_nCur);

						CData.decode();

						CSound.setBgmVol(CData.m_nData[CData.D_BGMVOL]);
						CSound.setSeVol(CData.m_nData[CData.D_BGMVOL]);
						bgm = CData.m_nData[CData.D_BGMBAK];
						}
					else
						{
						CRam.setLastSlot(m_nCur);
						CData.m_bFit = false;
						CData.m_nKeySize = 2;
						CData.m_nFrame = 0;
						Rps05SurfaceView.setScreenSize();
						CUi.setKeyLayout();
						}
					}
				else
					{
					// In save mode storage is written and the panel refreshed from CRam only when
					// saveSlot reports success.
					CData.encode();

					if(CRam.saveSlot(m_nCur))
						{
						CRam.save();
						setInfo(m_nCur);
						makeInfo(m_nCur,true);
						}
					}
				// Both modes play se 1 and wait WAIT_TIME before sliding out, whatever the load or
				// save did.
				se = 1;
				m_nPhase = ePhase_wait;
				}
			else if((pad[1] & 0x20)!=0)
				{
				// Cancel works only in mode 1; in mode 0 a slot must be chosen.
				if(m_nMode==1)
					{
					se = 2;
					m_nPhase = ePhase_out;
					}
				}
			}break;
		case ePhase_wait:
			{
			m_fTime += fTime;
			if(m_fTime >= WAIT_TIME)
				{
				m_fTime = 0;
				m_nPhase = ePhase_out;
				}
			break;
			}

		case ePhase_out://out
			{
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);

			m_fTime += fTime;
			if(m_fTime > MOVE_TIME)
				{
				m_fTime = MOVE_TIME;
				}

			int ang =CMath.fx_div(m_fTime, MOVE_TIME);
			ang = CMath.fx_ease(ang);
			ang = CMath.fx2i(CMath.fx_mul(ang, CMath.i2fx(-32)) + MOVE_TIME);
			gra.drawBitmap(m_iExplain, 0, ang, null);

			for(int i=0;i<3;i++)
				{
				int	fAng = CMath.fx_mul(m_fNextTime, CMath.i2fx(i));
				fAng = CMath.MATH_CLAMP(CMath.fx_div(m_fTime - fAng, m_fOneTime), 0, 4096);
				// Panels leave with the same stagger they arrived with, moving left from x=120
				// toward x=-480.
				int	xx = CMath.fx2i(CMath.fx_mul(fAng, CMath.i2fx(-600)) + MOVE_TIME);
				gra.drawBitmap(m_iInfo[i], 120+xx, 136*i + 48 ,null);
				}

			if(m_fTime >= MOVE_TIME)
				{
				m_fTime = 0;
				m_nPhase++;
				}
			}break;
		case ePhase_finish:
			{
			// The panel bitmaps are dropped here, so init must run again before the screen is
			// reused.
			for(int i=0;i<3;i++)
				{
				m_gInfo[i] = null;
				m_iInfo[i] = null;
				}
			CUtil.m_pPaint.setColor(CConst.COLOR[0]);
			gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);

			// The result is keyed on CData.m_nFileMode as it stands now: 3 after the load screen
			// and 4 after the save screen.
			ret = 3;
			if(CData.m_nFileMode==1)
				{
				ret = 4;
				}
			}
		default:
			break;
			}

		// Sound requests last one frame; every update overwrites them, so bgm() and se() must be
		// read after each call.
		m_nBgm = bgm;
		m_nSe = se;

		return ret;
		}

	private void renderBase(Canvas gra)
		{
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);

		gra.drawBitmap(m_iExplain, 0, 0, null);
		for(int i=0;i<3;i++)gra.drawBitmap(m_iInfo[i], 120, 136*i + 48 ,null);
		}

	/**
	 * The banner text is CConst.MSG_FILE[mode], the same array whose entry 2 labels empty slots.
	 */
	private void makeExplain(int mode)
		{
		CUtil.windowex(m_gExplain, 0, 0, 3);
		CUtil.mes(m_gExplain, CConst.MSG_FILE[mode], 128, 4, 3, 24,1);
		}

	/**
	 * Redraws one slot panel from the cached arrays: window style 8 and text style 3 when
	 * selected, 6 and 2 otherwise; a used slot shows each present member's face, name and level in
	 * a 120-pixel column starting at x=72, an unused one shows MSG_FILE[2].
	 */
	private void makeInfo(int no, boolean sel)
		{
		if(no>2){ return; }

		m_gInfo[no].drawColor(0, PorterDuff.Mode.CLEAR );

		CUtil.window(m_gInfo[no], 0, 0, 480, 128, sel? 8 : 6);

		if(m_bUse[no])
			{
			for(int i=0;i<3;i++)
				{
				if(m_nParty[no][i]!=127)
					{
					int tt = 3;
					if(sel==false){ tt = 2; }

					m_gInfo[no].drawBitmap(CData.face(m_nParty[no][i]), i*120 + 72,0, null);
					CUtil.mes(m_gInfo[no], m_szName[no][i], i*120 + 72 , 8, tt, 24 ,1);
					CUtil.mes(m_gInfo[no], CConst.MSG_STATE[0], i*120 + 96, 92, tt, 24, 1);
					CUtil.mes(m_gInfo[no], ""+m_nLv[no][i], i*120 + 152, 92, tt, 24, 2);
					}
				}
			}
		else
			{
			int tt = 3;
			if(sel==false){ tt = 2; }
			CUtil.mes(m_gInfo[no], CConst.MSG_FILE[2], 128, 52, tt, 24, 1);
			}
		}

	/**
	 * Refreshes one slot's cache from CRam's current data after a save, with the same byte layout
	 * and name rules as init, and marks the slot used.
	 */
	private void setInfo(int no)
		{
		if(no>2){ return; }

		boolean	bKanji = true;
		if(CRam.get(CData.D_KANJI)==0 ){ bKanji = false; }
		m_bUse[no] = true;
		for(int i=0;i<3;i++)
			{
			m_nParty[no][i] = CRam.get(i+CData.D_PARTY);
			if(m_nParty[no][i]!=127)
				{
				m_nLv[no][i] = CRam.get(m_nParty[no][i]*32+8);

				if(bKanji)
					{
					m_szName[no][i] = CData.m_szName[ m_nParty[no][i] ];
					}
				else
					{
					m_szName[no][i] = KANA_TABLE.substring( CRam.get(m_nParty[no][i]*32),
						CRam.get(m_nParty[no][i]*32)+1);
					for(int j=1;j<4;j++)
						{
						if(CRam.get(m_nParty[no][i]*32+j) != 0)
							{
							m_szName[no][i] = m_szName[no][i]+KANA_TABLE.substring( CRam.get(m_nParty[no][i]*32+j),
								CRam.get(m_nParty[no][i]*32+j)+1);
							}
						}
					}
				}
			else
				{
				m_nLv[no][i] = 0;
				m_szName[no][i] = "";
				}
			}
		}

	public int bgm(){ return m_nBgm; }
	public int se(){ return m_nSe; }
	}
