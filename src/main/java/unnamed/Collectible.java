/*
 * Each instance is one pickup that is placed, animated and applied through the canvas's shared
 * static state: sprites, platforms, player position and scrollY. setKind resets and places it.
 * update animates it each frame, or floats its label once it has been picked up. checkPickup tests
 * it against the player's 22 by 16 box and applies its effect. Random placement goes through
 * Enemy.reserveRow, so items and enemies register their row tops in one shared list.
 */
package unnamed;

public class Collectible {

    public int left;
    public int top;
    public int kind;
    public boolean alive;
    public int frame;
    private int swayIndex;
    public int cooldown;
    private int textIndex;

    /**
     * Vertical bob for kind 16, cycled one entry per update over six frames.
     */
    private static int[] swayOffsets = new int[] { 0, -2, -4, -5, -4, -2 };

    public void setKind(int aKind) {
        kind = aKind;
        alive = true;
        cooldown = 0;
        // Kind 16 starts at a random frame and bob phase, so several of them don't move in step.
        if (kind == 16) {
            frame = ColoJumpCanvas.nextRandom(7);
            swayIndex = ColoJumpCanvas.nextRandom(3);
        } else {
            frame = 0;
        }
        // Kinds 20 and 19 are centred on the 128-px width and rest on the first and last platform
        // respectively.
        if (kind == 20) {
            top = ColoJumpCanvas.platforms[0].top - ColoJumpCanvas.sprites[20].height;
            left = 64 - ColoJumpCanvas.sprites[20].width / 2;
        } else if (kind == 19) {
            top = ColoJumpCanvas.platforms[(ColoJumpCanvas.platforms.length - 1)].top - ColoJumpCanvas.sprites[19].height;
            left = 64 - ColoJumpCanvas.sprites[19].width / 2;
        } else {
            placeRandomly();
        }
    }

    private void placeRandomly() {
        left = ColoJumpCanvas.nextRandom(128 - ColoJumpCanvas.sprites[kind].width);
        int row;
        do {
            // The row is value / 1000 + 2, so it is at least 2. For example, 5500 gives row 7, and
            // for a 10-px sprite top = 128 - 10 - 168 - 3 = -53. The loop retries until reserveRow
            // accepts the top.
            row = ColoJumpCanvas.nextRandom(18000) / 1000 + 2;
            top = 128 - ColoJumpCanvas.sprites[kind].height - row * 24 - 3;
        } while (!Enemy.reserveRow(top));
    }

    public void update() {
        // After pickup the label rises 2 px per call and is centred at 6 px per character. With
        // cooldown set to 25 it climbs 50 px, and then the item is marked dead.
        if (cooldown != 0) {
            top -= 2;
            ColoJumpCanvas.drawTextStyled(left + (ColoJumpCanvas.sprites[kind].width - ColoJumpCanvas.texts[textIndex].length() * 6) / 2, top - ColoJumpCanvas.scrollY, ColoJumpCanvas.texts[textIndex], 1);
            if (--cooldown == 0) {
                alive = false;
            }
            return;
        }
        if (kind == 20) {
            if (ColoJumpCanvas.boosted) {
                frame = ColoJumpCanvas.sprites[kind].prevFrame(frame);
            } else {
                frame = ColoJumpCanvas.sprites[kind].nextFrame(frame);
            }
        } else if (kind == 16) {
            if (++swayIndex == swayOffsets.length) {
                swayIndex = 0;
            }
        } else {
            frame = ColoJumpCanvas.sprites[kind].prevFrame(frame);
        }
        ColoJumpCanvas.sprites[kind].draw(left, top - ColoJumpCanvas.scrollY + (kind != 16 ? 0 : swayOffsets[swayIndex]), frame, 1);
    }

    public void checkPickup() {
        if (cooldown != 0) {
            return;
        }
        // The horizontal test passes if the player's left edge, right edge (playerX + 22) or whole
        // span meets the item. The vertical test compares playerY with top shifted by scrollY into
        // screen space.
        if (((ColoJumpCanvas.playerX >= left && ColoJumpCanvas.playerX <= left + ColoJumpCanvas.sprites[kind].width) || (ColoJumpCanvas.playerX + 22 >= left && ColoJumpCanvas.playerX + 22 <= left + ColoJumpCanvas.sprites[kind].width) || (ColoJumpCanvas.playerX <= left && ColoJumpCanvas.playerX + 22 >= left + ColoJumpCanvas.sprites[kind].width)) && ((ColoJumpCanvas.playerY > top - ColoJumpCanvas.scrollY && ColoJumpCanvas.playerY < top + ColoJumpCanvas.sprites[kind].height - 3 - ColoJumpCanvas.scrollY) || (ColoJumpCanvas.playerY + 16 >= top - ColoJumpCanvas.scrollY && ColoJumpCanvas.playerY + 16 <= top + ColoJumpCanvas.sprites[kind].height - ColoJumpCanvas.scrollY))) {
            switch (kind) {
                case 13: {
                    ++ColoJumpCanvas.lives;
                    textIndex = 23;
                    break;
                }
                case 16: {
                    ColoJumpCanvas.score += 10;
                    textIndex = 22;
                    break;
                }
                case 17: {
                    ColoJumpCanvas.score += 20;
                    textIndex = 21;
                    break;
                }
                case 19: {
                    ColoJumpCanvas.boosted = true;
                    textIndex = 53;
                    ColoJumpCanvas.extraJump = true;
                    ColoJumpCanvas.boostTimer = 50;
                    ColoJumpCanvas.bonusTimer = 55;
                    break;
                }
                case 20: {
                    // Kind 20 needs the player inside it with 3 px of slack, and boosted. For
                    // example, left 50 and width 28 accept playerX from 47 to 59. It returns
                    // before setting cooldown, so it is tested every frame.
                    if (ColoJumpCanvas.playerX + 3 >= left && ColoJumpCanvas.playerX + 22 <= left + ColoJumpCanvas.sprites[kind].width + 3 && ColoJumpCanvas.boosted && ColoJumpCanvas.playerY > top - ColoJumpCanvas.scrollY) {
                        ColoJumpCanvas.changeState(8);
                    }
                    return;
                }
                case 14: {
                    Enemy.freezeTimer = 250;
                    textIndex = 25;
                    break;
                }
                case 15: {
                    ColoJumpCanvas.timeLeft = 44;
                    textIndex = 24;
                    break;
                }
            }
            // Cooldown makes later checks return early and switches update to the rising label.
            cooldown = 25;
        }
    }

}
