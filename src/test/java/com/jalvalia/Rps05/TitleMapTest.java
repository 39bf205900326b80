package com.jalvalia.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** J2 title, J3 new game, J6 walking, J8 warps. */
public class TitleMapTest extends GameTest {
	@Test
	public void titleCursorWrapsAndEntriesLead() throws Exception {
		begin(1);
		assertEquals(0, priv(CTitle.class, "m_nCur"));
		h.press(UP);
		assertEquals(2, priv(CTitle.class, "m_nCur"));
		h.press(DOWN);
		assertEquals(0, priv(CTitle.class, "m_nCur"));
		h.press(DOWN);
		h.press(A);
		h.waitFor(() -> h.mode() == 2, 5000);

		begin(1);
		h.press(UP);
		h.press(A);
		h.frames(2);
		assertEquals(1, h.mode());
		Intent web = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.game-maker.example/", web.getDataString());
	}

	@Test
	public void newGameOpensTheMapOfPdat() throws Exception {
		newGame();
		assertEquals(1, CData.m_nMap);
		assertEquals(10, CData.m_nPosX[0]);
		assertEquals(8, CData.m_nPosY[0]);
		assertEquals(500, CData.m_nGold);
		assertEquals(0, CData.m_nParty[0]);
		assertEquals(127, CData.m_nParty[1]);
	}

	@Test
	public void walkingScrollsTheMapAndWallsAndWaterBlock() throws Exception {
		newGame();
		int before = h.screen().getPixel(640, 360 + 48);
		walk(DOWN);
		assertEquals(9, CData.m_nPosY[0]);
		assertEquals(8, CData.m_nPosY[1]);
		walk(LEFT);
		assertEquals(9, CData.m_nPosX[0]);
		for (int i = 0; i < 8; i++) walk(LEFT);
		assertEquals("the town's wall stops the leader", 3, CData.m_nPosX[0]);
		assertEquals(0, priv(CMap.class, "m_nMapAni"));

		// out of the town onto the field: the wall and the water beside the door block
		for (int i = 0; i < 7; i++) walk(RIGHT);
		for (int i = 0; i < 5; i++) walk(DOWN);
		h.waitFor(() -> CData.m_nMap == 0, 5000);
		waitStand();
		walk(LEFT);
		walk(RIGHT);
		assertEquals(20, CData.m_nPosX[0]);
		assertEquals(21, CData.m_nPosY[0]);
		assertNotEquals(before, h.screen().getPixel(640, 360 + 48));
		// the field animates its tiles
		h.waitFor(() -> priv(CMap.class, "m_nMapAni") == 1, 5000);
	}

	@Test
	public void doorsWarpBothWays() throws Exception {
		newGame();
		for (int i = 0; i < 6; i++) walk(DOWN);
		h.waitFor(() -> CData.m_nMap == 0, 5000);
		assertEquals(20, CData.m_nPosX[0]);
		assertEquals(21, CData.m_nPosY[0]);
		waitStand();
		walk(UP);
		h.waitFor(() -> CData.m_nMap == 1, 5000);
		assertEquals(10, CData.m_nPosX[0]);
		assertEquals(13, CData.m_nPosY[0]);
		assertTrue(h.mode() == 3);
		h.save("town_after_warp");
	}
}
