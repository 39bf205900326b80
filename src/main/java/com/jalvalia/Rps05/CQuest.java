/*
 * Loads quest names and descriptions from the q.dat asset into static tables, which the static
 * accessors read once init has run. Each of the 64 records is a 32-byte name followed by a
 * 224-byte description, both decoded as GB2312 and trimmed.
 */
package com.jalvalia.Rps05;

import java.io.InputStream;

////////////////////////////////////////////////////////////////////////////////////////////////////
public class CQuest {
//--------------------------------------------------------------------------------
	private static String[]				m_szName = new String[64];
	private static String[]				m_szExplain = new String[64];
	private static int					m_nMax;
	//--------------------------------------------------------------------------------
	public static final int				QUEST_MAX = 64;

//--------------------------------------------------------------------------------
	public void init() {
		int     i = 0;
		byte[]  rbin = new byte[32];
		byte[]  rbin2 = new byte[224];
		try {
			// max reports 48 even though all 64 records are read.
			m_nMax = 48;
			InputStream     is = CUtil.m_pAm.open("q.dat");
			for ( i = 0; i < QUEST_MAX; i++ ) {
				//名前
				for ( int j = 0; j < 32; j++ ) rbin[j] = (byte)is.read();
				m_szName[i] = new String(rbin, "GB2312").trim();
				//説明
				for ( int j = 0; j < 224; j++ ) rbin2[j] = (byte)is.read();
				m_szExplain[i] = new String(rbin2, "GB2312").trim();
			}
			is.close();
		}
		catch ( Exception e ) {
			// On failure the index i is logged, and unread records keep their previous contents,
			// null on a first run.
			System.out.println("[ERR]CQuest.init["+i+"]:"+e);
		}
	};

//--------------------------------------------------------------------------------
	public static int max() { return m_nMax; }
	public static String name(int no) { return m_szName[no]; }
	public static String explain(int no) { return m_szExplain[no]; }
}
