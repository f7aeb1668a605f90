/*
 * Checks that the game's music starts only with sound on. With setting 6 at 0, every player is
 * REALIZED and none has started after a lost ball. After sound is switched on from the pause menu,
 * the next lost ball must start exactly one player. players reads SoundGameCanvas's static array
 * by reflection, and started counts the non-null players in the STARTED state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

  static Player[] players() throws Exception {
    Field f = SoundGameCanvas.class.getDeclaredField("players");
    f.setAccessible(true);
    return (Player[]) f.get(null);
  }

  static int started() throws Exception {
    int n = 0;
    for (Player p : players()) {
      n += p != null && p.getState() == Player.STARTED ? 1 : 0;
    }
    return n;
  }

  @Test
  public void musicPlaysOnlyWithSoundOn() throws Exception {
    Emulator.startPlaying(176, 176, 6, 0);
    for (Player p : players()) {
      assertEquals(Player.REALIZED, p.getState());
    }
    Emulator.loseBall();
    assertEquals(0, started());

    Emulator.key(Emulator.SOFT_KEY);
    Emulator.waitUntil("pause menu", () -> Emulator.get("menuState") == 5 && Emulator.get("screen") == 2);
    Emulator.menuTo(3);
    Emulator.action(Canvas.FIRE);
    assertEquals(1, GameScreen.settings[6]);
    Emulator.menuTo(0);
    Emulator.action(Canvas.FIRE);
    Emulator.waitUntil("play", () -> Emulator.get("screen") == 4);
    Emulator.loseBall();
    // The lambda wraps the checked exception from started, because a BooleanSupplier cannot throw
    // one.
    Emulator.waitUntil("a track starts", () -> {
      try {
        return started() == 1;
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    });
  }
}
