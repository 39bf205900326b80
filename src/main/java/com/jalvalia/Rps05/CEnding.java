package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Ending screen: each of the nine pictures fades in, holds and fades out in turn, then the cleared
 * state is saved to the last-used slot and the title follows.
 */
public class CEnding
	{

	private static final int	ePhase_init	= 0;
	private static final int	ePhase_in	= 1;
	private static final int	ePhase_wait	= 2;
	private static final int	ePhase_out	= 3;
	private static final int	ePhase_finish	= 4;

	private static final int IMG_MAX = 9;
private static final int FADE_TIME = 4096;
private static final int WAIT_TIME = 20480;

	private static Bitmap[]	img = new Bitmap[IMG_MAX];

	private static int	m_nPhase;
	private static int	m_nImg;
	private static int	m_nAlpha;
	private static int	m_nBgm;
	private static int	m_nSe;
	private static int	m_fTime;



	public void init()
		{
		for(int i=0;i<IMG_MAX;i++)
			{
			try
				{
				img[i] = CUtil.createImage("e"+(114+i)+".png", 0);
				}
			catch(Exception e)
				{
				System.out.println("[ERR]CEnding.init:"+e);
				}
			}

		m_nImg = 0;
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
				m_nAlpha = 0;
				m_fTime = 0;
				// The next picture fades in; after the last one the cleared state is saved once.
				m_nImg++;
				if(m_nImg<IMG_MAX)
					{
					m_nPhase = ePhase_in;
					}
				else
					{
					m_nImg = IMG_MAX-1;
					CData.saveSp(0);
					m_nPhase++;
					}
				}
			}break;
		case ePhase_finish://finish
			{
			for(int i=0;i<IMG_MAX;i++) img[i] = null;
			bgm = 0;
			ret = 1;
			}
		default:
			break;
			}

		m_nBgm = bgm;

		return ret;
		}

	private void render(Canvas gra, int fTime)
		{
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);

		int	color = 0xff<<24|0xff<<16|0xff<<8|0xff; // 0xFFRRGGBB
		color = (m_nAlpha<<24) | (color&0x00FFFFFF);
		CUtil.m_pPaint.setColor(color);

		gra.drawBitmap(img[m_nImg], 0, 0, CUtil.m_pPaint);
		}

	public int bgm(){ return m_nBgm; }
	/**
	 * Always -1, since nothing here requests a sound.
	 */
	public int se(){ return m_nSe; }
	}
