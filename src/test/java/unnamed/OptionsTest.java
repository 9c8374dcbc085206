package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options switch sound on and off (and off stays off), cycle the start level, bind keys. */
public class OptionsTest
{
	/** Taps the keys in order; a menu that changes needs its opening animation first. */
	private static void keys(int... codes) throws Exception
	{
		Harness.awaitMenuOpen();
		for (int code : codes)
		{
			Harness.tap(code);
		}
	}

	@Test
	public void soundStartLevelAndKeys() throws Exception
	{
		int down = Harness.DOWN, up = Harness.UP, fire = Harness.FIRE;
		Harness.startToMainMenu();
		assertFalse("sound was answered off", SoundPlayer.enabled);
		// Options: keys, sound, start level, back.
		keys(down, fire);
		keys(down, fire);
		assertEquals("SOUND  ON", GameCanvas.texts[48].toString());
		assertTrue(SoundPlayer.enabled);
		keys(fire);
		assertEquals("SOUND OFF", GameCanvas.texts[48].toString());

		GameCanvas.maxLevel = 2;
		keys(down, fire);
		assertEquals("START LEVEL 02", GameCanvas.texts[52].toString());
		keys(fire);
		assertEquals("START LEVEL 01", GameCanvas.texts[52].toString());

		// Keys: the left binding refuses '*' and the key of another binding, then takes '4'.
		keys(up, up, fire);
		keys(down, fire, Harness.STAR, up, '4');
		assertEquals("LEFT KEY  4", GameCanvas.texts[10].toString());
		assertEquals("CLIMB KEY ]", GameCanvas.texts[9].toString());

		// Back to the options, back to the main menu; in play sound stays off and '4' walks left.
		keys(down, down, fire);
		keys(down, down, down, fire);
		Harness.awaitMenuOpen();
		Harness.newGameToPlay();
		assertFalse(SoundPlayer.enabled);
		int x = GameCanvas.playerX;
		Harness.hold('4', 300);
		assertTrue(GameCanvas.playerX < x);
	}
}
