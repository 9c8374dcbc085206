package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** New game shows the level intro, then play: walk, climb, the key and the exit. */
public class NewGameTest
{
	@Test
	public void introThenPlayUpToTheExit()
	{
		Harness.startToMainMenu();
		Harness.tapUntil("the level intro", Harness.FIRE, () -> GameCanvas.state == 1);
		assertEquals("LEVEL 1", GameCanvas.texts[42].toString());
		assertEquals("   X  3", GameCanvas.texts[43].toString());
		Harness.tapUntil("play", Harness.FIRE, () -> GameCanvas.state == 2);

		int startX = GameCanvas.playerX;
		Harness.hold(Harness.RIGHT, 300);
		assertTrue("walks right", GameCanvas.playerX > startX);
		Harness.hold(Harness.LEFT, 600);
		assertTrue("walks left", GameCanvas.playerX < startX);

		// Up climbs through a gap over the player onto the next platform, for a point.
		Harness.await("standing", 2, () -> GameCanvas.scrollState == 0);
		GameCanvas.platforms[1].speed = 1;
		GameCanvas.platforms[1].x = GameCanvas.playerX - 12;
		Harness.tap(Harness.UP);
		Harness.await("on platform 1", 3, () -> GameCanvas.platformIndex == 1
				&& GameCanvas.scrollState == 0);
		assertTrue(GameCanvas.score >= 1);

		// The key opens the exit, and the exit clears the level.
		Harness.clearTheLevel();
	}
}
