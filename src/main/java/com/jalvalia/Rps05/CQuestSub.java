/*
 * Loads sub-quest records from the qs.dat asset into parallel static arrays indexed by record
 * number, which the static getters read after init. Each of the 64 records is 272 bytes: a 32-byte
 * GB2312 name, a 224-byte description, type and kind bytes with a 16-bit count, fee type and kind
 * bytes with a 16-bit fee count, a 16-bit price, and 6 unused bytes.
 */
package com.jalvalia.Rps05;

import java.io.InputStream;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class CQuestSub {
//--------------------------------------------------------------------------------
	private static String[]				m_szName = new String[64];
	private static String[]				m_szExplain = new String[64];
	private static int					m_nMax;
	private static int[]				m_nType = new int[64];
	private static int[]				m_nKind = new int[64];
	private static int[]				m_nNum = new int[64];
	private static int[]				m_nFeeType = new int[64];
	private static int[]				m_nFeeKind = new int[64];
	private static int[]				m_nFeeNum = new int[64];
	private static int[]				m_nPrice = new int[64];
	//--------------------------------------------------------------------------------
	public static final int				SQ_MAX = 64;
//--------------------------------------------------------------------------------
	public void init() {
		int     i = 0;
		byte[]  rbin = new byte[32];
		byte[]  rbin2 = new byte[224];
		try {
			// max reports 32 even though all 64 records are read.
			m_nMax = 32;
			//クエスト内容の読み込み
			InputStream     is = CUtil.m_pAm.open("qs.dat");
			for ( i = 0; i < SQ_MAX; i++ ) {
				//名前
				for ( int j = 0; j < 32; j++ ) rbin[j] = (byte)is.read();
				m_szName[i] = new String(rbin, "GB2312").trim();
				//説明
				for ( int j = 0; j < 224; j++ ) rbin2[j] = (byte)is.read();
				m_szExplain[i] = new String(rbin2, "GB2312").trim();
				//種類
				m_nType[i] = is.read();
				m_nKind[i] = is.read();
				int h = is.read(), l = is.read();
				// 16-bit fields are big-endian, e.g. bytes 0x01 then 0x2C give 300.
				m_nNum[i] = h<<8|l;
				//うけとり種類
				m_nFeeType[i] = is.read();
				m_nFeeKind[i] = is.read();
				h = is.read(); l = is.read();
				m_nFeeNum[i] = h<<8|l;
				//報酬金
				h = is.read(); l = is.read();
				m_nPrice[i] = h<<8|l;
				//未使用領域の読み飛ばし
				is.read(); is.read(); is.read();
				is.read(); is.read(); is.read();
			}
			is.close();
		}
		catch ( Exception e ) {
			// On failure the index is logged, and unread records keep their previous values.
			System.out.println("[ERR]CQuest.init["+i+"]:"+e);
		}
	};

//--------------------------------------------------------------------------------
	public static int max() { return m_nMax; }
	public static String name(int no) { return m_szName[no]; }
	public static String explain(int no) { return m_szExplain[no]; }
	public static int type(int no) { return m_nType[no]; }
	public static int kind(int no) { return m_nKind[no]; }
	public static int num(int no) { return m_nNum[no]; }
	//--------------------------------------------------------------------------------
	public static int feetype(int no) { return m_nFeeType[no]; }
	public static int feekind(int no) { return m_nFeeKind[no]; }
	public static int feenum(int no) { return m_nFeeNum[no]; }
	//--------------------------------------------------------------------------------
	public static int price(int no) { return m_nPrice[no]; }
}
