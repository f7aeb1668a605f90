/*
 * Runs the player's paddle: update reads the stage's hold counters and the game's bonusKind, lives
 * and view size each frame, sets velocity, switches among six looks and clamps the paddle to the
 * board before calling the superclass update. Each look sets the insets and segment boundaries
 * that checkCollision tests and that PatrolSprite reads to pin a ball. onEvent type 1 dips the
 * paddle a pixel that update lifts back, and types 17 and 18 take a life.
 */
package unnamed;

public final class PlayerSprite extends Sprite {
  private static GameScreen game;
  private static Stage stage;

  /**
   * Look chosen from bonusKind in update, 1 to 6: state 2 holds the paddle still, state 3 fires
   * lasers, and states 5 and 6 have a narrower and a wider body.
   */
  private int animState;
  /**
   * Last frame's animState; reset sets it to 0, which no state uses, so the first update after
   * reset always reloads the sheet column and geometry for the current hudStyle.
   */
  private int prevAnimState;
  /**
   * Shared counter: while lives remain it paces the one-pixel rise and blocks onEvent's dip until
   * it is 0; after lives reach zero it counts frames toward phase 5.
   */
  private int idleTimer;
  private int laserCycle;
  /**
   * Columns from the frame's left edge to the paddle body; segment0 equals it and the left wall
   * clamp measures from it.
   */
  public int baseOffset;
  /**
   * Rows from the frame top to the paddle's upper surface, 3 in every look; the type-1 contact
   * band and PatrolSprite's resting ball start there.
   */
  public int groundOffset;
  private int rightInset;
  private int bottomInset;
  /**
   * segment0 to segment7 are eight ascending x offsets from posX bounding the seven top zones that
   * checkCollision type 1 returns; only segment0 and segment7 are public.
   */
  public int segment0;
  private int segment1;
  private int segment2;
  private int segment3;
  private int segment4;
  private int segment5;
  private int segment6;
  public int segment7;
  
  public PlayerSprite(GameScreen gameScreen, Stage stage) {
    super(gameScreen.paddleSheetSmall);
    game = gameScreen;
    PlayerSprite.stage = stage;
    stop();
  }
  
  public final void reset(int x, int y) {
    setPosition(x, y);
    setVelocity(0, 0);
    delay = 0;
  
    animState = 1;
    prevAnimState = 0;
    idleTimer = 0;
    laserCycle = 0;
    baseOffset = 3;
    groundOffset = 3;
    rightInset = 3;
    bottomInset = 0;

    // These are the small-style values whatever hudStyle is; they last only until the first
    // update, which replaces them because prevAnimState is 0.
    segment0 = 0 + baseOffset;
    segment1 = 4 + baseOffset;
    segment2 = 8 + baseOffset;
    segment3 = 13 + baseOffset;
    segment4 = 18 + baseOffset;
    segment5 = 23 + baseOffset;
    segment6 = 27 + baseOffset;
    segment7 = 31 + baseOffset;

    if (game.hudStyle == 1) {
      super.image = game.paddleSheetSmall;
      setAnimation(0, 0, 0, 0);
      setFrameSize(38, 11);
    } else if (game.hudStyle == 2) {
      super.image = game.paddleSheetMedium;
      setAnimation(0, 0, 0, 0);
      setFrameSize(46, 13);
    } else {
      super.image = game.paddleSheetLarge;
      setAnimation(0, 0, 0, 0);
      setFrameSize(62, 15);
    }

    start();
  }
  
  /**
   * Runs once per frame. While lives remain it tracks idle time, maps the bonus kind to an
   * animation state, steers by the hold counters and clamps to the board; once lives reach zero it
   * freezes and, after 41 frames, sets game phase 5.
   */
  public final void update() {
    if (game.lives > 0) {
      // idleTicks only counts while the paddle is still, the stage is launching and no hold
      // counter is active; any movement or input resets it to 0.
      if (velX == 0 && velY == 0 && stage.launching && stage.leftHold == 0 && stage.rightHold == 0 && stage.fireHold == 0) {
        if (game.idleTicks < (10 * 50)) {
          game.idleTicks++;
        }
      } else {
        game.idleTicks = 0;
      }
      
      // Bonus kinds 19 to 22 all use state 1; kinds 23 to 27 map to states 2 to 6. Any other kind
      // keeps the previous state.
      if (game.bonusKind != 19 && game.bonusKind != 20 && game.bonusKind != 21 && game.bonusKind != 22) {
        if (game.bonusKind == 23) {
          animState = 2;
        } else if (game.bonusKind == 24) {
          animState = 3;
        } else if (game.bonusKind == 25) {
          animState = 4;
        } else if (game.bonusKind == 26) {
          animState = 5;
        } else if (game.bonusKind == 27) {
          animState = 6;
        }
      } else {
        animState = 1;
      }

      // State 2 pins the paddle in place whatever is held; otherwise leftHold takes precedence
      // over rightHold.
      if (animState != 2) {
        if (stage.leftHold != 0) {
          setVelocity(-game.paddleSpeed, 0);
        } else if (stage.rightHold != 0) {
          setVelocity(game.paddleSpeed, 0);
        } else {
          setVelocity(0, 0);
        }
      }  else {
        setVelocity(0, 0);
      }

      // In state 3 laserCycle cycles 0..7, so with settings[5] set a laser is fired every 8
      // frames (at laserCycle 1); otherwise one fires only on the frame fireHold first reaches
      // 1.
      if (animState == 3) {
        if (laserCycle < 7) {
          laserCycle++;
        } else {
          laserCycle = 0;
        }
  
        if ((GameScreen.settings[5] != 0 && laserCycle == 1) || (GameScreen.settings[5] == 0 && stage.fireHold == 1)) {
          if (game.hudStyle == 1) {
            // The laser starts near the paddle's centre, shifted against this frame's velX, and 8,
            // 9 or 12 rows above its top surface by style; small style with posX 50 and velX 4
            // gives x = 50 + 19 - 4 - 1 = 64.
            Stage.addLaser(posX + frameW / 2 - velX - 1, posY + groundOffset - 8);
          } else if (game.hudStyle == 2) {
            Stage.addLaser(posX + frameW / 2 - velX - 2, posY + groundOffset - 9);
          }  else {
            Stage.addLaser(posX + frameW / 2 - velX - 2, posY + groundOffset - 12);
          }
        } 
      }
  
      // Looks reload only on the frame the state changes. States 1 to 4 share one zone layout per
      // style and differ only in the first setAnimation value, which is the state index times the
      // frame width, for example 3 * 38 = 114 for state 4 in small style.
      if ((animState == 1 && prevAnimState != 1) || (animState == 2 && prevAnimState != 2) || (animState == 3 && prevAnimState != 3) || (animState == 4 && prevAnimState != 4)) {
        if (game.hudStyle == 1) {
          if (animState == 1) {
            setAnimation(0, 0, 0, 0);
          } else if (animState == 2) {
            setAnimation(38, 0, 0, 0);
          } else if (animState == 3) {
            setAnimation(76, 0, 0, 0);
          } else if (animState == 4) {
            setAnimation(114, 0, 0, 0);
          }
          baseOffset = 3;
          groundOffset = 3;
          rightInset = 3;
          bottomInset = 0;
          segment0 = 0 + baseOffset;
          segment1 = 4 + baseOffset;
          segment2 = 8 + baseOffset;
          segment3 = 13 + baseOffset;
          segment4 = 18 + baseOffset;
          segment5 = 23 + baseOffset;
          segment6 = 27 + baseOffset;
          segment7 = 31 + baseOffset;
        } else if (game.hudStyle == 2) {
          if (animState == 1) {
            setAnimation(0, 0, 0, 0);
          } else if (animState == 2) {
            setAnimation(46, 0, 0, 0);
          } else if (animState == 3) {
            setAnimation(92, 0, 0, 0);
          } else if (animState == 4) {
            setAnimation(138, 0, 0, 0);
          }
          baseOffset = 5;
          groundOffset = 3;
          rightInset = 5;
          bottomInset = 0;
          segment0 = 0 + baseOffset;
          segment1 = 5 + baseOffset;
          segment2 = 10 + baseOffset;
          segment3 = 15 + baseOffset;
          segment4 = 20 + baseOffset;
          segment5 = 25 + baseOffset;
          segment6 = 30 + baseOffset;
          segment7 = 35 + baseOffset;
        } else  {
          if (animState == 1) {
            setAnimation(0, 0, 0, 0);
          } else if (animState == 2) {
            setAnimation(62, 0, 0, 0);
          } else if (animState == 3) {
            setAnimation(124, 0, 0, 0);
          } else if (animState == 4) {
            setAnimation(186, 0, 0, 0);
          }
          baseOffset = 6;
          groundOffset = 3;
          rightInset = 6;
          bottomInset = 0;
          segment0 = 0 + baseOffset;
          segment1 = 7 + baseOffset;
          segment2 = 14 + baseOffset;
          segment3 = 21 + baseOffset;
          segment4 = 28 + baseOffset;
          segment5 = 35 + baseOffset;
          segment6 = 42 + baseOffset;
          segment7 = 49 + baseOffset;
        }
      }  
      else if ((animState == 5 && prevAnimState != 5)) {
        // State 5 is narrower than state 1: its zones span 25 instead of 31 columns here, 29
        // instead of 35 in medium and 39 instead of 49 in large.
        if (game.hudStyle == 1) {
          setAnimation(152, 0, 0, 0);
          baseOffset = 6;
          groundOffset = 3;
          rightInset = 6;
          bottomInset = 0;
          segment0 = 0 + baseOffset;
          segment1 = 3 + baseOffset;
          segment2 = 6 + baseOffset;
          segment3 = 10 + baseOffset;
          segment4 = 15 + baseOffset;
          segment5 = 19 + baseOffset;
          segment6 = 22 + baseOffset;
          segment7 = 25 + baseOffset;
        } else if (game.hudStyle == 2) {
          setAnimation(184, 0, 0, 0);
          baseOffset = 8;
          groundOffset = 3;
          rightInset = 8;
          bottomInset = 0;
          segment0 = 0 + baseOffset;
          segment1 = 4 + baseOffset;
          segment2 = 8 + baseOffset;
          segment3 = 12 + baseOffset;
          segment4 = 17 + baseOffset;
          segment5 = 21 + baseOffset;
          segment6 = 25 + baseOffset;
          segment7 = 29 + baseOffset;
        } else {
          setAnimation(248, 0, 0, 0);
          baseOffset = 11;
          groundOffset = 3;
          rightInset = 11;
          bottomInset = 0;
          segment0 = 0 + baseOffset;
          segment1 = 5 + baseOffset;
          segment2 = 11 + baseOffset;
          segment3 = 17 + baseOffset;
          segment4 = 22 + baseOffset;
          segment5 = 28 + baseOffset;
          segment6 = 34 + baseOffset;
          segment7 = 39 + baseOffset;
        }
      }
      else if (animState == 6 && prevAnimState != 6) {
        // State 6 sets both insets to 0 and stretches the zones to 37 of 38, 45 of 46 and 61 of 62
        // columns.
        if (game.hudStyle == 1) {
          setAnimation(190, 0, 0, 0);
          baseOffset = 0;
          groundOffset = 3;
          rightInset = 0;
          bottomInset = 0;
          segment0 = 0 + baseOffset;
          segment1 = 5 + baseOffset;
          segment2 = 10 + baseOffset;
          segment3 = 16 + baseOffset;
          segment4 = 21 + baseOffset;
          segment5 = 27 + baseOffset;
          segment6 = 32 + baseOffset;
          segment7 = 37 + baseOffset;
        } else if (game.hudStyle == 2) {
          setAnimation(230, 0, 0, 0);
          baseOffset = 0;
          groundOffset = 3;
          rightInset = 0;
          bottomInset = 0;
          segment0 = 0 + baseOffset;
          segment1 = 6 + baseOffset;
          segment2 = 12 + baseOffset;
          segment3 = 19 + baseOffset;
          segment4 = 26 + baseOffset;
          segment5 = 33 + baseOffset;
          segment6 = 39 + baseOffset;
          segment7 = 45 + baseOffset;
        } else {
          setAnimation(310, 0, 0, 0);
          baseOffset = 0;
          groundOffset = 3;
          rightInset = 0;
          bottomInset = 0;
          segment0 = 0 + baseOffset;
          segment1 = 8 + baseOffset;
          segment2 = 17 + baseOffset;
          segment3 = 26 + baseOffset;
          segment4 = 35 + baseOffset;
          segment5 = 44 + baseOffset;
          segment6 = 53 + baseOffset;
          segment7 = 61 + baseOffset;
        }
      }
  
      // Must follow the reload checks above; set earlier, animState would always equal it and no
      // look would ever reload.
      prevAnimState = animState;
  
      // The body may overhang each side wall by a third of the frame width. Small style: 38 / 3 =
      // 12, so a paddle about to pass -12 is set to posX = -12 - 3 = -15 and stopped.
      if (posX + baseOffset + velX < -(frameW / 3)) {
        posX = -(frameW / 3) - baseOffset;
        setVelocity(0, 0);
      }  
  
      if (posX + (frameW - rightInset) + velX > game.viewWidth + (frameW / 3)) {
        posX = game.viewWidth + (frameW / 3) - (frameW - rightInset);
        setVelocity(0, 0);
      }  
  
      // While the lower edge, after this frame's move, would sit below viewHeight, posY decreases
      // by one every second frame, lifting back a one-pixel dip from onEvent over two frames.
      if ((posY + (frameH - bottomInset) + velY > game.viewHeight)) {
        idleTimer++;
        if (idleTimer == 2) {
          posY--;
          idleTimer = 0;
        }
      }  else {
        idleTimer = 0;
      }
    } else {
      // With no lives left the paddle stays still and idleTimer counts; it returns to 0 after
      // setting phase 5, so the phase is written again every 41 frames while lives stay at zero.
      stage.timer = 0;

      setVelocity(0, 0);
      
      idleTimer++;
      
      if (idleTimer > 40) {
        game.phase = 5;
        idleTimer = 0;
      }
    }

    super.update();
  }

  // type 1: returns the hit segment (1-7) of the paddle, 8 and 9 for the other object ranges, 0 for no hit
  public final int checkCollision(int type, int x, int y, int w, int h) {
    // Type 1 ignores active and lives. It needs the box's bottom y + h between posY + groundOffset
    // and posY + groundOffset + frameH / 2, and its centre x + w / 2 inside a zone; zone 1 also
    // accepts the box's right edge and zone 7 its left edge, so a box overhanging either end still
    // counts. Small style, posX 50, box x 63 w 7: centre 66 is above 61 and at most 66, so zone 3.
    if (type == 1) {
      if ((posX + segment0 <= x + w && posX + segment1 >= x + w && posY + groundOffset <= y + h && posY + (frameH / 2 + groundOffset) >= y + h) 
        || (posX + segment0 <= x + (w / 2) && posX + segment1 >= x + (w / 2) && posY + groundOffset <= y + h && posY + (frameH / 2 + groundOffset) >= y + h)) {
        return 1;
      } else if (posX + segment1 < x + (w / 2) && posX + segment2 >= x + (w / 2) && posY + groundOffset <= y + h && posY + (frameH / 2 + groundOffset) >= y + h) {
        return 2;
      } else if (posX + segment2 < x + (w / 2) && posX + segment3 >= x + (w / 2) && posY + groundOffset <= y + h && posY + (frameH / 2 + groundOffset) >= y + h) {
        return 3;
      } else if (posX + segment3 < x + (w / 2) && posX + segment4 >= x + (w / 2) && posY + groundOffset <= y + h && posY + (frameH / 2 + groundOffset) >= y + h) {
        return 4;
      } else if (posX + segment4 < x + (w / 2) && posX + segment5 >= x + (w / 2) && posY + groundOffset <= y + h && posY + (frameH / 2 + groundOffset) >= y + h) {
        return 5;
      } else if (posX + segment5 < x + (w / 2) && posX + segment6 >= x + (w / 2) && posY + groundOffset <= y + h && posY + (frameH / 2 + groundOffset) >= y + h) {
        return 6;
      } else if ((posX + segment6 < x && posX + segment7 >= x && posY + groundOffset <= y + h && posY + (frameH / 2 + groundOffset) >= y + h) 
        || (posX + segment6 <= x + (w / 2) && posX + segment7 >= x + (w / 2) && posY + groundOffset <= y + h && posY + (frameH / 2 + groundOffset) >= y + h)) {
        return 7;
      }
    } else if (type >= 0 && type <= 16) {
      // Other types 0 to 16 return 8 when the row two above the frame bottom lies within y..y + h
      // and one of three points on it is inside the box: the body's left edge in the box's left
      // half, the frame centre anywhere across it, or the body's right edge in its right half.
      if ((active && game.lives > 0 && posX + baseOffset <= x + (w / 2) && posX + baseOffset >= x && posY + frameH - 2 <= y + h && posY + frameH - 2 >= y)
        ||  (active && game.lives > 0 && posX + frameW / 2 <= x + w && posX + frameW / 2 >= x && posY + frameH - 2 <= y + h && posY + frameH - 2 >= y) 
        || (active && game.lives > 0 && posX + (frameW - rightInset) <= x + w && posX + (frameW - rightInset) >= x + (w / 2) && posY + frameH - 2 <= y + h && posY + frameH - 2 >= y)) {
        return 8;
      }
    } else if (type >= 17 && type <= 30) {
      // Types 17 to 30 return 9 on plain box overlap: the box centre must lie within the body
      // (baseOffset to frameW - rightInset, groundOffset to frameH - bottomInset) widened by half
      // the box's size on each side.
      if (active && game.lives > 0 && posX + baseOffset - w / 2 <= x + w / 2 && posX + (frameW - rightInset) + w / 2 >= x + w / 2 && posY + groundOffset - h / 2 <= y + h / 2 && posY + (frameH - bottomInset) + h / 2 >= y + h / 2) {
        return 9;
      }
    }
    
    return 0;    
  }

  public final void onEvent(int type) {
    if (type == 1) {
      // The dip applies only when idleTimer is 0, so a second hit during the two-frame rise does
      // not push the paddle lower; track 0 plays once unless bonusKind is 25 or settings[6] is 0.
      if (idleTimer == 0) { 
        posY++;

        if (game.bonusKind != 25 && GameScreen.settings[6] != 0) {
          GameScreen.playSound(0, 1);
        }
      }
    } else if (type >= 17 && type <= 18) {
      game.needsHudRedraw = true;
      game.lives--;
    }
  }
}
