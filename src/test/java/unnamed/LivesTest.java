package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Energy out costs a life and shows the level intro again; the last life ends the game. */
public class LivesTest
{
	/** Lets an enemy touch the player with one energy left. */
	private static void lastEnergyToAnEnemy()
	{
		GameCanvas.energy = 1;
		Enemy enemy = GameCanvas.enemies[0];
		Enemy.freezeTimer = 0;
		enemy.y = GameCanvas.playerY + GameCanvas.cameraY;
		enemy.x = GameCanvas.playerX;
	}

	@Test
	public void energyOutCostsALifeAndTheLastLifeEndsTheGame()
	{
		Harness.startToMainMenu();
		Harness.newGameToPlay();
		lastEnergyToAnEnemy();
		Harness.await("the level intro again", 3, () -> GameCanvas.state == 1);
		assertEquals(2, GameCanvas.lives);
		assertEquals("full energy again", 44, GameCanvas.energy);
		assertEquals("   X  2", GameCanvas.texts[43].toString());

		Harness.tapUntil("play", Harness.FIRE, () -> GameCanvas.state == 2);
		GameCanvas.lives = 1;
		lastEnergyToAnEnemy();
		Harness.await("game over", 3, () -> GameCanvas.state == 3);
		assertEquals(0, GameCanvas.lives);
	}
}
