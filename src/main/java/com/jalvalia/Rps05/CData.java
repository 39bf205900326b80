/*
 * Holds the game's runtime state in static fields and moves it between a flat 8 KB byte image and
 * typed fields for each character and for the world. init reads starting stats, party, position,
 * vehicles, switches, quests and lock values from the "p.dat" asset, then writes default options.
 * setDat2Bin packs the fields into m_nData at fixed offsets and setBin2Dat unpacks them. encode
 * and decode pair those two with CRam's copy of the byte image. setParam derives maximum and
 * effective stats from level, growth and equipment, and runs again after a level up and on load,
 * while image loaders cache bitmaps by index.
 */
package com.jalvalia.Rps05;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;

import java.io.InputStream;

public class CData {
	// setData
	static public final boolean	FORMATION =	true;
	/**
	 * Each character owns a 32-byte record in m_nData starting at index*PL_OFF: bytes 0-7 name
	 * codes, 8 level, 9-10 HP high/low, 11-12 MP, 13 experience, 14-16 equipment, 17-24 skills;
	 * 128 records fill everything below D_ITEM.
	 */
	static public final int	PL_OFF =	32;
	static public final int	P_MAX =		128;
	/**
	 * Offsets into m_nData for world data: 256 switches pack eight per byte into 32 bytes from
	 * D_SWITCH, and 64 two-bit values pack four per byte into 16 bytes at D_QUEST and at D_SQ.
	 */
	static public final int	D_SWITCH =	0x1100;
	static public final int	D_QUEST =	0x1120;
	static public final int	D_SQ =		0x1160;
	static public final int	D_MAP =		0x11A0;
	static public final int	D_X =		0x11A1;
	static public final int	D_Y =		0x11A2;
	static public final int	D_DIR =		0x11A4;
	static public final int	D_SHIP =	0x11A5;
	static public final int	D_SHIPX =	0x11A6;
	static public final int	D_SHIPY =	0x11A7;
	static public final int	D_FLY =		0x11A8;
	static public final int	D_FLYX =	0x11A9;
	static public final int	D_FLYY =	0x11AA;
	/**
	 * Gold takes four big-endian bytes, D_GOLD to D_GOLD+3, which is why D_INV sits four bytes
	 * later.
	 */
	static public final int	D_GOLD =	0x11AB;
	static public final int	D_INV =		0x11AF;
	static public final int	D_BGMVOL =	0x11B1;
	static public final int	D_ITEM =	0x1000;
	static public final int	D_BGMBAK =	0x11B4;
	static public final int	D_BGMMAP =	0x11BB;
	static public final int	D_BGMSHIP =	0x11BC;
	static public final int	D_BGMFLY =	0x11BD;
	static public final int	D_EVTNO =	0x11B6;
	static public final int	D_EVTPOS =	0x11B7;
	static public final int	D_UD =		0x11B9;
	static public final int	D_ENCOUNT =	0x11BE;
	static public final int	D_KANJI =	0x11BF;
	static public final int	D_SOFTKEY =	0x11C0;
	static public final int	D_MS =		0x11C1;
	static public final int	D_FPS =		0x11C2;
	static public final int	D_FPSVIEW =	0x11C3;
	static public final int	D_FIT =		0x11C4;
	static public final int	D_KEYSTYLE =0x11C5;
	static public final int	D_KEYSIZE =	0x11C6;
	static public final int	D_TB =		0x11C7;
	static public final int	D_SCRDIR =	0x11C9;
	static public final int	D_FRAME =	0x11CA;
	static public final int	D_PARTY =	0x11CB;
	/**
	 * 256 mate flags pack eight per byte into 32 bytes from here, mirroring the switch layout.
	 */
	static public final int	D_MATE =	0x11D3;
	static public final int	D_PLAYER =	0x0000;
	static public final int	D_DEBUG =	0x1FFF;
	/**
	 * The whole save image exchanged with CRam through getAll and setAll; every D_ offset and
	 * character record indexes into it.
	 */
	static public byte[]	m_nData =	new byte[8*1024];
	/**
	 * Unpacked switches, one per byte; m_nDefSw keeps the values read by init so setDefault can
	 * restore them.
	 */
	static public byte[]	m_nSw =		new byte[256];	// 0:OFF, 1:ON
	static public byte[]	m_nDefSw =	new byte[256];	// 0:OFF, 1:ON
	/**
	 * Each entry holds 0-3, unpacked from two bits of a byte.
	 */
	static public int[]		m_nQuest =	new int[64];
	static public int[]		m_nSQ =		new int[64];
	static public int[]		m_nMate =	new int[256];	// 0:OFF, 1:ON
	// GlobalData
	static public int		m_nPreDir,  m_nShip, m_nFly, m_nFlyX, m_nFlyY,	 m_nFlyBgm;
	static public int		m_nShipX,	m_nShipY,	m_nShipBgm;
	/**
	 * Vehicle positions as first read from p.dat, copied back by setDefault.
	 */
	static public int		m_nDefShipX, m_nDefShipY, m_nDefFlyX, m_nDefFlyY;
	static public int		m_nGold,    m_nFileMode;
	static public int		m_nEvtNo,   m_nEvtOff;
	static public int		m_nEncount, m_nFlyHigh, m_nName,     m_nState;
	static public int		m_nMoveDir, m_nMoveStep;
	static public boolean	m_bMove,	m_bEvt,		m_bMapAni;
	// GlobalData-Function
	static public void set(int n, int val){ m_nData[n]=(byte)val; }
	/**
	 * set keeps only the low 8 bits of val through the byte cast; get turns the byte back into an
	 * int through CUtil.BtoI, the same conversion used before bytes are shifted together
	 * elsewhere.
	 */
	static public int  get(int n){ return CUtil.BtoI(m_nData[n]); }
	static public void setSw(int n, int val){ m_nSw[n]=(byte)val; }
	static public int  getSw(int n){ return CUtil.BtoI(m_nSw[n]); }
	static public boolean	m_bTB,		m_bFit,		m_bKanji,	m_bFPS;
	static public int		m_nMap, 	m_nMapBgm,	m_nSOX,		m_nMsgSpeed,	m_nScrDir;
	static public int		m_nScale,	m_nScrOffX,	m_nChip,	m_nKeyStyle,	m_nKeySize;
	static public int		m_nFrame,	m_nEPNo,	m_nEPEx,	m_nPNChr;
	static public boolean	m_bEPWin,	m_bMapSoftKey;
	// AndroidOnly
	static public String 	m_sPkgName;
	// variables_Party
	static public int[][]	m_nBattleMap = new int[10][10];
	/**
	 * Filled by init with its first index varying fastest, so asset byte 12 lands in [2][1].
	 */
	static public int[][]	m_nShipMap = new int[10][10];
	static public int		m_nBattleHead;
	/**
	 * Three party positions; init and setBin2Dat put all three on the leader's tile.
	 */
	static public int[]		m_nPosX =	new int[3];
	static public int[]		m_nPosY =	new int[3];
	static public int[]		m_nDir =	new int[3];
	static public int[]		m_nParty =	new int[3];
	static public int[]		m_nPAni =	new int[3];
	static public int[]		m_fPAniTime =new int[3];
	static public int		m_nPrvChip,		m_nPrvBG1,	  m_nPrvBG2;
	static public String[]	m_szName =	new String[P_MAX];
	static public int[]		m_nChr =	new int[P_MAX];
	static public int[]		m_nLv =		new int[P_MAX];
	static public int[]		m_nExp =	new int[P_MAX];
	static public int[]		m_nMHp =	new int[P_MAX];
	static public int[]		m_nHp =		new int[P_MAX];
	static public int[]		m_nMMp =	new int[P_MAX];
	static public int[]		m_nMp =		new int[P_MAX];
	static public int[]		m_nAp =		new int[P_MAX];
	static public int[]		m_nDp =		new int[P_MAX];
	static public int[]		m_nSp =		new int[P_MAX];
	static public int[]		m_nLp =		new int[P_MAX];
	static public int[]		m_nUeAp =	new int[P_MAX];
	static public int[]		m_nUeDp =	new int[P_MAX];
	static public int[]		m_nUeSp =	new int[P_MAX];
	static public int[]		m_nUeLp =	new int[P_MAX];
	static public int[]		m_nDfHp =	new int[P_MAX];
	static public int[]		m_nDfMp =	new int[P_MAX];
	static public int[]		m_nDfAp =	new int[P_MAX];
	static public int[]		m_nDfDp =	new int[P_MAX];
	static public int[]		m_nDfSp =	new int[P_MAX];
	static public int[]		m_nDfLp =	new int[P_MAX];
	static public int[]		m_nUpHp =	new int[P_MAX];
	static public int[]		m_nUpMp =	new int[P_MAX];
	static public int[]		m_nUpAp =	new int[P_MAX];
	static public int[]		m_nUpDp =	new int[P_MAX];
	static public int[]		m_nUpSp =	new int[P_MAX];
	static public int[]		m_nUpLp =	new int[P_MAX];
	/**
	 * Slot 0 adds its power to Ap and slot 1 to Dp; in slot 2 the item's type decides which stat
	 * gains, as worked out in setParam.
	 */
	static public int[][]	m_nEquip =	new int[P_MAX][3];
	static public int[]		m_nItem =	new int[P_MAX];
	/**
	 * Up to eight learned skill ids per character, with 127 marking a free slot; m_nUpSkill gives,
	 * for each of 64 skills, the level at which it is learned, and 100 means known from the start.
	 */
	static public int[][]	m_nSkill =	new int[P_MAX][8];
	static public int[][]	m_nUpSkill =new int[P_MAX][64];
	static public String[]	m_szState =	new String[5];
	static public String[]	m_szEquip =	new String[3];
	static public int[]		m_nShop =	new int[8];
	// Resources
	static public Bitmap	m_iChip =	null;
	static public Bitmap[]	m_iChar =	new Bitmap[90];	// 0-1 sheets, 2 dragon, 66-89 riders
	static public Bitmap[]	m_iFace =	new Bitmap[P_MAX];
	static public Bitmap[]	m_iIcon =	new Bitmap[26];
	static public Bitmap[]	m_iNum =	new Bitmap[10];
	static public Bitmap[]	m_iWin =	new Bitmap[8];
	static public Bitmap[]	m_iThumb =	new Bitmap[24];
	// Graphics
	static public int 		FPS = 30, SYNC = 33, FTIME = 136;	// For Sync 4096/FPS
	/**
	 * Created by init at 768x528, so drawing through m_gBG needs init to have run first.
	 */
	static public Bitmap	m_iBG =		null;
	static public Canvas	m_gBG =		null;
	// Resources(for BG)
	static public Bitmap	m_iBG1,		m_iBG2;
	static public int		m_nBG1,		m_nBG2;
	static public int		m_nBG1X,	m_nBG1Y,	m_nBG2X,	m_nBG2Y;
	static public int		m_nBG1Count,m_nBG2Count,m_nBG1Type,	m_nBG2Type;
	static public int		m_fBG1Time, m_fBG2Time;
	// ResourcesM
	static public int[]		m_nEChr =	new int[256];
	static public int[]		m_nEX =		new int[256];
	static public int[]		m_nEY =		new int[256];
	static public int[]		m_nEOffX =	new int[256];
	static public int[]		m_nEOffY =	new int[256];
	static public int[]		m_nEDir =	new int[256];
	static public int[]		m_nEMoveDir=new int[256];
	static public int[]		m_fETime =	new int[256];

	/**
	 * Sixteen 32-bit values, each read from four big-endian bytes of p.dat.
	 */
	static public int[] m_nNumLock = new int[16]; // 0-15

	/**
	 * These return the cached bitmap, or null if it was never loaded or its load threw, because
	 * the loaders swallow exceptions.
	 */
	static public Bitmap chip(){ return m_iChip; }
	static public Bitmap chr(int n){ return m_iChar[n]; }
	static public Bitmap face(int n){ return m_iFace[n]; }
	static public Bitmap icon(int n){ return m_iIcon[n]; }
	static public Bitmap num(int n){ return m_iNum[n]; }
	static public Bitmap thumb(int n){ return m_iThumb[n]; }
	static public Bitmap bg1(){ return m_iBG1; }
	static public Bitmap bg2(){ return m_iBG2; }

	// Constructor
	public CData(){
		// Resets scroll and movement, then sets the frame timing to 30 fps.
		m_nScrOffX = 0;
		m_nMoveDir = m_nMoveStep = 0;
		setFPS(30);
	}
	// Constructor2
	public void init(){
		// sz is a reusable 8-byte buffer for names, gold bytes, state and equipment labels and
		// lock values.
		byte[] sz = new byte[8];
		int i,n;
		try{
			// p.dat is read strictly in sequence, so adding or moving a field shifts every later
			// one; any exception is only logged, fields read so far stay set, and the defaults
			// after the catch still run.
			InputStream is = CUtil.m_pAm.open("p.dat");
			m_bKanji = false;
			// The first byte selects how names are encoded; the second read always runs and skips
			// a byte whatever the flag was.
			if(is.read()==1) m_bKanji = true; is.read();

			for(i=0; i<P_MAX; i++){
				if(!m_bKanji){
					// Besides filling sz, the raw name bytes go into bytes 0-7 of the character's
					// record so setBin2Dat can rebuild names from a save image.
					for(n=0; n<8; n++){ sz[n]=(byte)is.read(); m_nData[i*PL_OFF+n+0]=sz[n]; }
					if(FORMATION){
						// Each code picks one character of the fixed table by position; zero codes
						// after the first are skipped, so trailing zeros act as padding, while the
						// first code is always used.
						m_szName[i] = "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring(sz[0], sz[0]+1);
						for(n=1; n<8; n++){
							if(sz[n]==0) continue;
							m_szName[i] += "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring(sz[n], sz[n]+1);
						}
					}
				}else{
					for(n=0; n<8; n++){ sz[n]=(byte)is.read(); }
					// trim drops leading and trailing characters at or below U+0020, which removes
					// zero-byte padding in the decoded name.
					m_szName[i]=new String(sz,"GB2312").trim(); // EUC-CN or GB2312
				}
				// After the name, each character's record holds 3 equipment bytes, chr, level,
				// base HP and MP as two bytes each, four one-byte stats, growth values in the same
				// shape, 3 skipped bytes and 64 skill levels, for 96 bytes in all.
				m_nExp[i]=0;
				m_nEquip[i][0]=is.read();
				m_nEquip[i][1]=is.read();
				m_nEquip[i][2]=is.read();
				m_nChr[i]=is.read();
				m_nLv[i]=is.read();

				// High byte first: bytes 0x01 then 0x2C give 300.
				m_nDfHp[i]=CUtil.BtoI((byte)is.read())<<8|CUtil.BtoI((byte)is.read());
				m_nDfMp[i]=CUtil.BtoI((byte)is.read())<<8|CUtil.BtoI((byte)is.read());
				m_nDfAp[i]=is.read();
				m_nDfDp[i]=is.read();
				m_nDfSp[i]=is.read();
				m_nDfLp[i]=is.read();
				m_nUpHp[i]=CUtil.BtoI((byte)is.read())<<8|CUtil.BtoI((byte)is.read());
				m_nUpMp[i]=CUtil.BtoI((byte)is.read())<<8|CUtil.BtoI((byte)is.read());
				m_nUpAp[i]=is.read();
				m_nUpDp[i]=is.read();
				m_nUpSp[i]=is.read();
				m_nUpLp[i]=is.read();
				is.read();
				is.read();
				is.read(); // not use

				// Must follow the stat and equipment reads because setParam derives from them;
				// passing true also fills HP and MP to their new maximums.
				setParam(i, true);
				// Each skill whose learn level is 100 goes into the first slot still holding 127;
				// if more than eight qualify, the extra ones find no slot and are not stored.
				for(n=0; n<8; n++) m_nSkill[i][n]=127; // 127:空欄
				for(n=0; n<64; n++){
					m_nUpSkill[i][n]=is.read();
					if(m_nUpSkill[i][n]==100){
						for(int j=0; j<8; j++){
							if(m_nSkill[i][j]==127){
								m_nSkill[i][j]=n; break;
							}
						}
					}
				}
			}
			m_nParty[0]=is.read();
			m_nParty[1]=is.read();
			m_nParty[2]=is.read();
			sz[0]=(byte)is.read();
			sz[1]=(byte)is.read();
			sz[2]=(byte)is.read();
			// p.dat stores gold in three bytes, e.g. 0x01 0x86 0xA0 gives 100000, while the save
			// image uses four.
			m_nGold=(CUtil.BtoI(sz[0])<<16)|(CUtil.BtoI(sz[1])<<8)|CUtil.BtoI(sz[2]);
			m_nMap=is.read();
			m_nPosX[0]=is.read(); m_nPosY[0]=is.read();
			// The other two party members start on the leader's tile.
			m_nPosX[2]=m_nPosX[1]=m_nPosX[0];
			m_nPosY[2]=m_nPosY[1]=m_nPosY[0];
			// Vehicle positions are stored both as current and as defaults for setDefault.
			m_nShip=is.read(); m_nDefShipX=m_nShipX=is.read(); m_nDefShipY=m_nShipY=is.read();
			m_nFly=is.read(); m_nDefFlyX=m_nFlyX=is.read(); m_nDefFlyY=m_nFlyY=is.read();

			m_nMapBgm=is.read();
			m_nShipBgm=is.read();
			m_nFlyBgm=is.read();
			for(i=0; i<5; i++){ for(n=0; n<8; n++) sz[n]=(byte)is.read(); m_szState[i]=new String(sz,"GB2312").trim(); }
			for(i=0; i<3; i++){ for(n=0; n<8; n++) sz[n]=(byte)is.read(); m_szEquip[i]=new String(sz,"GB2312").trim(); }
			for(i=0; i<100; i++) m_nShipMap[i%10][i/10]=(byte)is.read();
			// Bit j of byte i becomes switch i*8+j, lowest bit first: a byte 0x05 at i=0 turns on
			// switches 0 and 2, in both the live and default arrays.
			for(i=0; i<256/8; i++){ n=is.read(); for(int j=0; j<8; j++) { m_nSw[i*8+j] = m_nDefSw[i*8+j] = (byte)((n>>j)&1); } }
			// Four two-bit values per byte, low bits first: 0x1B gives 3, 2, 1, 0 for four
			// consecutive quests; every m_nSQ entry starts at 1.
			for(i=0; i<64/4; i++){ n=is.read(); for(int j=0; j<4; j++) { m_nQuest[i*4+j] = (byte)((n>>(j<<1))&3); m_nSQ[i*4+j]=1; } }
			for(i=0; i<16; i++){
				sz[0]=(byte)is.read();
				sz[1]=(byte)is.read();
				sz[2]=(byte)is.read();
				sz[3]=(byte)is.read();
				m_nNumLock[i]=(CUtil.BtoI(sz[0])<<24)|(CUtil.BtoI(sz[1])<<16)|(CUtil.BtoI(sz[2])<<8)|CUtil.BtoI(sz[3]);
			}
			is.close();
		}catch(Exception e){
			System.out.println("[ERR]CData.init:"+e);
		}
		// These defaults run even if reading failed; most options are written both to a field and
		// to its m_nData byte so a save made before any load carries them.
		for(i=0; i<P_MAX; i++) m_nItem[i]=0;
		for(i=0; i<256; i++) m_nMate[i]=0;
		m_nChip = 0;
		m_nPrvChip = -1;
		m_nPrvBG1 = m_nPrvBG2 = 0;
		m_bMove = false;
		m_nDir[0] = m_nDir[1] = m_nDir[2] = 2;
		m_nState = 0;
		m_nFileMode = 0;
		m_nEvtNo = 0;
		m_nEvtOff = 0;
		m_bEvt = false;
		m_nEncount = 12;
		m_nFlyHigh = 0;
		m_nData[D_UD] = 0;
		m_bEPWin = true;
		m_bMapSoftKey = false;
		m_nData[D_SOFTKEY] = 0;
		m_nMsgSpeed = 1;
		m_nData[D_MS] = (byte)m_nMsgSpeed;
		m_bFit = false;
		m_nData[D_FPSVIEW] = 0;
		m_nData[D_FPS] = 1;
		m_nKeyStyle = 0;
		m_nKeySize = 2;
		// Only API levels 11 through 13 get key style 1.
		if(Build.VERSION.SDK_INT>=0x0B) { if(Build.VERSION.SDK_INT<0x0E) m_nKeyStyle=1; }
		m_nData[D_KEYSTYLE] = (byte)m_nKeyStyle;
		m_nData[D_KEYSIZE] = (byte)m_nKeySize;
		m_bTB = true;
		m_nData[D_TB] = 1;
		m_nFrame = 0;
		m_nData[D_FRAME] = (byte)m_nFrame;
		m_nScrDir = 1;
		m_nData[D_SCRDIR] = (byte)m_nScrDir;
		// The same byte sets both music and sound-effect volume.
		m_nData[D_BGMVOL] = 48;
		CSound.setBgmVol(m_nData[D_BGMVOL]);
		CSound.setSeVol(m_nData[D_BGMVOL]);
		m_iBG = Bitmap.createBitmap(768, 528, Bitmap.Config.ARGB_4444);
		m_gBG = new Canvas(m_iBG);
		m_nSOX = 128 - 8;
	}
	// initGraphics
	public void initGraphics(){
		int i;
		// Only eight faces, 26 icons, 24 thumbnails, ten digits and four window images are loaded;
		// a failed load leaves its entry null, and if an icon throws, that index's thumbnail is
		// skipped too.
		for(i=0; i<8; i++){ // 顔グラ
			try{ m_iFace[i] = CUtil.createImage("f"+i+".png", 0); }catch(Exception e){}
		}
		for(i=0; i<26; i++){
			try{
				m_iIcon[i] = CUtil.createImage("s"+i+".png", 0);
				if(i<24) m_iThumb[i] = CUtil.createImage("th"+i+".png", 0);
			}catch(Exception e){}
		}
		for(i=0; i<10; i++){
			try{ m_iNum[i] = CUtil.createImage("n"+i+".png", 0); }catch(Exception e){}
		}
		for(i=0; i<4; i++){
			try{ m_iWin[i] = CUtil.createImage("w"+i+".png", 0); }catch(Exception e){}
		}
	}
    public void initChar(){
		// Only the first two character sheets load here; other entries of m_iChar stay as they
		// are.
		for(int i=0; i<2; i++){
			try{ m_iChar[i] = CUtil.createImage("c"+i+".png", 0); }catch(Exception e){}
		}
	}
	/**
	 * Max HP is level*growth+base, e.g. Lv 5, UpHp 10, DfHp 50 gives 100; the four Ue stats use
	 * the same formula before equipment, slots 0 and 1 add to Ap and Dp, slot 2 adds to the stat
	 * matching its type, and flag true refills HP and MP.
	 */
	static public void setParam(int n, boolean flag){
		int t1=0, t2=0, t3=0, t4=0;
		int i = m_nEquip[n][2];
		if(CItem.type(i)==CItem.eType_ap) t1=CItem.pow(i);
		if(CItem.type(i)==CItem.eType_dp) t2=CItem.pow(i);
		if(CItem.type(i)==CItem.eType_sp) t3=CItem.pow(i);
		if(CItem.type(i)==CItem.eType_lp) t4=CItem.pow(i);
		m_nMHp[n] = m_nLv[n] * m_nUpHp[n] + m_nDfHp[n];
		m_nMMp[n] = m_nLv[n] * m_nUpMp[n] + m_nDfMp[n];
		if(flag){
			m_nHp[n] = m_nMHp[n];
			m_nMp[n] = m_nMMp[n];
		}
		m_nUeAp[n] = m_nLv[n] * m_nUpAp[n] + m_nDfAp[n];
		m_nUeDp[n] = m_nLv[n] * m_nUpDp[n] + m_nDfDp[n];
		m_nUeSp[n] = m_nLv[n] * m_nUpSp[n] + m_nDfSp[n];
		m_nUeLp[n] = m_nLv[n] * m_nUpLp[n] + m_nDfLp[n];
		m_nAp[n] = m_nUeAp[n] + CItem.pow(m_nEquip[n][0]) + t1;
		m_nDp[n] = m_nUeDp[n] + CItem.pow(m_nEquip[n][1]) + t2;
		m_nSp[n] = m_nUeSp[n] + t3;
		m_nLp[n] = m_nUeLp[n] + t4;
	}
	// setBin2Dat
	static public void setBin2Dat(){
		int i,j;
		for(i=0; i<P_MAX; i++){
			m_nLv[i] = m_nData[i*PL_OFF+8];
			m_nEquip[i][0] = m_nData[i*PL_OFF+14];
			m_nEquip[i][1] = m_nData[i*PL_OFF+15];
			m_nEquip[i][2] = m_nData[i*PL_OFF+16];
			m_nExp[i] = m_nData[i*PL_OFF+13];
			// Level and equipment are read first because setParam derives from them; HP and MP are
			// then taken from the image rather than refilled.
			setParam(i, false);
			m_nHp[i] = (CUtil.BtoI(m_nData[i*PL_OFF+ 9])<<8)|CUtil.BtoI(m_nData[i*PL_OFF+10]);
			m_nMp[i] = (CUtil.BtoI(m_nData[i*PL_OFF+11])<<8)|CUtil.BtoI(m_nData[i*PL_OFF+12]);
			for(j=0; j<8; j++) m_nSkill[i][j] = m_nData[i*PL_OFF+17+j];
		}
		for(i=0; i<P_MAX; i++) m_nItem[i] = m_nData[i+D_ITEM];
		for(i=0; i<256/8; i++){ // Switch
			j = CUtil.BtoI(m_nData[i+D_SWITCH+0]);
			// Peeling j%2 and halving takes bits lowest first, undoing the weighted sum in
			// setDat2Bin.
			for(int k=0; k<8; k++){ m_nSw[i*8+k]=(byte)(j%2); j/=2; }
		}
		for(i=0; i<64/4; i++){ // Quest
			j = CUtil.BtoI(m_nData[i+D_QUEST+0]);
			for(int k=0; k<4; k++){ m_nQuest[i*4+k]=(byte)(j%4); j/=4; }
		}
		for(i=0; i<64/4; i++){ // SQ
			j = CUtil.BtoI(m_nData[i+D_SQ+0]);
			for(int k=0; k<4; k++){ m_nSQ[i*4+k]=(byte)(j%4); j/=4; }
		}
		m_nMap = m_nData[D_MAP];
		m_nPosX[0]=m_nData[D_X]; m_nPosX[2]=m_nPosX[1]=m_nPosX[0];
		m_nPosY[0]=m_nData[D_Y]; m_nPosY[2]=m_nPosY[1]=m_nPosY[0];
		// One saved direction seeds all three members and m_nPreDir.
		m_nDir[0] = m_nPreDir = m_nDir[2] = m_nDir[1]=m_nData[D_DIR];
		m_nShip = m_nData[D_SHIP]; m_nShipX = m_nData[D_SHIPX]; m_nShipY = m_nData[D_SHIPY];
		m_nFly  = m_nData[D_FLY];  m_nFlyX  = m_nData[D_FLYX];  m_nFlyY  = m_nData[D_FLYY];
		for(i=0; i<3; i++) m_nParty[i] = m_nData[i+D_PARTY];
		m_nGold = CUtil.BtoI(m_nData[D_GOLD])<<24|CUtil.BtoI(m_nData[D_GOLD+1])<<16|CUtil.BtoI(m_nData[D_GOLD+2])<<8|CUtil.BtoI(m_nData[D_GOLD+3]);
		m_nState=m_nData[D_INV];
		CSound.setBgmVol(m_nData[D_BGMVOL]);
		CSound.setSeVol(m_nData[D_BGMVOL]);
		m_nFlyHigh = m_nData[D_UD];
		// Event state never survives a load; setDat2Bin also writes zero to the event bytes.
		m_nEvtNo = 0;
		m_nEvtOff = 0;
		m_bEvt = false;
		m_nMapBgm  = m_nData[D_BGMMAP];
		m_nShipBgm = m_nData[D_BGMSHIP];
		m_nFlyBgm  = m_nData[D_BGMFLY];
		m_nEncount = m_nData[D_ENCOUNT];
		m_bKanji  = m_nData[D_KANJI]!=0;
		// Only the first eight characters get names rebuilt from their record bytes; with the
		// kanji flag set, names stay as init decoded them.
		if(!m_bKanji){
			for(i=0; i<8; i++){
				if(FORMATION){
					m_szName[i] = "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring(m_nData[i*PL_OFF+0], m_nData[i*PL_OFF+0]+1);
					for(j=1; j<8; j++){
						if(m_nData[i*PL_OFF+j]==0) continue;
						m_szName[i] += "\u3000\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30f0\u30e6\u30f1\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ac\u30ae\u30b0\u30b2\u30b4\u30b6\u30b8\u30ba\u30bc\u30be\u30c0\u30c2\u30c5\u30c7\u30c9\u30d0\u30d3\u30d6\u30d9\u30dc\u30d1\u30d4\u30d7\u30da\u30dd\u30c3\u30e3\u30e5\u30e7\u30fc\u30a1\u30a3\u30a5\u30a7\u30a9\u30ef\u30f2\u30f3\u30f4\uff01\uff1f\u2026\uff20\u2605\u266a".substring(m_nData[i*PL_OFF+j], m_nData[i*PL_OFF+j]+1);
					}
				}
			}
		}
		m_bMapSoftKey  = m_nData[D_SOFTKEY]!=0;
		m_nMsgSpeed = m_nData[D_MS];
		  // The saved byte is an index into CConst.FPS, not a rate; init stores 1.
		  setFPS( CConst.FPS[m_nData[D_FPS]] );
		m_bFPS = m_nData[D_FPSVIEW]!=0;
		m_bFit = m_nData[D_FIT]!=0;
		m_nKeyStyle = m_nData[D_KEYSTYLE];
		m_nKeySize = m_nData[D_KEYSIZE];
		m_nFrame = m_nData[D_FRAME];
		m_nScrDir= m_nData[D_SCRDIR];
		for(i=0; i<256/8; i++){
			j = CUtil.BtoI(m_nData[i+D_MATE]);
			for(int k=0; k<8; k++){ m_nMate[i*8+k]=(byte)(j%2); j/=2; }
		}
		// SCREEN SIZE
		if(m_nScrDir==0) Rps05.m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else             Rps05.m_pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		Rps05SurfaceView.setScreenSize();
		CUi.setKeyLayout();
	}
	// setDat2Bin
	static public void setDat2Bin(){
		int i,j;
		for(i=0; i<P_MAX; i++){
			m_nData[i*PL_OFF+ 8] = (byte)m_nLv[i];
			m_nData[i*PL_OFF+ 9] = (byte)(m_nHp[i]>>8);
			m_nData[i*PL_OFF+10] = (byte)(m_nHp[i]&0xFF);
			m_nData[i*PL_OFF+11] = (byte)(m_nMp[i]>>8);
			m_nData[i*PL_OFF+12] = (byte)(m_nMp[i]&0xFF);
			m_nData[i*PL_OFF+13] = (byte)m_nExp[i];
			m_nData[i*PL_OFF+14] = (byte)m_nEquip[i][0];
			m_nData[i*PL_OFF+15] = (byte)m_nEquip[i][1];
			m_nData[i*PL_OFF+16] = (byte)m_nEquip[i][2];
			for(j=0; j<8; j++) m_nData[i*PL_OFF+17+j] = (byte)m_nSkill[i][j];
		}
		for(i=0; i<P_MAX; i++) m_nData[i+D_ITEM] = (byte)m_nItem[i];
		for(i=0; i<256/8; i++){ // Switch
			// Weights 1 to 128 put switch i*8 in the lowest bit of byte i.
			j  = m_nSw[i*8+0]*1; j += m_nSw[i*8+1]*2;  j += m_nSw[i*8+2]*4;  j += m_nSw[i*8+3]*8;
			j += m_nSw[i*8+4]*16; j += m_nSw[i*8+5]*32; j += m_nSw[i*8+6]*64; j += m_nSw[i*8+7]*128;
			m_nData[i+D_SWITCH] = (byte)j;
		}
		for(i=0; i<64/4; i++) // Quest
			   m_nData[i+D_QUEST] = (byte)((m_nQuest[i*4+3]<<6)|(m_nQuest[i*4+2]<<4)|(m_nQuest[i*4+1]<<2)|m_nQuest[i*4+0]);
		for(i=0; i<64/4; i++) // SQ
			   m_nData[i+D_SQ] = (byte)((m_nSQ[i*4+3]<<6)|(m_nSQ[i*4+2]<<4)|(m_nSQ[i*4+1]<<2)|m_nSQ[i*4+0]);
		m_nData[D_MAP] = (byte)m_nMap;
		m_nData[D_X]   = (byte)m_nPosX[0];
		m_nData[D_Y]   = (byte)m_nPosY[0];
		m_nData[D_DIR] = (byte)m_nDir[0];
		m_nData[D_SHIP] = (byte)m_nShip; m_nData[D_SHIPX] = (byte)m_nShipX; m_nData[D_SHIPY] = (byte)m_nShipY;
		m_nData[D_FLY]  = (byte)m_nFly;  m_nData[D_FLYX]  = (byte)m_nFlyX;  m_nData[D_FLYY]  = (byte)m_nFlyY;
		for(i=0; i<3; i++) m_nData[i+D_PARTY] = (byte)m_nParty[i];
		m_nData[D_GOLD+0] = (byte)(m_nGold>>24);
		m_nData[D_GOLD+1] = (byte)(m_nGold>>16);
		m_nData[D_GOLD+2] = (byte)(m_nGold>>8);
		m_nData[D_GOLD+3] = (byte)(m_nGold&0xFF);
		m_nData[D_INV] = (byte)m_nState;
		// The current music comes from CSound rather than a field, which saveSp works around.
		m_nData[D_BGMBAK] = (byte)CSound.getBgm();
		m_nData[D_EVTNO]  = 0;
		m_nData[D_EVTPOS] = 0;
		// The byte right after D_EVTPOS is cleared with the event bytes.
		m_nData[0x11B8]   = 0;
		m_nData[D_BGMMAP]  = (byte)m_nMapBgm;
		m_nData[D_BGMSHIP] = (byte)m_nShipBgm;
		m_nData[D_BGMFLY]  = (byte)m_nFlyBgm;
		m_nData[D_ENCOUNT] = (byte)m_nEncount;
		m_nData[D_KANJI] = (byte)(m_bKanji?1:0);
		m_nData[D_SOFTKEY] = (byte)(m_bMapSoftKey?1:0);
		m_nData[D_MS] = (byte)m_nMsgSpeed;
		m_nData[D_FPSVIEW]  = (byte)(m_bFPS?1:0);
		m_nData[D_FIT]      = (byte)(m_bFit?1:0);
		m_nData[D_KEYSTYLE] = (byte)m_nKeyStyle;
		m_nData[D_KEYSIZE]  = (byte)m_nKeySize;
		m_nData[D_FRAME] = (byte)m_nFrame;
		m_nData[D_SCRDIR] = (byte)m_nScrDir;
		for(i=0; i<256/8; i++){ // Mate
			j  = m_nMate[i*8+0]*1; j += m_nMate[i*8+1]*2;  j += m_nMate[i*8+2]*4;  j += m_nMate[i*8+3]*8;
			j += m_nMate[i*8+4]*16; j += m_nMate[i*8+5]*32; j += m_nMate[i*8+6]*64; j += m_nMate[i*8+7]*128;
			m_nData[i+D_MATE] = (byte)j;
		}
	}
	/**
	 * Returns false without touching anything when no slot was used. Otherwise the in-memory state
	 * is replaced by that slot, switch 255 is set and quest n marked 3. D_BGMBAK is read after
	 * decode and put back after encode because setDat2Bin overwrites it with the music now
	 * playing.
	 */
	static public boolean saveSp(int n){
		int i;
		boolean fb;
		if(CRam.getLastSlot()<0){ fb=false; }else{ fb=true;
			CRam.loadSlot(CRam.getLastSlot());
			CRam.setLastSlot(CRam.getLastSlot());
			decode();				// Load (Bin2Dat)
			i = m_nData[D_BGMBAK];
			setSw(255,1);
				m_nQuest[n]=3;
			encode();				// Save (Dat2Bin)
			m_nData[D_BGMBAK] = (byte)i;
			CRam.setExtra();
			CRam.setAll(m_nData);
			CRam.saveSlot(CRam.getLastSlot());
			CRam.save();
		}
		return fb;
	}
	// Common
	static public boolean inGold(int n){
		boolean fb = true;
		m_nGold += n;
		if(m_nGold>9999999){ m_nGold=9999999; fb=false; }
		return fb;
	}
	/**
	 * Leaves gold unchanged and returns false when it cannot cover n.
	 */
	static public boolean outGold(int n){
		boolean fb = true;
		if(m_nGold-n>=0) m_nGold -= n; else fb=false;
		return fb;
	}
	/**
	 * Adds one at a time so the count stops at 99: 97 plus 5 stores 99 and returns false; outItem
	 * likewise stops at 0.
	 */
	static public boolean inItem(int n, int num){
		boolean fb = true;
		for(int i=0; i<num; i++){
			m_nItem[n]++;
			if(m_nItem[n]>99){ m_nItem[n]=99; fb=false; break; }
		}
		return fb;
	}
	static public boolean outItem(int n, int num){
		boolean fb = true;
		for(int i=0; i<num; i++){
			m_nItem[n]--;
			if(m_nItem[n]<0){ m_nItem[n]=0; fb=false; break; }
		}
		return fb;
	}
	/**
	 * Index 255 and level 99 are ignored. Experience over 99 spends 100 for one level, so 80 plus
	 * 50 leaves 30 and one level gained; at most one level per call, and reaching 99 zeroes
	 * experience. Skills whose learn level equals the new level fill free slots, and
	 * setParam(false) keeps current HP and MP.
	 */
	static public boolean upLv(int n, int exp){
		boolean fb=false;
		int t1;
		if(n!=255){
			if(m_nLv[n]<99){
				t1=m_nExp[n]+exp;
				if(t1>99){
					t1 -= 100;
					m_nExp[n] = t1;
					m_nLv[n]++;
					if(m_nLv[n]==99) m_nExp[n] = 0;
					for(int i=0; i<64; i++){
						if(m_nUpSkill[n][i] == m_nLv[n]){
							for(int j=0; j<8; j++){
								if(m_nSkill[n][j]==127){
									m_nSkill[n][j]=i; break;
								}
							}
						}
					}
					setParam(n,false);
					fb = true;
				}else m_nExp[n] = t1;
			}
		}
		return fb;
	}
	/**
	 * Caps at the maximum; a negative hp is applied with no lower bound.
	 */
	static public void addHp(int n, int hp){
		m_nHp[n] += hp;
 		if(m_nHp[n]>m_nMHp[n]) m_nHp[n]=m_nMHp[n];
	}
	static public void addMp(int n, int mp){
		m_nMp[n] += mp;
 		if(m_nMp[n]>m_nMMp[n]) m_nMp[n]=m_nMMp[n];
	}
	// setEncode
	static public void decode(){
		CRam.getAll(m_nData);
		setBin2Dat();
	}
	static public void encode(){
		setDat2Bin();
		CRam.setAll(m_nData);
	}
	// setDatToRom
	static public void setChip(){
	    if(m_nPrvChip!=m_nChip){
	    	try { m_iChip = CUtil.createImage("m"+m_nChip+".png", 0); }catch(Exception e){ System.out.println("[ERR]CData.setChip:"+e); }
	    	m_nPrvChip = m_nChip;
	    }
	}
	/**
	 * An index of zero or less, or one equal to the last loaded, keeps the current bitmap.
	 */
	static public void setBG(int bg1, int bg2){
		if(m_nPrvBG1 != bg1 && bg1 > 0){
			try{ m_iBG1 = CUtil.createImage("bg"+bg1+".png", 1); }catch(Exception e){ System.out.println("[ERR]CData.setBG:"+e); }
			m_nPrvBG1=bg1; 
	   	}
		if(m_nPrvBG2 != bg2 && bg2 > 0){
			try{ m_iBG2 = CUtil.createImage("bg"+bg2+".png", 1); }catch(Exception e){ System.out.println("[ERR]CData.setBG:"+e); }
			m_nPrvBG2=bg2;
		}
	}
	/**
	 * A value of zero or less is ignored, which also avoids dividing by zero; 60 fps gives SYNC 16
	 * and FTIME 68.
	 */
	static public void setFPS(int fps){
		if(fps>0){
			FPS   = fps;
			SYNC  = 1000/FPS; // 1ms * SYNC
			FTIME = 4096/FPS;
		}
	}
	// MiscData
	static public void setDefault(){
		// Restores switches and vehicle positions to what init read from p.dat.
		for(int i=0; i<255; i++) m_nSw[i]=m_nDefSw[i];
		m_nShipX=m_nDefShipX; m_nShipY=m_nDefShipY;
		m_nFlyX=m_nDefFlyX;   m_nFlyY=m_nDefFlyY;
	}
	static public void resetTemp(){
		// Clears switches 1 through 30, leaving switch 0 and the rest unchanged.
		for(int i=1; i<31; i++) m_nSw[i]=0;
	}
}
