/*
 * Loads the item table from the asset i.dat into parallel static arrays, one entry per item, and
 * serves it through static getters indexed by item number. init must run before any getter is
 * used. Each record is 72 bytes read in a fixed order, and an exception stops loading, leaving
 * that item and all later ones at their default values.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;

import java.io.InputStream;

public class CItem
	{
	public static final int ITEM_MAX = 128;

	public static final int eType_ap = 24;
	public static final int eType_dp = 25;
	public static final int eType_sp = 26;
	public static final int eType_lp = 27;

	private static String[]	m_szName = new String[ITEM_MAX];
	private static String[]	m_szExplain = new String[ITEM_MAX];
	private static int[]	m_nTarget = new int[ITEM_MAX];
	private static int[]	m_nType = new int[ITEM_MAX];
	private static int[]	m_nPow = new int[ITEM_MAX];
	private static int[]	m_nIcon = new int[ITEM_MAX];

	private static int[]	m_nState = new int[ITEM_MAX];
	private static int[]	m_nPrice = new int[ITEM_MAX];

	private static boolean[][]	m_bChar = new boolean[ITEM_MAX][8];	// one flag per bit of a single byte

	private static int[]		m_nEffect = new int[ITEM_MAX];
	/**
	 * Only the first seven effect image entries of each item are read from the file; the eighth
	 * stays 0.
	 */
	private static int[][]	m_nEfImg = new int[ITEM_MAX][8];
	private static int[][]	m_nEfSe = new int[ITEM_MAX][4];

	public void init()
		{
		byte[]	indata = new byte[16];
		byte[]	indata2 = new byte[32];

		int	i=0;
		try
			{
			InputStream is = CUtil.m_pAm.open("i.dat");
			for(i=0;i<ITEM_MAX;i++)
				{
				for(int j=0;j<16;j++)
					{
					indata[j] = (byte)is.read();
					}
				// Names take 16 bytes and explanations 32, decoded as GB2312 with surrounding
				// padding trimmed.
				m_szName[i] = new String(indata, "GB2312").trim();

				for(int j=0;j<32;j++)
					{
					indata2[j] = (byte)is.read();
					}
				m_szExplain[i] = new String(indata2, "GB2312").trim();

				m_nTarget[i] = is.read();

				m_nType[i] = is.read();
				m_nPow[i] = is.read();
				m_nIcon[i] = is.read();

				m_nState[i] = is.read();
				int	high = is.read();
				int	low = is.read();
				// The price is two bytes, high first: bytes 1 and 44 give 300.
				m_nPrice[i] = (high<<8)|low;

				int bit = is.read();
				// Bits are taken low to high, so a byte of 5 sets flags 0 and 2.
				for(int j=0;j<8;j++)
					{
					m_bChar[i][j] = bit%2!=0;
					bit/=2;
					}

				m_nEffect[i] = is.read();
				for(int j=0;j<7;j++)
					{
					m_nEfImg[i][j] = is.read();
					}
				for(int j=0;j<4;j++)
					{
					m_nEfSe[i][j] = is.read();
					}
				// skip the remaining 4 bytes of the record
				is.read();
				is.read();
				is.read();
				is.read();
				}
			is.close();
			}
		catch(Exception e)
			{
			// The logged index is the item being read when loading stopped.
			System.out.println("[ERR]CItem.init["+i+"]:"+e);
			}
		}

	public static String name(int no)
		{
		return m_szName[no];
		}
	public static String explain(int no)
		{
		return m_szExplain[no];
		}
	public static int target(int no)
		{
		return m_nTarget[no];
		}
	public static int type(int no)
		{
		return m_nType[no];
		}
	public static int pow(int no)
		{
		return m_nPow[no];
		}
	public static int icon_type(int no)
		{
		return m_nIcon[no];
		}
	/**
	 * Maps the item's icon index to a bitmap through CData.icon.
	 */
	public static Bitmap icon(int no)
		{
		return CData.icon(m_nIcon[no]);
		}
	public static int state(int no)
		{
		return m_nState[no];
		}
	public static int price(int no)
		{
		return m_nPrice[no];
		}

	public static int effect(int no)
		{
		return m_nEffect[no];
		}
	public static int eftImg(int no, int num)
		{
		return m_nEfImg[no][num];
		}
	public static int eftSe(int no, int num)
		{
		return m_nEfSe[no][num];
		}

	}
