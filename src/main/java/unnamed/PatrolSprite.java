package unnamed;

public final class PatrolSprite extends Sprite {
  private static GameScreen game;
  private static Stage stage;

  private int paddleOffsetX;
  private int lastVelX;
  private int lastVelY;

  public PatrolSprite(GameScreen gameScreen, Stage stage) {
    super(gameScreen.hudSheetSmall);
    game = gameScreen;
    PatrolSprite.stage = stage;
    stop();
  }

  public final void reset(boolean randomVel, int x, int y) {
    setPosition(x, y);
    setVelocity(0, 0);
    delay = 0;
    paddleOffsetX = 0;
    lastVelX = 0;
    lastVelY = 0;

    // Random launch chooses left, straight or right with equal odds; all move up at ballSpeed.
    if (randomVel) {
      switch (GameScreen.randomInRange(0, 2)) {
        case 0: setVelocity(-1, -game.ballSpeed); break;
        case 1: setVelocity(0, -game.ballSpeed); break;
        case 2: setVelocity(1, -game.ballSpeed); break;
        default: break;
      }
    }

    if (game.hudStyle == 1) {
      super.image = game.hudSheetSmall;
      setAnimation(104, 18, 0, 0);
      setFrameSize(7, 6);
    } else if (game.hudStyle == 2) {
      super.image = game.hudSheetMedium;
      setAnimation(95, 14, 0, 0);
      setFrameSize(8, 7);
    } else {
      super.image = game.hudSheetLarge;
      setAnimation(124, 16, 0, 0);
      setFrameSize(9, 8);
    }

    start();
  }

  public final void update() {
    // While launching, the sprite sits centred just above the paddle top and is released on the
    // frame fireHold reaches 1, which ends launching.
    if (stage.launching) {
      setPosition(Stage.player.posX + Stage.player.frameW / 2 - frameW / 2, Stage.player.posY + Stage.player.groundOffset - (frameH + 1));
      setVelocity(0, 0);

      if (stage.fireHold == 1) {
        setVelocity(0, -game.ballSpeed);

        stage.launching = false;
      }
    } else {
      // Only a downward hit triggers the paddle dip. In bonus kind 25 the sprite sticks at the
      // offset it had relative to segment0 before contact.
      if (Stage.player.checkCollision(1, posX, posY, frameW, frameH) >= 1 && Stage.player.checkCollision(1, posX, posY, frameW, frameH) <= 7) {
        if (velY > 0) {
          Stage.player.onEvent(1);
        }

        if (game.bonusKind == 25) {
          setPosition(Stage.player.posX + Stage.player.baseOffset + paddleOffsetX, Stage.player.posY + Stage.player.groundOffset - frameH);
          setVelocity(0, 0);
        }
      } else {
        paddleOffsetX = posX - (Stage.player.posX + Stage.player.segment0);
      }

      // A stuck sprite is kept within the paddle's first and last zone boundaries.
      if (game.bonusKind == 25 && velX == 0 && velY == 0 && game.lives > 0) {
        if (posX + frameW / 2 <= Stage.player.posX + Stage.player.segment0) {
          posX = Stage.player.posX + Stage.player.segment0;
        } else if (posX + frameW / 2 >= Stage.player.posX + Stage.player.segment7) {
          posX = Stage.player.posX + Stage.player.segment7 - frameW;
        }
      }

      // lastVelX and lastVelY remember the last nonzero velocity, so outside bonus kind 25 a
      // stopped sprite restarts in the reverse direction.
      if (velX != 0) {
        lastVelX = velX;
      }

      if (velY != 0) {
        lastVelY = velY;
      }

      if (game.bonusKind != 25 && velX == 0 && velY == 0) {
        setVelocity(-lastVelX, -lastVelY);
      }

      // In bonus kind 25 a stuck sprite bounces only on the frame fireHold reaches 1. Outer zones
      // send it out sharply and flatter, and the centre zone picks left 3/7, right 3/7 or straight
      // 1/7.
      if (game.bonusKind != 25 || (game.bonusKind == 25 && stage.fireHold == 1)) {
        if (Stage.player.checkCollision(1, posX, posY, frameW, frameH) == 1) {
            setVelocity(-3, -(game.ballSpeed - 1));
          } else if (Stage.player.checkCollision(1, posX, posY, frameW, frameH) == 2) {
            setVelocity(-3, -(game.ballSpeed - 1));
          } else if (Stage.player.checkCollision(1, posX, posY, frameW, frameH) == 3) {
            setVelocity(-2, -game.ballSpeed);
          } else if (Stage.player.checkCollision(1, posX, posY, frameW, frameH) == 4) {
            switch (GameScreen.randomInRange(0, 6)) {
              case 0:
              case 2:
              case 5: setVelocity(-1, -game.ballSpeed); break;
              case 1:
              case 4:
              case 6: setVelocity(1, -game.ballSpeed); break;
              case 3: setVelocity(0, -game.ballSpeed); break;
              default: break;
            }
          } else if (Stage.player.checkCollision(1, posX, posY, frameW, frameH) == 5) {
            setVelocity(2, -game.ballSpeed);
          } else if (Stage.player.checkCollision(1, posX, posY, frameW, frameH) == 6) {
            setVelocity(3, -(game.ballSpeed - 1));
          } else if (Stage.player.checkCollision(1, posX, posY, frameW, frameH) == 7) {
            setVelocity(3, -(game.ballSpeed - 1));
          }
      }

      // In bonus kind 22 the sprite bounces just above the bottom limit (3, 4 or 5 pixels by size)
      // instead of falling out.
      if (game.bonusKind == 22) {
        if (game.hudStyle == 1) {
          if (posY + frameH + velY > game.viewHeight - 3) {
            velY = -velY;
          }
        } else if (game.hudStyle == 2) {
          if (posY + frameH + velY > game.viewHeight - 4) {
            velY = -velY;
          }
        } else {
          if (posY + frameH + velY > game.viewHeight - 5) {
            velY = -velY;
          }
        }
      }
    }

    if (game.bonusKind != 20) {
      if (game.hudStyle == 1) {
        setAnimation(104, 18, 0, 0);
        setFrameSize(7, 6);
      } else if (game.hudStyle == 2) {
        setAnimation(95, 14, 0, 0);
        setFrameSize(8, 7);
      } else {
        setAnimation(124, 16, 0, 0);
        setFrameSize(9, 8);
      }
    } else {
      if (game.hudStyle == 1) {
        setAnimation(67, 0, 0, 0);
        setFrameSize(9, 8);
      } else if (game.hudStyle == 2) {
        setAnimation(105, 11, 0, 0);
        setFrameSize(10, 9);
      } else {
        setAnimation(133, 13, 0, 0);
        setFrameSize(11, 10);
      }
    }

    if (game.lives <= 0) {
      setVelocity(0, 0);
    }

    if (posX + velX < 0) {
      posX = 0;

      velX = -velX;
    }

    if (posX + frameW + velX > game.viewWidth) {
      posX = game.viewWidth - frameW;

      velX = -velX;
    }

    if (posY + velY < game.hudHeight) {
      posY = game.hudHeight;

      velY = -velY;
    }

    // Dropping past the bottom removes the sprite and decrements ballsInPlay.
    if (posY + frameH + velY > game.viewHeight) {
      stage.ballsInPlay--;

      stop();
    }

    super.update();
  }
  
  public final boolean collidesLeft(int x, int y, int w, int h) {
    // Each side test needs velY nonzero and accepts a penetration depth of up to one step of
    // velocity, so fast sprites are not missed.
    if (active && velY != 0 && posX + frameW < x + w && posX + frameW >= x - velX && posX < x && posY + frameH / 2 <= y + h + frameH / 2 && posY + frameH / 2 >= y - frameH / 2) {
      return true;
    } 

    return false; 
  }
  
  public final boolean collidesRight(int x, int y, int w, int h) {
    if (active && velY != 0 && posX <= x + w - velX && posX > x && posX + frameW > x + w && posY + frameH / 2 <= y + h + frameH / 2 && posY + frameH / 2 >= y - frameH / 2) {
      return true;
    } 

    return false;
  }
  
  public final boolean collidesAbove(int x, int y, int w, int h) {
    if (active && velY != 0 && posX + frameW / 2 <= x + w + frameW / 2 && posX + frameW / 2 >= x - frameW / 2 && posY + frameH < y + h && posY + frameH >= y - velY && posY < y) {
      return true;
    }
    
    return false;
  }
  
  public final boolean collidesBelow(int x, int y, int w, int h) {
    if (active && velY != 0 && posX + frameW / 2 <= x + w + frameW / 2 && posX + frameW / 2 >= x - frameW / 2 && posY <= y + h - velY && posY > y && posY + frameH > y + h) {
      return true;
    }

    return false;
  }

  public final void onEvent(int type) {
    // Types 101 to 104 push the sprite left, right, up or down; they are ignored in bonus kind 20.
    // A sprite moving straight up or down also has velY reversed when pushed sideways.
    if (game.bonusKind != 20) {
      if (type == 101) {
        if (velX == 0) {
          velX = -1;
  
          velY = -velY;
        } else if (velX > 0) {
          velX = -velX;
        }
      } else if (type == 102) {
        if (velX == 0) {
          velX = 1;
  
          velY = -velY;
        } else if (velX < 0) {
          velX = -velX;
        }
      } else if (type == 103) {
        if (velY > 0) {
          velY = -velY;
        }
      } else if (type == 104) {
        if (velY < 0) {
          velY = -velY;
        }
      }
    }
  }
}
