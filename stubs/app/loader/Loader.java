package app.loader;

import javax.microedition.lcdui.Display;

import unnamed.iMidlet;

/**
 * STAND-IN for the ad service's loader, which cannot be had here. It opens no network: it shows
 * LoadingCanvas, steps its bar, starts the game, and on exit runs the ad step (it has no ads to
 * show, as nothing is paid for) before it closes the MIDlet.
 */
public final class Loader
        implements Runnable {
    /** Address of the ad service; nothing connects to it. */
    public static String baseUrl = "http://localhost";
    public static String appTag = "local";
    private static Loader current;

    /** Text language of the screens: 0 Russian, 1 English. */
    public int stage;
    boolean loading;
    int screenWidth;
    int screenHeight;
    int doneSize;
    /** Steps the bar counts through, 100 milliseconds each: the stand-in has nothing to fetch. */
    int totalSize;
    private final iMidlet midlet;
    private LoadingCanvas canvas;
    private byte state;
    private boolean busy;
    private int[] ads;

    public Loader(iMidlet midlet) {
        this.midlet = midlet;
        String locale = System.getProperty("microedition.locale");
        this.stage = locale != null && locale.startsWith("ru") ? 0 : 1;
        this.totalSize = 20;
        this.ads = new int[0];
        Loader.current = this;
    }

    /**
     * Shows the loading screen; its first paint switches to state 64.
     */
    public void start() {
        this.canvas = new LoadingCanvas(this, false);
        // Full screen before it is shown, so the window lays out this screen and the ones after it whole.
        this.canvas.setFullScreenMode(true);
        Loader.getDisplay(this).setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }

    /**
     * Keeps the ad places asked for; the exit step goes through them.
     */
    public void showAds(int[] ads) {
        this.ads = ads;
    }

    public void setState(byte state) {
        Loader.switchState(this, state);
    }

    /**
     * Stops the loader's screen thread and drops the loader.
     */
    public static void release() {
        if (Loader.current != null) {
            Loader.current.loading = false;
            Loader.current = null;
        }
    }

    static Display getDisplay(Loader loader) {
        return Display.getDisplay(loader.midlet);
    }

    static void setBusy(Loader loader, boolean busy) {
        loader.busy = busy;
    }

    /**
     * True while scores are being sent; the stand-in sends none, so it stays as LoadingCanvas left it.
     */
    static boolean isSending(Loader loader) {
        return loader.busy;
    }

    /**
     * 64: the loading screen is up, so the bar counts to full and the game starts. 16: the exit
     * step, then the MIDlet closes.
     */
    static void switchState(Loader loader, byte state) {
        loader.state = state;
        new Thread(loader).start();
    }

    public void run() {
        if (this.state == 64) {
            for (int done = 1; done <= this.totalSize; done++) {
                this.canvas.progress = done * 100 / this.totalSize;
                this.canvas.repaint();
                pause();
            }
            this.midlet.fxStart();
        } else if (this.state == 16) {
            // The sliding bar runs while the stand-in looks for each ad place's ad; it finds none.
            this.canvas.reset();
            Loader.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
            for (int i = 0; i < this.ads.length; i++) {
                for (int done = 0; done < this.totalSize; done++) {
                    pause();
                }
            }
            this.loading = false;
            this.midlet.fxDestroy();
        }
    }

    private static void pause() {
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
    }
}
