/*
 * A four-character name-entry screen. Each slot holds a code, where 0 is blank and 1 to 90 index
 * the character string used to draw the picker grid. init loads the slots from a 32-entry CData
 * record and pre-renders the name bar and the 10x9 grid into bitmaps. update is called each frame
 * with elapsed time, pad bits and the target canvas, and steps a phase machine: 0/1 slide in, 2
 * edit, 3 yes/no popup, 8 wait one frame, 9 save. It returns -1 until phase 9, which writes the
 * slots and string back and returns 3. bgm() and se() report the sound requests from the latest
 * update.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;

public class CName
{
	/**
	 * Slide-in length, in the same time units as fTime.
	 */
	private final static int		MOVE_TIME		= 1024;

	/**
	 * Slot codes. Each is 0 for blank or row*10+col+1.
	 */
	private static int[]		m_nName			= new int[ 4 ];	// 名前

	private static Bitmap		m_iName;
	private static Bitmap		m_iList;
	private static Bitmap		m_iPopup;
	private static Canvas		m_gName;
	private static Canvas		m_gList;
	private static Canvas		m_gPopup;
	private static Paint		m_pPaint;

	private static int			m_nPhase;
	/**
	 * Slot being edited, 0 to 3. m_nCurX and m_nCurY hold the grid column 0 to 9 and row 0 to 8.
	 */
	private static int			m_nCur;
	private static int			m_fTime;
	private static int			m_nCurX;
	private static int			m_nCurY;
	private static int			m_nBgm;
	private static int			m_nSe;

	private static boolean		m_bCur;
	/**
	 * Set by the first pick, which wipes the name loaded from CData.
	 */
	private static boolean		m_bFirst;

	private static int			m_nPopup;
	/**
	 * Yes/no popup cursor, 0 or 1. m_nPopup counts confirmed popups.
	 */
	private static int			m_nPopCur;

	private static String 		m_szName;

	public void init()
	{
		// 名前の初期設定
		for ( int i = 0; i < 4; i++ ) {
			// The record for name m_nName starts at m_nName*32, and its first four entries are the
			// slots. Phase 9 writes the same layout back.
			m_nName[ i ] = CData.get( CData.m_nName * 32 + 0 + i );
		}

		// 画面の作成
		m_iName = Bitmap.createBitmap( 720, 64, Bitmap.Config.RGB_565 );
		m_gName = new Canvas( m_iName );
		// makeName and makeList need their canvases, so they must follow those assignments.
		makeName();

		m_iList = Bitmap.createBitmap( 720, 384, Bitmap.Config.RGB_565 );
		m_gList = new Canvas( m_iList );
		makeList();

		m_iPopup = Bitmap.createBitmap( 320, 160, Bitmap.Config.RGB_565 );
		m_gPopup = new Canvas( m_iPopup );

		m_pPaint = new Paint();
		m_pPaint.setAntiAlias( true );
		m_pPaint.setStyle( Paint.Style.FILL );
		m_pPaint.setColor( CConst.COLOR[ 0 ] );

		m_nPhase = 0;
		m_nCur = 0;
		m_nCurX = 0;
		m_nCurY = 0;

		// -1 means no request.
		m_nBgm = -1;
		m_nSe = -1;

		m_bCur = false;
		m_bFirst = false;

		m_nPopup = 0;
	}
	
	public int update( int fTime, int pad[], Canvas gra ) {
		int mode = -1;
		int bgm = -1;
		int se = -1;
				
		// ベースの描画
		if ( m_nPhase > 1 ) {
			renderBase( gra );
		}
		
		switch ( m_nPhase ) {
		case 0:
			m_fTime = 0;
			m_nPhase++;
		// Case 0 falls through so the slide starts in the same frame.
		case 1:
			// 背景の描画
			m_pPaint.setColor( CConst.COLOR[ 0 ] );
			gra.drawRect( 0, 0, 720, 480, m_pPaint );
						
			// メニューのスライド
			{
				m_fTime += fTime;
				if ( m_fTime > MOVE_TIME )
					m_fTime = MOVE_TIME;

				// 移動量の設定
				int t = CMath.fx_ease( CMath.fx_div( m_fTime, MOVE_TIME ) );

				// 名前
				int y;
				y = CMath.fx_mul( t, CMath.i2fx( 64 ) );
				y = CMath.fx2i( y + CMath.FX32_HALF ) - 64;				
				gra.drawBitmap( m_iName, 0, y, null );

				// リスト
				y = CMath.fx_mul( t, CMath.i2fx( 464 ) );
				y = CMath.fx2i( y + CMath.FX32_HALF ) - 384;
				gra.drawBitmap( m_iList, 0, y, null );
			
				// スライド終了
				if ( m_fTime >= MOVE_TIME ) {
					// The reset makes phase 2's blink timer start from zero.
					m_fTime = 0;
					m_nPhase++;
				}
			}
			break;
		case 2:
			{
				// カーソルの点滅
				m_fTime += fTime;
				// The blink flips every 4096 time units. Subtracting, rather than zeroing, keeps
				// the leftover.
				if ( m_fTime > 4096 ) {
					m_fTime -= 4096;
					m_bCur = !m_bCur;
				}

				// カーソルの表示
				CUtil.updateCursor( gra, 0+m_nCurX*44, 92+m_nCurY*40, fTime );

				// 四角の描画
				if ( m_bCur == true) {
					// Drawn at the same 192+slot*24 position makeName uses for that slot.
					CUtil.mes( gra, CConst.MSG_NAME[ 0 ], 192+m_nCur*24, 20, 2, 24, 1 );
				}
				
				// キー操作
				if ( ( pad[ 1 ] & 2 ) != 0 ) {
					se = 3;
					m_nCurX--;
					if ( m_nCurX < 0 ) {
						m_nCurX = 9;
					}
				} else
				if ( ( pad[ 1 ] & 4 ) != 0 ) {
					se = 3;
					m_nCurX++;
					if ( m_nCurX > 9 ) {
						m_nCurX = 0;
					}
				} else
				if ( ( pad[ 1 ] & 1 ) != 0 ) {
					se = 3;
					m_nCurY--;
					if ( m_nCurY < 0 ) {
						m_nCurY = 8;
					}
				} else
				if ( ( pad[ 1 ] & 8 ) != 0 ) {
					se = 3;
					m_nCurY++;
					if ( m_nCurY > 8 ) {
						m_nCurY = 0;
					}
				} else
				if ( ( pad[ 1 ] & 0x10 ) != 0 ) {
					se = 1;
					
					// 初回のみクリア
					if ( m_bFirst == false ) {
						for ( int i = 0; i < 4; i++ ) {
							m_nName[ i ] = 0;
						}
						m_bFirst = true;
					}
					
					// For example, row 2, column 3 stores 24, which makeList drew in that cell as
					// character 24. Codes stay within 1 to 90, so the byte cast leaves them
					// unchanged.
					m_nName[ m_nCur ] = (byte)( ( m_nCurY * 10 + m_nCurX ) + 1 );
					m_nCur++;
					// Capped at 3, so further picks overwrite the last slot.
					if ( m_nCur > 3 ) {
						m_nCur = 3;
					}

					makeName();
				} else
				if ( ( pad[ 1 ] & 0x20 ) != 0 ) {
					se = 2;
					// Clears the last picked slot: the one under the cursor when it is filled
					// (after the fourth pick), else the one before it, where the cursor moves.
					// Slot 0 is left as it is, for the next pick to overwrite.
					if ( m_nCur > 0 ) {
						if ( m_nName[ m_nCur ] == 0x0 ) m_nCur--;
						if ( m_nCur > 0 ) m_nName[ m_nCur ] = 0x0;
						makeName();
					}
				} else
				if ( ( pad[ 1 ] & 0x40 ) != 0 ) {
					se = 1;
					// Slot 0 is always taken, even when blank, while later blank slots are
					// skipped. For example, slots {5,0,7,0} give characters 5 and 7.
					m_szName = "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring( m_nName[ 0 ], m_nName[ 0 ] + 1 );
					if ( m_nName[ 1 ] != 0x0 ) {
						m_szName += "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring( m_nName[ 1 ], m_nName[ 1 ] + 1 );
					}
					if ( m_nName[ 2 ] != 0x0 ) {
						m_szName += "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring( m_nName[ 2 ], m_nName[ 2 ] + 1 );
					}
					if ( m_nName[ 3 ] != 0x0 ) {
						m_szName += "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring( m_nName[ 3 ], m_nName[ 3 ] + 1 );
					}
					
					m_fTime = 0;
					// Goes straight to phase 8, one frame before saving.
					m_nPhase = 8;
				}
			}
			break;
		case 3:
			{
				gra.drawBitmap( m_iPopup, 0, 0, null );
				CUtil.updateCursor( gra, 0+m_nPopCur*44, 88, fTime );

				// キー操作
				if ( ( pad[ 1 ] & 2 ) != 0 ) {
					se = 3;
					m_nPopCur--;
					// Masking with 1 wraps -1 to 1 and 2 to 0.
					m_nPopCur &= 0x0001;
				} else
				if ( ( pad[ 1 ] & 4 ) != 0 ) {
					se = 3;
					m_nPopCur++;
					m_nPopCur &= 0x0001;
				} else
				if ( ( pad[ 1 ] & 0x10 ) != 0 ) {
					// はい
					if ( m_nPopCur == 0 ) {
						m_nPopup++;
						// After the eighth yes the screen moves on to saving, and each earlier yes
						// redraws the popup.
						if ( m_nPopup > 7 ) {
							m_fTime = 0;
							m_nPhase = 8;
						} else {
							makePopup();
						}
						se = 1;
					} else {	// いいえ
						se = 2;
						// No returns to editing without touching the slots.
						m_nPhase = 2;
					}
				}
			}
			break;
		case 8:
			m_nPhase++;
			break;
		case 9:
			{
				// 名前の書き込み
				for ( int i = 0; i < 4; i++ ) {
					CData.set( CData.m_nName * 32 + 0 + i, m_nName[ i ] );
				}
				CData.m_szName[ CData.m_nName ] = m_szName;
				
				// The caller gets 3 once, after the save; every other frame returns -1.
				mode = 3;
			}
			break;
		}
				
		// Overwritten every frame, so a request lasts one frame, and bgm stays -1 in all cases.
		m_nBgm = bgm;
		m_nSe = se;

		return mode;
	}

	private void renderBase( Canvas gra )
	{
		m_pPaint.setColor( CConst.COLOR[ 0 ] );
		gra.drawRect( 0, 0, 720, 480, m_pPaint );
		
		gra.drawBitmap( m_iName, 0,  0, null );
		gra.drawBitmap( m_iList, 0, 80, null );
	}
	
	private void makeName() {
		// Clearing first stops earlier characters from showing through.
		m_gName.drawColor( 0x00000000, PorterDuff.Mode.CLEAR );
		CUtil.window( m_gName, 0, 0, 720, 64, 6 );
		
		// 顔
		m_gName.drawBitmap( CData.face( CData.m_nName ), 64, 0-32, null );

		// 内容
		for ( int i = 0; i < 4; i++ ) {
			// A blank slot draws the character at index 0 of the string.
			CUtil.mes( m_gName, "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring( m_nName[ i ], m_nName[ i ] + 1 ), 192+i*24, 20, 2, 24, 1 );
		}
	}
	
	private void makeList() {
		CUtil.window( m_gList, 0, 0, 720, 384, 6 );

		// リスト作成
		for ( int i = 0; i < 90; i++ ) {
			// Cell i, at column i%10 and row i/10, shows character i+1, which is why picks store
			// row*10+col+1.
			CUtil.mes( m_gList, "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring( i + 1, i + 2 ), 32+(i%10)*44, 16+(i/10)*40, 2, 24, 1 );
		}
	}
	
	private void makePopup()
	{
		// 窓の作成
		CUtil.window( m_gPopup, 0, 0, 720, 384, 6 );

		// タイトルの表示
		CUtil.letter( m_gPopup, CConst.MSG_NAME[ m_nPopup + 1 ], 0, 0, 2, 24 );
	}
	
	//***************** 外部参照 *****************//
	public int bgm() { return m_nBgm; }
	/**
	 * Picks and confirms set 1, deletes and popup no set 2, cursor moves set 3, and -1 means none.
	 */
	public int se()  { return m_nSe;  }
}
