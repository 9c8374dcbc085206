/*
 * Enemy on the scrolling course, moving in one of three ways. Kind 0 bounces between the screen
 * edges on a random row. Kind 1 leaves the screen, shifts one 36 px row and comes back. Kind 2
 * follows a curve read from two wave tables with their own frequencies. Kinds 0 and 1 reserve
 * their starting row in a shared static table so no two obstacles start on the same y; resetRows
 * clears that table. The shared freezeTimer stops all movement, makes sprites blink and turns
 * contact into points instead of lost health. setup must run before update, draw or checkHit; y is
 * a course coordinate, and draw and checkHit subtract cameraY.
 */
package unnamed;

public final class Obstacle
{
    /**
     * Kind-1 row shifts stay between these bounds, 720 px apart: with screenHeight 320, wrapBottom
     * is 280 and wrapTop is -440.
     */
    private static final int wrapTop = -720 + (GameCanvas.screenHeight - 40);
    private static final int wrapBottom = GameCanvas.screenHeight - 40;
    /**
     * Shared by all obstacles; while it is nonzero, update moves nothing and checkHit scores
     * instead of costing health.
     */
    public static int freezeTimer = 0;
    private int x;
    public int y;
    public boolean active;
    private int speed;
    private int direction;
    private int kind;
    private int wavePhase;
    private int xFrequency;
    private int yFrequency;
    public Animation sprite;
    private int frame;
    private int prevX;
    public int hitTimer;
    /**
     * Starting y values already taken; 0 marks an empty slot and slots fill from the front.
     */
    private static int[] usedRows = new int[15];
    
    public final void setup(int type, int spriteIdx)
    {
        kind = type;
        sprite = GameCanvas.sprites[spriteIdx];
        frame = 0;
        hitTimer = 0;
        active = true;
        switch (kind)
        {
            case 0:
                placeRandom();
                return;
            case 1:
                placeRandom();
                direction = GameCanvas.random(100) > 50 ? 1 : -1;
                return;
            case 2:
                wavePhase = GameCanvas.random(629);
                xFrequency = (GameCanvas.random(400) / 100) + 1;
                yFrequency = (GameCanvas.random(300) / 100) + 1;
                return;
            default:
                return;
        }
    }
    
    public final void update()
    {
        // A hit obstacle drifts up 2 px per update until hitTimer runs out, then turns inactive;
        // this runs even during a freeze.
        if (hitTimer != 0)
        {
            y -= 2;
            if (--hitTimer == 0) active = false;
            return;
        }
        if (freezeTimer != 0) return;
        switch (kind)
        {
            case 0:
                step();
                // Kind 0 turns around once x leaves the range 0..screenWidth-frameWidth.
                if (x < 0 || x > (GameCanvas.screenWidth - sprite.frameWidth))
                {
                    speed = speed < 0 ? Math.abs(speed) : -speed;
                    return;
                }
                return;
            case 1:
                step();
                // Kind 1 turns only after leaving the screen completely, shifting one row up or
                // down first.
                if (x < -sprite.frameWidth || x > GameCanvas.screenWidth)
                {
                    y += direction * 36;
                    if ((y + sprite.frameHeight) == wrapTop || (y + sprite.frameHeight) == wrapBottom)
                    {
                        // If the new row's bottom lands exactly on a bound, the obstacle jumps to
                        // the row just inside one of them. With screenHeight 320 and frameHeight
                        // 20 it goes to y -424 or 224.
                        y = (GameCanvas.random(1000) > 500) ? (wrapTop + (36 - sprite.frameHeight)) : (wrapBottom - 36 - sprite.frameHeight);
                    }
                    speed = speed < 0 ? Math.abs(speed) : -speed;
                }
                return;
            case 2:
                // follows a curve taken from the wave tables
                if (++wavePhase >= 629) wavePhase = 0;
                prevX = x;
                // A table value of 100 puts x at screenWidth-30, -100 at 0 and 0 at the centre.
                // With screenWidth 240 the half-width is 105, so 50 gives 52+105 = 157.
                x = ((GameCanvas.waveTables[3][xFrequency * wavePhase % 629] * ((GameCanvas.screenWidth - 30) / 2)) / 100) + (GameCanvas.screenWidth - 30) / 2;
                // With screenHeight 320 the subtracted offset is 174, so a table value of 0 gives
                // y -174.
                y = (GameCanvas.waveTables[2][yFrequency * wavePhase % 629] * 390 / 100) - (530 - GameCanvas.screenHeight - 36);
                // For kind 2, speed only records direction: the animation runs forward while x
                // grows and backward while it shrinks, and it keeps its last direction when x
                // stays put.
                if (prevX != x)
                {
                    if (prevX < x)
                    {
                        speed = 1;
                    }
                    else
                    {
                        speed = -1;
                    }
                }
                if (speed == 1)
                {
                    frame = sprite.nextFrame(frame);
                    return;
                }
                frame = sprite.prevFrame(frame);
                return;
            default:
                return;
        }
    }
    
    public static void resetRows()
    {
        for (int i = 0; i < usedRows.length; i++)
        {
            usedRows[i] = 0;
        }
    }
    
    public final void draw()
    {
        if (hitTimer != 0)
        {
            String label = GameCanvas.texts[21];
            // The label is centred over the sprite, assuming 6 px per character.
            int labelX = x + (sprite.frameWidth - label.length() * 6) / 2;
            GameCanvas.drawText(labelX, y - GameCanvas.cameraY, label, 1);
            return;
        }
        // During a freeze the sprite is drawn only when freezeTimer%5 is 3 or 4 (for positive
        // timers), making it blink.
        if (freezeTimer == 0 || (freezeTimer % 5) > 2)
        {
            sprite.drawFrameAt(x, y - GameCanvas.cameraY, frame, 1);
        }
    }
    
    public static boolean reserveRow(int rowY)
    {
        int i;
        // Returns false on a duplicate among the filled slots; otherwise the row goes in the first
        // empty slot. Once the first 14 slots are full, each new row overwrites the last slot
        // unchecked.
        for (i = 0; i < usedRows.length - 1; i++)
        {
            if (rowY == usedRows[i]) return false;
            if (usedRows[i] == 0)
            {
                break;
            }
        }
        usedRows[i] = rowY;
        return true;
    }
    
    private void placeRandom()
    {
        // The obstacle starts at one edge and heads towards the other, moving left from the right
        // edge at 1 plus random(3) px per update.
        if (GameCanvas.random(100) > 50)
        {
            x = GameCanvas.screenWidth - sprite.frameWidth;
        }
        else
        {
            x = 0;
        }
        do
        {
            // platNum picks a platform row; the sprite's bottom sits 4 px above it. With
            // screenHeight 320, frameHeight 20 and platNum 2: 320-20-72-4 = 224. It retries until
            // reserveRow accepts the row.
            int platNum = (GameCanvas.random(18000) / 1000) + 2;
            y = (GameCanvas.screenHeight - sprite.frameHeight - (platNum * 36)) - 4;
        }
        while (!reserveRow(y));
        speed = x != 0 ? -(1 + GameCanvas.random(3)) : (1 + GameCanvas.random(3));
    }
    
    private void step()
    {
        // Moving left plays the animation backward.
        x += speed;
        if (speed < 0)
        {
            frame = sprite.prevFrame(frame);
            return;
        }
        frame = sprite.nextFrame(frame);
    }
    
    public final void checkHit()
    {
        // The player is a 33x28 box in screen coordinates, so the obstacle is shifted by cameraY.
        // The boxes overlap sideways if either player edge is inside the obstacle or the player
        // covers it, and vertically if the player's top or bottom falls within the obstacle's
        // span.
        if (((GameCanvas.playerX >= x && GameCanvas.playerX <= x + sprite.frameWidth) || (GameCanvas.playerX + 33 >= x && GameCanvas.playerX + 33 <= x + sprite.frameWidth) || (GameCanvas.playerX <= x && GameCanvas.playerX + 33 >= x + sprite.frameWidth)) && ((GameCanvas.playerY >= y - GameCanvas.cameraY && GameCanvas.playerY <= y + sprite.frameHeight - 3 - GameCanvas.cameraY) || ((GameCanvas.playerY + 28) >= y - GameCanvas.cameraY && (GameCanvas.playerY + 28) <= y + sprite.frameHeight - GameCanvas.cameraY)))
        {
            // Without a freeze, each update with contact costs one health point. During a freeze,
            // the first contact scores 20 and starts the 25-update hit drift; later contacts while
            // it runs do nothing.
            if (freezeTimer == 0)
            {
                GameCanvas.health -= 1;
            }
            else if (hitTimer == 0)
            {
                hitTimer = 25;
                GameCanvas.score += 20;
            }
        }
    }
}
