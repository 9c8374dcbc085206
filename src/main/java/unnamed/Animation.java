/*
 * Draws single frames from a sprite sheet laid out as a grid, counted left to right and then top
 * to bottom, and steps a frame number forwards or backwards. paintFrame, drawFrameAt, nextFrame
 * and prevFrame all store the caller's frame number in frameIndex first, so each caller keeps its
 * own counter and one sheet can serve many objects. drawClipped draws whatever frame was stored
 * last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation
{
    public Image image;
    private int frameCount;
    private int frameIndex;
    public int frameWidth;
    public int frameHeight;
    private boolean looping;
    public int loopStart;
    private int columns;
    
    public Animation(Image image, int frameWidth, int frameHeight, int loopStart)
    {
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Worked example: a 96x64 sheet with 32x32 frames gives 3 columns and 3*64/32 = 6 frames;
        // the multiplication runs before the division.
        this.columns = image.getWidth() / frameWidth;
        this.frameCount = columns * image.getHeight() / frameHeight;
        this.loopStart = loopStart;
        this.image = image;
        this.frameIndex = 0;
        // Looping mode is used only when loopStart is below the frame count.
        if (this.frameCount > this.loopStart)
        {
            this.looping = true;
        }
    }
    
    public final void paintFrame(Graphics g, int x, int y, int frame)
    {
        this.frameIndex = frame;
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        // The whole sheet is drawn shifted so the wanted frame lands on x,y inside the clip;
        // anchor 20 is TOP|LEFT. For frame 4 with 3 columns (column 1, row 1, 32x32 frames) the
        // sheet goes to x-32, y-32.
        g.drawImage(this.image, x - this.frameIndex % this.columns * this.frameWidth, y - this.frameIndex / this.columns * this.frameHeight, 20);
    }
    
    public final void drawClipped(int x, int y, int clipMode)
    {
        // Any clipMode other than 1, 2 or 3 falls through to clipRectD.
        if (clipMode == 1) {
            GameCanvas.clipRectA(x, y, this.frameWidth, this.frameHeight);
        }
        else if (clipMode == 2) {
            GameCanvas.clipRectB(x, y, this.frameWidth, this.frameHeight);
        }
        else if (clipMode == 3) {
            GameCanvas.clipRectC(x, y, this.frameWidth, this.frameHeight);
        }
        else {
            GameCanvas.clipRectD(x, y, this.frameWidth, this.frameHeight);
        }
        GameCanvas.screen.drawImage(this.image, x - this.frameIndex % this.columns * this.frameWidth, y - this.frameIndex / this.columns * this.frameHeight, 20);
    }
    
    public final void drawFrameAt(int x, int y, int frame, int clipMode)
    {
        this.frameIndex = frame;
        drawClipped(x, y, clipMode);
    }
    
    /**
     * The stepped frame is returned; the caller must store it for the next call.
     */
    public final int nextFrame(int frame)
    {
        this.frameIndex = frame;
        advance();
        return this.frameIndex;
    }
    
    public final int prevFrame(int frame)
    {
        this.frameIndex = frame;
        retreat();
        return this.frameIndex;
    }
    
    public final void advance()
    {
        if (this.looping)
        {
            // In looping mode the index cycles through 0..loopStart-1: with loopStart 3 it goes
            // 0,1,2,0, and any index at or past loopStart restarts at 0.
            if (this.frameIndex >= this.loopStart) this.frameIndex = -1;
            if (++this.frameIndex == this.loopStart) this.frameIndex = 0;
        }
        else if (++this.frameIndex == this.frameCount)
        {
            this.frameIndex = 0;
        }
    }
    
    public final void retreat()
    {
        if (this.looping)
        {
            // In looping mode this steps forward through loopStart..frameCount-1: with 6 frames
            // and loopStart 3 it goes 3,4,5,3, and an index below loopStart jumps to loopStart.
            if (this.frameIndex < this.loopStart) this.frameIndex = this.loopStart - 1;
            if (++this.frameIndex == this.frameCount) this.frameIndex = this.loopStart;
        }
        else if (--this.frameIndex == -1)
        {
            // Outside looping mode, stepping back from frame 0 wraps to the last frame.
            this.frameIndex = this.frameCount - 1;
        }
    }
}
