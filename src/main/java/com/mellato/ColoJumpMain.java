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
		canvas.init();
	}

	public void destroyApp(boolean unconditional) {
		// Canvas is nulled below, so a repeated call skips teardown.
		if (canvas != null) {
			GameCanvas.running = false;
			GameCanvas.active = false;
			if (GameCanvas.activeCanvas != null) {
				GameCanvas.activeCanvas.stop();
			}
			GameCanvas.release();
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
		if (GameCanvas.midletInstance == null) {
			GameCanvas.midletInstance = this;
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
							gamecanvas.startGame();
							GameCanvas.prepare();
							// The game loop thread starts only after startGame and prepare.
							thread.start();
						}
					} catch (Throwable exception) {}
				}
			}
			, 500L);
		}
	}
}
