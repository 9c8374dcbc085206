/*
 * Walks the main menu by key taps from its first item. Before each set of taps it waits for the
 * menu's opening animation, since a menu takes keys only once open. Each screen it opens then
 * returns to state 0, the main menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help and the score table open from the main menu and close; Exit closes. */
public class MenusTest
{
	@Test
	public void helpScoreTableAndExit() throws Exception
	{
		Harness.startToMainMenu();
		Harness.awaitMenuOpen();
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.FIRE);
		Harness.await("help", 3, () -> GameCanvas.state == 12);
		// Help is left by the right soft key; the score table below is left by '#'.
		Harness.tapUntil("back", Harness.SOFT_RIGHT, () -> GameCanvas.state == 0);

		Harness.awaitMenuOpen();
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.FIRE);
		Harness.await("the score table", 3, () -> GameCanvas.state == 5);
		assertEquals("PLAYER     01000", GameCanvas.texts[32].toString());
		Harness.tapUntil("back", Harness.POUND, () -> GameCanvas.state == 0);

		Harness.awaitMenuOpen();
		Harness.tap(Harness.UP);
		Harness.tap(Harness.FIRE);
		Harness.await("closed", 5, () -> GameCanvas.midlet.canvas == null);
	}
}
