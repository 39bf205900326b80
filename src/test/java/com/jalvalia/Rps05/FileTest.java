package com.jalvalia.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5 save from the menu and from the map's save key, J4 load after a restart. */
public class FileTest extends GameTest {
	@Test
	public void savedGameSurvivesARestart() throws Exception {
		newGame();
		walk(DOWN);
		CData.m_nGold = 777;
		CData.m_nItem[0] = 3;

		// menu entry 7: the file screen in save mode; B leaves without saving
		openMenu();
		h.press(LEFT);
		h.press(A);
		h.waitFor(() -> h.mode() == 2, 5000);
		assertEquals(1, CData.m_nFileMode);
		h.frames(20);
		h.press(B);
		h.waitFor(() -> h.mode() == 4, 5000);
		h.frames(12);
		assertFalse(RAM.exists());

		h.press(A);
		h.waitFor(() -> h.mode() == 2, 5000);
		h.frames(20);
		h.press(A);
		h.waitFor(() -> h.mode() == 4, 10000);
		assertTrue(RAM.exists());
		assertEquals(0, CRam.getLastSlot());
		h.frames(12);
		h.press(B);
		h.waitFor(() -> h.mode() == 3, 5000);

		// the map's save key writes the last slot again and shows the banner
		walk(DOWN);
		h.press(C);
		h.waitFor(() -> priv(CMap.class, "m_nPhase") == 9, 5000);
		h.press(A);
		walk(DOWN);

		restart();
		assertEquals("the title starts on load", 1, priv(CTitle.class, "m_nCur"));
		h.press(A);
		h.waitFor(() -> h.mode() == 2, 5000);
		h.frames(20);
		h.save("file_load");
		h.press(A);
		h.waitFor(() -> h.mode() == 3, 10000);
		assertEquals(1, CData.m_nMap);
		assertEquals(10, CData.m_nPosX[0]);
		assertEquals(10, CData.m_nPosY[0]);
		assertEquals(777, CData.m_nGold);
		assertEquals(3, CData.m_nItem[0]);
		assertEquals(0, CData.m_nParty[0]);
	}

	@Test
	public void anEmptySlotStartsANewGame() throws Exception {
		newGame();
		walk(DOWN);
		CData.m_nGold = 777;
		saveGame();

		restart();
		h.press(A);
		h.waitFor(() -> h.mode() == 2, 5000);
		h.frames(20);
		h.press(DOWN);
		h.press(A);
		h.waitFor(() -> h.mode() == 3, 10000);
		assertEquals(1, CRam.getLastSlot());
		assertEquals(10, CData.m_nPosX[0]);
		assertEquals(8, CData.m_nPosY[0]);
		assertEquals(500, CData.m_nGold);
	}

	/** Ends the Activity and starts it again, up to the title. */
	private void restart() throws Exception {
		h.stopLoop();
		h.controller.pause().stop().destroy();
		begin(1);
	}
}
