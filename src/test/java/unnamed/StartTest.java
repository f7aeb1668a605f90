/*
 * Starts the game at three screen sizes and plays up to the menu. It then checks the splash steps,
 * the language cursor, and that picking the second language loads its strings and font sheet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

  @Test
  public void reachesTheMenuAtEachScreenSize() throws Exception {
    for (int[] size : new int[][] {{128, 160}, {176, 176}, {240, 320}}) {
      Emulator.startToMenu(size[0], size[1]);
      // screenWidth and screenHeight are static, so each start must set them again to the emulated
      // size.
      assertEquals(size[0], SoundGameCanvas.screenWidth);
      assertEquals(size[1], SoundGameCanvas.screenHeight);
    }
  }

  @Test
  public void splashStepsThenThePickedLanguageIsDrawn() throws Exception {
    Emulator.start(176, 176);
    Emulator.waitUntil("language sheet", () -> Emulator.get("cursorCount") == 2);
    // xgx1.dat has two splash steps; the count stops one past the last
    assertEquals(3, Emulator.get("stepIndex"));
    Emulator.action(Canvas.RIGHT);
    assertEquals(2, Emulator.get("cursorIndex"));
    Emulator.action(Canvas.LEFT);
    Emulator.action(Canvas.LEFT);
    assertEquals(2, Emulator.get("cursorIndex"));
    Emulator.action(Canvas.FIRE);
    Emulator.leaveCodeEntry();
    Emulator.waitUntil("menu", () -> Emulator.get("menuState") == 5);
    // With cursorIndex at 2, the second language is picked, and its strings replace the menu
    // texts.
    assertEquals("NUEVA PARTIDA", Emulator.text(1));
    assertEquals("2", Emulator.text(29));
    assertNotNull(Emulator.field("fontSheet"));
  }
}
