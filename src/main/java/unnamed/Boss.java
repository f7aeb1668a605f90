package unnamed;

/**
 * Boss enemy of type 17 or 18. hitsLeft is the number of hits left, and 0 or less starts the death
 * sequence.
 */
final public class Boss extends Sprite {

    /**
     * Static, so every instance shares the most recently constructed stage and screen.
     */
    private static Stage stage;
    private static GameScreen game;
    public int type;
    public int hitsLeft;
    private int counter;

    public Boss(GameScreen gameScreen, Stage stage) {
        super(gameScreen.hudSheetSmall);
        game = gameScreen;
        Boss.stage = stage;
        // A new boss stays inactive and hidden until spawn() is called.
        stop();
    }

    /**
     * Only types 17 and 18 get an image, animation and frame size here. Type 17 takes 2 hits and
     * animates through 3 columns. Type 18 takes 4 hits and uses one still frame. hudStyle 1 and 2
     * pick the smaller image sets, and any other value picks the large set.
     */
    public final void spawn(int i, int x, int y) {
        setPosition(x, y);
        setVelocity(0, 0);
        delay = 5;
        type = i;
        hitsLeft = 2;
        counter = 0;
        if (i >= 17 && i <= 18) {
            if (i == 18) {
                hitsLeft = 4;
            }
            if (game.hudStyle == 1) {
                image = game.hudSheetSmall;
                if (i == 17) {
                    setAnimation(19, 0, 3, 0);
                    setFrameSize(13, 10);
                } else {
                    setAnimation(0, 0, 0, 0);
                    setFrameSize(19, 23);
                }
            } else if (game.hudStyle == 2) {
                image = game.hudSheetMedium;
                if (i == 17) {
                    setAnimation(23, 0, 3, 0);
                    setFrameSize(17, 14);
                } else {
                    setAnimation(0, 0, 0, 0);
                    setFrameSize(23, 25);
                }
            } else {
                image = game.hudSheetLarge;
                if (i == 17) {
                    setAnimation(25, 0, 3, 0);
                    setFrameSize(25, 19);
                } else {
                    setAnimation(0, 0, 0, 0);
                    setFrameSize(25, 32);
                }
            }
        }
        start();
    }

    public final void update() {
        if (type >= 17 && type <= 18) {
            if (hitsLeft > 0) {
                // A new random wait threshold on every tick, so direction changes come at irregular
                // times.
                int moveWait = GameScreen.randomInRange(0, 40);
                if (type == 17) {
                    counter++;
                    if (counter > moveWait) {
                        // Each choice changes one axis only, so earlier motion on the other axis
                        // continues. Result 0 stops the boss.
                        switch (GameScreen.randomInRange(0, 4)) {
                            case 1:
                                velX = 1;
                                break;
                            case 2:
                                velX = -1;
                                break;
                            case 3:
                                velY = 1;
                                break;
                            case 4:
                                velY = -1;
                                break;
                            default:
                                setVelocity(0, 0);
                                break;
                        }
                        counter = 0;
                    }
                } else {
                    counter++;
                    if (counter > moveWait) {
                        switch (GameScreen.randomInRange(0, 7)) {
                            case 1:
                            case 2:
                                // posY == hudHeight - frameH means the bottom edge rests exactly on
                                // hudHeight. Type 18 moves sideways only from that resting row and
                                // only while not moving vertically.
                                if (velY == 0 && posY == -(frameH - game.hudHeight)) {
                                    velX = 1;
                                }
                                break;
                            case 3:
                            case 4:
                                if (velY == 0 && posY == -(frameH - game.hudHeight)) {
                                    velX = -1;
                                }
                                break;
                            case 5:
                                // Vertical moves are taken only while horizontal speed is 0, so
                                // type 18 never moves diagonally.
                                if (velX == 0) {
                                    velY = 1;
                                }
                                break;
                            case 6:
                            case 7:
                                if (velX == 0) {
                                    velY = -1;
                                }
                                break;
                            default:
                                setVelocity(0, 0);
                                break;
                        }
                        counter = 0;
                    }
                }
                // A player collision result of 9 ends the boss at once, whatever hits remain.
                if (Stage.player.checkCollision(type, posX, posY, frameW, frameH) == 9) {
                    Stage.player.onEvent(type);
                    counter = 0;
                    hitsLeft = 0;
                }
                // Each ball that touches the boss costs one hit. It is told which side it struck:
                // 101 left, 102 right, 103 above, 104 below. Several hits in one tick can drive
                // hitsLeft below 0, which is still handled as dead.
                for (int i = 0; i < Stage.balls.length; i++) {
                    if (Stage.balls[i].active) {
                        if (Stage.balls[i].collidesLeft(posX, posY, frameW, frameH)) {
                            Stage.balls[i].onEvent(101);
                            counter = 0;
                            hitsLeft--;
                        } else if (Stage.balls[i].collidesRight(posX, posY, frameW, frameH)) {
                            Stage.balls[i].onEvent(102);
                            counter = 0;
                            hitsLeft--;
                        } else if (Stage.balls[i].collidesAbove(posX, posY, frameW, frameH)) {
                            Stage.balls[i].onEvent(103);
                            counter = 0;
                            hitsLeft--;
                        } else if (Stage.balls[i].collidesBelow(posX, posY, frameW, frameH)) {
                            Stage.balls[i].onEvent(104);
                            counter = 0;
                            hitsLeft--;
                        }
                    }
                }
                for (int i = 0; i < Stage.lasers.length; i++) {
                    if (Stage.lasers[i].active && Stage.lasers[i].isHit(posX, posY, frameW, frameH)) {
                        Stage.lasers[i].onEvent(100);
                        counter = 0;
                        hitsLeft--;
                    }
                }
                // Both horizontal edges clamp the position and reverse the direction, so the boss
                // bounces off the sides.
                if ((posX + velX) < 0) {
                    posX = 0;
                    velX = -velX;
                }
                if ((posX + frameW) + velX > game.viewWidth) {
                    posX = game.viewWidth - frameW;
                    velX = -velX;
                }
                // Type 17 bounces off hudHeight. Type 18 may rise above it and is pulled back to
                // its resting row once it would be fully above.
                if (type == 17 && (posY + velY) < game.hudHeight) {
                    posY = game.hudHeight;
                    velY = -velY;
                }
                if (type == 18 && (posY + frameH) + velY < game.hudHeight) {
                    posY = -(frameH - game.hudHeight);
                }
                // Passing viewHeight removes the boss without the death pieces.
                if ((posY + velY) > game.viewHeight) {
                    stop();
                }
            } else {
                // Both steps run in the same tick. counter becomes 1 right away, so piece 31 and
                // the type-specific piece are added together, and then the boss stops.
                if (counter == 0) {
                    Stage.addPiece(31, posX, posY, frameW, frameH, 0);
                    counter = 1;
                }
                if (counter == 1) {
                    if (type == 17) {
                        Stage.addPiece(29, posX, posY, frameW, frameH, 0);
                    } else {
                        Stage.addPiece(30, posX, posY, frameW, frameH, 0);
                    }
                    stop();
                }
            }
        }
        super.update();
    }
}
