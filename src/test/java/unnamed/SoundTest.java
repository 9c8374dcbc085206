package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Jobs 1 and 7: after the prompt's Yes the menu tune plays through SoundPlayer, on the sound
 * device's stand-in, and repeats; Options' sound off stops it.
 */
public class SoundTest
{
	/** A private field of SoundPlayer. */
	private static Object soundPlayerField(String name)
	{
		try
		{
			Field field = SoundPlayer.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	@Test
	public void menuTunePlaysAfterYesAndStopsWithSoundOff() throws Exception
	{
		Harness.startToLoaded();
		Harness.tapUntil("the sound prompt", Harness.FIRE, () -> GameCanvas.state == 11);
		Harness.tapUntil("the main menu", Harness.POUND, () -> GameCanvas.state == 0);
		Player tune = ((Player[]) soundPlayerField("players"))[0];
		Harness.await("the menu tune plays", 10, () -> soundPlayerField("current") == tune
				&& tune.getState() == Player.STARTED && tune.getMediaTime() > 0);
		long[] last = {0};
		Harness.await("the tune starts again after its end", 10, () ->
		{
			long time = tune.getMediaTime();
			boolean again = time < last[0];
			last[0] = time;
			return again;
		});
		assertEquals(Player.STARTED, tune.getState());

		// Options, then its sound item: off.
		Harness.awaitMenuOpen();
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.FIRE);
		Harness.awaitMenuOpen();
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.FIRE);
		assertEquals("SOUND OFF", GameCanvas.texts[48].toString());
		Harness.await("the tune stops", 5, () -> tune.getState() != Player.STARTED);
		assertNull(soundPlayerField("current"));
		assertEquals(0, tune.getMediaTime());
	}
}
