package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, run on the game's own statics once the real start has loaded every
 * file and the loop has been stopped, so each frame step is taken by the test.
 */
public class PlayRulesTest
{
	@BeforeClass
	public static void loadThenStopTheLoop()
	{
		Harness.startToLoaded();
		GameCanvas.running = false;
		Harness.await("the loop ends", 5, () -> GameCanvas.midlet.canvas == null);
	}

	@Before
	public void standOnTheGround()
	{
		standOn(0);
		GameCanvas.energy = 44;
		GameCanvas.lives = 3;
		GameCanvas.score = 100;
		GameCanvas.hasKey = false;
		Enemy.freezeTimer = 0;
		for (int i = 0; i < GameCanvas.platforms.length; ++i)
		{
			GameCanvas.platforms[i].x = 1000;
			GameCanvas.platforms[i].speed = 0;
			GameCanvas.platforms[i].closed = false;
		}
	}

	private static void standOn(int platform)
	{
		GameCanvas.platformIndex = platform;
		GameCanvas.cameraY = -36 * platform;
		GameCanvas.scrollState = 0;
		GameCanvas.playerX = 100;
		GameCanvas.playerY = 204;
	}

	/** Opens a moving gap in the platform right over the player. */
	private static void gapOverPlayer(int platform)
	{
		GameCanvas.platforms[platform].x = GameCanvas.playerX - 10;
		GameCanvas.platforms[platform].speed = 1;
	}

	/** The frames of a climb or a fall, as updateGame takes them, until the player stands again. */
	private static void runSlide()
	{
		GameCanvas.checkCollision();
		for (int frame = 0; frame < 20 && GameCanvas.scrollState != 0; ++frame)
		{
			GameCanvas.stepSlide();
			GameCanvas.checkCollision();
		}
		assertEquals("the player stands again", 0, GameCanvas.scrollState);
	}

	@Test
	public void climbingAndFalling()
	{
		// Through a gap: the player lands on the next platform, one platform spacing up, for a point.
		gapOverPlayer(1);
		GameCanvas.startSlide();
		runSlide();
		assertEquals(1, GameCanvas.platformIndex);
		assertEquals(-36, GameCanvas.cameraY);
		assertEquals(101, GameCanvas.score);
		assertTrue("the gap closes behind the player", GameCanvas.platforms[1].closed);

		// Head against the platform above: back down onto the same platform, one energy less.
		GameCanvas.startSlide();
		runSlide();
		assertEquals(1, GameCanvas.platformIndex);
		assertEquals(43, GameCanvas.energy);

		// A closed gap holds the player; an open one under the feet drops one platform for a point.
		gapOverPlayer(1);
		runSlide();
		assertEquals(1, GameCanvas.platformIndex);
		GameCanvas.platforms[1].closed = false;
		runSlide();
		assertEquals(0, GameCanvas.platformIndex);
		assertEquals(0, GameCanvas.cameraY);
		assertEquals(100, GameCanvas.score);

		// Once the key is taken, a drop costs nothing; the ground never drops the player.
		standOn(1);
		GameCanvas.hasKey = true;
		runSlide();
		assertEquals(0, GameCanvas.platformIndex);
		assertEquals(100, GameCanvas.score);
		gapOverPlayer(0);
		runSlide();
		assertEquals(0, GameCanvas.platformIndex);
	}

	@Test
	public void enemiesCostEnergyUnlessFrozen()
	{
		Enemy enemy = GameCanvas.enemies[0];
		enemy.init(0, 8);
		enemy.x = GameCanvas.playerX;
		enemy.y = GameCanvas.playerY + GameCanvas.cameraY;
		enemy.checkHit();
		assertEquals(43, GameCanvas.energy);
		assertEquals(3, GameCanvas.lives);

		Enemy.freezeTimer = 100;
		enemy.checkHit();
		assertEquals(43, GameCanvas.energy);
		assertEquals(120, GameCanvas.score);
		// A killed enemy rises for 25 frames, then it is gone.
		for (int frame = 0; frame < 25; ++frame)
		{
			assertTrue(enemy.alive);
			enemy.update();
		}
		assertFalse(enemy.alive);

		// Away from the player nothing happens.
		Enemy.freezeTimer = 0;
		enemy.init(0, 8);
		enemy.x = GameCanvas.playerX + 100;
		enemy.checkHit();
		assertEquals(43, GameCanvas.energy);
	}

	private static Item itemAtPlayer(int type)
	{
		Item item = GameCanvas.items[0];
		item.init(type);
		Harness.putOnPlayer(item);
		return item;
	}

	@Test
	public void itemsTakeEffect()
	{
		itemAtPlayer(13).checkCollision();
		assertEquals("extra life", 4, GameCanvas.lives);
		GameCanvas.energy = 10;
		itemAtPlayer(15).checkCollision();
		assertEquals("full energy", 44, GameCanvas.energy);
		itemAtPlayer(16).checkCollision();
		assertEquals(110, GameCanvas.score);
		itemAtPlayer(17).checkCollision();
		assertEquals(130, GameCanvas.score);
		itemAtPlayer(14).checkCollision();
		assertEquals("freeze", 250, Enemy.freezeTimer);

		// A taken item shows its text rising for 25 frames and is then gone.
		Item taken = GameCanvas.items[0];
		assertEquals(25, taken.timer);

		// The exit does nothing without the key; the key opens it and the exit clears the level.
		int exitX = 120 - GameCanvas.sprites[20].width / 2;
		Item exit = GameCanvas.items[1];
		exit.init(20);
		assertEquals(exitX, exit.x);
		exit.y = 232 - GameCanvas.sprites[20].height;
		exit.checkCollision();
		assertFalse(GameCanvas.state == 8);
		itemAtPlayer(19).checkCollision();
		assertTrue(GameCanvas.hasKey);
		assertEquals("the key's banner", 55, GameCanvas.messageIndex);
		GameCanvas.playerX = exitX + 3;
		exit.checkCollision();
		assertEquals(8, GameCanvas.state);
	}

	private static void setPrivate(String name, Object value) throws Exception
	{
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void levelEndPaysTwoPointsForEachStartedHundredOfBonus() throws Exception
	{
		GameCanvas.level = 2;
		GameCanvas.bonusRound = false;
		setPrivate("bonusPoints", 1234);
		setPrivate("menuPhase", 0);
		setPrivate("lastKey", -5);
		Method levelEnd = GameCanvas.class.getDeclaredMethod("updateLevelEnd");
		levelEnd.setAccessible(true);
		levelEnd.invoke(null);
		// One frame of the tally moves 100 into 2 points, then the key pays 12 * 2 + 2 for 1134.
		assertEquals(100 + 2 + 24, GameCanvas.score);
		assertEquals(3, GameCanvas.level);
		assertEquals("     01234", GameCanvas.texts[45].toString().substring(6));
	}

	@Test
	public void aHighScoreIsInsertedInOrder()
	{
		GameCanvas.score = 750;
		GameCanvas.texts[30] = new StringBuffer("NEWNAME   ");
		GameCanvas.saveScores();
		assertEquals(800, GameCanvas.highScores[2]);
		assertEquals(750, GameCanvas.highScores[3]);
		assertEquals(700, GameCanvas.highScores[4]);
		assertEquals(200, GameCanvas.highScores[9]);
		assertEquals("NEWNAME    00750", GameCanvas.texts[35].toString());
		assertEquals("PLAYER     00700", GameCanvas.texts[36].toString());
	}
}
