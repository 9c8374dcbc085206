/*
 * Timer task that performs one of two periodic screen updates, chosen by the mode given at
 * construction. In mode 0 each run steps the GameScreen phase while it is non-negative. Once
 * counter times 250 reaches 1000, it resets the phase to -1 and the counter to 0, then toggles the
 * on flag and repaints. Any other mode advances frame animations of the screen's main item and
 * item list by real elapsed milliseconds, and repaints only when an image changed and the change
 * was accepted.
 */
package app.loader;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

final class AnimationTask
        extends TimerTask {
    private final GameScreen screen;
    private int mode;
    private long lastTime;

    AnimationTask(GameScreen screen, int mode) {
        this.lastTime = 0L;
        this.screen = screen;
        this.mode = mode;
        // Starting from the current time makes the first run measure elapsed time from
        // construction rather than from zero.
        this.lastTime = System.currentTimeMillis();
    }

    public final void run() {
        if (this.mode == 0) {
            if (GameScreen.getPhase(screen) >= 0) GameScreen.advancePhase(screen);
            if (GameScreen.getCounter(screen) * 250 >= 1000) {
                GameScreen.setPhase(screen, -1);
                GameScreen.setCounter(screen, 0);
            }
            GameScreen.setOn(screen, !GameScreen.isOn(screen));
            screen.repaint();
            return;
        }
        int elapsed = (int) (System.currentTimeMillis() - this.lastTime);
        // Adding the measured elapsed value keeps lastTime in step with the clock reading just
        // taken.
        this.lastTime += elapsed;
        boolean repaintNeeded = false;
        // Index -1 stands for the main item; 0 up to size-1 walk the item list, so the main item
        // is always handled first.
        for (int i = -1; i < GameScreen.getItems(screen).size(); ++i) {
            boolean changed = false;
            AnimatedItem item;
            if (i == -1) {
                item = GameScreen.getMainItem(screen);
            } else {
                item = (AnimatedItem) GameScreen.getItems(screen).elementAt(i);
            }
            if (item == null || item.frames == null) continue;
            item.timer -= elapsed;
            // Frames mix Integer delays and Image entries, and one entry is consumed per expiry.
            // An Image leaves the timer negative, so the next run steps again, usually onto a
            // delay: for [imgA, 200, imgB, 200], imgA is shown and 200 ms are loaded one tick
            // later.
            if (item.timer < 0) {
                ++item.index;
                if (item.index >= item.frames.size()) {
                    item.index = 0;
                }
                Object frame = item.frames.elementAt(item.index);
                if (frame instanceof Integer) {
                    item.timer = (Integer) frame;
                } else if (frame instanceof Image) {
                    item.image = (Image) frame;
                    changed = true;
                }
            }
            // A changed main item always asks for a repaint; other items do so only when
            // updateItem returns true.
            if (!changed || item != GameScreen.getMainItem(screen) && !GameScreen.updateItem(screen, item))
                continue;
            repaintNeeded = true;
        }
        if (repaintNeeded) this.screen.repaint();
    }
}
