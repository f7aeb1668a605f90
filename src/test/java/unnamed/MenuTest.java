/*
 * Exercises the main menu of the running game: loading stored settings, walking the items,
 * toggling sound and auto-fire, the limits of the speed value, the help and about pages, page
 * scrolling under key polling, and exit storing settings for the next start. Each test starts its
 * own game through Emulator and reads GameScreen.settings and the record stores directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class MenuTest {

  @Test
  public void loadingCreatesMissingSettingsAndUsesStoredOnes() throws Exception {
    Emulator.start(176, 176);
    // These records are written after the start but before toMenu passes the language choice.
    // Loading must therefore keep these two and create the other five with defaults.
    Emulator.store(3, 1234);
    Emulator.store(4, 60);
    Emulator.toMenu();
    assertEquals(60, GameScreen.settings[4]);
    int[] defaults = {0, 1, 0, 1234, 60, 0, 1};
    for (int i = 0; i < defaults.length; i++) {
      assertEquals("setting " + i, Integer.valueOf(defaults[i]), Emulator.stored(i));
      assertEquals("setting " + i, defaults[i], GameScreen.settings[i]);
    }
    // The item's text is the string at the same index, so item texts and menuIndex share one
    // numbering.
    Emulator.menuTo(6);
    assertEquals("BEST SCORE", Emulator.text(Emulator.get("menuIndex")));
  }

  @Test
  public void upAndDownWalkItemsOneToNine() throws Exception {
    Emulator.startToMenu(128, 160);
    assertEquals(1, Emulator.get("menuIndex"));
    Emulator.action(Canvas.UP);
    assertEquals("no resume before a game is paused", 1, Emulator.get("menuIndex"));
    for (int i = 2; i <= 9; i++) {
      Emulator.action(Canvas.DOWN);
      assertEquals(i, Emulator.get("menuIndex"));
    }
    // DOWN from item 9 stays on 9, so the walk does not wrap at the bottom.
    Emulator.action(Canvas.DOWN);
    assertEquals(9, Emulator.get("menuIndex"));
  }

  @Test
  public void soundAutoFireAndSpeedChange() throws Exception {
    Emulator.startToMenu(176, 176);
    Emulator.menuTo(3);
    Emulator.action(Canvas.FIRE);
    assertEquals(0, GameScreen.settings[6]);
    Emulator.action(Canvas.FIRE);
    assertEquals(1, GameScreen.settings[6]);
    Emulator.menuTo(4);
    Emulator.action(Canvas.FIRE);
    assertEquals(1, GameScreen.settings[5]);
    Emulator.menuTo(5);
    // The speed value moves in steps of 2 from 44, so one LEFT gives 46. Thirty more presses would
    // reach 106 but stop at 90, and 32 RIGHT presses from 90 would reach 26 but stop at 30.
    Emulator.action(Canvas.LEFT);
    assertEquals(46, GameScreen.settings[4]);
    for (int i = 0; i < 30; i++) {
      Emulator.action(Canvas.LEFT);
    }
    assertEquals(90, GameScreen.settings[4]);
    for (int i = 0; i < 32; i++) {
      Emulator.action(Canvas.RIGHT);
    }
    assertEquals(30, GameScreen.settings[4]);
  }

  @Test
  public void helpAndAboutPagesOpenAndComeBack() throws Exception {
    Emulator.startToMenu(128, 160);
    for (int item = 7; item <= 8; item++) {
      Emulator.menuTo(item);
      Emulator.action(Canvas.FIRE);
      // Items 7 and 8 open menuState 6 and 7, one below the item number; DOWN then FIRE closes the
      // page and returns to the same item.
      assertEquals(item - 1, Emulator.get("menuState"));
      Emulator.action(Canvas.DOWN);
      Emulator.action(Canvas.FIRE);
      assertEquals(5, Emulator.get("menuState"));
      assertEquals(item, Emulator.get("menuIndex"));
    }
  }

  @Test
  public void aPageScrollsWhileADirectionKeyIsHeldUnderPolling() throws Exception {
    Emulator.startToMenu(128, 160);
    Emulator.menuTo(7);
    Emulator.action(Canvas.FIRE);
    int top = Emulator.get("panY");
    int down = Emulator.game.getKeyCode(Canvas.DOWN);
    // the key goes down, then the game reads the keys by polling, as before any key event
    Emulator.frozen(() -> {
      Emulator.press(down);
      Emulator.set(Emulator.game, "keyInput", false);
    });
    Emulator.pause(600);
    // Over 600 ms, the held DOWN, read only by polling, must move panY down by more than 10.
    assertTrue(Emulator.get("panY") < top - 10);
    Emulator.release(down);
  }

  @Test
  public void exitStoresChangedSettingsAndTheNextStartReadsThem() throws Exception {
    GameScreen first = Emulator.startToMenu(176, 176);
    Emulator.menuTo(4);
    Emulator.action(Canvas.FIRE);
    Emulator.menuTo(5);
    Emulator.action(Canvas.RIGHT);
    Emulator.menuTo(9);
    Common host = (Common) MIDletBridge.getMicroEmulator();
    // The launcher is captured before exiting so the wait can tell when the host has replaced it.
    Object launcher = host.getLauncher();
    Emulator.action(Canvas.FIRE);
    // once the MIDlet is destroyed the host starts a new launcher in its place
    Emulator.waitUntil("the game is destroyed", () -> !first.running && host.getLauncher() != launcher);
    assertEquals(Integer.valueOf(1), Emulator.stored(5));
    assertEquals(Integer.valueOf(42), Emulator.stored(4));

    // settings is static and survives in this JVM, so these values are overwritten; only reading
    // the kept records can bring back 42 and 1.
    GameScreen.settings[4] = 44;
    GameScreen.settings[5] = 0;
    Emulator.start(176, 176, true);
    Emulator.toMenu();
    assertEquals(42, GameScreen.settings[4]);
    assertEquals(1, GameScreen.settings[5]);
  }
}
