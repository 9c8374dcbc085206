package com.mellato;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Checker;
import unnamed.GameCanvas;

public class ColoJumpMain extends MIDlet {
	public GameCanvas canvas;
	public MIDlet midlet = this;

	public ColoJumpMain() {
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		// Canvas is nulled below, so a repeated call skips teardown.
		if (canvas != null) {
			GameCanvas.running = false;
			GameCanvas.visible = false;
			// The settings and progress go to record store "CC" for the next start.
			GameCanvas.saveSettings();
			canvas = null;
		}
		System.gc();
		notifyDestroyed();
	}

	public void pauseApp() {
	}

	/**
	 * Starts the game: Checker first, then the canvas's loop runs on its own thread. startApp's
	 * timer calls it; iMidlet calls it once its loader is done.
	 */
	public void startGame() {
		try {
			// A non-zero check result aborts startup
			if (Checker.check(midlet) != 0) {
				destroyApp(true);
			} else {
				// The constructor has made the canvas current; setting it again makes MicroEmulator
				// send hideNotify after showNotify, which would leave the loop frozen.
				canvas.setFullScreenMode(true);
				Thread thread = new Thread(canvas);
				canvas.startGame(this);
				// The game loop thread starts only after startGame.
				thread.start();
			}
		} catch (Throwable exception) {}
	}

	public void startApp() {
		// startApp runs again on each resume, so the static instance ensures the startup timer is
		// scheduled only once.
		if (GameCanvas.midlet == null) {
			GameCanvas.midlet = this;
			(new Timer()).schedule(new TimerTask() {

				public void run() {
					startGame();
				}
			}
			, 500L);
		}
	}
}
