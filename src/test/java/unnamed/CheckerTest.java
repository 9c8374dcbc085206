/*
 * Hides the first data file by renaming it, starts the MIDlet through the harness, waits until its
 * canvas is cleared, then checks the result before and after the file is put back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellato.ColoJumpMain;

import java.io.File;

import org.junit.Test;

/** Checker's two answers: without /res0.dat ColoJumpMain stops before the loop; with it, 0. */
public class CheckerTest
{
	@Test
	public void stopsWithoutTheFirstDataFileAndPassesWithIt() throws Exception
	{
		File data = new File(GameCanvas.class.getResource("/res0.dat").toURI());
		File aside = new File(data.getPath() + ".aside");
		// Renaming, not deleting, lets the same file be restored afterwards.
		assertTrue(data.renameTo(aside));
		try
		{
			Harness.start(ColoJumpMain.class.getName());
			Harness.await("the MIDlet is destroyed", 5, () -> GameCanvas.midlet != null
					&& GameCanvas.midlet.canvas == null);
			assertFalse("the loop never ran", GameCanvas.running);
			assertEquals(1, Checker.check(GameCanvas.midlet));
		}
		finally
		{
			// Restores the file even when an assertion above fails, so other tests still find it.
			assertTrue(aside.renameTo(data));
		}
		// The same stopped MIDlet is checked again, now with the file present.
		assertEquals(0, Checker.check(GameCanvas.midlet));
	}
}
