/*
 * Pickup object in the play field: spawn places it, update moves and draws it each frame, and
 * checkCollision applies its effect when the player overlaps it. The type code selects both the
 * sprite in GameLogic.sprites and the behaviour. Types 19 and 20 are centred horizontally and
 * placed above the frame value of the last or first GameLogic.bonuses entry; others go to a random
 * row that Enemy must accept. After a pickup, timer counts 25 frames while a label rises, and then
 * alive is cleared.
 */
package unnamed;

public class Bonus {
    public int x;
    public int y;
    public int type;
    public boolean alive;
    public int frame;
    public int timer;
    private int bobIndex;
    private int textIndex;
    private static int[] bobOffsets;
    
    static {
        // Pixel offsets added to the drawn y of type 16 so it bobs, rising up to 5 pixels over a
        // 6-step cycle.
        Bonus.bobOffsets = new int[] { 0, -2, -4, -5, -4, -2 };
    }
    
    public void spawn(final int type) {
        this.type = type;
        this.alive = true;
        this.timer = 0;
        if (type == 16) {
            // Type 16 starts on a random frame and bob phase.
            this.frame = GameLogic.random(7);
            this.bobIndex = GameLogic.random(3);
        }
        else {
            this.frame = 0;
        }
        if (type == 20) {
            // The frame field of bonuses[0] is used as a y coordinate, with this sprite placed
            // directly above it.
            this.y = GameLogic.bonuses[0].frame - GameLogic.sprites[20].frameHeight;
            this.x = GameLogic.centerX - GameLogic.sprites[20].frameWidth / 2;
        }
        else if (type == 19) {
            this.y = GameLogic.bonuses[GameLogic.bonuses.length - 1].frame - GameLogic.sprites[19].frameHeight;
            this.x = GameLogic.centerX - GameLogic.sprites[19].frameWidth / 2;
        }
        else {
            this.randomizePosition();
        }
    }
    
    private void randomizePosition() {
        this.x = GameLogic.random(GameLogic.width - GameLogic.sprites[this.type].frameWidth);
        int row;
        do {
            // Each row is 24 pixels apart above the bottom: with height 320, frameHeight 16 and
            // row 2, y = 320-16-48-3 = 253. It retries until Enemy.reservePosition accepts the y.
            row = GameLogic.random(18000) / 1000 + 2;
            this.y = GameLogic.height - GameLogic.sprites[this.type].frameHeight - row * 24 - 3;
        } while ( !Enemy.reservePosition(this.y) );
    }
    
    public void update() {
        // A non-zero timer means the bonus was already collected, so only the rising label is
        // drawn and the sprite is not.
        if (this.timer != 0) {
            this.y -= 2;
            // Centres the label over the sprite, counting 6 pixels per character.
            GameLogic.drawText(this.x + (GameLogic.sprites[this.type].frameWidth - GameLogic.texts[this.textIndex].length() * 6) / 2, this.y - GameLogic.cameraY, GameLogic.texts[this.textIndex], 1);
            if (--this.timer == 0) {
                this.alive = false;
            }
            return;
        }
        if (this.type == 20) {
            // Type 20 plays its animation backwards while boosted and forwards otherwise.
            if (GameLogic.boosted) {
                this.frame = GameLogic.sprites[this.type].prevFrame(this.frame);
            }
            else {
                this.frame = GameLogic.sprites[this.type].nextFrame(this.frame);
            }
        }
        else if (this.type != 16) {
            this.frame = GameLogic.sprites[this.type].prevFrame(this.frame);
        }
        else if (++this.bobIndex == Bonus.bobOffsets.length) {
            this.bobIndex = 0;
        }
        GameLogic.sprites[this.type].drawTile(this.x, this.y - GameLogic.cameraY + ((this.type != 16) ? 0 : Bonus.bobOffsets[this.bobIndex]), this.frame, 1);
    }
    
    public void checkCollision() {
        if (this.timer != 0) {
            return;
        }
        // Overlap test in screen space (y minus cameraY), treating the player as 22 pixels wide
        // and 16 high; any horizontal overlap, including the player spanning the whole sprite,
        // combines with a vertical one.
        if (((GameLogic.playerX >= this.x && GameLogic.playerX <= this.x + GameLogic.sprites[this.type].frameWidth) || (GameLogic.playerX + 22 >= this.x && GameLogic.playerX + 22 <= this.x + GameLogic.sprites[this.type].frameWidth) || (GameLogic.playerX <= this.x && GameLogic.playerX + 22 >= this.x + GameLogic.sprites[this.type].frameWidth)) && ((GameLogic.playerY > this.y - GameLogic.cameraY && GameLogic.playerY < this.y + GameLogic.sprites[this.type].frameHeight - 3 - GameLogic.cameraY) || (GameLogic.playerY + 16 >= this.y - GameLogic.cameraY && GameLogic.playerY + 16 <= this.y + GameLogic.sprites[this.type].frameHeight - GameLogic.cameraY))) {
            switch (this.type) {
                case 16: {
                    GameLogic.score += 10;
                    this.textIndex = 22;
                    break;
                }
                case 17: {
                    GameLogic.score += 20;
                    this.textIndex = 21;
                    break;
                }
                case 13: {
                    ++GameLogic.coins;
                    this.textIndex = 23;
                    break;
                }
                case 14: {
                    Enemy.pause = 250;
                    this.textIndex = 25;
                    break;
                }
                case 15: {
                    GameLogic.lives = 44;
                    this.textIndex = 24;
                    break;
                }
                case 20: {
                    // Type 20 fires event 8 only when the player is inside its width with 3 pixels
                    // of slack, boosted and below its top. It never sets timer, so it stays
                    // active.
                    if (GameLogic.playerX + 3 >= this.x && GameLogic.playerX + 22 <= this.x + GameLogic.sprites[this.type].frameWidth + 3 && GameLogic.boosted && GameLogic.playerY > this.y - GameLogic.cameraY) {
                        GameLogic.event(8);
                        return;
                    }
                    return;
                }
                case 19: {
                    GameLogic.boosted = true;
                    this.textIndex = 53;
                    GameLogic.shielded = true;
                    GameLogic.boostTimer = 50;
                    GameLogic.boostLimit = 55;
                    break;
                }
            }
            // Starts the 25-frame label phase, which also blocks further collisions.
            this.timer = 25;
        }
    }
}
