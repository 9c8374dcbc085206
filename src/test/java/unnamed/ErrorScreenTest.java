package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** An exception in the loop shows the error screen with its message and an Exit. */
public class ErrorScreenTest
{
	@Test
	public void anErrorInTheLoopShowsTheErrorScreen() throws Exception
	{
		Harness.startToMainMenu();
		Harness.awaitMenuOpen();
		Harness.tapUntil("the level intro", Harness.FIRE, () -> GameCanvas.state == 1);
		// The intro animates the player sprite; without it the next frame throws.
		GameCanvas.sprites[3] = null;
		Harness.await("the error screen", 5, () -> Harness.current() instanceof Form);
		String message = ((StringItem) ((Form) Harness.current()).get(0)).getText();
		assertTrue(message, message.indexOf("sprites") >= 0);
		Harness.pressCommand("Exit");
		Harness.await("closed", 5, () -> GameCanvas.midlet.canvas == null);
	}
}
