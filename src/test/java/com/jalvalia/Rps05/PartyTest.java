package com.jalvalia.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

/** J17 the companion joins and is named, J16 the party keeper's screen. */
public class PartyTest extends GameTest {
	/** Whether the companion's green shows in the middle of party slot i's tile on the map. */
	private boolean companionAt(int i) {
		int p = tileMiddle(CData.m_nPosX[i] - CData.m_nPosX[0], CData.m_nPosY[i] - CData.m_nPosY[0]);
		return Color.green(p) > 180 && Color.red(p) < 120;
	}

	@Test
	public void companionJoinsIsNamedAndKeeperChangesTheParty() throws Exception {
		newGame();
		for (int i = 0; i < 3; i++) walk(LEFT);
		h.press(A);
		readOn();
		h.waitFor(() -> h.mode() == 10, 5000);
		assertEquals(1, CData.m_nParty[1]);
		assertEquals(1, CData.m_nMate[1]);
		h.frames(40);
		// イ, シ, シ, then B takes the last one back, C confirms
		for (int k : new int[] { RIGHT, A, DOWN, A, A, B }) h.press(k);
		h.save("name");
		h.press(C);
		h.waitFor(() -> h.mode() == 3, 5000);
		assertEquals("\u30a4\u30b7", CData.m_szName[1]);
		h.waitFor(() -> phase() == 10, 5000);
		h.frames(2);
		h.save("named");
		readOn();
		walk(LEFT);
		assertEquals("the companion has left the map", 7, CData.m_nPosX[0]);

		for (int i = 0; i < 3; i++) walk(DOWN);
		for (int i = 0; i < 2; i++) walk(LEFT);
		assertTrue(companionAt(1));
		keeper();
		h.press(A);
		assertEquals("the hero is fixed", 2, priv(CParty.class, "m_nPhase"));
		h.press(RIGHT);
		h.press(A);
		h.press(A);
		h.save("party");
		assertEquals("removed", 127, CData.m_nParty[1]);
		h.press(B);
		h.waitFor(() -> h.mode() == 3, 5000);
		readOn();
		assertFalse(companionAt(1));

		// slot 1 again, the companion's cell
		keeper();
		for (int k : new int[] { RIGHT, A, RIGHT, A, B }) h.press(k);
		h.waitFor(() -> h.mode() == 3, 5000);
		readOn();
		assertEquals(1, CData.m_nParty[1]);
		assertTrue(companionAt(1));
	}

	/** A on the party keeper, yes: the party screen once it has slid in. */
	private void keeper() throws Exception {
		h.press(A);
		h.waitFor(() -> phase() == 13, 5000);
		h.press(A);
		h.waitFor(() -> h.mode() == 11, 5000);
		h.frames(40);
	}
}
