/*
 * Picks More games, two Ups up from the first item, then checks that the game loop has stopped
 * with a Form shown. Choosing that Form's Exit command then tears the canvas down.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** More games ends the loop on a shown screen whose Exit closes the MIDlet. */
public class MoreGamesTest
{
	@Test
	public void moreGamesEndsOnAScreenWithExit() throws Exception
	{
		Harness.startToMainMenu();
		assertEquals("MORE GAMES", GameCanvas.texts[GameCanvas.menuItems[0][4]].toString());
		Harness.awaitMenuOpen();
		Harness.tap(Harness.UP);
		Harness.tap(Harness.UP);
		Harness.tap(Harness.FIRE);
		// Once the loop ends, this Form replaces the canvas as the current screen.
		Harness.await("a screen with Exit", 5, () -> Harness.current() instanceof Form);
		assertFalse(GameCanvas.running);
		Harness.pressCommand("Exit");
		Harness.await("closed", 5, () -> GameCanvas.midlet.canvas == null);
	}
}
