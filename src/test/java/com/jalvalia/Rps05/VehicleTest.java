package com.jalvalia.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

/** J9 ship, J10 dragon, J11 encounters, J19 back to the title from the sign's script. */
public class VehicleTest extends GameTest {
	/** New game, out of the town's door onto the field at (20,21). */
	private void toField() throws Exception {
		newGame();
		for (int i = 0; i < 6; i++) walk(DOWN);
		h.waitFor(() -> CData.m_nMap == 0, 5000);
		waitStand();
	}

	/** Whether the dragon's green shows in the middle of the tile dx, dy from the leader's. */
	private boolean dragonAt(int dx, int dy) {
		int p = tileMiddle(dx, dy);
		return Color.green(p) > 180 && Color.red(p) < 120;
	}

	@Test
	public void shipSailsWaterAndLeavesOnLand() throws Exception {
		toField();
		walk(DOWN);
		walk(DOWN);
		for (int i = 0; i < 4; i++) walk(RIGHT);
		walk(DOWN);
		h.waitFor(() -> CData.m_nState == CMap.eST_ship, 5000);
		assertEquals(24, CData.m_nPosY[0]);
		assertTrue("the dragon at (17,22) seen from the ship", dragonAt(-7, -2));
		walk(DOWN);
		walk(RIGHT);
		assertEquals(25, CData.m_nPosX[0]);
		assertEquals(25, CData.m_nPosY[0]);
		h.save("ship");
		walk(UP);
		walk(UP);
		h.waitFor(() -> CData.m_nState == CMap.eST_walk, 5000);
		waitStand();
		assertEquals(23, CData.m_nPosY[0]);
		assertEquals(25, CData.m_nShipX);
		assertEquals(24, CData.m_nShipY);
		// on foot the water beside the ship stays closed
		walk(RIGHT);
		walk(DOWN);
		assertEquals(23, CData.m_nPosY[0]);
	}

	@Test
	public void dragonFliesOverAnythingAndLandsOnFreeGround() throws Exception {
		toField();
		assertTrue("the dragon at (17,22)", dragonAt(-3, 1));
		walk(DOWN);
		for (int i = 0; i < 3; i++) walk(LEFT);
		h.press(A);
		h.waitFor(() -> CData.m_nState == CMap.eST_fly && priv(CMap.class, "m_nPhase") == 1, 5000);
		walk(UP);
		walk(RIGHT);
		walk(RIGHT);
		assertEquals("over the wall", 19, CData.m_nPosX[0]);
		h.save("dragon");
		int ship = tileMiddle(5, 3);
		assertTrue("the ship's brown at (24,24)", Color.red(ship) > 120 && Color.green(ship) < 130);
		h.press(A);
		h.frames(10);
		assertEquals("no landing on the wall", CMap.eST_fly, CData.m_nState);
		walk(RIGHT);
		walk(RIGHT);
		h.press(A);
		h.frames(10);
		assertEquals("no landing on water", CMap.eST_fly, CData.m_nState);
		walk(LEFT);
		h.press(A);
		h.waitFor(() -> CData.m_nState == CMap.eST_walk, 5000);
		assertEquals(20, CData.m_nFlyX);
		assertEquals(21, CData.m_nFlyY);
		walk(DOWN);
		assertTrue("the dragon where it landed", dragonAt(0, -1));
	}

	@Test
	public void signReturnsToTheTitleOnYes() throws Exception {
		newGame();
		walk(UP);
		for (int i = 0; i < 4; i++) walk(LEFT);
		walk(UP);
		assertEquals(6, CData.m_nPosX[0]);
		assertEquals(7, CData.m_nPosY[0]);
		h.press(A);
		h.waitFor(() -> priv(CMap.class, "m_nPhase") == 13, 5000);
		h.frames(3);
		h.save("sign");
		h.press(DOWN);
		h.press(A);
		h.frames(5);
		assertEquals("no keeps the map", 3, h.mode());
		waitStand();
		h.press(A);
		h.waitFor(() -> priv(CMap.class, "m_nPhase") == 13, 5000);
		h.press(A);
		h.waitFor(() -> h.mode() == 1, 5000);
	}

	/** Back and forth west of x 16 (region 4, party 0), up to the given number of steps or a battle. */
	private void pace(int steps) throws Exception {
		walk(DOWN);
		for (int i = 0; i < 5; i++) walk(LEFT);
		for (int i = 0; i < steps && h.mode() == 3; i++) walk(i % 2 == 0 ? LEFT : RIGHT);
	}

	@Test
	public void fieldWalkMeetsTheRegionsParty() throws Exception {
		toField();
		pace(300);
		h.waitFor(() -> h.mode() == 7, 5000);
		assertEquals(0, CData.m_nEPNo);
		h.frames(40);
		h.save("encounter");
	}

	@Test
	public void bellStopsEncounters() throws Exception {
		toField();
		CData.m_nEquip[0][2] = 10;
		pace(60);
		assertEquals(3, h.mode());
	}
}
