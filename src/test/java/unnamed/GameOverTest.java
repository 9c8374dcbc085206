package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A score that makes the table goes to name entry and is saved in "CS"; others do not. */
public class GameOverTest
{
	private static void loseTheLastLife(int score)
	{
		GameCanvas.score = score;
		GameCanvas.lives = 1;
		GameCanvas.energy = 0;
		Harness.await("game over", 3, () -> GameCanvas.state == 3);
	}

	@Test
	public void highScoreNameEntryIsSavedAndShown() throws Exception
	{
		Harness.startToMainMenu();
		Harness.newGameToPlay();
		loseTheLastLife(750);
		Harness.tapUntil("name entry", Harness.FIRE, () -> GameCanvas.state == 4);
		// Letters go up and down from 'A', 5 moves on, '*' deletes and '#' saves.
		Harness.tapUntil("name entry open", Harness.RIGHT, () -> GameCanvas.texts[30].charAt(0) == 'B');
		Harness.tap('5');
		Harness.tap(Harness.RIGHT);
		Harness.tap('5');
		Harness.tap(Harness.STAR);
		Harness.tap(Harness.LEFT);
		Harness.tap(Harness.POUND);
		Harness.await("the score table", 3, () -> GameCanvas.state == 5);
		assertEquals("BB         00750", GameCanvas.texts[35].toString());
		RecordStore store = RecordStore.openRecordStore("CS", false);
		assertEquals("BB         00750", new String(store.getRecord(4)));
		assertEquals("PLAYER     00700", new String(store.getRecord(5)));
		store.closeRecordStore();

		// A score below the table goes straight to it.
		Harness.tapUntil("the main menu", Harness.POUND, () -> GameCanvas.state == 0);
		Harness.newGameToPlay();
		loseTheLastLife(50);
		Harness.tapUntil("the score table", Harness.FIRE, () -> GameCanvas.state == 5);
		assertEquals(750, GameCanvas.highScores[3]);
		assertEquals(200, GameCanvas.highScores[9]);
	}
}
