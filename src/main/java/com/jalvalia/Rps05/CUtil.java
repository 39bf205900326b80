/*
 * Static drawing and helper routines shared by the game. init sets up one Paint and a Typeface,
 * unpacking the font from a zip asset into the app's files on first run. The text, window, cursor
 * and image routines then draw through that static m_pPaint or with bitmaps from CData, so init
 * must run before mes, window, letter or createImage. Timers for the bobbing cursors and popping
 * numbers live in static fields and advance by the t each update call receives, so they keep their
 * phase between frames. Text layout counts GB2312 bytes, and in letter some byte values act as
 * control codes.
 */
package com.jalvalia.Rps05;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CUtil {
	/**
	 * Limit for each pop-up timer; initPopNum derives a per-digit rise time of 512 (1024>>1) and a
	 * per-digit start delay of 128 (512>>2) from it.
	 */
	private static final int POP_TIME = 1024;
	public static final int PRESS_TIME = 2048;

	private static int m_fCurTime;
	private static int m_fPressTime;
	/**
	 * One slot per pop-up number, indexed 0..6 by the no argument of initPopNum and updatePopNum;
	 * the two arrays hold the value shown and its elapsed time.
	 */
	private static int[] m_nPopNum = new int[7];
	private static int[] m_fPopTime = new int[7];
	private static int m_fPopOneTime;
	private static int m_fPopNextTime;
	public static int m_nFontOff;
	public static AssetManager m_pAm;
	public static Typeface m_pTypeface;
	public static Paint m_pPaint;

	public void init(AssetManager am, Context con) {
		m_pAm = am;
		for(int i = 0;i < 7;i++) {
			m_nPopNum[i] = 0;
			m_fPopTime[i] = 0;
		}
		m_fPopOneTime = 0;
		m_fPopNextTime = 0;
		m_fCurTime = 0;
		m_fPressTime = 0;
		m_pPaint = new Paint();
		m_pPaint.setTypeface(Typeface.MONOSPACE);	// 初期フォント
		m_pPaint.setTextSize(24);                   // 文字サイズ
		m_pPaint.setStrokeWidth(1);				 	// 線の太さ
		m_pPaint.setAntiAlias(true);				// アンチエイリアスを有効にする
		m_pPaint.setStyle(Paint.Style.FILL);	    // 塗りつぶす
		m_pPaint.setColor(CConst.COLOR[0]); 		// 色設定
		// drawText takes a baseline y, so callers add this ascent-based offset to treat y as the
		// top edge of the text; mes and letter recompute it whenever they change the size.
		m_nFontOff = -(int)m_pPaint.ascent();

		// The font is unpacked only when aqua.ttf is not yet in the files directory; entries are
		// written there under their own names, and the break below stops after the first entry.
		if(!con.getFileStreamPath( "aqua.ttf" ).exists()) {
			try{
				InputStream	in = am.open("aqua.zip", AssetManager.ACCESS_STREAMING );		// 解凍
				ZipInputStream	zs  = new ZipInputStream(in);				// zipストリームを開く.

				ZipEntry zipEnt = zs.getNextEntry();						// エントリを抽出
				while(zipEnt != null){	// 最初のエントリのみ展開
					String path = con.getFilesDir().toString()+"/"+zipEnt.getName();
					FileOutputStream	fis = new FileOutputStream( path, false);	// ファイルを開く.
					byte[] w	= new byte[ 1024 ];					// 読み込みバッファ.

					// Copies the entry in 1024-byte chunks until read reports the end with -1.
					while( true ){						// 末尾まで.
						int	size = zs.read( w, 0, w.length );		// Zipデータを一次配列に格納する..
						if( size <= -1 )				// データが-1の場合は.
							break;
						fis.write( w, 0, size );
					}
					fis.close();
					zs.closeEntry();
					break;
				}
				zs.close();
			}catch(Exception e) {
				System.out.println("[ERR]"+e);
			}
		}
		m_pTypeface = Typeface.createFromFile( con.getFilesDir().toString()+"/"+"aqua.ttf");	//フォント設定
		m_pPaint.setTypeface(m_pTypeface);
	}
	/**
	 * signで拡張したbyteをintに変換
	 * @param b	数値
	 * @return 0〜255の値
	 */
	public static int BtoI(byte b) {
		// Java bytes are signed, so 0x80..0xFF arrive as -128..-1; adding 256 maps, for example,
		// -75 back to 181.
		int ret = b;
		if(ret<0) ret += 256;
		return ret;
	}
	/**
	 * ウインドウの描画
	 * @param x	x座標
	 * @param y	y座標
	 * @param w	幅
	 * @param h	高さ
	 */
	final public static void window(Canvas gra,int x,int y,int w,int h,int c) {
		// Fills the rectangle with palette colour c, then leaves the shared paint set to COLOR[1]
		// for later callers.
		m_pPaint.setColor(CConst.COLOR[c]);
		gra.drawRect(x,y,x+w,y+h,m_pPaint);
		m_pPaint.setColor(CConst.COLOR[1]);
	}
	/**
	 * ex案内型ウインドウの描画
	 * @param x	x座標
	 * @param y	y座標
	 * @param c	種類
	 */
	final public static void windowex(Canvas gra,int x,int y,int c) {
		gra.drawBitmap(CData.m_iWin[c],x,y,null);
	}
	/**
	 * 文字列の描画（縁取り付き）
	 * @param char_mes 表示したいテキスト
	 * @param x,y 画面位置
	 * @param style 表示方法
	 */
	private static final int s_mesx[] = {-2,0,2,-2,2,-2,0,2};
	private static final int s_mesy[] = {2,2,2,0,0,-2,-2,-2};
	final public static void mes(Canvas gra,String char_mes,int x,int y,int c,int size,int style) {
		int i;

		// Style 2 moves x left by half the estimated width at size pixels per GB2312 byte: a
		// 6-byte string at size 24 moves 72 pixels. Style 4 counts size pixels per two bytes, so
		// the same string moves 36. Other styles draw from x unchanged.
		switch (style) {
			case 2:		// 中央寄せ
				try {
					byte[] buf = char_mes.getBytes("GB2312");
					x -= size * buf.length / 2;
				}catch(Exception e) {
					System.out.println("[ERR]CUtil.mes:" + e);
				}

				break;
			case 4:		// 中央寄せ（2バイト文字）
			try {
				byte[] buf = char_mes.getBytes("GB2312");
				x -= size * (buf.length/2) / 2;
			}catch(Exception e) {
				System.out.println("[ERR]CUtil.mes:" + e);
			}
			default:
				break;
		}
		m_pPaint.setTextSize(size);
		// Outline pass: the text is drawn eight times in a translucent dark colour at the ring
		// offsets, then once on top in colour c.
		m_pPaint.setColor(0x880F0F0F);
		m_nFontOff = -(int)m_pPaint.ascent();
		for(i=0;i<8;i++) {
			gra.drawText(char_mes, x+s_mesx[i], y+m_nFontOff+s_mesy[i], m_pPaint);
		}
		m_pPaint.setColor(CConst.COLOR[c]);
		gra.drawText(char_mes, x, y+m_nFontOff, m_pPaint);
	}
	/**
	 * 戦闘メッセージ用（改行，環境文字=色エミュレートのみ処理し、他は文字列設定）
	 * @param str	表示する文字列
	 * @param x		画面位置
	 * @param y
	 * @param color	初期の文字の色
	 */
	final public static void letter(Canvas gra,String str,int x,int y,int color,int size) {
		// Walks the GB2312 bytes, holding plain text from st up to the current byte and flushing
		// it through mes whenever a control byte appears. x advances half of size per byte, so a
		// two-byte character takes one full size width.
		int c,st,i,bx=x,cl=color;
		String s;
		byte[] b=null;

		m_pPaint.setTextSize(size);
		m_nFontOff = -(int)m_pPaint.ascent();
		try {
			b = str.getBytes("GB2312");
		} catch(UnsupportedEncodingException e) {
			System.out.println("[ERR]CUtil.letter:" + e);
		}
		st=0;
		i=0;
		// An empty string draws nothing; the loop below reads at least one byte.
		if (b.length==0) return;
		do {
			c = CUtil.BtoI(b[i++]);
			// A two-byte lead byte is stepped over with its trail byte; 0xBB..0xBD are excluded
			// although isKanji accepts them, so they reach the name branch below.
			if (CUtil.isKanji(c) && (c < 0xBB || c > 0xBD)) {
				i++;			// 漢字のときは次の文字は処理不要
			} else {
				try {
					// Flushes the pending run before the control byte, which sits at index i-1.
					s = new String(b,st,i-1-st,"GB2312");
					CUtil.mes(gra,s,x,y,cl,size,1);
				} catch (Exception e) {}
				x += (i - 1 - st) * (size / 2);
				// 0x3B stops the walk; st moves past it, so the final flush adds nothing.
				if (c == 0x3B) { st=i; break; }		// 0x3Bで終了
				if (c == 0x7E) {
					// The byte after 0x7E picks the colour: '0'..'9' give palette 0..9 and any
					// other byte restores the starting colour, so bytes 7E 33 switch to colour 3.
					c = CUtil.BtoI(b[i]);i++;c-=0x30;	// 0〜で色変更
					if (c>=0 && c<10) cl = c; else cl = color;
				} else if (c == 0x60) {	// 環境文字（改行）
					x=bx;
					y+=size+1+3;	// 改行
				} else if (c >= 0xAA && c <= 0xAF) {
					// 0xAA..0xAF insert CData.m_szName[0..5], and x advances a full size per
					// character of the name.
					c -= 0xAA;
					CUtil.mes(gra,CData.m_szName[c],x,y,cl,size,1);
					x += CData.m_szName[c].length()*size;
				} else if (c >= 0xBB && c <= 0xBD) {
					// 0xBB..0xBD pick party slot 0..2 from CData.m_nParty, whose value indexes
					// m_szName; a slot holding 0x7F falls back to the member in slot 0.
					c -= 0xBB;c=CData.m_nParty[c];
					if (c == 0x7F) c=CData.m_nParty[0];
					CUtil.mes(gra,CData.m_szName[c],x,y,cl,size,1);
					x += CData.m_szName[c].length()*size;
				} else {
					// Any other single byte is decoded on its own and takes half a size width.
					byte[] t = new byte[1];
					t[0] = (byte)c;
					try {
						s = new String(t,"GB2312");
						CUtil.mes(gra,s,x,y,cl,size,1);
					} catch (Exception e) {}
					x += size / 2;
				}
				st=i;
			}
		} while (b.length>i);
		// Flushes whatever remains after the last control byte.
		try {
			s = new String(b,st,i-st,"GB2312");
			CUtil.mes(gra,s,x,y,cl,size,1);
		} catch (Exception e) {}
	}
//-----------------------------------------------------------------
// 名前	:num
// 機能	:数字の描画
// 引数	:num	数値
//		 :x,y	画面位置
// 戻値	:なし
//-----------------------------------------------------------------
	public static void num(Canvas gra,int num,int x,int y){
		// Draws digits right to left, the ones digit at x and each next digit 16 pixels further
		// left, so 305 puts 5 at x, 0 at x-16 and 3 at x-32; the do-while still draws a single 0
		// for 0.
		int n,i=0;

		do {
			n = num % 10;
			gra.drawBitmap(CData.num(n),x-16*i,y,null);
			num/=10;i++;
		} while (num>0);
	}
//-----------------------------------------------------------------
// 名前	:shuffle
// 機能	:配列のシャッフル
// 引数	:d		元の配列
//		 :n		要素の数
// 戻値	:なし（dを直接並べ替える）
//-----------------------------------------------------------------
	public static void shuffle(int []d,int n) {
		int i,t,a;
		// Each position i is swapped with a random position a other than i; with n of 1 the a==i
		// loop could never exit, hence the guard.
		if (n>1) {		// 0-darrayの内容をシャッフル
			for(i=0;i<n;i++) {
				do {
					a = CMath.MT_rand()%n;
				} while (a==i);		// ランダムに選択
				t=d[a];d[a]=d[i];d[i]=t;	// 入れ替え
			}
		}
	}
//-----------------------------------------------------------------
// 名前	:sort
// 機能	:配列のソート
// 引数	:array	元の配列/結果の配列
//		 :len		要素の数
//		 :mode	0＝降順 1＝昇順
// 戻値	:なし（arrayを直接並べ替える）
//-----------------------------------------------------------------
	public static void sort(int []array,int len,int mode) {
		int i,j,t;

		// Exchange sort: position i is compared with every later j and swapped when out of order,
		// so after pass i it holds the smallest (mode 1) or largest (any other mode) remaining
		// value; only the first len elements are touched.
		for(i=0;i<len-1;i++) {
			for(j=i+1;j<len;j++) {
				if (mode==1) {
					if (array[i]>array[j]) {
						t=array[i];array[i]=array[j];array[j]=t;
					}
				} else {
					if (array[i]<array[j]) {
						t=array[i];array[i]=array[j];array[j]=t;
					}
				}
			}
		}
	}
	public static void swap(int a,int b) {
		int i,t1,t2;
		t1=a; t2=b;
		i=t1; t1=t2; t2=i;
	}
//-----------------------------------------------------------------
// 名前	:replaceName
// 機能	:文字列中の特定文字の置換
// 引数	:c		元の文字列
//
// 戻値	:結果の文字列
//-----------------------------------------------------------------
	public static String replaceName(String c) {
		// Replaces each occurrence of the character with code ch+i by CData.m_szName[i], for i
		// from 0 to 7; for one i it searches the rebuilt string again until no match is left, then
		// moves on, and it returns once i reaches 8.
		int ch=65393;
		int i,j;
		String ts;
		StringBuffer tsb;

		tsb = new StringBuffer(c);
		ts = c;
		i=0;
		do {
			j=ts.indexOf(ch+i);
			if (j!=-1) {
				tsb.deleteCharAt(j);
				tsb.insert(j,CData.m_szName[i]);
				ts = tsb.toString();
			} else {
				if (++i==8) return tsb.toString();
			}
		} while (true);
	}
//-----------------------------------------------------------------
// 名前	:isKanji
// 機能	:2バイト文字の1バイト目か判別
// 引数	:ch		比較コード値
// 戻値	:true→漢字
//-----------------------------------------------------------------
	public static boolean isKanji(int ch) {
		// True for 0x81..0xA9 and 0xB0..0xFE; 0xAA..0xAF fall outside, and letter handles those as
		// name codes.
		return (ch>=0x81 && ((ch<0xAA) || (ch>=0xB0 && ch<=0xFE)));
	}
//-----------------------------------------------------------------
// 名前	:updateCursor
// 機能	:カーソル表示
// 引数	:x,y	表示位置
//		 :t		カウンタ
// 戻値	:なし
//-----------------------------------------------------------------
	public static void updateCursor(Canvas gra,int x,int y,int t) {
		int off;

		// The timer wraps back by 4096 once above it, so the phase fed to fx_sin through FX32_2PI
		// repeats; the sine scaled by i2fx(4) shifts icon 18 sideways.
		m_fCurTime += t;
		if(m_fCurTime > 4096) m_fCurTime -= 4096;
		off = CMath.fx2i(CMath.fx_mul(CMath.fx_sin(CMath.fx_mul(CMath.fx_div(m_fCurTime, 4096), CMath.FX32_2PI)), CMath.i2fx(4)) + 2048);
		gra.drawBitmap(CData.icon(18),x+off,y,null);
	}
//-----------------------------------------------------------------
// 名前	:initPopNum
// 機能	:ポップアップ数値の初期化
// 引数	:no		番号(0-6)
//		 :num	表示値
// 戻値	:なし
//-----------------------------------------------------------------
	public static void initPopNum(int no,int num) {
		// Each call resets the shared rise and delay times to 512 and 128, and restarts only slot
		// no at time 0.
		m_nPopNum[no] = num;
		m_fPopOneTime = POP_TIME >>1;
		m_fPopNextTime = m_fPopOneTime>>2;
		m_fPopTime[no] = 0;
	}
//-----------------------------------------------------------------
// 名前	:updatePopNum
// 機能	:ポップアップ数値更新
// 引数	:no		番号(0-6)
//		 :x,y	画面位置
//		 :t		カウンタ
// 戻値	:なし
//-----------------------------------------------------------------
	public static void updatePopNum(Canvas gra,int no,int x,int y,int t) {
		int i=0,fT,off,num;

		// Digit i starts its arc i steps of m_fPopNextTime after the ones digit, so digits leap in
		// turn from right to left; the clamped fraction of m_fPopOneTime runs fx_sin over fxPI, so
		// a digit rises to a height scaled by i2fx(24) and falls back to y. The timer stops
		// growing at POP_TIME.
		num = m_nPopNum[no];
		m_fPopTime[no] += t;
		if(m_fPopTime[no] > POP_TIME) m_fPopTime[no] = POP_TIME;
		do {
			fT = CMath.fx_mul(m_fPopNextTime, CMath.i2fx(i));
			off = CMath.fx2i(CMath.fx_mul( CMath.fx_sin(CMath.fx_mul(CMath.MATH_CLAMP(CMath.fx_div(m_fPopTime[no]-fT, m_fPopOneTime), 0, 4096),CMath.fxPI)),CMath.i2fx(24)) + 2048);
			gra.drawBitmap(CData.num(num%10),x-16*i,y-off,null);		// 1の位から
			num/=10;i++;
		} while (num>0);
	}
//-----------------------------------------------------------------
// 名前	:updatePress
// 機能	:押下カーソル表示
// 引数	:x,y	表示位置
//		 :t		カウンタ
// 戻値	:なし
//-----------------------------------------------------------------
	public static void updatePress(Canvas gra,int x,int y,int t) {
		int off;

		// Same wrapping sine as updateCursor but on its own timer, moving icon 20 vertically.
		m_fPressTime += t;
		if(m_fPressTime > 4096) m_fPressTime -= 4096;
		off = CMath.fx2i(CMath.fx_mul(CMath.fx_sin(CMath.fx_mul(CMath.fx_div(m_fPressTime, 4096), CMath.FX32_2PI)), CMath.i2fx(4)) + 2048);
		gra.drawBitmap(CData.icon(20),x,y+off,null);
	}
//-----------------------------------------------------------------
// 名前	:createImage
// 機能	:拡張子付きのリソースから画像を作成
// 引数	:filePath	パス＋ファイル名＋拡張子
// 戻値	:作成した画像（失敗時はnull）
//-----------------------------------------------------------------
	public static Bitmap createImage(String filePath,int mode) {
		Bitmap buffer = null;
		InputStream is = null;

		// Mode 0 decodes to RGB_565 without alpha and any other mode to ARGB_8888; on any failure
		// the error is logged and null is returned.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inPreferredConfig = (mode == 0) ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;

		try {
			is = m_pAm.open(filePath);
			buffer = BitmapFactory.decodeStream(is,null,options);
			is.close();
		} catch(Exception e) {
			Log.e("[ERR]","CUtil.createImage["+filePath+"]:"+e);
		}
		return buffer;
	}
//-----------------------------------------------------------------
// 名前	:drawRegion
// 機能	:画像から領域を切り出して表示
// 引数	:img	画像
//		 :x,y	画像位置
//		 :w,h	幅，高さ
//		 :type	変換
//		 :dx,dy	画面位置
// 戻値	:なし
//-----------------------------------------------------------------
	public static void drawRegion(Canvas gra,Bitmap img,int x,int y,int w,int h,int type,int dx,int dy) {

		// The clip limits every case to the w by h destination box, and restore removes it
		// afterwards. Type 1 mirrors the region horizontally, type 2 vertically, type 3 stretches
		// the region's top-left w/2 by h/2 part to w by h, and the default draws the whole image
		// shifted by (-x,-y) so only the region lands inside the clip.
		gra.save(Canvas.CLIP_SAVE_FLAG);
		gra.clipRect(dx,dy,dx+w,dy+h);
		switch (type) {
			case 1:
				Matrix pMatrix = new Matrix();
				pMatrix.reset();
				pMatrix.postScale(-1,1);
				// createBitmap rejects zero or negative sizes, so empty regions are skipped.
				if(w > 0 && h > 0) {
					Bitmap it = Bitmap.createBitmap( img, x,y,w,h, pMatrix, false );
					gra.drawBitmap(it,dx,dy,null);
				}
				break;
			case 2:
				pMatrix = new Matrix();
				pMatrix.reset();
				pMatrix.postScale(1,-1);
				if(w > 0 && h > 0) {
					Bitmap it = Bitmap.createBitmap( img, x,y,w,h, pMatrix, false );
					gra.drawBitmap(it,dx,dy,null);
				}
				break;
			case 3:
				if(w > 0 && h > 0) {
					Rect r1 = new Rect(x,y,x+w/2,y+h/2);
					Rect r2 = new Rect(dx,dy,dx+w,dy+h);
					gra.drawBitmap(img,r1,r2,null);
				}
				break;
			default:
				gra.drawBitmap(img,dx-x,dy-y,null);
				break;
		}
		gra.restore();
	}
}
