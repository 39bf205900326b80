/*
 * Runs a paced game loop on its own thread over an Android SurfaceView. Each frame, the current
 * mode's scene object draws into a 720x480 offscreen bitmap, and doDraw scales that bitmap onto
 * the locked surface canvas along with a time bar, on-screen keys and an optional FPS counter. Key
 * and touch callbacks write button bits into m_nPad[0], and the loop derives the newly pressed
 * bits before each update. A scene's update returns a mode id, and chg_loop_mode then drops the
 * old scene and builds the new one. setScreenSize computes the scale and destination rectangles
 * that are shared through static fields with CUi and CData.
 */
package com.jalvalia.Rps05;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

/**
 * Every field is static, so a second instance would share and overwrite the same screen, scene and
 * pad state.
 */
public class Rps05SurfaceView extends SurfaceView
        implements SurfaceHolder.Callback, Runnable
{
    // ----- screen 
    public static int     SX;
    public static int     SY;
    public static int     SYS_SX;
    public static int     SYS_SY;
    /**
     * Top-left corner of the scaled game image within the surface; the shake rectangle in doDraw
     * reuses it.
     */
    private static int     OFFX;
    private static int     OFFY;
    /**
     * Destination of the time bar image: the top-right corner in landscape, the bottom-right in
     * portrait.
     */
    private static Rect    m_rTB;
    /**
     * Where m_iScr is stretched to on frames without a horizontal shake offset.
     */
    private static Rect    m_rDst;
    /**
     * Rebuilt on every frame where CData.m_nScrOffX is non-zero.
     */
    private static Rect    m_rShake;
    
    // ----- class
    public  static CSound  m_pSound;
    /**
     * Scene objects: chg_loop_mode creates the one for the mode being entered and nulls the one
     * for the mode being left.
     */
    private static CMenu   m_pMenu;
    private static CTitle  m_pTitle;
    private static CFile   m_pFile;
    private static CMath   m_pMath;
    private static CUtil   m_pUtil;
    private static CUi     m_pUi;
    private static CParty  m_pParty;
    private static CName   m_pName;
    private static CData   m_pData;
    private static CMap	   m_pMap;
    private static CShop   m_pShop;
    private static CBattle m_pBattle;
    private static CItem   m_pItem;
    private static CSkill  m_pSkill;
    private static CQuest  m_pQuest;
    private static CQuestSub m_pSQ;
    private static CEnding m_pEnding;
    private static CGameOver m_pGameOver;
    private static CRam    m_pRam;
    
    //----- surface control 
    private SurfaceHolder  m_pSH;
    /**
     * Volatile so the loop thread sees surfaceDestroyed clear it; the loop runs only while this
     * field refers to that thread itself.
     */
    private static volatile Thread  m_pTH;
    
    // ----- Canvas
    public  static Bitmap  m_iScr;
    /**
     * A 72x48 time bar image drawn by CUi.updateTB through m_gTB.
     */
    private static Bitmap  m_iTB;
    private static Canvas  m_gScr;
    /**
     * Holds the surface canvas only between lockCanvas and unlockCanvasAndPost in doDraw.
     */
    private static Canvas  m_gMain;
    private static Canvas  m_gTB;
    /**
     * Only indices 0 and 1 are filled, by phase 0 of logo.
     */
    private static Bitmap[] img=new Bitmap[4];

    // ----- pad 
    public static int[]   m_nPad=new int [3];
    
    // ----- loop control 
    private static int    m_nMode;
    private static int    m_nModeLast;
    /**
     * Frame counter for the logo stage, held at 50 once it gets there.
     */
    private static int    m_nPhase;
    
    // ----- fps 
    private static long   m_nFPSLast;
    private static int    m_nFPSFrame;
    private static int    m_nFPS;
    
    //### Constructor #########################################################
    public  Rps05SurfaceView(Context context) 
    {
        // ----- screen info 
        super(context);
        // Focus is needed for onKeyDown and onKeyUp to receive keys.
        setFocusable(true);
        requestFocus();
        
        m_pSH=getHolder();
        m_pSH.addCallback(this);
        m_pSH.setFixedSize(getWidth(),getHeight());
        
        // The display size is read once here; logo phase 0 may replace it on API levels 11 to 13.
        Display disp=((WindowManager)context.getSystemService(
        		Context.WINDOW_SERVICE)).getDefaultDisplay();
        SX=SYS_SX=disp.getWidth();
        SY=SYS_SY=disp.getHeight();
        Log.d("[VER]",""+Build.VERSION.SDK_INT);
        Log.d("[OK]","SX:"+SX+" SY:"+SY);
        
        // ---- canvas setup 
        m_gMain=new Canvas();
        // Scenes always render at 720x480; scaling to the device happens only in doDraw.
        m_iScr=Bitmap.createBitmap(720,480,Bitmap.Config.ARGB_8888);
        m_gScr=new Canvas(m_iScr);
        
        // ----- time bar 
        m_iTB=Bitmap.createBitmap(72,48,Bitmap.Config.RGB_565);
        m_gTB=new Canvas(m_iTB);
        
        // ----- class 
        m_pMath =new CMath();
        m_pSound=new CSound();
        m_pUtil =new CUtil();
        m_pUi   =new CUi();
        m_pData =new CData();
        m_pItem =new CItem();
        m_pSkill=new CSkill();
        m_pQuest=new CQuest();
        m_pSQ   =new CQuestSub();
        m_pRam  =new CRam();
        
        // ----- Ram 
        m_pRam.init();
        CRam.load();
        
        // ----- init 
        m_pUtil.init(
        		getResources().getAssets(),context);
        m_pUi.init();
        CUi.addCommand(4,0);       // initial 
        m_pSound.init(context);
        m_pData.init();
        // setScreenSize reads CData.m_bFit and writes CUi fields, so it runs after CUi and CData
        // are initialised above.
        setScreenSize();           // canvas 
        CUi.setKeyLayout();        // key 
        
        // ----- loop
	    m_nPad[0]=0;m_nPad[1]=0;m_nPad[2]=0;
	    
        // Mode 0 makes the first frames run logo, which finishes the remaining initialisation step
        // by step.
        m_nMode =0;
        m_nPhase=0;
    }
    
    //### Surface
    public void surfaceCreated(SurfaceHolder holder)
    {
        // A new thread is started each time the surface is created. surfaceDestroyed nulls m_pTH
        // and waits until the old thread has left its loop.
        m_pTH=new Thread(this);
        m_pTH.start();
        setFocusable(true);
        requestFocus();
    }
    
    /**
     * Size changes are not acted on here; the layout is computed only when setScreenSize is
     * called.
     */
    public void surfaceChanged(
            SurfaceHolder holder,int format,int width,int height){}
    
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Clearing the field makes the loop's identity check fail on its next pass, and join
        // blocks the caller until the frame in progress ends; an interrupt gives up the wait.
        Thread t=m_pTH;
        m_pTH=null;
        try { if (t!=null) t.join(); } catch (InterruptedException e) {}
    }

    // ****************************************************** thread

    public void run() 
    {
        long t;
        m_nFPSLast=System.currentTimeMillis();
        
        // ----- Loop
        while (m_pTH == Thread.currentThread())
        {
            t=System.currentTimeMillis();
            
            // ----- fps
            if (CData.m_bFPS==true)
            {
                m_nFPSFrame++;
                if (t - m_nFPSLast > 1000)
                {
                    m_nFPSLast=t;
                    m_nFPS=m_nFPSFrame;
                    m_nFPSFrame=0;
                }
            }
            
            // ----- run
            int b=-1,c=-1,id=-1;
            // Edge detection: if the previous bits were 0x10 and now are 0x11, ~0x10 & 0x11 gives
            // 0x01, so only up counts as a new press. A press and release that both fall between
            // two frames never shows up here.
            m_nPad[1]=((~m_nPad[2])&m_nPad[0]);
            m_nPad[2]=m_nPad[0];
            // Mode values with no case, such as 99, run no update and leave id at -1.
            switch (m_nMode)
            {
            case 0:
            	id=logo(CData.FTIME,m_nPad,m_gScr);
            	break;
            case 1:
            	id=m_pTitle.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pTitle.bgm();
            	c =m_pTitle.se();
            	break;
            case 2:
            	id=m_pFile.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pFile.bgm();
            	c =m_pFile.se();
            	break;
            case 3:
            	id=m_pMap.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pMap.bgm();
            	c =m_pMap.se();
            	break;
            case 4:
            	id=m_pMenu.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pMenu.bgm();
            	c =m_pMenu.se();
            	break;
            case 7:
            	id=m_pBattle.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pBattle.bgm();
            	c =m_pBattle.se();
            	break;
            case 8:
            	id=m_pShop.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pShop.bgm();
            	c =m_pShop.se();
            	break;
            case 10:
            	id=m_pName.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pName.bgm();
            	c =m_pName.se();
            	break;
            case 11:
            	id=m_pParty.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pParty.bgm();
            	c =m_pParty.se();
            	break;
            case 12:
            	id=m_pEnding.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pEnding.bgm();
            	c =m_pEnding.se();
            	break;
            case 13:
            	id=m_pGameOver.update(CData.FTIME,m_nPad,m_gScr);
            	b =m_pGameOver.bgm();
            	c =m_pGameOver.se();
            	break;
            }
            
            // ----- time bar 
            if (CData.m_bTB==true)
            {
                // The time bar image is updated before doDraw, so the posted frame shows the
                // current bar.
                m_pUi.updateTB(m_gTB,CData.FTIME);
            }
            
            // ----- render
            doDraw();
            
            // ----- sound
            if (b>=0) m_pSound.playBgm(b,true);
            if (c>0)  m_pSound.playSe(c);
            
            // ----- Change 
            if (id>=0)
            {
            	// The new scene is built now and first updates on the next pass of the loop.
            	chg_loop_mode(id);
            }

            // ----- Timing
            if ((System.currentTimeMillis()-t)>=CData.SYNC)
            {
                 Thread.yield();
            }
            else
            {
                while (true)
                {
                    if ((System.currentTimeMillis()-t)>=CData.SYNC)
                    {
                        break;
                    }
                }
            }
            continue;
        }
    }

    // ****************************************************** change 

    private void chg_loop_mode(int mode)
    {
        // ----- clear 
        m_nModeLast=m_nMode;
        m_nMode=mode;
        // Only the outgoing scene's field is cleared; objects built in the constructor persist.
        switch (m_nModeLast)
        {
        case 1: // TITLE 
            m_pTitle=null;
            break;
        case 2: // FILE 
            m_pFile=null;
            break;
        case 3: // MAP 
            m_pMap=null;
            break;
        case 4: // MENU 
            m_pMenu=null;
            break;
        case 7: // BATTLE 
            m_pBattle=null;
            break;
        case 8: // SHOP 
            m_pShop=null;
            break;
        case 10: // NAME 
            m_pName=null;
            break;
        case 11: // PARTY 
            m_pParty=null;
            break;
        case 12: // ENDING 
            m_pEnding=null;
            break;
        case 13: //GAMEOVER
        	m_pGameOver=null;
        	break;
        }
        
        // ----- Set
        switch (m_nMode)
        {
        case 1: // TITLE 
            // Entering the title screen re-runs CData.init and removes both soft-key commands.
            m_pData.init();
            m_pTitle=new CTitle();
            m_pTitle.init();
            CUi .removeCommand(5);
            CUi .removeCommand(6);
            break;
        case 2: // FILE 
            m_pFile=new CFile();
            m_pFile.init();
            break;
        case 3: // MAP 
            m_pMap=new CMap();
            m_pMap.init();
            // CData.m_bMapSoftKey swaps which slot holds command 3. Command 4 is offered only
            // while CRam.getLastSlot() is not negative; otherwise its slot is removed.
            if (CData.m_bMapSoftKey==true)
            {
                if (CRam.getLastSlot()>=0)
                {
                    CUi.addCommand(5,4);
                }
                else
                {
                    CUi.removeCommand(5);
                }
                CUi.addCommand(6,3);
            }
            else
            {
                CUi .addCommand(5,3);
                if (CRam.getLastSlot()>=0)
                {
                    CUi .addCommand(6,4);
                }
                else
                {
                    CUi .removeCommand(6);
                }
            }
            break;
        case 4: // MENU
            m_pMenu=new CMenu();
            m_pMenu.init();
            CUi .removeCommand(6);
            CUi .addCommand(5,1); // cancel 
            break;
        case 7: // BATTLE
            m_pBattle=new CBattle();
            m_pBattle.init();
            // Battle music is loaded and started on entry; run also passes this bgm id each frame
            // that it is 0 or more.
            m_pSound.loadBgm(m_pBattle.bgm());
            m_pSound.playBgm(m_pBattle.bgm(),true);
            CUi.addCommand(5,1); // cancel 
            CUi.addCommand(6,5); // skill 
            break;
        case 8: // SHOP 
            m_pShop=new CShop();
            m_pShop.init();
            CUi .removeCommand(6);
            CUi .addCommand(5,1); // cancel
            break;
        case 10: // NAME 
        	m_pName=new CName();
            m_pName.init();
            CUi .addCommand(5,1); // cancel 
            CUi .addCommand(6,2); // yes 
            break;
        case 11: // PARTY 
            m_pParty=new CParty();
            m_pParty.init();
            CUi .removeCommand(6);
            CUi .addCommand(5,1); // cancel 
            break;
        case 12: // ENDING
        	m_pEnding=new CEnding();
            m_pEnding.init();
            break;
        case 13: //GAMEOVER
        	m_pGameOver=new CGameOver();
        	m_pGameOver.init();
        	break;
        }
    }
        
    // ****************************************************** Logo
    
    private int logo(int tm,int[] pad,Canvas gra)
    {
    	int px,py;
    	try{
    	// Work is tied to single phase values: images and size refresh at 0, m_pLC.checkAccess at
    	// 5, and data setup from 10 to 45. The phase rises by one per frame and stops at 50, where
    	// no case matches, so each step runs once.
    	switch (m_nPhase)
    	{
    	case 0:
    		// On API levels 11 to 13, the size read in the constructor is compared with
    		// Rps05.getSX/getSY, and the layout and key positions are rebuilt if either differs.
    		if (Build.VERSION.SDK_INT>=11 &&
    			Build.VERSION.SDK_INT<14)
    		{
    			if (SYS_SX!=
    				Rps05.getSX(Rps05.m_pWindow))
    			{
    				SYS_SX=Rps05.getSX(Rps05.m_pWindow);
    				setScreenSize();
    				CUi.setKeyLayout();
    			}
    			if (SYS_SY!=
    				Rps05.getSY(Rps05.m_pWindow))
    			{
    				SYS_SY=Rps05.getSY(Rps05.m_pWindow);
    				setScreenSize();
    				CUi.setKeyLayout();
    			}
    		}	
    		img[0]=CUtil.createImage("l.png",0);
    		img[1]=CUtil.createImage("l1.png",1);
    		break;
    	case 5:
        	Rps05.m_pLC.checkAccess(Rps05.m_pLCC);
        	break;
    	case 10: // Trig Table 
    		m_pMath.init();
    		break;
    	case 20: // Graphics 
            m_pData.initGraphics();
            break;
    	case 25: // Item
    		m_pItem.init();
    		break;
        case 30: // Skill
            m_pSkill.init();
            break;
        case 35: // Character 
            m_pData.initChar();
            break;
    	case 40: // Quest
    		m_pQuest.init();
    		break;
    	case 45: // SQ 
    		m_pSQ.init();
    		break;
        }
    	}catch(Exception e){}
    	
    	// The low two bits pick a quadrant offset and paint alpha that cycle every frame; for
    	// example, phase 6 gives 6&3=2, so offset (0,240) and alpha 0xee.
    	px=py=0;
        if ((m_nPhase&0x3)==0)
        {
            px=0;py=0;
            CUtil.m_pPaint.setColor(0xffffffff);
        }
        else if ((m_nPhase&0x3)==1)
        {
            px=360;py=0;
            CUtil.m_pPaint.setColor(0xddffffff);
        }
        else if ((m_nPhase&0x3)==2)
        {
            px=0;py=240;
            CUtil.m_pPaint.setColor(0xeeffffff);
        }
        else if ((m_nPhase&0x3)==3)
        {
            px=360;py=240;
            CUtil.m_pPaint.setColor(0xccffffff);
        }
        
        // ----- set  
        CUtil.drawRegion(m_gScr,img[1],px,py,720,480,3,0,0);
    	m_gScr.drawBitmap(img[0],240.f,220.f,CUtil.m_pPaint);
    	// The percentage is phase*2. Phases 0 to 49 show 0% to 98%, and once held at 50 it shows
    	// 100% on every later frame.
    	CUtil.mes(gra,m_nPhase*2+"%",378,276,2,24,2);
        
    	// ---
    	m_nPhase++;
    	// From here until Rps05.m_nCode becomes non-zero, the method keeps returning -1 and the
    	// screen stays at 100%.
    	if (m_nPhase>=50)
    	{
    		m_nPhase=50;
    		
    		// ----- release 
    		if (Rps05.m_nCode!=0)
    		{
    			Rps05.m_pLCC=null;
    			Rps05.m_pLC.onDestroy();
    			Rps05.m_pLC=null;
    			if (Rps05.m_pSmp.allowAccessEx())
                 {
                   Rps05.m_nCode=4;
                   return 99;
                 }
                 if (Rps05.m_nCode==1)
                   return 1;
                 if (Rps05.m_nCode!=0)
                   return 99;
    		}
    	}
    	return -1;
    }
    
    // ****************************************************** utility

    public static void setScreenSize()
    {
        // ----- info
        boolean bPortrait=Rps05.m_pActivity.isPortrait();
        SX=SYS_SX;SY=SYS_SY;
        if (bPortrait==true)
        {
            SY=SYS_SX;SX=SYS_SY;
        }
        // Whole multiples of 720x480 that fit; for example, 1920x1080 gives 2 and 2, and 480x320
        // gives 0 and 0.
        int defx=SX/720;
        int defy=SY/480;
        
        int nl;
        // The surface is smaller than 720x480 on one axis, so fit mode is forced at scale 1.
        // SX-nl>>1 parses as (SX-nl)>>1; for 480x320, nl=160*3=480, OFFX=0 and the rect is
        // 0,0,480,320.
        if (defx==0 || defy==0)    // resize 
        {
            CData.m_bFit=true;
            CData.m_nScale=1;
            if (SX>SY)
            {
                nl=(SY>>1)*3;
                OFFX=SX-nl>>1;OFFY=0;
                m_rDst=new Rect(OFFX,OFFY,OFFX+nl,OFFY+SY);
                CUi.m_nWallY=OFFY+SY;
            }
            else
            {
                OFFX=0;OFFY=0;
                if (bPortrait==false)
                {
                    OFFY=(SY-SX)>>1;
                }
                m_rDst=new Rect(OFFX,OFFY,OFFX+SX,OFFY+SX);
                CUi.m_nWallY=OFFY+SX;
            }
        }
        else if (defx>defy)
        {
            if (defy<=0) defy=1;
            CData.m_nScale=defy;
            if (CData.m_bFit)
            {
                nl=SY;
                OFFX=SX-nl>>1;OFFY=0;
                m_rDst=new Rect(OFFX,OFFY,OFFX+nl,OFFY+nl);
                CUi.m_nWallY=OFFY+nl;
            }
            else
            {
                OFFX=SX-defy*720 >> 1;
                OFFY=0;
                if (bPortrait==false)
                {
                    OFFY=(SY-defy*480)>>1;
                }
                m_rDst=new Rect(OFFX,OFFY,
                                defy*720+OFFX,defy*480+OFFY);
                CUi.m_nWallY=OFFY+defy*480;
            }
        }
        else if (defx<defy)
        {
            if (defx<=0) defx=1;
            CData.m_nScale=defx;
            if (CData.m_bFit)
            {
                nl=SX;
                OFFX=0;OFFY=0;
                if (bPortrait==false)
                {
                    OFFY=(SY-SX)>>1;
                }
                m_rDst=new Rect(OFFX,OFFY,OFFX+nl,OFFY+nl);
                CUi.m_nWallY=OFFY+nl;
            }
            else
            {
                OFFX=SX-defx*720>>1;
                OFFY=0;
                if (bPortrait==false)
                {
                    OFFY=(SY-defx*480)>>1;
                }
                m_rDst=new Rect(OFFX,OFFY,
                                defx*720+OFFX,defx*480+OFFY);
                CUi.m_nWallY=OFFY+defx*480;
            }
        }
        else
        {
            if (defx<=0) defx=1;
            if (defy<=0) defy=1;
            if (bPortrait==true)
            {
                CData.m_nScale=defx;
                if (CData.m_bFit)
                {
                    nl=SX;
                    OFFX=0;OFFY=0;
                    if (bPortrait==false)
                    {
                        OFFY=(SY-SX)>>1;
                    }
                    m_rDst=new Rect(OFFX,OFFY,OFFX+nl,OFFY+nl);
                    CUi.m_nWallY=OFFY+nl;
                }
                else
                {
                    OFFX=SX-defx*720>>1;
                    OFFY=0;
                    if (bPortrait==false)
                    {
                        OFFY=(SY-defx*480)>>1;
                    }
                    m_rDst=new Rect(OFFX,OFFY,
                                    defx*720+OFFX,defx*480+OFFY);
                    CUi.m_nWallY=OFFY+defx*480;
                }
            }
            else
            {
                CData.m_nScale=defy;
                if (CData.m_bFit)
                {
                    nl=((SY>>1)*3);
                    OFFX=SX-nl>>1;OFFY=0;
                    m_rDst=new Rect(OFFX,OFFY,OFFX+nl,OFFY+SY);
                    CUi.m_nWallY=OFFY+SY;
                }
                else
                {
                    OFFX=SX-defy*720 >> 1;
                    OFFY=0;
                    if (bPortrait==false)
                    {
                        OFFY=(SY-defy*480) >> 1;
                    }
                    m_rDst=new Rect(OFFX,OFFY,
                                    defy*720+OFFX,defy*480+OFFY);
                    CUi.m_nWallY=OFFY+defy*480;
                }
            }
        }
        
        // ----- time bar
        if (bPortrait==true)
        {
            m_rTB=new Rect(SX-CData.m_nScale*72,
                           SY-CData.m_nScale*48,
                           SX,
                           SY);
        }
        else
        {
            m_rTB=new Rect(SX-CData.m_nScale*72,0,
                           SX,CData.m_nScale*48);
        }
        
        // The frame image is rebuilt after the rectangles are known, and the fit flag is stored as
        // 1 or 0 under CData.D_FIT.
        CUi.makeFrame();           // wall 
        CData.set(CData.D_FIT,(CData.m_bFit ? 1:0));
    }
    
    private void doDraw()
    {
        // ----- init
        m_gMain=m_pSH.lockCanvas();
        if (m_gMain!=null)
        {
            // ----- wall
            CUtil.m_pPaint.setColor(CConst.COLOR[0]);
            // The full frame image goes down first so the game image and overlays land on top of
            // it.
            m_gMain.drawBitmap(CUi.m_iFrame,0,0,CUtil.m_pPaint);
            
            // ----- screen
            if (m_nMode!=99)
            {
                // Filtering and anti-aliasing are on only when CData.m_bFit is set, so
                // whole-number scaling draws pixels unfiltered.
                CUtil.m_pPaint.setFilterBitmap(CData.m_bFit);
                CUtil.m_pPaint.setAntiAlias   (CData.m_bFit);
                // A non-zero CData.m_nScrOffX shifts the image horizontally by that many surface
                // pixels for this frame only.
                if (CData.m_nScrOffX!=0)
                {
                    m_rShake=new Rect(OFFX+CData.m_nScrOffX,OFFY,
                                      OFFX+CData.m_nScale*720+CData.m_nScrOffX,
                                      OFFY+CData.m_nScale*480);
                    m_gMain.drawBitmap(m_iScr,null,m_rShake,CUtil.m_pPaint);
                }
                else
                {
                    m_gMain.drawBitmap(m_iScr,null,m_rDst,CUtil.m_pPaint);
                }
                // Anti-aliasing is switched back on for the overlays drawn after the game image.
                CUtil.m_pPaint.setAntiAlias   (true);
                
                // ----- time bar 
                if (CData.m_bTB==true)
                {
                    m_gMain.drawBitmap(m_iTB,null,m_rTB,CUtil.m_pPaint);
                }
                
                // ----- key 
                m_pUi.renderKey(m_gMain,m_nPad[0]);
                
                // ----- debug fps
                if (CData.m_bFPS==true)
                {
                    CUtil.mes(m_gMain,m_nFPS+"fps",16,16,1,24,1);
                }
            }
            else
            {
                CUtil.m_pPaint.setColor(CConst.COLOR[0]);
                m_gMain.drawRect(0,0,SX,SY,CUtil.m_pPaint);
                m_gMain.drawBitmap(CUi.m_iFrame,0,0,CUtil.m_pPaint);
                CUtil.letter(m_gMain,
                             CConst.CMSG[Rps05.m_nCode],
                             32,CUtil.m_nFontOff+2*8*2,
                             1,24);
                if (Rps05.m_nCode==3)
                {
                    switch (Rps05.m_nErr)
                    {
                    case INVALID_PACKAGE_NAME:
                        CUtil.letter(m_gMain,s_err[0],
                        		32,CUtil.m_nFontOff+5*8*2,1,24);
                        break;
                    case NON_MATCHING_UID:
                        CUtil.letter(m_gMain,s_err[1],
                        		32,CUtil.m_nFontOff+5*8*2,1,24);
                        break;
                    case NOT_MARKET_MANAGED:
                        CUtil.letter(m_gMain,s_err[2],
                        		32,CUtil.m_nFontOff+5*8*2,1,24);
                        break;
                    case CHECK_IN_PROGRESS:
                        CUtil.letter(m_gMain,s_err[3],
                        		32,CUtil.m_nFontOff+5*8*2,1,24);
                        break;
                    case INVALID_PUBLIC_KEY:
                        CUtil.letter(m_gMain,s_err[4],
                        		32,CUtil.m_nFontOff+5*8*2,1,24);
                        break;
                    case MISSING_PERMISSION:
                    	CUtil.letter(m_gMain,s_err[5],
                    			32,CUtil.m_nFontOff+5*8*2,1,24);
                    	break;
                    default:
                    	// An unmatched m_nErr has its raw number appended to the last s_err entry.
                    	CUtil.letter(m_gMain,s_err[6]+Rps05.m_nErr,
                    			32,CUtil.m_nFontOff+5*8*2,1,24);
                    	break;
                    }
                }
                else if (Rps05.m_nCode!=2)
                {
                    CUtil.m_pPaint.setColor(CConst.COLOR[16]);
                    CUtil.m_pPaint.setTextSize(24);
                    for (int ybp=0;ybp<32;ybp++)
                        for (int xbp=0;xbp<16;xbp++)
                            m_gMain.drawText("\u3059\u3050\u306b\u3051\u305b",
                                              xbp*15*8,
                                              CUtil.m_nFontOff+ybp*3*8,
                                              CUtil.m_pPaint);
                    CUtil.letter(m_gMain,
                                 CConst.CMSG[Rps05.m_nCode],
                                 32,CUtil.m_nFontOff+2*8*2,
                                 1,24);
                }
            }
            
            // ----- render
            if (m_gMain!=null)
            {
                // Each locked canvas has to be posted before the next lockCanvas can succeed.
                m_pSH.unlockCanvasAndPost(m_gMain);
            }
        }
    }
    
    // ****************************************************** error message 

    private final String[] s_err={
    		"\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u3055\u308c\u3066\u3044\u307e\u305b\u3093",
    		"ID\u304c\u4e00\u81f4\u3057\u307e\u305b\u3093",
    		"\u30de\u30fc\u30b1\u30c3\u30c8\u3067\u7ba1\u7406\u3055\u308c\u3066\u3044\u307e\u305b\u3093",
    		"\u51e6\u7406\u304c\u5b8c\u4e86\u3057\u3066\u3044\u307e\u305b\u3093",
    		"\u30ad\u30fc\u304c\u7121\u52b9\u3067\u3059",
    		"\u6a29\u9650\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093",
			"\u30a8\u30e9\u30fc\u5185\u5bb9\uff1a"
    };  
    
    // ****************************************************** interface 

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent pMsg)
    {
        // Held bits are ORed into m_nPad[0]: 2 left, 4 right, 1 up, 8 down.
        if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT)       // Pad
        {
            m_nPad[0]|=2;
        }
        else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            m_nPad[0]|=4;
        }
        if (keyCode==KeyEvent.KEYCODE_DPAD_UP)
        {
            m_nPad[0]|=1;
        }
        else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN)
        {
            m_nPad[0]|=8;
        }
        // Each of the three buttons has three key codes; Z, DPAD_CENTER and BUTTON_A all set 0x10.
        if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER
        	|| keyCode==KeyEvent.KEYCODE_Z
            || keyCode==KeyEvent.KEYCODE_BUTTON_A)	  // Pad
        {
    		m_nPad[0]|=0x10;
        }
        else if (keyCode==KeyEvent.KEYCODE_SOFT_LEFT   // Soft Key
             || keyCode==KeyEvent.KEYCODE_X
             || keyCode==KeyEvent.KEYCODE_BUTTON_B)	  // Pad
        {
            m_nPad[0]|=0x20;
        }
        else if (keyCode==KeyEvent.KEYCODE_SOFT_RIGHT   // Soft Key
             || keyCode==KeyEvent.KEYCODE_C
             || keyCode==KeyEvent.KEYCODE_BUTTON_C)   // Pad
        {
            m_nPad[0]|=0x40;
        }
        // Every key is also passed to the activity, and true is returned whichever key it was.
        Rps05.m_pActivity.onKeyDown(keyCode,pMsg);
        return true;
    }
    
    @Override
    public boolean onKeyUp(int keyCode,KeyEvent pMsg)
    {
        // Releasing any key mapped to a bit clears that bit; holding Z and BUTTON_A and then
        // releasing Z clears 0x10 although BUTTON_A is still down.
        if (keyCode==KeyEvent.KEYCODE_DPAD_LEFT)       // Pad
        {
            m_nPad[0]&=(~2);
        }
        else if (keyCode==KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            m_nPad[0]&=(~4);
        }
        if (keyCode==KeyEvent.KEYCODE_DPAD_UP)
        {
            m_nPad[0]&=(~1);
        }
        else if (keyCode==KeyEvent.KEYCODE_DPAD_DOWN)
        {
            m_nPad[0]&=(~8);
        }
        if (keyCode==KeyEvent.KEYCODE_DPAD_CENTER
            || keyCode==KeyEvent.KEYCODE_Z
            || keyCode==KeyEvent.KEYCODE_BUTTON_A)    // Pad
        {
            m_nPad[0]&=(~0x10);
        }
        else if (keyCode==KeyEvent.KEYCODE_SOFT_LEFT   // Soft Key
                 || keyCode==KeyEvent.KEYCODE_X
                 || keyCode==KeyEvent.KEYCODE_BUTTON_B)    // Pad
        {
            m_nPad[0]&=(~0x20);
        }
        else if (keyCode==KeyEvent.KEYCODE_SOFT_RIGHT   // Soft Key
             || keyCode==KeyEvent.KEYCODE_C
             || keyCode==KeyEvent.KEYCODE_BUTTON_C)   // Pad
        {
            m_nPad[0]&=(~0x40);
        }
        // Key-up events are not forwarded to the activity.
        return true;
    }

    // ****************************************************** touch 

    @Override
    public boolean onTouchEvent(MotionEvent evt)
    {
        // A touch replaces all the held bits with CUi.checkKey's result rather than ORing them, so
        // any bits set by keys are overwritten.
        m_nPad[0]=CUi.checkKey(evt);
        return true;
    }

}
