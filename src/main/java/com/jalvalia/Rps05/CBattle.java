/*
 * Runs one turn-based battle as a per-frame state machine. init reads the encounter file named by
 * CData.m_nEPNo, fills party slots 0–2 from CData and enemy slots 3–5 from the file, and pre-draws
 * panels into offscreen bitmaps. update is then called every frame with elapsed time and pad bits,
 * and it advances m_nPhase through these steps: entry slide, command input per member, enemy
 * choices and speed ordering, one animated action per actor, applying results, turn check, and
 * result messages. update returns -1 until the exit phase, which writes HP and MP back to CData,
 * frees the bitmaps and returns the next mode. All fields are static, so instances share one
 * battle.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

import java.io.InputStream;

/**
 * Every field is static, so all CBattle objects share one battle, and init must run before update
 * draws anything.
 */
public class CBattle
{
	/**
	 * Values held in m_nPhase. Several transitions use m_nPhase++, so the numeric order is part of
	 * the control flow. For example, command_list_in (7) steps to command_list (8), and
	 * command_next (11) steps to action_init (12).
	 */
	private static final int  ePhase_init					= 0;
	private static final int  ePhase_in						= 1;
	private static final int  ePhase_state_init				= 2;
	private static final int  ePhase_state					= 3;
	private static final int  ePhase_command_init			= 4;
	private static final int  ePhase_command_in				= 5;
	private static final int  ePhase_command_select			= 6;
	private static final int  ePhase_command_list_in		= 7;
	private static final int  ePhase_command_list			= 8;
	private static final int  ePhase_command_select_player	= 9;
	private static final int  ePhase_command_select_enemy	= 10;
	private static final int  ePhase_command_next			= 11;
	private static final int  ePhase_action_init			= 12;
	private static final int  ePhase_action_fep				= 13;
	private static final int  ePhase_action					= 14;
	private static final int  ePhase_action_hit				= 15;
	private static final int  ePhase_action_damage			= 16;
	private static final int  ePhase_action_eep				= 17;
	private static final int  ePhase_outcome				= 18;
	private static final int  ePhase_fatal					= 19;
	private static final int  ePhase_turn_check				= 20;
	private static final int  ePhase_explain_in				= 21;
	private static final int  ePhase_escape					= 22;
	private static final int  ePhase_capture				= 23;
	private static final int  ePhase_win					= 24;
	private static final int  ePhase_lose					= 25;
	private static final int  ePhase_skillup				= 26;
	private static final int  ePhase_itemget				= 27;
	private static final int  ePhase_exit					= 28;
	/**
	 * Indices into img. Command icons are at 6..17, status icons from 18, the auto marker at 26,
	 * the transparent placeholder at 32 and the four effect frames at 33..36. img[IENEMY1] is the
	 * only enemy picture that gets drawn.
	 */
	private static final int  IENEMY1						= 3;
	private static final int  IICMD1						= 6;
	private static final int  ISTATE						= 18;
	private static final int  IAUTO							= 26;
	private static final int  IEFT1							= 33;
	private static final int  ITRANS						= 32;
	/**
	 * One animation unit of elapsed time. Entry, explain and return slides clamp their timers to
	 * it.
	 */
	private static final int  FX_TIME						= 1024;
	/**
	 * Bits in m_nState. Bit 0 marks a downed slot, and the mask 3 (dead or paralyzed) marks a slot
	 * that cannot act. Bits 512..4096 show an active stat boost. eState_fatal marks a slot knocked
	 * out during the current action until ePhase_fatal turns it into plain 1.
	 */
	private static final int  eState_dead					= 1;
	private static final int  eState_paralyz				= 2;
	private static final int  eState_inactive				= 3;
	private static final int  eState_forget					= 4;
	private static final int  eState_blind					= 8;
	private static final int  eState_poison					= 16;
	private static final int  eState_ratio					= 32;
	private static final int  eState_ap						= 512;
	private static final int  eState_dp						= 1024;
	private static final int  eState_sp						= 2048;
	private static final int  eState_lp						= 4096;
	private static final int  eState_fatal					= 8192;
	/**
	 * Bits in m_nTole, built from skills of types 36..39. In setAction, oat halves and xat doubles
	 * type 14 damage, and omg halves and xmg doubles type 15 damage.
	 */
	private static final int  eSkill_oat					= 1;
	private static final int  eSkill_omg					= 2;
	private static final int  eSkill_xat					= 4;
	private static final int  eSkill_xmg					= 8;
	/**
	 * Track that was playing before the battle. The exit phase hands it back as the bgm result.
	 */
	private static int  m_nBgmBack;
	private static int  m_nPhase;
	/**
	 * Per-phase timer, built up from each frame's fTime and reset to 0 at most phase changes.
	 */
	private static int  m_fTime;
	/**
	 * During command input, the party member (0..2) being commanded. During actions, the index
	 * into m_nTurn (0..5). In the result phases, the next member whose learned skill is announced.
	 */
	private static int  m_nCount;
	/**
	 * 0 while fighting, 1 after a successful escape, 2 after the party is wiped out.
	 */
	private static int  m_nResult;
	/**
	 * Phase entered once the ePhase_explain_in banner slide completes.
	 */
	private static int  m_nNextPhase;
	/**
	 * Menu or target cursor. It is set to -1 before setCursor so that the first step lands on
	 * index 0 or the next valid slot after it.
	 */
	private static int  m_nCur;
	private static int  m_nPrvCur;
	private static int  m_nInGold;
	/**
	 * First byte of the encounter file. Only formats 0–2 place the enemies, and format 1 changes
	 * how a knocked-out enemy is marked in the outcome phase.
	 */
	private static int  m_nFormat;
	/**
	 * Wobble timer shared by the party and enemy target cursors, wrapped at 4096.
	 */
	private static int  m_fPartyCurTime;
	private static int  m_nPage;
	/**
	 * Number of filled rows in m_nList. Skills give at most 8 rows and items at most 12.
	 */
	private static int  m_nListMax;
	private static int  m_nSe;
	private static int  m_nBgmNo;
	private static int  m_nBgm;
	private static int  m_nBg;
	/**
	 * Per-slot battle data. Indices 0..2 are party members and 3..5 are enemies.
	 */
	private static String[] m_szName = new String[6];
	private static int[]  m_nLv = new int[6];
	private static int[]  m_nMHp = new int[6];
	private static int[]  m_nHp = new int[6];
	private static int[]  m_nMMp = new int[6];
	private static int[]  m_nMp = new int[6];
	private static int[]  m_nAp = new int[6];
	private static int[]  m_nDp = new int[6];
	private static int[]  m_nSp = new int[6];
	private static int[]  m_nLp = new int[6];
	private static int[]  m_nWp = new int[6];
	private static int[]  m_nExp = new int[6];
	private static int[]  m_nGold = new int[6];
	private static int[]  m_nItem = new int[6];
	private static int[]  m_nState = new int[6];
	/**
	 * State bits the slot resists. Party members take them from the item in equip slot 2, and
	 * enemies take them from the file. The outcome phase never applies a resisted bit, and
	 * eState_ratio here blocks type 19 percentage damage.
	 */
	private static int[]  m_nDfState = new int[6];
	/**
	 * Boost amounts set by outcome types 9..12. setAction only checks whether they are positive
	 * (×1.5 attack, ×0.6 damage taken), while setTurn adds m_nPSp to speed.
	 */
	private static int[]  m_nPAp = new int[6];
	private static int[]  m_nPDp = new int[6];
	private static int[]  m_nPSp = new int[6];
	private static int[]  m_nPLp = new int[6];
	private static int[]  m_nPWp = new int[6];
	/**
	 * The current action's power, type, state bits and effect, copied from CSkill or CItem by
	 * setAction and read by the action and outcome phases.
	 */
	private static int  m_nActPow;
	private static int  m_nActType;
	private static int  m_nEft;
	private static int  m_nActState;
	private static int  m_nActEft;
	private static int  m_nActSe;
	/**
	 * Enemy skill flags, unpacked from 16 file bytes into 128 entries of 0 or 1. Only the first 64
	 * are scanned.
	 */
	private static int[][]  m_nBCmd = new int[6][128];
	/**
	 * Each enemy's special skill id. m_bBCmdSp latches after its first use so that random choices
	 * resume.
	 */
	private static int[]  m_nBCmdSp = new int[6];
	private static boolean[]  m_bBCmdSp = new boolean[6];
	private static int[]  m_nImg = new int[6];
	private static int[]  m_nPal = new int[6];
	/**
	 * Drop chance as a percentage. m_nItem holds the item dropped.
	 */
	private static int[]  m_nDrop = new int[6];
	private static int[]  m_nTole = new int[6];
	private static int[]  m_nX = new int[6];
	private static int[]  m_nY = new int[6];
	private static int[]  m_nH = new int[6];
	private static int[]  m_nW = new int[6];
	private static int[]  m_nOffX = new int[6];
	private static int[]  m_nOffY = new int[6];
	/**
	 * Effect picture numbers for the current action. Seven entries are filled, and only the first
	 * four are loaded as frames.
	 */
	private static int[]  m_nEftImg = new int[8];
	private static int[]  m_nEftSe = new int[4];
	private static int[]  m_nDamage = new int[6];
	/**
	 * m_nAction is 0 for a skill or command and 1 for an item. m_nSelect is the skill or item id:
	 * select 2 with action 0 halves incoming damage, and select 3 with action 0 tries to escape.
	 * m_nTarget is a slot 0..5, 7 for all party slots or 8 for all enemy slots.
	 */
	private static int[]  m_nAction = new int[6];
	private static int[]  m_nSelect = new int[6];
	private static int[]  m_nTarget = new int[6];
	/**
	 * Character ids of the three members. 127 marks an empty slot.
	 */
	private static int[]  m_nParty = new int[3];
	/**
	 * Slot indices sorted by descending speed by setTurn, walked by m_nCount during actions.
	 */
	private static int[]  m_nTurn = new int[6];
	/**
	 * Rows for the skill or item list: [0] is the id (127 when unused) and [1] is the MP cost or
	 * the count held.
	 */
	private static int[][]  m_nList = new int[12][2];
	/**
	 * Enabled flags for the five command icons, set by setCommand.
	 */
	private static boolean[]  m_bCommand = new boolean[6];
	private static boolean[]  m_bLvUp = new boolean[3];
	private static boolean  m_bAuto;
	private static boolean  m_bEscape;
	/**
	 * Skill id each member learned on levelling up. 0 means none.
	 */
	private static int[]  m_nSkill = new int[3];
	/**
	 * Offscreen canvases and their bitmaps, drawn once and blitted each frame: the background,
	 * explain banner, list window, six name or status panels, three experience panels and the
	 * level-up banner.
	 */
	private static Canvas m_gBg;
	private static Bitmap m_iBg;
	private static Canvas m_gExplain;
	private static Bitmap m_iExplain;
	private static Canvas m_gList;
	private static Bitmap m_iList;
	private static Canvas[]  m_gState = new Canvas[6];
	private static Bitmap[]  m_iState = new Bitmap[6];
	private static Canvas[]  m_gExp = new Canvas[4];
	private static Bitmap[]  m_iExp = new Bitmap[4];
	private static Bitmap[]  img = new Bitmap[48];
	/**
	 * Loads images, reads the encounter header and one 64-byte record per enemy, copies party
	 * stats from CData and draws every panel. Any exception from the file aborts the rest of the
	 * loading, but the counters at the end are still reset and the phase set to ePhase_init.
	 */
	public void init(){
      try{
        Bitmap tmpimg;
        System.out.println("EPT:"+CData.m_nEPNo);
        // Loads b6..b26.png into img[6..26]. A failed load leaves that entry null.
        for(int i = IICMD1; i <= 26; i++) {
          try{ img[i] = null; img[i] = CUtil.createImage("b"+(i)+".png",0); } catch(Exception e){}
        }
        // Transparent image, reused as the portrait for empty or dead slots.
        try{ img[ITRANS] = null; img[ITRANS] = CUtil.createImage("b"+(ITRANS)+".png",0); } catch(Exception e){}  
        // The banner spans the 720-wide screen. Party panels are 160×112, enemy name panels
        // 160×32, and experience panels 160×42.
        m_iExplain = Bitmap.createBitmap(720,42,Bitmap.Config.RGB_565);
        m_gExplain = new Canvas(m_iExplain);
        for(int i = 0; i < 3; i++) {
          m_iState[i] = Bitmap.createBitmap(160,112,Bitmap.Config.ARGB_4444);
          m_gState[i] = new Canvas(m_iState[i]);
          m_iState[i+3] = Bitmap.createBitmap(160,32,Bitmap.Config.ARGB_4444);
          m_gState[i+3] = new Canvas(m_iState[i+3]);
          m_iExp[i] = Bitmap.createBitmap(160,42,Bitmap.Config.ARGB_4444);
          m_gExp[i] = new Canvas(m_iExp[i]);
        }
        m_iList = Bitmap.createBitmap(272,384,Bitmap.Config.RGB_565);
        m_gList = new Canvas(m_iList);
        // The fourth experience panel holds the level-up banner drawn by makeLvup.
        m_iExp[3] = Bitmap.createBitmap(160,42,Bitmap.Config.RGB_565);
        m_gExp[3] = new Canvas(m_iExp[3]);
        m_iBg = Bitmap.createBitmap(720,480,Bitmap.Config.ARGB_8888);
        m_gBg = new Canvas(m_iBg);
        // Header bytes in order: format, escape flag, music number, background flag, background
        // picture number, and one ignored byte.
        InputStream st = CUtil.m_pAm.open(CData.m_nEPNo+".ept");
        m_nFormat = st.read();
        // A flag byte of 0 allows escaping, and setCommand disables the escape icon otherwise.
        if(st.read() == 0) { m_bEscape = true; }
        else{ m_bEscape = false; }
        m_nBgmNo = st.read();
        m_nBg = st.read();
        int nBg = st.read();
        st.read();
        // Background 0 copies the field picture and frames it with a window. Any other value loads
        // bb<n>.png, where n is the following header byte.
        if(m_nBg == 0){
          m_gBg.drawBitmap(CData.m_iBG,0,0,null);
          CUtil.window(m_gBg,0,0,720,480,14);
        }
        else{ 
          try{ tmpimg = CUtil.createImage("bb"+(nBg)+".png",0); m_gBg.drawBitmap(tmpimg,0,0,null); }
          catch(Exception e){ System.out.println("[ERR]CBattle.init[Bg1]:"+e); }
        }
        for(int i = 0; i < 6; i++) {
          m_nDamage[i] = 0;
          if(i >= 3) {
            // Enemy record: a 16-byte GB2312 name, level, HP and MP as big-endian 16-bit values,
            // five stat bytes, gold and experience as 16-bit values, item, picture, palette, 16
            // skill-flag bytes, special skill, drop chance, resistances and 12 padding bytes, 64
            // bytes in all.
            byte[] str = new byte[16];
            for(int j = 0; j < 16; j++) { str[j] = (byte)st.read(); }
            m_szName[i] = new String(str,"GB2312").trim();
            m_szName[i] = CUtil.replaceName(m_szName[i]);
            m_nLv[i] = st.read();
            // High byte first, so bytes 0x01 and 0x2C give 300.
            m_nHp[i] = st.read()<<8; m_nHp[i] |= st.read();
            m_nMp[i] = st.read()<<8; m_nMp[i] |= st.read();
            // Enemies start at full strength, so maximum HP and MP equal the values just read.
            m_nMHp[i] = m_nHp[i];
            m_nMMp[i] = m_nMp[i];
            m_nAp[i] = st.read();
            m_nDp[i] = st.read();
            m_nSp[i] = st.read();
            m_nLp[i] = st.read();
            m_nWp[i] = st.read();
            m_nGold[i] = st.read()<<8; m_nGold[i] |= st.read();
            m_nExp[i] = st.read()<<8; m_nExp[i] |= st.read();
            m_nItem[i] = st.read();
            m_nImg[i] = st.read();
            m_nPal[i] = st.read();
            for(int j = 0; j < 16; j++) {
              int tmp = st.read();
              // Unpacks bits lowest first. Byte j fills flags j*8..j*8+7, so 0x05 sets flags j*8
              // and j*8+2.
              for(int k = 0; k < 8; k++) { m_nBCmd[i][j*8+k] = (byte)(tmp%2); tmp /= 2; }
            }
            m_nBCmdSp[i] = st.read();
            m_bBCmdSp[i] = false;
            m_nDrop[i] = st.read();
            m_nDfState[i] = st.read();
            // Skips the 12 trailing bytes so the next read starts at the following 64-byte record.
            for(int j = 0; j < 1; j++) { st.read(); }
            for(int j = 0; j < 11; j++) { st.read(); }
            // A slot with maximum HP 0 is an empty enemy slot and starts as down.
            m_nState[i] = 1; if(m_nMHp[i] > 0) m_nState[i] = 0;
            // Enemies sit 160 px apart at x 120, 280 and 440. Formats outside 0–2 leave the
            // positions from the last battle in these static arrays.
            switch(m_nFormat) {
              case 0:
              case 1:
              case 2:
                if(i == 3){ m_nX[i] = 120; m_nY[i] = 0; }
                else if(i == 4){ m_nX[i] = 280; m_nY[i] = 0; }
                else if(i == 5){ m_nX[i] = 440; m_nY[i] = 0; }
                m_nW[i] = 480; m_nH[i] = 480;
                break;
            }
            // img[IENEMY1] is reloaded for each living enemy, so it ends up holding the picture of
            // the last living slot.
            if(m_nHp[i] > 0) {
              img[i] = null; 
              img[3] = CUtil.createImage("e"+(m_nImg[i])+".png",1);
            }
            else {
              try{ img[i] = null; img[i] = img[ITRANS]; } catch(Exception e){}
            }
            m_nTole[i] = 0;
            // Scans the 64 skill flags for types 36..39 and collects them as tolerance bits.
            for(int j = 0; j < 64; j++) {
              if(m_nBCmd[i][j] == 1) {
                if(CSkill.type(j) == 36) m_nTole[i] |= eSkill_oat;
                if(CSkill.type(j) == 37) m_nTole[i] |= eSkill_omg;
                if(CSkill.type(j) == 38) m_nTole[i] |= eSkill_xat;
                if(CSkill.type(j) == 39) m_nTole[i] |= eSkill_xmg;
              }
            }
          }
          else {
            m_bLvUp[i] = false;
            m_nParty[i] = CData.m_nParty[i];
            // 127 marks an empty party slot, which gets HP 0 and the down state below.
            if(m_nParty[i] != 127) {
              // Resistances come from the item in equip slot 2.
              m_nDfState[i] = CItem.state(CData.m_nEquip[m_nParty[i]][2]);
              m_nImg[i] = 0;
              m_nLv[i] = CData.m_nLv[m_nParty[i]];
              m_nHp[i] = CData.m_nHp[m_nParty[i]];
              m_nMp[i] = CData.m_nMp[m_nParty[i]];
              m_nAp[i] = CData.m_nAp[m_nParty[i]];
              m_nDp[i] = CData.m_nDp[m_nParty[i]];
              m_nSp[i] = CData.m_nSp[m_nParty[i]];
              // The same stat fills both m_nWp (magic defence in type 15 damage) and m_nLp (magic
              // power).
              m_nWp[i] = m_nLp[i] = CData.m_nLp[m_nParty[i]];
              m_nMHp[i] = CData.m_nMHp[m_nParty[i]];
              m_nMMp[i] = CData.m_nMMp[m_nParty[i]];
              m_nGold[i] = 0;
              m_nExp[i] = 0;
              m_szName[i] = CData.m_szName[m_nParty[i]];
              // Panels are centred by party size. A single member is at SOX+160. Two members are
              // shifted 80, giving SOX+80 and SOX+240. Three members are at SOX, SOX+160 and
              // SOX+320.
              if(i == 0 && CData.m_nParty[1] == 127 && CData.m_nParty[2] == 127){ m_nX[i] = CData.m_nSOX+160; m_nY[i] = 352; }
              else if(CData.m_nParty[1] != 127 && CData.m_nParty[2] == 127){ m_nX[i] = CData.m_nSOX+i*160+80; m_nY[i] = 352; }
              else { m_nX[i] = CData.m_nSOX+i*160; m_nY[i] = 352; }
              m_nW[i] = 160;  m_nH[i] = 112;
              m_nState[i] = 0;
              try{ img[i] = null; img[i] = CUtil.createImage("f"+(m_nParty[i])+".png",0); } catch(Exception e){}
              m_nOffX[i] = 0; m_nOffY[i] = 0;
              m_nTole[i] = 0;
              // Collects tolerance bits from the member's eight learned skill slots, where 127 is
              // empty.
              for(int j = 0; j < 8; j++) {
                if(CData.m_nSkill[m_nParty[i]][j] != 127) {
                  if(CSkill.type(CData.m_nSkill[m_nParty[i]][j]) == 36) m_nTole[i] |= eSkill_oat;
                  if(CSkill.type(CData.m_nSkill[m_nParty[i]][j]) == 37) m_nTole[i] |= eSkill_omg;
                  if(CSkill.type(CData.m_nSkill[m_nParty[i]][j]) == 38) m_nTole[i] |= eSkill_xat;
                  if(CSkill.type(CData.m_nSkill[m_nParty[i]][j]) == 39) m_nTole[i] |= eSkill_xmg;
                }
              }
            }
            else{ m_nHp[i] = 0; m_nState[i] = 1;
              try{ img[i] = img[ITRANS]; } catch(Exception e){}
            }
          }
          // Clears boosts and shake offsets for every slot. makeState then draws the panel using
          // the portrait loaded above.
          m_nPAp[i] = 0;
          m_nPDp[i] = 0;
          m_nPSp[i] = 0;
          m_nPLp[i] = 0;
          m_nPWp[i] = 0;
          m_nOffX[i] = 0;
          m_nOffY[i] = 0;
          makeState(i);
        }
        st.close();
      }
      catch(Exception e){ System.out.println("[ERR]CBattle.init[all]:"+e); }
      // The level-up banner is drawn once here and reused whenever a member levels.
      makeLvup();
      // m_nBgm reports the battle track only until the first update, which resets it to -1 each
      // frame.
      m_nBgmBack = CSound.getBgm(); m_nBgm = m_nBgmNo;
      m_bAuto = false;
      for(int i = 0; i < 6; i++) {
        m_nTurn[i] = 0;
      }
      m_nCount = 0;
      m_nResult = 0;
      m_fTime = 0;
      m_nPhase = ePhase_init;
    }
	/**
	 * Advances one frame and returns the next game mode, or -1 to stay in battle. fTime is the
	 * elapsed time in the same units as FX_TIME. In pad[1], bit 0x10 confirms, 0x20 goes back,
	 * 0x40 turns auto on, bits 2 and 4 move horizontal cursors, and bits 1 and 8 move the list
	 * cursor.
	 */
	public int update(int fTime, int[] pad, Canvas gra)
	{
		// -1 means no change for the mode, music or sound effect, and it is the value reported
		// unless a case sets one.
		int mode = -1; int bgm = -1; int se = -1;
		// With ||, this test passes in every phase, so the scene is drawn at the start of every
		// frame and each case draws on top of it.
		if(m_nPhase != ePhase_in || m_nPhase != ePhase_fatal) render(gra);
		// While actions play out, bit 0x40 toggles auto mode instead of starting it.
		if(m_nPhase >= ePhase_action_init && m_nPhase <= ePhase_turn_check) {
			if((pad[1]&0x40) != 0) { m_bAuto ^= true; }
		}
		switch(m_nPhase) {
			// Falls through, so the entry slide starts on the same frame.
			case ePhase_init:
      				m_fTime = 0;
      				m_nPhase++;
			case ePhase_in:
				// Party panels rise from 112 px below to 0 while enemies drop from -480 to 0. At
				// the clamped end the rate is 1 and both offsets reach 0.
				m_fTime += fTime;
				if(m_fTime > FX_TIME) { m_fTime = FX_TIME; }
				int rate = CMath.fx_div(m_fTime,FX_TIME);
				rate = CMath.fx_ease(rate);
				for(int i = 0; i < 6; i++) {
					if(m_nState[i] == 0) {
						if(i < 3) m_nOffY[i] = 112-CMath.fx2i((CMath.fx_mul(rate,CMath.i2fx(112))+2048));
						else m_nOffY[i] = CMath.fx2i((CMath.fx_mul(rate,CMath.i2fx(480))+2048))-480;
					}
				}
				render(gra);
				if(m_fTime >= FX_TIME) {
					m_fTime = 0;
					// The first turn goes straight to commands, skipping the poison step.
					m_nPhase = ePhase_command_init;
				}
				break;
			// Start of a new round. Each poisoned member loses a tenth of maximum HP, so 95 gives
			// 9, and the popup numbers are started.
			case ePhase_state_init: 
				int f = 0;
				for(int i = 0; i < 3; i++) {
					m_nDamage[i] = 0;
					if((m_nState[i]&eState_poison) != 0) {
						m_nDamage[i] = m_nMHp[i]/10;
						CUtil.initPopNum(i,m_nDamage[i]);
						f = 1;
					}
				}
				if(f == 0){ m_nPhase = ePhase_command_init; }
				else{ m_nPhase = ePhase_state; }
				break;
			case ePhase_state:
				m_fTime += fTime;
				if(m_fTime < 2048) {
					rate = CMath.fx_div(m_fTime,2048);
					rate = CMath.fx_ease(rate);
				}
				for(int i = 0; i < 3; i++) {
					if(m_nDamage[i] != 0) {
						CUtil.updatePopNum(gra,i,m_nX[i]+80,m_nY[i]+96,fTime);
					}
				}
				// After 4096 the poison damage is applied. m_nPhase++ leads on to
				// ePhase_command_init.
				if(m_fTime >= 4096) {
					for(int i = 0; i < 3; i++){
						if(m_nDamage[i] != 0){
							m_nHp[i] -= m_nDamage[i];
							if(m_nHp[i] <= 0){ m_nHp[i] = 0; m_nState[i] = 1; }
							makeState(i);
						}
					}
					m_fTime = 0;
					m_nPhase++;
				}
				// Empty slots are also in state 1, so a wipe counts them as fallen. A poison wipe
				// switches to the loss banner.
				if((m_nState[0]&3) != 0 && (m_nState[1]&3) != 0 && (m_nState[2]&3) != 0) {
					makeExplain(CConst.MSG_BATTLE[9],1);
					m_nResult = 2;
					m_nNextPhase = ePhase_lose;
					m_nPhase = ePhase_explain_in;
				}
				break;
			// Members who cannot act get skill 0 and are skipped. Others get their icon flags and
			// the first command message.
			case ePhase_command_init:
				m_nTarget[m_nCount] = 0;
				if((m_nState[m_nCount]&3) != 0) {
					m_nAction[m_nCount] = 0;
					m_nSelect[m_nCount] = 0;
					m_nPhase = ePhase_command_next;
				}
				else {
					setCommand(m_nParty[m_nCount]);
					makeExplain(CConst.MSG_BATTLE[0],4);
					m_nPhase++;
				}
				// With auto on, setAuto replaces every member's command and jumps straight to
				// ePhase_command_next.
				if(m_bAuto) setAuto();
				break;
			// Icons fan out from x 336 as t1 goes from 0 to 128 and t2 from 0 to 64, while the
			// commanded member's panel rises 16 px.
			case ePhase_command_in:
				m_fTime += fTime;
				if(m_fTime > 512) m_fTime = 512;
				rate = CMath.fx_div(m_fTime,512);
				rate = CMath.fx_ease(rate);
				f = CMath.fx_mul(rate,CMath.i2fx(720)); f = CMath.fx2i(f+2048);
				gra.drawBitmap(m_iExplain,720-f,32,null);
				f = CMath.fx_mul(rate,CMath.i2fx(16)); f = CMath.fx2i(f+2048);
				m_nOffY[m_nCount] = -f;
				int t1 = CMath.fx_mul(rate,CMath.i2fx(128)); t1 = CMath.fx2i((t1+2048));
				int t2 = CMath.fx_mul(rate,CMath.i2fx(64)); t2 = CMath.fx2i((t2+2048));
				gra.drawBitmap(img[m_bCommand[4]?IICMD1+5:IICMD1+11],336+t1,272,null);
				gra.drawBitmap(img[m_bCommand[3]?IICMD1+3:IICMD1+9],336+t2,272,null);
				gra.drawBitmap(img[m_bCommand[2]?IICMD1+2:IICMD1+8],336   ,272,null);
				gra.drawBitmap(img[m_bCommand[1]?IICMD1+1:IICMD1+7],336-t2,272,null);
				gra.drawBitmap(img[m_bCommand[0]?IICMD1+0:IICMD1+6],336-t1,272,null);
				if(m_fTime >= 512) {
					// When the fan-out ends the cursor starts on the first icon.
					m_nCur = 0;
					makeExplain(CConst.MSG_BATTLE[m_nCur],4);
					m_fTime = 0;
					m_nPhase++;
				}
				break;
			case ePhase_command_select:
				gra.drawBitmap(m_iExplain,0,32,null);
				// Five icons, 64 px apart from x 208. Disabled ones use the picture six slots
				// later.
				for(int i = 0; i < 5; i++) {
					gra.drawBitmap(img[m_bCommand[i]?IICMD1+i:IICMD1+6+i],120+88+i*64,272,null);
				}
				CUtil.updateCursor(gra,120+72+m_nCur*64,280,fTime);
				if((pad[1]&2) != 0) { se = 3;
					m_nCur--;
					if(m_nCur < 0) m_nCur = 4;
					// Cursor 4 shows message 5. Moving left from 0 wraps to 4, which shows message
					// 5.
					makeExplain(CConst.MSG_BATTLE[m_nCur==4?5:m_nCur],4);
				}
				else if((pad[1]&4) != 0) { se = 3;
					m_nCur++;
					if(m_nCur > 4) m_nCur = 0;
					makeExplain(CConst.MSG_BATTLE[m_nCur==4?5:m_nCur],4);
				}
				else if((pad[1]&0x10) != 0){
					// A disabled command only plays sound 2.
					if(m_bCommand[m_nCur] == false) { se = 2; }
					else {
						se = 1;
						m_nPrvCur = m_nCur;
						switch(m_nCur) {
							// Attack targets all enemies (8) when the equipped weapon's target is
							// 1. Otherwise it picks one enemy, starting at the first living one.
							case 0: m_nAction[m_nCount] = 0; m_nSelect[m_nCount] = 1;
								m_nCur = -1;
								setCursor(1,1,true);
								m_nTarget[m_nCount] = 8;
								if(CItem.target(CData.m_nEquip[m_nParty[m_nCount]][0]) != 1) m_nTarget[m_nCount] = 0;
								m_nPhase = ePhase_command_select_enemy;
								break;
							// The skill command lists page 0 with action 0, and the item command
							// lists page 1 with action 1.
							case 1: m_nAction[m_nCount] = 0;
								m_nPage = 0;
								listup(m_nPage,m_nParty[m_nCount]);
								makeList(m_nPage,0,m_nMp[m_nCount]);
								m_nPhase = ePhase_command_list_in;
								break;
							case 2: m_nAction[m_nCount] = 1;
								m_nPage = 1;
								listup(m_nPage,m_nParty[m_nCount]);
								makeList(m_nPage,0,m_nMp[m_nCount]);
								m_nPhase = ePhase_command_list_in;
								break;
							// Commands 3 and 4 need no target: select 2 halves damage taken and
							// select 3 tries to escape.
							case 3: m_nAction[m_nCount] = 0; m_nSelect[m_nCount] = 2;
								m_nPhase = ePhase_command_next;
								break;
							case 4: m_nAction[m_nCount] = 0; m_nSelect[m_nCount] = 3;
								m_nPhase = ePhase_command_next;
								break;
						}
					}
				}
				else if((pad[1]&0x20) != 0) {
					// Going back skips member 1 when it cannot act. The first member has no
					// previous member, so nothing happens there.
					if(m_nCount > 0) {
						m_nOffY[m_nCount] = 0;
						m_nCount--;
						if(m_nCount == 1 && (m_nState[m_nCount]&3) != 0) { m_nCount--; }
						m_nCur = 0;
						m_nPage = 0;
						m_nPhase = ePhase_command_init;
					}
				}
				else if((pad[1]&0x40) != 0) { se = 1;
					m_bAuto = true;
					setAuto();
				}
				break;
			// The list window widens from 0 to 272 px around x SOX+240, with a height of 28 px per
			// row plus 16.
			case ePhase_command_list_in:
				gra.drawBitmap(m_iExplain,0,32,null);
				m_fTime += fTime;
				if(m_fTime > 1024) m_fTime = 1024;
				rate = CMath.fx_div(m_fTime,1024);
				rate = CMath.fx_ease(rate);
				int w; int h; int x; int y; 
				w = CMath.fx2i(CMath.fx_mul(rate,CMath.i2fx(272))+2048);
				x = CData.m_nSOX+240-(w>>1); y = 88; h = m_nListMax*28+16;
				CUtil.window(gra,x,y,w,h,6);
				if(m_fTime >= 1024) {
					// Redraws the list with row 0 highlighted once fully open.
					makeList(m_nPage,0,m_nMp[m_nCount]);
					m_nCur = 0;
					m_fTime = 0;
					m_nPhase++;
				}
				break;
			case ePhase_command_list:
				gra.drawBitmap(m_iExplain,0,32,null);
				CUtil.drawRegion(gra,m_iList,0,0,272,m_nListMax*28+16,0,224,88);
				CUtil.updateCursor(gra,CData.m_nSOX+96,88+m_nCur*28,fTime);
				if((pad[1]&1) != 0) { se = 3;
					m_nCur--;
					if(m_nCur < 0) m_nCur= m_nListMax-1;
					makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
				}
				else if((pad[1]&8) != 0) { se = 3;
					m_nCur++;
					if(m_nCur > m_nListMax-1) m_nCur = 0;
					makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
				}
				else if((pad[1]&0x20) != 0) { se = 2;
					// Going back returns the cursor to the item icon (2) or the skill icon (1).
					m_nCur = m_nAction[m_nCount]==1?2:1;
					makeExplain(CConst.MSG_BATTLE[m_nCur],4);
					m_nPhase = ePhase_command_select;
				}
				else if((pad[1]&0x40) != 0) { se = 1;
					m_bAuto = true;
					setAuto();
				}
				else if((pad[1]&0x10) != 0){
					se = 1;
					m_nSelect[m_nCount] = m_nList[m_nCur][0];
					int sel = m_nSelect[m_nCount];
					m_nPrvCur = m_nCur;
					if(m_nAction[m_nCount] == 1){
						m_nCur = -1;
						// Item type 8 picks an ally without skipping downed ones, so a revive can
						// target them. Other types below 13 target allies and the rest target
						// enemies. A target value other than 1 means choosing one slot instead of
						// the whole side.
						if(CItem.type(sel) == 8){
							setCursor(0,1,false);
							m_nTarget[m_nCount] = 7;
							m_nPhase = ePhase_command_select_player;
						}
						else if(CItem.type(sel) < 13){
							setCursor(0,1,true);
							m_nTarget[m_nCount] = 7;
							m_nPhase = ePhase_command_select_player;
						}
						else{
							setCursor(1,1,true);
							m_nTarget[m_nCount] = 8;
							m_nPhase = ePhase_command_select_enemy;
						}
						if(CItem.target(sel) != 1) m_nTarget[m_nCount] = 0;
					}
					else{
						// A skill is refused with sound 2 when MP is short or the member has
						// eState_forget.
						if(CSkill.mp(sel) > m_nMp[m_nCount]) { se = 2; }
						else if((m_nState[m_nCount]&eState_forget) != 0) { se = 2; }
						else {
							m_nCur = -1;
							if(CSkill.type(sel) < 13){
								setCursor(0,1,true);
								m_nTarget[m_nCount] = 7;
								m_nPhase = ePhase_command_select_player;
							}
							else{
								setCursor(1,1,true);
								m_nTarget[m_nCount] = 8;
								m_nPhase = ePhase_command_select_enemy;
							}
							if(CSkill.target(sel) != 1) m_nTarget[m_nCount] = 0;
						}
					}
				}
				break;
			case ePhase_command_select_player:
				// Whole-party mode puts a cursor on every member, and confirming keeps target 7.
				if(m_nTarget[m_nCount] == 7) {
					updatePartyCursor(gra,CData.m_nSOX,384,160,0,fTime);
					if((pad[1]&0x10) != 0) { se = 1;
						m_nPhase = ePhase_command_next;
					}
					else if((pad[1]&0x20) != 0) { se = 2;
						m_nCur = m_nPrvCur;
						// Selection id 1 returns to the icon fan-out. Any other id rebuilds the
						// list and slides it in again.
						if(m_nSelect[m_nCount] == 1){ m_nPhase = ePhase_command_in; }
						else{
							listup(m_nPage,m_nParty[m_nCount]);
							makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
							m_nPhase = ePhase_command_list_in;
						}
					}
					else if((pad[1]&0x40) != 0) { se = 1;
						m_bAuto = true;
						setAuto();
					}
				}
				else {
					// Picking one ally. The cursor follows that member's panel x.
					CUtil.updateCursor(gra,m_nX[m_nCur],368,fTime);
					if((pad[1]&2) != 0) { se = 3;
						// For type 8 items the cursor also stops on downed allies.
						setCursor(0,-1,CItem.type(m_nSelect[m_nCount])!=8);
					}
					else if((pad[1]&4) != 0) { se = 3;
						setCursor(0,1,CItem.type(m_nSelect[m_nCount])!=8);
					}
					else if((pad[1]&0x10) != 0) { se = 1;
						m_nTarget[m_nCount] = m_nCur;
						m_nPhase = ePhase_command_next;
					}
					else if((pad[1]&0x20) != 0) { se = 2;
						m_nCur = m_nPrvCur;
						if(m_nSelect[m_nCount] == 1){ m_nPhase = ePhase_command_in; }
						else{
							listup(m_nPage,m_nParty[m_nCount]);
							makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
							m_nPhase = ePhase_command_list_in;
						}
					}
					else if((pad[1]&0x40) != 0) { se = 1;
						m_bAuto = true;
						setAuto();
					}
				}
				break;
			case ePhase_command_select_enemy:
				// Whole-enemy mode shows every living enemy's name panel with a cursor.
				if(m_nTarget[m_nCount] == 8) {
					for(int i = IENEMY1; i < 6; i++) {
						if(m_nHp[i] > 0) {
							gra.drawBitmap(m_iState[i],m_nX[i],m_nY[i]+320,null);
						}
					}
					updateEnemyCursor(gra,CData.m_nSOX,240,160,0,fTime);
					if((pad[1]&0x10) != 0) { se = 1;
						m_nPhase++;
					}
					else if((pad[1]&0x20) != 0) { se = 2;
						m_nCur = m_nPrvCur;
						// A plain attack goes back to the command icons, and a skill or item goes
						// back to its list.
						m_nPhase = (m_nAction[m_nCount] == 0 && m_nSelect[m_nCount] == 1) ? ePhase_command_select : ePhase_command_list_in;
					}
					else if((pad[1]&0x40) != 0) { se = 1;
						m_bAuto = true;
						setAuto();
					}
				}
				else {
					gra.drawBitmap(m_iState[m_nCur+3],m_nX[m_nCur+3],m_nY[m_nCur+3]+320,null);
					CUtil.updateCursor(gra,CData.m_nSOX+m_nCur*160,240,fTime);
					if((pad[1]&2) != 0) { se = 3;
						setCursor(1,-1,true);
					}
					else if((pad[1]&4) != 0) { se = 3;
						setCursor(1,1,true);
					}
					else if((pad[1]&0x10) != 0) { se = 1;
						// The cursor counts enemies from 0, so enemy slots are cursor + 3.
						m_nTarget[m_nCount] = m_nCur+3;
						m_nPhase++;
					}
					else if((pad[1]&0x20) != 0) { se = 2;
						if(m_nAction[m_nCount] == 0 && m_nSelect[m_nCount] == 1){
							m_nCur = 0;
							m_nPhase = ePhase_command_select;
						}
						else{
							m_nCur = m_nPrvCur;
							listup(m_nPage,m_nParty[m_nCount]);
							makeList(m_nPage,m_nCur,m_nMp[m_nCount]);
							m_nPhase = ePhase_command_list_in;
						}
					}
					else if((pad[1]&0x40) != 0) { se = 1;
						m_bAuto = true;
						setAuto();
					}
				}
				break;
			// Moves to the next member. After the third, enemies choose commands, setTurn orders
			// all six slots, and m_nPhase++ starts ePhase_action_init with the fastest slot.
			case ePhase_command_next:
				m_nOffY[m_nCount] = 0;
				m_nCount++;
				if(m_nCount < 3) { 
					m_nCur = 0;
					m_nPage = 0;
					m_nPhase = ePhase_command_init;
				}
				else {
					setEnemyCommand();
					setTurn();
					m_nCount = 0;
					m_fTime = 0;
					m_nPhase++;
				}
				break;
			case ePhase_action_init:
				// A slot that cannot act, including an empty one, passes straight to the turn
				// check.
				if((m_nState[m_nTurn[m_nCount]]&3) != 0) {
					m_nPhase = ePhase_turn_check;
				}
				else {
					// setAction loads the action's data, pays its cost and computes the damage
					// before any animation.
					setAction();
					m_nPhase++;
				}
				break;
			case ePhase_action_fep: 
				// Slot of the acting character.
				int ci = m_nTurn[m_nCount];

				// A party actor's panel rises 16 px while the banner slides in from the right.
				if(ci < 3) {
					m_fTime += fTime;
					if(m_fTime > 512) m_fTime = 512;
					rate = CMath.fx_div(m_fTime,512);
					rate = CMath.fx_ease(rate);
					f = CMath.fx_mul(rate,CMath.i2fx(16)); f = CMath.fx2i(f+2048);
					m_nOffY[ci] = -f;
					rate = CMath.fx_div(m_fTime,512);
					rate = CMath.fx_ease(rate);
					f = CMath.fx_mul(rate,CMath.i2fx(720)); f = CMath.fx2i(f+2048);
					gra.drawBitmap(m_iExplain,720-f,32,null);
					if(m_fTime >= 512) {
						m_fTime = 0;
						m_nPhase++;
					}
				}
				else {
					// An enemy actor's name panel slides from x-112 to x-16 and its offset moves
					// 16 px down.
					m_fTime += fTime;
					int fx = m_fTime;
					if(fx > 512) fx = 512;
					rate = CMath.fx_div(fx,512);
					rate = CMath.fx_ease(rate);
					f = CMath.fx_mul(rate,CMath.i2fx(16)); f = CMath.fx2i(f+2048);
					m_nOffY[ci] = f;
					f = CMath.fx_mul(rate,CMath.i2fx(96)); f = CMath.fx2i(f+2048);
					gra.drawBitmap(m_iState[ci],m_nX[ci]-96+f-16,m_nY[ci]+320,null);
					rate = CMath.fx_div(m_fTime,512);
					rate = CMath.fx_ease(rate);
					f = CMath.fx_mul(rate,CMath.i2fx(720)); f = CMath.fx2i(f+2048);
					gra.drawBitmap(m_iExplain,720-f,32,null);
					if(m_fTime >= 512) {
						m_fTime = 0;
						m_nPhase++;
					}
				}
				// Resetting this makes the first effect frame play its sound.
				m_nActSe = -1;
				break;
			case ePhase_action:

				m_fTime += fTime;
				int index; int end;
				// Turns a target into a slot range: a single slot gives [t, t+1), 7 gives [0, 3)
				// and 8 gives [3, 6).
				index = m_nTarget[m_nTurn[m_nCount]];
				if(index < 7) { index = index; end = index+1; }
				else if(index == 7) { index = 0; end = 3; }
				else { index = 3; end = 6; }
				// Default effects run 4096 of time, and the frame is about m_fTime/1024, capped at
				// 3. A new sound plays whenever the frame changes, so 2500 shows frame 2 with
				// m_nEftSe[2].
				switch(m_nEft) {
					default:
						if(m_fTime > 4096) m_fTime = 4096;
						f = CMath.fx_div(m_fTime,1024);
						f = CMath.fx2i(f);
						if(f > 3) f = 3;
						if(m_nActSe != f){ se = m_nEftSe[f]; m_nActSe = f; }
						for(int i = index; i < end; i++) {
							// Effects show only on living targets, except for type 8, which also
							// draws on downed ones.
							if((m_nState[i]&1) == 0) {
								if(i < 3) gra.drawBitmap(img[IEFT1+f],m_nX[i],m_nY[i]-24,null);
								else gra.drawBitmap(img[IEFT1+f],m_nX[i],m_nY[i]+160,null);
							}
							else {
								if(m_nActType == 8) {
									if(i < 3) gra.drawBitmap(img[IEFT1+f],m_nX[i],m_nY[i]-24,null);
									else gra.drawBitmap(img[IEFT1+f],m_nX[i],m_nY[i]+160,null);
								}
							}
						}
						m_nActEft = f;
						if(m_nTurn[m_nCount] > 2) gra.drawBitmap(m_iState[m_nTurn[m_nCount]],m_nX[m_nTurn[m_nCount]],m_nY[m_nTurn[m_nCount]]+320,null);
						gra.drawBitmap(m_iExplain,0,32,null);
						if(m_fTime >= 4096) {
							m_fTime = 0;
							m_nPhase++;
							// Types 3–13, 21 and 40 skip the hit and damage steps and go straight
							// to the return slide. All others go to ePhase_action_hit.
							switch(m_nActType) {
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 10:
								case 11:
								case 12:
								case 13:
								case 21:
								case 40:
									m_nPhase = ePhase_action_eep;
									break;
								default: break;
							}
						}
						break;
					// Effects 0 and 1 use the same frames but end after 2048.
					case 0:
					case 1:
						if(m_fTime > 2048) m_fTime = 2048;
						f = CMath.fx_div(m_fTime,1024);
						f = CMath.fx2i(f);
						if(f > 3) f = 3;
						if(m_nActSe != f){ se = m_nEftSe[f]; m_nActSe = f; }
						for(int i = index; i < end; i++) {
							if((m_nState[i]&1) == 0) {
								if(i < 3) gra.drawBitmap(img[IEFT1+f],m_nX[i],m_nY[i]-24,null);
								else gra.drawBitmap(img[IEFT1+f],m_nX[i],m_nY[i]+160,null);
							}
							else {
								if(m_nActType == 8) {
									if(i < 3) gra.drawBitmap(img[IEFT1+f],m_nX[i],m_nY[i]-24,null);
									else gra.drawBitmap(img[IEFT1+f],m_nX[i],m_nY[i]+160,null);
								}
							}
						}
						m_nActEft = f;
						if(m_nTurn[m_nCount] > 2) gra.drawBitmap(m_iState[m_nTurn[m_nCount]],m_nX[m_nTurn[m_nCount]],m_nY[m_nTurn[m_nCount]]+320,null);
						gra.drawBitmap(m_iExplain,0,32,null);
						if(m_fTime >= 2048) {
							m_fTime = 0;
							m_nPhase++;
							switch(m_nActType) {
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 10:
								case 11:
								case 12:
								case 13:
								case 21:
								case 40:
									m_nPhase = ePhase_action_eep;
									break;
								default: break;
							}
						}
						break;
				}
				break;
			case ePhase_action_hit:
				m_fTime += fTime;
				if(m_fTime > 2048) { m_fTime = 2048; }
				f = CMath.fx_div(m_fTime,512);
				f = CMath.fx2i(f);
				if(f > 3) {}
				index = m_nTarget[m_nTurn[m_nCount]];
				if(index < 7) { index = index; end = index+1; }
				else if(index == 7) { index = 0; end = 3; }
				else { index = 3; end = 6; }
				// The shake frame is about m_fTime/341, capped at 11. For damage types 14..20,
				// each new frame gives every living target a random offset from -7 to 8.
				f = CMath.fx_div(m_fTime,341);
				f = CMath.fx2i(f);
				if(f > 11) f = 11;
				for(int i = index; i < end; i++) {
					if((m_nState[i]&1) == 0) {
						if(m_nActType >= 14 && m_nActType < 21) {
							if(m_nActEft != f) {
								m_nOffX[i] = (CMath.MT_rand()&15)-7;
								m_nOffY[i] = (CMath.MT_rand()&15)-7;
							}
						}
					}
				}
				m_nActEft = f;
				if(m_nTurn[m_nCount] > 2) gra.drawBitmap(m_iState[m_nTurn[m_nCount]],m_nX[m_nTurn[m_nCount]],m_nY[m_nTurn[m_nCount]]+320,null);
				gra.drawBitmap(m_iExplain,0,32,null);
				if(m_fTime >= 2048) {
					// Clears the shake and starts each living target's damage popup.
					for(int i = index; i < end; i++) {
						m_nOffX[i] = 0;
						m_nOffY[i] = 0;
						if((m_nState[i]&1) == 0) {
							CUtil.initPopNum(i,m_nDamage[i]);
						}
					}
					m_fTime = 0;
					m_nPhase++;
					switch(m_nActType) {
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
							case 21:
								m_nPhase = ePhase_action_eep;
								break;
							default: break;
					}
				}
				break;
			case ePhase_action_damage:
				m_fTime += fTime;
				index = m_nTarget[m_nTurn[m_nCount]];
				if(index < 7) { index = index; end = index+1; }
				else if(index == 7) { index = 0; end = 3; }
				else { index = 3; end = 6; }
				for(int i = index; i < end; i++) {
					if((m_nState[i]&1) == 0) {
						if(i < 3) CUtil.updatePopNum(gra,i,m_nX[i]+64,m_nY[i]+96,fTime);
						else CUtil.updatePopNum(gra,i,m_nX[i]+112,m_nY[i]+176,fTime);
					}
				}
				if(m_fTime >= 2048) {
					m_fTime = 0;
					// An enemy actor's return slide starts at its end, so its offset snaps back to
					// 0 at once.
					if(m_nTurn[m_nCount] > 2) m_fTime = 1024;
					m_nPhase++;
				}
				break;
			case ePhase_action_eep: 
				m_fTime += fTime;
				if(m_fTime > FX_TIME) m_fTime = FX_TIME;
				rate = CMath.fx_div(m_fTime,FX_TIME);
				rate = CMath.fx_ease(rate);
				// Party actors move back from -16 to 0, and enemies from 16 to 0.
				ci = m_nTurn[m_nCount];
				if(ci < 3) {
					f = CMath.fx_mul(rate,CMath.i2fx(16)); f = CMath.fx2i(f+2048)-16;
					m_nOffY[ci] = f;
				}
				else {
					f = CMath.fx_mul(rate,CMath.i2fx(16)); f = 16-CMath.fx2i(f+2048);
					m_nOffY[ci] = f;
				}
				if(m_fTime >= FX_TIME) {
					m_fTime = 0;
					m_nPhase++;
				}
				break;
			// Applies the computed action to every target in range, then any self effect and the
			// escape roll.
			case ePhase_outcome:
				int ti = m_nTarget[m_nTurn[m_nCount]];
				int sti; int eti;
				if(ti < 7) { sti = ti; eti = ti+1; }
				else if(ti == 7) { sti = 0; eti = 3; }
				else { sti = 3; eti = 6; }
				for(int i = sti; i < eti; i++) {
					// Type 8 revives a target that is exactly down and has maximum HP, at half
					// maximum HP, so 150 gives 75.
					if(m_nActType == 8 && m_nState[i] == 1 && m_nMHp[i] > 0) { m_nState[i] = 0; m_nHp[i] = m_nMHp[i]/2; }
					if((m_nState[i]&1) != 1) {
						if(m_nActState != 0) {
							// Types below 13 remove their state bits. Types 13 and up add them on
							// a coin flip, unless resisted or already present.
							if(m_nActState != 30 || m_nActType >= 13) {
								if(m_nActType < 13) {
									if((m_nState[i]&m_nActState) != 0) { m_nState[i] &= (~m_nActState); }
								}
								else {
									if((m_nDfState[i]&m_nActState) == 0 && (CMath.MT_rand()&1) == 0 && (m_nState[i]&m_nActState) == 0) { m_nState[i] |= m_nActState; }
								}
							}
							else m_nState[i] &= (~m_nActState);
							// Type 35 also clears 0x1e1e, which is paralysis, forget, blind,
							// poison and all four boost bits.
							if(m_nActType == 35) { m_nState[i] &= (~0x1e1e); }
						}
						switch(m_nActType) {
							// Types 0 and 1 restore HP or MP up to the maximum, type 2 fully
							// restores both, and types 9..12 store the boost amount and set its
							// bit.
							case 0: m_nHp[i] += m_nDamage[i]; if(m_nHp[i] > m_nMHp[i]) m_nHp[i] = m_nMHp[i]; break;
							case 1: m_nMp[i] += m_nDamage[i]; if(m_nMp[i] > m_nMMp[i]) m_nMp[i] = m_nMMp[i]; break;
							case 2: m_nHp[i] = m_nMHp[i]; m_nMp[i] = m_nMMp[i]; break;
							case 9: m_nPAp[i] = m_nDamage[i]; m_nState[i] |= eState_ap; break;
							case 10: m_nPDp[i] = m_nDamage[i]; m_nState[i] |= eState_dp; break;
							case 11: m_nPSp[i] = m_nDamage[i]; m_nState[i] |= eState_sp; break;
							case 12: m_nPLp[i] = m_nDamage[i]; m_nState[i] |= eState_lp; break;
							// HP drain: heals the actor, then damages the target below
							case 17: m_nHp[m_nTurn[m_nCount]] += m_nDamage[i]; if(m_nHp[m_nTurn[m_nCount]] > m_nMHp[m_nTurn[m_nCount]]) m_nHp[m_nTurn[m_nCount]] = m_nMHp[m_nTurn[m_nCount]];
							case 14:
							case 15:
							case 16: 
							case 19:
								// At 0 HP format 1 marks a falling enemy down directly. If more
								// than one enemy was already down, slot 4 becomes fatal.
								// Otherwise, and for every party member, the slot becomes fatal
								// for ePhase_fatal.
								m_nHp[i] -= m_nDamage[i];
								if(m_nHp[i] <= 0) {
									m_nHp[i] = 0;
									if(m_nFormat == 1) {
										if(i > 2) {
											ti = 0;
											for(int j = 3; j < 6; j++) {
												if((m_nState[j]&1) == 1) ti++;
											}
											m_nState[i] = 1;
											if(ti > 1) m_nState[4] = eState_fatal;
										}
										else{
											m_nState[i] = eState_fatal;
										}
									}
									else{
										m_nState[i] = eState_fatal;
									}
								}
								break;
							// MP drain: restores the actor, then drains the target below
							case 18: m_nMp[m_nTurn[m_nCount]] += m_nDamage[i]; if(m_nMp[m_nTurn[m_nCount]] > m_nMMp[m_nTurn[m_nCount]]) m_nMp[m_nTurn[m_nCount]] = m_nMMp[m_nTurn[m_nCount]];
							// Drained MP stops at 0.
							case 20: m_nMp[i] -= m_nDamage[i]; if(m_nMp[i] < 0) m_nMp[i] = 0; break;
						}
					}
				}
				// Type 16 spends the actor, setting its HP to 0 and marking it fatal, since
				// setAction made the damage equal to its HP.
				if(m_nActType == 16){ m_nHp[m_nTurn[m_nCount]] = 0; m_nState[m_nTurn[m_nCount]] = eState_fatal; }
				// Escape works for a party actor on a coin flip and always works for an enemy
				// actor.
				if(m_nAction[m_nTurn[m_nCount]] == 0 && m_nSelect[m_nTurn[m_nCount]] == 3) {
					if(m_nTurn[m_nCount] < 3) {
						if((CMath.MT_rand()&1) == 0) m_nResult = 1;
					}
					else m_nResult = 1;
				}
				// Only party panels are redrawn after every action.
				for(int i = 0; i < 3; i++) makeState(i);
				m_nPhase++;
				break;
			// Fatal enemies slide up 480 px. Then each fatal slot becomes plain down and fatal
			// party panels are redrawn.
			case ePhase_fatal:
				m_fTime += fTime;
				if(m_fTime > FX_TIME) { m_fTime = FX_TIME; }
				rate = CMath.fx_div(m_fTime,FX_TIME);
				rate = CMath.fx_ease(rate);
				for(int i = 0; i < 6; i++) {
					if((m_nState[i]&eState_fatal) != 0 && i >= IENEMY1) { f = CMath.fx_mul(rate,CMath.i2fx(-480)); m_nOffY[i] = CMath.fx2i(f+2048); }
				}
				render(gra);
				if(m_fTime >= FX_TIME) {
					for(int i = 0; i < 6; i++) {
						if((m_nState[i]&eState_fatal) != 0){
							m_nState[i] = 1;
							if(i < 3) makeState(i);
						}
					}
					m_fTime = 0;
					m_nPhase++;
				}
				break;
			// Checks in order: escape, party wipe, enemy wipe, then the next actor. After the
			// sixth actor a new round starts with the poison step.
			case ePhase_turn_check: 
				if(m_nResult == 1) {
					m_nCount = 0;
					makeExplain(CConst.MSG_BATTLE[10],1);
					m_nNextPhase = ePhase_escape;
					m_nPhase = ePhase_explain_in;
				}
				else if((m_nState[0]&3) != 0 && (m_nState[1]&3) != 0 && (m_nState[2]&3) != 0) {
					m_nCount = 0;
					makeExplain(CConst.MSG_BATTLE[9],1);
					m_nResult = 2;
					m_nNextPhase = ePhase_lose;
					m_nPhase = ePhase_explain_in;
				}
				else if((m_nState[3]&1) != 0 && (m_nState[4]&1) != 0 && (m_nState[5]&1) != 0) {
					// Each living member sums every enemy's experience, adjusted by how the levels
					// compare.
					for(int i = 0; i < 3; i++) {
						m_nExp[i] = 0;
						if((m_nState[i]&eState_dead) == 0) {
							for(int j = 3; j < 6; j++) {
								// An enemy more than 5 levels higher scales its experience by
								// (gap-5)*1228+4096. For a gap of 7 that is 6552, about 1.6 times
								// when 4096 stands for one.
								if(m_nLv[j]-m_nLv[i] > 5)  {
									m_nExp[i] += CMath.fx2i(CMath.fx_mul(CMath.i2fx(m_nExp[j]),(m_nLv[j]-m_nLv[i]-5)*1228+4096));
								}
								else if(m_nLv[i] <= m_nLv[j]) {
									m_nExp[i] += m_nExp[j];
								}
								else { 
									// A member above the enemy divides by half the level gap. A
									// gap of up to 3 gives full experience. A gap of 10 divides by
									// 5, so 12 gives 2, and 3 gives 1 because a non-zero share
									// never drops to 0.
									int t = (m_nLv[i]-m_nLv[j])>>1;
									if(t < 2){
										m_nExp[i] += m_nExp[j];
									}
									else if(m_nExp[j] > 0 && m_nExp[j]/t == 0){
										m_nExp[i]++;
									}
									else{
										m_nExp[i] += m_nExp[j]/t;
									}
								}
							}
							// An accessory of type 34 doubles the total, then the cap is 99 before
							// CData.upLv applies it.
							if(CItem.type(CData.m_nEquip[m_nParty[i]][2]) == 34){
								m_nExp[i] *= 2;
							}
							if(m_nExp[i] > 99) m_nExp[i] = 99;
							m_bLvUp[i] = CData.upLv(m_nParty[i],m_nExp[i]);
						}
						// Downed members still get a panel, showing 0.
						makeExp(i,m_nExp[i]);
						m_nSkill[i] = 0;
						if(m_bLvUp[i] == true){
							// After a level up, looks for a skill whose learn level equals the new
							// level, provided a skill slot is empty (127). The last such skill
							// found wins.
							for(int j = 0; j < 64; j++){
								if(CData.m_nUpSkill[m_nParty[i]][j] == CData.m_nLv[m_nParty[i]]){
									for(int k = 0; k < 8; k++){
										if(CData.m_nSkill[m_nParty[i]][k] == 127){
											m_nSkill[i] = j; break;
										}
									}
								}
							}
						}
					}
					// Sums gold from all three enemy slots, doubled once if any member's accessory
					// has type 33.
					m_nInGold = m_nGold[3]+m_nGold[4]+m_nGold[5];
					for(int i = 0; i < 3; i++){
						if(m_nParty[i] != 127){
							if(CItem.type(CData.m_nEquip[m_nParty[i]][2]) == 33) {
								m_nInGold *= 2; break;
							}
						}
					}
					makeExplain(CConst.MSG_BATTLE[6]+m_nInGold+CConst.MSG[2]+CConst.MSG_BATTLE[7],1);
					m_nCount = 0;
					m_nNextPhase = ePhase_win;
					m_nPhase = ePhase_explain_in;
				}
				else{
					m_nCount++;
					if(m_nCount > 5) { 
						m_nCount = 0;
						m_nPhase = ePhase_state_init;
					}
					else{
						m_nPhase = ePhase_action_init;
					}
				}
				m_fTime = 0;
				break;
			// Slides the result banner in from the right. For a win, the experience panels drop 80
			// px into place. For an item message they stay put. For a capture, the enemy picture
			// rises from 480.
			case ePhase_explain_in:
				m_fTime += fTime;
				if(m_fTime > 1024) m_fTime = 1024;
				rate = CMath.fx_div(m_fTime,1024);
				rate = CMath.fx_ease(rate);
				rate = CMath.fx2i(CMath.fx_mul(rate,CMath.i2fx(720))+2048);
				gra.drawBitmap(m_iExplain,720-rate,32,null);
				if(m_nNextPhase == ePhase_win || m_nNextPhase == ePhase_itemget) {
					rate = CMath.fx_ease(CMath.fx_div(m_fTime,1024));
					rate = 80-CMath.fx2i(CMath.fx_mul(rate,CMath.i2fx(80))+2048);
					if(m_nNextPhase == ePhase_itemget) rate = 0;
					for(int i = 0; i < 3; i++) {
						if(m_nParty[i] != 127 && (m_nState[i]&1) == 0) {
							if(m_bLvUp[i] == true) gra.drawBitmap(m_iExp[3],m_nX[i],m_nY[i]-84+rate,null);
							gra.drawBitmap(m_iExp[i],m_nX[i],m_nY[i]-42+rate,null);
   	                                                gra.drawBitmap(m_iState[i],m_nX[i],m_nY[i],null);
						}
					}
				}
				else if(m_nNextPhase == ePhase_capture) {
					rate = CMath.fx_ease(CMath.fx_div(m_fTime,1024));
					m_nOffY[3] = 480-CMath.fx2i(CMath.fx_mul(rate,CMath.i2fx(480))+2048);
					gra.drawBitmap(img[IENEMY1],m_nX[3],m_nY[3]+m_nOffY[IENEMY1],null);
				}
				if(m_fTime >= 1024) {
					m_fTime = 0;
					m_nPhase = m_nNextPhase;
				}
				break;
			case ePhase_escape:
			case ePhase_capture:
			case ePhase_win:
			case ePhase_lose:
			case ePhase_skillup:
			case ePhase_itemget:
				gra.drawBitmap(m_iExplain,0,32,null);
				if(m_nPhase == ePhase_win || m_nPhase == ePhase_itemget) {
					for(int i = 0; i < 3; i++){
						if(m_nParty[i] != 127 && (m_nState[i]&1) == 0) {
							if(m_bLvUp[i] == true) gra.drawBitmap(m_iExp[3],m_nX[i],m_nY[i]-84,null);
							gra.drawBitmap(m_iExp[i],m_nX[i],m_nY[i]-42,null);
						}
					}
				}
				if((pad[1]&0x10) != 0){ se = 1;
					// After a win, announces the first member with a new skill and remembers the
					// next member in m_nCount. With none, the phase stays at exit.
					if(m_nPhase == ePhase_win) {
						m_fTime = 0;
						m_nCount = 0;
						m_nPhase = ePhase_exit;
						for(int i = 0; i < 3; i++) {
							if(m_nSkill[m_nCount] <= 0){
								m_nCount++;
								continue;
							}
							makeExplain(m_szName[m_nCount]+CConst.MSG_BATTLE[13]+
								CSkill.name(m_nSkill[m_nCount])+CConst.MSG_BATTLE[14],1);
							m_nSkill[m_nCount] = 0;
							m_nCount++;
							m_nNextPhase = ePhase_skillup;
							m_nPhase = ePhase_explain_in;
							break;
						}
						if(m_nPhase == ePhase_exit) {
							// Pays the gold and rolls one drop. Item 255 means nothing dropped, so
							// the exit phase runs next frame.
							CData.inGold(m_nInGold);
							int item = choiceDropItem();
							if(item != 255) {
								CData.inItem(item,1);
								makeExplain(CItem.name(item)+CConst.MSG_BATTLE[11],1);
								m_fTime = 0;
								m_nNextPhase = ePhase_itemget;
								m_nPhase = ePhase_explain_in;
							}
						}
					}
					else if(m_nPhase == ePhase_skillup) {
						m_nPhase = ePhase_exit;
						// Continues announcing from the member after the last one shown, stopping
						// past member 2.
						for(int i = 1; i < 3; i++) {
							if(m_nCount > 2) break;
							if(m_nSkill[m_nCount] <= 0){
								m_nCount++;
								continue;
							}
							makeExplain(m_szName[m_nCount]+CConst.MSG_BATTLE[13]+
								CSkill.name(m_nSkill[m_nCount])+CConst.MSG_BATTLE[14],1);
							m_nSkill[m_nCount] = 0;
							m_nCount++;
							m_nNextPhase = ePhase_skillup;
							m_nPhase = ePhase_explain_in;
							break;
						}
						if(m_nPhase == ePhase_exit) {
							CData.inGold(m_nInGold);
							int item = choiceDropItem();
							if(item != 255) {
								CData.inItem(item,1);
								makeExplain(CItem.name(item)+CConst.MSG_BATTLE[11],1);
								m_fTime = 0;
								m_nNextPhase = ePhase_itemget;
								m_nPhase = ePhase_explain_in;
							}
						}
					}
					else {
						// Escape, loss, capture and item messages go straight to exit on confirm.
						m_nPhase = ePhase_exit;
					}
				}
				break;
			// Writes HP and MP back to CData. A downed member leaves with 1 HP.
			case ePhase_exit: 
				for(int i = 0; i < 3; i++) {
					if(m_nParty[i] != 127) {
						if(m_nHp[i] == 0) m_nHp[i] = 1;
						CData.m_nHp[m_nParty[i]] = m_nHp[i];
						CData.m_nMp[m_nParty[i]] = m_nMp[i];
					}
				}
				// Sets the encounter counter to 16. The first member wearing an accessory of type
				// 30 doubles it, or of type 31 sets it to 0.
				CData.m_nEncount = 16;
				for(int i = 0; i < 3; i++) {
					if(m_nParty[i] != 127) {
						if(CItem.type(CData.m_nEquip[m_nParty[i]][2]) == 30) { CData.m_nEncount *= 2; break; }
						else if(CItem.type(CData.m_nEquip[m_nParty[i]][2]) == 31) { CData.m_nEncount = 0; break; }
					}
				}
				// Frees every battle bitmap, so init must run again before the next battle's
				// update.
				for(int i = 0; i < 48; i++) {
                                       if(img[i] != null){
					img[i].recycle();
				       }
					img[i] = null;
				}
				m_gBg = null;
				m_iBg.recycle();
				m_iBg = null;
				m_gExplain = null;
				m_iExplain.recycle();
				m_iExplain = null;
				m_gList = null;
				m_iList.recycle();
				m_iList = null;
				for(int i=0;i < 3; i++){
					m_iState[i].recycle();
					m_iState[i] = null;
					m_iState[i+3].recycle();
					m_iState[i+3] = null;
					m_iExp[i].recycle();
					m_iExp[i] = null;
					
				}
				m_iExp[3].recycle();
				m_iExp[3] = null;
				// On a loss, if CData.m_nEPEx is 0 the result is mode 13 with music 0. Otherwise
				// the battle is marked as not won and play returns to mode 3 with the earlier
				// track, as after a win or escape.
				if(m_nResult == 2) {
					if(CData.m_nEPEx == 0) {
						mode = 13; bgm = 0;
					}
					else {
						CData.m_bEPWin = false;
						mode = 3; bgm = m_nBgmBack;
					}
				}
				else { mode = 3; bgm = m_nBgmBack; }
				break;
			}
		m_nBgm = bgm;
		m_nSe = se;
		return(mode);
	}
	/**
	 * Gives each enemy able to act a skill and a target. With the special already used, or HP at
	 * least a third of maximum (30 of 90), a random enabled skill below type 36 is chosen.
	 * Otherwise the special is used once.
	 */
	private void setEnemyCommand()
	{
		for(int i = 0; i < 3; i++) {
			m_nAction[i+3] = 0;
			m_nSelect[i+3] = 0;
			if((m_nState[i+3]&3) == 0) {
				if(m_bBCmdSp[i+3] == true || m_nHp[i+3] >= m_nMHp[i+3]/3) {
					int[] tabcmd = new int[64];
					for(int j = 0; j < 64; j++) { tabcmd[j] = j; }
					// Shuffles the ids 0..63 and keeps the last enabled one in that order. If none
					// qualifies, skill 0 is used.
					CUtil.shuffle(tabcmd,64);
					for(int j = 0; j < 64; j++) {
						if(m_nBCmd[i+3][tabcmd[j]] > 0 && CSkill.type(tabcmd[j]) < 36) m_nSelect[i+3] = tabcmd[j];
					}
				}
				else { m_nSelect[i+3] = m_nBCmdSp[i+3]; m_bBCmdSp[i+3] = true; }
				// Single-target skills below type 14 pick a random living enemy slot, and the
				// others pick a random living party slot. If none is alive, the old target stays.
				// Whole-side skills use 8 or 7 in the same split.
				if(CSkill.target(m_nSelect[i+3]) == 0) {
					int[] tabtarget = new int[3];
					tabtarget[1] = 1;
					tabtarget[2] = 2;
					CUtil.shuffle(tabtarget,3);
					if(CSkill.type(m_nSelect[i+3]) < 14) {
						for(int j = 0; j < 3; j++) {
							if((m_nState[tabtarget[j]+3]&1) == 0) { m_nTarget[i+3] = tabtarget[j]+3; break; }
						}
					}
					else {
						for(int j = 0; j < 3; j++) {
							if((m_nState[tabtarget[j]]&1) == 0) { m_nTarget[i+3] = tabtarget[j]; break; }
						}
					}
				}
				else {
					if(CSkill.type(m_nSelect[i+3]) < 14) m_nTarget[i+3] = 8;
					else m_nTarget[i+3] = 7;
				}
			}
		}
	}
	/**
	 * Orders the six slots by speed plus speed boost, highest first. A swap happens only when a
	 * slot is strictly slower, so with speeds 5, 9 and 7 the slot with 9 acts first.
	 */
	private void setTurn()
	{
		for(int i = 0; i < 6; i++) {
			m_nTurn[i] = i;
		}
		for(int i = 0; i < 5; i++) {
			for(int j = i+1; j < 6; j++) {
				if(m_nSp[m_nTurn[i]]+m_nPSp[m_nTurn[i]] < m_nSp[m_nTurn[j]]+m_nPSp[m_nTurn[j]] && i != j) {
					// Swaps the two entries with XOR.
					m_nTurn[i] = m_nTurn[i]^m_nTurn[j];
					m_nTurn[j] = m_nTurn[i]^m_nTurn[j];
					m_nTurn[i] = m_nTurn[i]^m_nTurn[j];
				}
			}
		}
	}
	/**
	 * Loads the acting slot's skill or item into the m_nAct fields, pays its MP or item, moves a
	 * single target off a downed slot, computes m_nDamage for each target and loads the effect
	 * frames.
	 */
	private void setAction()
	{
		int ci = m_nTurn[m_nCount];
		int sel = m_nSelect[ci];
		if(m_nAction[ci] == 0){
			makeExplain(CSkill.name(sel),4);
			m_nActPow = CSkill.pow(sel);
			m_nActType = CSkill.type(sel);
			m_nActState = CSkill.state(sel);
			m_nEft = CSkill.effect(sel);
			m_nEftImg[0] = CSkill.eftImg(sel,0);
			m_nEftImg[1] = CSkill.eftImg(sel,1);
			m_nEftImg[2] = CSkill.eftImg(sel,2);
			m_nEftImg[3] = CSkill.eftImg(sel,3);
			m_nEftImg[4] = CSkill.eftImg(sel,4);
			m_nEftImg[5] = CSkill.eftImg(sel,5);
			m_nEftImg[6] = CSkill.eftImg(sel,6);
			m_nEftSe[0] = CSkill.eftSe(sel,0);
			m_nEftSe[1] = CSkill.eftSe(sel,1);
			m_nEftSe[2] = CSkill.eftSe(sel,2);
			m_nEftSe[3] = CSkill.eftSe(sel,3);
			// A party attack (skill 1) takes its effect pictures and sounds from the equipped
			// weapon.
			if(ci < 3 && sel == 1) {
				int wep = CData.m_nEquip[m_nParty[ci]][0];
				m_nEft = CItem.effect(wep);
				m_nEftImg[0] = CItem.eftImg(wep,0);
				m_nEftImg[1] = CItem.eftImg(wep,1);
				m_nEftImg[2] = CItem.eftImg(wep,2);
				m_nEftImg[3] = CItem.eftImg(wep,3);
				m_nEftImg[4] = CItem.eftImg(wep,4);
				m_nEftImg[5] = CItem.eftImg(wep,5);
				m_nEftImg[6] = CItem.eftImg(wep,6);
				m_nEftSe[0] = CItem.eftSe(wep,0);
				m_nEftSe[1] = CItem.eftSe(wep,1);
				m_nEftSe[2] = CItem.eftSe(wep,2);
				m_nEftSe[3] = CItem.eftSe(wep,3);
			}
			// Without enough MP the action falls back to skill 0 with type 21, so the hit and
			// damage steps are skipped.
			if(m_nMp[ci]-CSkill.mp(sel) < 0) {
				m_nSelect[ci] = 0;
				m_nActType = 21;
				m_nEft = 0;
				m_nActState = 0;
				makeExplain(CSkill.name(0),4);
				for(int i = 0; i < 4; i++) {
					m_nEftImg[i] = 0;
					m_nEftSe[i] = 0;
				}
			}
			else {
				m_nMp[ci] -= CSkill.mp(sel);
			}
		}
		else{
			makeExplain(CItem.name(sel),4);
			m_nActPow = CItem.pow(sel);
			m_nActType = CItem.type(sel);
			m_nActState = CItem.state(sel);
			m_nEft = CItem.effect(sel);
			m_nEftImg[0] = CItem.eftImg(sel,0);
			m_nEftImg[1] = CItem.eftImg(sel,1);
			m_nEftImg[2] = CItem.eftImg(sel,2);
			m_nEftImg[3] = CItem.eftImg(sel,3);
			m_nEftImg[4] = CItem.eftImg(sel,4);
			m_nEftImg[5] = CItem.eftImg(sel,5);
			m_nEftImg[6] = CItem.eftImg(sel,6);
			m_nEftSe[0] = CItem.eftSe(sel,0);
			m_nEftSe[1] = CItem.eftSe(sel,1);
			m_nEftSe[2] = CItem.eftSe(sel,2);
			m_nEftSe[3] = CItem.eftSe(sel,3);
			// Spends one of the item. If none is left, it uses the same fallback to skill 0.
			if(CData.outItem(sel,1) == false) {
				m_nAction[ci] = 0;
				m_nSelect[ci] = 0;
				m_nActType = 21;
				m_nEft = 0;
				m_nActState = 0;
				makeExplain(CSkill.name(0),4);
				for(int i = 0; i < 4; i++) {
					m_nEftImg[i] = 0;
					m_nEftSe[i] = 0;
				}
			}
		}
		// Moves a single target off a downed slot to the next one on the same side, trying at most
		// twice. Type 8 keeps a downed target so it can be revived. With target 1, slot 1 downed
		// goes to 2, and slot 2 also downed goes to 0.
		if(m_nActType != 8) {
			if(m_nTarget[ci] < 7) {
				if(m_nTarget[ci] < 3) {
					if((m_nState[m_nTarget[ci]]&1) != 0) {
						m_nTarget[ci]++;
						if(m_nTarget[ci] > 2) m_nTarget[ci] = 0;
						if((m_nState[m_nTarget[ci]]&1) != 0) {
							m_nTarget[ci]++;
							if(m_nTarget[ci] > 2) m_nTarget[ci] = 0;
						}
					}
				}
				else {
					if((m_nState[m_nTarget[ci]]&1) != 0) {
						m_nTarget[ci]++;
						if(m_nTarget[ci] > 5) m_nTarget[ci] = 3;
						if((m_nState[m_nTarget[ci]]&1) != 0) {
							m_nTarget[ci]++;
							if(m_nTarget[ci] > 5) m_nTarget[ci] = 3;
						}
					}
				}
			}
		}
		int index; int end;
		if(m_nTarget[ci] < 7) { index = m_nTarget[ci]; end = m_nTarget[ci]+1; }
		else if(m_nTarget[ci] == 7) { index = 0; end = 3; }
		else { index = 3; end = 6; }
		for(int i = 0; i < 6; i++) {
			m_nDamage[i] = 0;
		}
		for(int i = index; i < end; i++) {
			switch(m_nActType) {
				case 0:
				case 1:
					// Restore amount is power×2 plus MP_rand()%10-5, so power 30 gives about
					// 55..64.
					m_nDamage[i] = m_nActPow*2+CMath.MT_rand()%10-5;
					break;
				case 2:
					m_nDamage[i] = 999;
					break;
				case 14: 
					// Defence lowers a 4096-based rate by 16 per point, reaching 0 at 256. With
					// attack 20 and defence 64, the rate is 3072 and the damage is (80×3072)>>12 =
					// 60.
					int rate = 4096-(m_nDp[i]<<12>>8);
					if(rate < 0) rate = 0;
					int damage = ((m_nAp[ci]<<2)*rate)>>12;
					if(damage != 0) {
						if(damage < 8) damage += CMath.MT_rand()%6;
						else damage += CMath.MT_rand()%damage>>3;
					}
					else damage = 0;
					if(m_nPAp[ci] > 0) damage = damage*150/100;
					if(m_nPDp[i] > 0) damage = damage*60/100;
					if(m_nAction[i] == 0 && m_nSelect[i] == 2) damage >>= 1;
					if((m_nState[ci]&eState_blind) != 0) damage >>= 1;
					m_nDamage[i] = damage;
					// Non-zero power scales damage in tenths, so power 15 gives 1.5 times.
					if(m_nActPow != 0) m_nDamage[i] = (m_nDamage[i]*m_nActPow)/10;
					if((m_nTole[i]&eSkill_oat) != 0) m_nDamage[i] /= 2;
					if((m_nTole[i]&eSkill_xat) != 0) m_nDamage[i] *= 2;
					break;
				case 15:
					// Magic defence works the same way. Damage is (level + magic)×power×rate>>12,
					// then divided by 10. Level 10, magic 20, power 15 and rate 4096 give 450,
					// plus up to 56, then about 45..50.
					rate = 4096-(m_nWp[i]<<12>>8);
					if(rate < 0) rate = 0;
					damage = ((m_nLv[ci]+m_nLp[ci])*m_nActPow*rate)>>12;
					if(damage != 0) {
						if(damage < 8) damage += CMath.MT_rand()%6;
						else damage += CMath.MT_rand()%damage>>3;
					}
					else damage = 0;
					if(m_nPLp[ci] > 0) damage = damage*150/100;
					if(m_nAction[i] == 0 && m_nSelect[i] == 2) damage >>= 1;
					m_nDamage[i] = damage/10;
					if((m_nTole[i]&eSkill_omg) != 0) m_nDamage[i] /= 2;
					if((m_nTole[i]&eSkill_xmg) != 0) m_nDamage[i] *= 2;
					break;
				case 11: m_nDamage[i] = m_nActPow; break;
				case 12: m_nDamage[i] = m_nActPow; break;
				case 9: m_nDamage[i] = m_nActPow; break;
				case 10: m_nDamage[i] = m_nActPow; break;
				// Equal to the actor's current HP. The outcome phase then sets that HP to 0.
				case 16: m_nDamage[i] = m_nHp[ci]; break;
				case 17: m_nDamage[i] = m_nMHp[i]/10; break;
				case 18: m_nDamage[i] = m_nMMp[i]/10; break; 
				case 19: 
					// Takes power percent of current HP, so 200 HP at power 25 gives 50, unless
					// the target resists eState_ratio.
					if((m_nDfState[i]&eState_ratio) == 0 && m_nActPow != 0) {
						int t = m_nHp[i]*m_nActPow;
						m_nDamage[i] = t/100;
					}
					break;
				case 20:
					if(m_nActPow != 0) {
						int t = m_nMp[i]*m_nActPow;
						m_nDamage[i] = t/100;
					}
					break;
				default: m_nDamage[i] = 0; break;
			}
		}
		// Effect picture n loads b(32+n).png into img[33..36]. A failed load leaves that frame
		// null and keeps the later frames from the previous action.
		for(int i = 0; i < 4; i++) {
			try{ img[IEFT1+i] = null; img[IEFT1+i] = CUtil.createImage("b"+(IEFT1-1+m_nEftImg[i])+".png",0); }
			catch(Exception e){ break; }
		}
	}
	/**
	 * Tries the enemy slots in random order. The first one that existed and wins its percentage
	 * roll (drop 25 against MT_rand()%100) gives its item. 255 means no drop.
	 */
	private int choiceDropItem()
	{
		int tab[]; tab = new int[3]; tab[0] = IENEMY1; tab[1] = IENEMY1+1; tab[2] = IENEMY1+2; CUtil.shuffle(tab,3);
		for(int i = 0; i < 3; i++) {
			if(m_nMHp[tab[i]] != 0 && m_nDrop[tab[i]] != 0) {
				if((CMath.MT_rand()%100) < m_nDrop[tab[i]]) {
					int item = m_nItem[tab[i]];
					return(item);
				}
			}
		}
		return(255);
	}
	/**
	 * Draws the background, the shared enemy picture while any enemy is up, the party panels with
	 * their offsets, and the auto marker.
	 */
	private void render(Canvas gra)
	{
		gra.drawBitmap(m_iBg,0,0,null);
		if((m_nState[3]&1) == 0 || (m_nState[4]&1) == 0 || (m_nState[5]&1) == 0) {
			int x = 0;
			int y = 0;
			// Uses the first enemy slot with a non-zero offset, so one shake or slide moves the
			// whole enemy picture.
			for(int i = IENEMY1; i < 6; i++) {
				x += m_nOffX[i];
				y += m_nOffY[i];
				if(x != 0 || y != 0) break;
			}
			switch(m_nPhase) {
				case ePhase_in:
				case ePhase_fatal:
					CUtil.drawRegion(gra,img[IENEMY1],0,0,m_nW[IENEMY1],720+x,0,120,m_nY[IENEMY1]-y);
					break;
				default:
					gra.drawBitmap(img[IENEMY1],m_nX[IENEMY1]+x,m_nY[IENEMY1]+y,null);
					break;
			}
		}
		for(int i = 0; i < 3; i++) {
			if(m_nParty[i] != 127) gra.drawBitmap(m_iState[i],m_nX[i]+m_nOffX[i],m_nY[i]+m_nOffY[i],null);
		}
		if(m_bAuto == true) { gra.drawBitmap(img[IAUTO],CData.m_nSOX,96,null); }
	}
	/**
	 * Steps m_nCur by add, wrapping within 0..2 on the side given by type (0 party, 1 enemies).
	 * With flag set it skips downed slots up to twice, so from -1 with slot 3 down it lands on 1.
	 * Without flag it skips only empty party slots.
	 */
	private void setCursor(int type, int add, boolean flag)
	{
		m_nCur += add;
		if (m_nCur < 0) m_nCur = 2;
		if (m_nCur > 2) m_nCur = 0;
		if (flag == true) {
			if ((m_nState[m_nCur + type * 3] & 1) != 0) {
				m_nCur += add;
				if (m_nCur < 0) m_nCur = 2;
				if (m_nCur > 2) m_nCur = 0;
				if ((m_nState[m_nCur + type * 3] & 1) != 0) {
					m_nCur += add;
					if (m_nCur < 0) m_nCur = 2;
					if (m_nCur > 2) m_nCur = 0;
				}
			}
		}
		else {
			if (type == 0 && m_nParty[m_nCur] == 127) {
				m_nCur += add;
				if (m_nCur < 0) m_nCur = 2;
				if (m_nCur > 2) m_nCur = 0;
				if (m_nParty[m_nCur] == 127) {
					m_nCur += add;
					if (m_nCur < 0) m_nCur = 2;
					if (m_nCur > 2) m_nCur = 0;
				}
			}
		}
	}
	/**
	 * Makes the cursor icon sway ±2 px on a sine with period 4096 and draws it at each non-empty
	 * member, spaced w apart horizontally and h vertically.
	 */
	private void updatePartyCursor(Canvas gra, int x, int y, int w, int h, int fTime)
	{
		int rate;
		m_fPartyCurTime += fTime;
		if (m_fPartyCurTime > 4096) m_fPartyCurTime -= 4096;
		rate = CMath.fx_div(m_fPartyCurTime, 4096);
		rate = CMath.fx_mul(rate, CMath.FX32_2PI);
		rate = CMath.fx_sin(rate);
		rate = CMath.fx_mul(rate, CMath.i2fx(2));
		x += CMath.fx2i(rate+2048);
		for (int i = 0; i < 3; i++) {
			if (m_nParty[i] != 127) {
				gra.drawBitmap(CData.icon(18), x+i*w, y+i*h, null);
			}
		}
	}
	/**
	 * Same sway as the party cursor, drawn over each enemy with HP left.
	 */
	private void updateEnemyCursor(Canvas gra, int x, int y, int w, int h, int fTime)
	{
		int rate;
		m_fPartyCurTime += fTime;
		if (m_fPartyCurTime > 4096) m_fPartyCurTime -= 4096;
		rate = CMath.fx_div(m_fPartyCurTime, 4096);
		rate = CMath.fx_mul(rate, CMath.FX32_2PI);
		rate = CMath.fx_sin(rate);
		rate = CMath.fx_mul(rate, CMath.i2fx(2));
		x += CMath.fx2i(rate+2048);
		for (int i = 3; i < 6; i++) {
			if (m_nHp[i] > 0) {
				gra.drawBitmap(CData.icon(18), x+(i-3)*w, y+(i-3)*h, null);
			}
		}
	}
	/**
	 * Redraws one panel. A party panel shows the portrait (or a dimmer window when down), HP and
	 * MP bars scaled to 80 px (45 of 90 gives 40 px) and status icons placed right to left from x
	 * 128. An enemy panel shows its centred name.
	 */
	private void makeState(int chr)
	{
		int x; int y; 
		if(chr < 3) {
			if(m_nParty[chr] != 127) {
				m_gState[chr].drawColor(0, PorterDuff.Mode.CLEAR);
				if((m_nState[chr]&eState_dead) == 0) {
					CUtil.window(m_gState[chr],4,38,152,68,6);
					x = 0; y = 8;
					m_gState[chr].drawBitmap(img[chr],x,y,null);
				}
				else { CUtil.window(m_gState[chr],4,38,152,68,8); }
				y = CMath.fx_div(CMath.i2fx(m_nHp[chr]),CMath.i2fx(m_nMHp[chr]));
				y = CMath.fx_mul(y,CMath.i2fx(80));
				y = CMath.fx2i(y+2048);
				CUtil.m_pPaint.setColor(CConst.COLOR[11]);
				m_gState[chr].drawRect(72,64,72+80,72,CUtil.m_pPaint);
				CUtil.m_pPaint.setColor(CConst.COLOR[10]);
				m_gState[chr].drawRect(72,64,72+y,72,CUtil.m_pPaint);
				m_gState[chr].drawBitmap(CData.icon(22), 72, 48, null);
				CUtil.num(m_gState[chr], m_nHp[chr], 72+64, 40);
				y = CMath.fx_div(CMath.i2fx(m_nMp[chr]),CMath.i2fx(m_nMMp[chr]));
				y = CMath.fx_mul(y,CMath.i2fx(80));
				y = CMath.fx2i(y+2048);
				CUtil.m_pPaint.setColor(CConst.COLOR[13]);
				m_gState[chr].drawRect(72,96,72+80,104,CUtil.m_pPaint);
				CUtil.m_pPaint.setColor(CConst.COLOR[12]);
				m_gState[chr].drawRect(72,96,72+y,104,CUtil.m_pPaint);
				m_gState[chr].drawBitmap(CData.icon(23), 72, 80, null);
				CUtil.num(m_gState[chr], m_nMp[chr], 72+64, 72);
				int i = 8;
				if((m_nState[chr]&eState_forget) != 0) { m_gState[chr].drawBitmap(img[ISTATE+7],i*16,24,null); i--; }
				if((m_nState[chr]&eState_paralyz) != 0) { m_gState[chr].drawBitmap(img[ISTATE+6],i*16,24,null); i--; }
				if((m_nState[chr]&eState_blind) != 0) { m_gState[chr].drawBitmap(img[ISTATE+5],i*16,24,null); i--; }
				if((m_nState[chr]&eState_poison) != 0) { m_gState[chr].drawBitmap(img[ISTATE+4],i*16,24,null); i--; }
				if((m_nState[chr]&eState_lp) != 0) { m_gState[chr].drawBitmap(img[ISTATE+3],i*16,24,null); i--; }
				if((m_nState[chr]&eState_sp) != 0) { m_gState[chr].drawBitmap(img[ISTATE+2],i*16,24,null); i--; }
				if((m_nState[chr]&eState_dp) != 0) { m_gState[chr].drawBitmap(img[ISTATE+1],i*16,24,null); i--; }
				if((m_nState[chr]&eState_ap) != 0) { m_gState[chr].drawBitmap(img[ISTATE+0],i*16,24,null); i--; }
			}
		}
		else {
			if((m_nState[chr]&eState_dead) != 1) {
				int length = 0;
				// Width is estimated at 8 px per GB2312 byte, so four two-byte characters give 64
				// px and x 48.
				try {length = (m_szName[chr].getBytes("GB2312").length)*16/2;
				}
				catch(Exception e) { System.out.println("[ERR]CBattle.makeState:"+e); }
				x = (160-length)>>1; y = 0;
				CUtil.window(m_gState[chr],0,0,160,32,8);
				CUtil.mes(m_gState[chr],m_szName[chr],x,y+8,3,16,1);
			}
		}
	}
	/**
	 * Enables all icons, then turns off skills unless the member is not forgetful and knows a
	 * skill of type 35 or below, turns off items unless a stocked item of type 12 or below exists,
	 * and turns off escape when the encounter forbids it.
	 */
	private void setCommand(int chr)
	{
		for(int i = 0; i < 6; i++){
			m_bCommand[i] = true;
		}
		m_bCommand[1] = false;
		if((m_nState[m_nCount]&eState_forget) == 0){
			for(int i = 0; i < 8; i++){
				if(CData.m_nSkill[chr][i] != 127 && CSkill.type(CData.m_nSkill[chr][i]) <= 35){
					m_bCommand[1] = true; break;
				}
			}
		}
		m_bCommand[2] = false;
		for(int i = 0; i < 128; i++){
			if(CData.m_nItem[i] != 0 && CItem.type(i) <= 12){
				m_bCommand[2] = true; break;
			}
		}
		if(m_bEscape == false) m_bCommand[4] = false;
	}
	/**
	 * Fills m_nList with usable skills and their MP cost for page 0 (up to 8), or with held items
	 * of type 12 or below and their counts for page 1 (up to 12).
	 */
	private void listup(int page, int chr)
	{
		for(int i = 0; i < 12; i++){
			m_nList[i][0] = 127;
			m_nList[i][1] = 0;
		}
		int max;
		if(page == 0){
			max = 0;
			for(int i = 0; i < 8; i++){
				if(CData.m_nSkill[chr][i] != 127 && CSkill.type(CData.m_nSkill[chr][i]) <= 35){
					m_nList[max][0] = CData.m_nSkill[chr][i];
					m_nList[max][1] = CSkill.mp(m_nList[max][0]);
					max++;
				}
			}
		}
		else{
			max = 0;
			for(int i = 0; i < 128; i++){
				if(CData.m_nItem[i] != 0 && CItem.type(i) <= 12){
					m_nList[max][0] = i;
					m_nList[max][1] = CData.m_nItem[i];
					if(++max > 11) break;
				}
			}
		}
		m_nListMax = max;
	}
	/**
	 * Redraws the list window with 28 px rows. A non-negative sel highlights that row and shows
	 * its description in the banner. A skill name is brightened only when selected and affordable
	 * with mp.
	 */
	private void makeList(int page, int sel, int mp)
	{
		int color;
		m_gList.drawColor(0, PorterDuff.Mode.CLEAR);
		CUtil.window(m_gList,0,0,272,m_nListMax*28+16,6);
		if(sel >= 0){
			CUtil.m_pPaint.setColor(CConst.COLOR[8]);
			m_gList.drawRect(8,8+sel*28,8+256,8+sel*28+28,CUtil.m_pPaint);
			if(page == 0) makeExplain(CSkill.explain(m_nList[sel][0]),1);
			else makeExplain(CItem.explain(m_nList[sel][0]),1);
		}
		int j = 0;
		for(int i = 0; i < m_nListMax; i++){
			if(m_nList[i][0] != 127) {
				switch(page) {
					case 0:
						m_gList.drawBitmap(CSkill.icon(m_nList[i][0]),8,8+j*28,null);
						color = 2;
						if(j == sel && mp >= CSkill.mp(m_nList[i][0])) color = 3;
						CUtil.mes(m_gList,CSkill.name(m_nList[i][0]),8+24,8+j*28,color,24,1);
						CUtil.mes(m_gList,""+m_nList[i][1],256,8+j*28,color,24,2);
						break;
					case 1:
						m_gList.drawBitmap(CItem.icon(m_nList[i][0]),8,8+j*28,null);
						color = 2;
						if(j == sel) color = 3;
						CUtil.mes(m_gList,CItem.name(m_nList[i][0]),8+24,8+j*28,color,24,1);
						CUtil.mes(m_gList,""+m_nList[i][1],256,8+j*28,color,24,2);
						break;
				}
				j++;
			}
		}
	}
	/**
	 * Redraws the banner. pos 4 centres the text and pos 2 right-aligns it, estimating 12 px per
	 * GB2312 byte. Any other pos places it at SOX+12. Ten bytes give 120 px, centred at x 300.
	 */
	private void makeExplain(String str, int pos)
	{
		m_gExplain.drawColor(0, PorterDuff.Mode.CLEAR);
		CUtil.window(m_gExplain,0,0,720,42,8);
		if(str != ""){
			int x2 = 0;
			try { x2 = (str.getBytes("GB2312").length)*24/2; }
			catch(Exception e) { System.out.println("[ERR]CBattle.makeExplain:"+e); }
			switch(pos){
				default:
					x2 = CData.m_nSOX+12;
					break;
				case 2:
					x2 = 720-x2-12;
					break;
				case 4:
					x2 = (720-x2)>>1;
					break;
			}
			CUtil.mes(m_gExplain,str,x2,8,3,24,1);
		}
	}
	/**
	 * Draws one member's experience line, centred in 160 px with the same width estimate.
	 */
	private void makeExp(int chr, int exp)
	{
		String str = CConst.MSG_BATTLE[8]+exp;
		int w = 160;
		CUtil.window(m_gExp[chr],0,0,w,42,8);
		int x2 = 0;
		try { x2 = (str.getBytes("GB2312").length)*24/2; }
		catch(Exception e) { System.out.println("[ERR]CBattle.makeExp:"+e); }
		x2 = (w-x2)>>1;
		CUtil.mes(m_gExp[chr],str,x2,8,3,24,1);
	}
	private void makeLvup()
	{
		String str = CConst.MSG_BATTLE[12];
		int w = 160;
		CUtil.window(m_gExp[3],0,0,w,42,8);
		int x2 = 0;
		try { x2 = (str.getBytes("GB2312").length)*24/2; }
		catch(Exception e) { System.out.println("[ERR]CBattle.makeLvup:"+e); }
		x2 = (w-x2)>>1;
		CUtil.mes(m_gExp[3],str,x2,8,3,24,1);
	}
	/**
	 * Gives every member able to act an attack on slot 3 and every other member skill 0. Setting
	 * m_nCount to 2 makes ePhase_command_next finish input, choose enemy commands and order turns.
	 * setAction later moves the attack off slot 3 if it is down.
	 */
	private void setAuto()
	{
		for(int i = 0; i < 3; i++) {
			m_nOffY[i] = 0;
			m_nTarget[i] = 0;
			m_nAction[i] = 0;
			if((m_nState[i]&3) != 0) m_nSelect[i] = 0;
			else { m_nSelect[i] = 1; m_nTarget[i] = 3; }
		}
		m_nCount = 2;
		m_nPhase = ePhase_command_next;
	}
	/**
	 * Music set by the latest update, where -1 means no change.
	 */
	public int bgm()
	{
		return(m_nBgm);
	}
	/**
	 * Sound effect set by the latest update, where -1 means none.
	 */
	public int se()
	{
		return(m_nSe);
	}
}
