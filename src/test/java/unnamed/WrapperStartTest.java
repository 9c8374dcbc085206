/*
 * Picks Start on the portal menu, then waits until the game's canvas is current and its loop runs
 * with a sound player.
 */
package unnamed;

import org.junit.Test;

/** WRAPPER's Start (WRAPPER.retryStart) runs the game behind the portal menu. */
public class WrapperStartTest
{
	@Test
	public void startRunsTheGame()
	{
		WrapperTest.startToMenu();
		WrapperTest.choose((MenuCanvas) Harness.current(), "Start");
		Harness.await("the game's canvas shows", 5, () -> Harness.current() == Harness.canvas());
		// Loading counts as done once resourceCursor has reached resourceCount.
		Harness.await("the game's loop runs and loads its files", 30, () -> GameCanvas.running
				&& GameCanvas.soundPlayer != null && GameCanvas.resourceCursor == GameCanvas.resourceCount);
	}
}
