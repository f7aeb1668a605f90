/*
 * Tests each pickup kind from 20 to 30 by dropping it onto the paddle during play. launchedGame,
 * also used by BlockTest, starts play at 128 by 160 with auto-fire set as requested and moves the
 * launched ball onto a clear line. catchPickup places a piece just above the paddle, then waits
 * until no active piece of that kind remains.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PickupTest {

  /** Launches the ball and sends it along a free row, where no paddle or block meets it. */
  static GameScreen launchedGame(boolean autoFire) throws Exception {
    Emulator.startPlaying(128, 160, 5, autoFire ? 1 : 0);
    Emulator.waitUntil("ball on the paddle", () -> Stage.balls[0].active);
    Emulator.action(Canvas.FIRE);
    GameScreen game = Emulator.game;
    Emulator.frozen(() -> {
      // Placed at half the view height with velocity (1, 0), the ball runs level to the right from
      // x 10.
      Stage.balls[0].setPosition(10, game.viewHeight / 2);
      Stage.balls[0].setVelocity(1, 0);
    });
    return game;
  }

  static void catchPickup(int kind) {
    PlayerSprite paddle = Stage.player;
    // The piece's x is 4 pixels left of the paddle's centre, and its y is 12 pixels above the
    // paddle's top.
    Emulator.frozen(() -> Stage.addPiece(kind, paddle.posX + paddle.frameW / 2 - 4, paddle.posY - 12, 0, 0, 0));
    Emulator.waitUntil("pickup " + kind + " caught", () -> {
      for (Object p : Emulator.pool("pieces")) {
        if (((Piece) p).active && ((Piece) p).kind == kind) {
          return false;
        }
      }
      return true;
    });
  }

  static boolean number(int kind, int value) {
    for (Object p : Emulator.pool("pieces")) {
      if (((Piece) p).active && ((Piece) p).kind == kind && ((Piece) p).value == value) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void eachPickupDoesItsJobWhenCaught() throws Exception {
    GameScreen game = launchedGame(true);
    catchPickup(20);
    assertEquals(20, game.bonusKind);
    catchPickup(22);
    assertEquals(22, game.bonusKind);
    catchPickup(23);
    assertEquals(23, game.bonusKind);
    int x = Stage.player.posX;
    Emulator.hold(Canvas.LEFT, 200);
    assertEquals("the paddle is held", x, Stage.player.posX);
    catchPickup(24);
    Emulator.waitUntil("auto-fire shoots lasers", () -> Stage.lasers[0].active || Stage.lasers[1].active);
    catchPickup(25);
    assertEquals(25, game.bonusKind);
    catchPickup(26);
    Emulator.waitUntil("small paddle", () -> Stage.player.scrollX == 152);
    catchPickup(27);
    Emulator.waitUntil("large paddle", () -> Stage.player.scrollX == 190);
    int lives = game.lives;
    catchPickup(28);
    assertEquals(lives + 1, game.lives);
    for (int kind = 29; kind <= 30; kind++) {
      int score = game.score;
      catchPickup(kind);
      // Kind 29 is worth 2000 points and kind 30 is worth 4000; the burst (kind 31) and the score
      // number (kind 32) each carry that value.
      int points = (kind - 28) * 2000;
      Emulator.waitUntil("burst", () -> number(31, points));
      Emulator.waitUntil("score number", () -> number(32, points));
      Emulator.waitUntil("points", () -> game.score >= score + points);
    }
    catchPickup(21);
    assertTrue("a second ball", Stage.balls[1].active);
  }
}
