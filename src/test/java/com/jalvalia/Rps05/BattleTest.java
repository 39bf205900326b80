package com.jalvalia.Rps05;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12 battles (the town's trainer and boss guard), J13 game over, J18 the ending. */
public class BattleTest extends GameTest {
	static final int COMMAND = 6, LIST = 8, ENEMY = 10, ESCAPE = 22, WIN = 24, LOSE = 25;

	static int phase7() {
		return priv(CBattle.class, "m_nPhase");
	}

	/** Walks from the start to stand left of the trainer (16,10), or of the boss guard (16,13). */
	private void toTrainer(boolean guard) throws Exception {
		for (int i = 0; i < (guard ? 5 : 2); i++) walk(DOWN);
		for (int i = 0; i < 6; i++) walk(RIGHT);
	}

	/** A on the one ahead, through its pages (and yes) into the battle's command row. */
	private void challenge() throws Exception {
		h.press(A);
		readOn();
		h.waitFor(() -> h.mode() == 7 && phase7() == COMMAND, 10000);
		h.frames(2);
	}

	/** A on each result page until the battle is left. */
	private void finish() throws Exception {
		while (h.mode() == 7) {
			h.waitFor(() -> h.mode() != 7 || phase7() >= ESCAPE && phase7() <= 27, 30000);
			if (h.mode() == 7) h.press(A);
		}
	}

	/** The title (it starts on load once a save exists), the first slot. */
	private void loadGame() throws Exception {
		h.waitFor(() -> h.mode() == 1, 120000);
		h.frames(20);
		h.press(A);
		h.waitFor(() -> h.mode() == 2, 5000);
		h.frames(20);
		h.press(A);
		h.waitFor(() -> h.mode() == 3, 10000);
	}

	@Test
	public void autoBattleIsWonWithExpGoldLevelAndSkill() throws Exception {
		newGame();
		CData.m_nExp[0] = 90;
		toTrainer(false);
		challenge();
		h.press(C);
		h.waitFor(() -> phase7() == WIN, 60000);
		h.save("battle_win");
		finish();
		assertEquals(3, h.mode());
		assertEquals(512, CData.m_nGold);
		assertEquals("90 + 40 exp passes 99", 2, CData.m_nLv[0]);
		assertEquals(30, CData.m_nExp[0]);
		assertArrayEquals("the level's skill learned", new int[] { 4, 6, 127, 127, 127, 127, 127, 127 }, CData.m_nSkill[0]);
		assertEquals("the bat always drops a herb", 1, CData.m_nItem[0]);
		h.waitFor(() -> phase() == 10, 5000);
		readOn();
	}

	@Test
	public void fasterEnemyActsFirstAndALossTheEventAllowsReturnsToTheMap() throws Exception {
		newGame();
		CData.m_nHp[0] = 1;
		boolean[] special = (boolean[]) Host.field(CBattle.class, "m_bBCmdSp").get(null);
		special[3] = true;
		// the hero's sword made to strike every enemy
		((int[]) Host.field(CItem.class, "m_nTarget").get(null))[4] = 1;
		toTrainer(false);
		challenge();
		assertFalse("an earlier battle's special move is not carried over", special[3]);
		h.press(A);
		h.waitFor(() -> phase7() == ENEMY, 5000);
		h.press(B);
		h.waitFor(() -> phase7() == COMMAND, 5000);
		h.press(A);
		h.waitFor(() -> phase7() == ENEMY, 5000);
		h.press(A);
		h.waitFor(() -> phase7() == LOSE, 30000);
		assertEquals("the bat (speed 9) struck before the hero could", 16, ((int[]) Host.field(CBattle.class, "m_nHp").get(null))[3]);
		finish();
		assertEquals(3, h.mode());
		assertEquals(1, CData.m_nHp[0]);
		// the script resumes after its `e marker: the trainer's line for a loss
		h.waitFor(() -> phase() == 10, 5000);
		readOn();
	}

	@Test
	public void skillsNeedMpItemsAreUsedUpAndEscapeWorksWhereAllowed() throws Exception {
		newGame();
		CData.m_nMHp[0] = 900;
		CData.m_nHp[0] = 500;
		CData.m_nMp[0] = 1;
		CData.m_nItem[0] = 1;
		toTrainer(false);
		challenge();
		// the heal costs 3 MP: refused with 1
		h.press(RIGHT);
		h.press(A);
		h.waitFor(() -> phase7() == LIST, 5000);
		h.press(A);
		assertEquals(LIST, phase7());
		h.press(B);
		h.waitFor(() -> phase7() == COMMAND, 5000);
		// the herb on the hero: used up, HP restored
		h.press(RIGHT);
		h.press(A);
		h.waitFor(() -> phase7() == LIST, 5000);
		h.press(A);
		h.press(A);
		h.waitFor(() -> phase7() == COMMAND, 30000);
		assertEquals(0, CData.m_nItem[0]);
		int hp = ((int[]) Host.field(CBattle.class, "m_nHp").get(null))[0];
		assertTrue("healed " + hp, hp > 500 - 12 + 20);
		for (int i = 0; i < 20 && phase7() != ESCAPE; i++) {
			h.waitFor(() -> phase7() == COMMAND || phase7() == ESCAPE, 30000);
			if (phase7() == ESCAPE) break;
			h.press(LEFT);
			h.press(A);
		}
		h.waitFor(() -> phase7() == ESCAPE, 30000);
		finish();
		assertEquals(3, h.mode());
	}

	@Test
	public void bossCannotBeEscapedAndItsLossIsGameOver() throws Exception {
		newGame();
		saveGame();
		toTrainer(true);
		challenge();
		h.save("boss");
		h.press(LEFT);
		h.press(A);
		assertEquals("escape refused", COMMAND, phase7());
		h.press(C);
		finish();
		assertEquals(13, h.mode());
		h.frames(30);
		h.save("gameover");
		loadGame();
		assertEquals("sub-quest 63 marked in the last slot: picture 23", 3, CData.m_nSQ[63]);
	}

	@Test
	public void sageRunsTheEndingOnlyOnceTheBossIsBeaten() throws Exception {
		newGame();
		for (int i = 0; i < 3; i++) walk(UP);
		for (int i = 0; i < 6; i++) walk(LEFT);
		walk(UP);
		saveGame();
		h.press(A);
		readOn();
		assertEquals("before the boss he only talks", 3, h.mode());
		CData.setSw(5, 1);
		h.press(A);
		readOn();
		h.waitFor(() -> h.mode() == 12, 5000);
		h.frames(40);
		h.save("ending");
		loadGame();
		assertEquals("quest 0 finished", 3, CData.m_nQuest[0]);
		assertEquals(1, CData.getSw(255));
	}
}
