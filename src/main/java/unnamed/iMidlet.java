/*
 * MIDlet entry point that wraps the game's main class with a Loader. On the first startApp it
 * records the display and the game canvas and starts a Loader kept in adManager. The fx methods
 * are the hooks used around it: fxStart marks the game started, restores the saved view and starts
 * the game. Exit goes through destroyApp, which refuses the first conditional request in order to
 * show ads and set loader state 16.
 */
package unnamed;

import app.loader.GameScreen;
import app.loader.Loader;

import com.mellato.ColoJumpMain;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class iMidlet extends ColoJumpMain {
    public static int APP_ID;
    public static String APP_NAME;
    public static String APP_IDS;
    static iMidlet instance;
    public boolean qStarted;
    public boolean gameMidletStarted;
    public static Loader adManager;
    private static Displayable lastView;
    private static Display myDisplay;
    boolean bDestroyAdvShowed;
    
    public boolean fxIsStarted() {
        return this.gameMidletStarted;
    }
    
    public String fxGetAppName() {
        return iMidlet.APP_NAME;
    }
    
    public long fxGetAppID() {
        return iMidlet.APP_ID;
    }
    
    public int fxGetScore() {
        return 0;
    }
    
    public iMidlet() {
        this.qStarted = false;
        this.gameMidletStarted = false;
        this.bDestroyAdvShowed = false;
        // APP_IDS is parsed here, so a non-numeric value throws NumberFormatException and
        // construction fails.
        iMidlet.APP_ID = Integer.parseInt(iMidlet.APP_IDS);
        iMidlet.instance = this;
    }
    
    public void fxContinueGame() {
        iMidlet.myDisplay.setCurrent(iMidlet.lastView);
        // lastView is cleared after it is restored, so a later call passes null to setCurrent.
        iMidlet.lastView = null;
    }
    
    public void pauseApp() {
    }
    
    public void fxStart() {
        try {
            this.gameMidletStarted = true;
            if (iMidlet.lastView != null) {
                iMidlet.myDisplay.setCurrent(iMidlet.lastView);
            }
            // Any exception from starting the game is printed rather than passed on.
            super.startGame();
        }
        catch (Exception e2) {
            e2.printStackTrace();
        }
    }
    
    public void fxDestroy() {
        try {
            // Marking the ads as shown first makes destroyApp skip the refusal path;
            // notifyDestroyed still runs even if destroyApp throws.
            this.bDestroyAdvShowed = true;
            this.destroyApp(true);
        }
        catch (Throwable t) {}
        super.notifyDestroyed();
    }
    
    public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
        // The first request that may be refused shows ads and throws to refuse; the next call, or an
        // unconditional one, really quits.
        if (!unconditional && !this.bDestroyAdvShowed) {
            this.bDestroyAdvShowed = true;
            iMidlet.adManager.showAds(new int[] { 5 });
            iMidlet.adManager.setState((byte)16);
            throw new MIDletStateChangeException("");
        }
        Loader.release();
        super.destroyApp(true);
        super.notifyDestroyed();
    }
    
    public void startApp() {
        // startApp runs again after every resume from pause, so this guard keeps the display, view
        // and Loader set up only once.
        if (!this.qStarted) {
            this.qStarted = true;
            iMidlet.myDisplay = Display.getDisplay(this);
            // The view to go back to is the canvas that the constructor made current; getCurrent()
            // can still be null here, as the display shows it only after startApp.
            iMidlet.lastView = this.canvas;
            (iMidlet.adManager = new Loader(this)).start();
        }
    }
    
    public static void fxShowScores(final Canvas v) {
        // Opens the score page built from the base URL, app name and loader tag, passing the
        // loader's stage value along.
        GameScreen.openUrl(Loader.baseUrl + "/wap/ac_showscore.jsp?app=" + iMidlet.APP_NAME + "_" + Loader.appTag, iMidlet.instance, v, iMidlet.adManager.stage, null);
    }
    
    public static void fxEnd() {
        // Does nothing once the ads were shown; otherwise destroyApp(false) shows them and throws,
        // and that exception is ignored here.
        if (!iMidlet.instance.bDestroyAdvShowed) {
            try {
                iMidlet.instance.destroyApp(false);
            }
            catch (Exception ex) {}
        }
    }
    
    static {
        iMidlet.APP_NAME = "Colojump";
        // numeric application id at the score service
        iMidlet.APP_IDS = "0";
        iMidlet.adManager = null;
    }
}
