/*
 * Pooled sprite that plays one step of a pickup chain, chosen by kind. Kinds 20 to 30 fall at the
 * paddle speed until the player catches them or they leave the view. Kind 31 plays a short
 * animation once, and kind 32 rises as a score number and adds its value to the score. Each step
 * ends by stopping itself and, where needed, asking Stage.addPiece for the next kind, so a caught
 * item becomes a burst and a valued burst becomes a number. The game and stage references are
 * static and shared by every Piece.
 */
package unnamed;

public final class Piece extends Sprite {
	
	// instance variables
	public int kind;
	public int value;
	/**
	 * Step counter that configure sets to 1. Falling kinds drop it to 0 when caught, kind 31 drops
	 * it to 0 when its animation ends, and kind 32 counts it up once per update.
	 */
	private int phase;

	// class variables
	private static Stage stage;
	private static GameScreen game;
	
	// constructors
	public Piece(final GameScreen game, final Stage stage) {
		super(game.hudSheetSmall);
		Piece.game = game;
		Piece.stage = stage;
		// Starts inactive; Stage hands out only inactive pieces, and configure is what starts one.
		stop();
	}
	
	// methods
	public final void configure(final int kind, final int x, final int y, final int width, final int height, final int value) {
		this.setPosition(x, y);
		this.setVelocity(0, 0);
		this.delay = 5;
		this.kind = kind;
		this.phase = 1;
		// Only kinds 31 and 32 keep the passed value; every other kind resets it to 0, so a reused
		// piece never carries an old amount.
		this.value = 0;
		if (kind >= 20 && kind <= 30) {
			this.setVelocity(0, game.paddleSpeed);
			if (game.hudStyle == 1) {
				this.image = game.hudSheetSmall;
				if (kind >= 20 && kind <= 27) {
					// Frame size comes before the second setAnimation call because that call steps
					// across the sheet by frameW: for kind 22 the strip start moves (22 - 20) * 14
					// = 28 pixels right of the scrollX left by the first call.
					this.setFrameSize(14, 7);
					if (kind <= 23) {
						this.setAnimation(19, 10, 0, 0);
						this.setAnimation(this.scrollX + ((kind - 20) * this.frameW), this.scrollY, 0, 0);
					} else {
						this.setAnimation(19, 17, 0, 0);
						this.setAnimation(this.scrollX + ((kind - 24) * this.frameW), this.scrollY, 0, 0);
					}
				} else if (kind == 28) {
					this.setAnimation(91, 12, 0, 0);
					this.setFrameSize(13, 12);
				} else if (kind == 29) {
					this.setAnimation(75, 11, 0, 0);
					this.setFrameSize(8, 13);
				} else if (kind == 30) {
					this.setAnimation(83, 11, 0, 0);
					this.setFrameSize(8, 13);
				}
			} else if (game.hudStyle == 2) {
				this.image = game.hudSheetMedium;
				if (kind >= 20 && kind <= 27) {
					this.setFrameSize(18, 10);
					if (kind <= 23) {
						this.setAnimation(23, 14, 0, 0);
						this.setAnimation(this.scrollX + ((kind - 20) * this.frameW), this.scrollY, 0, 0);
					} else {
						this.setAnimation(23, 24, 0, 0);
						this.setAnimation(this.scrollX + ((kind - 24) * this.frameW), this.scrollY, 0, 0);
					}
				} else if (kind == 28) {
					this.setAnimation(90, 0, 0, 0);
					this.setFrameSize(15, 14);
				} else if (kind == 29) {
					this.setAnimation(121, 0, 0, 0);
					this.setFrameSize(10, 16);
				} else if (kind == 30) {
					this.setAnimation(121, 18, 0, 0);
					this.setFrameSize(10, 16);
				}
			} else {
				this.image = game.hudSheetLarge;
				if (kind >= 20 && kind <= 27) {
					this.setFrameSize(24, 13);
					if (kind <= 23) {
						this.setAnimation(25, 19, 0, 0);
						this.setAnimation(this.scrollX + ((kind - 20) * this.frameW), this.scrollY, 0, 0);
					} else {
						this.setAnimation(25, 32, 0, 0);
						this.setAnimation(this.scrollX + ((kind - 24) * this.frameW), this.scrollY, 0, 0);
					}
				} else if (kind == 28) {
					this.setAnimation(116, 0, 0, 0);
					this.setFrameSize(17, 16);
				} else if (kind == 29) {
					this.setAnimation(151, 0, 0, 0);
					this.setFrameSize(12, 20);
				} else if (kind == 30) {
					this.setAnimation(151, 25, 0, 0);
					this.setFrameSize(12, 20);
				}
			}
		} else if (kind == 31) {
			this.value = value;
			if (game.hudStyle == 1) {
				this.image = game.hudSheetSmall;
				this.setAnimation(76, 0, 2, 0);
				this.setFrameSize(11, 11);
			} else if (game.hudStyle == 2) {
				this.image = game.hudSheetMedium;
				this.setAnimation(95, 21, 2, 0);
				this.setFrameSize(13, 13);
			} else {
				this.image = game.hudSheetLarge;
				this.setAnimation(121, 30, 2, 0);
				this.setFrameSize(15, 15);
			}
		} else if (kind == 32) {
			this.value = value;
			this.setVelocity(0, -1);
			// size the frame to the number of digits shown
			if (this.value <= 9) {
				this.setFrameSize(game.digitWidth, game.digitHeight);
			} else if (this.value >= 10 && this.value <= 99) {
				this.setFrameSize((game.digitWidth * 2) + 1, game.digitHeight);
			} else if (this.value >= 100 && this.value <= 999) {
				this.setFrameSize((game.digitWidth * 3) + 2, game.digitHeight);
			} else {
				// Four or more digits all use the four-digit width, with one pixel between digits,
				// so a value of 2000 gives digitWidth * 4 + 3.
				this.setFrameSize((game.digitWidth * 4) + 3, game.digitHeight);
			}
		}
		// center the frame on the given area
		if (kind >= 28 && kind <= 32) { 
			// Kinds 20 to 27 keep x and y as given, and a width or height of 0 skips that axis.
			// Example: frameW 15 over width 24 at x 10 gives posX = 10 + (12 - 7) = 15.
			if (width > 0) {
				if (this.frameW > width) {
					this.posX = x - ((this.frameW / 2) - (width / 2));
				} else if (this.frameW < width) {
					this.posX = x + ((width / 2) - (this.frameW / 2));
				}
			}
			if (height > 0) {
				if (this.frameH > height) {
					this.posY = y - ((this.frameH / 2) - (height / 2));
				} else if (this.frameH < height) {
					this.posY = y + ((height / 2) - (this.frameH / 2));
				}
			}
		}
		this.start();
	}
	
	public final void update() {
		if (kind >= 20 && kind <= 30) {
			if (this.phase > 0) {
				// A collision result of 9 counts as a catch.
				if (Stage.player.checkCollision(kind, this.posX, this.posY, this.frameW, this.frameH) == 9) {
					game.needsHudRedraw = true;
					// Reads the bonus from before this catch, because kinds 20 to 27 overwrite
					// bonusKind just below; when that older bonus was 22, the stage and background
					// are marked for redraw.
					if (game.bonusKind == 22) {
						stage.dirty = true;
						game.needsBackgroundRedraw = true;
					}
					if (kind >= 20 && kind <= 27) {
						game.bonusKind = kind;
						game.bonusPending = true;
					}
					if (GameScreen.settings[6] != 0) {
						GameScreen.playSound(2, 1);
					}
					// Adds a ball with a random velocity over the player, using the same per-style
					// offsets as the launch ball in Stage.
					if (kind == 21) {
						if (game.hudStyle == 1) {
							stage.addBall(true, Stage.player.posX + Stage.player.frameW / 2 - Stage.player.velX - 3, Stage.player.posY + Stage.player.groundOffset - 6);
						} else if (game.hudStyle == 2) {
							stage.addBall(true, Stage.player.posX + Stage.player.frameW / 2 - Stage.player.velX - 4, Stage.player.posY + Stage.player.groundOffset - 7);
						} else {
							stage.addBall(true, Stage.player.posX + Stage.player.frameW / 2 - Stage.player.velX - 4, Stage.player.posY + Stage.player.groundOffset - 8);
						}
					} else if (kind == 22) {
						game.needsLineRedraw = true;
					}
					// The reward or burst follows on the next update, through the else branch
					// below.
					this.phase = 0;
				}
				// While a launch runs or no blocks remain, a falling item turns into a burst worth
				// no points.
				if (stage.launching || game.blocksLeft <= 0) {
					this.stop();
					Stage.addPiece(31, this.posX, this.posY, this.frameW, this.frameH, 0);
				}
				if (this.posY + this.velY > game.viewHeight) {
					this.stop();
				}
			} else {
				this.stop();
				// Kind 28 adds a life, kinds 29 and 30 make bursts worth 2000 and 4000, and the
				// rest make bursts worth nothing.
				if (kind == 28) {
					game.needsHudRedraw = true;
					game.lives += 1;
					Stage.addPiece(31, this.posX, this.posY, this.frameW, this.frameH, 0);
				} else if (kind == 29) {
					Stage.addPiece(31, this.posX, this.posY, this.frameW, this.frameH, 2000);
				} else if (kind == 30) {
					Stage.addPiece(31, this.posX, this.posY, this.frameW, this.frameH, 4000);
				} else {
					Stage.addPiece(31, this.posX, this.posY, this.frameW, this.frameH, 0);
				}
			}
		} else if (kind == 31) {
			if (this.phase > 0) {
				// Ends once scrollX reaches the strip's last column and tickCount has reached the
				// delay of 5 set in configure.
				if (this.scrollX >= this.originX + (this.frameW * (this.colCount - 1)) && this.tickCount >= this.delay) {
					this.phase = 0;
				}
			} else {
				this.stop();
				if (this.value > 0) {
					Stage.addPiece(32, this.posX, this.posY, this.frameW, this.frameH, this.value);
				}
			}
		} else if (kind == 32) {
			this.phase += 1;
			// The score is added once, on the second update; the number then stays until phase
			// passes 20, another 19 updates.
			if (this.phase == 2) {
				game.needsHudRedraw = true;
				game.score += this.value;
			} else if (this.phase > 20) {
				this.stop();
			}
		}
		super.update();
	}

}
