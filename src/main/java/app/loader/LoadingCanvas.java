/*
 * Splash canvas shown while the loader works, drawing a logo, a status line, a size text and two
 * host lines on black. While owner.loading is true, run() slides a 10-pixel block along a bar half
 * the screen wide, one step every 100 ms. Once loading is false and progress is positive, paint
 * draws a percentage bar instead. The first paint clears loading, stores the real screen size in
 * the owner, enters full screen and moves the loader to state 64, so run() ends at its next check.
 */
package app.loader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LoadingCanvas
        extends Canvas
        implements Runnable {
    private final Loader owner;
    private boolean painted;
    private Image logo;
    private int progressOffset;
    public long progress;

    LoadingCanvas(Loader owner, boolean dummy) {
        this.owner = owner;
        this.painted = false;
        this.logo = null;
        try {
            this.logo = Image.createImage("/frx.png");
        } catch (Exception e) {
        }

        // reset() sets loading to true; painted is cleared after it so that the first paint still
        // performs the one-time setup.
        reset();
        this.painted = false;
        Loader.setBusy(owner, false);
    }

    public final void reset() {
        owner.loading = true;
        // At -1 no block is drawn until run() first adds 2, which makes the offset 1.
        this.progressOffset = -1;
        this.progress = -1L;
    }

    public final void run() {
        while (true) {
            if (!owner.loading) break;
            try {
                this.progressOffset += 2;
                // Wraps the block back to the bar start: with screenWidth 240 the limit is 120, so
                // offsets run 1, 3, ... 119, 121 and then 0.
                if (this.progressOffset > owner.screenWidth / 2) this.progressOffset = 0;
                repaint();
                serviceRepaints();
                // wait needs this object's monitor; the 100 ms timeout sets the animation rate,
                // and any exception just moves on to the next step.
                synchronized (this) {
                    wait(100L);
                }
            } catch (Exception e) {
            }
            Thread.yield();
        }
    }

    protected final void paint(Graphics g) {
        int screenWidth = Loader.getDisplay(owner).getCurrent().getWidth();
        int screenHeight = Loader.getDisplay(owner).getCurrent().getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(240, 240, 240);
        String[] stage = {"Загрузка...", "Loading..."};
        String[] host = {"wap.gameportal.example", "www.gameportal.example"};
        int progressBarWidth;
        if (!owner.loading) {
            if (this.progress > 0L) {
                // Appends the percentage to the chosen status text, for example 42 gives "...42%".
                // The fill width is progress*(width/2)/100, so with width 240 that is 42*120/100 =
                // 50 pixels.
                stage[owner.stage] = new StringBuffer(stage[owner.stage]).append("").append(this.progress).append("%").toString();
                g.drawRect(getWidth() / 4 - 2, getHeight() / 2 + 20 - 2, getWidth() / 2 + 3, 13);
                g.fillRect(getWidth() / 4, getHeight() / 2 + 20, (int) (this.progress * (getWidth() / 2) / 100L), 10);
            }
        } else if (this.progressOffset >= 0) {
            progressBarWidth = 10;
            // Clips the block at the bar end: with offset 115 and width 240 only 120-115 = 5
            // pixels remain.
            if (this.progressOffset + progressBarWidth > owner.screenWidth / 2) {
                progressBarWidth = owner.screenWidth / 2 - this.progressOffset;
            }
            g.drawRect(getWidth() / 4 - 2, getHeight() / 2 + 20 - 2, getWidth() / 2 + 3, 13);
            g.fillRect(getWidth() / 4 + this.progressOffset, getHeight() / 2 + 20, progressBarWidth, 10);
            if (Loader.isSending(owner)) {
                stage[0] = "Отправка очков...";
                stage[1] = "Sending scores...";
            } else {
                stage[0] = "Соединение...";
                stage[1] = "Connecting...";
            }
        }
        owner.doneSize = owner.totalSize / 4;
        String s1 = "0,";
        String s2 = "0,";
        // The bar-width variable is reused as a counter, padding with zeros so the number shows
        // three digits after "0,". For example, 45 becomes "0,045", and numbers of three or more
        // digits get no padding.
        for (progressBarWidth = 3; progressBarWidth > Integer.toString(owner.totalSize).length(); progressBarWidth--) {
            s1 = new StringBuffer(s1).append("0").toString();
        }
        for (progressBarWidth = 3; progressBarWidth > Integer.toString(owner.doneSize).length(); progressBarWidth--) {
            s2 = new StringBuffer(s2).append("0").toString();
        }
        String memUsage = s1 + owner.totalSize + "Mb/~" + s2 + owner.doneSize + "$";
        // Anchor 65 is HCENTER|BASELINE, so each text is centred horizontally on the given x.
        g.drawString(stage[owner.stage], getWidth() / 2, getHeight() / 2 - 5, 65);
        g.drawString(memUsage, screenWidth / 2, screenHeight / 2 + 10, 65);
        g.drawString(host[0], screenWidth / 2, screenHeight - 5, 65);
        g.drawString(host[1], screenWidth / 2, screenHeight - 20, 65);
        if (this.logo != null) {
            g.drawImage(this.logo, screenWidth / 2, screenHeight / 2 - this.logo.getHeight() - 10, 3);
        }
        // The block below runs only on the first paint, because painted stays true afterwards.
        if (this.painted) return;
        this.painted = true;
        owner.loading = false;
        owner.screenWidth = screenWidth;
        owner.screenHeight = screenHeight;
        setFullScreenMode(true);
        Loader.switchState(owner, (byte) 64);
    }
}
