package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from iMidlet's game: the ad step refuses the first destroy, then fxDestroy closes the MIDlet. */
public class IMidletExitTest
{
	@Test
	public void exitGoesThroughTheAdStepThenCloses()
	{
		Harness.start(iMidlet.class.getName());
		Harness.await("the game runs", 15, () -> GameCanvas.running && GameCanvas.state == 7
				&& GameCanvas.midlet == iMidlet.instance);
		Harness.await("every file loads", 30, () -> GameCanvas.soundPlayer != null
				&& GameCanvas.resourceCursor == GameCanvas.resourceCount);
		Harness.tapUntil("the sound prompt", Harness.FIRE, () -> GameCanvas.state == 11);
		Harness.tapUntil("the main menu", Harness.STAR, () -> GameCanvas.state == 0);
		// Up wraps from the first item to the last, Exit.
		Harness.tapUntil("the cursor on Exit", Harness.UP, () -> menuItem() == 3);
		Harness.tapUntil("the loop ends", Harness.FIRE, () -> !GameCanvas.running);

		// The loop has asked iMidlet to close: it refuses and shows the loader's screen again for
		// its ad step.
		Harness.await("the ad step", 10, () -> "app.loader.LoadingCanvas".equals(IMidletTest.currentName()));
		assertTrue(iMidlet.instance.bDestroyAdvShowed);
		assertNotNull("the MIDlet still runs", MIDletBridge.getMIDletContext(iMidlet.instance));

		Harness.await("fxDestroy closes the MIDlet", 15,
				() -> MIDletBridge.getMIDletContext(iMidlet.instance) == null);
		assertNull("the game was torn down", iMidlet.instance.canvas);
	}

	/** The main menu's item under the cursor. */
	private static int menuItem()
	{
		try
		{
			Field cursor = GameCanvas.class.getDeclaredField("cursor");
			cursor.setAccessible(true);
			return GameCanvas.menuItems[0][cursor.getInt(null)];
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
