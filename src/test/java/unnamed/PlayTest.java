/*
 * Plays whole games through Emulator and checks the paddle's limits, scoring, lives and game over,
 * level and world progress with the records they write, continuing from a save, pausing by hiding
 * or by soft key, key polling, and the idle return to the menu. The (0, 1) pair passed to
 * startPlaying registers the game; tests without it play the unregistered demo level. In the
 * records, 1 holds the world reached, and 2 and 3 hold scores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PlayTest {

  @Test
  public void theDemoLevelPlaysWithPaddleAndBall() throws Exception {
    GameScreen game = Emulator.startPlaying(128, 160);
    // f8n3: 24 blocks, every one of them counted
    assertEquals(24, Emulator.activeBlocks());
    assertEquals(24, game.blocksLeft);
    PlayerSprite paddle = Stage.player;
    Emulator.hold(Canvas.LEFT, 1500);
    // Holding LEFT for 1.5 s runs the paddle to its left stop, a third of its width past the edge,
    // less baseOffset. With frameW 30 and baseOffset 0, that is x -10.
    assertEquals(-(paddle.frameW / 3) - paddle.baseOffset, paddle.posX);
    Emulator.hold(Canvas.RIGHT, 2500);
    // At the right stop, a third of the paddle sticks out past viewWidth: with frameW 30 and a
    // view 128 wide, 128 + 10 - 27 gives x 111.
    assertEquals(game.viewWidth + paddle.frameW / 3 - (paddle.frameW - 3), paddle.posX);
    // Moving left for 700 ms takes the paddle off the right stop before FIRE launches the ball.
    Emulator.hold(Canvas.LEFT, 700);
    Emulator.action(Canvas.FIRE);
    Emulator.waitUntil("launch", () -> !((Stage) Emulator.field("stage")).launching);
    Emulator.waitUntil("a block hit scores", () -> game.score > 0);
    assertTrue(game.blocksLeft < 24);
  }

  @Test
  public void lostBallsCostLivesThenTheGameIsOverAndTheBestScoreStored() throws Exception {
    GameScreen game = Emulator.startPlaying(128, 160, 0, 1);
    Emulator.loseBall();
    // Play starts with three lives, so one lost ball leaves 2 and three leave 0, after which phase
    // 5 means game over.
    assertEquals(2, game.lives);
    Emulator.loseBall();
    Emulator.loseBall();
    assertEquals(0, game.lives);
    Emulator.waitUntil("game over", () -> game.phase == 5);
    int score = game.score;
    Emulator.waitUntil("menu", () -> Emulator.get("screen") == 2 && Emulator.get("menuState") == 5);
    assertTrue(score > 0);
    assertEquals(Integer.valueOf(score), Emulator.stored(3));
  }

  @Test
  public void theUnregisteredDemoEndsWithItsLevel() throws Exception {
    GameScreen game = Emulator.startPlaying(176, 176);
    Emulator.clearLevel();
    Emulator.waitUntil("the end", () -> game.phase == 6);
    Emulator.waitUntil("menu", () -> Emulator.get("screen") == 2 && Emulator.get("menuState") == 5);
    assertEquals(Integer.valueOf(1), Emulator.stored(1));
    // The end of the demo writes 1 to record 1, while score record 3 stays at 0.
    assertEquals(Integer.valueOf(0), Emulator.stored(3));
  }

  @Test
  public void registeredLevelsLeadThroughTheWorldsToTheEnd() throws Exception {
    GameScreen game = Emulator.startPlaying(176, 176, 0, 1);
    Emulator.clearLevel();
    Emulator.waitUntil("level 2", () -> Emulator.get("subLevel") == 2 && game.phase == 2);
    assertTrue(Emulator.activeBlocks() > 0);
    // Jumping to sub-level 5 makes the next clear finish the world; afterwards, records 2 and 3
    // must equal the running score.
    Emulator.frozen(() -> Emulator.set(game, "subLevel", 5));
    game.score = 7000;
    Emulator.clearLevel();
    Emulator.waitUntil("world 2", () -> Emulator.get("world") == 2 && game.phase == 2);
    assertEquals(1, Emulator.get("subLevel"));
    assertEquals(Integer.valueOf(2), Emulator.stored(1));
    assertEquals(Integer.valueOf(game.score), Emulator.stored(2));
    assertEquals(Integer.valueOf(game.score), Emulator.stored(3));
    Emulator.frozen(() -> {
      // World 10 with sub-level 5 makes the next clear end the game in phase 6, and record 1 stays
      // at 2.
      Emulator.set(game, "world", 10);
      Emulator.set(game, "subLevel", 5);
    });
    Emulator.clearLevel();
    Emulator.waitUntil("the end", () -> game.phase == 6);
    Emulator.waitUntil("menu", () -> Emulator.get("screen") == 2 && Emulator.get("menuState") == 5);
    assertEquals(Integer.valueOf(2), Emulator.stored(1));
  }

  @Test
  public void continueResumesTheSavedWorldWithItsScore() throws Exception {
    Emulator.start(240, 320);
    // These records are written before toMenu loads them: registered, world 3 and a score of 4500,
    // which continue (item 2) must restore at sub-level 1.
    Emulator.store(0, 1);
    Emulator.store(1, 3);
    Emulator.store(2, 4500);
    Emulator.toMenu();
    Emulator.menuTo(2);
    Emulator.action(Canvas.FIRE);
    Emulator.waitUntil("play", () -> Emulator.get("screen") == 4);
    assertEquals(3, Emulator.get("world"));
    assertEquals(1, Emulator.get("subLevel"));
    assertEquals(4500, Emulator.game.score);
  }

  @Test
  public void hidingOrASoftKeyPausesAndResumeGoesBack() throws Exception {
    GameScreen game = Emulator.startPlaying(176, 176);
    Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    // Showing another Displayable hides the canvas; showing the canvas again brings up the pause
    // menu on item 0, resume.
    display.setCurrent(new Form("call"));
    Emulator.waitUntil("hidden", () -> Emulator.get("hidden") == 1);
    display.setCurrent(game);
    Emulator.waitUntil("shown again", () -> Emulator.get("hidden") == 0);
    Emulator.waitUntil("pause menu", () -> Emulator.get("screen") == 2 && Emulator.get("menuState") == 5);
    assertEquals(0, Emulator.get("menuIndex"));
    Emulator.action(Canvas.FIRE);
    Emulator.waitUntil("play", () -> Emulator.get("screen") == 4 && game.phase == 2);
    // Twenty-four blocks left shows that resume kept the level instead of restarting it.
    assertEquals(24, game.blocksLeft);

    // The soft key opens the same pause menu, and resuming again keeps phase 2 and all 24 blocks.
    Emulator.key(Emulator.SOFT_KEY);
    Emulator.waitUntil("pause menu", () -> Emulator.get("screen") == 2 && Emulator.get("menuState") == 5);
    assertEquals(0, Emulator.get("menuIndex"));
    Emulator.action(Canvas.FIRE);
    Emulator.waitUntil("play", () -> Emulator.get("screen") == 4);
    assertEquals(2, game.phase);
    assertEquals(24, game.blocksLeft);
  }

  @Test
  public void pollingWithNoKeyDownKeepsPlayingAndLetsAHeldKeyGo() throws Exception {
    GameScreen game = Emulator.startPlaying(176, 176);
    Stage stage = (Stage) Emulator.field("stage");
    // left was held, then the game reads the keys by polling, as before any key event
    Emulator.frozen(() -> {
      stage.setKey(0, true);
      Emulator.set(game, "keyInput", false);
    });
    Emulator.pause(600);
    assertEquals(4, Emulator.get("screen"));
    assertEquals(2, game.phase);
    Field held = Stage.class.getDeclaredField("keysHeld");
    held.setAccessible(true);
    // With polling and no key down, the held left flag in keysHeld must be cleared while play goes
    // on in phase 2.
    assertFalse(((boolean[]) held.get(stage))[0]);
  }

  @Test
  public void fiveHundredIdleTicksReturnToTheMenu() throws Exception {
    GameScreen game = Emulator.startPlaying(128, 160);
    // With no input, the game returns to the menu after 500 idle ticks, so the wait allows 40 s.
    // The ball was never launched, so launching is still true.
    Emulator.waitUntil("idle menu", () -> Emulator.get("screen") == 2 && Emulator.get("menuState") == 5, 40000);
    assertEquals(500, game.idleTicks);
    assertEquals(0, Emulator.get("menuIndex"));
    assertTrue(((Stage) Emulator.field("stage")).launching);
  }
}
