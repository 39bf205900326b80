/*
 * Runs the field-map screen. init() loads the current map's tiles, encounter table, background
 * settings and byte-coded event scripts into static arrays. After that, update() is called every
 * frame with the elapsed time, the pad bits and a canvas. update() advances a phase machine
 * covering input wait, one-tile scrolling steps, ship and flying-mount boarding, script execution
 * in readEvent, save and prompt screens, effects and hand-off to battle or shops, then draws
 * backgrounds, map, event sprites, vehicles, party and overlays. Most state is static here or in
 * the shared CData fields. update() returns a mode number (-1 for none), and bgm() and se() report
 * that call's sound requests.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import java.io.InputStream;

public class CMap
{
	/**
	 * Values for CData.m_nState. States 0 and 1 share the on-foot input and pass rules in update,
	 * but only state 1 draws the party. State 2 sails over tiles 128 to 134, and state 3 moves
	 * with no collision check at all.
	 */
	public static final int eST_invisible = 0;//非表示
	public static final int eST_walk = 1; //徒歩
	public static final int eST_ship = 2; //過船
	public static final int eST_fly = 3; //飛竜
	// Phase
	private static final int ePhase_init = 0;//初期化
	private static final int ePhase_stand = 1;//移動入力待ち
	private static final int ePhase_move = 2;//移動
	private static final int ePhase_shipin = 3;//過船乗り込みｱﾆﾒ.
	private static final int ePhase_shipout = 4;//過船飛び出しｱﾆﾒ.
	private static final int ePhase_flyon = 5;//飛竜乗り込みｱﾆﾒ.
	private static final int ePhase_flyup = 6;//飛竜上昇ｱﾆﾒ.
	private static final int ePhase_flydown = 7;//飛竜下降ｱﾆﾒ.
	private static final int ePhase_event = 8;
	private static final int ePhase_save = 9;
	private static final int ePhase_key = 10;
	private static final int ePhase_wait = 11;
	private static final int ePhase_effect = 12;
	private static final int ePhase_yesno = 13;
	private static final int ePhase_numlock = 14;
	private static final int ePhase_to_battle = 15;
	private static final int ePhase_to_shop = 16;
	private static final int ePhase_to_sqshop = 17;
	//ﾃﾞﾌｧｲﾝと添え字
	private static final int SHIP_IN_TIME = 1024;
	private static final int FLY_IN_TIME = 1024;
	private static final int FLY_TIME = 768;
	private static final int DASH_TIME = 768;
	private static final int WALK_TIME = 1024;
	private static final int EWAIT_TIME = 4096;
	private static final int EMOVE_TIME = 1024;
	private static final int ANI_TIME = 4096;
	private static final int MAPANI_TIME = 2048;
	private static final int ANI_ONE_TIME = 1024;
	private static final int BG1_TIME = 512;
	private static final int BG2_TIME = 1024;
	/**
	 * MSGOFF_X is the pen advance for a double-byte glyph (half of it for a single-byte one) and
	 * MSGOFF_Y the line height, both in pixels of the message bitmap.
	 */
	private static final int MSGOFF_X = 24;
	private static final int MSGOFF_Y = 28;
	/**
	 * Indexes into CData.m_iChar. loadRider fills IFLY and three blocks of eight rider images,
	 * slot j starting at IPLAYER0 + j*8. update picks the leader's image as IPLAYER0 + facing - 2
	 * + m_nStep, so facing 6 with step 1 gives 66 + 5 = 71.
	 */
	public static final int ISHIP = 1;	//画像
	public static final int IFLY = 2;
	public static final int IPLAYER0 = 66;
	public static final int IPLAYER1 = 72;
	public static final int IPLAYER2 = 80;
	/**
	 * Side of one map tile in pixels. Tile coordinates times CHIP give buffer or screen positions,
	 * and a step's scroll runs from 0 to CHIP.
	 */
	public static final int CHIP = 48;
	
	/**
	 * Column numbers into an m_nEvtInfo row. PIC1 to SQ come straight from the event file; EOF
	 * holds the script's start offset in m_nEvtDat and ECT its length including the 0x7F
	 * terminator. DIR, ANI and ATIME are the facing, frame and frame timer used when drawing. When
	 * switch PSW1 reads 0, PIC1 and EXEC1 apply; otherwise, when PSW2 reads 0, PIC2 and EXEC2
	 * apply.
	 */
	private static final int PIC1 = 0;//ｲﾍﾞﾝﾄ情報の添え字
	private static final int PIC2 = 1;
	private static final int PSW1 = 2;
	private static final int PSW2 = 3;
	private static final int EXEC1 = 4;
	private static final int EXEC2 = 5;
	private static final int SW = 6;
	private static final int ITEM = 7;
	private static final int PARTY = 8;
	private static final int SQ = 9;
	private static final int DIR = 10;
	private static final int ANI = 11;
	private static final int ATIME = 12;
	private static final int EOF = 13;
	private static final int ECT = 14;
	
	//変数
	private static int m_fTime;
	private static int m_nPhase;
	/**
	 * Phase entered when the running screen effect finishes.
	 */
	private static int m_nPhaseNext;
	/**
	 * Mode, BGM and SE requests are copied in and out around readEvent, which has no return value.
	 * At the end of update m_nBgm and m_nSe hold what bgm() and se() report.
	 */
	private static int m_nMode;
	/**
	 * Draw offset of the map buffer. It is -CHIP at rest, so the buffer's one-tile margin sits off
	 * the left and top edges, and it moves toward 0 or -2*CHIP during a step.
	 */
	private static int m_nScrX;
	private static int m_nScrY;
	/**
	 * Which tile frame buffer (0 or 1) is shown when map animation is on; it flips every
	 * MAPANI_TIME.
	 */
	private static int m_nMapAni;
	private static int m_fMapAniTime;
	/**
	 * Pixel offsets of each party slot from the leader's draw spot. Slot 0 stays 0, and slot i is
	 * clamped to within i tiles.
	 */
	private static int[] m_nPartyOffX = new int[3];
	private static int[] m_nPartyOffY = new int[3];
	/**
	 * Which party slots follow the leader's path. On each finished step the flags shift down one
	 * slot, so after a reset followers join one step at a time.
	 */
	private static boolean[] m_bMove = new boolean[3];
	/**
	 * m_nStep flips between 0 and 1 each time m_fStep passes 1024. It chooses between the two
	 * rider images while on the ship or mount.
	 */
	private static int m_nStep;
	private static int m_fStep;
	/**
	 * Direction of the previous step. At the start of each step it is pushed into CData.m_nDir[1]
	 * while the old m_nDir[1] moves to m_nDir[2], so each follower faces the way the one ahead of
	 * it last walked.
	 */
	private static int m_nPreDir;
	/**
	 * Scroll value of the previous frame. Its difference from m_nScroll is the pixel delta applied
	 * to follower offsets.
	 */
	private static int m_nPreScroll;
	/**
	 * Pixels moved so far in the current step, 0 to CHIP.
	 */
	private static int m_nScroll;
	/**
	 * Direction of the step in progress, or 0 when standing: 2 adds one to y, 8 subtracts one, 4
	 * subtracts one from x and 6 adds one.
	 */
	private static int m_nMoveDir;
	/**
	 * True when any party member's equipment slot 2 holds an item of CItem type 32; steps then use
	 * DASH_TIME.
	 */
	private static boolean m_bDash;
	//ｲﾍﾞﾝﾄ用
	private static boolean m_bAni;
	private static int m_nAniX;
	private static int m_nAniY;
	private static int m_nAniChr;
	private static int m_fAniTime;
	/**
	 * Read position of the running script in m_nEvtDat, and the number of the running event record
	 * (0 when none).
	 */
	private static int m_nEvtOff;
	private static int m_nEvtNo;
	/**
	 * m_bMsg shows the message bitmap, m_bFace the face picture, and m_bEvtChr the full image
	 * loaded by script command 'R'.
	 */
	private static boolean m_bMsg;
	private static boolean m_bFace;
	private static boolean m_bEvtChr;
	/**
	 * Pen position for the next glyph inside the message bitmap. x restarts at 84 when a face is
	 * shown and at 28 otherwise; y restarts at 8.
	 */
	private static int m_nMsgX;
	private static int m_nMsgY;
	private static int m_nMsgColor;
	/**
	 * Free-placed message mode, set by script command 'Z'. In this mode the message bitmap is
	 * filled instead of framed, shown at m_nSpMsgX/Y, and a finished page does not wait for a key.
	 */
	private static boolean m_bSpMsg;
	private static int m_nSpMsgX;
	private static int m_nSpMsgY;
	/**
	 * Whether a name frame is drawn with the next window. Text code 0x7C sets it, and the end of
	 * the key wait clears it.
	 */
	private static boolean m_bName;
	private static int m_nEvtChr;
	private static int m_nEvtChrX;
	private static int m_nEvtChrY;
	private static int m_nFace;
	/**
	 * Whether the current page's window has been drawn; the first glyph of a page draws it while
	 * this is false.
	 */
	private static boolean m_bWindow;
	private static int m_nEftNo;
	/**
	 * Shows the save message strip after a successful save, until the confirm key.
	 */
	private static boolean m_bSaveExp;
	/**
	 * Cursor for the yes/no prompt (0 or 1), or the digit column of the number lock (0 to 3).
	 */
	private static int m_nCur;
	/**
	 * Index into CData.m_nNumLock of the code being entered; m_nNum holds the four entered digits.
	 */
	private static int m_nNumLock;
	private static int[] m_nNum = new int[4];
	/**
	 * Whether random encounters can happen on this map, read from the map file.
	 */
	private static boolean m_bEncount;
	/**
	 * Encounter table with 16 areas, one per 16 by 16 tile block of the map (area = y/16*4 +
	 * x/16). Each area has 128 flags marking which enemy party numbers can appear there.
	 */
	private static int[][] m_nEParty = new int[16][128];
	/**
	 * Number of the image last loaded by 'R', so the same image is not loaded twice in a row.
	 */
	private static int m_nPrvEvtChr;
	/**
	 * Sound requests of the last update, returned by bgm() and se(); -1 means none.
	 */
	private static int m_nBgm;
	private static int m_nSe;
	//ﾏｯﾌﾟのﾃﾞｰﾀ
	private static int[][] m_nMap = new int[64][64];	//ﾏｯﾌﾟﾃﾞｰﾀ
	/**
	 * Event record number on each tile, 0 when none.
	 */
	private static int[][] m_nEvt = new int[64][64];	//ｲﾍﾞﾝﾄﾅﾝﾊﾞ
	/**
	 * One row per event record. init fills rows from 1 upward and never row 0, which is the row
	 * that empty tiles look up.
	 */
	private static int[][] m_nEvtInfo = new int[256][16];//ｲﾍﾞﾝﾄﾃﾞｰﾀ
	/**
	 * Raw event scripts for the map. Set to null when leaving for battle or a shop, and allocated
	 * again by init.
	 */
	private static byte[] m_nEvtDat;	//ｿｰｽﾃﾞｰﾀ
	//表示
	private static Bitmap[] m_iMap = new Bitmap[4]; 
	/**
	 * Per message-speed setting, the time a page may use up before readEvent yields to the next
	 * frame. A larger value draws more glyphs per frame, so index 0 is fastest.
	 */
	private static int[] m_nMsgSpeed = {20480,2048,1024};
	private static Canvas[] m_gMap = new Canvas[4];
	private static Bitmap m_iMsg = null; 
	private static Canvas m_gMsg = null;
	private static Bitmap m_iExplain = null; 
	private static Canvas m_gExplain = null;
	private static Bitmap m_iEvent = null;

	/**
	 * Allocates the drawing surfaces: four 816 by 624 map buffers, a 480 by 128 message bitmap and
	 * a 720 by 32 explanation strip. These are static, and init draws into them, so a CMap must be
	 * built before init runs.
	 */
	public CMap()
	{
		m_iMap[0] = Bitmap.createBitmap(17*CHIP,13*CHIP,Bitmap.Config.RGB_565);
		m_gMap[0] = new Canvas(m_iMap[0]);
		m_iMap[1] = Bitmap.createBitmap(17*CHIP,13*CHIP,Bitmap.Config.RGB_565);
		m_gMap[1] = new Canvas(m_iMap[1]);
		m_iMap[2] = Bitmap.createBitmap(17*CHIP,13*CHIP,Bitmap.Config.RGB_565);
		m_gMap[2] = new Canvas(m_iMap[2]);
		m_iMap[3] = Bitmap.createBitmap(17*CHIP,13*CHIP,Bitmap.Config.RGB_565);
		m_gMap[3] = new Canvas(m_iMap[3]);
		m_iMsg = Bitmap.createBitmap(480, 128, Bitmap.Config.ARGB_4444);
		m_gMsg = new Canvas(m_iMsg);
		m_iExplain = Bitmap.createBitmap(720,32,Bitmap.Config.ARGB_4444);
		m_gExplain = new Canvas(m_iExplain);
	}
	
	/**
	 * Loads map number CData.m_nMap from "<n>.map" and "<n>.evt", indexes the event records, draws
	 * both map buffers around the leader, and resets movement and message state. The 'L' script
	 * command also calls it when the target map differs. A script saved in CData is resumed when
	 * CData.m_nEvtNo is above 0.
	 */
	public void init()
	{
		// Fresh 16384-byte script buffer; searchMsg scans up to this size.
		m_nEvtDat = new byte [16384];
		
		makeExplain(CConst.MSG[7],4);
		
		int no = CData.m_nMap;
		int x,y,p;
		int t1,t2,t3,t5;
		try {
			// Map file layout, one byte per value: chip set number, encounter flag, 256
			// encounter-flag bytes, 64x64 tiles, 100 battle-map bytes, then battle head, front
			// background and type, rear background and type, and the map-animation flag.
			InputStream is = CUtil.m_pAm.open(no+".map");	//ﾏｯﾌﾟﾃﾞｰﾀを読み込む
			CData.m_nChip = is.read();		//chipﾊﾟﾀｰﾝ番号
			CData.setChip();	//chipをﾛｰﾄﾞ
			m_bEncount = is.read() != 0;	//ｴﾝｶｳﾝﾄ
			// Each byte holds 8 flags, lowest bit first, and byte y fills area y/16 at slots
			// y%16*8 to y%16*8+7. For example, byte 17 with value 5 sets area 1 slots 8 and 10.
			for(y=0;y<256;y++)	//ｴﾝｶｳﾝﾄﾊﾟｰﾃｨ
			{
				t1 = is.read();
				for(x=0;x<8;x++)
				{
					m_nEParty[y/16][y%16*8+x] = t1%2;
					t1 /= 2;
				}
			}
			// Tiles are stored row by row in the file but indexed [x][y] in memory. Event numbers
			// from the previous map are cleared here.
			for(y=0;y<64;y++)	//ﾏｯﾌﾟﾃﾞｰﾀを記録
			{
				for(x=0;x<64;x++)
				{
					m_nMap[x][y] = is.read();
					m_nEvt[x][y] = 0;
				}
			}
			for(x=0;x<100;x++)	//戦闘ﾏｯﾌﾟﾃﾞｰﾀを記録
			{
				// The battle-map bytes fill a 10 by 10 grid at column x%10, row x/10.
				CData.m_nBattleMap[x%10][x/10]=(byte)is.read();
			}
			CData.m_nBattleHead = (byte)is.read();	//戦闘ﾏｯﾌﾟの先頭
			CData.m_nBG1 = (byte)is.read();	//前面背景
			CData.m_nBG1Type = (byte)is.read();
			CData.m_nBG2 = (byte)is.read();				//後面背景
			CData.m_nBG2Type = (byte)is.read();
			CData.setBG(CData.m_nBG1,CData.m_nBG2);
			CData.m_bMapAni = (byte)is.read()!=0;	//マップｴﾌｪｸﾄ on／off
			
			is.close();

			is = CUtil.m_pAm.open(no+".evt");
			// A single read fills at most the 16384-byte buffer; -1 means the file had no bytes.
			int r=is.read(m_nEvtDat);	//ｲﾍﾞﾝﾄﾃﾞｰﾀ読込
			if(r==-1)System.out.println("[ERR]CMap.init:evt not read!!");
			is.close();
			
			//7Fはｲﾍﾞﾝﾄ終了の印
			p=0;
			// Indexes records 1 to 254 in file order, stopping at an x byte of 0x7F. Each record
			// is x, y, ten info bytes, four skipped bytes, then a script ending in 0x7F; the next
			// record starts right after that terminator.
			for(t1=1;t1<255;t1++)//1stﾚｺｰﾄﾞは空いている
			{
				x = CUtil.BtoI(m_nEvtDat[p++]);
				if(x==0x7F)break;
				y = CUtil.BtoI(m_nEvtDat[p++]);
				// A later record on the same tile overwrites an earlier one.
				m_nEvt[x][y] = t1;	//m_nEvtにｲﾍﾞﾝﾄNoを記録
				m_nEvtInfo[t1][0] = CUtil.BtoI(m_nEvtDat[p++]);	//前
				m_nEvtInfo[t1][1] = CUtil.BtoI(m_nEvtDat[p++]);	//後
				m_nEvtInfo[t1][2] = CUtil.BtoI(m_nEvtDat[p++]);	//前ｺﾝﾄﾛｰﾙSW
				m_nEvtInfo[t1][3] = CUtil.BtoI(m_nEvtDat[p++]);	//後ｺﾝﾄﾛｰﾙSW
				m_nEvtInfo[t1][4] = CUtil.BtoI(m_nEvtDat[p++]);	//前ｲﾍﾞﾝﾄ種類
				m_nEvtInfo[t1][5] = CUtil.BtoI(m_nEvtDat[p++]);	//後ｲﾍﾞﾝﾄ種類
				m_nEvtInfo[t1][6] = CUtil.BtoI(m_nEvtDat[p++]);	//通過ｺﾝﾄﾛｰﾙSW
				m_nEvtInfo[t1][7] = CUtil.BtoI(m_nEvtDat[p++]);
				m_nEvtInfo[t1][8] = CUtil.BtoI(m_nEvtDat[p++]);	//仲間ﾅﾝﾊﾞｰ
				m_nEvtInfo[t1][9] = CUtil.BtoI(m_nEvtDat[p++]);	//発生条件
				// The script starts after the four skipped header bytes. Facing starts at 2, and
				// the animation frame and timer start at 0.
				p+=4;
				m_nEvtInfo[t1][13] = p;
				m_nEvtInfo[t1][10] = 2;
				m_nEvtInfo[t1][11] = 0;
				m_nEvtInfo[t1][12] = 0;
				//ｺﾏﾝﾄﾞの引数を読み飛ばしてｲﾍﾞﾝﾄの終端を探す
				do
				{
					// A command byte 0x60 is followed by an opcode and its arguments, and an
					// argument may equal 0x7F. Arguments are therefore stepped over by length
					// rather than scanned as text.
					if(CUtil.BtoI(m_nEvtDat[p])==0x60)
					{
						p++;
						t5=CUtil.BtoI(m_nEvtDat[p]);
						// p+=k lands on the byte after the opcode and k-1 argument bytes, so 'A'
						// uses 2 for one argument and 'F' uses 9 for eight. An unlisted opcode
						// leaves p on itself, and the next pass steps over it as an ordinary byte.
						switch(t5)
						{
							case 0x41:
							case 0x42:
							case 0x43:
							case 0x44:
							case 0x45:
							case 0x47:
							case 0x49:
							case 0x4B:
							case 0x4F:
							case 0x53:
							case 0x55:
							case 0x58:
							case 0x59:
							case 0x67:
							case 0x69:
							case 0x6B:
							case 0x6F:
							case 0x73:
							case 0x76:
							case 0x77:
							case 0x79:
								p+=2;
								break;
							case 0x46:
							case 0x66:
								p+=9;
								break;
							case 0x48:
							case 0x4A:
							case 0x4D:
							case 0x50:
							case 0x51:
							case 0x56:
							case 0x57:
							case 0x63:
							case 0x64:
							case 0x68:
							case 0x6A:
							case 0x70:
							case 0x71:
							case 0x72:
							case 0x74:
							case 0x75:
								p+=3;
								break;
							case 0x4C:
								p+=5;
								break;
							case 0x4E:
							case 0x54:
							case 0x6C:
							case 0x6D:
							case 0x6E:	//選択肢
							case 0x78:
							case 0x7A:
								p++;
								break;
							case 0x52:
							case 0x5A:
								p+=4;
								break;
							default:
								break;
						}
					}
					else
					{
						p++;
					}
				}while(CUtil.BtoI(m_nEvtDat[p])!=0x7F);
				// Steps past the terminator so the next record's x byte follows. ECT, p minus the
				// start offset, therefore counts the terminator.
				p++;
				m_nEvtInfo[t1][14] = p-m_nEvtInfo[t1][13];//ｲﾍﾞﾝﾄのｻｲｽﾞ
			}
		} catch (Exception e) {
			System.out.println("[ERR]CMap.init:"+e);
		}
		
		//ﾏｯﾌﾟを描く
		m_gMap[0].drawColor(0,PorterDuff.Mode.CLEAR);
		m_gMap[1].drawColor(0,PorterDuff.Mode.CLEAR);
		// Draws the 17 by 13 tiles around the leader into both frame buffers; the leader sits at
		// buffer column 8, row 6.
		for(y=0;y<13;y++)
		{
			for(x=0;x<17;x++)
			{
				int t6=(CData.m_nPosX[0]-8+x)&63;
				t2=(CData.m_nPosY[0]-6+y)&63;
				t3=m_nMap[t6][t2];
				// The chip sheet is 16 tiles wide. Tile 35 is cut from (144, 96), and frame 1
				// shows tile 36 from (192, 96).
				CUtil.drawRegion(m_gMap[0], CData.chip(), (t3%16)*CHIP, (t3/16)*CHIP, CHIP, CHIP, 0, x*CHIP, y*CHIP);
				CUtil.drawRegion(m_gMap[1], CData.chip(), ((t3+1)%16)*CHIP, ((t3+1)/16)*CHIP, CHIP, CHIP, 0, x*CHIP, y*CHIP);
			}
		}
		//ﾀﾞｯｼｭ判定
		m_bDash = false;
		// Dash applies when any filled party slot's equipment slot 2 has CItem type 32; the value
		// 127 marks an empty party slot.
		for(y=0;y<3;y++)
		{
			t1 = CData.m_nParty[y];
			if(t1 != 127)
			{
				if(CItem.type(CData.m_nEquip[t1][2]) == 32)
				{
					m_bDash = true;
					break;
				}
			}
		}
		//初期化
		m_nEvtNo = 0;
		m_nMoveDir = 0;
		m_bFace = false;
		m_bMsg = false;
		m_bEvtChr = false;
		m_nMsgColor = 1;
		m_bSpMsg = false;
		m_nSpMsgX = 120;
		m_nSpMsgY = 368;
		m_bName = false;
		m_bWindow = false;
		m_bSaveExp = false;
		m_nPrvEvtChr = 0;
		m_nStep = 0;
		m_fStep = 0;
		// Restores the last step direction that the move phase stored in CData before the map
		// change.
		m_nPreDir = CData.m_nPreDir;
		m_nPartyOffX[0] = 0; m_nPartyOffY[0] = 0;
		// Follower offsets come from the saved tile positions: a follower one tile left of the
		// leader starts at (-48, 0).
		m_nPartyOffX[1] = (CData.m_nPosX[1]-CData.m_nPosX[0])*CHIP; m_nPartyOffY[1] = (CData.m_nPosY[1]-CData.m_nPosY[0])*CHIP;
		m_nPartyOffX[2] = (CData.m_nPosX[2]-CData.m_nPosX[0])*CHIP; m_nPartyOffY[2] = (CData.m_nPosY[2]-CData.m_nPosY[0])*CHIP;
		m_nPreScroll = 0;
		// On the first entry only the leader is marked as following; followers join as finished
		// steps shift m_bMove.
		if(!CData.m_bMove) {CData.m_bMove = true; m_bMove[0] = true; m_bMove[1] = false; m_bMove[2] = false;}
		CData.m_fBG1Time = 0;
		CData.m_fBG2Time = 0;
		m_fMapAniTime = 0;
		m_nMapAni = 0;
		// Hides the buffer's one-tile margin at the left and top.
		m_nScrX = -48;
		m_nScrY = -48;
		m_fTime = 0;
		m_nPhase = ePhase_init;
		// Loads the mount and rider images for the current party.
		loadRider();
		//ｴﾌｪｸﾄ→ｲﾍﾞﾝﾄに戻す
		if(CData.m_nEvtNo>0)
		{
			// A script that left for an effect, battle, shop or another screen saved its event
			// number and offset in CData, and is resumed from there.
			setEventReturn();
		}
	}
	
	/**
	 * Runs one frame. It advances the current phase using fTime, pad[0] direction bits (1 up, 2
	 * left, 4 right, 8 down) and pad[1] bits (0x10 confirm, 0x20 and 0x40 soft keys, 1/2/4/8 in
	 * the prompts), then draws everything onto gra. Returns -1, or a mode: 4 menu, 7 battle, 8 or
	 * 9 shop, or a value set by a script command.
	 */
	public int update(int fTime,int[] pad,Canvas gra)
	{
		int i,j,x,y,t1,t2,t3,t4,t5,t6,n;
		int mode = -1,bgm = -1,se = -1;
		// m_nStep flips each time more than 1024 units accumulate; the overflow carries over to
		// the next period.
		m_fStep += fTime;
		if(m_fStep>1024)
		{
			m_fStep -= 1024;
			m_nStep ^= 1;
		}
		switch(m_nPhase)
		{
			// No break: the first frame after init goes straight on to input handling.
			case ePhase_init:
				m_fTime = 0;
				m_nPhase++;
			case ePhase_stand:	//移動入力待ち
			switch(CData.m_nState)
			{
				case eST_invisible:
				case eST_walk:
				// t1, t2 is the target tile of a step, or -1 when there is none.
				t1 = t2 = -1;
				// Auto-run check on the leader's own tile. Active exec type 2 with the event's SW
				// switch off starts the event, unless forced steps remain.
				t3 = m_nEvt[CData.m_nPosX[0]][CData.m_nPosY[0]];
				// Active exec type: EXEC1 when switch PSW1 is 0, else EXEC2 when PSW2 is 0, else
				// 0.
				if(CData.getSw(m_nEvtInfo[t3][PSW1]) == 0) t5 = m_nEvtInfo[t3][EXEC1];
				else if(CData.getSw(m_nEvtInfo[t3][PSW2]) == 0) t5 = m_nEvtInfo[t3][EXEC2];
				else t5 = 0;
				if(t3!=0 && t5==2
					&& CData.getSw(m_nEvtInfo[t3][SW]) == 0
					&& CData.m_nMoveStep==0)
				{
					setEvent(CData.m_nPosX[0],CData.m_nPosY[0]);
				}
				else if(CData.m_nMoveStep>0)
				{
					// Forced steps from script command 'V' go in CData.m_nMoveDir with no pass
					// check.
					CData.m_nMoveStep--;
					m_nMoveDir = CData.m_nMoveDir;
				}
				else if((pad[0]&2) != 0)
				{
					// Direction keys set the facing and target the neighbouring tile, wrapping at
					// the map edge: moving left from x 0 targets x 63.
					CData.m_nDir[0] = 4;
					t1 = (CData.m_nPosX[0]-1)&63; t2 = CData.m_nPosY[0];
				}
				else if((pad[0]&4) != 0)
				{
					CData.m_nDir[0] = 6;
					t1 = (CData.m_nPosX[0]+1)&63; t2 = CData.m_nPosY[0];
				}
				else if((pad[0]&1) != 0)
				{
					CData.m_nDir[0] = 8;
					t1 = CData.m_nPosX[0]; t2 = (CData.m_nPosY[0]-1)&63;
				}
				else if((pad[0]&8) != 0)
				{
					CData.m_nDir[0] = 2;
					t1 = CData.m_nPosX[0]; t2 = (CData.m_nPosY[0]+1)&63;
				}
				else if((pad[1]&0x20) != 0)
				{
					// CData.m_bMapSoftKey swaps the two soft keys between save and menu. When 0x20
					// saves, it also requires CRam.getLastSlot() to be 0 or more.
					if(CData.m_bMapSoftKey)
					{
						if(CRam.getLastSlot()>=0)
						{
							if(save())
							{
								se = 1;							
								m_nPhase = ePhase_save;//セーブ
							}
						}
					}
					else
					{
						se = 1;
						mode = 4;//メニュー
					}
				}
				else if((pad[1]&0x40) != 0)
				{
					if(CData.m_bMapSoftKey)
					{
						se = 1;							
						mode = 4;//メニュー
					}
					else
					{
						if(save())
						{
							se = 1;
							m_nPhase = ePhase_save;//セーブ
						}
					}
				}
				else if((pad[1]&0x10) != 0)
				{
					// Confirm targets the faced tile for an examine event.
					if(CData.m_nDir[0] == 4)
					{
						t1 = (CData.m_nPosX[0]-1)&63; t2 = CData.m_nPosY[0];
					}
					else if(CData.m_nDir[0] == 6)
					{
						t1 = (CData.m_nPosX[0]+1)&63; t2 = CData.m_nPosY[0];
					}
					else if(CData.m_nDir[0] == 8)
					{
						t1 = CData.m_nPosX[0]; t2 = (CData.m_nPosY[0]-1)&63;
					}
					else if(CData.m_nDir[0] == 2)
					{
						t1 = CData.m_nPosX[0]; t2 = (CData.m_nPosY[0]+1)&63;
					}
					// checkEvent accepts only exec type 0. An event in front takes priority; the
					// tile underfoot is tried only when the front tile has none.
					if(checkEvent(t1,t2) == true)setEvent(t1,t2);
					else
					{
						t1 = CData.m_nPosX[0]; t2 = CData.m_nPosY[0];
						if(checkEvent(t1,t2) == true)setEvent(t1,t2);
					}
					
					// Confirm never starts a step.
					t1 = t2 = -1;
					if(CData.m_nMap == CData.m_nFly)
					{
						// Confirm while standing on the mount's tile, on its map, boards it. The
						// direction history shifts once, and slot 1 starts following so it can
						// walk in during ePhase_flyon.
						if(CData.m_nPosX[0] == CData.m_nFlyX && CData.m_nPosY[0] == CData.m_nFlyY)
						{
							CData.m_nDir[2] = CData.m_nDir[1]; CData.m_nDir[1] = m_nPreDir; m_nPreDir = m_nMoveDir;
							if(!m_bMove[1]) {m_bMove[1] = true;}
							m_fTime = 0;
							m_nPhase = ePhase_flyon;
						}
					}
				}
				if(t1 != -1)
				{
					// Pass test for the target tile, using the active picture t5.
					if(CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][PSW1]) == 0) t5 = m_nEvtInfo[m_nEvt[t1][t2]][PIC1];
					else if(CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][PSW2]) == 0) t5 = m_nEvtInfo[m_nEvt[t1][t2]][PIC2];
					else t5 = 0;
					// bSq: free tiles and events with SQ 127 pass. When CData.m_nSQ at the event's
					// SQ index is 1, the tile is blocked; otherwise bSqchr lets the player walk
					// through whatever the picture is.
					boolean bSqchr = false;
					boolean bSq = true;
					if(m_nEvt[t1][t2] == 0) bSq = true;
					else if(m_nEvtInfo[m_nEvt[t1][t2]][SQ] == 127) bSq = true;
					else if(CData.m_nSQ[m_nEvtInfo[m_nEvt[t1][t2]][SQ]] == 1) bSq = false;
					else bSqchr = true;
					// Runs for an event tied to a member (PARTY not 127). The loop clears bPt when
					// that member is in the party or their CData.m_nMate is 0, and also sets the
					// picture t5 to 0.
					boolean bPt = true;
					t3 = m_nEvtInfo[m_nEvt[t1][t2]][PARTY];
					if(m_nEvt[t1][t2] != 0 && t3 != 127)
					{
						for(i=0;i<3;i++)
						{
							if(CData.m_nParty[i] != 127)
							{
								if(t3 == CData.m_nParty[i])
								{
									bPt = false;
									t5=0;
								}
								if(CData.m_nMate[t3] == 0)
								{
									bPt = false;
									t5=0;
								}
							}
						}
						// The inversion makes a member-tied tile passable only in the cases the
						// loop found, and blocked otherwise.
						bPt = !bPt;
					}
					// A step needs a tile below 128 and a picture below 23 (or the event's SW
					// switch on, or bSqchr), plus bSq and bPt.
					if(
							m_nMap[t1][t2] < 128
							&& (t5 < 23 || CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][SW]) == 1 || bSqchr)
							&& bSq
							&& bPt
					  )
					{
						m_nMoveDir = CData.m_nDir[0];
					}
					//過船があれば乗り込みﾌﾗｸﾞをonにする
					if(CData.m_nMap == CData.m_nShip)
					{
						// On its map the ship's own tile is always enterable, so walking onto it
						// leads to boarding.
						if(t1 == CData.m_nShipX && t2 == CData.m_nShipY)
						{
							m_nMoveDir = CData.m_nDir[0];
						}
					}
				}
				// A set direction starts the step this same frame through the fall-through below.
				if(m_nMoveDir > 0)
				{
					m_fTime=0;
					m_nPhase=ePhase_move;
				}
				break;

				case eST_ship:
				// On the ship the keys work as on foot; only the examine and pass rules differ.
				t1 = t2 = -1;	//移動OKを取る
				if((pad[0]&2) != 0)
				{
					CData.m_nDir[0] = 4;
					t1 = (CData.m_nPosX[0]-1)&63; t2 = CData.m_nPosY[0];
				}
				else if((pad[0]&4) != 0)
				{
					CData.m_nDir[0] = 6;
					t1 = (CData.m_nPosX[0]+1)&63; t2 = CData.m_nPosY[0];
				}
				else if((pad[0]&1) != 0)
				{
					CData.m_nDir[0] = 8;
					t1 = CData.m_nPosX[0]; t2 = (CData.m_nPosY[0]-1)&63;
				}
				else if((pad[0]&8) != 0)
				{
					CData.m_nDir[0] = 2;
					t1 = CData.m_nPosX[0]; t2 = (CData.m_nPosY[0]+1)&63;
				}
				else if((pad[1]&0x20) != 0)
				{
					if(CData.m_bMapSoftKey)
					{
						if(CRam.getLastSlot()>=0)
						{
							if(save())
							{
								se = 1;							
								m_nPhase = ePhase_save;//セーブ
							}
						}
					}
					else
					{
						se = 1;
						mode = 4;//メニュー
					}
				}
				else if((pad[1] & 0x40) != 0)
				{
					if(CData.m_bMapSoftKey)
					{
						se = 1;							
						mode = 4;//メニュー
					}
					else
					{
						if(save())
						{
							se = 1;
							m_nPhase = ePhase_save;//セーブ
						}
					}
				}
				else if((pad[1]&0x10) != 0)
				{
					if(CData.m_nDir[0] == 4)
					{
						t1 = (CData.m_nPosX[0]-1)&63; t2 = CData.m_nPosY[0];
					}
					else if(CData.m_nDir[0] == 6)
					{
						t1 = (CData.m_nPosX[0]+1)&63; t2 = CData.m_nPosY[0];
					}
					else if(CData.m_nDir[0] == 8)
					{
						t1 = CData.m_nPosX[0]; t2 = (CData.m_nPosY[0]-1)&63;
					}
					else if(CData.m_nDir[0] == 2)
					{
						t1 = CData.m_nPosX[0]; t2 = (CData.m_nPosY[0]+1)&63;
					}
					if(t1 != -1)
					{
						// Examine on the ship uses only the faced tile and exec type 0. When both
						// switches are set, the value 9 rules the event out. The target is then
						// cleared so no step follows.
						if(CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][PSW1]) == 0) t3 = m_nEvtInfo[m_nEvt[t1][t2]][EXEC1];
						else if(CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][PSW2]) == 0) t3 = m_nEvtInfo[m_nEvt[t1][t2]][EXEC2];
						else t3 = 9;
						if(m_nEvt[t1][t2] != 0 && t3 == 0 && CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][SW]) == 0)
						{
							setEvent(t1,t2);
						}
						t1 = t2 = -1;
					}
				}
				if(t1 != -1)
				{
					if(CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][PSW1]) == 0) t3 = m_nEvtInfo[m_nEvt[t1][t2]][PIC1];
					else if(CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][PSW2]) == 0) t3 = m_nEvtInfo[m_nEvt[t1][t2]][PIC2];
					else t3 = 0;
					// Sailing continues onto tiles 128 to 134 whose picture passes.
					if(m_nMap[t1][t2] > 127 && m_nMap[t1][t2] < 135
							&& (t3 < 23 || CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][SW]) == 1))
					{
						m_nMoveDir = CData.m_nDir[0];
					}
					//過船から降りる
					if(m_nMap[t1][t2] < 128 && (t3 < 23 || CData.getSw(m_nEvtInfo[m_nEvt[t1][t2]][SW]) == 1))
					{
						// A walkable faced tile ends sailing: ePhase_shipout leaves the ship on
						// the current tile and steps ashore.
						m_fTime=0;
						m_nPhase=ePhase_shipout;
					}
				}
				if(m_nMoveDir > 0)
				{
					m_fTime=0;
					m_nPhase=ePhase_move;
				}
				break;

				case eST_fly:
				// The mount ignores tiles and events: any direction key starts a step.
				if((pad[0]&2) != 0)
				{
					CData.m_nDir[0] = 4;
					m_nMoveDir = 4;
				}
				else if((pad[0]&4) != 0)
				{
					CData.m_nDir[0] = 6;
					m_nMoveDir = 6;
				}
				else if((pad[0]&1) != 0)
				{
					CData.m_nDir[0] = 8;
					m_nMoveDir = 8;
				}
				else if((pad[0]&8) != 0)
				{
					CData.m_nDir[0] = 2;
					m_nMoveDir = 2;
				}
				else if((pad[1]&0x20) != 0)
				{
					if(CData.m_bMapSoftKey)
					{
						if(CRam.getLastSlot()>=0)
						{
							if(save())
							{
								se = 1;							
								m_nPhase = ePhase_save;//セーブ
							}
						}
					}
					else
					{
						se = 1;
						mode = 4;//メニュー
					}
				}
				else if((pad[1]&0x40) != 0)
				{
					if(CData.m_bMapSoftKey)
					{
							se = 1;							
							mode = 4;//メニュー
					}
					else
					{
						if(save())
						{
							se = 1;
							m_nPhase = ePhase_save;//セーブ
						}
					}
				}
				else if((pad[1]&0x10) != 0)//飛龍から降りる
				{
					// Landing needs a walkable tile with no event under the mount.
					if(m_nMap[CData.m_nPosX[0]][CData.m_nPosY[0]] < 128 && m_nEvt[CData.m_nPosX[0]][CData.m_nPosY[0]] == 0)
					{
						m_fTime=0;
						m_nPhase=ePhase_flydown;
					}
				}
				if(m_nMoveDir > 0)
				{
					m_fTime=0;
					m_nPhase=ePhase_move;
				}
				break;
			}	
			//歩行ｱﾆﾒを止める
			if(m_nPhase != ePhase_move)
			{
					// Leaving the move phase rounds each odd walk frame up to the next even one (1
					// to 2, 3 to 0), so party members show a still pose.
					for(i=0;i<3;i++){CData.m_fPAniTime[i]=0;
					if(CData.m_nPAni[i]==1||CData.m_nPAni[i]==3)
						{CData.m_nPAni[i]++;CData.m_nPAni[i]&=3;}
					
						}	
					// This break is taken only when no step began; otherwise control falls into
					// ePhase_move in the same frame.
					break;
			}

			// Advances the step and moves the followers. On arrival it shifts the map buffers and
			// updates the positions.
			case ePhase_move:	//移動
				if(m_nScroll==0)	//移動開始
				{
					// Runs once per step, while the scroll is still 0.
					CData.m_nDir[2] = CData.m_nDir[1];
					CData.m_nDir[1] = m_nPreDir;
					m_nPreDir = m_nMoveDir;
				}
				// Step progress is the elapsed time over FLY_TIME, scaled to 0..CHIP pixels. The
				// time is clamped at FLY_TIME so progress cannot pass a full step.
				if(CData.m_nState == eST_fly)
				{
					m_fTime += fTime;
					if(m_fTime > FLY_TIME)m_fTime = FLY_TIME;
					t1 = CMath.fx_div(m_fTime,FLY_TIME);
					m_nScroll = CMath.fx_mul(t1,CHIP);
				}
				else
				{
					m_fTime += fTime;
					if(m_fTime > (m_bDash ? DASH_TIME : WALK_TIME))m_fTime = (m_bDash ? DASH_TIME : WALK_TIME);
					// With WALK_TIME 1024 and 512 units elapsed, the scroll is about half a tile,
					// 24 pixels; a dash reaches the same point after 384 units.
					t1 = CMath.fx_div(m_fTime,(m_bDash ? DASH_TIME : WALK_TIME));
					m_nScroll = CMath.fx_mul(t1,CHIP);
					for(i=0;i<3;i++){
						// Walk frames cycle 0 to 3, each party slot advancing every 512 units with
						// the overflow kept.
						CData.m_fPAniTime[i] += fTime;
						if(CData.m_fPAniTime[i] > 512)
						{
							CData.m_fPAniTime[i] -= 512;
							CData.m_nPAni[i]++;
							CData.m_nPAni[i]&=3;
						}
					}
				}
				//ｽｸﾛｰﾙｵﾌｾｯﾄを描画ｵﾌｾｯﾄに代入
				if(m_nMoveDir == 4)m_nScrX = m_nScroll-CHIP;
				else if(m_nMoveDir == 6)m_nScrX = -CHIP-m_nScroll;
				else if(m_nMoveDir == 8)m_nScrY = m_nScroll-CHIP;
				else if(m_nMoveDir == 2)m_nScrY = -CHIP-m_nScroll;
				//Half→Float戻りﾁｪｯｸ
				for(i=1;i<3;i++)
				{
					// A follower that is moving and faces away from the leader's direction slides
					// along its own facing by this frame's delta.
					if(m_bMove[i])
					{
						if(CData.m_nDir[i] == 4 && m_nMoveDir != 4)m_nPartyOffX[i] += m_nPreScroll-m_nScroll;
						else if(CData.m_nDir[i] == 6 && m_nMoveDir != 6)m_nPartyOffX[i] += m_nScroll-m_nPreScroll;
						else if(CData.m_nDir[i] == 8 && m_nMoveDir != 8)m_nPartyOffY[i] += m_nPreScroll-m_nScroll;
						else if(CData.m_nDir[i] == 2 && m_nMoveDir != 2)m_nPartyOffY[i] += m_nScroll-m_nPreScroll;
					}
					// The view scrolls opposite to the leader, so every follower not walking the
					// leader's way is pushed back by the same delta and stays put on the map. For
					// example, walking left with a delta of 6, a still follower's x offset grows
					// by 6.
					if(m_nMoveDir == 4)
					{
						if(CData.m_nDir[i] != 4 || !m_bMove[i])m_nPartyOffX[i] += m_nScroll-m_nPreScroll;
					}
					else if(m_nMoveDir == 6)
					{
						if(CData.m_nDir[i] != 6 || !m_bMove[i])m_nPartyOffX[i] += m_nPreScroll-m_nScroll;
					}
					else if(m_nMoveDir == 8)
					{
						if(CData.m_nDir[i] != 8 || !m_bMove[i])m_nPartyOffY[i] += m_nScroll-m_nPreScroll;
					}
					else if(m_nMoveDir == 2)
					{
						if(CData.m_nDir[i] != 2 || !m_bMove[i])m_nPartyOffY[i] += m_nPreScroll-m_nScroll;
					}
					//はみ出しﾁｪｯｸ
					if(m_nPartyOffX[i] > i*CHIP)m_nPartyOffX[i] = i*CHIP;
					else if(m_nPartyOffX[i] < i*-CHIP)m_nPartyOffX[i] = i*-CHIP;
					// Together with the x clamp above, follower i never drifts more than i tiles
					// from the leader; slot 2 stays within 96 pixels.
					if(m_nPartyOffY[i] > i*CHIP)m_nPartyOffY[i] = i*CHIP;
					else if(m_nPartyOffY[i] < i*-CHIP)m_nPartyOffY[i] = i*-CHIP;
				}
				// Stored for next frame's delta.
				m_nPreScroll=m_nScroll;
				// Step done: both buffers are copied, redrawn shifted one tile against the motion,
				// and the uncovered edge is filled from m_nMap.
				if(m_nScroll >= CHIP)	//移動完了
				{
					//半画面を転送
					m_gMap[2].drawColor(0,PorterDuff.Mode.CLEAR);
					m_gMap[3].drawColor(0,PorterDuff.Mode.CLEAR);
					m_gMap[2].drawBitmap(m_iMap[0], 0, 0,null);
					m_gMap[3].drawBitmap(m_iMap[1], 0, 0,null);
					//画面をｴﾘｱｽﾜｯﾌﾟ
					m_gMap[0].drawColor(0,PorterDuff.Mode.CLEAR);
					m_gMap[1].drawColor(0,PorterDuff.Mode.CLEAR);
					if(m_nMoveDir == 4)
					{
						m_gMap[0].drawBitmap(m_iMap[2],CHIP,0,null);
						m_gMap[1].drawBitmap(m_iMap[3],CHIP,0,null);
						// The leader's x has not changed yet, so the new left column is x-9; it
						// becomes column 0 once the leader moves to x-1.
						t1 = (CData.m_nPosX[0]-9)&63;
						for(i=0;i<13;i++)
						{
							t2=(CData.m_nPosY[0]-6+i)&63;
							//ここではﾏｯﾌﾟﾃﾞｰﾀから再度描く
							CUtil.drawRegion(m_gMap[0], CData.chip(), (m_nMap[t1][t2]%16)*CHIP, (m_nMap[t1][t2]/16)*CHIP, CHIP, CHIP, 0, 0, i*CHIP);
							CUtil.drawRegion(m_gMap[1], CData.chip(), ((m_nMap[t1][t2]+1)%16)*CHIP, ((m_nMap[t1][t2]+1)/16)*CHIP, CHIP, CHIP, 0, 0, i*CHIP);
						}
					}
					else if(m_nMoveDir == 6)
					{
						m_gMap[0].drawBitmap(m_iMap[2],-CHIP,0,null);
						m_gMap[1].drawBitmap(m_iMap[3],-CHIP,0,null);
						// Mirror case: column x+9 becomes column 16 after moving right.
						t1 = (CData.m_nPosX[0]+9)&63;
						for(i=0;i<13;i++)
						{
							t2=(CData.m_nPosY[0]-6+i)&63;
							//ここではﾏｯﾌﾟﾃﾞｰﾀから再度描く
							CUtil.drawRegion(m_gMap[0], CData.chip(), (m_nMap[t1][t2]%16)*CHIP, (m_nMap[t1][t2]/16)*CHIP, CHIP, CHIP, 0, 16*CHIP, i*CHIP);
							CUtil.drawRegion(m_gMap[1], CData.chip(), ((m_nMap[t1][t2]+1)%16)*CHIP, ((m_nMap[t1][t2]+1)/16)*CHIP, CHIP, CHIP, 0, 16*CHIP, i*CHIP);
						}
					}
					else if(m_nMoveDir == 8)
					{
						m_gMap[0].drawBitmap(m_iMap[2],0,CHIP,null);
						m_gMap[1].drawBitmap(m_iMap[3],0,CHIP,null);
						// Row y-7 becomes row 0 after moving up.
						t2=(CData.m_nPosY[0]-7)&63;
						for(i=0;i<17;i++)
						{
							t1 = (CData.m_nPosX[0]-8+i)&63;
							//ここではﾏｯﾌﾟﾃﾞｰﾀから再度描く
							CUtil.drawRegion(m_gMap[0], CData.chip(), (m_nMap[t1][t2]%16)*CHIP, (m_nMap[t1][t2]/16)*CHIP, CHIP, CHIP, 0, i*CHIP, 0);
							CUtil.drawRegion(m_gMap[1], CData.chip(), ((m_nMap[t1][t2]+1)%16)*CHIP, ((m_nMap[t1][t2]+1)/16)*CHIP, CHIP, CHIP, 0, i*CHIP, 0);
						}
					}
					else if(m_nMoveDir == 2)
					{
						m_gMap[0].drawBitmap(m_iMap[2],0,-CHIP,null);
						m_gMap[1].drawBitmap(m_iMap[3],0,-CHIP,null);
						// Row y+7 becomes row 12 after moving down.
						t2=(CData.m_nPosY[0]+7)&63;
						for(i=0;i<17;i++)
						{
							t1 = (CData.m_nPosX[0]-8+i)&63;
							//ここではﾏｯﾌﾟﾃﾞｰﾀから再度描く
							CUtil.drawRegion(m_gMap[0], CData.chip(), (m_nMap[t1][t2]%16)*CHIP, (m_nMap[t1][t2]/16)*CHIP, CHIP, CHIP, 0, i*CHIP, 12*CHIP);
							CUtil.drawRegion(m_gMap[1], CData.chip(), ((m_nMap[t1][t2]+1)%16)*CHIP, ((m_nMap[t1][t2]+1)/16)*CHIP, CHIP, CHIP, 0, i*CHIP, 12*CHIP);
						}
					}
					// The buffer is centred on the new tile again, so the offset returns to rest.
					m_nScrX = -CHIP;
					m_nScrY = -CHIP;
					// Followers take the places of the ones ahead before the leader's own position
					// changes.
					CData.m_nPosX[2] = CData.m_nPosX[1];
					CData.m_nPosX[1] = CData.m_nPosX[0];
					CData.m_nPosY[2] = CData.m_nPosY[1];
					CData.m_nPosY[1] = CData.m_nPosY[0];
					//移動する
					if(m_nMoveDir == 4)CData.m_nPosX[0]--;
					else if(m_nMoveDir == 6)CData.m_nPosX[0]++;
					else if(m_nMoveDir == 8)CData.m_nPosY[0]--;
					else if(m_nMoveDir == 2)CData.m_nPosY[0]++;
					// Positions wrap at both map edges.
					CData.m_nPosX[0] &= 63; CData.m_nPosY[0] &= 63;
					// The follow flags shift with the positions.
					m_bMove[2] = m_bMove[1];
					m_bMove[1] = m_bMove[0];
					// Saved so that init can restore m_nPreDir after a map change.
					CData.m_nPreDir = m_nMoveDir;
					m_nMoveDir = 0;
					m_nScroll = 0;
					m_nPreScroll = 0;
					m_nPhase=ePhase_stand;
					//ｴﾝｶｳﾝﾄﾁｪｯｸ
					if(CData.m_nEncount > 0)CData.m_nEncount--;
					// Each step counts CData.m_nEncount down. An encounter is rolled only when it
					// reaches 0, on an encounter map, while not flying and outside events.
					if(m_bEncount && CData.m_nEncount == 0)
					{
						if(CData.m_nState != eST_fly && m_nEvtNo == 0)
						{
							// Any member with an item of CItem type 29 in equipment slot 2
							// prevents the roll; type 30 doubles the divisor.
							t1 = 0; t2 = 1;
							for(i=0;i<3;i++)
							{
								if(CData.m_nParty[i] != 127)
								{
									if(CItem.type(CData.m_nEquip[CData.m_nParty[i]][2]) == 29)t1 = 1;
									if(CItem.type(CData.m_nEquip[CData.m_nParty[i]][2]) == 30)t2 = 2;
								}
							}
							// The chance is 1 in 18, or 1 in 36 with type 30.
							if(t1 == 0 && CMath.MT_rand()%(t2*18) == 0)	//1/18の確率で遭遇
							{
								// Area of the leader's block: at (20, 35) it is 35/16*4 + 20/16 =
								// 9.
								t1 = CData.m_nPosY[0]/16*4+CData.m_nPosX[0]/16;
								// Makes up to 1025 random picks among the area's 128 slots. The
								// first flagged slot becomes CData.m_nEPNo and starts effect 2
								// before battle; if no pick hits a flag, no battle starts.
								for(i=0;i<=1024;i++)
								{
									t2 = CMath.MT_rand()%128;
									if(m_nEParty[t1][t2] == 1)
									{
										m_fTime=0;
										m_nPhase = ePhase_effect;
										m_nPhaseNext = ePhase_to_battle;
										m_nEftNo = 2;
										CData.m_nEPNo = t2;
										CData.m_nEPEx = 0;
										break;
									}
								}
							}
						}
					}
					//自分の位置にあるｲﾍﾞﾝﾄ種別を取る
					t3 = m_nEvt[CData.m_nPosX[0]][CData.m_nPosY[0]];
					// Pass-over events (exec type 1) fire on the tile just entered, but not while
					// flying.
					if(CData.getSw(m_nEvtInfo[t3][PSW1]) == 0) t5 = m_nEvtInfo[t3][EXEC1];
					else if(CData.getSw(m_nEvtInfo[t3][PSW2]) == 0) t5 = m_nEvtInfo[t3][EXEC2];
					else t5=9;
					if(
							CData.m_nState != eST_fly//飛行中は不可
							&& m_nEvt[CData.m_nPosX[0]][CData.m_nPosY[0]] != 0
							&& t5 == 1//実行種類が通過
							&& CData.getSw(m_nEvtInfo[t3][SW]) == 0
					  )
					{
						setEvent(CData.m_nPosX[0],CData.m_nPosY[0]);
					}
					//過船に乗り込むかﾁｪｯｸ
					if(CData.m_nMap == CData.m_nShip && CData.m_nPosX[0] == CData.m_nShipX && CData.m_nPosY[0] == CData.m_nShipY && CData.m_nState == eST_walk) {
						CData.m_nDir[2] = CData.m_nDir[1]; CData.m_nDir[1] = m_nPreDir; m_nPreDir = m_nMoveDir;
						if(!m_bMove[1]) {m_bMove[1] = true;}
						m_fTime=0;
						m_nPhase = ePhase_shipin;
					}
				}
				break;
			
			// Boarding: over SHIP_IN_TIME the followers walk into the leader's tile in two
			// half-time legs of one tile each.
			case ePhase_shipin:	//過船乗り込みｱﾆﾒ.
				m_fTime += fTime;
				if(m_fTime >= SHIP_IN_TIME)m_fTime = SHIP_IN_TIME;
				// t1 is the progress of the current half in pixels, 0 to CHIP.
				if(m_fTime < SHIP_IN_TIME/2)
				{
					t1 = CMath.fx_div(m_fTime,SHIP_IN_TIME/2);
					t1 = CMath.fx2i(CMath.fx_mul(t1,CMath.i2fx(CHIP)));
				}
				else
				{
					t1 = CMath.fx_div(m_fTime-SHIP_IN_TIME/2,SHIP_IN_TIME/2);
					t1 = CMath.fx2i(CMath.fx_mul(t1,CMath.i2fx(CHIP)));
					//ｵﾌｾｯﾄ1/2でﾌﾟﾚｲﾔｰｵﾌｾｯﾄをｸﾘｱ
					if(m_nPreScroll > t1)
					{
						// On the first frame of the second half, t1 drops below last frame's
						// value. Followers then advance one place, slot 1 moves onto the leader,
						// and slot 2's offset is cut to whole tiles.
						m_bMove[2] = m_bMove[1];
						m_bMove[1] = m_bMove[0];
						m_nPartyOffX[1] = 0; m_nPartyOffY[1] = 0;
						// Integer division truncates toward zero, so an offset of -70 becomes -48.
						m_nPartyOffX[2] = m_nPartyOffX[2]/CHIP*CHIP; m_nPartyOffY[2] = m_nPartyOffY[2]/CHIP*CHIP;
						m_nPreScroll = 0;
						CData.m_nPosX[2] = CData.m_nPosX[1];
						CData.m_nPosX[1] = CData.m_nPosX[0];
						CData.m_nPosY[2] = CData.m_nPosY[1];
						CData.m_nPosY[1] = CData.m_nPosY[0];
						CData.m_nDir[2] = CData.m_nDir[1];
						CData.m_nDir[1] = CData.m_nDir[0];
					}
				}
				// Only followers that are still apart and following slide along their facing by
				// this frame's delta.
				for(i=1;i<3;i++)
				{
					if((m_nPartyOffX[i] != 0 || m_nPartyOffY[i] != 0) && m_bMove[i])
					{
						if(CData.m_nDir[i] == 4)m_nPartyOffX[i] += m_nPreScroll-t1;
						else if(CData.m_nDir[i] == 6)m_nPartyOffX[i] += t1-m_nPreScroll;
						else if(CData.m_nDir[i] == 8)m_nPartyOffY[i] += m_nPreScroll-t1;
						else if(CData.m_nDir[i] == 2)m_nPartyOffY[i] += t1-m_nPreScroll;
					}
				}
				m_nPreScroll=t1;
				if(m_fTime >= SHIP_IN_TIME)
				{
					// Ends with the whole party on the leader's tile facing the leader's way, the
					// ship music requested, and the state set to ship.
					CData.m_nPosX[2] = CData.m_nPosX[1] = CData.m_nPosX[0];
					CData.m_nPosY[2] = CData.m_nPosY[1] = CData.m_nPosY[0];
					CData.m_nDir[2] = CData.m_nDir[1] = CData.m_nDir[0]; m_nPreDir = CData.m_nDir[0];
					m_nPreScroll=0;
					bgm = CData.get(CData.D_BGMSHIP);
					CData.m_nState = eST_ship;
					m_fTime=0;
					m_nPhase=ePhase_stand;
				}
				break;
			// Leaving the ship takes no time. The ship stays on the current tile, the party
			// gathers there with only the leader following, and one step in the facing direction
			// starts in walk state on the next frame.
			case ePhase_shipout: //[過船飛び出しｱﾆﾒ.]
				CData.m_nShipX = CData.m_nPosX[2] = CData.m_nPosX[1] = CData.m_nPosX[0];
				CData.m_nShipY = CData.m_nPosY[2] = CData.m_nPosY[1] = CData.m_nPosY[0];
				m_nMoveDir = CData.m_nDir[0];
				m_nPartyOffX[0] = m_nPartyOffX[1] = m_nPartyOffX[2] = 0;
				m_nPartyOffY[0] = m_nPartyOffY[1] = m_nPartyOffY[2] = 0;
				m_bMove[0] = true;
				m_bMove[1] = false;
				m_bMove[2] = false;
				bgm = CData.get(CData.D_BGMMAP);//平常
				CData.m_nState = eST_walk;
				m_fTime=0;
				m_nPhase=ePhase_move;
				break;

			// Same two-leg gathering as ship boarding, with the half time written as 512
			// (FLY_IN_TIME/2). The rise follows.
			case ePhase_flyon: //[飛竜乗り込みｱﾆﾒ.]
				m_fTime += fTime;
				if(m_fTime >= FLY_IN_TIME) m_fTime = FLY_IN_TIME;
				if(m_fTime < 512)
				{
					t1 = CMath.fx_div(m_fTime,512);
					t1 = CMath.fx2i(CMath.fx_mul(t1,CMath.i2fx(CHIP)));
				}
				else
				{
					t1 = CMath.fx_div(m_fTime-512,512);
					t1 = CMath.fx2i(CMath.fx_mul(t1,CMath.i2fx(CHIP)));
					if(m_nPreScroll > t1)
					{
						m_bMove[2] = m_bMove[1];
						m_bMove[1] = m_bMove[0];
						m_nPartyOffX[1] = 0; m_nPartyOffY[1] = 0;
						m_nPartyOffX[2] = m_nPartyOffX[2]/CHIP*CHIP; m_nPartyOffY[2] = m_nPartyOffY[2]/CHIP*CHIP;
						m_nPreScroll = 0;
						CData.m_nPosX[2] = CData.m_nPosX[1];
						CData.m_nPosX[1] = CData.m_nPosX[0];
						CData.m_nPosY[2] = CData.m_nPosY[1];
						CData.m_nPosY[1] = CData.m_nPosY[0];
						CData.m_nDir[2] = CData.m_nDir[1];
						CData.m_nDir[1] = CData.m_nDir[0];
					}
				}
				for(i=1;i<3;i++)
				{
					if((m_nPartyOffX[i] != 0 || m_nPartyOffY[i] != 0) && m_bMove[i])
					{
						if(CData.m_nDir[i] == 4)m_nPartyOffX[i] += m_nPreScroll-t1;
						else if(CData.m_nDir[i] == 6)m_nPartyOffX[i] += t1-m_nPreScroll;
						else if(CData.m_nDir[i] == 8)m_nPartyOffY[i] += m_nPreScroll-t1;
						else if(CData.m_nDir[i] == 2)m_nPartyOffY[i] += t1-m_nPreScroll;
					}
				}
				m_nPreScroll = t1;
				if(m_fTime >= FLY_IN_TIME)
				{
					CData.m_nPosX[2] = CData.m_nPosX[1] = CData.m_nPosX[0];
					CData.m_nPosY[2] = CData.m_nPosY[1] = CData.m_nPosY[0];
					CData.m_nDir[2] = CData.m_nDir[1] = CData.m_nDir[0]; m_nPreDir = CData.m_nDir[0];
					m_nPreScroll = 0;
					bgm = CData.get(CData.D_BGMFLY);//飛行中
					CData.m_nState = eST_fly;
					m_fTime=0;
					m_nPhase=ePhase_flyup;
				}
				break;

			case ePhase_flyup:	//飛竜上昇ｱﾆﾒ.
				m_fTime += fTime;
				if(m_fTime > FLY_IN_TIME)m_fTime = FLY_IN_TIME;
				t1 = CMath.fx_div(m_fTime,FLY_IN_TIME);
				// Rider height goes from 0 to -96 pixels over FLY_IN_TIME, reaching about -48
				// halfway.
				CData.m_nFlyHigh = CMath.fx2i(CMath.fx_mul(t1,CMath.i2fx(-96)));
				if(m_fTime >= FLY_IN_TIME)
				{
					CData.m_nFlyHigh = -96;
					m_nPhase=ePhase_stand;
				}
				break;

			case ePhase_flydown:	//飛竜下降ｱﾆﾒ.
				m_fTime += fTime;
				if(m_fTime > FLY_IN_TIME)m_fTime = FLY_IN_TIME;
				t1 = CMath.fx_div(m_fTime,FLY_IN_TIME);
				// The descent mirrors the rise, from -96 back up to 0.
				CData.m_nFlyHigh = CMath.fx2i(CMath.fx_mul(t1,CMath.i2fx(96))) - 96;
				if(m_fTime >= FLY_IN_TIME)
				{
					// On landing the rider images are reloaded, the mount stays on this tile, and
					// the party gathers there in walk state.
					loadRider();
					bgm = CData.get(CData.D_BGMMAP);//平常
					CData.m_nState = eST_walk;
					CData.m_nFlyX = CData.m_nPosX[2] = CData.m_nPosX[1] = CData.m_nPosX[0];
					CData.m_nFlyY = CData.m_nPosY[2] = CData.m_nPosY[1] = CData.m_nPosY[0];
					m_nPartyOffX[0] = m_nPartyOffX[1] = m_nPartyOffX[2] = 0;
					m_nPartyOffY[0] = m_nPartyOffY[1] = m_nPartyOffY[2] = 0;
					m_bMove[0] = true;
					m_bMove[1] = false;
					m_bMove[2] = false;
					CData.m_nFlyHigh = 0;
					m_nPhase=ePhase_stand;
				}
				break;
			
			case ePhase_event: //ｲﾍﾞﾝﾄ実行
				// readEvent sets its requests through fields, so this frame's local requests are
				// copied in and the results copied back.
				m_nMode = mode;m_nBgm = bgm;m_nSe = se;
				readEvent(fTime);
				mode = m_nMode;bgm = m_nBgm;se = m_nSe;
				break;
			
			case ePhase_save:
				// Confirm hides the save message.
				if((pad[1] & 0x10) != 0)
				{
					se = 1;
					m_bSaveExp = false;
					m_nPhase = ePhase_stand;
				}
				break;
			
			case ePhase_key:
				// Confirm ends the page. The next glyph draws a fresh window without a name frame.
				if((pad[1] & 0x10) != 0)
				{
					m_bName = false;
					m_bWindow = false;
					m_nPhase = ePhase_event;
				}
				break;

			case ePhase_wait:
				// Counts down the wait loaded by script command 'X', then the script continues.
				m_fTime -= fTime;
				if(m_fTime<=0)
				{
					m_fTime = 0;
					m_nPhase = ePhase_event;
				}
				break;

			case ePhase_yesno:
				// Bits 1 or 8 toggle the cursor, and nothing else happens this frame.
				if((pad[1] & 1) != 0 || (pad[1] & 8) != 0)
				{
					se = 3;
					m_nCur ^= 1;
					break;
				}
				if((pad[1] & 0x10) != 0)
				{
					// The script is laid out as prompt `n, first-choice text, `n, second-choice
					// text. Cursor 1 resumes just past the next `n marker; cursor 0 continues in
					// place.
					if(m_nCur == 1)
					{
						m_nEvtOff = searchMsg(m_nEvtDat,"n",-1,m_nEvtOff);
						m_nEvtOff++;
					}
					se = 1;
					m_nPhase = ePhase_event;
				}
				break;
			
			case ePhase_numlock:
				// Bits 1 and 8 turn the current digit down or up, wrapping between 0 and 9. Bits 2
				// and 4 move the cursor, wrapping over the four digits through &3.
				if((pad[1] & 1) != 0)
				{
					se = 3;
					m_nNum[m_nCur]--;
					if(m_nNum[m_nCur] < 0)m_nNum[m_nCur] = 9;
					break;
				}
				else if((pad[1] & 8) != 0)
				{
					se = 3;
					m_nNum[m_nCur]++;
					if(m_nNum[m_nCur] > 9)m_nNum[m_nCur] = 0;
					break;
				}
				else if((pad[1] & 2) != 0)
				{
					se = 3;
					m_nCur--;m_nCur &= 3;
					break;
				}
				else if((pad[1] & 4) != 0)
				{
					se = 3;
					m_nCur++;m_nCur &= 3;
					break;
				}
				else if((pad[1] & 0x10) != 0)
				{
					// Digits 1, 2, 3, 4 give 1234.
					t1=m_nNum[0]*1000+m_nNum[1]*100+m_nNum[2]*10+m_nNum[3];
					// A wrong code resumes after the next `k marker and its one argument byte; a
					// correct one continues in place.
					if(CData.m_nNumLock[m_nNumLock]!=t1)
					{
						m_nEvtOff = searchMsg(m_nEvtDat,"k",-1,m_nEvtOff);
						m_nEvtOff++;
						m_nEvtOff++;
					}
					se = 1;
					m_nPhase = ePhase_event;
				}
				break;
			
			case ePhase_to_battle:
				// Leaving the map screen drops the script buffer, and init loads it again on
				// return.
				m_nEvtDat = null;
				mode = 7;//戦闘へ
				break;
			
			case ePhase_to_shop:
				m_nEvtDat = null;
				mode = 8;//何でも屋へ
				break;
			
			case ePhase_to_sqshop:
				m_nEvtDat = null;
				mode = 9;
				break;
		}	

		//移動ｲﾍﾞﾝﾄ
		if(m_nPhase > 0 && m_nPhase <= ePhase_move)
		{
			// Wandering events move only while the player stands or steps.
			updateMoveEvent(fTime);
		}
		

		//後面背景
		CUtil.m_pPaint.setColor(CConst.COLOR[0]);
		// Rear background. Type 0 stays at the origin; type 1 scrolls one pixel right every
		// BG2_TIME, wrapping at 1440.
		if(CData.m_nBG2 > 0)
		{
			CData.m_fBG2Time += fTime;
			switch(CData.m_nBG2Type)
			{
				case 0:
					CData.m_nBG2X=0;
					CData.m_nBG2Y=0;
					if(CData.m_fBG1Time > BG1_TIME)
					{
						CData.m_fBG1Time -= BG1_TIME;
					}
				break;

				case 1:
					if(CData.m_fBG2Time > BG2_TIME)
					{
						CData.m_fBG2Time -= BG2_TIME;
						CData.m_nBG2X++;
						if(CData.m_nBG2X >= 720*2)CData.m_nBG2X -= 720*2;
					}
				break;
			}
			t1=CData.m_nBG2X;
			t2=CData.m_nBG2Y;
			// The source is drawn in up to four pieces so the scroll wraps. With x offset 100 and
			// y offset 0, the first two pieces have zero height, source x 1340..1439 fills screen
			// x 0..99, and source x 0..619 fills x 100..719.
			CUtil.drawRegion(gra, CData.bg2(), 720*2-t1, 480*2-t2, t1>720?720:t1, t2>480?480:t2, 0, 0, 0);
			if(t1 < 720)CUtil.drawRegion(gra, CData.bg2(), 0, 480*2-t2, 720-t1, t2>480?480:t2, 0, t1, 0);
			if(t2 < 480)CUtil.drawRegion(gra, CData.bg2(), 720*2-t1, 0, t1>720?720:t1, 480-t2, 0, 0, t2);
			if(t1 < 720 && t2 < 480)CUtil.drawRegion(gra, CData.bg2(), 0, 0, 720-t1, 480-t2, 0, t1, t2);
		}
		// With map animation on, the two tile frames alternate every MAPANI_TIME. The map is drawn
		// 24 pixels higher than its offset.
		if(CData.m_bMapAni==true)
		{
			m_fMapAniTime += fTime;
			if(m_fMapAniTime > MAPANI_TIME)
			{
				m_fMapAniTime -= MAPANI_TIME;
				m_nMapAni^=1;
			}
			gra.drawBitmap(m_iMap[m_nMapAni],m_nScrX,m_nScrY-24,null);
		}
		else gra.drawBitmap(m_iMap[0],m_nScrX,m_nScrY-24,null);
		
		//ｲﾍﾞﾝﾄｷｬﾗを描く(ﾌﾟﾚｲﾔｰの下)
		for(y=-1;y<12;y++)
		{
			// Event sprites drawn under the party. Screen column x shows map column leader x - 7 +
			// x, so the leader is in column 7; the extra row and columns at the edges cover tiles
			// sliding in during a step.
			for(x=-1;x<16;x++)
			{
				t3=(CData.m_nPosX[0]-7+x)&63;
				t4=(CData.m_nPosY[0]-5+y)&63;
				// An event shows when its SQ is 127 or CData.m_nSQ at that index is 1. A
				// member-tied event shows only when its member is not in the party and the
				// member's CData.m_nMate is not 0.
				boolean bSq = false;
				if(m_nEvtInfo[m_nEvt[t3][t4]][SQ] == 127) bSq = true;
				else if(CData.m_nSQ[m_nEvtInfo[m_nEvt[t3][t4]][SQ]] == 1) bSq = true;
				boolean bPt = true;
				t1 = m_nEvtInfo[m_nEvt[t3][t4]][PARTY];
				if(t1 != 127)
				{
					for(i=0;i<3;i++)
					{
						if(CData.m_nParty[i] != 127)
						{
							if(t1 == CData.m_nParty[i])
							{
								bPt = false;
							}
							if(CData.m_nMate[t1] == 0)
							{
								bPt = false;
							}
						}
					}
				}
				if(CData.getSw(m_nEvtInfo[m_nEvt[t3][t4]][PSW1]) == 0) t5 = m_nEvtInfo[m_nEvt[t3][t4]][PIC1];
				else if(CData.getSw(m_nEvtInfo[m_nEvt[t3][t4]][PSW2]) == 0) t5 = m_nEvtInfo[m_nEvt[t3][t4]][PIC2];
				else t5 = 0;
				// This pass draws only pictures above 18.
				if(m_nEvt[t3][t4] != 0
						&& CData.getSw(m_nEvtInfo[m_nEvt[t3][t4]][SW]) == 0
						&& t5>18
						&& bSq
						&& bPt
				  )//発生条件を満たした
				{
					// During a step, sprites move with the map by m_nScroll against the step
					// direction.
					t1 = t2 = 0;
					if(m_nMoveDir == 4)t1 = m_nScroll;
					else if(m_nMoveDir == 6)t1 = -m_nScroll;
					else if(m_nMoveDir == 8)t2 = m_nScroll;
					else if(m_nMoveDir == 2)t2 = -m_nScroll;
					// Pictures above 73 use frame column (DIR/2-1)*4 + ANI of the second sheet,
					// and ANI steps every 512 units while the tile is on screen. For example, DIR
					// 6 with frame 1 gives column (2*4+1)*48 = 432, at row (picture-64)*48.
					if(t5 > 73)//2群の情報表示ｲﾍﾞﾝﾄ
					{
						m_nEvtInfo[m_nEvt[t3][t4]][ATIME] += fTime;
						if(m_nEvtInfo[m_nEvt[t3][t4]][ATIME] > 512)
						{
							m_nEvtInfo[m_nEvt[t3][t4]][ATIME] -= 512;
							m_nEvtInfo[m_nEvt[t3][t4]][ANI]++;
							m_nEvtInfo[m_nEvt[t3][t4]][ANI] &= 3;
						}
						t6 = ((m_nEvtInfo[m_nEvt[t3][t4]][DIR]/2-1)*4+m_nEvtInfo[m_nEvt[t3][t4]][ANI])*CHIP;
						CUtil.drawRegion(gra, CData.chr(1), t6, (t5-64)*CHIP, CHIP, CHIP, 0, x*CHIP + t1, t2-24 + (y*CHIP-12));
					}
					else if(t5 > 63)//1群の情報表示ｲﾍﾞﾝﾄ
					{
						// Pictures 64 to 73 use the same sheet and layout, with the frame held.
						t6 = ((m_nEvtInfo[m_nEvt[t3][t4]][DIR]/2-1)*4+m_nEvtInfo[m_nEvt[t3][t4]][ANI])*CHIP;
						CUtil.drawRegion(gra, CData.chr(1), t6, (t5-64)*CHIP, CHIP, CHIP, 0, x*CHIP + t1, t2-24 + (y*CHIP-12));
					}
					else if(t5 > 34)
					{
						// Pictures 35 to 63 are a single cell of the first sheet (eight cells per
						// row), drawn 12 pixels higher.
						CUtil.drawRegion(gra, CData.chr(0), t5%8*CHIP, t5/8*CHIP, CHIP, CHIP, 0, x*CHIP + t1, y*CHIP-12 + (t2-24));
					}
					else
					{
						// Pictures 19 to 34 are a single cell drawn at the tile's own height.
						CUtil.drawRegion(gra, CData.chr(0), t5%8*CHIP, t5/8*CHIP, CHIP, CHIP, 0, x*CHIP + t1, y*CHIP + (t2-24));
					}
				}
			}
		}

		//乗り物とﾊﾟｰﾃｨを描く
		if(CData.m_nState == eST_invisible || CData.m_nState == eST_walk)
		{
			//主人公と過船の位置をﾁｪｯｸ
			if(CData.m_nMap == CData.m_nShip)
			{
				// Signed tile distance to the ship across the wrap. Ship x 1 and leader x 62 give
				// ((1+7-62)&63) - 7 = 3, three tiles to the right and inside the -7..7 window.
				t3 = (CData.m_nShipX+(7-CData.m_nPosX[0])&63)-7;
				t4 = (CData.m_nShipY+(5-CData.m_nPosY[0])&63)-5;
				if(t3 > -8 && t3 < 8 && t4 > -6 && t4 < 6)
				{
					t1 = t2 = 0;
					if(m_nMoveDir == 4)t1 = m_nScroll;
					else if(m_nMoveDir == 6)t1 = -m_nScroll;
					else if(m_nMoveDir == 8)t2 = m_nScroll;
					else if(m_nMoveDir == 2)t2 = -m_nScroll;
					
					// The leader's tile on screen is column 7, at y CHIP*4+12.
					CUtil.drawRegion(gra, CData.chr(1), 48, 0, CHIP, CHIP, 0, t3*CHIP + (CHIP*7) + t1, t4*CHIP + (CHIP*4+12) + t2);
				}
			}
			//主人公と飛竜の位置をﾁｪｯｸ
			if(CData.m_nMap == CData.m_nFly)
			{
				t3 = (CData.m_nFlyX+(7-CData.m_nPosX[0])&63)-7;
				t4 = (CData.m_nFlyY+(5-CData.m_nPosY[0])&63)-5;
				if(t3 > -8 && t3 < 8 && t4 > -6 && t4 < 6)
				{
					t1 = t2 = 0;
					if(m_nMoveDir == 4)t1 = m_nScroll;
					else if(m_nMoveDir == 6)t1 = -m_nScroll;
					else if(m_nMoveDir == 8)t2 = m_nScroll;
					else if(m_nMoveDir == 2)t2 = -m_nScroll;
					
					CUtil.drawRegion(gra, CData.chr(0), CHIP*2, 0, CHIP, CHIP, 0, t3*CHIP + (CHIP*7) + t1, t4*CHIP + (CHIP*4+12) + t2);
				}
			}
			if(CData.m_nState == eST_walk)
			{
				// Slots are drawn from last to first so the leader ends up on top.
				for(i=2;i>=0;i--)
				{
					if(CData.m_nParty[i] != 127)
					{
						// Character number of the member: above 63 it is a directional four-frame
						// sprite from the second sheet, otherwise one cell of the first; 127 draws
						// nothing.
						n = CData.m_nChr[CData.m_nParty[i]];
						if(n != 127)
						{
							if(n > 63)
							{
								t2 = ((CData.m_nDir[i]/2-1)*4+CData.m_nPAni[i])*CHIP;
								t3 = (n-64)*CHIP;
								CUtil.drawRegion(gra, CData.chr(1), t2, t3, CHIP, CHIP, 0, m_nPartyOffX[i] + CHIP*7, m_nPartyOffY[i] + CHIP*4+12);
							}
							else
							{
								CUtil.drawRegion(gra, CData.chr(0), n%8*CHIP, n/8*CHIP, CHIP, CHIP, 0, m_nPartyOffX[i] + CHIP*7, m_nPartyOffY[i] + CHIP*4+12);
							}
						}
					}
				}
			}
		}
		else if(CData.m_nState == eST_ship)
		{
			//主人公と飛竜の位置をﾁｪｯｸ
			if(CData.m_nMap == CData.m_nFly)
			{
				t3 = (CData.m_nFlyX+(7-CData.m_nPosX[0])&63)-7;
				t4 = (CData.m_nFlyY+(5-CData.m_nPosY[0])&63)-5;
				if(t3 > -8 && t3 < 8 && t4 > -6 && t4 < 6)
				{
					t1 = t2 = 0;
					if(m_nMoveDir == 4)t1 = m_nScroll;
					else if(m_nMoveDir == 6)t1 = -m_nScroll;
					else if(m_nMoveDir == 8)t2 = m_nScroll;
					else if(m_nMoveDir == 2)t2 = -m_nScroll;
					gra.drawBitmap(CData.chr(IFLY), t3*CHIP + (CHIP*7) + t1, t4*CHIP + (CHIP*4+12) + t2, null);
				}
			}
			// On the ship only the leader is drawn, using the rider image for its facing and step.
			t1 = (CData.m_nDir[0]-2+IPLAYER0+m_nStep);
			gra.drawBitmap(CData.chr(t1), CHIP*7, CHIP*4+12, null);
		}
		else if(CData.m_nState == eST_fly)
		{
			//主人公と過船の位置をﾁｪｯｸ
			if(CData.m_nMap == CData.m_nShip)
			{
				t3 = (CData.m_nShipX+(7-CData.m_nPosX[0])&63)-7;
				t4 = (CData.m_nShipY+(5-CData.m_nPosY[0])&63)-5;
				if(t3 > -8 && t3 < 8 && t4 > -6 && t4 < 6)
				{
					t1 = t2 = 0;
					if(m_nMoveDir == 4)t1 = m_nScroll;
					else if(m_nMoveDir == 6)t1 = -m_nScroll;
					else if(m_nMoveDir == 8)t2 = m_nScroll;
					else if(m_nMoveDir == 2)t2 = -m_nScroll;
					CUtil.drawRegion(gra, CData.chr(ISHIP), 48, 0, CHIP, CHIP, 0, t3*CHIP + (CHIP*7) + t1, t4*CHIP + (CHIP*4+12) + t2);
				}
			}
			// The mount is drawn 12 pixels below the usual party spot, and the rider is raised by
			// m_nFlyHigh.
			gra.drawBitmap(CData.chr(IFLY), CHIP*7, CHIP*4+24, null);
			t1 = (CData.m_nDir[0]-2+IPLAYER0+m_nStep);
			gra.drawBitmap(CData.chr(t1), CHIP*7, CData.m_nFlyHigh+CHIP*4+12, null);
		}

		//ｲﾍﾞﾝﾄｷｬﾗを描く(ﾌﾟﾚｲﾔｰの上)
		for(y=-1;y<12;y++)
		{
			// Second pass for pictures 0 to 18, which go over the party. When both switches are
			// set, the picture is taken as 19 so nothing is drawn.
			for(x=-1;x<16;x++)
			{
				t3=(CData.m_nPosX[0]-7+x)&63;
				t4=(CData.m_nPosY[0]-5+y)&63;
				boolean bSq = false;
				if(m_nEvtInfo[m_nEvt[t3][t4]][SQ] == 127) bSq = true;
				else if(CData.m_nSQ[m_nEvtInfo[m_nEvt[t3][t4]][SQ]] == 1) bSq = true;
				boolean bPt = true;
				t1 = m_nEvtInfo[m_nEvt[t3][t4]][PARTY];
				if(t1 != 127)
				{
					for(i=0;i<3;i++)
					{
						if(CData.m_nParty[i] != 127)
						{
							if(t1 == CData.m_nParty[i])
							{
								bPt = false;
							}
							if(CData.m_nMate[t1] == 0)
							{
								bPt = false;
							}
						}
					}
				}
				if(CData.getSw(m_nEvtInfo[m_nEvt[t3][t4]][PSW1]) == 0) t5 = m_nEvtInfo[m_nEvt[t3][t4]][PIC1];
				else if(CData.getSw(m_nEvtInfo[m_nEvt[t3][t4]][PSW2]) == 0) t5 = m_nEvtInfo[m_nEvt[t3][t4]][PIC2];
				else t5 = 19;//false条件の事
				if(m_nEvt[t3][t4] != 0
						&& CData.getSw(m_nEvtInfo[m_nEvt[t3][t4]][SW]) == 0
						&& t5<19
						&& bSq
						&& bPt
				  )//発生条件を満たした
				{
					t1 = t2 = 0;
					if(m_nMoveDir == 4)t1 = m_nScroll;
					else if(m_nMoveDir == 6)t1 = -m_nScroll;
					else if(m_nMoveDir == 8)t2 = m_nScroll;
					else if(m_nMoveDir == 2)t2 = -m_nScroll;
					CUtil.drawRegion(gra, CData.chr(0), t5%8*CHIP, t5/8*CHIP, CHIP, CHIP, 0, x*CHIP + t1, y*CHIP + (t2-24));
				}
			}
		}
		
		// The frame is elapsed time over ANI_ONE_TIME, capped at 3; for example 2500 units give
		// frame 2. The animation hides once ANI_TIME is reached.
		if(m_bAni==true)
		{
			m_fAniTime += fTime;
			if(m_fAniTime>ANI_TIME)m_fAniTime = ANI_TIME;
			t6 = CMath.fx_div(m_fAniTime,ANI_ONE_TIME);
			t6 = CMath.fx2i(t6);
			if(t6>3)t6=3;
			CUtil.drawRegion(gra, CData.chr(1), t6*CHIP, (m_nAniChr-64)*CHIP, CHIP, CHIP, 0, m_nAniX, m_nAniY);
			if(m_fAniTime>=ANI_TIME)
			{
				m_bAni=false;
			}
		}

		//前面背景
		if(CData.m_nBG1 > 0)
		{
			// Front background. Type 0 stays at the origin; type 1 cycles four quadrants; type 2
			// scrolls diagonally one pixel per BG1_TIME with wrap.
			CData.m_fBG1Time += fTime;
			switch(CData.m_nBG1Type)
			{
				case 0:
					CData.m_nBG1X=0;
					CData.m_nBG1Y=0;
					if(CData.m_fBG1Time > BG1_TIME)
					{
						CData.m_fBG1Time -= BG1_TIME;
					}
				break;
	
				case 1:
					//4枚の画像を使ったパターン
					if(CData.m_fBG1Time > BG1_TIME)
					{
						CData.m_fBG1Time -= BG1_TIME;
						CData.m_nBG1Count++;
						CData.m_nBG1Count &= 3;
						// Count 0..3 maps to quadrant offsets; count 3 gives (360, 240).
						CData.m_nBG1X = (CData.m_nBG1Count&1)*720/2;
						CData.m_nBG1Y = CData.m_nBG1Count/2*480/2;
					}
					
				break;
				
				case 2:
					if(CData.m_fBG1Time > BG1_TIME)
					{
						CData.m_fBG1Time -= BG1_TIME;
						CData.m_nBG1X++;
						if(CData.m_nBG1X >= 720)CData.m_nBG1X -= 720;
						CData.m_nBG1Y++;
						if(CData.m_nBG1Y >= 480)CData.m_nBG1Y -= 480;
					}
				break;
			}
			t1=CData.m_nBG1X;
			t2=CData.m_nBG1Y;
			// Type 2 uses the same four-piece wrap as the rear layer, but on a 720 by 480 source.
			if(CData.m_nBG1Type == 2)
			{
				CUtil.drawRegion(gra, CData.bg1(), 720-t1, 480-t2, t1>720?720:t1, t2>480?480:t2, 0, 0, 0);
				if(t1 < 720)CUtil.drawRegion(gra, CData.bg1(), 0, 480-t2, 720-t1, t2>480?480:t2, 0, t1, 0);
				if(t2 < 480)CUtil.drawRegion(gra, CData.bg1(), 720-t1, 0, t1>720?720:t1, 480-t2, 0, 0, t2);
				if(t1 < 720 && t2 < 480)CUtil.drawRegion(gra, CData.bg1(), 0, 0, 720-t1, 480-t2, 0, t1, t2);
			}
			else
			{
				CUtil.drawRegion(gra, CData.bg1(), t1, t2, 720, 480, 3, 0, 0);
			}
		}

		if(m_nPhase == ePhase_to_battle)
		{
			// Before battle, the current screen is copied into CData.m_gBG.
			CData.m_gBG.drawBitmap(Rps05SurfaceView.m_iScr, 0, 0, null);
		}
		
		if(m_bEvtChr == true) gra.drawBitmap(m_iEvent, m_nEvtChrX, m_nEvtChrY, null);

		if(m_bMsg)gra.drawBitmap(m_iMsg, m_nSpMsgX, m_nSpMsgY, null);
		//顔絵をPUT
		if(m_bFace == true)gra.drawBitmap(CData.face(m_nFace), 0, 352, null);
		
		if(m_bSaveExp == true)gra.drawBitmap(m_iExplain, 0, 224, null);

		// Effects run over the finished frame and enter m_nPhaseNext when they end. Effect 0 fades
		// to black and 1 fades from black; 3 and 4 do the same with a (248, 248, 248) fill; 2
		// grows a circle; 5 shakes; 9 ends at once.
		if(m_nPhase == ePhase_effect)
		{
			switch(m_nEftNo)
			{
				case 0:
					m_fTime += fTime;
					if(m_fTime > 2048) {
						m_bEvtChr = false;
						m_fTime = 2048;
						m_nPhase = m_nPhaseNext;
					}
					// Alpha rises with the eased fraction of the 2048-unit duration, scaled by
					// 255.
					n = CMath.fx_ease(CMath.fx_div(m_fTime,2048));
					n = CMath.fx_mul(n,CMath.i2fx(255));
					n = CMath.fx2i(n + 2048);
					CUtil.m_pPaint.setARGB(n,0,0,0);
					gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
				break;
				case 1:
					m_fTime += fTime;
					if(m_fTime > 2048) {
						m_bEvtChr = false;
						m_fTime = 2048;
						m_nPhase = m_nPhaseNext;
					}
					n = CMath.fx_ease(CMath.fx_div(m_fTime,2048));
					n = CMath.fx_mul(n,CMath.i2fx(255));
					n = 255-CMath.fx2i(n + 2048);
					CUtil.m_pPaint.setARGB(n,0,0,0);
					gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
				break;
				case 2:
					// The sound is requested only on the first frame, while the timer is still 0.
					if(m_fTime==0)se=32;//ｴﾌｪｸﾄｻｳﾝﾄﾞ
					m_fTime += fTime;
					if(m_fTime > 2048) {
						m_fTime = 2048;
						m_nPhase = m_nPhaseNext;
					}
					CUtil.m_pPaint.setColor(CConst.COLOR[14]);
					n = CMath.fx_div(m_fTime,2048);
					n = CMath.fx_ease(n);
					// The radius grows from 0 to 720 around the screen centre.
					n = CMath.fx2i(CMath.fx_mul(n,CMath.i2fx(720)));
					gra.drawCircle(360,240,n, CUtil.m_pPaint);
				break;
				case 3:
					m_fTime += fTime;
					if(m_fTime > 2048) {
						m_bEvtChr = false;
						m_fTime = 2048;
						m_nPhase = m_nPhaseNext;
					}
					n = CMath.fx_ease(CMath.fx_div(m_fTime,2048));
					n = CMath.fx_mul(n,CMath.i2fx(255));
					n = CMath.fx2i(n + 2048);
					CUtil.m_pPaint.setARGB(n,248,248,248);
					gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
				break;
				case 4:
					m_fTime += fTime;
					if(m_fTime > 2048) {
						m_bEvtChr = false;
						m_fTime = 2048;
						m_nPhase = m_nPhaseNext;
					}
					n = CMath.fx_ease(CMath.fx_div(m_fTime,2048));
					n = CMath.fx_mul(n,CMath.i2fx(255));
					n = 255-CMath.fx2i(n + 2048);
					CUtil.m_pPaint.setARGB(n,248,248,248);
					gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
				break;
				case 5:
					// Shakes the screen horizontally by -3 to 4 pixels for 8192 units, then resets
					// the offset.
					CData.m_nScrOffX=(CMath.MT_rand()&7)-3;
					m_fTime += fTime;
					if(m_fTime>8192)
					{
						CData.m_nScrOffX=0;
						m_fTime = 0;
						m_nPhase = m_nPhaseNext;
					}
					break;
				case 9:
					m_nPhase = m_nPhaseNext;
					break;
			}	
		}
		else if(m_nPhase == ePhase_save)
		{
			// Overlays for the waiting phases: key prompts, the yes/no window with its highlighted
			// row, and the number lock.
			CUtil.updatePress(gra, 192+360, 228, fTime);
		}
		else if(m_nPhase == ePhase_key)
		{
			CUtil.updatePress(gra, CData.m_nSOX+448, 448, fTime);
		}
		else if(m_nPhase == ePhase_yesno)
		{
			CUtil.window(gra, CData.m_nSOX+368, 272, 7*16, 5*16, 6);
			CUtil.m_pPaint.setColor(CConst.COLOR[8]);
			// Highlight row: cursor 0 at y 282, cursor 1 at y 314.
			gra.drawRect(CData.m_nSOX+368, m_nCur*32+282, CData.m_nSOX+368+7*16, m_nCur*32+282+28, CUtil.m_pPaint);
			CUtil.mes(gra,CConst.MSG[5], CData.m_nSOX+400, 284, m_nCur==0?3:2, 24, 1);
			CUtil.mes(gra,CConst.MSG[6], CData.m_nSOX+400, 316, m_nCur==1?3:2, 24, 1);
			CUtil.updateCursor(gra, CData.m_nSOX+368,m_nCur*32+284, fTime);
		}
		else if(m_nPhase == ePhase_numlock)
		{
			// The frame and the up and down icons follow the digit cursor, 24 pixels per column.
			CUtil.window(gra, CData.m_nSOX+172, 188, 8*17, 13*8, 6);
			CUtil.window(gra, CData.m_nSOX+188+m_nCur*24, 188, 32, 13*8, 8);
			gra.drawBitmap(CData.icon(24), CData.m_nSOX+192+m_nCur*24, 196, null);
			gra.drawBitmap(CData.icon(25), CData.m_nSOX+192+m_nCur*24, 268, null);
			for(i=0; i<4; i++)
			{
				CUtil.num(gra, m_nNum[i], CData.m_nSOX+196+i*24, 228);
			}
		}
		else if(m_nPhase == ePhase_to_battle)
		{
			CUtil.m_pPaint.setColor(CConst.COLOR[14]);
			gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
		}
		// Saved for bgm() and se().
		m_nBgm = bgm;m_nSe = se;
		return mode;
	} 

	/**
	 * Moves events whose active exec type is 4 or above, one tile at a time. A moving event's
	 * pixel offset and tile are kept in CData per record; an idle event waits EWAIT_TIME, then
	 * picks a direction according to its type.
	 */
	private void updateMoveEvent(int fTime)
	{
			int x,y,t;
			boolean bSqchr;
			boolean bSq;
			boolean bPt;
			//---動き----------------------------------
			for(int i=0;i<256;i++)
			{
				if(CData.getSw(m_nEvtInfo[i][PSW1]) == 0) t = m_nEvtInfo[i][EXEC1];
				else if(CData.getSw(m_nEvtInfo[i][PSW2]) == 0) t = m_nEvtInfo[i][EXEC2];
				else t = 0;
				// Types 0 to 3 never move.
				if(t<4)continue;
				if(CData.m_nEMoveDir[i] > 0)
				{
					CData.m_fETime[i] += fTime;
					if(CData.m_fETime[i] > EMOVE_TIME)CData.m_fETime[i] = EMOVE_TIME;
					// The offset grows to CHIP over EMOVE_TIME. On arrival the event's tile
					// changes with wrap and the offset clears.
					t = CMath.fx_div(CData.m_fETime[i],EMOVE_TIME);
					t = CMath.fx2i(CMath.fx_mul(t,CMath.i2fx(CHIP)));
					if(CData.m_nEMoveDir[i] == 2) CData.m_nEOffY[i] = t;
					else if(CData.m_nEMoveDir[i] == 8) CData.m_nEOffY[i] = -t;
					else if(CData.m_nEMoveDir[i] == 4) CData.m_nEOffX[i] = -t;
					else if(CData.m_nEMoveDir[i] == 6) CData.m_nEOffX[i] = t;
					if(CData.m_fETime[i] >= EMOVE_TIME)//移動完了
					{
						if(CData.m_nEMoveDir[i] == 2) CData.m_nEY[i] = (CData.m_nEY[i]+1)&63;
						else if(CData.m_nEMoveDir[i] == 8) CData.m_nEY[i] = (CData.m_nEY[i]-1)&63;
						else if(CData.m_nEMoveDir[i] == 4) CData.m_nEX[i] = (CData.m_nEX[i]-1)&63;
						else if(CData.m_nEMoveDir[i] == 6) CData.m_nEX[i] = (CData.m_nEX[i]+1)&63;
						CData.m_nEMoveDir[i] = 0;
						CData.m_fETime[i] = 0;
						CData.m_nEOffX[i] = CData.m_nEOffY[i] = 0;
					}
				}
				else
				{
					// While idle, a new move is considered only after more than EWAIT_TIME.
					CData.m_fETime[i] += fTime;
					if(CData.m_fETime[i] <= EWAIT_TIME)continue;
					CData.m_fETime[i] = 0;
					if(CData.getSw(m_nEvtInfo[i][PSW1]) == 0) t = m_nEvtInfo[i][EXEC1];
					else if(CData.getSw(m_nEvtInfo[i][PSW2]) == 0) t = m_nEvtInfo[i][EXEC2];
					else t = 0;
					switch(t)
					{
						case 4://[ﾗﾝﾀﾞﾑ]
							// Type 4 draws a value from 0 to 4: 0 skips this turn, and 1 to 4 give
							// direction 2, 4, 6 or 8.
							t = CMath.MT_rand()%5;
							if(t != 0)CData.m_nEDir[i] = t*2; else continue;
						break;
			
						case 7://[主人公を追う]
							// Type 7 waits while any of the party's three facings is 8, and
							// otherwise keeps its last direction; other types also keep their last
							// direction.
							if(CData.m_nDir[0] == 8 || CData.m_nDir[1] == 8 || CData.m_nDir[2] == 8)continue;
						break;
					}					
				}

				x = y = -1;
				if(CData.m_nEDir[i] == 4)
				{
					x = (CData.m_nEX[i]-1)&63; y = CData.m_nEY[i];
				}
				else if(CData.m_nEDir[i] == 6)
				{
					x = (CData.m_nEX[i]+1)&63; y = CData.m_nEY[i];
				}
				else if(CData.m_nEDir[i] == 8)
				{
					x = CData.m_nEX[i]; y = (CData.m_nEY[i]-1)&63;
				}
				else if(CData.m_nEDir[i] == 2)
				{
					x = CData.m_nEX[i]; y = (CData.m_nEY[i]+1)&63;
				}
				if(x >= 0)
				{
					// Same pass rules as for the player, except the tile must be below 32, and an
					// event tied to a member who is in the party blocks.
					bSqchr = false;
					bSq = true;
					if(m_nEvt[x][y] == 0) bSq = true;
					else if(m_nEvtInfo[m_nEvt[x][y]][SQ] == 127) bSq = true;
					else if(CData.m_nSQ[m_nEvtInfo[m_nEvt[x][y]][SQ]] == 1) bSq = false;
					else bSqchr = true;
				
					bPt = true;
					for(int j=0;j<3;j++)
					{
						if(CData.m_nParty[j] != 127 && m_nEvt[x][y] != 0)
						{
							if(m_nEvtInfo[m_nEvt[x][y]][PARTY] == CData.m_nParty[j])bPt = false;
						}
					}
								
					if(CData.getSw(m_nEvtInfo[m_nEvt[x][y]][PSW1]) == 0) t = m_nEvtInfo[m_nEvt[x][y]][PIC1];
					else if(CData.getSw(m_nEvtInfo[m_nEvt[x][y]][PSW2]) == 0) t = m_nEvtInfo[m_nEvt[x][y]][PIC2];
					else t = 0;
					if(
							m_nMap[x][y] < 32
							&&(t < 23 || CData.getSw(m_nEvtInfo[m_nEvt[x][y]][SW]) == 1 || bSqchr)
							&& bSq
							&& bPt
					  )
					{
						CData.m_nEMoveDir[i] = CData.m_nEDir[i];
					}
				}
			
				// A player step already requested starts here if the phase has not switched yet.
				if(m_nMoveDir > 0 && m_nPhase != ePhase_move)
				{
					m_fTime=0;
					m_nPhase=ePhase_move;
				}
			}
	}

	/**
	 * Starts the event on tile (x, y). It resets the text pen and colour, points m_nEvtOff at the
	 * record's script, and switches to ePhase_event.
	 */
	private void setEvent(int x,int y)
	{
		if(m_bFace)
			m_nMsgX = 84;
		else
			m_nMsgX = 28;
		m_nMsgY = 8;
		m_nMsgColor = 3;
		m_bWindow = false;
		m_nEvtNo = m_nEvt[x][y];
		m_nEvtOff = m_nEvtInfo[m_nEvtNo][EOF];
		int t;
		if(CData.getSw(m_nEvtInfo[m_nEvtNo][PSW1]) == 0) t = m_nEvtInfo[m_nEvtNo][PIC1];
		else if(CData.getSw(m_nEvtInfo[m_nEvtNo][PSW2]) == 0) t = m_nEvtInfo[m_nEvtNo][PIC2];
		else t = 0;
		// A directional picture turns to face the player: facing 4 makes the event face 6, 6 makes
		// it face 4, 2 makes it face 8, and 8 makes it face 2.
		if(t > 63) {//情報
			if(CData.m_nDir[0] == 4)m_nEvtInfo[m_nEvtNo][DIR] = 6;
			else if(CData.m_nDir[0] == 6)m_nEvtInfo[m_nEvtNo][DIR] = 4;
			else if(CData.m_nDir[0] == 2)m_nEvtInfo[m_nEvtNo][DIR] = 8;
			else m_nEvtInfo[m_nEvtNo][DIR] = 2;
		} 
		m_fTime = 0;
		m_nPhase = ePhase_event;
	}

	// The dragon and the riders drawn on the ship and the dragon, one set of 8 per party slot
	private static void loadRider()
	{
		// The mount image is loaded first. Load failures are ignored and leave the earlier image
		// in place.
		try {
			CData.m_iChar[IFLY] = CUtil.createImage((IFLY)+".png", 0);
		} catch (Exception e) {
		}
		int i,j,t1;
		for(j=0;j<3;j++)
		{
			if(CData.m_nParty[j] != 127)
			{
				// Member m in party slot j uses images p(m*8+17) to p(m*8+24). For example, member
				// 2 in slot 1 loads p33..p40 into m_iChar 74..81.
				t1=CData.m_nParty[j]*8+17;
				for(i=0;i<8;i++)
				{
					try {
						CData.m_iChar[i+IPLAYER0+j*8] = CUtil.createImage("p"+(t1+i)+".png",0);
					} catch (Exception e) {
					}
				}
			}
			else
			{
				// Empty slots get "0.png" in all eight places.
				for(i=0;i<8;i++)
				{
					try {
						CData.m_iChar[i+IPLAYER0+j*8] = CUtil.createImage("0.png",0);
					} catch (Exception e) {
					}
				}
			}
		}
	}

	//ｲﾍﾞﾝﾄﾁｪｯｸ
	private boolean checkEvent(int x,int y)
	{
		// Examinable when: an event is present; its active exec type is 0 (9 when both switches
		// are set); its SW switch is off; its SQ is 127 or its CData.m_nSQ value is 1; and, for a
		// member-tied event, the member is neither in the party nor has a mate value of 0.
		boolean bSq = m_nEvtInfo[m_nEvt[x][y]][SQ]== 127 ||
							   CData.m_nSQ[m_nEvtInfo[m_nEvt[x][y]][SQ]] == 1;
		boolean bPt = true;
		int t = m_nEvtInfo[m_nEvt[x][y]][PARTY];
		if(m_nEvt[x][y] != 0 && t != 127)
		{
			for(int i=0;i<3;i++)
			{
				if(CData.m_nParty[i] != 127)
				{
					if(t == CData.m_nParty[i])
					{
						bPt = false;
					}
					if(CData.m_nMate[t] == 0)
					{
						bPt = false;
					}
				}
			}
		}
		if(CData.getSw(m_nEvtInfo[m_nEvt[x][y]][PSW1]) == 0) t = m_nEvtInfo[m_nEvt[x][y]][EXEC1];
		else if(CData.getSw(m_nEvtInfo[m_nEvt[x][y]][PSW2]) == 0) t = m_nEvtInfo[m_nEvt[x][y]][EXEC2];
		else t = 9;
		return (
			m_nEvt[x][y] != 0
			&& t == 0
			&& CData.getSw(m_nEvtInfo[m_nEvt[x][y]][SW]) == 0
			&& bSq
			&& bPt
		)?
			true:
			false;
	}

	//ｲﾍﾞﾝﾄ戻し
	private void setEventReturn()
	{
		if(m_bFace)
			m_nMsgX = 84;
		else
			m_nMsgX = 28;
		m_nMsgY = 8;
		m_nMsgColor = 3;
		m_bWindow = false;
		// Restores the script position saved before leaving the map screen.
		m_nEvtNo = CData.m_nEvtNo;
		m_nEvtOff = CData.m_nEvtOff;
		// When CData.m_bEPWin is false, it is set back to true and the script resumes after the
		// next `e marker instead.
		if(CData.m_bEPWin==false)
		{
			CData.m_bEPWin=true;
			m_nEvtOff = searchMsg(m_nEvtDat,"e",-1,m_nEvtOff);
			m_nEvtOff++;
		}
		// Clears the saved point so a later init does not resume again.
		CData.m_nEvtNo=0;
		CData.m_nEvtOff=0;
		m_fTime = 0;
		m_nPhase = ePhase_event;
	}

	//ｲﾍﾞﾝﾄ実行
	private void readEvent(int fTime)
	{
		// Interprets m_nEvtDat from m_nEvtOff. Text bytes draw glyphs into the message bitmap,
		// 0x60 introduces a command, 0x00 ends a page and 0x7F ends the event. A command that
		// returns leaves m_nEvtOff on the next byte; others leave it on their last byte, which the
		// step at the end of the loop passes.
		byte[] chr = new byte[2];
		byte[] chr1 = new byte[1];
		String str="";
		int i,j,y,x,t1,t2,n,m;
		while(true)
		{
				n=CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
				// 0x00 ends the page.
				if(n==0x00)break;
				// 0x5F starts a new line.
				if(n==0x5F)//改行
				{
					if(m_bFace)m_nMsgX = 84;
					else m_nMsgX = 28;
					m_nMsgY += MSGOFF_Y;
				}
				else if(n==0x7F)//終了
				{
					// 0x7F ends the event and hides the message and face.
					m_nEvtNo=0;
					m_bMsg=false;
					m_bFace=false;
					m_nPhase=ePhase_stand;
					return;
				}
				else if(n==0x2A)//アイコン
				{
					m_nEvtOff++;
					t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
					// The icon number is the next byte minus 48, so the character '3' shows icon
					// 3.
					t1-=48;
					try{m_gMsg.drawBitmap(CData.icon(t1), m_nMsgX, m_nMsgY,null);}
					catch(Exception e){}
					m_nMsgX+=MSGOFF_X;
				}
				else if(n==0x7E)//色変更
				{
					m_nEvtOff++;
					t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
					// The colour is given as a digit character in the same way.
					m_nMsgColor=t1-48;
				}
				else if(n==0x7C)//名前枠
				{
					m_nEvtOff++;
					t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
					// 0x7C sets the name frame for the next window; its argument byte is passed
					// over.
					m_bName=true;
				}
				else if(n==0x60)//ｺﾏﾝﾄﾞ
				{
					m_nEvtOff++;
					n=CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
					// 'z' ends the event like 0x7F.
					if(n==0x7A)//'z'
					{
						m_nEvtNo=0;
						m_bMsg=false;
						m_bFace=false;
						m_nPhase=ePhase_stand;
						return;
					}
					else if(n==0x41)//'A'
					{
						m_nEvtOff++;
						// 'A' and 'B' request a BGM or sound number.
						m_nBgm = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
					}
					else if(n==0x42)//'B'
					{
						m_nEvtOff++;
						m_nSe = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
					}
					else if(n==0x43)//'C'
					{
						m_nEvtOff++;
						n = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'C' with 0 hides the face; n shows face n-1 and moves the text start
						// right to 84.
						if(n==0){m_nMsgX = 28; m_bFace = false;}
						else
						{
							m_nFace=n-1;
							m_nMsgX = 84;
							m_bFace = true; 
						}
					}
					else if(n==0x63)//'c'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'c' sets CData.m_nMate of member t1 to t2. That value decides where
						// member-tied events show and block.
						CData.m_nMate[t1] = t2;
						System.out.println("mate["+t1+"]"+CData.m_nMate[t1]);
					}
					else if(n==0x44)//'D'
					{
						m_nEvtOff++;
						// 'D' plays effect n with the message hidden, then returns to the script.
						m_nEftNo = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						m_bMsg=false;
						m_bFace=false;

						m_fTime = 0;
						m_nPhase = ePhase_effect;
						m_nPhaseNext = ePhase_event;
						return;
					}
					else if(n==0x64)//'d'
					{
						m_nEvtOff++;
						// 'd' plays a four-frame animation of character n on the tile beside the
						// leader's draw spot (336, 204). A direction of 0 uses the leader's
						// facing, 1 is below, 2 left, 3 right, and any other value above. The
						// script does not wait for the animation.
						m_nAniChr = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;

						m_nAniX=336;m_nAniY=204;
						if(t1==0)//主人公の向き
						{
							if(CData.m_nDir[0]==4)m_nAniX-=CHIP;
							else if(CData.m_nDir[0]==6)m_nAniX+=CHIP;
							else if(CData.m_nDir[0]==8)m_nAniY-=CHIP;
							else m_nAniY+=CHIP;
						}	
						else if(t1==1)//下方向に見る
						{
							m_nAniY+=CHIP;
						}	
						else if(t1==2)//左方向に見る
						{
							m_nAniX-=CHIP;
						}	
						else if(t1==3)//右方向に見る
						{
							m_nAniX+=CHIP;
						}	
						else //上方向に見る
						{
							m_nAniY-=CHIP;
						}	
						m_fAniTime=0;
						m_bAni=true;
						return;
					}
					else if(n==0x45)//'E'
					{
						m_nEvtOff++;
						// 'E' starts a battle with enemy party n and CData.m_nEPEx value x, saving
						// the resume point in CData for init.
						CData.m_nEPNo = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						CData.m_nEPEx = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						CData.m_nEvtNo=m_nEvtNo;
						CData.m_nEvtOff=m_nEvtOff;
						m_fTime = 0;
						m_nEftNo=2;
						m_nPhase = ePhase_effect;
						m_nPhaseNext = ePhase_to_battle;
						return;
					}
					else if(n==0x65)//'e'
					{
						//目印のみ
					}
					else if(n==0x46)//'F'
					{
						// 'F' and 'f' load eight shop slots and open one of two shops. An empty
						// slot is marked 128 or 64 respectively and stored as 127.
						m_nEvtOff++;CData.m_nShop[0] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[1] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[2] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[3] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[4] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[5] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[6] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[7] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						for(i=0;i<8;i++) {
							if(CData.m_nShop[i] == 128) CData.m_nShop[i] = 127;
						}
						CData.m_nEvtNo=m_nEvtNo;
						CData.m_nEvtOff=m_nEvtOff;
						m_fTime = 0;
						m_nEftNo=9;
						m_nPhase = ePhase_effect;
						m_nPhaseNext = ePhase_to_shop;
						return;
					}
					else if(n==0x66)//'f'
					{
						m_nEvtOff++;CData.m_nShop[0] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[1] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[2] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[3] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[4] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[5] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[6] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;CData.m_nShop[7] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						for(i=0;i<8;i++) {
							if(CData.m_nShop[i] == 64) CData.m_nShop[i] = 127;
						}
						CData.m_nEvtNo=m_nEvtNo;
						CData.m_nEvtOff=m_nEvtOff;
						m_fTime = 0;
						m_nEftNo=9;
						m_nPhase = ePhase_effect;
						m_nPhaseNext = ePhase_to_sqshop;
						return;
					}
					else if(n==0x47)//'G'
					{
						//全回復
						m_nEvtOff++;
						m = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'G' adds each present member's maximum HP and MP.
						for(int p=0;p<3;p++)
						{
							if(CData.m_nParty[p] != 127)
							{
								CData.addHp(CData.m_nParty[p],CData.m_nMHp[CData.m_nParty[p]]);
								CData.addMp(CData.m_nParty[p],CData.m_nMMp[CData.m_nParty[p]]);
							}
						}
					}
					else if(n==0x67)//'g'
					{
						m_nEvtOff++;
						// 'g' stores CData.m_nPNChr, saves the resume point and asks for mode 11.
						CData.m_nPNChr = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						CData.m_nEvtNo=m_nEvtNo;
						CData.m_nEvtOff=m_nEvtOff;
						m_nMode = 11;
						return;
					}
					else if(n==0x48)//'H'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'H' and 'h' add or take gold given as two bytes, high byte first; 0x01
						// 0x2C is 300.
						CData.inGold((t1<<8) | t2);							
					}
					else if(n==0x68)//'h'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						CData.outGold((t1<<8) | t2);							
					}
					else if(n==0x49)//'I'
					{
						m_nEvtOff++;
						// 'I' jumps past the next `i marker for member t1 unless t1 is in the
						// party.
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						t2 = 0;
						for(j=0;j<3;j++)
						{
							if(CData.m_nParty[j] == t1)t2=1;
						}
						if(t2==0)
						{
							m = searchMsg(m_nEvtDat,"i",t1,m_nEvtOff);
							m_nEvtOff = m+1;
						}
					}
					else if(n==0x4A)//'J'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'J' and 'j' add or remove t2 of item t1.
						CData.inItem(t1,t2);
					}
					else if(n==0x6A)//'j'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						CData.outItem(t1,t2);
					}
					else if(n==0x4B)//'K'
					{
						m_nEvtOff++;
						// 'K' opens number lock n with all digits at 0.
						m_nNumLock = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						m_nCur = 0; for(i=0;i<4;i++)m_nNum[i] = 0;
						m_nSe = 3;
						m_nPhase = ePhase_numlock;
						return;
					}
					else if(n==0x4C)//'L'
					{
						//ﾏｯﾌﾟ移動
						m_nEvtOff++;
						// 'L' moves the party to map t1 at (x, y); the last byte's low half sets
						// the facing and its high half an effect.
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						CData.m_nPosX[0] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						CData.m_nPosX[2] = CData.m_nPosX[1] = CData.m_nPosX[0];
						m_nEvtOff++;
						CData.m_nPosY[0] = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						CData.m_nPosY[2] = CData.m_nPosY[1] = CData.m_nPosY[0];
						m_nEvtOff++;
						m_nPartyOffX[0] = m_nPartyOffX[1] = m_nPartyOffX[2] = 0;
						m_nPartyOffY[0] = m_nPartyOffY[1] = m_nPartyOffY[2] = 0;
						m_bMove[0] = true;
						m_bMove[1] = false;
						m_bMove[2] = false;
						i = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						// Low half 1..4 gives facing 2..8, and 0 keeps the facing. For example,
						// byte 0x23 faces 6 with effect 2.
						if((i&0x0F)!=0)CData.m_nDir[0] = (i&0x0F)*2;
						CData.m_nDir[2] = CData.m_nDir[1] = CData.m_nDir[0];
						CData.m_nPreDir = CData.m_nDir[0];
						m_nPreDir = CData.m_nDir[0];
						// A different map reloads everything through init; the same map only
						// redraws the buffers around the new spot.
						if(CData.m_nMap != t1)
						{
							CData.m_nMap = t1;
							init();
						}
						else
						{
							m_gMap[0].drawColor(0,PorterDuff.Mode.CLEAR);
							m_gMap[1].drawColor(0,PorterDuff.Mode.CLEAR);
							for(y=0;y<13;y++)
							{
								for(x=0;x<17;x++)
								{
									t1=(CData.m_nPosX[0]-8+x)&63;
									t2=(CData.m_nPosY[0]-6+y)&63;
									CUtil.drawRegion(m_gMap[0], CData.chip(), (m_nMap[t1][t2]%16)*CHIP, (m_nMap[t1][t2]/16)*CHIP, CHIP, CHIP, 0, x*CHIP, y*CHIP);
									CUtil.drawRegion(m_gMap[1], CData.chip(), ((m_nMap[t1][t2]+1)%16)*CHIP, ((m_nMap[t1][t2]+1)/16)*CHIP, CHIP, CHIP, 0, x*CHIP, y*CHIP);
								}
							}

						}
						//移動画面効果の追加
						if((i>>4)!=0x0F)
						{
							// An effect of 15 leaves the phase unchanged. 7 returns straight to
							// standing, and any other value plays that effect before standing.
							m_nEftNo = (i>>4);
							m_fTime = 0;
							if(m_nEftNo == 7)
								m_nPhase = ePhase_stand;
							else
							{
								m_nPhase = ePhase_effect;
								m_nPhaseNext = ePhase_stand;
							}
						}
						// The running event ends here. After a reload, m_nEvtDat holds the new
						// map's scripts.
						m_nEvtNo = 0;
						return;
					}
					else if(n==0x6C)//'l'
					{
						m_nEvtOff++;
						// 'l' saves the resume point, hides the message and asks for mode 12.
						CData.m_nEvtNo=m_nEvtNo;
						CData.m_nEvtOff=m_nEvtOff;
						m_bMsg=false;
						m_bFace=false;
						m_fTime = 0;
						m_nMode = 12;
						return;
					}
					else if(n==0x6D)//'m'
					{
						// 'm' calls CData.setDefault().
						CData.setDefault();
					}
					else if(n==0x4D)//'M'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'M' sets switch t1 to t2.
						CData.setSw(t1,t2);
					}
					else if(n==0x6E)//'n'
					{
						m_nEvtOff++;
						// 'n' opens the yes/no prompt with the cursor on the first choice.
						m_nCur=0;
						m_nSe = 3;
						m_nPhase = ePhase_yesno;
						return;
					}
					else if(n==0x6F)//'o'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'o' jumps past the next `o marker for switch t1 while that switch is 0.
						if(CData.getSw(t1)==0)
						{
							m = searchMsg(m_nEvtDat,"o",t1,m_nEvtOff);
							m_nEvtOff = m+1;
						}
					}
					else if(n==0x70)//'p'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'p' jumps past a `p t1 marker and the byte after it when fewer than t2
						// of item t1 are held.
						if(CData.m_nItem[t1]<t2)
						{
							m = searchMsg(m_nEvtDat,"p",t1,m_nEvtOff);
							m_nEvtOff = m+2;
						}
					}
					else if(n==0x71)//'q'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'q' compares a two-byte amount with the gold held. When gold is short,
						// it jumps past the `q marker whose first argument matches the amount's
						// high byte.
						t2 = (t1<<8) | t2;
						if(t2>CData.m_nGold)
						{
							m = searchMsg(m_nEvtDat,"q",t1,m_nEvtOff);
							m_nEvtOff = m+2;
						}
					}
					else if(n==0x52)//'R'
					{
						m_nEvtOff++;
						m_nEvtChr = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'R' shows image "e<n>.png" at (x*4, y*4), or hides it when n is 0.
						if(m_nEvtChr == 0)
						{
							m_bEvtChr=false;
							m_nEvtOff++;
							m_nEvtOff++;
							m_nEvtOff++;
							return;
						}
						m_nEvtOff++;
						m_nEvtChrX = CUtil.BtoI(m_nEvtDat[m_nEvtOff])<<2;
						m_nEvtOff++;
						m_nEvtChrY = CUtil.BtoI(m_nEvtDat[m_nEvtOff])<<2;
						m_bEvtChr=true;
						// 126 and 127 are replaced by the members in party slots 1 and 2
						// (member+32), or by 32 when the slot is empty.
						if(m_nEvtChr == 126)
						{
							if(CData.m_nParty[1] != 127)m_nEvtChr = CData.m_nParty[1]+32;
							else m_nEvtChr = 32;
						}
						else if(m_nEvtChr == 127)
						{
							if(CData.m_nParty[2] != 127)m_nEvtChr = CData.m_nParty[2]+32;
							else m_nEvtChr = 32;
						}
						// The image is loaded only when the number changes.
						if(m_nEvtChr != m_nPrvEvtChr)
						{
							try {
								m_iEvent = null;
								m_iEvent = CUtil.createImage("e"+m_nEvtChr+".png", 1);
							} catch (Exception e) {
							}
							m_nPrvEvtChr = m_nEvtChr;
						}
						m_nEvtOff++;
						return;
					}
					else if(n==0x72)//'r'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'r' and 't' raise CData.m_nSQ or m_nQuest entry t1 to t2, never lowering
						// it.
						if(CData.m_nSQ[t1]<t2)
						{
							CData.m_nSQ[t1] = t2;
						}
					}
					else if(n==0x53)//'S'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						t2 = 0;
						for(i=0;i<3;i++)
						{
							if(CData.m_nParty[i] != 127)
							{

								for(j=0;j<3;j++)
								{
									// 'S' looks for value t1 in three CData entries per present
									// member, at index member*32+14 to member*32+16.
									if(CData.get(j+14+CData.m_nParty[i]*32) == t1)
									{
										t2=1;
									}
								}
							}
						}
						// When none of those entries match, the script jumps past the next `s t1
						// marker.
						if(t2==0)
						{
							m = searchMsg(m_nEvtDat,"s",t1,m_nEvtOff);
							m_nEvtOff = m+1;
						}
					}
					else if(n==0x54)//'T'
					{
						// 'T' removes this event: it clears both pictures and, in each map row,
						// the first tile holding its number.
						m_nEvtInfo[m_nEvtNo][0]=0;
						m_nEvtInfo[m_nEvtNo][1]=0;
						for(y=0;y<64;y++)
						{
							for(x=0;x<64;x++)
							{
								if(m_nEvt[x][y] == m_nEvtNo)
								{
									m_nEvt[x][y] = 0;
									break;
								}
							}
						}
						m_nEvtOff++;
						return;

					}
					else if(n==0x74)//'t'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						if(CData.m_nQuest[t1]<t2)
						{
							CData.m_nQuest[t1] = t2;
						}
					}
					else if(n==0x55)//'U'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'U' sets all three facings: 0 gives 2, 1 gives 4, 2 gives 6, and 3 gives
						// 8.
						CData.m_nDir[0] = (t1<<1)+2;
						CData.m_nDir[2] = CData.m_nDir[1] = CData.m_nDir[0];
						m_nEvtOff++;
						return;
					}
					else if(n==0x75)//'u'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'u' puts skill t2 into member t1's first slot holding 127, unless the
						// skill is already among the eight; with no free slot nothing changes.
						i=1;
						for(j=0;j<8;j++)
						{
							if(CData.m_nSkill[t1][j] == t2)
							{
								i=0;break;//覚え済み
							}
						}
						if(i==1)
						{
							for(j=0;j<8;j++)
							{
								if(CData.m_nSkill[t1][j] == 127)
								{
									CData.m_nSkill[t1][j] = t2;break;//空いている処にセット
								}
							}
						}
					}
					else if(n==0x56)//'V'
					{
						m_nEvtOff++;
						// 'V' queues t forced steps in direction (d+1)*2 for the stand phase.
						CData.m_nMoveDir = ((CUtil.BtoI(m_nEvtDat[m_nEvtOff])+1)<<1);
						m_nEvtOff++;
						CData.m_nMoveStep = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						return;
					}
					else if(n==0x76)//'v'
					{
						// 'v' passes over one byte.
						m_nEvtOff++;
					}
					else if(n==0x57)//'W'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						t2 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'W' with t2 of 0 removes member t1 from its slot. Otherwise it adds t1
						// to the first empty slot, and does nothing when all three are taken.
						if(t2==0)
						{
							for(i=0;i<3;i++)
							{
								if(CData.m_nParty[i] == t1)
								{
									CData.m_nParty[i] = 127;
									break;
								}
							}
						}
						else
						{
							for(i=0;i<3;i++)
							{
								if(CData.m_nParty[i] == 127)
								{
									CData.m_nParty[i] = t1;
									break;
								}
							}
						}
					}
					else if(n==0x77)//'w'
					{
						m_nEvtOff++;
						// 'w' stores the name index, saves the resume point and asks for mode 10.
						CData.m_nName = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						m_nEvtOff++;
						CData.m_nEvtNo=m_nEvtNo;
						CData.m_nEvtOff=m_nEvtOff;
						m_nMode = 10;
						return;
					}
					else if(n==0x58)//'X'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'X' waits t*68 units in ePhase_wait.
						m_fTime = t1*68;
						m_nEvtOff++;
						m_nPhase = ePhase_wait;
						return;
					}
					else if(n==0x78)//'x'
					{
						m_nEvtOff++;
						// 'x' stops the music, removes UI commands 5 and 6, and asks for mode 1.
						m_nBgm = 0;
						CUi.removeCommand(5);
						CUi.removeCommand(6);
						m_nMode = 1;
						return;
					}
					else if(n==0x59)//'Y'
					{
						m_nEvtOff++;
						// 'Y' sets the movement state directly.
						CData.m_nState = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
					}
					else if(n==0x79)//'y'
					{
						m_nEvtOff++;
						// 'y' calls CData.resetTemp().
						CData.resetTemp();
					}
					else if(n==0x5A)//'Z'
					{
						m_nEvtOff++;
						t1 = CUtil.BtoI(m_nEvtDat[m_nEvtOff]);
						// 'Z' with 1 turns on free-placed messages at (x*2, y*2) with colour 1.
						// Any other value restores the framed window at (0, 352) and passes over
						// both position bytes.
						if(t1==1)
						{
							m_bSpMsg=true;
							m_nMsgColor = 1;
							m_nEvtOff++;
							m_nSpMsgX = CUtil.BtoI(m_nEvtDat[m_nEvtOff])<<1;
							m_nEvtOff++;
							m_nSpMsgY = CUtil.BtoI(m_nEvtDat[m_nEvtOff])<<1;
							m_nEvtOff++;
						}
						else
						{
							m_bSpMsg=false;
							m_nMsgColor = 3;
							m_nSpMsgX = 0;
							m_nSpMsgY = 88*4;
							m_nEvtOff++;
							m_nEvtOff++;
							m_nEvtOff++;
						}
						m_bWindow=false;
						return;
					}
				}	
				else if(CUtil.isKanji(n))	//2バイト文字
				{
					// Double-byte glyph. The first glyph of a page draws the window: a solid fill
					// in free-placed mode, otherwise a cleared frame plus an optional name frame.
					if(m_bWindow == false)
					{
						if(m_bSpMsg)
						{
							CUtil.m_pPaint.setColor(CConst.COLOR[0]);
							m_gMsg.drawRect(0, 0, 720, 128, CUtil.m_pPaint);
						}
						else
						{
							m_gMsg.drawColor(0,PorterDuff.Mode.CLEAR);
							CUtil.windowex(m_gMsg, 0, 0, 0);
							if(m_bName)
							{
								CUtil.windowex(m_gMsg, 0, 6, 1);
							}
						}
						m_bWindow = true;
					}
					m_bMsg=true;
					chr[0]=(byte)n;
					m_nEvtOff++;
					chr[1] = m_nEvtDat[m_nEvtOff];
					try
					{
						// The two bytes are decoded as GB2312.
						str = new String(chr, "GB2312");
						CUtil.mes(m_gMsg, str, m_nMsgX, m_nMsgY, m_nMsgColor, MSGOFF_X, 1);
					}
					catch(Exception e){}						

					m_nMsgX+=MSGOFF_X;
					// Each glyph adds the frame time, and readEvent yields once the total reaches
					// the speed limit. With 256 units per frame and a limit of 1024, four glyphs
					// appear per frame.
					m_fTime += fTime;
					if(m_fTime>=m_nMsgSpeed[CData.m_nMsgSpeed])
					{
						m_fTime -= m_nMsgSpeed[CData.m_nMsgSpeed];
						m_nEvtOff++;
						return;
					}
				}
				else //半角1バイト文字
				{
					if(m_bWindow == false)
					{
						if(m_bSpMsg)
						{
							CUtil.m_pPaint.setColor(CConst.COLOR[0]);
							m_gMsg.drawRect(0, 0, 720, 128, CUtil.m_pPaint);
						}
						else
						{
							m_gMsg.drawColor(0,PorterDuff.Mode.CLEAR);
							CUtil.windowex(m_gMsg, 0, 0, 0);
							if(m_bName)
							{
								CUtil.windowex(m_gMsg, 0, 6, 1);
							}
						}
						m_bWindow = true;
					}
					m_bMsg=true;
					// Codes 0xAA to 0xAF insert name n-0xAA from CData.m_szName and yield.
					if(n>=0xAA && n<=0xAF)//ﾌﾟﾚ名を取る
					{
						t1 = n-0xAA;
						str = CData.m_szName[t1];
						CUtil.mes(m_gMsg, str, m_nMsgX, m_nMsgY, m_nMsgColor, MSGOFF_X, 1);
						m_nMsgX=m_nMsgX+str.length()*(MSGOFF_X);
						m_nEvtOff++;
						return;
					}
					else if(n>=0xBB && n<=0xBD)//列ﾅﾝﾊﾞｰの1,2,3を現在の
					{
						// Codes 0xBB to 0xBD insert the name of the member in party slot 0 to 2,
						// or the leader's name when that slot is empty.
						t1 = n-0xBB;
						t2 = CData.m_nParty[t1];
						if(t2==127)t2=CData.m_nParty[0];
						str = CData.m_szName[t2];
						CUtil.mes(m_gMsg, str, m_nMsgX, m_nMsgY, m_nMsgColor, MSGOFF_X, 1);
						m_nMsgX=m_nMsgX+str.length()*MSGOFF_X;
					}
					else
					{
						chr1[0] = (byte)n;
						try{
							str = new String(chr1, "GB2312");
							CUtil.mes(m_gMsg, str, m_nMsgX, m_nMsgY, m_nMsgColor, MSGOFF_X, 1);
						}
						catch(Exception e){}

						// Single-byte glyphs advance half a full width, 12 pixels.
						m_nMsgX+=MSGOFF_X/2;
					}
				}
				// Passes the byte just handled: a text byte, or the last argument of a command
				// that does not return.
				m_nEvtOff++;
		}
		// Page end: the pen resets and the phase waits for confirm.
		if(m_bFace)
			m_nMsgX = 84;
		else
			m_nMsgX = 28;
		m_nMsgY = 8;
		m_nPhase=ePhase_key;
		// In free-placed mode the script continues on the next frame instead of waiting.
		if(m_bSpMsg) m_nPhase = ePhase_event;
		m_nEvtOff++;
	}

	//見つからない時は-1を返す
	private int searchMsg(byte[] msg,String str,int no,int pos)
	{
		// Scans from pos for a 0x60 followed by the first byte of str. When no is not -1, the byte
		// after that must also equal no. Returns the index of the matched letter, and callers add
		// offsets from there.
		byte[] chr;
		int p=0;
		try{
			chr = str.getBytes("GB2312");
			for(p=pos;p<16382;p++)
			{
				// The scan stops at index 16381, so msg[p+2] stays inside the 16384-byte buffer.
				if((msg[p]==0x60&&msg[p+1]==chr[0]&&(no>-1?CUtil.BtoI(msg[p+2])==no:true)))
				{
					break;
				}
			}
		}
		catch(Exception e){}
		// The match index plus one is the letter. Running off the end gives 16383, which is
		// returned as -1.
		p++;
		if(p>16382)p=-1;
		return p;
	}

	private void makeExplain(String _str,int align)
	{
		// Draws a 720-wide framed strip and writes _str into it. An align of 4 centres the text, 2
		// right-aligns it leaving 8 pixels, and any other value puts it at x 4.
		CUtil.window(m_gExplain, 0, 0, 720, 32, 8);
		if(_str != "")
		{
			int n=0;
			try {
				byte[] ct=_str.getBytes("GB2312");
				// The width assumes 12 pixels per GB2312 byte, so ten double-byte characters take
				// 240 pixels and centre at x 240.
				n = ct.length*24/2;
			} catch (Exception e) {
				System.out.println("[ERR]CMap.makeExplain:"+e);
			}
			if(align==2)n=720-n-8;
			else if(align==4)n=(720-n)>>1;
			else n=4;

			CUtil.mes(m_gExplain, _str, n, 4, 3, 24, 1);
		}
	}

	private boolean save()
	{
		// Encodes the game data, selects the last used slot and writes storage. The save message
		// appears only when both CRam steps succeed.
		boolean ret = false;
		CData.encode();
		int s = CRam.getLastSlot();
		if(CRam.saveSlot(s))
		{
			ret = CRam.save();
			if(ret){m_bSaveExp=true;}
		}
		return ret;
	}
	
	/**
	 * Sound requests of the last update; -1 means none.
	 */
	public int bgm(){return m_nBgm;}
	public int se(){return m_nSe;}
}
