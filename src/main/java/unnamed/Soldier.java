/*
 * Soldiers are spawned with a type that sets their sprite frame, their hit count and whether they
 * count in game.blocksLeft, and are then updated once per tick. While alive, update checks the
 * player, every active ball and every active laser against the soldier's frame, removes hits,
 * pushes some types aside and runs a short hit-frame display driven by hitState and frames. Once
 * hitsLeft is 0 or less and that display has ended, the death branch awards points through piece
 * 31. For some types it also drops a piece, sets a stage shift flag, adds a block or spawns a
 * boss.
 */
package unnamed;

/**
 * Grid enemy of types 0 to 16. hitsLeft is the number of hits left. Only types 0 to 7 and 9, 10, 11
 * and 13 count in game.blocksLeft. Those types add to it on spawn and subtract from it on death,
 * so both lists have to stay the same.
 */
final public class Soldier extends Sprite {

    /**
     * Static, so every soldier uses the stage and game passed to the most recently constructed
     * one.
     */
    private static Stage stage;
    private static GameScreen game;
    public int type;
    /**
     * Set by spawn from the type. Reaching 0 or below only leads to the death branch once hitState
     * is back to 0, which can be several ticks after the killing hit.
     */
    private int hitsLeft;
    /**
     * Tick counter shared by the hit-frame display and by the type 15 death delay. It is 0
     * whenever hitState is 0, so the type 15 count always starts from 0.
     */
    private int frames;
    /**
     * Recomputed from the type on every death tick and passed to piece 31.
     */
    private int points;
    public boolean shiftingUp;
    public boolean shiftingDown;
    public int shiftUpFromY;
    public int shiftDownFromY;
    /**
     * Side of the soldier touched by the ball being checked: 1 left, 2 right, 3 above, 4 below, 0
     * none. It is recomputed for each active ball.
     */
    private int hitSide;
    /**
     * 0 idle, 2 showing the hit frame, 1 restore the normal frame on the next tick. The death
     * branch runs only at 0.
     */
    private int hitState;

    /**
     * Starts stopped, so it stays inactive and hidden until spawn calls start().
     */
    public Soldier(GameScreen gameScreen, Stage stage) {
        super(gameScreen.blockSheetSmall);
        game = gameScreen;
        Soldier.stage = stage;
        stop();
    }

    /**
     * Resets all per-life state, so a stopped soldier can be reused. A type outside 0 to 16 keeps
     * hitsLeft 1 and gets no image, frame size or blocksLeft change, but it is still started.
     */
    public final void spawn(int i, int x, int y) {
        setPosition(x, y);
        setVelocity(0, 0);
        delay = 0;
        type = i;
        hitsLeft = 1;
        frames = 0;
        points = 0;
        shiftingUp = false;
        shiftingDown = false;
        shiftUpFromY = y;
        shiftDownFromY = y;
        hitSide = 0;
        hitState = 0;
        if (i >= 0 && i <= 16) {
            if (game.hudStyle == 1) {
                image = game.blockSheetSmall;
                setFrameSize(14, 7);
            } else if (game.hudStyle == 2) {
                image = game.blockSheetMedium;
                setFrameSize(18, 10);
            } else {
                image = game.blockSheetLarge;
                setFrameSize(24, 13);
            }
            // Row 0 holds types 0 to 8 and row 1 holds types 9 to 16, one column each. For
            // example, hudStyle 1 with type 11 gives frame x 28 and y 7.
            if (i <= 8) {
                setAnimation(i * frameW, 0, 0, 0);
            } else {
                setAnimation((i - 9) * frameW, frameH, 0, 0);
            }
            // Hit counts: 1 for types 0, 1, 2, 9 and 13. 2 for 3, 4, 5, 10, 11, 12, 14, 15 and 16.
            // 3 for 6 and 7. 5 for 8.
            if (i == 0 || i == 1 || i == 2 || i == 9 || i == 13) {
                game.blocksLeft++;
                hitsLeft = 1;
            } else if (i == 3 || i == 4 || i == 5 || i == 10 || i == 11) {
                game.blocksLeft++;
                hitsLeft = 2;
            } else if (i == 6 || i == 7) {
                game.blocksLeft++;
                hitsLeft = 3;
            } else if (i == 8) {
                hitsLeft = 5;
            } else if (i == 12 || i == 14 || i == 15 || i == 16) {
                hitsLeft = 2;
            }
        }
        start();
    }

    public final void update() {
        if (type >= 0 && type <= 16) {
            // A soldier killed by a hit on tick T shows its hit frame first. frames reaches 6 on
            // T+5 and sets hitState 1, T+6 restores the frame, and this branch runs on T+7.
            if (hitsLeft <= 0 && hitState == 0) {
                // The same three redraw flags are set on every death tick and on each frame change
                // below.
                stage.dirty = true;
                game.needsBackgroundRedraw = true;
                game.needsLineRedraw = true;
                // Only this branch and the next two decrement blocksLeft. Type 15 reruns this
                // whole branch on each of its hidden death ticks, so it must stay out of these
                // lists or it would be subtracted up to six times.
                if (type == 0 || type == 1 || type == 2 || type == 9 || type == 13) {
                    game.blocksLeft--;
                    points = 100;
                } else if (type == 3 || type == 4 || type == 5 || type == 10 || type == 11) {
                    game.blocksLeft--;
                    points = 200;
                } else if (type == 6 || type == 7) {
                    game.blocksLeft--;
                    points = 300;
                } else if (type == 8) {
                    points = 50;
                } else if (type == 12) {
                    // Each result from 0 to 9 gives 1000 plus 100 times that result, so 4 gives
                    // 1400.
                    switch (GameScreen.randomInRange(0, 9)) {
                        case 0:
                            points = 1000;
                            break;
                        case 1:
                            points = 1100;
                            break;
                        case 2:
                            points = 1200;
                            break;
                        case 3:
                            points = 1300;
                            break;
                        case 4:
                            points = 1400;
                            break;
                        case 5:
                            points = 1500;
                            break;
                        case 6:
                            points = 1600;
                            break;
                        case 7:
                            points = 1700;
                            break;
                        case 8:
                            points = 1800;
                            break;
                        case 9:
                            points = 1900;
                            break;
                    }
                } else if (type == 14 || type == 15 || type == 16) {
                    points = 500;
                }
                // Each death branch calls stop() before adding piece 31 with the points. Type 15
                // is the one exception, below.
                if ((type >= 0 && type <= 8) || type == 12) {
                    stop();
                    Stage.addPiece(31, posX, posY, frameW, frameH, points);
                }
                if (type == 9) {
                    int i = GameScreen.randomInRange(0, 31);
                    stop();
                    Stage.addPiece(31, posX, posY, frameW, frameH, points);
                    // The random value chooses which extra piece drops, and values shared by more
                    // cases come up more often.
                    switch (i) {
                        // The cases 0 to 31 cover 32 values, and each drops one piece. Pieces 27,
                        // 26 and 25 have six values each, 23 has four, 21 and 24 have three, 22
                        // has two, and 20 and 28 have one each.
                        case 0:
                            Stage.addPiece(20, posX, posY, frameW, frameH, 0);
                            break;
                        case 1:
                        case 4:
                        case 9:
                        case 19:
                        case 22:
                        case 26:
                            Stage.addPiece(27, posX, posY, frameW, frameH, 0);
                            break;
                        case 2:
                        case 8:
                        case 10:
                        case 16:
                        case 20:
                        case 28:
                            Stage.addPiece(26, posX, posY, frameW, frameH, 0);
                            break;
                        case 3:
                        case 12:
                        case 18:
                        case 23:
                            Stage.addPiece(23, posX, posY, frameW, frameH, 0);
                            break;
                        case 5:
                        case 13:
                        case 30:
                            Stage.addPiece(21, posX, posY, frameW, frameH, 0);
                            break;
                        case 6:
                        case 25:
                        case 29:
                            Stage.addPiece(24, posX, posY, frameW, frameH, 0);
                            break;
                        case 7:
                        case 11:
                        case 15:
                        case 21:
                        case 24:
                        case 27:
                            Stage.addPiece(25, posX, posY, frameW, frameH, 0);
                            break;
                        case 14:
                        case 17:
                            Stage.addPiece(22, posX, posY, frameW, frameH, 0);
                            break;
                        case 31:
                            Stage.addPiece(28, posX, posY, frameW, frameH, 0);
                            break;
                    }
                }
                if (type == 10) {
                    stop();
                    Stage.addPiece(31, posX, posY, frameW, frameH, points);
                    // Type 10 and type 11 set the stage's shiftUp and shiftDown flags.
                    stage.shiftUp = true;
                }
                if (type == 11) {
                    stop();
                    Stage.addPiece(31, posX, posY, frameW, frameH, points);
                    stage.shiftDown = true;
                }
                if (type == 13) {
                    stop();
                    Stage.addPiece(31, posX, posY, frameW, frameH, points);
                    // blocksLeft was already decremented for this soldier in this tick, so
                    // destroying the last counted block adds nothing. The position test needs the
                    // whole frame to lie between hudHeight and viewHeight.
                    if (game.blocksLeft > 0 && posY >= game.hudHeight && posY + frameH <= game.viewHeight) {
                        // A result of 0 adds no block. Results 1 to 9 add block types 6, 7, 8, 9,
                        // 10, 11, 12, 15 and 16, in that order.
                        int i = GameScreen.randomInRange(0, 9);
                        switch (i) {
                            case 1:
                                Stage.addBlock(6, posX, posY);
                                break;
                            case 2:
                                Stage.addBlock(7, posX, posY);
                                break;
                            case 3:
                                Stage.addBlock(8, posX, posY);
                                break;
                            case 4:
                                Stage.addBlock(9, posX, posY);
                                break;
                            case 5:
                                Stage.addBlock(10, posX, posY);
                                break;
                            case 6:
                                Stage.addBlock(11, posX, posY);
                                break;
                            case 7:
                                Stage.addBlock(12, posX, posY);
                                break;
                            case 8:
                                Stage.addBlock(15, posX, posY);
                                break;
                            case 9:
                                Stage.addBlock(16, posX, posY);
                                break;
                        }
                    }
                }
                if (type == 14) {
                    stop();
                    Stage.addPiece(31, posX, posY, frameW, frameH, points);
                    Stage.addPiece(28, posX, posY, frameW, frameH, 0);
                }
                if (type == 15) {
                    // Type 15 is only hidden during its first five death ticks. On the sixth it is
                    // removed and drops enemy 17 or 18.
                    frames++;
                    if (frames <= 5) {
                        visible = false;
                    } else {
                        // Only a result of 1 drops enemy 18, and any other result drops 17.
                        int i = GameScreen.randomInRange(0, 2);
                        stop();
                        Stage.addPiece(31, posX, posY, frameW, frameH, points);
                        if (i == 1) {
                            Stage.addEnemy(18, posX, posY);
                        } else {
                            Stage.addEnemy(17, posX, posY);
                        }
                    }
                }
                if (type == 16) {
                    stop();
                    Stage.addPiece(31, posX, posY, frameW, frameH, points);
                    // Type 16 is not counted in blocksLeft, so this test sees only the remaining
                    // counted blocks. It also needs the soldier fully between hudHeight and
                    // viewHeight.
                    if (game.blocksLeft > 0 && posY >= game.hudHeight && posY + frameH <= game.viewHeight) {
                        stage.shiftDown = true;
                        stage.spawnRow = true;
                    }
                }
            } else {
                // Balls and lasers are checked only when the player collision result is 0.
                if (Stage.player.checkCollision(type, posX, posY, frameW, frameH) == 0) {
                    // Every active ball is tested, so two balls touching the soldier in one tick
                    // cost two hits.
                    for (int i = 0; i < Stage.balls.length; i++) {
                        if (Stage.balls[i].active) {
                            // Sides are tested in the order left, right, above, below, so a ball
                            // overlapping two sides counts only for the first match.
                            if (Stage.balls[i].collidesLeft(posX, posY, frameW, frameH)) {
                                hitSide = 1;
                            } else if (Stage.balls[i].collidesRight(posX, posY, frameW, frameH)) {
                                hitSide = 2;
                            } else //Up
                            if (Stage.balls[i].collidesAbove(posX, posY, frameW, frameH)) {
                                hitSide = 3;
                            } else //Down
                            if (Stage.balls[i].collidesBelow(posX, posY, frameW, frameH)) {
                                hitSide = 4;
                            } else {
                                hitSide = 0;
                            }
                            // hitState 2 starts the hit-frame display. The ball is told which side
                            // it struck, using the same codes as for the boss.
                            if (hitSide != 0) {
                                hitState = 2;
                                switch (hitSide) {
                                    case 1:
                                        Stage.balls[i].onEvent(101);
                                        break;
                                    case 2:
                                        Stage.balls[i].onEvent(102);
                                        break;
                                    case 3:
                                        Stage.balls[i].onEvent(103);
                                        break;
                                    case 4:
                                        Stage.balls[i].onEvent(104);
                                        break;
                                }
                                // Tougher soldiers get pushed aside by a hit
                                if (hitsLeft > 1) {
                                    if (type == 6) {
                                        int side = GameScreen.randomInRange(0, 1);
                                        // && binds tighter than ||, so this reads as a hit from
                                        // the left, or from above or below with side 0. Type 6
                                        // moves one frame width away from the struck side, or to a
                                        // random side when hit vertically. The clamps at the end
                                        // keep it inside viewWidth.
                                        if (hitSide == 1 || hitSide == 3 && side == 0 || hitSide == 4 && side == 0) {
                                            posX += frameW;
                                        } else if (hitSide == 2 || hitSide == 3 && side == 1 || hitSide == 4 && side == 1) {
                                            posX -= frameW;
                                        }
                                    }
                                    if (type == 7) {
                                        int side = GameScreen.randomInRange(0, 1);
                                        // Type 7 moves one frame height: down when hit from above,
                                        // up when hit from below, and at random when hit from a
                                        // side. Landing at or below viewHeight, or wholly above
                                        // hudHeight, kills it through the checks at the end.
                                        if (hitSide == 3 || hitSide == 1 && side == 0 || hitSide == 2 && side == 0) {
                                            posY += frameH;
                                        } else if (hitSide == 4 || hitSide == 1 && side == 1 || hitSide == 2 && side == 1) {
                                            posY -= frameH;
                                        }
                                    }
                                    if (type == 8) {
                                        // Type 8 is dropped so that its bottom edge sits on
                                        // viewHeight.
                                        posY = game.viewHeight - frameH;
                                    }
                                }
                                // Bonus kind 20 removes all remaining hits at once.
                                if (game.bonusKind != 20) {
                                    hitsLeft--;
                                } else {
                                    hitsLeft = 0;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < Stage.lasers.length; i++) {
                        // Each active laser that overlaps costs a hit. With no side known, types 6
                        // and 7 are pushed in a random direction.
                        if (Stage.lasers[i].active && Stage.lasers[i].isHit(posX, posY, frameW, frameH)) {
                            Stage.lasers[i].onEvent(100);
                            hitState = 2;
                            if (hitsLeft > 1) {
                                if (type == 6) {
                                    int side = GameScreen.randomInRange(0, 1);
                                    if (side == 0) {
                                        posX += frameW;
                                    } else {
                                        posX -= frameW;
                                    }
                                }
                                if (type == 7) {
                                    int side = GameScreen.randomInRange(0, 1);
                                    if (side == 0) {
                                        posY += frameH;
                                    } else {
                                        posY -= frameH;
                                    }
                                }
                                if (type == 8) {
                                    posY = game.viewHeight - frameH;
                                }
                            }
                            // Lasers always cost exactly one hit, whatever the bonus kind.
                            hitsLeft--;
                        }
                    }
                }
                // Show the hit frame for a few ticks, then restore the normal frame
                if (hitState == 2) {
                    // frames is 1 only on the first tick of the display, so a second hit during it
                    // neither restarts nor lengthens the display.
                    frames++;
                    if (frames == 1) {
                        stage.dirty = true;
                        game.needsBackgroundRedraw = true;
                        game.needsLineRedraw = true;
                        if (game.hudStyle == 1) {
                            // Column 8 of row 1 holds the hit frame in each sheet. 112 is 8 times
                            // 14, 144 is 8 times 18 and 192 is 8 times 24, which are the frame
                            // widths set in spawn.
                            setAnimation(112, frameH, 0, 0);
                        } else if (game.hudStyle == 2) {
                            setAnimation(144, frameH, 0, 0);
                        } else {
                            setAnimation(192, frameH, 0, 0);
                        }
                    } else if (frames > 5) {
                        hitState = 1;
                    }
                } else if (hitState == 1) {
                    stage.dirty = true;
                    game.needsBackgroundRedraw = true;
                    game.needsLineRedraw = true;
                    frames = 0;
                    // Same row and column rule as in spawn.
                    if (type <= 8) {
                        setAnimation(type * frameW, 0, 0, 0);
                    } else {
                        setAnimation((type - 9) * frameW, frameH, 0, 0);
                    }
                    hitState = 0;
                }
                if (posX < 0) {
                    posX = 0;
                }
                if ((posX + frameW) > game.viewWidth) {
                    posX = game.viewWidth - frameW;
                }
                // A soldier whose bottom edge is at or above hudHeight, or whose top edge is at or
                // below viewHeight, has hitsLeft set to 0. It then passes through the death branch
                // once hitState is 0, so it still scores and updates blocksLeft.
                if ((posY + frameH) <= game.hudHeight) {
                    hitsLeft = 0;
                }
                if (posY >= game.viewHeight) {
                    hitsLeft = 0;
                }
            }
        }
        // With the zero velocity and zero frame counts set by spawn, this call neither moves the
        // soldier nor changes its frame.
        super.update();
    }
}
