package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Sound, keys, the highest level and the game to continue are kept in record store "CC" and
 * restored at the next start. The first start runs in a JVM of its own (main below), with record
 * stores kept in files under a user.home that both starts share.
 */
public class SettingsTest
{
	/** The first start: sound on, '4' as the left key, level 3 reached, then Exit in play. */
	public static void main(String[] args) throws Exception
	{
		Harness.startToLoaded("file");
		Harness.tapUntil("the sound prompt", Harness.FIRE, () -> GameCanvas.state == 11);
		Harness.tapUntil("the main menu", Harness.POUND, () -> GameCanvas.state == 0);
		Harness.awaitMenuOpen();
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.FIRE);
		Harness.awaitMenuOpen();
		Harness.tap(Harness.FIRE);
		Harness.awaitMenuOpen();
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.FIRE);
		Harness.tap('4');
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.FIRE);
		Harness.awaitMenuOpen();
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.DOWN);
		Harness.tap(Harness.FIRE);
		Harness.awaitMenuOpen();
		Harness.newGameToPlay();
		GameCanvas.level = 3;
		GameCanvas.maxLevel = 3;
		Harness.tap(Harness.POUND);
		Harness.awaitMenuOpen();
		// The in-game menu: continue, new game, options, exit.
		Harness.tap(Harness.UP);
		Harness.tap(Harness.FIRE);
		Harness.await("closed", 5, () -> GameCanvas.midlet.canvas == null);
		System.exit(0);
	}

	@Test
	public void keptAcrossARestart() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile();
		Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
				"-Djava.awt.headless=true", SettingsTest.class.getName()).inheritIO().start();
		assertTrue(first.waitFor(120, TimeUnit.SECONDS));
		assertEquals("the first start ran and closed", 0, first.exitValue());

		System.setProperty("user.home", home.getPath());
		Harness.startToLoaded("file");
		// No sound prompt this time: the main menu with Continue, sound on, the saved key.
		Harness.tapUntil("the main menu", Harness.FIRE, () -> GameCanvas.state == 0);
		assertTrue(SoundPlayer.enabled);
		assertEquals("LEFT KEY  4", GameCanvas.texts[10].toString());
		assertEquals(3, GameCanvas.maxLevel);
		Harness.awaitMenuOpen();
		Harness.tapUntil("the level intro", Harness.FIRE, () -> GameCanvas.state == 1);
		assertEquals("LEVEL 3", GameCanvas.texts[42].toString());
	}
}
