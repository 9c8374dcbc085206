package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * After the prompt's Yes the menu tune plays through SoundPlayer, on the sound
 * device's stand-in, and repeats, as does a tune that replaces it; Options' sound off stops it.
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

	/** Waits until the tune's media time drops back by more than a second: its end. */
	private static void awaitItsEnd(String message, Player tune)
	{
		long[] last = {0};
		Harness.await(message, 10, () ->
		{
			long time = tune.getMediaTime();
			boolean again = time < last[0] - 1000000;
			last[0] = time;
			return again;
		});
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
		awaitItsEnd("the tune starts again after its end", tune);
		assertEquals(Player.STARTED, tune.getState());

		// The game tune asked for while the menu tune plays repeats too; stopped to resume later
		// and then replaced by the menu tune, it is let go.
		Player gameTune = ((Player[]) soundPlayerField("players"))[1];
		GameCanvas.soundPlayer.play(1, -1);
		Harness.await("the game tune plays", 10, () -> gameTune.getState() == Player.STARTED);
		awaitItsEnd("the game tune ends or starts again", gameTune);
		assertEquals(Player.STARTED, gameTune.getState());
		GameCanvas.soundPlayer.requestStop(true);
		Harness.await("the game tune stops", 5, () -> gameTune.getState() == Player.PREFETCHED);
		GameCanvas.soundPlayer.play(0, -1);
		Harness.await("the menu tune plays again", 5, () -> tune.getState() == Player.STARTED);
		assertEquals(Player.REALIZED, gameTune.getState());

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
