package unnamed;

import static org.junit.Assert.assertTrue;

import com.mellato.ColoJumpMain;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts a MIDlet in MicroEmulator's headless mode (240x320, record stores in
 * memory, classes from the test's class path, so the test sees the game's statics) and sends keys
 * to its GameCanvas as the device would.
 */
public final class Harness
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
			SOFT_RIGHT = -7, STAR = 42, POUND = 35;

	public interface Condition
	{
		boolean holds();
	}

	private Harness()
	{
	}

	public static void start(String midletClass)
	{
		start(midletClass, "memory");
	}

	/** With rms "file", record stores are kept under user.home and outlive a restart. */
	public static void start(String midletClass, String rms)
	{
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", rms,
				"--appclassloader", "system", midletClass});
	}

	/** Waits up to the given seconds for the condition, failing with the message if it never holds. */
	public static void await(String message, double seconds, Condition condition)
	{
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (!condition.holds())
		{
			assertTrue(message, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static GameCanvas canvas()
	{
		return GameCanvas.midlet.canvas;
	}

	/** Presses and releases a key within one frame, as a tap. */
	public static void tap(int keyCode)
	{
		canvas().keyPressed(keyCode);
		canvas().keyReleased(keyCode);
		sleep(120);
	}

	/** Holds a key down for the given time. */
	public static void hold(int keyCode, long millis)
	{
		canvas().keyPressed(keyCode);
		sleep(millis);
		canvas().keyReleased(keyCode);
		sleep(60);
	}

	/** Waits until the open menu has finished its animation and takes keys. */
	public static void awaitMenuOpen() throws Exception
	{
		Field phase = GameCanvas.class.getDeclaredField("menuPhase");
		phase.setAccessible(true);
		long end = System.currentTimeMillis() + 5000;
		// Open for two frames running: a menu that closes and reopens passes phase 0 in between.
		for (int open = 0; open < 3; )
		{
			assertTrue("the menu opens", System.currentTimeMillis() < end);
			sleep(60);
			boolean still = phase.getInt(null) == 0 && GameCanvas.state != 13 && GameCanvas.state != 15;
			open = still ? open + 1 : 0;
		}
	}

	/** The screen the running MIDlet shows now; null once it is gone. */
	public static Displayable current()
	{
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** Chooses the command with the given label on the current screen, as its soft key would. */
	public static void pressCommand(String label) throws Exception
	{
		Displayable screen = current();
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(screen))
		{
			if (((Command) command).getLabel().equals(label))
			{
				MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().commandAction(
						(Command) command, screen);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}

	/** Taps the key every few frames until the condition holds: menus take keys only once open. */
	public static void tapUntil(String message, int keyCode, Condition condition)
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds())
		{
			assertTrue(message, System.currentTimeMillis() < end);
			tap(keyCode);
			sleep(150);
		}
	}

	/** Starts ColoJumpMain, answers the first run's sound prompt (off) and waits for the menu. */
	public static void startToMainMenu()
	{
		startToLoaded();
		tapUntil("the sound prompt", FIRE, () -> GameCanvas.state == 11);
		tapUntil("the main menu", STAR, () -> GameCanvas.state == 0);
	}

	/** From the main menu, with the cursor on its first item (New game), into play. */
	public static void newGameToPlay()
	{
		tapUntil("the level intro", FIRE, () -> GameCanvas.state == 1);
		tapUntil("play", FIRE, () -> GameCanvas.state == 2);
	}

	/** Moves the first item of the given type onto the player, so the next frame takes it. */
	public static void itemOnPlayer(int type)
	{
		for (int i = 0; i < GameCanvas.items.length; ++i)
		{
			Item item = GameCanvas.items[i];
			if (item.type == type && item.active)
			{
				putOnPlayer(item);
				return;
			}
		}
		throw new AssertionError("no item of type " + type);
	}

	/** Puts the item where the player touches it: its top just above the player's. */
	public static void putOnPlayer(Item item)
	{
		item.y = GameCanvas.playerY + GameCanvas.cameraY - 5;
		item.x = item.type == 20 ? GameCanvas.playerX - 3 : GameCanvas.playerX;
	}

	/** In play, the key taken and then the exit: the level clear screen. */
	public static void clearTheLevel()
	{
		itemOnPlayer(19);
		await("the key is taken", 2, () -> GameCanvas.hasKey);
		itemOnPlayer(20);
		await("the level clear screen", 2, () -> GameCanvas.state == 8);
	}

	/** Starts ColoJumpMain and waits for the loading screen to finish all its files. */
	public static void startToLoaded()
	{
		startToLoaded("memory");
	}

	public static void startToLoaded(String rms)
	{
		start(ColoJumpMain.class.getName(), rms);
		await("the loop starts", 10, () -> GameCanvas.running && GameCanvas.state == 7);
		await("every file loads", 30, () -> GameCanvas.soundPlayer != null
				&& GameCanvas.resourceCursor == GameCanvas.resourceCount);
	}
}
