package unnamed;

public class Pickup {
	public int x;
	public int y;
	public int type;
	public boolean active;
	public int frame;
	private int bounceIndex;
	public int popupTimer;
	private int textIndex;
	/**
	 * Six steps, so a type 16 pickup bounces through one full cycle every six frames.
	 */
	private static int[] bounceOffsets = {0, -2, -4, -5, -4, -2}; // Y-offset cycle for type 16 bounce animation.

	public void setType(int newType) {
		this.type = newType;
		this.active = true;
		this.popupTimer = 0;
		// Only type 16 gets a random start frame and bounce step, so several of them do not move
		// in step.
		if (this.type == 16) {
			// Random frame and bounce offset.
			this.frame = Game.random(7);
			this.bounceIndex = Game.random(3);
		} else {
			this.frame = 0;
		}
		if (this.type == 20) {
			// Centered above the first platform.
			this.y = Game.platforms[0].top - Game.sprites[20].frameHeight;
			// 88 is half of the 176 pixel screen width, so the sprite is centred horizontally.
			this.x = 88 - Game.sprites[20].frameWidth / 2;
		} else if (this.type == 19) {
			// Centered above the last platform.
			this.y = Game.platforms[Game.platforms.length - 1].top - Game.sprites[19].frameHeight;
			this.x = 88 - Game.sprites[19].frameWidth / 2;
		} else {
			// Regular pickup: random position.
			this.randomizePosition();
		}
	}

	private void randomizePosition() {
		// Random X, then find a platform row that hasn't been claimed yet.
		this.x = Game.random(176 - Game.sprites[this.type].frameWidth);
		do {
			// row runs from 2 to 19; with a 24 pixel row pitch, row 2 gives y = 172 - height -
			// 51.
			int row = Game.random(18000) / 1000 + 2;
			// The same formula as Enemy.spawn, so pickups and enemies share the claimed rows and
			// never land on the same one.
			this.y = 172 - Game.sprites[this.type].frameHeight - row * 24 - 3;
		} while (Enemy.claimRow(this.y) == false);
	}



	public void updateAndDraw() {
		// Text popup after collection, floating up.
		if (this.popupTimer != 0) {
			// While the popup shows, y is reused for the rising text, so the pickup cannot be
			// collected again.
			this.y = this.y - 2;
			int w = Game.texts[this.textIndex].length() * 6;
			int tx = this.x + (Game.sprites[this.type].frameWidth - w) / 2;
			Game.drawText(tx, this.y - Game.cameraY, Game.texts[this.textIndex], 1);
			// popupTimer is 25 when collected, so the text rises 50 pixels before the pickup turns
			// inactive.
			if (--this.popupTimer == 0) this.active = false;
			return;
		}

		// Animate based on pickup type.
		if (this.type == 20) {
			// Cycles the other way while riding.
			if (Game.riding) {
				this.frame = Game.sprites[this.type].prevFrame(this.frame);
			} else {
				this.frame = Game.sprites[this.type].nextFrame(this.frame);
			}
		} else if (this.type != 16) {
			this.frame = Game.sprites[this.type].prevFrame(this.frame);
		} else {
			// Bounce through pre-defined offsets.
			this.bounceIndex = this.bounceIndex + 1;
			if (this.bounceIndex == bounceOffsets.length) this.bounceIndex = 0;
		}

		int drawY = this.y - Game.cameraY;
		if (this.type == 16) drawY += bounceOffsets[this.bounceIndex];
		Game.sprites[this.type].drawClippedFrame(this.x, drawY, this.frame, 1);
	}

	public void checkCollect() {
		// A pickup already showing its text is skipped, so it is collected only once.
		if (this.popupTimer != 0) return;
		// Bounding box overlap test.
		boolean overlap =
			(Game.playerX >= this.x && Game.playerX <= this.x + Game.sprites[this.type].frameWidth)
			|| (Game.playerX + 22 >= this.x && Game.playerX + 22 <= this.x + Game.sprites[this.type].frameWidth)
			|| (Game.playerX <= this.x && Game.playerX + 22 >= this.x + Game.sprites[this.type].frameWidth);
		// The player is 16 pixels tall. The top edge test is strict and leaves out the bottom 3
		// pixels, which differs from Enemy.checkHit.
		boolean vertOverlap =
			(Game.playerY > this.y - Game.cameraY && Game.playerY < this.y + Game.sprites[this.type].frameHeight - 3 - Game.cameraY)
			|| (Game.playerY + 16 >= this.y - Game.cameraY && Game.playerY + 16 <= this.y + Game.sprites[this.type].frameHeight - Game.cameraY);
		if (!(overlap && vertOverlap)) return;

		// Collect the pickup.
		switch (this.type) {
			case 16: Game.score += 10; this.textIndex = 22; break; // +10 score
			case 17: Game.score += 20; this.textIndex = 21; break; // +20 score
			case 15: Game.lives = 44; this.textIndex = 24; break;  // Lives set to 44
			case 14: Enemy.pauseTimer = 250; this.textIndex = 25; break; // Freeze enemies
			case 13: Game.coins++; this.textIndex = 23; break;     // One more coin
			case 19:
				// Start riding.
				Game.riding = true;
				this.textIndex = 53;
				Game.warning = true;
				Game.shakeTimer = 50;
				Game.bannerTimer = 55;
				break;
			case 20:
				// Only when riding and the player is within its bounds.
				if (Game.playerX + 3 >= this.x && Game.playerX + 22 <= this.x + Game.sprites[this.type].frameWidth + 3) {
					if (Game.riding && Game.playerY > this.y - Game.cameraY) Game.playSound(8);
				}
				return;
		}
		// Every collected type except 20 reaches this line and starts the 25 frame popup.
		this.popupTimer = 25;
	}
}
