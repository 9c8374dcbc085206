package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ColoJumpMain passes Checker, runs GameCanvas's loop, loads every file and opens the menu. */
public class StartTest
{
	@Test
	public void startsTheLoopLoadsEveryFileAndOpensTheMainMenu()
	{
		Harness.startToLoaded();
		assertNotNull("the font sheet is loaded", GameCanvas.sprites[1]);
		assertNotNull("the tile map is loaded", GameCanvas.mapData);
		assertNotNull("the second wave table is loaded", GameCanvas.pngChunks[3]);
		Harness.tap(Harness.FIRE);
		// A first run asks about sound; '#' turns it on and opens the main menu.
		Harness.await("the sound prompt", 10, () -> GameCanvas.state == 11);
		Harness.tap(Harness.POUND);
		Harness.await("the main menu", 10, () -> GameCanvas.state == 0);
		assertEquals("NEW GAME", GameCanvas.texts[GameCanvas.menuItems[0][0]].toString());
		for (int i = 0; i < GameCanvas.menuItems[0].length; ++i)
		{
			assertTrue(GameCanvas.texts[GameCanvas.menuItems[0][i]].length() > 0);
		}
	}
}
