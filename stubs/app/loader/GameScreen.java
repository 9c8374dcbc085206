package app.loader;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.iMidlet;

/**
 * STAND-IN for the ad service's page screen, which cannot be had here. It opens no network: it
 * shows the address it was given, tries it for one second with a turning mark, then says there
 * is no connection; any key returns to the screen it was opened from.
 */
public final class GameScreen
        extends Canvas {
    private static final String[][] TEXTS = {
            {"Соединение...", "Нет соединения", "Любая клавиша: назад"},
            {"Connecting...", "No connection", "Any key: back"}};

    private final String url;
    private final iMidlet midlet;
    private final Canvas back;
    private final int stage;
    private final Timer timer;
    private final Vector items;
    private final AnimatedItem mainItem;
    private int phase;
    private int counter;
    private boolean on;

    private GameScreen(String url, iMidlet midlet, Canvas back, int stage) {
        this.url = url;
        this.midlet = midlet;
        this.back = back;
        this.stage = stage;
        setFullScreenMode(true);
        this.items = new Vector();
        this.mainItem = new AnimatedItem();
        this.mainItem.frames = new Vector();
        // Four frames of a square turning round a 16 pixel box, 150 milliseconds each.
        for (int i = 0; i < 4; i++) {
            Image frame = Image.createImage(16, 16);
            Graphics g = frame.getGraphics();
            g.setColor(0, 0, 160);
            g.fillRect(i == 1 || i == 2 ? 8 : 0, i >= 2 ? 8 : 0, 8, 8);
            this.mainItem.frames.addElement(new Integer(150));
            this.mainItem.frames.addElement(frame);
        }
        this.mainItem.index = -1;
        this.phase = 0;
        this.counter = 0;
        this.on = false;
        this.timer = new Timer();
        this.timer.schedule(new AnimationTask(this, 0), 250L, 250L);
        this.timer.schedule(new AnimationTask(this, 1), 50L, 50L);
    }

    /**
     * Opens the page at url over the back canvas; stage picks the text language (0 Russian,
     * 1 English). data is for a page that takes it; the stand-in sends nothing.
     */
    public static void openUrl(String url, iMidlet midlet, Canvas back, int stage, String data) {
        Display.getDisplay(midlet).setCurrent(new GameScreen(url, midlet, back, stage));
    }

    static int getPhase(GameScreen screen) {
        return screen.phase;
    }

    static void advancePhase(GameScreen screen) {
        screen.counter++;
    }

    static int getCounter(GameScreen screen) {
        return screen.counter;
    }

    static void setPhase(GameScreen screen, int phase) {
        screen.phase = phase;
    }

    static void setCounter(GameScreen screen, int counter) {
        screen.counter = counter;
    }

    static void setOn(GameScreen screen, boolean on) {
        screen.on = on;
    }

    static boolean isOn(GameScreen screen) {
        return screen.on;
    }

    static Vector getItems(GameScreen screen) {
        return screen.items;
    }

    static AnimatedItem getMainItem(GameScreen screen) {
        return screen.mainItem;
    }

    /**
     * An item's new frame needs a repaint while the item is on the page.
     */
    static boolean updateItem(GameScreen screen, AnimatedItem item) {
        return screen.items.contains(item);
    }

    protected void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        int width = getWidth();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, getHeight());
        g.setColor(0, 0, 0);
        g.setFont(font);
        // The address, broken into lines that fit the screen.
        int y = 4;
        int start = 0;
        while (start < this.url.length()) {
            int end = start + 1;
            while (end < this.url.length() && font.substringWidth(this.url, start, end + 1 - start) <= width - 8) {
                end++;
            }
            g.drawString(this.url.substring(start, end), 4, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
            start = end;
        }
        y += font.getHeight();
        String[] texts = TEXTS[this.stage];
        if (this.phase >= 0) {
            if (this.mainItem.image != null) {
                g.drawImage(this.mainItem.image, 4, y, Graphics.TOP | Graphics.LEFT);
            }
            g.drawString(texts[0], 24, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(this.on ? texts[1] + " _" : texts[1], 4, y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawString(texts[2], width / 2, getHeight() - 4, Graphics.BOTTOM | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        this.timer.cancel();
        Display.getDisplay(this.midlet).setCurrent(this.back);
    }
}
