/*
 * Checks that no frame runs while another screen covers the canvas, using the enemy freeze
 * countdown as the measure. It then checks that '#' opens the in-game menu, that play stays still
 * while it is open, and that Fire continues the same level.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** '#' pauses to the in-game menu, Continue resumes, and a hidden canvas is frozen. */
public class PauseTest
{
	@Test
	public void pauseContinueAndFreezeWhileHidden()
	{
		Harness.startToMainMenu();
		Harness.newGameToPlay();
		// A running freeze timer counts down once per frame, so it serves as a frame counter.
		Enemy.freezeTimer = 500;
		Display display = Display.getDisplay(GameCanvas.midlet);
		display.setCurrent(new Form("other"));
		Harness.await("hidden", 2, () -> !Harness.canvas().isShown());
		Harness.sleep(200);
		int frozen = Enemy.freezeTimer;
		Harness.sleep(500);
		assertEquals("no frame runs while hidden", frozen, Enemy.freezeTimer);
		display.setCurrent(Harness.canvas());
		Harness.await("frames run again", 2, () -> Enemy.freezeTimer < frozen);

		int x = GameCanvas.playerX;
		Harness.tap(Harness.POUND);
		Harness.await("the in-game menu", 2, () -> GameCanvas.state == 0);
		// Row 1 of menuItems is the in-game menu, and its first item, Continue, starts under the
		// cursor.
		assertEquals(26, GameCanvas.menuItems[1][0]);
		Harness.sleep(500);
		assertEquals("play waits", x, GameCanvas.playerX);
		Harness.tapUntil("play again", Harness.FIRE, () -> GameCanvas.state == 2);
		assertEquals(x, GameCanvas.playerX);
		assertTrue("the level goes on", Enemy.freezeTimer > 0);
	}
}
