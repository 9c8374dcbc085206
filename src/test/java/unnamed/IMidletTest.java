package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import app.loader.Loader;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * iMidlet's start: its loading screen, then the game; and the scores page it opens over the game.
 * One start serves both tests, so they run in name order: the loading screen first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IMidletTest
{
	@BeforeClass
	public static void startIMidlet()
	{
		Harness.start(iMidlet.class.getName());
	}

	@Test
	public void a_loadingScreenBarMovesThenTheGameRuns()
	{
		Harness.await("the loading screen", 10, () -> "app.loader.LoadingCanvas".equals(currentName()));
		Harness.await("the bar starts", 10, () -> progress() > 0);
		long first = progress();
		Harness.await("the bar moves on", 10, () -> progress() > first);
		awaitGame();
		assertTrue(iMidlet.instance.fxIsStarted());
		Harness.await("every file loads", 30, () -> GameCanvas.soundPlayer != null
				&& GameCanvas.resourceCursor == GameCanvas.resourceCount);
	}

	@Test
	public void b_scoresPageOpensAnimatesAndReturnsToTheCanvas()
	{
		awaitGame();
		iMidlet.fxShowScores(Harness.canvas());
		Harness.await("the scores page", 10, () -> "app.loader.GameScreen".equals(currentName()));
		Displayable page = Harness.current();
		String url = (String) field(page, "url");
		assertTrue(url, url.endsWith("/wap/ac_showscore.jsp?app=Colojump_" + Loader.appTag));
		// AnimationTask steps the page's turning mark from frame to frame.
		Object item = field(page, "mainItem");
		Harness.await("its first frame", 5, () -> field(item, "image") != null);
		Object image = field(item, "image");
		Harness.await("its next frame", 5, () -> field(item, "image") != image);
		MIDletBridge.getMIDletAccess(iMidlet.instance).getDisplayAccess().keyPressed(Harness.FIRE);
		Harness.await("back on the canvas", 5, () -> Harness.current() == Harness.canvas());
	}

	private static void awaitGame()
	{
		Harness.await("the game runs", 15, () -> GameCanvas.running && GameCanvas.midlet == iMidlet.instance
				&& Harness.current() == Harness.canvas());
	}

	static String currentName()
	{
		Displayable d = Harness.current();
		return d == null ? null : d.getClass().getName();
	}

	/** LoadingCanvas's progress, in percent; -1 while unknown. */
	static long progress()
	{
		Object canvas = Harness.current();
		return "app.loader.LoadingCanvas".equals(currentName()) ? (Long) field(canvas, "progress") : -1;
	}

	/** A field of an app.loader object, read past its access. */
	static Object field(Object object, String name)
	{
		try
		{
			Field field = object.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(object);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
