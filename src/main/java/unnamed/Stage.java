package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Owns fixed pools of every sprite type. All pools are static, so only one Stage is meant to be
 * live at a time.
 */
public final class Stage {
	
	// instance variables
	public boolean spawnRow;
	public boolean collidedLeft;
	public boolean collidedRight;

	public boolean launching;
	public int timer;
	private boolean canSpawn;
	
	public boolean dirty;
	public int spawned;
	/**
	 * Hold counters saturate at 10 and drop to 0 on release.
	 */
	private boolean keysHeld[] = {false, false, false};
	public int holdFrames0;
	public int holdFrames1;
	public int holdFrames2;
	
	// class variables
	public static PlayerSprite player;
	public static PatrolSprite shots[];
	public static FlyingSprite bombs[];
	private static Soldier blocks[];
	private static Boss items[];
	private static Piece bullets[];
	
	private static GameScreen game;
	
	// constructors
	public Stage(final GameScreen game) {
		Stage.player = new PlayerSprite(game, this);
		Stage.shots = new PatrolSprite[2];
		for (int i = 0; i < Stage.shots.length; i++) {
			Stage.shots[i] = new PatrolSprite(game, this);
		}
		Stage.bombs = new FlyingSprite[4];
		for (int i = 0; i < Stage.bombs.length; i++) {
			Stage.bombs[i] = new FlyingSprite(game, this);
		}
		Stage.blocks = new Soldier[46];
		for (int i = 0; i < Stage.blocks.length; i++) {
			Stage.blocks[i] = new Soldier(game, this);
		}
		Stage.items = new Boss[4];
		for (int i = 0; i < Stage.items.length; i++) {
			Stage.items[i] = new Boss(game, this);
		}
		Stage.bullets = new Piece[16];
		for (int i = 0; i < Stage.bullets.length; i++) {
			Stage.bullets[i] = new Piece(game, this);
		}
		Stage.game = game;
		this.reset();
	}
	
	// methods
	public final void update() {
		if (this.keysHeld[0]) {
			if (this.holdFrames0 < 10) {
				this.holdFrames0++;
			}
		} else {
			this.holdFrames0 = 0;
		}
		if (this.keysHeld[1]) {
			if (this.holdFrames1 < 10) {
				this.holdFrames1++;
			}
		} else {
			this.holdFrames1 = 0;
		}
		if (this.keysHeld[2]) {
			if (this.holdFrames2 < 10) {
				this.holdFrames2++;
			}
		} else {
			this.holdFrames2 = 0;
		}
		if (Stage.player.active) {
			Stage.player.update();
		}
		if (this.launching) {
			this.timer++;
			// The launch shot fires once, 15 frames into the launch. The offsets per ship type
			// center it over the player.
			if (this.timer == 15) {
				if (game.hudStyle == 1) {
					this.addShot(false, Stage.player.posX + Stage.player.frameW / 2 - Stage.player.velX - 3, Stage.player.posY + Stage.player.groundOffset - 6);
				} else if (game.hudStyle == 2) {
					this.addShot(false, Stage.player.posX + Stage.player.frameW / 2 - Stage.player.velX - 4, Stage.player.posY + Stage.player.groundOffset - 7);
				} else {
					this.addShot(false, Stage.player.posX + Stage.player.frameW / 2 - Stage.player.velX - 4, Stage.player.posY + Stage.player.groundOffset - 8);
				}
			}
		} else {
			this.timer = 0;
			// If no shot has been fired and pieces remain, a new launch starts and costs one life.
			if (this.spawned == 0 && game.waitTimer > 0) {
				game.needsHudRedraw = true;
				game.bonusKind = 19;
				game.bonusPending = true;
				game.lives--;
				if (GameScreen.settings[6] != 0) {
					GameScreen.playSound(1, 1);
				}
				this.launching = true;
			}
		}
		for (int i = 0; i < Stage.shots.length; i++) {
			if (Stage.shots[i].active) {
				Stage.shots[i].update();
			}
		}
		for (int i = 0; i < Stage.bombs.length; i++) {
			if (Stage.bombs[i].active) {
				Stage.bombs[i].update();
			}
		}
		game.keepWaitTimer = false;
		// Walked backwards, the same order addBlock fills slots, so the shift flags passed from
		// block to block follow that order.
		for (int i = Stage.blocks.length - 1; i >= 0; i--) {
			if (Stage.blocks[i].active) {
				Stage.blocks[i].update();
				if (Stage.blocks[i].type == 0 || Stage.blocks[i].type == 1 || Stage.blocks[i].type == 2 ||
						Stage.blocks[i].type == 3 || Stage.blocks[i].type == 4 || Stage.blocks[i].type == 5 ||
						Stage.blocks[i].type == 6 || Stage.blocks[i].type == 7 || Stage.blocks[i].type == 9 ||
						Stage.blocks[i].type == 10 || Stage.blocks[i].type == 11 ||
						Stage.blocks[i].type == 13) { 
					// Set when at least one solid block type lies wholly inside the field.
					if (Stage.blocks[i].posX >= 0 &&
							Stage.blocks[i].posX + Stage.blocks[i].frameW <= game.viewWidth &&
							Stage.blocks[i].posY >= game.hudHeight &&
							Stage.blocks[i].posY + Stage.blocks[i].frameH <= game.viewHeight) {
						game.keepWaitTimer = true;
					}
				}
				// collidedLeft and collidedRight act as carried flags: each block takes the
				// current value, may move one frame height, and hands its own result on to the
				// next block. Type 8 on the bottom row never moves.
				if (Stage.blocks[i].type >= 0 && Stage.blocks[i].type <= 16) {
					Stage.blocks[i].armed = this.collidedLeft;
					// The startY check stops a block that already moved from moving again while
					// the flag stays set.
					if (Stage.blocks[i].armed && Stage.blocks[i].startY == Stage.blocks[i].posY) {
						this.dirty = true;
						game.needsBackgroundRedraw = true;
						game.needsLineRedraw = true;
						if (Stage.blocks[i].type != 8 ||
								(Stage.blocks[i].type == 8 && Stage.blocks[i].posY != game.viewHeight - Stage.blocks[i].frameH)) {
							Stage.blocks[i].posY -= Stage.blocks[i].frameH;
						}
					} else {
						Stage.blocks[i].armed = false;
						Stage.blocks[i].startY = Stage.blocks[i].posY;
					}
					Stage.blocks[i].finished = this.collidedRight;
					if (Stage.blocks[i].finished && Stage.blocks[i].homeY == Stage.blocks[i].posY) {
						this.dirty = true;
						game.needsBackgroundRedraw = true;
						game.needsLineRedraw = true;
						if (Stage.blocks[i].type != 8 ||
								(Stage.blocks[i].type == 8 && Stage.blocks[i].posY != game.viewHeight - Stage.blocks[i].frameH)) {
							Stage.blocks[i].posY += Stage.blocks[i].frameH;
						}
					} else {
						Stage.blocks[i].finished = false;
						Stage.blocks[i].homeY = Stage.blocks[i].posY; 
					}
					this.collidedLeft = Stage.blocks[i].armed;
					this.collidedRight = Stage.blocks[i].finished;
				}
			}
		}
		// A new top row appears only when no shift is under way. Each of the 8 columns gets a
		// random type 0-6, and 6 leaves the cell empty.
		if (!this.collidedLeft && !this.collidedRight && this.spawnRow) {
			this.dirty = true;
			game.needsBackgroundRedraw = true;
			game.needsLineRedraw = true;
			int incrementX;
			if (game.hudStyle == 1) {
				// Column step equals the block frame width of each ship type.
				incrementX = 14;
			} else if (game.hudStyle == 2) {
				incrementX = 18;
			} else {
				incrementX = 24;
			}
			for (int h = 0; h <= 7; h++) {
				final int type = GameScreen.randomInRange(0, 6);
				if (type != 6) {
					Stage.addBlock(type, h * incrementX, game.hudHeight);
				}
			}
			this.spawnRow = false;
		}
		for (int i = 0; i < Stage.items.length; i++) {
			if (Stage.items[i].active) {
				Stage.items[i].update();
			}
			// Only a stopped, live item of type 18 can drop a block.
			if (Stage.items[i].active && Stage.items[i].phase > 0 && Stage.items[i].velX == 0 && Stage.items[i].velY == 0 && Stage.items[i].type == 18) {
				this.canSpawn = true;
				int gridX = 0;
				int gridY = 0;
				// snap the item's center to the block grid
				if (game.hudStyle == 1) {
					// Integer division floors the center to the grid cell, e.g. center x 37 with
					// 14-pixel cells gives 28.
					gridX = ((Stage.items[i].posX + Stage.items[i].frameW / 2) / 14) * 14;
					gridY = ((Stage.items[i].posY + Stage.items[i].frameH / 2) / 7) * 7 + game.hudHeight;
				} else if (game.hudStyle == 2) {
					gridX = ((Stage.items[i].posX + Stage.items[i].frameW / 2) / 18) * 18;
					gridY = ((Stage.items[i].posY + Stage.items[i].frameH / 2) / 10) * 10 + game.hudHeight;
				} else {
					gridX = ((Stage.items[i].posX + Stage.items[i].frameW / 2) / 24) * 24;
					gridY = ((Stage.items[i].posY + Stage.items[i].frameH / 2) / 13) * 13 + game.hudHeight;
				}
				// An occupied cell blocks the drop.
				for (int j = 0; j < Stage.blocks.length; j++) {
					if (Stage.blocks[j].active) {
						if (Stage.blocks[j].type >= 0 && Stage.blocks[j].type <= 16) {
							if (gridX == Stage.blocks[j].posX && gridY == Stage.blocks[j].posY) {
								this.canSpawn = false;
								break;
							}
						}
					}
				}
				// Drops are limited to the upper half of the field and to frames with no row
				// shift.
				if (Stage.items[i].posY + Stage.items[i].frameH > game.hudHeight &&
						Stage.items[i].posY + Stage.items[i].frameH <= game.viewHeight / 2 + game.hudHeight && !this.collidedLeft && !this.collidedRight && this.canSpawn) {
					this.dirty = true;
					game.needsBackgroundRedraw = true;
					game.needsLineRedraw = true;
					this.canSpawn = false;
					if (game.waitTimer > 0) {
						int index = GameScreen.randomInRange(0, 16);
						// With more than 3 lives, index 14 becomes 15, so that type cannot appear.
						if (game.lives > 3 && index == 14) {
							index = 15;
						}
						Stage.addBlock(index, gridX, gridY);
					}
				}
			}
		}
		for (int i = 0; i < Stage.bullets.length; i++) {
			if (Stage.bullets[i].active) {
				Stage.bullets[i].update();
			}
		}
	}
	
	public static void paint(final Graphics graphics) {
		for (int i = 0; i < Stage.items.length; i++) {
			if (Stage.items[i].type >= 17 && Stage.items[i].type <= 18) {
				if (Stage.items[i].visible) {
					// draw at the view offset, then restore the position
					Stage.items[i].posX = game.offsetX + Stage.items[i].posX;
					Stage.items[i].posY = game.offsetY + Stage.items[i].posY;
					if (Stage.items[i].type == 18) {
						// The clip's third and fourth arguments are width and height, so they come
						// from the same coordinates as the drawn line rather than from a sized
						// box.
						graphics.setClip(Stage.items[i].posX + Stage.items[i].frameW / 2, game.hudHeight, Stage.items[i].posX + Stage.items[i].frameW / 2, game.hudHeight + Stage.items[i].posY + Stage.items[i].frameH / 3);
						graphics.setColor(240, 240, 240);
						graphics.drawLine(Stage.items[i].posX + Stage.items[i].frameW / 2, game.hudHeight, Stage.items[i].posX + Stage.items[i].frameW / 2, game.hudHeight + Stage.items[i].posY + Stage.items[i].frameH / 3);
					}
					Stage.items[i].paint(graphics);
					Stage.items[i].posX = Stage.items[i].posX - game.offsetX;
					Stage.items[i].posY = Stage.items[i].posY - game.offsetY;
				}
			}
		}
		for (int i = 0; i < Stage.bullets.length; i++) {
			if (Stage.bullets[i].kind >= 19 && Stage.bullets[i].kind <= 32) {
				if (Stage.bullets[i].visible) {
					Stage.bullets[i].posX = game.offsetX + Stage.bullets[i].posX;
					Stage.bullets[i].posY = game.offsetY + Stage.bullets[i].posY;
					if (Stage.bullets[i].kind == 32) {
						// Kind 32 is drawn as digits, not from its sprite image.
						game.drawNumber(graphics, String.valueOf(Stage.bullets[i].value), Stage.bullets[i].posX, Stage.bullets[i].posY, String.valueOf(Stage.bullets[i].value).length(), 1);
					} else {
						Stage.bullets[i].paint(graphics);
					}
					Stage.bullets[i].posX = Stage.bullets[i].posX - game.offsetX;
					Stage.bullets[i].posY = Stage.bullets[i].posY - game.offsetY;
				}
			}
		}
		for (int i = 0; i < Stage.bombs.length; i++) {
			if (Stage.bombs[i].visible) {
				Stage.bombs[i].posX = game.offsetX + Stage.bombs[i].posX;
				Stage.bombs[i].posY = game.offsetY + Stage.bombs[i].posY;
				Stage.bombs[i].paint(graphics);
				Stage.bombs[i].posX = Stage.bombs[i].posX - game.offsetX;
				Stage.bombs[i].posY = Stage.bombs[i].posY - game.offsetY;
			}
		}
		for (int i = 0; i < Stage.shots.length; i++) {
			if (Stage.shots[i].visible) {
				Stage.shots[i].posX = game.offsetX + Stage.shots[i].posX;
				Stage.shots[i].posY = game.offsetY + Stage.shots[i].posY;
				Stage.shots[i].paint(graphics);
				Stage.shots[i].posX = Stage.shots[i].posX - game.offsetX;
				Stage.shots[i].posY = Stage.shots[i].posY - game.offsetY;
			}
		}
		if (Stage.player.visible) {
			Stage.player.posX = game.offsetX + Stage.player.posX;
			Stage.player.posY = game.offsetY + Stage.player.posY;
			Stage.player.paint(graphics);
			Stage.player.posX = Stage.player.posX - game.offsetX;
			Stage.player.posY = Stage.player.posY - game.offsetY;
		}
	}
	
	/**
	 * Redraws blocks only when something marked them dirty, then clears the flag.
	 */
	public final void paintBlocks(final Graphics graphics) {
		if (this.dirty) {
			for (int i = 0; i < Stage.blocks.length; i++) {
				if (Stage.blocks[i].posY >= game.hudHeight &&
						Stage.blocks[i].type >= 0 && Stage.blocks[i].type <= 16) {
					if (Stage.blocks[i].visible) {
						Stage.blocks[i].paint(graphics);
					}
				}
			}
			this.dirty = false;
		}
	}
	
	public final void reset() {
		this.holdFrames0 = 0;
		this.holdFrames1 = 0;
		this.holdFrames2 = 0;
		// A reset begins in launch state with nothing fired.
		this.launching = true;
		this.spawned = 0;
		this.timer = 0;
		if (game.hudStyle == 1) {
			Stage.player.reset(game.viewWidth / 2 - 19, game.viewHeight - 11);
		} else if (game.hudStyle == 2) {
			Stage.player.reset(game.viewWidth / 2 - 23, game.viewHeight - 13);
		} else {
			Stage.player.reset(game.viewWidth / 2 - 31, game.viewHeight - 15);
		}
		for (int i = 0; i < Stage.shots.length; i++) {
			if (Stage.shots[i].active) {
				Stage.shots[i].stop();
			}
		}
		for (int i = 0; i < Stage.bombs.length; i++) {
			if (Stage.bombs[i].active) {
				Stage.bombs[i].stop();
			}
		}
		this.dirty = true;
		this.collidedLeft = false;
		this.collidedRight = false;
		this.spawnRow = false;
		this.canSpawn = true;
		for (int i = 0; i < Stage.blocks.length; i++) {
			if (Stage.blocks[i].active) {
				Stage.blocks[i].stop();
			}
		}
		for (int i = 0; i < Stage.items.length; i++) {
			if (Stage.items[i].active) {
				Stage.items[i].stop();
			}
		}
		for (int i = 0; i < Stage.bullets.length; i++) {
			if (Stage.bullets[i].active) {
				Stage.bullets[i].stop();
			}
		}
	}
	
	/**
	 * If every slot is busy, nothing is added and spawned is left unchanged.
	 */
	public final void addShot(final boolean up, final int x, final int y) {
		for (int i = 0; i < Stage.shots.length; i++) {
			if (!Stage.shots[i].active) {
				Stage.shots[i].reset(up, x, y);
				this.spawned++;
				return;
			}
		}
	}
	
	public static void addBomb(final int x, final int y) {
		for (int i = 0; i < Stage.bombs.length; i++) {
			if (!Stage.bombs[i].active) {
				Stage.bombs[i].reset(x, y);
				return;
			}
		}
	}
	
	public final void setKey(final int which, final boolean state) {
		this.keysHeld[which] = state;
	}
	
	/**
	 * Fills from the end of the pool; if it is full the block is dropped.
	 */
	public static void addBlock(final int type, final int x, final int y) {
		for (int i = Stage.blocks.length - 1; i >= 0; i--) {
			if (!Stage.blocks[i].active) {
				Stage.blocks[i].spawn(type, x, y);
				return;
			}
		}
	}
	
	public static void addItem(final int type, final int x, final int y) {
		for (int i = 0; i < Stage.items.length; i++) {
			if (!Stage.items[i].active) {
				Stage.items[i].spawn(type, x, y);
				return;
			}
		}
	}
	
	/**
	 * Nothing is spawned when all 16 slots are busy. The last argument becomes Piece.value.
	 */
	public static void addBullet(final int type, final int x, final int y, final int frameW, final int frameH, final int damage) {
		for (int i = 0; i < Stage.bullets.length; i++) {
			if (!Stage.bullets[i].active) {
				Stage.bullets[i].configure(type, x, y, frameW, frameH, damage);
				return;
			}
		}
	}

}
