/*
 * Shows one full-screen image that fades in, holds, and fades out, then writes a flag into the
 * last used save slot and makes update return 1. init loads the image and resets the state; each
 * update adds the frame's fTime to m_fTime, draws the image at m_nAlpha, and advances the phase.
 * bgm() reports 0 on the first and last frames and -1 otherwise.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class CGameOver
	{

	private static final int	ePhase_init	= 0;
	private static final int	ePhase_in	= 1;
	private static final int	ePhase_wait	= 2;
	private static final int	ePhase_out	= 3;
	private static final int	ePhase_finish	= 4;

private static final int FADE_TIME = 4096;
private static final int WAIT_TIME = 20480;

	private static Bitmap	img;

	private static int	m_nPhase;
	private static int	m_nAlpha;
	private static int	m_nBgm;
	private static int	m_nSe;
	private static int	m_fTime;



	public void init()
		{
		for(int i=0;i<9;i++)
			{
			try
				{
				img = CUtil.createImage("e123.png", 0);
				}
			catch(Exception e)
				{
				System.out.println("[ERR]CEnding.init:"+e);
				}
			}

		m_nAlpha = 0;
		m_nBgm = -1;
		m_nSe = -1;
		m_fTime = 0;
		m_nPhase = 0;
		}

	public int update(int fTime, int[] pad, Canvas gra)
		{
		int ret = -1;
		int bgm = -1;

		// m_fTime grows before the switch, so the init phase zeroes it and falls through to start
		// the fade-in on the same frame.
		m_fTime += fTime;

		render(gra,fTime);

		switch(m_nPhase)
			{
		case ePhase_init://init
			{
			bgm = 0;
			m_nAlpha = 0;
			m_fTime = 0;

			m_nPhase++;
			}
		case ePhase_in://in
			{
			int fAngle = CMath.fx_div(m_fTime,FADE_TIME);
			// Alpha is elapsed time over FADE_TIME scaled to 255, about 128 halfway through, and
			// is forced to exactly 255 once the fade ends.
			m_nAlpha = CMath.fx2i(CMath.fx_mul(fAngle, CMath.i2fx(255)));
			if(m_fTime>=FADE_TIME)
				{
				m_nAlpha = 255;
				m_fTime = 0;
				m_nPhase++;
				}
			}break;
		case ePhase_wait://wait
			{
			if(m_fTime>=WAIT_TIME)
				{
				m_fTime = 0;
				m_nPhase++;
				}
			}break;
		case ePhase_out://out
			{
			int	fAngle = CMath.fx_div(m_fTime,FADE_TIME);
			m_nAlpha = 255 -  CMath.fx2i(CMath.fx_mul(fAngle, CMath.i2fx(255)));
			if(m_fTime>=FADE_TIME)
				{
				saveEx();
				m_nAlpha = 0;
				m_fTime = 0;
				m_nPhase++;
				}
			}break;
		case ePhase_finish://finish
			{
			img = null;
			bgm = 0;
			ret = 1;
			}
		default:
			break;
			}

		m_nBgm = bgm;

		return ret;
		}

	private static boolean saveEx()
		{
		// With no last slot recorded nothing is saved.
		if(CRam.getLastSlot()<0)
			{
			return false;
			}

		CRam.loadSlot(CRam.getLastSlot());
		CRam.setLastSlot(CRam.getLastSlot());

		CData.decode();

		// The saved bgm byte is read before encode and written back after it, so the stored slot
		// keeps the value that was decoded, alongside m_nSQ[63] set to 3.
		int	bgm = CData.m_nData[CData.D_BGMBAK];
		CData.m_nSQ[63] = 3;
		CData.encode();
		CData.m_nData[CData.D_BGMBAK] = (byte)bgm;

		CRam.setExtra();
		CRam.setAll(CData.m_nData);
		CRam.saveSlot(CRam.getLastSlot());
		CRam.save();
		return true;
		}

	private void render(Canvas gra, int fTime)
		{
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);

		int	color = 0xff<<24|0xff<<16|0xff<<8|0xff; // 0xFFRRGGBB
		// The paint's alpha byte becomes m_nAlpha over white, so 128 gives 0x80FFFFFF, and
		// drawBitmap blends the image with that alpha.
		color = (m_nAlpha<<24) | (color&0x00FFFFFF);
		CUtil.m_pPaint.setColor(color);

		gra.drawBitmap(img, 0, 0, CUtil.m_pPaint);
		}

	public int bgm(){ return m_nBgm; }
	public int se(){ return m_nSe; }
	}
