/*
 * Moves, draws and resolves player contact for one enemy, which init sets up as one of three
 * movement types and update then advances once per call. Enemies of types 0 and 1 are placed on
 * platform rows 36 pixels apart. Those rows go into a static table that Item placement also uses,
 * so enemies and items land on different rows until clearUsedPositions empties it. The static
 * freezeTimer, set by an item pickup, halts movement, makes sprites blink and turns contact into a
 * kill that starts deadTimer instead of costing energy.
 */
package unnamed;

public class Enemy
{
    public static int freezeTimer = 0;
    
    public int x;
    
    public int y;
    
    public boolean alive;
    
    private int velocity;
    
    private int direction;
    
    private int type;
    
    private int stage;
    
    private int angle;
    
    private int angleStepX;
    
    private int angleStepY;
    
    public Sprite sprite;
    
    private int animFrame;
    
    private int prevX;
    
    public int deadTimer;
    
    /**
     * Y positions already taken, where 0 marks a free slot; filled slots stay at the front because
     * reservePosition writes at the first free one.
     */
    private static int usedPositions[];
    static
    {
    	usedPositions = new int[15];
    }
    
    public Enemy()
    {
    }
    
    public void init(int type, int spriteIndex)
    {
        this.type = type;
        this.stage = 0;
        sprite = GameCanvas.sprites[spriteIndex];
        animFrame = 0;
        deadTimer = 0;
        alive = true;

        switch (type)
        {
            case 0:

                placeRandom();
                break;

            case 1: /* Horizontal patrol */
                placeRandom();
                direction = GameCanvas.randomInt(100) > 50 ? 1 : -1;
                break;

            case 2: /* Flying sin wave horizontal pattern */
                // No position is set here; x and y come from the first update. angle runs from 0
                // to 628, and each axis multiplies it by its own step so the two axes move through
                // their tables at different rates; a draw of 250 from randomInt(400) gives step 3.
                angle = GameCanvas.randomInt(628 + 1);
                angleStepX = (GameCanvas.randomInt(400) / 100) + 1;
                angleStepY = (GameCanvas.randomInt(300) / 100) + 1;
                break;

            default:
                break;
        }
    }
    
    public void update()
    {
        // A dying enemy rises 2 pixels per update, even while frozen, and is marked dead when
        // deadTimer reaches 0.
        if (deadTimer != 0)
        {
            y -= 2;
            if (--deadTimer == 0)
            {
                alive = false;
            }
            return;
        }

        if (freezeTimer != 0)
        {
            return;
        }

        switch (type)
        {
            case 0:
                moveSprite();
                // Bounces between the left edge and 240 minus the sprite width; the velocity flip
                // amounts to negating it.
                if (x < 0 || x > 240 - sprite.width)
                {
                    velocity = velocity < 0 ? Math.abs(velocity) : -velocity;
                }
                break;

            case 1:
                moveSprite();

                // Once fully off screen, the enemy moves one 36-pixel row and comes back the other
                // way. Since y plus height is 248 minus 36 times the platform, -508 is platform 21
                // and 212 is platform 1; reaching either resets it to platform 20 (-472) or
                // platform 2 (176), which keeps the patrol on rows 2 to 20.
                if (x < -sprite.width || x > 240)
                {
                    y += direction * 36;

                    if (y + sprite.height == -508 || y + sprite.height == 212)
                    {
                        y = GameCanvas.randomInt(1000) > 500 ? -508 + (36 - sprite.height) : 176 - sprite.height;
                    }

                    velocity = velocity < 0 ? Math.abs(velocity) : -velocity;
                }
                break;

            case 2:
                angle++;
                if (angle >= 629)
                {
                    angle = 0;
                }

                prevX = x;
                // Each index is the step times angle, wrapped at 629 to stay inside the table; the
                // table value is then scaled and offset, by 105 for x and by 360 less 242 for y.
                x = (GameCanvas.pngChunks[3][((angleStepX * angle) % 629)] * 105) / 100 + 105;
                y = (GameCanvas.pngChunks[2][((angleStepY * angle) % 629)] * 360) / 100 - 242;

                // When x does not change, velocity keeps its last sign, so the animation keeps
                // running the same way.
                if (prevX != x)
                {
                    if (prevX < x)
                    {
                        velocity = 1;
                    }
                    else
                    {
                        velocity = -1;
                    }
                }

                if (velocity == 1)
                {
                    animFrame = sprite.nextFrame(animFrame);
                }
                else
                {
                    animFrame = sprite.prevFrame(animFrame);
                }

                break;
        }
    }
    
    public static void clearUsedPositions()
    {
        // Empties every slot so every row can be reserved again.
        for (int i = 0; i < usedPositions.length; i++)
        {
            usedPositions[i] = 0;
        }

    }
    
    public void draw()
    {
        if (deadTimer != 0)
        {
            // Label 21 is centred over the sprite, counting 10 pixels per character.
            GameCanvas.drawTextStyled(x + ((sprite.width - (GameCanvas.texts[21].length() * 10)) / 2), y - GameCanvas.cameraY, GameCanvas.texts[21], 1);
        }
        else if (freezeTimer == 0 || freezeTimer % 5 > 2)
        {
            // While frozen, the sprite shows only when freezeTimer mod 5 is 3 or 4, so it is
            // visible for two of every five values.
            sprite.draw(x, y - GameCanvas.cameraY, animFrame, 1);
        }

    }
    
    /**
     * Scans only the first 14 slots and stops at the first free one; if all 14 hold other values,
     * i ends at 14 and the last slot is written over.
     */
    public static boolean reservePosition(int ypos)
    {
        int i = 0;

        /* Make sure position has not already been placed */
        for (i = 0; i < usedPositions.length - 1; i++)
        {
            if (ypos == usedPositions[i])
            {
                return false;
            }
            else if (usedPositions[i] == 0)
            {
                break;
            }
        }

        usedPositions[i] = ypos;
        return true;
    }
    
    private void placeRandom()
    {
        x = GameCanvas.randomInt(100) > 50 ? 240 - sprite.width : 0;
        int platform;

        do
        {
            // With a draw of 5400 and a sprite 20 high, platform is 7 and y is 252 - 20 - 252 - 4
            // = -24. The loop repeats until reservePosition accepts y.
            platform = (GameCanvas.randomInt(18000) / 1000) + 2;
            y = 252 - sprite.height - (platform * 36) - 4;
        }
		while (!reservePosition(y));

        // An enemy starting at the right edge moves left and one starting at 0 moves right, at 1 +
        // randomInt(3) pixels per update.
        velocity = x != 0 ? -(1 + GameCanvas.randomInt(3)) : (1 + GameCanvas.randomInt(3));
    }
    
    private void moveSprite()
    {
        x += velocity;

        if (velocity < 0)
        {
            animFrame = sprite.prevFrame(animFrame);
        }
        else
        {
            animFrame = sprite.nextFrame(animFrame);
        }

    }
    
    public void checkHit()
    {
        // The player box is 33 by 28 pixels in screen coordinates, so the enemy's y is shifted by
        // cameraY. X overlaps if either player edge lies within the enemy or the player spans it.
        // Y overlaps if the player's top lies within the enemy minus its bottom 3 pixels, or the
        // player's bottom lies within it.
        if (!((((GameCanvas.playerX >= x) && (GameCanvas.playerX <= x + sprite.width)) || ((GameCanvas.playerX + 33 >= x) && (GameCanvas.playerX + 33 <= x + sprite.width)) || ((GameCanvas.playerX <= x) && (GameCanvas.playerX + 33 >= x + sprite.width))) && (((GameCanvas.playerY >= y - GameCanvas.cameraY) && (GameCanvas.playerY <= y + sprite.height - 3 - GameCanvas.cameraY)) || ((GameCanvas.playerY + 28 >= y - GameCanvas.cameraY) && (GameCanvas.playerY + 28 <= y + sprite.height - GameCanvas.cameraY)))))
        {
            return;
        }

        /* Take player energy unless the freeze item is active, otherwise the enemy is killed */
        if (freezeTimer == 0)
        {
            // Energy drops on every call while the boxes overlap.
            GameCanvas.energy--;
        }
        else if (deadTimer == 0)
        {
            // The deadTimer test stops a dying enemy from scoring again on later calls; the 25
            // updates it spends rising come from this value.
            deadTimer = 25;
            GameCanvas.score += 20;
        }
    }
       
}
