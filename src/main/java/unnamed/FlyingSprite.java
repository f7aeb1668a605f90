/*
 * Launches a sprite straight up from the reset point at ballSpeed, with sheet and frame size
 * picked by hudStyle, and stops it once the next step would reach hudHeight or on event type 100.
 * isHit reports contact when the sprite's bottom edge lies within a box it overlaps horizontally.
 */
package unnamed;

public final class FlyingSprite extends Sprite {
  private static GameScreen game;
  
  public FlyingSprite(GameScreen gameScreen, Stage stage) {
    super(gameScreen.hudSheetSmall);
    game = gameScreen;
    stop();
  }
  
  public final void reset(int x, int y) {
    setPosition(x, y);
    setVelocity(0, -game.ballSpeed);
    delay = 0;
  
    if (game.hudStyle == 1) {
      super.image = game.hudSheetSmall;
      setAnimation(111, 16, 0, 0);
      setFrameSize(3, 8);
    } else if (game.hudStyle == 2) {
      super.image = game.hudSheetMedium;
      setAnimation(16, 25, 0, 0);
      setFrameSize(4, 9);
    } else {
      super.image = game.hudSheetLarge;
      setAnimation(18, 33, 0, 0);
      setFrameSize(5, 12);
    }

    start();
  }

  /**
   * Stops once the next step would carry the sprite's bottom to or above hudHeight.
   */
  public final void update() {
    // When lives reach zero the sprite freezes in place but stays active.
    if (game.lives <= 0) {
      setVelocity(0, 0);
    }

    if (posY + frameH + velY <= game.hudHeight) {
      stop();
    }

    super.update();
  }

  public final boolean isHit(int x, int y, int w, int h) {
    // The w / 2 terms cancel, leaving plain overlap of posX..posX + frameW with x..x + w.
    if (active && posX - w / 2 <= x + w / 2 && posX + frameW + w / 2 >= x + w / 2 && posY + frameH <= y + h && posY + frameH >= y) {
      return true;
    }
    
    return false;
  }

  public final void onEvent(int type) {
    if (type == 100) {
      stop();
    }
  }
}
