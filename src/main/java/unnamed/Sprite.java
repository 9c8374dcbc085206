package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public Image image;
	private int frameCount;
	public int frame;
	public int width;
	public int height;
	public int frames;
	private boolean splitSheet;
	private int columns;

	public Sprite(Image spriteSheet, int fw, int fh, int limit) {
		this.width = fw;
		this.height = fh;
		this.columns = spriteSheet.getWidth() / fw;
		// Example: a 64x32 sheet of 16x16 frames gives 4 columns and 8 frames. Frames are counted
		// row by row.
		this.frameCount = this.columns * spriteSheet.getHeight() / fh;
		this.frames = limit;
		this.image = spriteSheet;
		this.frame = 0;
		// With more frames than the limit, the sheet is split in two: animate plays frames below
		// the limit and stepBack plays the rest.
		if (this.frameCount > limit) {
			this.splitSheet = true; // Frames below the limit play forward, the rest play on stepBack.
		}
	}

	public void draw(Graphics g, int x, int y) {
		// The clip leaves only one frame cell visible, so the sheet is shifted to bring that cell
		// under (x, y).
		g.setClip(x, y, width, height);
		g.drawImage(image,
			x - frame % columns * width,
			y - frame / columns * height,
			Graphics.TOP | Graphics.LEFT);
	}

	public void draw(Graphics g, int x, int y, int frameNum) {
		this.frame = frameNum;
		draw(g, x, y);
	}

	/**
	 * Clips to the frame's rectangle within the chosen area (1 the play area, 2 and 3 the menu
	 * frame, otherwise the screen), then draws the sheet into it on the canvas's graphics.
	 */
	public void draw(int x, int y, int bgType) {
		if (bgType == 1) {
			GameCanvas.setGameClip(x, y, width, height);
		} else if (bgType == 2) {
			GameCanvas.setMenuClip(x, y, width, height);
		} else if (bgType == 3) {
			GameCanvas.setMenuClipWide(x, y, width, height);
		} else {
			GameCanvas.setClipRect(x, y, width, height);
		}
		GameCanvas.graphics.drawImage(image,
			x - frame % columns * width,
			y - frame / columns * height,
			Graphics.TOP | Graphics.LEFT);
	}

	public void draw(int x, int y, int frameNum, int bgType) {
		this.frame = frameNum;
		draw(x, y, bgType);
	}

	public int nextFrame(int f) {
		this.frame = f;
		this.animate();
		return this.frame;
	}

	public int prevFrame(int f) {
		this.frame = f;
		this.stepBack();
		return this.frame;
	}

	public void animate() {
		if (this.splitSheet) {
			// Step forward through frames 0..frames-1 and wrap.
			if (this.frame >= this.frames) this.frame = -1;
			this.frame = this.frame + 1;
			if (this.frame == this.frames) this.frame = 0;
		} else {
			// Step forward through all frames and wrap.
			this.frame = this.frame + 1;
			if (this.frame == this.frameCount) this.frame = 0;
		}
	}

	public void stepBack() {
		if (this.splitSheet) {
			// Step forward through frames frames..frameCount-1 and wrap.
			if (this.frame < this.frames) this.frame = this.frames - 1;
			this.frame = this.frame + 1;
			if (this.frame == this.frameCount) this.frame = this.frames;
		} else {
			// Step backward through all frames and wrap.
			this.frame = this.frame - 1;
			if (this.frame == -1) this.frame = this.frameCount - 1;
		}
	}
}
