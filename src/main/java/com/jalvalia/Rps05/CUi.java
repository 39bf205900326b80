/*
 * Runs the on-screen touch pad and status bar for the game. All state is static. init loads the
 * key images, the 0/1 hit masks from the .msk assets and the status-bar digit images. setKeyLayout
 * must run before checkKey or renderKey, because it fills m_nKeyLayout and creates the m_rKey
 * rectangles from the screen size, orientation, key style and size scale. checkKey hit-tests a
 * touch against those rectangles and masks and returns a bitmask of s_key bits, which renderKey
 * uses to choose pressed or released images; updateTB draws a clock and a battery percentage.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;

import java.io.InputStream;
import java.util.Calendar;

public class CUi{
	// STATIC : ==============================
	private static final int		KEY_MAX		= 7;
	/**
	 * Bit reported for each key index: keys 0-3 give 8, 2, 4 and 1, and keys 4-6 give 16, 32 and
	 * 64, so several keys can be combined in one int.
	 */
	private static final int[]		s_key		= {8, 2, 4, 1, 16, 32, 64};
	// [画面方向][キースタイル][キー番号][0:X,1:Y,2:W,3:H]
	private static final int[][][][]	s_key_layout	= {
		// 画面方向 : #0
		{{{-88,-112,176,80},{-120,-240,80,176},{40,-240,80,176},{-88,-272,176,80},{-48,-200,96,96},{16,-288,96,96},{-112,-288,96,96}},
		 {{64,-80,64,64},{16,-128,64,64},{112,-128,64,64},{64,-176,64,64},{-112,-144,96,96},{16,-304,96,96},{-112,-304,96,96}}},
		
		// 画面方向 : #1
		{{{64,-80,64,64},{16,-128,64,64},{112,-128,64,64},{64,-176,64,64},{-112,-112,96,96},{16,-352,96,96},{-112,-352,96,96}},
		 {{64,16,64,64},{16,-32,64,64},{112,-32,64,64},{64,-80,64,64},{-112,-48,96,96},{-112,-240,96,96},{-112,144,96,96}}}};
	
	// パッドサイズ ( 0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0 )
	private static final float[]	s_key_size	= {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f};
	
	/**
	 * Reload value for the m_fTBTime countdown; the clock is read again each time the countdown
	 * drops below zero.
	 */
	private static final int		TB_UPDATE_TIME	= 122880;
	
	private static Paint	m_pPaint;
	private static int		m_nFontOff;
	private static int		m_nHour;
	private static int		m_nMint;
	private static int		m_fTBTime;
	//
	public static int		m_nBtyNow;
	public static int		m_nBtyMax;
	public static int		m_nWallY;
	public static Bitmap	m_iFrame;
	public static Canvas	m_gFrame;
	//
	// [キー番号][0:X,1:Y,2:W,3:H,4:command,5:文字X,6:文字Y]
	public static int[][]	m_nKeyLayout		= new int[KEY_MAX][7];
	private static Bitmap[][]	m_iKey			= new Bitmap[2][15];
	private static Rect[]		m_rKey			= new Rect[KEY_MAX];
	/**
	 * Masks unpacked one entry per dot; for example 768 bytes × 8 gives 6144 entries per A1 mask.
	 */
	private static int[][]		m_nMaskA1		= new int[4][96*8*8];
	private static int[][]		m_nMaskA2		= new int[4][220*8*8];
	private static int[]		m_nMaskB		= new int[144*8*8];
	private static Bitmap[]	m_iTb			= new Bitmap[11];
	
	// ============================================
	public CUi(){
		// Battery starts at 0 of 100, and the status-bar countdown starts at 0, so the first
		// updateTB call with a positive fTime reads the clock.
		m_nBtyNow	= 0;
		m_nBtyMax	= 100;
		m_fTBTime	= 0;
		m_nHour		= 0;
		m_nMint		= 0;
		m_nWallY	= 0;
	}
	public void init(){
		m_pPaint	= new Paint();
		m_pPaint.setTypeface( Typeface.MONOSPACE );
		m_pPaint.setTextSize( 16.0f );
		m_pPaint.setStrokeWidth( 1 );	 
		m_pPaint.setAntiAlias( true );
		m_pPaint.setStyle( Paint.Style.FILL );
		m_pPaint.setColor( CConst.COLOR[15] );
		m_pPaint.setFilterBitmap( false );
		m_pPaint.setTypeface( CUtil.m_pTypeface );
		
		// ascent() is negative, so this stores the positive height of the font above its baseline.
		m_nFontOff	= -(int)m_pPaint.ascent();

		// A failed image load is ignored and leaves that slot null; ku images fill row 0
		// (released) and kd images fill row 1 (pressed).
		for( int i = 0; i < 15; ++ i ){
			try{
				m_iKey[0][i] = CUtil.createImage( "ku" + i + ".png", 1 );
				m_iKey[1][i] = CUtil.createImage( "kd" + i + ".png", 1 );
				// Only the digit images 0-9 are loaded here; slot 10 holds the status-bar
				// background.
				if( i < 10 )
					m_iTb[i] = CUtil.createImage( "tb" + i + ".png", 0 );
			}catch( Exception e ){
			}
		}
		try{
			m_iTb[10] = CUtil.createImage( "tb.png", 0 );
		}catch( Exception e ){
		}
		
		// マスク : 1バイト = 8ドット
		InputStream	mis;
		for( int i=0; i<4; ++i ){
			try{
				mis = CUtil.m_pAm.open( ""+i + ".msk" );
				// Bits are unpacked lowest bit first; read() returns -1 at end of stream, and
				// every bit of -1 is 1, so a short file fills the rest of the mask with 1.
				for( int j=0; j<768; ++j ){
					int data = mis.read();
					for( int k=0; k<8; ++k )
						m_nMaskA1[i][j*8+k] = (data>>k)&0x01;
				}
				mis.close();
			}catch( Exception e ){
				System.out.println( "[ERR].MaskA1:" + e );
			}
			
			try{
				mis = CUtil.m_pAm.open( "" + (i+4) + ".msk" );
				for( int j=0; j<1760; ++j ){
					int data = mis.read();
					for( int k=0; k<8; ++k )
						m_nMaskA2[i][j*8+k] = (data>>k)&0x01;
				}
				mis.close();
			}catch( Exception e ){
				System.out.println( "[ERR].MaskA2:" + e );
			}
		}{
			// Single mask 8.msk, shared by keys 4-6 in every layout.
			try{
				mis = CUtil.m_pAm.open( "" + (8) + ".msk" );
				for( int j=0; j<1152; ++j ){
					int data = mis.read();
					for( int k=0; k<8; ++k )
						m_nMaskB[j*8+k] = (data>>k)&0x01;
				}
				mis.close();
			}catch( Exception e ){
				System.out.println( "[ERR].MaskB:" + e );
			}
		}
		
		// -1 marks a key with no command; renderKey then shows image 8 for keys 4-6.
		for( int i = 0; i < KEY_MAX; ++ i ){
			m_nKeyLayout[i][4] = -1;
		}

		makeFrame();
	}
	// setKeyLayout ===============================
	public static void setKeyLayout(){
		int		SX	= Rps05SurfaceView.SX;
		int		SY	= Rps05SurfaceView.SY;
		int		type= CData.m_nScrDir;
		int		mode= CData.m_nKeyStyle;
		
		for( int i=0; i<KEY_MAX; ++i ){
			// 座標計算
			if( i < 4 ){
				// Offsets from the table are scaled by the pad size first, then anchored: in
				// orientation 0 style 0 keys 0-4 are offset from the horizontal centre.
				m_nKeyLayout[i][0] = s_key_layout[type][mode][i][0];
				m_nKeyLayout[i][0] = (int)(m_nKeyLayout[i][0] * s_key_size[CData.m_nKeySize]);
				if( type == 0 && mode == 0 )
					m_nKeyLayout[i][0] = (SX>>1) + m_nKeyLayout[i][0];
				else
					m_nKeyLayout[i][0] = m_nKeyLayout[i][0];
			}else if( i == 4 ){
				// Key 4 is centre-relative in orientation 0 style 0 and measured from the right
				// edge otherwise; key 5 is from the right only in orientation 1 style 1, and key 6
				// always is.
				m_nKeyLayout[i][0] = s_key_layout[type][mode][i][0];
				m_nKeyLayout[i][0] = (int)(m_nKeyLayout[i][0] * s_key_size[CData.m_nKeySize]);
				if( type == 0 && mode == 0 )
					m_nKeyLayout[i][0] = (SX>>1) + m_nKeyLayout[i][0];
				else
					m_nKeyLayout[i][0] = SX + m_nKeyLayout[i][0];
			}else if( i == 5 ){
				m_nKeyLayout[i][0] = s_key_layout[type][mode][i][0];
				m_nKeyLayout[i][0] = (int)(m_nKeyLayout[i][0] * s_key_size[CData.m_nKeySize]);
				if( type == 1 && mode == 1 )
					m_nKeyLayout[i][0] = SX + m_nKeyLayout[i][0];
				else
					m_nKeyLayout[i][0] = m_nKeyLayout[i][0];
			}else if( i == 6 ){
				m_nKeyLayout[i][0] = s_key_layout[type][mode][i][0];
				m_nKeyLayout[i][0] = (int)(m_nKeyLayout[i][0] * s_key_size[CData.m_nKeySize]);
				m_nKeyLayout[i][0] = SX + m_nKeyLayout[i][0];
			}
			
			m_nKeyLayout[i][2] = s_key_layout[type][mode][i][2];
			m_nKeyLayout[i][2] = (int)(m_nKeyLayout[i][2] * s_key_size[CData.m_nKeySize]);
			
			m_nKeyLayout[i][3] = s_key_layout[type][mode][i][3];
			m_nKeyLayout[i][3] = (int)(m_nKeyLayout[i][3] * s_key_size[CData.m_nKeySize]);
			
			m_nKeyLayout[i][1] = s_key_layout[type][mode][i][1];
			m_nKeyLayout[i][1] = (int)(m_nKeyLayout[i][1] * s_key_size[CData.m_nKeySize]);
			// Y is measured from the vertical centre in orientation 1 style 1 and from the bottom
			// otherwise. Example with SY=800, orientation 0 style 0, scale 1.0: key 0 gets y =
			// 800-112 = 688.
			if( type == 1 && mode == 1 )
				m_nKeyLayout[i][1] = (SY>>1) + m_nKeyLayout[i][1];
			else
				m_nKeyLayout[i][1] = SY + m_nKeyLayout[i][1];
			// Clamps keep the key 8 px inside the screen. Example with SY=480, orientation 1 style
			// 1: key 6 gets y = 240+144 = 384, which is ≥ 480-96, so it becomes 480-8-96 = 376.
			if( m_nKeyLayout[i][1] < 0 )
				m_nKeyLayout[i][1] = 8;
			if( m_nKeyLayout[i][1] >= SY-m_nKeyLayout[i][3] )
				m_nKeyLayout[i][1] = SY-8 - m_nKeyLayout[i][3];
			
			// Rect
			m_rKey[i]	= new Rect( m_nKeyLayout[i][0], m_nKeyLayout[i][1],
								m_nKeyLayout[i][0]+m_nKeyLayout[i][2], m_nKeyLayout[i][1]+m_nKeyLayout[i][3] );
		}
	}
	// checkKey ===================================
	public static int checkKey( MotionEvent evt ){
		// The mask is rebuilt from zero for each event, so an up action only leaves that key's bit
		// clear.
		int		nKey		= 0;
		
		// Only the event's primary pointer coordinates are tested.
		int		mX	= (int)evt.getX();
		int		mY	= (int)evt.getY();

		for( int i = 0; i < KEY_MAX; ++ i ){
			// The left and top edges are exclusive and the right and bottom edges are inclusive.
			if( m_nKeyLayout[i][0] < mX && (m_nKeyLayout[i][0]+m_nKeyLayout[i][2]) >= mX ){
				if( m_nKeyLayout[i][1] < mY && (m_nKeyLayout[i][1]+m_nKeyLayout[i][3]) >= mY ){
					// 座標→マスク座標
					int X	= mX - m_nKeyLayout[i][0];
					int Y	= mY - m_nKeyLayout[i][1];
					// Dividing by the scale maps the touch back to unscaled mask coordinates, so
					// one mask serves every pad size.
					X = (int)(X / s_key_size[CData.m_nKeySize]);
					Y = (int)(Y / s_key_size[CData.m_nKeySize]);
					// A touch inside the rectangle but on a 0 mask dot is ignored, letting shaped
					// or overlapping keys be told apart.
					if( checkMask( i,X, Y ) == false )
						continue;
					
					switch( evt.getActionMasked() ){
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
						case MotionEvent.ACTION_POINTER_DOWN:
							nKey |= s_key[i];
					break; case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_POINTER_UP:
							nKey &= ~s_key[i];
					}
				}
			}
		}

		return nKey;
	}
	// checkMask ==================================
	static private boolean checkMask( int i, int X, int Y ){
		int		type= CData.m_nScrDir;
		int		mode= CData.m_nKeyStyle;

		// Index into the mask is (unscaled width) × Y + X; for example, a 176×80 key in
		// orientation 0 style 0 spans exactly the 14080 entries of an A2 mask.
		if( X < 0 || Y < 0 )
			return false;

		if( i < 4 ){
			if( X >= m_nKeyLayout[i][2]/s_key_size[CData.m_nKeySize] || Y >= m_nKeyLayout[i][3]/s_key_size[CData.m_nKeySize] )
				return false;
			if( type == 0 && mode == 0 ){
				// Orientation 0 style 0 uses the larger A2 masks for keys 0-3, matching its 176×80
				// and 80×176 keys; other layouts use A1.
				if( m_nMaskA2[i][(int)(m_nKeyLayout[i][2]/s_key_size[CData.m_nKeySize])*Y + X] != 1 )
					return false;
			}else{
				if( m_nMaskA1[i][(int)(m_nKeyLayout[i][2]/s_key_size[CData.m_nKeySize])*Y + X] != 1 )
					return false;
			}
		}else{
			if( X >= m_nKeyLayout[i][2]/s_key_size[CData.m_nKeySize] || Y >= m_nKeyLayout[i][3]/s_key_size[CData.m_nKeySize] )
				return false;
			// Keys 4-6 are 96×96 unscaled, which matches the 9216 entries of mask B.
			if( m_nMaskB[(int)(m_nKeyLayout[i][2]/s_key_size[CData.m_nKeySize])*Y + X] != 1 )
				return false;
		}
		
		return true;
	}
	// addCommand =================================
	public static void addCommand( int key, int n ){
		m_nKeyLayout[key][4] = n;

		// The label is taken as 8 px per Shift_JIS byte times the scale; if encoding fails, the
		// width stays at one byte.
		int width = (int)(8*s_key_size[CData.m_nKeySize]);
		try{
			width *= CConst.MSG_COMMAND[n].getBytes( "Shift_JIS" ).length;
		}catch( Exception e ){
			System.out.println( "[ERR]CUi.addCommand:" + e );
		}
		
		// Centres the label inside the key. Example at scale 1.0: a 96×96 key with a 4-byte label
		// gives x offset (96-32)/2 = 32 and y offset (96-16)/2 = 40.
		if( key < 4 ){
			m_nKeyLayout[key][5]	= (m_nKeyLayout[key][2]-width)/2;
			m_nKeyLayout[key][6]	= (m_nKeyLayout[key][3]-(int)(16*s_key_size[CData.m_nKeySize]))/2;
		}else{
			m_nKeyLayout[key][5]	= (m_nKeyLayout[key][2]-width)/2;
			m_nKeyLayout[key][6]	= (m_nKeyLayout[key][3]-(int)(16*s_key_size[CData.m_nKeySize]))/2;
		}
	}
	public static void removeCommand( int key ){
		// With -1, renderKey shows image 8 for this key.
		m_nKeyLayout[key][4] = -1;
	}
	// makeFrame ==================================
	public static void makeFrame(){
		int		SX	= Rps05SurfaceView.SX;
		int		SY	= Rps05SurfaceView.SY;
		// A new screen-sized bitmap is allocated on each call, so Rps05SurfaceView.SX and SY must
		// already be set.
		m_iFrame	= Bitmap.createBitmap( SX, SY, Bitmap.Config.RGB_565 );
		m_gFrame	= new Canvas( m_iFrame );
		// Frame styles 0-5 all fill the frame with COLOR[0]; other values leave the new bitmap
		// unpainted.
		switch( CData.m_nFrame ){
			case 0:
				CUtil.m_pPaint.setColor( CConst.COLOR[0] );
				m_gFrame.drawRect( 0,0, SX,SY, CUtil.m_pPaint );
			break; case 1:
				CUtil.m_pPaint.setColor( CConst.COLOR[0] );
				m_gFrame.drawRect( 0,0, SX,SY, CUtil.m_pPaint );
			break; case 2:
				CUtil.m_pPaint.setColor( CConst.COLOR[0] );
				m_gFrame.drawRect( 0,0, SX,SY, CUtil.m_pPaint );
			break; case 3:
				CUtil.m_pPaint.setColor( CConst.COLOR[0] );
				m_gFrame.drawRect( 0,0, SX,SY, CUtil.m_pPaint );
			break; case 4:
				CUtil.m_pPaint.setColor( CConst.COLOR[0] );
				m_gFrame.drawRect( 0,0, SX,SY, CUtil.m_pPaint );
			break; case 5:
				CUtil.m_pPaint.setColor( CConst.COLOR[0] );
				m_gFrame.drawRect( 0,0, SX,SY, CUtil.m_pPaint );
			break; default:
		}
	}
	public void renderKey( Canvas gra, int key ){
		int type= CData.m_nScrDir;
		int mode= CData.m_nKeyStyle;
		int i;
		
		int pos = 0;
		// Orientation 0 style 0 uses images 4-7 for keys 0-3, and other layouts use images 0-3.
		if( type == 0 && mode == 0 )
			pos = 4;

		for( i = 0; i < 4; ++i )
			gra.drawBitmap( m_iKey[((s_key[i]&key)!=0) ? 1 : 0][i+pos], null, m_rKey[i], m_pPaint );

		for( i = 4; i < KEY_MAX; ++i ){
			// The image index is command + 9, so commands 0-5 reach images 9-14, and no command
			// (-1) reaches image 8.
			gra.drawBitmap( m_iKey[((s_key[i]&key)!=0) ? 1 : 0][m_nKeyLayout[i][4]+9], null, m_rKey[i], m_pPaint );
		}
	}
	// updateTB ===================================
	public void updateTB( Canvas gra, int fTime ){
		// fTime counts the countdown down, so the clock and minute digits change only once per
		// TB_UPDATE_TIME.
		m_fTBTime	-= fTime;
		if( m_fTBTime < 0 ){
			m_fTBTime	+= TB_UPDATE_TIME;
			Calendar cal= Calendar.getInstance();
			m_nHour		= cal.get( Calendar.HOUR_OF_DAY );	// 24H
			m_nMint		= cal.get( Calendar.MINUTE );
		}
		gra.drawBitmap( m_iTb[10],        0,  0, null );
		// Example: m_nBtyNow 57 with max 100 gives 57, so digits 5 and 7 are drawn at x 40 and 48.
		float	per		= (float)m_nBtyNow/m_nBtyMax;
		int		percent	= (int)(per*100f);
		if( percent < 0 )
			percent = 0;
		if( percent > 100 )
			percent = 100;
		// The hundreds digit is drawn only at 100, because the clamp keeps percent in 0-100.
		if( (percent/100) > 0 )
			gra.drawBitmap( m_iTb[percent/100], 32,26, null );
		gra.drawBitmap( m_iTb[(percent%100)/10], 40,26, null );
		gra.drawBitmap( m_iTb[percent%10], 48,26, null );

		// Hours sit at x 24 and 32 and minutes at x 48 and 56, leaving the gap at 40 for a
		// separator in the background image.
		gra.drawBitmap( m_iTb[m_nHour/10],    24, 6, null );
		gra.drawBitmap( m_iTb[m_nHour%10],    32, 6, null );
		gra.drawBitmap( m_iTb[m_nMint/10],    48, 6, null );
		gra.drawBitmap( m_iTb[m_nMint%10],    56, 6, null );
	}
}
