/*
 * Loads a table of 64 skills from the asset s.dat in init and serves each field by skill number
 * through static getters. Each record is 72 bytes: a 16-byte name and a 32-byte description
 * decoded as GB2312 and trimmed, then single-byte values, with some bytes skipped.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;

import java.io.InputStream;

public class CSkill {

	public static final int SKILL_MAX = 64;

	/**
	 * Parallel arrays indexed by skill number; the getters do no range check, so a number outside
	 * 0-63 throws.
	 */
	private static String m_szName[] = new String[SKILL_MAX];    // スキル名
	private static String m_szExplain[] = new String[SKILL_MAX]; // スキル説明
	private static int m_nTarget[] = new int[SKILL_MAX];    // 対象
	private static int m_nType[] = new int[SKILL_MAX];      // 種類
	private static int m_nPow[] = new int[SKILL_MAX];       // 威力
	private static int m_nIcon[] = new int[SKILL_MAX];      // 絵
	private static int m_nState[] = new int[SKILL_MAX];     // 状態
	private static int m_nMp[] = new int[SKILL_MAX];        // 使用MP
	private static int m_nEffect[] = new int[SKILL_MAX];    // エフェクト
	/**
	 * init reads seven values per skill into this; index 7 stays 0.
	 */
	private static int m_nEftImg[][] = new int[SKILL_MAX][8];   // エフェクト画像
	private static int m_nEftSe[][] = new int[SKILL_MAX][4];    // 音
	
	//初期化
	public void init() {
		int i = 0, j = 0;
		byte p1[] = new byte[16];
		byte p2[] = new byte[32];

		try {
			InputStream in = CUtil.m_pAm.open("s.dat");
			for(i = 0; i < SKILL_MAX; i++) {
				// Each byte comes from InputStream.read, which gives -1 past the end of the
				// stream, so a short file yields -1 values rather than an exception.
				for(j = 0; j < 16; j++) p1[j] = (byte)in.read();
				m_szName[i] = new String(p1, "GB2312").trim();
				for(j = 0; j < 32; j++) p2[j] = (byte)in.read();
				m_szExplain[i] = new String(p2, "GB2312").trim();
				m_nTarget[i] = in.read();
				m_nType[i] = in.read();
				m_nPow[i] = in.read();
				m_nIcon[i] = in.read();
				m_nState[i] = in.read();
				m_nMp[i] = in.read();
				// Two bytes after the MP value are read and discarded to keep the record aligned;
				// four more are discarded at the record's end.
				in.read();
				in.read();
				m_nEffect[i] = in.read();
				for(j = 0; j < 7; j++) m_nEftImg[i][j] = in.read();
				for(j = 0; j < 4; j++) m_nEftSe[i][j] = in.read();
				in.read();
				in.read();
				in.read();
				in.read();
			}
			in.close();
		} catch(Exception e) {
			// An exception stops loading; the printed index names the failing record, and fields
			// not yet read keep their defaults (null strings, zeros).
			System.out.println("[ERR]CSkill.init[" + i + "]:" + e);
		}
	}

	//名前ゲット
	public static String name(int no) {
		return m_szName[no];
	}

	//説明ゲット
	public static String explain(int no) {
		return m_szExplain[no];
	}

	//対象ゲット
	public static int target(int no) {
		return m_nTarget[no];
	}

	//種類ゲット
	public static int type(int no) {
		return m_nType[no];
	}

	//威力ゲット
	public static int pow(int no) {
		return m_nPow[no];
	}

	//アイコンゲット
	public static Bitmap icon(int no) {
		// The stored value is an index into CData's icons.
		return CData.icon(m_nIcon[no]);
	}

	//状態ゲット
	public static int state(int no) {
		return m_nState[no];
	}

	//MPゲット
	public static int mp(int no) {
		return m_nMp[no];
	}

	//エフェクトゲット
	public static int effect(int no) {
		return m_nEffect[no];
	}
	public static int eftImg(int no, int n) {
		return m_nEftImg[no][n];
	}
	public static int eftSe(int no, int n) {
		return m_nEftSe[no][n];
	}
}
