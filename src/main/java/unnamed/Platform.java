package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Platform
{
    private static int tileWidth;
    
    private static Image tileImage;
    
    public int x = 0;
    
    public int speed = 0;
    
    public int mode;
    
    public int scrollPos;
    
    public int scroll;
    
    public boolean ground;
    
    public boolean closed;
    
    /**
     * Builds a strip 4 high and tileWidth wider than the screen, so it still covers 240 pixels
     * when shifted left by up to tileWidth. The source row moves with the level: level 9 gives an
     * offset of -(3 * 2) = -6.
     */
    public static void buildTiles()
    {
        tileImage = null;
        tileWidth = GameCanvas.sprites[2].width;
        tileImage = Image.createImage(240 + tileWidth, 4);
        Graphics g = tileImage.getGraphics();

        for (int i = 0; i <= 240 + tileWidth; i += tileWidth)
        {
            g.drawImage(GameCanvas.sprites[2].image, i, -(3 * ((GameCanvas.level - 1) / 4)), 20);
        }
    }
    
    public Platform()
    {
        mode = GameCanvas.randomInt(1);
    }
    
    private void move()
    {
        if (ground)
        {
            return;
        }

        if (speed == 0)
        {
            closed = false;

            // An idle cloud starts only when the roll beats 9700 of 10000. It then enters from 245
            // or -65 and moves 1 to 3 pixels per update toward the other side.
            if (GameCanvas.randomInt(10000) <= 9700)
            {
                return;
            }

            x = GameCanvas.randomInt(1000) < 500 ? 245 : -65;
            speed = x > 0 ? -(1 + GameCanvas.randomInt(3)) : (1 + GameCanvas.randomInt(3));
        }
        else
        {
            x += speed;

            if (((speed > 0) && (x >= 240)) || ((speed < 0) && (x < -60)))
            {
                // Parks the cloud far off screen until the next start.
                x = 1000;
                speed = 0;
            }
        }

        if (GameCanvas.randomInt(10000) > 9000)
        {
            mode = GameCanvas.randomInt(1);
        }
    }
    
    public void draw(int y)
    {
        // Mode 0 scrolls scroll up to tileWidth, other modes scroll it down to 0, each wrapping at
        // the ends.
        scroll = mode == 0 ? (scroll >= tileWidth ? 0 : scroll + 1) : (scroll <= 0 ? tileWidth : scroll - 1);
        move();

        if (speed != 0)
        {
            // The strip is drawn left and right of the cloud's 60-pixel span. Inside that span
            // only one row is drawn, and only when closed is set.
            GameCanvas.setGameClip(0, y, x < 0 ? 0 : x, 4);
            GameCanvas.graphics.drawImage(tileImage, -scroll, y, 20);
            if (closed)
            {
                GameCanvas.setGameClip(x < 0 ? 0 : x, y, x + 60 < 0 ? 0 : x + 60, 1);
                GameCanvas.graphics.drawImage(tileImage, -scroll, y, 20);
            }
            GameCanvas.setGameClip(x + 60 < 0 ? 0 : x + 60, y, 240, 4);
            GameCanvas.graphics.drawImage(tileImage, -scroll, y, 20);

        }
        else
        {
            GameCanvas.setGameClip(0, y, 240, 4);
            GameCanvas.graphics.drawImage(tileImage, -scroll, y, 20);
        }
    }
       
}
