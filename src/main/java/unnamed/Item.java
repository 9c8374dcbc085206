/*
 * Holds one pickup or level marker: init places it by type, draw animates it and runs the floating
 * label after pickup, and checkCollision applies its effect when the player's box overlaps it. The
 * key (19) and exit (20) are centred on the last and first platform; other types go on random
 * platform rows through Enemy.reservePosition, sharing that table with enemies. Collection sets
 * timer to 25, after which checkCollision ignores the item and draw floats its label up, then
 * clears active.
 */
package unnamed;

public class Item
{
    public int x;
    
    public int y;
    
    public int type;
    
    public boolean active;
    
    public int frame;
    
    private int swayIndex;
    
    public int timer;
    
    private int textIndex;

    /**
     * Vertical offsets for the type 16 sway; swayIndex 3 lifts the sprite 5 pixels.
     */
    private static int swayOffsets[];
    static
    {
    	swayOffsets = new int[]{0, -2, -4, -5, -4, -2};
    }
    
    public void init(int pType)
    {
        type = pType;
        active = true;
        timer = 0;

        if (type == 16)
        {
            // Each type 16 item starts at a random frame and a random sway step.
            frame = GameCanvas.randomInt(7);
            swayIndex = GameCanvas.randomInt(3);
        }
        else
        {
            frame = 0;
        }

        if (type == 20) // Exit
        {
            // 120 is half the 240-pixel width, so the exit is centred, with its bottom resting on
            // the scroll position of platform 0.
            y = GameCanvas.platforms[0].scrollPos - GameCanvas.sprites[20].height;
            x = 120 - (GameCanvas.sprites[20].width / 2);
        }
        else if (type == 19)
        {
            y = GameCanvas.platforms[GameCanvas.platforms.length - 1].scrollPos - GameCanvas.sprites[19].height;
            x = 120 - (GameCanvas.sprites[19].width / 2);
        }
        else
        {
            placeOnGround();
        }
    }
    
    private void placeOnGround()
    {
        // Row choice matches Enemy placement, and reservePosition keeps the item off any row
        // already taken by an enemy or item since the last clear.
        x = GameCanvas.randomInt(240 - GameCanvas.sprites[type].width);
        int platform;

        do
        {
            platform = (GameCanvas.randomInt(18000) / 1000) + 2;
            y = 252 - GameCanvas.sprites[type].height - (platform * 36) - 4;
        }
		while (!Enemy.reservePosition(y));
    }
    
    public void draw()
    {
        // Drawing also advances state: the pickup label rises 2 pixels per call, and the item goes
        // inactive after 25 calls.
        if (timer != 0)
        {
            y -= 2;
            GameCanvas.drawTextStyled(x + ((GameCanvas.sprites[type].width - (GameCanvas.texts[textIndex].length() * 10)) / 2), y - GameCanvas.cameraY, GameCanvas.texts[textIndex], 1);

            if (--timer == 0)
            {
                active = false;
            }
            return;
        }

        if (type == 20)
        {
            // The exit animates in the opposite direction once the key is taken (hasKey).
            if (GameCanvas.hasKey)
            {
                frame = GameCanvas.sprites[type].prevFrame(frame);
            }
            else
            {
                frame = GameCanvas.sprites[type].nextFrame(frame);
            }
        }
        else if (type != 16)
        {
            frame = GameCanvas.sprites[type].prevFrame(frame);
        }
        else
        {
            // Type 16 keeps its frame and steps through the six sway offsets instead.
            if (++swayIndex == swayOffsets.length)
            {
                swayIndex = 0;
            }
        }

        GameCanvas.sprites[type].draw(x, y - GameCanvas.cameraY + (type != 16 ? 0 : swayOffsets[swayIndex]), frame, 1);
    }
    
    public void checkCollision()
    {
        // A collected item is skipped so its effect applies only once.
        if (timer != 0)
        {
            return;
        }

        /* Check collision */
        if (!((((GameCanvas.playerX >= x) && (GameCanvas.playerX <= x + GameCanvas.sprites[type].width)) || ((GameCanvas.playerX + 33 >= x) && (GameCanvas.playerX + 33 <= x + GameCanvas.sprites[type].width)) || ((GameCanvas.playerX <= x) && (GameCanvas.playerX + 33 >= x + GameCanvas.sprites[type].width))) && ((((GameCanvas.playerY > y - GameCanvas.cameraY) && (GameCanvas.playerY < y + GameCanvas.sprites[type].height - 3 - GameCanvas.cameraY)) || ((GameCanvas.playerY + 28 >= y - GameCanvas.cameraY) && (GameCanvas.playerY + 28 <= y + GameCanvas.sprites[type].height - GameCanvas.cameraY))))))
        {
            return;
        }

        /* Item collected, update score and remove from map */
        switch (type)
        {
            // Each case applies an effect and picks the label text; a type with no case still
            // starts the timer, with textIndex unchanged.
            case 13:
                GameCanvas.lives++;
                textIndex = 23;
                break;

            case 14:
                // freezeTimer is static, so this freezes every enemy at once.
                Enemy.freezeTimer = 250;
                textIndex = 25;
                break;

            case 15:
                // Energy is set to 44, not increased.
                GameCanvas.energy = 44;
                textIndex = 24;
                break;

            case 16:
                GameCanvas.score += 10;
                textIndex = 22;
                break;

            case 17:
                GameCanvas.score += 20;
                textIndex = 21;
                break;

            case 19:
                GameCanvas.hasKey = true;
                textIndex = 53;
                GameCanvas.flashing = true;
                GameCanvas.flashDuration = 50;
                GameCanvas.messageIndex = 55;
                break;

            // The exit counts only once the key is taken and with the player inside its width plus 3
            // pixels each side. It returns early, so it never starts the pickup timer and stays in
            // place.
            case 20:
                /* 3 pixel tolerance on each side of the image */
                if (((GameCanvas.playerX + 3 >= x) && (GameCanvas.playerX + 33 <= x + GameCanvas.sprites[type].width + 3)) && (GameCanvas.hasKey && GameCanvas.playerY > y - GameCanvas.cameraY))
                {
                    GameCanvas.changeState(8);
                }
                return;
        }

        timer = 25;
    }
       
}
