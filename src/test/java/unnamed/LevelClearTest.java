package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The level clear tally pays the bonus; every fourth level is a bonus round; a new group of
 * four levels loads its file; after level 20 the game ends.
 */
public class LevelClearTest
{
	@Test
	public void tallyBonusRoundNewGroupAndTheEnd()
	{
		Harness.startToMainMenu();
		Harness.newGameToPlay();
		GameCanvas.level = 3;
		int before = GameCanvas.score;
		Harness.clearTheLevel();
		// The tally counts the bonus down into the score; a key pays the rest and goes on.
		Harness.await("the tally runs", 3, () -> GameCanvas.score > before);
		Harness.tapUntil("level 4's intro", Harness.FIRE, () -> GameCanvas.state == 1);
		assertEquals(4, GameCanvas.level);
		assertTrue((GameCanvas.score - before) % 2 == 0);

		// Level 4 is a bonus round: 30 pieces, a timer and its warning, then the level ends.
		Harness.tapUntil("the bonus round", Harness.FIRE, () -> GameCanvas.state == 2);
		assertTrue(GameCanvas.bonusRound);
		assertEquals(17, GameCanvas.items[29].type);
		GameCanvas.bonusTimer = 110;
		Harness.await("the warning", 2, () -> GameCanvas.messageIndex == 57);
		Harness.await("the round's end", 9, () -> GameCanvas.state == 8);

		// Level 5 starts a new group: its file, res3.dat, is loaded first.
		Harness.tapUntil("the group loader", Harness.FIRE, () -> GameCanvas.state == 6);
		Harness.await("level 5's intro", 10, () -> GameCanvas.state == 1);
		assertEquals(5, GameCanvas.level);
		assertEquals(7, GameCanvas.resourceCount);

		// After level 20 the game ends.
		Harness.tapUntil("play", Harness.FIRE, () -> GameCanvas.state == 2);
		GameCanvas.level = 20;
		Harness.clearTheLevel();
		Harness.tapUntil("game over", Harness.FIRE, () -> GameCanvas.state == 3);
		assertEquals(1, GameCanvas.level);
	}
}
