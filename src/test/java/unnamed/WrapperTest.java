package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The portal start: WRAPPER shows AppHost's menu (MenuCanvas), whose sign-in is kept by
 * SaveRecordThread in SaveData's store. Start and Exit end the menu, so they have classes of their
 * own (WrapperStartTest, WrapperExitTest).
 */
public class WrapperTest
{
	@BeforeClass
	public static void startWrapper()
	{
		startToMenu();
	}

	@Test
	public void theMenuListsStartSignInAndExitAndMovesWithUpAndDown()
	{
		MenuCanvas menu = (MenuCanvas) Harness.current();
		assertEquals("Game Menu", menu.getTitle());
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < 3; i++)
		{
			labels.add(selectedLabel(menu));
			menu.keyPressed(Harness.DOWN);
		}
		assertEquals(Arrays.asList("Start", "Sign in", "Exit"), labels);
		assertEquals("the last row stays selected", "Exit", selectedLabel(menu));
		menu.keyPressed(Harness.UP);
		menu.keyPressed(Harness.UP);
		assertEquals("Start", selectedLabel(menu));
	}

	@Test
	public void signInKeepsTheNameAndTheMenuGreetsIt() throws Exception
	{
		deleteProfile();
		MenuCanvas menu = (MenuCanvas) Harness.current();
		assertEquals("Unregistered", painted(menu).get(0));
		signIn(menu, "Ann", "secret");
		assertEquals("Welcome Ann", painted(menu).get(0));
		assertArrayEquals(new String[] {"Ann", "secret", "1"}, SaveData.getProfile());
	}

	@Test
	public void launchRunsTheMenuOnTheCallersThread() throws Exception
	{
		Displayable before = Harness.current();
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		Field events = Display.class.getDeclaredField("eventDispatcher");
		events.setAccessible(true);
		CountDownLatch queued = new CountDownLatch(1);
		// Screens change on the event thread, in the order asked. Holding its queue, only this
		// thread can ask: the menu comes before the marker only if launch asked on this thread.
		synchronized (events.get(Display.getDisplay(midlet)))
		{
			WRAPPER.launch(midlet);
			Display.getDisplay(midlet).callSerially(queued::countDown);
		}
		assertTrue(queued.await(5, TimeUnit.SECONDS));
		assertTrue("a new menu", Harness.current() instanceof MenuCanvas && Harness.current() != before);
		assertEquals("Start", selectedLabel((MenuCanvas) Harness.current()));
	}

	/** A profile needs a name; a session flag of "0" keeps nothing. */
	@Test
	public void theProfileNeedsANameAndASession() throws Exception
	{
		deleteProfile();
		assertNull("nobody signed in yet", SaveData.getProfile());
		save("", "pw", "1");
		assertNull("an empty name is no profile", SaveData.getProfile());
		save("Bo", "pw", "1");
		save("Cy", "pw2", "0");
		assertArrayEquals(new String[] {"Bo", "pw", "1"}, SaveData.getProfile());
	}

	static void startToMenu()
	{
		Harness.start(WRAPPER.class.getName());
		Harness.await("the portal menu shows", 10, () -> Harness.current() instanceof MenuCanvas);
	}

	/** Selects the row with the given label, from the first row down, and presses fire. */
	static void choose(MenuCanvas menu, String label)
	{
		menu.keyPressed(Harness.UP);
		menu.keyPressed(Harness.UP);
		while (!label.equals(selectedLabel(menu)))
		{
			menu.keyPressed(Harness.DOWN);
		}
		menu.keyPressed(Harness.FIRE);
	}

	private static String selectedLabel(MenuCanvas menu)
	{
		return painted(menu).get(1);
	}

	/** The strings one paint draws on the screen: the greeting, then the selected row's label. */
	private static List<String> painted(MenuCanvas menu)
	{
		List<String> strings = new ArrayList<>();
		Graphics g = new Graphics()
		{
			public void drawString(String s, int x, int y, int anchor)
			{
				strings.add(s);
			}

			public void setColor(int rgb)
			{
			}

			public void setFont(Font font)
			{
			}

			public void setClip(int x, int y, int w, int h)
			{
			}

			public void fillRect(int x, int y, int w, int h)
			{
			}

			public void drawRect(int x, int y, int w, int h)
			{
			}

			public void drawImage(Image img, int x, int y, int anchor)
			{
			}
		};
		menu.paint(g);
		return strings;
	}

	private static void signIn(MenuCanvas menu, String name, String password) throws Exception
	{
		choose(menu, "Sign in");
		Harness.await("the sign-in form", 5, () -> Harness.current() instanceof Form);
		Form form = (Form) Harness.current();
		((TextField) form.get(0)).setString(name);
		((TextField) form.get(1)).setString(password);
		Harness.pressCommand("OK");
		Harness.await("back to the menu", 5, () -> Harness.current() == menu);
	}

	private static void save(String name, String password, String session) throws InterruptedException
	{
		SaveRecordThread save = new SaveRecordThread(SaveData.STORE, null, name, password, session, null,
				null, null);
		save.start();
		save.join();
		assertNull(save.getError());
	}

	private static void deleteProfile() throws Exception
	{
		try
		{
			RecordStore.deleteRecordStore(SaveData.STORE);
		}
		catch (RecordStoreNotFoundException e)
		{
		}
	}
}
