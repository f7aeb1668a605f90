/*
 * Holds fixed pools of sprites for one level and advances and draws them: one player, 2 balls, 4
 * lasers, 46 blocks, 4 enemies and 16 pieces, kept in static arrays that other classes reach
 * through Stage. update advances the key-hold counters, the ball launch and every active sprite.
 * It also shifts blocks by one row, spawns new blocks and sets redraw flags on the GameScreen.
 * paint draws the visible moving sprites on each call, while paintBlocks redraws blocks only after
 * dirty was set. The add methods reuse a free slot of their pool and drop the request when none is
 * free.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Stage {
	
	// instance variables
	public boolean spawnRow;
	public boolean shiftUp;
	public boolean shiftDown;

	public boolean launching;
	/**
	 * Frames since the current launch began; the ball appears at 15.
	 */
	public int timer;
	/**
	 * Set per stopped enemy in update and cleared when a block already sits in that enemy's grid
	 * cell.
	 */
	private boolean canSpawn;
	
	/**
	 * Set whenever blocks move, appear or the stage resets; paintBlocks repaints blocks only while
	 * it is set, then clears it.
	 */
	public boolean dirty;
	public int ballsInPlay;
	/**
	 * Held state of left, right and fire, in that order, written by setKey.
	 */
	private boolean keysHeld[] = {false, false, false};
	public int leftHold;
	public int rightHold;
	public int fireHold;
	
	// class variables
	public static PlayerSprite player;
	public static PatrolSprite balls[];
	public static FlyingSprite lasers[];
	private static Soldier blocks[];
	private static Boss enemies[];
	private static Piece pieces[];
	
	private static GameScreen game;
	
	// constructors
	public Stage(final GameScreen game) {
		Stage.player = new PlayerSprite(game, this);
		Stage.balls = new PatrolSprite[2];
		for (int i = 0; i < Stage.balls.length; i++) {
			Stage.balls[i] = new PatrolSprite(game, this);
		}
		Stage.lasers = new FlyingSprite[4];
		for (int i = 0; i < Stage.lasers.length; i++) {
			Stage.lasers[i] = new FlyingSprite(game, this);
		}
		Stage.blocks = new Soldier[46];
		for (int i = 0; i < Stage.blocks.length; i++) {
			Stage.blocks[i] = new Soldier(game, this);
		}
		Stage.enemies = new Boss[4];
		for (int i = 0; i < Stage.enemies.length; i++) {
			Stage.enemies[i] = new Boss(game, this);
		}
		Stage.pieces = new Piece[16];
		for (int i = 0; i < Stage.pieces.length; i++) {
			Stage.pieces[i] = new Piece(game, this);
		}
		// Must be assigned before reset, which reads game.hudStyle, viewWidth and viewHeight.
		Stage.game = game;
		this.reset();
	}
	
	// methods
	public final void update() {
		// Each hold counter counts frames the key has been held, capped at 10, and returns to 0 on
		// the first frame the key is up.
		if (this.keysHeld[0]) {
			if (this.leftHold < 10) {
				this.leftHold++;
			}
		} else {
			this.leftHold = 0;
		}
		if (this.keysHeld[1]) {
			if (this.rightHold < 10) {
				this.rightHold++;
			}
		} else {
			this.rightHold = 0;
		}
		if (this.keysHeld[2]) {
			if (this.fireHold < 10) {
				this.fireHold++;
			}
		} else {
			this.fireHold = 0;
		}
		if (Stage.player.active) {
			Stage.player.update();
		}
		if (this.launching) {
			this.timer++;
			// The ball is added once, 15 frames into the launch. The offsets per layout style
			// center it over the player.
			if (this.timer == 15) {
				if (game.hudStyle == 1) {
					this.addBall(false, Stage.player.posX + Stage.player.frameW / 2 - Stage.player.velX - 3, Stage.player.posY + Stage.player.groundOffset - 6);
				} else if (game.hudStyle == 2) {
					this.addBall(false, Stage.player.posX + Stage.player.frameW / 2 - Stage.player.velX - 4, Stage.player.posY + Stage.player.groundOffset - 7);
				} else {
					this.addBall(false, Stage.player.posX + Stage.player.frameW / 2 - Stage.player.velX - 4, Stage.player.posY + Stage.player.groundOffset - 8);
				}
			}
		} else {
			// Cleared outside a launch, so the next launch counts to 15 from zero.
			this.timer = 0;
			// If no ball is in play and blocks remain, a new launch starts and costs one life.
			if (this.ballsInPlay == 0 && game.blocksLeft > 0) {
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
		for (int i = 0; i < Stage.balls.length; i++) {
			if (Stage.balls[i].active) {
				Stage.balls[i].update();
			}
		}
		for (int i = 0; i < Stage.lasers.length; i++) {
			if (Stage.lasers[i].active) {
				Stage.lasers[i].update();
			}
		}
		// Cleared each frame and set again only if a block of the listed types lies wholly inside
		// the view below the HUD; types 8, 12 and 14 to 16 never count.
		game.keepBlocksLeft = false;
		// Blocks are visited from the last slot down, which is the order the carried shift flags
		// pass along.
		for (int i = Stage.blocks.length - 1; i >= 0; i--) {
			if (Stage.blocks[i].active) {
				Stage.blocks[i].update();
				if (Stage.blocks[i].type == 0 || Stage.blocks[i].type == 1 || Stage.blocks[i].type == 2 ||
						Stage.blocks[i].type == 3 || Stage.blocks[i].type == 4 || Stage.blocks[i].type == 5 ||
						Stage.blocks[i].type == 6 || Stage.blocks[i].type == 7 || Stage.blocks[i].type == 9 ||
						Stage.blocks[i].type == 10 || Stage.blocks[i].type == 11 ||
						Stage.blocks[i].type == 13) { 
					if (Stage.blocks[i].posX >= 0 &&
							Stage.blocks[i].posX + Stage.blocks[i].frameW <= game.viewWidth &&
							Stage.blocks[i].posY >= game.hudHeight &&
							Stage.blocks[i].posY + Stage.blocks[i].frameH <= game.viewHeight) {
						game.keepBlocksLeft = true;
					}
				}
				// shiftUp and shiftDown act as carried flags: each block takes the
				// current value, may move one frame height, and hands its own result on to the
				// next block. Type 8 on the bottom row never moves.
				if (Stage.blocks[i].type >= 0 && Stage.blocks[i].type <= 16) {
					Stage.blocks[i].shiftingUp = this.shiftUp;
					// The shiftUpFromY check stops a block that already moved from moving again
					// while the flag stays set.
					if (Stage.blocks[i].shiftingUp && Stage.blocks[i].shiftUpFromY == Stage.blocks[i].posY) {
						this.dirty = true;
						game.needsBackgroundRedraw = true;
						game.needsLineRedraw = true;
						if (Stage.blocks[i].type != 8 ||
								(Stage.blocks[i].type == 8 && Stage.blocks[i].posY != game.viewHeight - Stage.blocks[i].frameH)) {
							Stage.blocks[i].posY -= Stage.blocks[i].frameH;
						}
					} else {
						// A block that breaks the chain clears the flag for every later block in
						// this pass, which ends the shift.
						Stage.blocks[i].shiftingUp = false;
						Stage.blocks[i].shiftUpFromY = Stage.blocks[i].posY;
					}
					Stage.blocks[i].shiftingDown = this.shiftDown;
					if (Stage.blocks[i].shiftingDown && Stage.blocks[i].shiftDownFromY == Stage.blocks[i].posY) {
						this.dirty = true;
						game.needsBackgroundRedraw = true;
						game.needsLineRedraw = true;
						if (Stage.blocks[i].type != 8 ||
								(Stage.blocks[i].type == 8 && Stage.blocks[i].posY != game.viewHeight - Stage.blocks[i].frameH)) {
							Stage.blocks[i].posY += Stage.blocks[i].frameH;
						}
					} else {
						Stage.blocks[i].shiftingDown = false;
						Stage.blocks[i].shiftDownFromY = Stage.blocks[i].posY; 
					}
					this.shiftUp = Stage.blocks[i].shiftingUp;
					this.shiftDown = Stage.blocks[i].shiftingDown;
				}
			}
		}
		// A new row waits until no shift is running, so it never lands while rows are still
		// moving.
		if (!this.shiftUp && !this.shiftDown && this.spawnRow) {
			this.dirty = true;
			game.needsBackgroundRedraw = true;
			game.needsLineRedraw = true;
			int incrementX;
			if (game.hudStyle == 1) {
				// Column step equals the block frame width of each layout style.
				incrementX = 14;
			} else if (game.hudStyle == 2) {
				incrementX = 18;
			} else {
				incrementX = 24;
			}
			// Eight columns, where a draw of 6 leaves a column empty; with style 2 the blocks sit
			// at x = 0, 18, 36 up to 126.
			for (int h = 0; h <= 7; h++) {
				final int type = GameScreen.randomInRange(0, 6);
				if (type != 6) {
					Stage.addBlock(type, h * incrementX, game.hudHeight);
				}
			}
			this.spawnRow = false;
		}
		for (int i = 0; i < Stage.enemies.length; i++) {
			if (Stage.enemies[i].active) {
				Stage.enemies[i].update();
			}
			// Only a stopped, live enemy of type 18 can drop a block.
			if (Stage.enemies[i].active && Stage.enemies[i].hitsLeft > 0 && Stage.enemies[i].velX == 0 && Stage.enemies[i].velY == 0 && Stage.enemies[i].type == 18) {
				this.canSpawn = true;
				int gridX = 0;
				int gridY = 0;
				// snap the enemy's center to the block grid
				if (game.hudStyle == 1) {
					// Example, style 1: posX 30 and frameW 12 put the center at 36, and 36 / 14 =
					// 2 gives gridX 28.
					gridX = ((Stage.enemies[i].posX + Stage.enemies[i].frameW / 2) / 14) * 14;
					gridY = ((Stage.enemies[i].posY + Stage.enemies[i].frameH / 2) / 7) * 7 + game.hudHeight;
				} else if (game.hudStyle == 2) {
					gridX = ((Stage.enemies[i].posX + Stage.enemies[i].frameW / 2) / 18) * 18;
					gridY = ((Stage.enemies[i].posY + Stage.enemies[i].frameH / 2) / 10) * 10 + game.hudHeight;
				} else {
					gridX = ((Stage.enemies[i].posX + Stage.enemies[i].frameW / 2) / 24) * 24;
					gridY = ((Stage.enemies[i].posY + Stage.enemies[i].frameH / 2) / 13) * 13 + game.hudHeight;
				}
				// Any active block of type 0 to 16 already in the cell stops the drop, so once a
				// block lands there no further one is added on later frames.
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
				// Drops only while the enemy's lower edge is below the HUD, no deeper than half
				// the view height below it, and no shift is running.
				if (Stage.enemies[i].posY + Stage.enemies[i].frameH > game.hudHeight &&
						Stage.enemies[i].posY + Stage.enemies[i].frameH <= game.viewHeight / 2 + game.hudHeight && !this.shiftUp && !this.shiftDown && this.canSpawn) {
					this.dirty = true;
					game.needsBackgroundRedraw = true;
					game.needsLineRedraw = true;
					this.canSpawn = false;
					if (game.blocksLeft > 0) {
						int index = GameScreen.randomInRange(0, 16);
						// With more than 3 lives a draw of 14 becomes 15.
						if (game.lives > 3 && index == 14) {
							index = 15;
						}
						Stage.addBlock(index, gridX, gridY);
					}
				}
			}
		}
		for (int i = 0; i < Stage.pieces.length; i++) {
			if (Stage.pieces[i].active) {
				Stage.pieces[i].update();
			}
		}
	}
	
	/**
	 * Draws enemies, pieces, lasers, balls, then the player, so later ones cover earlier ones.
	 * Each sprite gets the view offset only while it paints, so the positions used by update stay
	 * free of it.
	 */
	public static void paint(final Graphics graphics) {
		for (int i = 0; i < Stage.enemies.length; i++) {
			if (Stage.enemies[i].type >= 17 && Stage.enemies[i].type <= 18) {
				if (Stage.enemies[i].visible) {
					// draw at the view offset, then restore the position
					Stage.enemies[i].posX = game.offsetX + Stage.enemies[i].posX;
					Stage.enemies[i].posY = game.offsetY + Stage.enemies[i].posY;
					// Type 18 first gets a light line from the HUD edge down to a third of its
					// height.
					if (Stage.enemies[i].type == 18) {
						graphics.setClip(Stage.enemies[i].posX + Stage.enemies[i].frameW / 2, game.hudHeight, Stage.enemies[i].posX + Stage.enemies[i].frameW / 2, game.hudHeight + Stage.enemies[i].posY + Stage.enemies[i].frameH / 3);
						graphics.setColor(240, 240, 240);
						graphics.drawLine(Stage.enemies[i].posX + Stage.enemies[i].frameW / 2, game.hudHeight, Stage.enemies[i].posX + Stage.enemies[i].frameW / 2, game.hudHeight + Stage.enemies[i].posY + Stage.enemies[i].frameH / 3);
					}
					Stage.enemies[i].paint(graphics);
					Stage.enemies[i].posX = Stage.enemies[i].posX - game.offsetX;
					Stage.enemies[i].posY = Stage.enemies[i].posY - game.offsetY;
				}
			}
		}
		for (int i = 0; i < Stage.pieces.length; i++) {
			if (Stage.pieces[i].kind >= 19 && Stage.pieces[i].kind <= 32) {
				if (Stage.pieces[i].visible) {
					Stage.pieces[i].posX = game.offsetX + Stage.pieces[i].posX;
					Stage.pieces[i].posY = game.offsetY + Stage.pieces[i].posY;
					// Kind 32 is drawn as digits through game.drawNumber, not from a sprite frame.
					if (Stage.pieces[i].kind == 32) {
						game.drawNumber(graphics, String.valueOf(Stage.pieces[i].value), Stage.pieces[i].posX, Stage.pieces[i].posY, String.valueOf(Stage.pieces[i].value).length(), 1);
					} else {
						Stage.pieces[i].paint(graphics);
					}
					Stage.pieces[i].posX = Stage.pieces[i].posX - game.offsetX;
					Stage.pieces[i].posY = Stage.pieces[i].posY - game.offsetY;
				}
			}
		}
		for (int i = 0; i < Stage.lasers.length; i++) {
			if (Stage.lasers[i].visible) {
				Stage.lasers[i].posX = game.offsetX + Stage.lasers[i].posX;
				Stage.lasers[i].posY = game.offsetY + Stage.lasers[i].posY;
				Stage.lasers[i].paint(graphics);
				Stage.lasers[i].posX = Stage.lasers[i].posX - game.offsetX;
				Stage.lasers[i].posY = Stage.lasers[i].posY - game.offsetY;
			}
		}
		for (int i = 0; i < Stage.balls.length; i++) {
			if (Stage.balls[i].visible) {
				Stage.balls[i].posX = game.offsetX + Stage.balls[i].posX;
				Stage.balls[i].posY = game.offsetY + Stage.balls[i].posY;
				Stage.balls[i].paint(graphics);
				Stage.balls[i].posX = Stage.balls[i].posX - game.offsetX;
				Stage.balls[i].posY = Stage.balls[i].posY - game.offsetY;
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
	 * Draws nothing while dirty is false, and skips blocks whose posY is above hudHeight.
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
	
	/**
	 * Stops every pool and places the player near the bottom center for the current style.
	 * launching starts true, so this launch skips the branch in update that takes a life.
	 */
	public final void reset() {
		this.leftHold = 0;
		this.rightHold = 0;
		this.fireHold = 0;
		this.launching = true;
		this.ballsInPlay = 0;
		this.timer = 0;
		if (game.hudStyle == 1) {
			Stage.player.reset(game.viewWidth / 2 - 19, game.viewHeight - 11);
		} else if (game.hudStyle == 2) {
			Stage.player.reset(game.viewWidth / 2 - 23, game.viewHeight - 13);
		} else {
			Stage.player.reset(game.viewWidth / 2 - 31, game.viewHeight - 15);
		}
		for (int i = 0; i < Stage.balls.length; i++) {
			if (Stage.balls[i].active) {
				Stage.balls[i].stop();
			}
		}
		for (int i = 0; i < Stage.lasers.length; i++) {
			if (Stage.lasers[i].active) {
				Stage.lasers[i].stop();
			}
		}
		this.dirty = true;
		this.shiftUp = false;
		this.shiftDown = false;
		this.spawnRow = false;
		this.canSpawn = true;
		for (int i = 0; i < Stage.blocks.length; i++) {
			if (Stage.blocks[i].active) {
				Stage.blocks[i].stop();
			}
		}
		for (int i = 0; i < Stage.enemies.length; i++) {
			if (Stage.enemies[i].active) {
				Stage.enemies[i].stop();
			}
		}
		for (int i = 0; i < Stage.pieces.length; i++) {
			if (Stage.pieces[i].active) {
				Stage.pieces[i].stop();
			}
		}
	}
	
	/**
	 * If every slot is busy, nothing is added and ballsInPlay is left unchanged.
	 */
	public final void addBall(final boolean randomVel, final int x, final int y) {
		for (int i = 0; i < Stage.balls.length; i++) {
			if (!Stage.balls[i].active) {
				Stage.balls[i].reset(randomVel, x, y);
				this.ballsInPlay++;
				return;
			}
		}
	}
	
	/**
	 * Takes the first free of the 4 slots; when all are busy the laser is dropped.
	 */
	public static void addLaser(final int x, final int y) {
		for (int i = 0; i < Stage.lasers.length; i++) {
			if (!Stage.lasers[i].active) {
				Stage.lasers[i].reset(x, y);
				return;
			}
		}
	}
	
	/**
	 * which is 0, 1 or 2 for left, right and fire as update reads them; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final void setKey(final int which, final boolean state) {
		this.keysHeld[which] = state;
	}
	
	/**
	 * Scans from the last slot down, unlike the other add methods; with all 46 slots busy the
	 * block is not added.
	 */
	public static void addBlock(final int type, final int x, final int y) {
		for (int i = Stage.blocks.length - 1; i >= 0; i--) {
			if (!Stage.blocks[i].active) {
				Stage.blocks[i].spawn(type, x, y);
				return;
			}
		}
	}
	
	public static void addEnemy(final int type, final int x, final int y) {
		for (int i = 0; i < Stage.enemies.length; i++) {
			if (!Stage.enemies[i].active) {
				Stage.enemies[i].spawn(type, x, y);
				return;
			}
		}
	}
	
	/**
	 * With all 16 pieces busy the request is dropped, which ends the chain that asked for it, such
	 * as a burst's score number.
	 */
	public static void addPiece(final int kind, final int x, final int y, final int width, final int height, final int value) {
		for (int i = 0; i < Stage.pieces.length; i++) {
			if (!Stage.pieces[i].active) {
				Stage.pieces[i].configure(kind, x, y, width, height, value);
				return;
			}
		}
	}

}
