package com.mellato;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Checker;
import unnamed.GameCanvas;

public class ColoJumpMain extends MIDlet {
	public GameCanvas canvas;
	public MIDlet midlet = this;

	public ColoJumpMain() {
		canvas = new GameCanvas();
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void destroyApp(boolean unconditional) {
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

	public void startApp() {
		// startApp runs again on each resume, so the static instance ensures the startup timer is
		// scheduled only once.
		if (GameCanvas.midlet == null) {
			GameCanvas.midlet = this;
			(new Timer()).schedule(new TimerTask() {

				public void run() {
					try {
						// A non-zero check result aborts startup
						if (Checker.check(midlet) != 0) {
							destroyApp(true);
						} else {
							canvas.setFullScreenMode(true);
							Display.getDisplay(midlet).setCurrent(canvas);
							Thread thread = new Thread(canvas);
							GameCanvas gamecanvas = canvas;
							gamecanvas.startGame(ColoJumpMain.this);
							// The game loop thread starts only after startGame.
							thread.start();
						}
					} catch (Throwable exception) {}
				}
			}
			, 500L);
		}
	}
}
