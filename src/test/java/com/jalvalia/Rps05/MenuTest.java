package com.jalvalia.Rps05;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;

/** J15 the menu's entries, J14 the town's shop. */
public class MenuTest extends GameTest {
	static int menuPhase() {
		return priv(CMenu.class, "m_nPhase");
	}

	@Test
	public void itemsRestoreOnlyWhatIsMissingAndUseOneEach() throws Exception {
		newGame();
		CData.m_nItem[0] = 2;
		CData.m_nItem[14] = 1;
		CData.m_nHp[0] = 20;
		openMenu();
		entry(0);
		pick();
		h.press(A);
		assertEquals(CData.m_nMHp[0], CData.m_nHp[0]);
		assertEquals(1, CData.m_nItem[0]);
		h.press(A);
		assertEquals("nothing to restore: refused", 1, CData.m_nItem[0]);
		h.save("menu_items");
		// the last herb: the list shown after it is the sword's row
		CData.m_nHp[0] = 20;
		h.press(A);
		assertEquals(0, CData.m_nItem[0]);
		h.press(B);
		settle();
		Bitmap list = (Bitmap) Host.field(CMenu.class, "m_iList").get(null);
		assertTrue("the sword's icon in the first row", Color.blue(list.getPixel(84 + 12, 8 + 12)) > 150);
		// the sword is not usable here
		h.press(A);
		assertEquals(4, menuPhase());
		assertEquals(1, CData.m_nItem[14]);
		h.press(B);
		settle();
		h.press(B);
		h.waitFor(() -> h.mode() == 3, 5000);
	}

	@Test
	public void skillsHealSpendMpAndSwapRows() throws Exception {
		newGame();
		CData.m_nSkill[0][1] = 6;
		CData.m_nHp[0] = 10;
		int mp = CData.m_nMp[0];
		openMenu();
		entry(1);
		pick();
		// the heal: the row twice, then the member
		h.press(A);
		pick();
		h.press(A);
		assertEquals(CData.m_nMHp[0], CData.m_nHp[0]);
		assertEquals(mp - 3, CData.m_nMp[0]);
		h.save("menu_skills");
		h.press(B);
		settle();
		pick();
		// without MP the heal is refused
		CData.m_nMp[0] = 2;
		h.press(A);
		h.press(A);
		assertEquals(3, priv(CMenu.class, "m_nStep"));
		// A on another row swaps the two skills
		h.press(DOWN);
		h.press(A);
		assertArrayEquals(new int[] { 6, 4 }, new int[] { CData.m_nSkill[0][0], CData.m_nSkill[0][1] });
	}

	@Test
	public void equipmentShowsFittingItemsAndChangesStats() throws Exception {
		newGame();
		CData.m_nItem[14] = 1;
		CData.m_nItem[15] = 1;
		int ap = CData.m_nAp[0];
		openMenu();
		entry(2);
		pick();
		pick();
		assertEquals("only the weapon fits the weapon slot", 14, ((int[]) Host.field(CMenu.class, "m_nList").get(null))[0]);
		assertEquals(127, ((int[]) Host.field(CMenu.class, "m_nList").get(null))[1]);
		h.save("menu_equip");
		h.press(A);
		assertEquals(14, CData.m_nEquip[0][0]);
		assertEquals("the old sword back in the bag", 1, CData.m_nItem[4]);
		assertEquals(0, CData.m_nItem[14]);
		assertEquals(ap - 5 + 12, CData.m_nAp[0]);
	}

	private static int[] list() throws Exception {
		return (int[]) Host.field(CMenu.class, "m_nList").get(null);
	}

	@Test
	public void questListsAndUnlockedPictures() throws Exception {
		newGame();
		CData.m_nQuest[0] = 2;
		CData.m_nQuest[2] = 1;
		CData.m_nSQ[40] = 2;
		openMenu();
		entry(3);
		assertArrayEquals("known quests only", new int[] { 0, 2, 127 }, java.util.Arrays.copyOf(list(), 3));
		h.save("menu_quests");
		h.press(B);
		settle();
		entry(2);
		h.press(A);
		assertEquals("picture 0 opens", 4, priv(CMenu.class, "m_nStep"));
		h.frames(2);
		h.save("menu_picture");
		h.press(B);
		h.press(RIGHT);
		h.press(A);
		assertEquals("picture 1 is locked", 2, priv(CMenu.class, "m_nStep"));
	}

	@Test
	public void systemRowsTakeEffectAndAreKept() throws Exception {
		newGame();
		int speed = CData.m_nMsgSpeed;
		openMenu();
		entry(6);
		h.press(DOWN);
		h.press(DOWN);
		h.press(RIGHT);
		h.press(DOWN);
		h.press(RIGHT);
		assertEquals("frame rate at once", CConst.FPS[2], CData.FPS);
		h.save("menu_system");
		h.press(B);
		h.waitFor(() -> menuPhase() == 2, 5000);
		assertEquals((speed + 1) % 3, CData.m_nMsgSpeed);
		assertEquals((speed + 1) % 3, CData.get(4545));
		assertEquals(2, CData.get(4546));
		// back as they were (at 60 frames a second the slides take more frames)
		entry(0);
		h.waitFor(() -> priv(CMenu.class, "m_nStep") == 2, 5000);
		h.press(DOWN);
		h.press(DOWN);
		h.press(LEFT);
		h.press(DOWN);
		h.press(LEFT);
		h.press(B);
		h.waitFor(() -> menuPhase() == 2, 5000);
		assertEquals(speed, CData.m_nMsgSpeed);
		assertEquals(CConst.FPS[1], CData.FPS);
	}

	@Test
	public void shopSellsBuysAndRefuses() throws Exception {
		newGame();
		CData.m_nItem[0] = 1;
		CData.m_nItem[2] = 1;
		for (int i = 0; i < 3; i++) walk(DOWN);
		for (int i = 0; i < 3; i++) walk(RIGHT);
		h.press(A);
		readOn();
		h.waitFor(() -> h.mode() == 8, 5000);
		settle();
		// buy: the silver sword (row 4), then again with too little gold
		pick();
		for (int i = 0; i < 4; i++) h.press(DOWN);
		h.press(A);
		assertEquals(200, CData.m_nGold);
		assertEquals(1, CData.m_nItem[14]);
		h.save("shop_buy");
		h.press(A);
		assertEquals("gold short", 200, CData.m_nGold);
		assertEquals(1, CData.m_nItem[14]);
		// a full stock of herbs (99) takes no more
		CData.m_nItem[0] = 99;
		for (int i = 0; i < 4; i++) h.press(UP);
		h.press(A);
		assertEquals(200, CData.m_nGold);
		assertEquals(99, CData.m_nItem[0]);
		CData.m_nItem[0] = 1;
		h.press(B);
		settle();
		// sell: the herb for half its price; the elixir (price 0) is refused
		h.press(RIGHT);
		pick();
		h.press(A);
		assertEquals(205, CData.m_nGold);
		assertEquals(0, CData.m_nItem[0]);
		h.press(A);
		assertEquals(205, CData.m_nGold);
		assertEquals(1, CData.m_nItem[2]);
		h.save("shop_sell");
		h.press(B);
		settle();
		h.press(B);
		h.waitFor(() -> h.mode() == 3, 5000);
		readOn();
		assertTrue(phase() == 1);
	}
}
