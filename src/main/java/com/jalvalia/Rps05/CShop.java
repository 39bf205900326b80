/*
 * Runs a buy/sell shop screen as a phase machine advanced by update once per frame, with fTime as
 * elapsed time and pad[1] as button bits. The menu and gold bars slide in, two bits toggle between
 * buying and selling, the item list slides in, and the list phase moves the cursor and buys or
 * sells before the list slides back out to the choice. Offscreen bitmaps for the list, menu and
 * gold bar are rebuilt only when their content changes and blitted every frame. Purchases and
 * sales change CData gold and item counts; the exit phase frees the bitmaps and update returns 3,
 * otherwise -1.
 */
package com.jalvalia.Rps05;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;

public class CShop {

    /**
     * Length of each slide animation in the units of update's fTime; every slide clamps its
     * elapsed time to this value.
     */
    private static final int MOVE_TIME = 1024;

    /**
     * Phases advance through m_nPhase++, so their relative order must stay as declared.
     */
    private static final int ePhase_init			= 0;
    private static final int ePhase_in				= ePhase_init + 1;
    private static final int ePhase_choice			= ePhase_in + 1;
    private static final int ePhase_list_in			= ePhase_choice + 1;
    private static final int ePhase_buy				= ePhase_list_in + 1;
    private static final int ePhase_sell			= ePhase_buy + 1;
    private static final int ePhase_list_out		= ePhase_sell + 1;
    private static final int ePhase_exit			= ePhase_list_out + 1;

    /**
     * Offscreen images: the 480×400 item list, a two-row menu sheet (plain row and highlighted
     * row), the 32-pixel menu bar built from it, and the 32-pixel gold bar shown at the bottom.
     */
    private static Bitmap m_iList = null;
    private static Canvas m_gList = null;
    private static Bitmap m_iMenuBase = null;
    private static Canvas m_gMenuBase = null;
    private static Bitmap m_iMenu = null;
    private static Canvas m_gMenu = null;
    private static Bitmap m_iExplain = null;
    private static Canvas m_gExplain = null;
    /**
     * Item ids of the eight list rows; 127 marks an empty row.
     */
    private static int[] m_nList = new int[8];
    private static int m_nPhase;
    /**
     * Elapsed time of the current slide, reset to 0 whenever one finishes.
     */
    private static int m_fTime;
    /**
     * Phase that ePhase_list_in hands over to when its slide ends: ePhase_buy or ePhase_sell.
     */
    private static int m_nNextPhase;
    private static int m_nMenu;
    private static int m_nCur;
    private static int m_nPage;
    /**
     * Sound requests from the last update, read through bgm() and se().
     */
    private static int m_nBgm;
    private static int m_nSe;

    /**
     * The bitmaps are static, so each construction replaces them for every instance; it must run
     * again after the exit phase recycles them and before init draws on them.
     */
    public CShop() {
        m_iList = Bitmap.createBitmap(480, 400, Bitmap.Config.RGB_565);
        m_gList = new Canvas(m_iList);

        m_iMenuBase = Bitmap.createBitmap(720, 64, Bitmap.Config.ARGB_4444);
        m_gMenuBase = new Canvas(m_iMenuBase);

        m_iMenu = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
        m_gMenu = new Canvas(m_iMenu);

        m_iExplain = Bitmap.createBitmap(720, 32, Bitmap.Config.ARGB_4444);
        m_gExplain = new Canvas(m_iExplain);
    }
    
    public void init() {
        // Starts from the shop's stock so the list has content before the first makeList.
        for(int i = 0; i < 8; i++) m_nList[i] = CData.m_nShop[i];
        makeMenuBase();
        makeMenu(0);
        makeExplain();
        m_nPhase = ePhase_init;
        m_nMenu = 0;
        m_nCur = 0;
        m_nPage = 0;
        m_nBgm = -1;
        m_nSe = -1;
    }
    
    public int update(int fTime, int pad[], Canvas gra) {
        int mode = -1;
        int bgm = -1;
        int se = -1;
        int i, n;

        // From the choice phase on, the base layer is redrawn first each frame; the slide-in phase
        // paints its own background.
        if(m_nPhase > ePhase_in) renderBase(gra);
        switch(m_nPhase) {
            // No break: the init frame falls through so the slide-in begins on the same frame.
            case ePhase_init:
                m_fTime = 0;
                m_nPhase++;

            case ePhase_in:
                m_fTime += fTime;
                if(m_fTime > MOVE_TIME) m_fTime = MOVE_TIME;
                CUtil.m_pPaint.setColor(CConst.COLOR[0]);
                gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);

                // Eases the elapsed fraction into an offset of up to 32 pixels that lifts the gold
                // bar from the bottom edge and lowers the menu bar from above.
                int y = CMath.fx_ease(CMath.fx_div(m_fTime, MOVE_TIME));
                y = CMath.fx_mul(y, CMath.i2fx(32));
                gra.drawBitmap(m_iExplain, 0, 480 - CMath.fx2i(y + 2048), null);
                y = CMath.fx2i(y - CMath.i2fx(32) + 2048);
                gra.drawBitmap(m_iMenu, 0, y, null);

                if(m_fTime >= MOVE_TIME) {
                    m_nMenu = 0;
                    m_nCur = 0;
                    m_nNextPhase = ePhase_init;
                    m_fTime = 0;
                    m_nPhase++;
                }
                break;

            case ePhase_choice:
                // The cursor sits 16 pixels left of the chosen label's column: x 264 for entry 0,
                // 424 for entry 1.
                CUtil.updateCursor(gra, 120 + (8 * 20) * (m_nMenu + 1) - 16, 0, fTime);
                if((pad[1] & 0x02) != 0) {
                    se = 3;
                    // Masking with 0x01 wraps between the two entries: 0 - 1 = -1, and -1 & 1 = 1.
                    m_nMenu--; m_nMenu &= 0x01;
                    makeMenu(m_nMenu);
                } else if((pad[1] & 0x04) != 0) {
                    se = 3;
                    m_nMenu++; m_nMenu &= 0x01;
                    makeMenu(m_nMenu);
                } else if((pad[1] & 0x20) != 0) {
                    se = 2;
                    m_nPhase = ePhase_exit;
                } else if((pad[1] & 0x10) != 0) {
                    // Confirm bit: prepares the list for the chosen mode, then the list slides in.
                    se = 1;
                    m_nCur = 0;
                    m_nPage = 0;
                    // Entry 0 reloads the shop stock; entry 1 fills the rows with the first page
                    // of owned items through setItem.
                    if(0 == m_nMenu) {
                        //購入
                        for(i = 0; i < 8; i++) m_nList[i] = CData.m_nShop[i];
                        makeList(0, m_nCur, "");
                        m_nNextPhase = ePhase_buy;
                    } else {
                        //売却
                        setItem(m_nPage, 127);
                        makeList(1, m_nCur, "");
                        m_nNextPhase = ePhase_sell;
                    }
                    m_nPhase++;
                }
                break;

            case ePhase_list_in:
                m_fTime += fTime;
                if(m_fTime > MOVE_TIME) m_fTime = MOVE_TIME;
                renderMoveList(gra, m_fTime, true);
                if(m_fTime >= MOVE_TIME) {
                    m_fTime = 0;
                    m_nPhase = m_nNextPhase;
                }
                break;

            case ePhase_buy:
                gra.drawBitmap(m_iList, 120, 40, null);
                CUtil.updateCursor(gra, 164, 46 + m_nCur * 32, fTime);
                n = m_nList[m_nCur];
                if((pad[1] & 0x01) != 0) {
                    se = 3;
                    m_nCur--;
                    // & 0x07 wraps the cursor over the eight rows, e.g. 0 - 1 = -1 becomes 7.
                    m_nCur &= 0x07;
                    makeList(0, m_nCur, "");
                } else if((pad[1] & 0x08) != 0) {
                    se = 3;
                    m_nCur++;
                    m_nCur &= 0x07;
                    makeList(0, m_nCur, "");
                } else if((pad[1] & 0x20) != 0) {
                    se = 2;
                    m_nCur = 0;
                    m_nPhase = ePhase_list_out;
                } else if((pad[1] & 0x10) != 0) {
                    // Confirming on an empty row (127) does nothing.
                    if(n != 127) {
                        // Gold is checked first and taken only after CData.inItem accepts the
                        // item; a refused item shows MSG_SHOP[5] and too little gold shows
                        // MSG_SHOP[6], each with sound 2.
                        if(CItem.price(n) <= CData.m_nGold) {
                            if(CData.inItem(n, 1)) {
                                se = 1;
                                CData.outGold(CItem.price(n));
                                makeList(0, m_nCur, "");
                                // The gold bar is rebuilt because the total changed.
                                makeExplain();
                            } else {
                                se = 2;
                                makeList(0, m_nCur, CConst.MSG_SHOP[5]);
                            }
                        } else {
                            se = 2;
                            makeList(0, m_nCur, CConst.MSG_SHOP[6]);
                        }
                    }
                }
                break;

            case ePhase_sell:
                gra.drawBitmap(m_iList, 120, 40, null);
                CUtil.updateCursor(gra, 164, 46 + m_nCur * 32, fTime);
                n = m_nList[m_nCur];
                if((pad[1] & 0x01) != 0) {
                    se = 3;
                    m_nCur--;
                    m_nCur &= 7;
                    makeList(1, m_nCur, "");
                } else if((pad[1] & 0x08) != 0) {
                    se = 3;
                    m_nCur++;
                    m_nCur &= 7;
                    makeList(1, m_nCur, "");
                } else if((pad[1] & 0x02) != 0) {
                    se = 3;
                    m_nPage--;
                    // Pages wrap over 0-9, so stepping back from page 0 shows page 9; each change
                    // rebuilds the rows from current holdings.
                    if(m_nPage < 0) m_nPage = 9;
                    setItem(m_nPage, 127);
                    makeList(1, m_nCur, "");
                } else if((pad[1] & 0x04) != 0) {
                    se = 3;
                    m_nPage++;
                    if(m_nPage > 9) m_nPage = 0;
                    setItem(m_nPage, 127);
                    makeList(1, m_nCur, "");
                } else if((pad[1] & 0x20) != 0) {
                    se = 2;
                    m_nCur = 0;
                    m_nPhase = ePhase_list_out;
                } else if((pad[1] & 0x10) != 0) {
                    if(n != 127) {
                        // Items priced 0 cannot be sold and show MSG_SHOP[8]; others pay half the
                        // price rounded down, e.g. 15 gives 7.
                        if(CItem.price(n) > 0) {
                            se = 1;
                            CData.inGold(CItem.price(n) >> 1);
                            CData.outItem(n, 1);
                            // The page is rebuilt from current holdings, since the sale changed
                            // the counts.
                            setItem(m_nPage, 127);
                            makeList(1, m_nCur, "");
                            makeExplain();
                        } else {
                            se = 2;
                            makeList(1, m_nCur, CConst.MSG_SHOP[8]);
                        }
                    }
                }
                break;

            // Slides the list back out, then returns to the choice with the menu entry kept.
            case ePhase_list_out:
                m_fTime += fTime;
                if(m_fTime > MOVE_TIME) m_fTime = MOVE_TIME;
                renderMoveList(gra, m_fTime, false);
                if(m_fTime >= MOVE_TIME) {
                    m_fTime = 0;
                    m_nPhase = ePhase_choice;
                }
                break;

            case ePhase_exit:
                m_gList = null;
                m_iList.recycle();
                m_iList = null;
                m_gMenuBase = null;
                m_iMenuBase.recycle();
                m_iMenuBase = null;
                m_gMenu = null;
                m_iMenu.recycle();
                m_iMenu = null;
                m_gExplain = null;
                m_iExplain.recycle();
                m_iExplain = null;
                // Mode 3 is returned only on this frame, after the images are freed.
                mode = 3;
                break;
        }

        // bgm is never set in update, so m_nBgm is -1 after every frame; se holds 1 for success, 2
        // for cancel or refusal, 3 for cursor moves.
        m_nBgm = bgm;
        m_nSe = se;

        return mode;
    }

    //ベース描画
    private void renderBase(Canvas gra) {
        // Fills the whole 720×480 screen with COLOR[0], then puts the menu bar at the top and the
        // gold bar at y 448.
        CUtil.m_pPaint.setColor(CConst.COLOR[0]);
        gra.drawRect(0, 0, 720, 480, CUtil.m_pPaint);
        gra.drawBitmap(m_iMenu, 0, 0, null);
        gra.drawBitmap(m_iExplain, 0, 448, null);
    }
    
    //メニュー枠作成
    private void makeMenuBase() {
        int x = 0;

        // The row at y 0 is the plain bar and the row at y 32 the highlighted one; makeMenu
        // combines them.
        CUtil.windowex(m_gMenuBase, 0,  0, 2);
        CUtil.windowex(m_gMenuBase, 0, 32, 3);

        for(int i = 0; i < 3; i++) {
            try {
                // Centres each label in a 160-pixel column at 12 pixels per Shift_JIS byte: an
                // 8-byte label gives (160 - 96) / 2 = 32. If encoding fails, x keeps its previous
                // value.
                x = (160 - (CConst.MSG_SHOP[i].getBytes("Shift_JIS").length * 12)) / 2;
            } catch(Exception e) {
                System.out.println("[ERR]CShop.makeMenuBase:" + e);
            }
            // Label 0 gets colour 3 in the plain row while the others get 2; every label is colour
            // 3 in the highlighted row.
            CUtil.mes(m_gMenuBase, CConst.MSG_SHOP[i], CData.m_nSOX + 160 * i + x, 2, (0 == i) ? 3 : 2, 24, 1);
            CUtil.mes(m_gMenuBase, CConst.MSG_SHOP[i], CData.m_nSOX + 160 * i + x, 34, 3, 24, 1);
        }
    }
    
    //メニュー作成
    private void makeMenu(int cur) {
        CUtil.drawRegion(m_gMenu, m_iMenuBase, 0, 0, 720, 32, 0, 0, 0);
        // Overlays the highlighted cell of column cur + 1, so label 0 is never highlighted and the
        // two choices sit in columns 1 and 2.
        CUtil.drawRegion(m_gMenu, m_iMenuBase, CData.m_nSOX + 160 * (cur + 1), 32, 160, 32, 0, 120 + 160 * (cur + 1), 0);
    }

    //エクスプレイン作成
    private void makeExplain() {
        // Cleared to transparent first because the bar is redrawn over its old contents after
        // every purchase or sale.
        m_gExplain.drawColor(0, PorterDuff.Mode.CLEAR);
        CUtil.windowex(m_gExplain, 0, 0, 3);
        CUtil.mes(m_gExplain, CConst.MSG[2], CData.m_nSOX + 432, 4, 3, 24, 1);
        CUtil.mes(m_gExplain, "" + CData.m_nGold, CData.m_nSOX + 420, 4, 3, 24, 2);
    }

    //リスト作成
    private void makeList(int mode, int cur, String str) {
        int n, c;
        int i;

        //枠だけ
        m_gList.drawColor(0, PorterDuff.Mode.CLEAR);
        // The lower window at y 304 holds the description and owned-count area.
        CUtil.window(m_gList, 0, 0, 720, 400, 6);
        CUtil.window(m_gList, 0, 304, 720, 96, 8);

        //カーソルカラー
        if(cur >= 0) {
            // Highlight band for the cursor row, 32 pixels high starting at y 6.
            CUtil.m_pPaint.setColor(CConst.COLOR[8]);
            m_gList.drawRect(0, 6 + 32 * cur, 720, 6 + 32 * cur + 32, CUtil.m_pPaint);
            // A message passed in str takes the place of the item's description; callers pass ""
            // when there is none.
            if(str != "") {
                CUtil.mes(m_gList, str, 24, 316, 3, 24, 1);
            } else {
                n = m_nList[cur];
                if(n != 127) {
                    if(0 == mode) {
                        CUtil.mes(m_gList, CItem.explain(n), 24, 316, 3, 24, 1);
                    } else {
                        // Sell mode shows the sale price (half the price, rounded down) or
                        // MSG_SHOP[8] for items priced 0.
                        if(0 == CItem.price(n)) {
                            CUtil.mes(m_gList, CConst.MSG_SHOP[8], 24, 316, 3, 24, 1);
                        } else {
                            CUtil.mes(m_gList, (CItem.price(n) >> 1) + CConst.MSG[2] + CConst.MSG_SHOP[7], 24, 316, 3, 24, 1);
                        }
                    }
                    CUtil.mes(m_gList, CConst.MSG_SHOP[9], 24, 344, 3, 24, 1);
                    // Owned count of the item under the cursor.
                    CUtil.mes(m_gList, "" + CData.m_nItem[n], 96, 368, 3, 24, 2);
                }
            }
        }

        switch(mode) {
            case 0:
                //購入
                for(i = 0; i < 8; i++) {
                    n = m_nList[i];
                    if(n != 127) {
                        // Only the cursor row uses colour 3, and only while the player can afford
                        // it.
                        c = (i == cur && CItem.price(n) <= CData.m_nGold) ? 3 : 2;
                        m_gList.drawBitmap(CItem.icon(n), 84, 10 + 32 * i, null);    //アイコン
                        CUtil.mes(m_gList, CItem.name(n), 108, 8 + 32 * i, c, 24, 1);   //名前
                        CUtil.mes(m_gList, "" + CItem.price(n), 392, 8 + 32 * i, c, 24, 2);   //価格
                    }
                }
                //パーティの装備との比較
                n = m_nList[cur];
                // For item types above 21, shows each party member's comparison: type 22 is
                // checked against equipment slot 0, type 23 against slot 1, any other type gets
                // state 3.
                if(n != 127 && CItem.type(n) > 21) {
                    for(i = 0; i < 3; i++) {
                        c = CData.m_nParty[i];
                        if(c != 127) {
                            int state;
                            if(CItem.type(n) == 22) {
                                // State 2 means already equipped, 1 means its pow is not above the
                                // equipped one, 0 means stronger; e.g. pow 12 against an equipped
                                // 10 gives 0.
                                if(n == CData.m_nEquip[c][0]) state = 2;
                                else state = (CItem.pow(n) <= CItem.pow(CData.m_nEquip[c][0])) ? 1 : 0;
                            } else if(CItem.type(n) == 23) {
                                if(n == CData.m_nEquip[c][1]) state = 2;
                                else state = (CItem.pow(n) <= CItem.pow(CData.m_nEquip[c][1])) ? 1 : 0;
                            } else {
                                state = 3;
                            }
                            m_gList.drawBitmap(CData.chr(CData.m_nChr[c]), 144 + 96 * i, 344, null);
                            CUtil.mes(m_gList, CConst.SHOP_STATE[state], 192 + 96 * i, 368, 2, 24, 1);
                        }
                    }
                }
                break;

            case 1:
                //売却
                m_gList.drawBitmap(CData.icon(16), 184, 268, null); //左ページ
                // Page indicator shows the 1-based page out of a fixed 10.
                CUtil.num(m_gList, m_nPage + 1, 216, 268);
                m_gList.drawBitmap(CData.icon(19), 232, 268, null);
                CUtil.num(m_gList, 10, 260, 268); //ページ数
                m_gList.drawBitmap(CData.icon(17), 280, 268, null); //右ページ
                for(i = 0; i < 8; i++) {
                    n = m_nList[i];
                    if(n != 127) {
                        m_gList.drawBitmap(CItem.icon(n), 84,  8 + 32 * i, null);                                                   //アイコン
                        CUtil.mes(m_gList, CItem.name(n), 108,   8 + 32 * i, (i == cur) ? 3 : 2, 24, 1);   //名前
                        CUtil.mes(m_gList, CConst.MSG[4], 348,   8 + 32 * i, (i == cur) ? 3 : 2, 24, 1);
                        CUtil.mes(m_gList, "" + CData.m_nItem[n], 392,   8 + 32 * i, (i == cur) ? 3 : 2, 24, 2);   //数
                    }
                }
                break;
        }
    }

    //アイテムセット
    private void setItem(int page, int type) {
        // Fills the eight rows with ids of held items (count above 0), skipping the first page * 8
        // matches; type 127 matches any item, a type above 23 matches every type above 23, any
        // other value matches that type exactly.
        int i, j, n;

        n = 0;
        j = 0;

        for(i = 0; i < 8; i++) m_nList[i] = 127;
        // j counts matches skipped so far; once it reaches page * 8, matches are stored. Example:
        // page 1 skips the first 8 held items and lists the 9th to 16th, stopping at 8 rows;
        // unfilled rows stay 127.
        for(i = 0; i < 128; i++) {
            if(type == 127) {
                if ((page * 8) <= j) {
                    if(CData.m_nItem[i] > 0) {
                        m_nList[n] = i;
                        if(++n > 7) break;
                    }
                } else {
                    if(CData.m_nItem[i] > 0) j++;
                }
            } else if(type > 23) {
                if((page * 8) <= j && CItem.type(i) > 23) {
                    if(CData.m_nItem[i] > 0) {
                        m_nList[n] = i;
                        if(++n > 7) break;
                    }
                } else {
                    if(CData.m_nItem[i] > 0 &&CItem.type(i) > 23) j++;
                }
            } else {
                if((page * 8) <= j && CItem.type(i) == type) {
                    if(CData.m_nItem[i] > 0) {
                        m_nList[n] = i;
                        if(++n > 7) break;
                    }
                } else {
                    if(CData.m_nItem[i] > 0 && CItem.type(i) == type) j++;
                }
            }
        }
    }
    
    //リストの移動
    private void renderMoveList(Canvas gra, int sctime, boolean in) {
        // The eased offset runs up to 408 pixels.
        int y = CMath.fx_ease(CMath.fx_div(sctime, MOVE_TIME));
        y = CMath.fx_mul(y, CMath.i2fx(408));
        // Sliding in moves the list from y -368 towards 40, where the buy and sell phases draw it;
        // sliding out runs the other way.
        if(in) y = CMath.fx2i(y + 2048) - 368;
        else y = 40 - CMath.fx2i(y + 2048);
        gra.drawBitmap(m_iList, 120, y, null);
        // The menu bar is drawn after the list so the list passes under it.
        gra.drawBitmap(m_iMenu, 0, 0, null);
    }
    
    //サウンド系
    public int bgm() {
        // Sound ids requested by the last update, -1 meaning none.
        return m_nBgm;
    }
    public int se() {
        return m_nSe;
    }
}
