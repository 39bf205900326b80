/*
 * Presses keys on the first town's map and checks CData after each scripted event runs. The elder
 * hands out gold, a herb and quests only once. The inn charges and heals only on yes with enough
 * gold. Events with execution type 5 keep stepping until a wall stops them. The chest opens only
 * for the right four-digit code.
 */
package com.jalvalia.Rps05;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7: the town's elder, inn and locked chest run their scripts. */
public class EventTest extends GameTest {
	/** Presses A on the thing ahead and waits for its first page or question. */
	private void speak(int phase) throws Exception {
		// The two frames let the page draw before anything is read from it.
		h.press(A);
		h.waitFor(() -> phase() == phase, 5000);
		h.frames(2);
	}

	@Test
	public void elderTalksGivesAndSetsQuestsOnce() throws Exception {
		newGame();
		for (int i = 0; i < 4; i++) walk(UP);
		speak(10);
		h.save("elder");
		assertTrue("face", Host.field(CMap.class, "m_bFace").getBoolean(null));
		assertEquals(5, priv(CMap.class, "m_nFace"));
		assertTrue("name frame", Host.field(CMap.class, "m_bName").getBoolean(null));
		readOn();
		// New games start with 500 gold, so the elder gave 100.
		assertEquals(600, CData.m_nGold);
		assertEquals(2, CData.m_nItem[0]);
		assertEquals("quest known by name", 2, CData.m_nQuest[0]);
		assertEquals(2, CData.m_nSQ[0]);
		// Sub-quest slot 40 holds picture 0.
		assertEquals("picture 0 unlocked", 2, CData.m_nSQ[40]);
		// the second time he only talks
		speak(10);
		readOn();
		assertEquals(600, CData.m_nGold);
		assertEquals(2, CData.m_nItem[0]);
	}

	@Test
	public void innChargesAndRestoresOnlyOnYesWithTheFee() throws Exception {
		newGame();
		for (int i = 0; i < 3; i++) walk(RIGHT);
		CData.m_nHp[0] = 3;
		speak(13);
		h.press(A);
		// Yes on the inn's question leads to phase 12, and the fee of 10 takes 500 down to 490.
		h.waitFor(() -> phase() == 12, 5000);
		h.frames(5);
		h.save("inn");
		readOn();
		assertEquals(490, CData.m_nGold);
		assertEquals(CData.m_nMHp[0], CData.m_nHp[0]);

		CData.m_nHp[0] = 3;
		speak(13);
		// DOWN moves the answer to no before readOn presses A.
		h.press(DOWN);
		readOn();
		assertEquals("no keeps the gold", 490, CData.m_nGold);
		assertEquals(3, CData.m_nHp[0]);

		// With 5 gold, less than the fee of 10, the question still comes, but yes changes nothing.
		CData.m_nGold = 5;
		speak(13);
		readOn();
		assertEquals("too little gold changes nothing", 5, CData.m_nGold);
		assertEquals(3, CData.m_nHp[0]);
	}

	@Test
	public void selfMovingEventsStepOntoFreeFloorWhileTheLeaderWalks() throws Exception {
		newGame();
		// m_nEvt maps a tile [x][y] to an event index, and m_nEvtInfo[e][4] is that event's
		// execution type.
		int[][] evt = (int[][]) Host.field(CMap.class, "m_nEvt").get(null);
		int[][] info = (int[][]) Host.field(CMap.class, "m_nEvtInfo").get(null);
		// execution type 5 steps on in the event's direction: the trainer left along his row,
		// the sage up towards the town's wall
		int trainer = evt[16][10], sage = evt[4][4];
		CData.m_nEX[trainer] = 16; CData.m_nEY[trainer] = 10; CData.m_nEDir[trainer] = 4;
		CData.m_nEX[sage] = 4; CData.m_nEY[sage] = 4; CData.m_nEDir[sage] = 8;
		info[trainer][4] = info[sage][4] = 5;
		// Waiting until the trainer has started moving makes his walk overlap the leader's step.
		h.waitFor(() -> CData.m_nEMoveDir[trainer] > 0, 5000);
		walk(DOWN);
		assertEquals(9, CData.m_nPosY[0]);
		assertTrue("the leader's step ended while the trainer walked", CData.m_nEX[trainer] > 3 && CData.m_nEX[trainer] < 16);
		h.waitFor(() -> CData.m_nEX[trainer] == 3 && CData.m_nEMoveDir[trainer] == 0, 10000);
		h.frames(40);
		assertEquals("the wall stops the trainer", 3, CData.m_nEX[trainer]);
		assertEquals("and the sage, whatever lies above the leader", 3, CData.m_nEY[sage]);
		assertEquals(4, CData.m_nEX[sage]);
	}

	@Test
	public void chestOpensOnlyWithItsCode() throws Exception {
		newGame();
		for (int i = 0; i < 3; i++) walk(UP);
		for (int i = 0; i < 6; i++) walk(RIGHT);
		walk(UP);
		speak(10);
		h.press(A);
		h.waitFor(() -> phase() == 14, 5000);
		// A with every digit still 0.
		h.press(A);
		readOn();
		assertEquals("0000 is wrong", 0, CData.m_nItem[14]);
		assertEquals(0, CData.getSw(4));

		speak(10);
		h.press(A);
		h.waitFor(() -> phase() == 14, 5000);
		// down raises a digit, up lowers it (0 to 9), right moves on: 1 2 3 4
		int[] keys = { DOWN, RIGHT, DOWN, DOWN, RIGHT, DOWN, DOWN, DOWN, RIGHT, UP, UP, UP, UP, UP, UP };
		for (int k : keys) h.press(k);
		h.frames(2);
		h.save("numberlock");
		h.press(A);
		readOn();
		assertEquals(1, CData.m_nItem[14]);
		assertEquals(1, CData.getSw(4));
	}
}
