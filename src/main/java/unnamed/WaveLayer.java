/*
 * One 4 px strip of the water effect across the screen. buildTile must run first; it fills a
 * shared image from sprite 2, which draw shifts sideways by one pixel per call to scroll the
 * texture. Now and then a 60 px gap travels across the strip. Three clipped draws split the strip
 * at offsetX and offsetX+60, and the middle part is drawn 1 px tall only when secondLayer is set.
 * frozen stops the gap but not the texture scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WaveLayer
{
    private static int tileWidth;
    private static Image tileImage;
    public int offsetX;
    public int speed;
    private int direction;
    public int height;
    private int scrollX;
    public boolean frozen;
    public boolean secondLayer;
    
    public static void buildTile()
    {
        tileImage = null;
        tileWidth = GameCanvas.sprites[2].frameWidth;
        // The tile is one tile wider than the screen, so shifting it left by up to tileWidth still
        // covers the full width.
        tileImage = Image.createImage(GameCanvas.screenWidth + tileWidth, 4);
        Graphics g = tileImage.getGraphics();
        int i = 0;
        while (i <= GameCanvas.screenWidth + tileWidth)
        {
            // frameTick picks a 4 px band of the sprite: frameTick 9 gives -(4*2) = -8, so sprite
            // rows 8 to 11.
            g.drawImage(GameCanvas.sprites[2].image, i, -(4 * ((GameCanvas.frameTick - 1) / 4)), 20);
            i += tileWidth;
        }
    }
    
    public WaveLayer()
    {
        this.offsetX = 0;
        this.speed = 0;
        this.direction = GameCanvas.random(1);
    }
    
    public final void draw(int y)
    {
        if (direction == 0)
        {
            // Direction 0 moves scrollX up through 0..tileWidth; any other direction moves it
            // down; both wrap.
            if (scrollX >= tileWidth)
            {
                scrollX = 0;
            }
            else
            {
                scrollX++;
            }

        }else if (scrollX <= 0)
        {
            scrollX = tileWidth;
        }
        else
        {
            scrollX--;
        }
        if (!frozen)
        {
            movement:
            {
                if (speed != 0)
                {
                    offsetX += speed;
                    // The gap stops once it passes the far edge; offsetX 1000 keeps it off screen
                    // until a new one starts.
                    if ((speed > 0 && offsetX >= GameCanvas.screenWidth) || (speed < 0 && offsetX < -60))
                    {
                        offsetX = 1000;
                        speed = 0;
                    }
                }
                else
                {
                    secondLayer = false;
                    // most frames nothing starts and the direction stays as it is
                    if (GameCanvas.random(10000) <= 9700)
                    {
                        break movement;
                    }
                    // A new gap starts just off one side and moves inward at 1 plus random(3) px
                    // per call.
                    offsetX = GameCanvas.random(1000) < 500 ? GameCanvas.screenWidth + 5 : -65;
                    speed = offsetX > 0 ? -(1 + GameCanvas.random(3)) : 1 + GameCanvas.random(3);
                }
                if (GameCanvas.random(10000) > 9000)
                {
                    direction = GameCanvas.random(1);
                }
            }
        }
        if (speed != 0)
        {
            GameCanvas.clipRectA(0, y, offsetX < 0 ? 0 : offsetX, 4);
            GameCanvas.screen.drawImage(tileImage, -scrollX, y, 20);
            if (secondLayer)
            {
                GameCanvas.clipRectA(offsetX < 0 ? 0 : offsetX, y, offsetX + 60 < 0 ? 0 : offsetX + 60, 1);
                GameCanvas.screen.drawImage(tileImage, -scrollX, y, 20);
            }
            GameCanvas.clipRectA(offsetX + 60 < 0 ? 0 : offsetX + 60, y, GameCanvas.screenWidth, 4);
            GameCanvas.screen.drawImage(tileImage, -scrollX, y, 20);
            return;
        }
        // With no gap moving, the strip is drawn in one full-width piece.
        GameCanvas.clipRectA(0, y, GameCanvas.screenWidth, 4);
        GameCanvas.screen.drawImage(tileImage, -scrollX, y, 20);
    }
}
