package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite {
	public Image image;
	private int frameCount;
	public int frame;
	public int frameWidth;
	public int frameHeight;
	public int frameLimit;
	private boolean pingPong;
	private int columns;

	public AnimatedSprite(Image spriteSheet, int fw, int fh, int limit) {
		this.frameWidth = fw;
		this.frameHeight = fh;
		this.columns = spriteSheet.getWidth() / fw;
		// Example: a 64x32 sheet of 16x16 frames gives 4 columns and 8 frames. Frames are counted
		// row by row.
		this.frameCount = this.columns * spriteSheet.getHeight() / fh;
		this.frameLimit = limit;
		this.image = spriteSheet;
		this.frame = 0;
		// With more frames than the limit, the sheet is split in two: advance plays frames below
		// the limit and rewind plays the rest.
		if (this.frameCount > limit) {
			this.pingPong = true; // Frames below the limit play forward, the rest play on rewind.
		}
	}

	public void draw(Graphics g, int x, int y) {
		// The clip leaves only one frame cell visible, so the sheet is shifted to bring that cell
		// under (x, y).
		g.setClip(x, y, frameWidth, frameHeight);
		g.drawImage(image,
			x - frame % columns * frameWidth,
			y - frame / columns * frameHeight,
			Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(Graphics g, int x, int y, int frameNum) {
		this.frame = frameNum;
		draw(g, x, y);
	}

	/**
	 * Instead of clipping, the frame's rectangle is first filled with the chosen background, then
	 * the sheet is drawn over it.
	 */
	public void drawClipped(int x, int y, int bgType) {
		if (bgType == 1) {
			Game.fillRectType1(x, y, frameWidth, frameHeight);
		} else if (bgType == 2) {
			Game.fillRectType2(x, y, frameWidth, frameHeight);
		} else if (bgType == 3) {
			Game.fillRectType3(x, y, frameWidth, frameHeight);
		} else {
			Game.fillRect(x, y, frameWidth, frameHeight);
		}
		Game.screenGraphics.drawImage(image,
			x - frame % columns * frameWidth,
			y - frame / columns * frameHeight,
			Graphics.TOP | Graphics.LEFT);
	}

	public void drawClippedFrame(int x, int y, int frameNum, int bgType) {
		this.frame = frameNum;
		drawClipped(x, y, bgType);
	}

	public int nextFrame(int f) {
		this.frame = f;
		this.advance();
		return this.frame;
	}

	public int prevFrame(int f) {
		this.frame = f;
		this.rewind();
		return this.frame;
	}

	public void advance() {
		if (this.pingPong) {
			// Step forward through frames 0..frameLimit-1 and wrap.
			if (this.frame >= this.frameLimit) this.frame = -1;
			this.frame = this.frame + 1;
			if (this.frame == this.frameLimit) this.frame = 0;
		} else {
			// Step forward through all frames and wrap.
			this.frame = this.frame + 1;
			if (this.frame == this.frameCount) this.frame = 0;
		}
	}

	public void rewind() {
		if (this.pingPong) {
			// Step forward through frames frameLimit..frameCount-1 and wrap.
			if (this.frame < this.frameLimit) this.frame = this.frameLimit - 1;
			this.frame = this.frame + 1;
			if (this.frame == this.frameCount) this.frame = this.frameLimit;
		} else {
			// Step backward through all frames and wrap.
			this.frame = this.frame - 1;
			if (this.frame == -1) this.frame = this.frameCount - 1;
		}
	}
}
