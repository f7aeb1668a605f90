/*
 * Checks the code pad reached after the language choice: a wrong code is refused, delete removes a
 * digit, and leaving goes on to the menu with the game still unregistered. type turns each digit
 * into a cell index, and pick presses RIGHT until the cursor reaches that cell, then presses FIRE.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CodeEntryTest {

  static void toCodePad() throws Exception {
    Emulator.start(176, 176);
    Emulator.waitUntil("language choice", () -> Emulator.get("menuState") == 3);
    Emulator.action(Canvas.FIRE);
    Emulator.waitUntil("code entry", () -> Emulator.get("menuState") == 9);
    Emulator.action(Canvas.FIRE);
    assertEquals(2, Emulator.get("entryMode"));
  }

  static void type(String digits) {
    for (char c : digits.toCharArray()) {
      // c - '0' maps the characters '0' to '9' onto cells 0 to 9, so "407" picks cells 4, 0 and 7.
      pick(c - '0');
    }
  }

  /** Walks the cursor right (it wraps through cells 0-11) and picks the cell. */
  static void pick(int cell) {
    // The cell must be one the cursor passes through, 0 to 11; any other value leaves RIGHT
    // pressed forever.
    while (Emulator.get("entryCursor") != cell) {
      Emulator.action(Canvas.RIGHT);
    }
    Emulator.action(Canvas.FIRE);
  }

  @Test
  public void aWrongCodeIsRefusedAndLeavingGoesOnToTheMenu() throws Exception {
    toCodePad();
    String shown = ((String[]) Emulator.field("texts"))[Emulator.get("bankIndex")];
    assertTrue(shown, shown.matches("[0-9]{6,}"));
    type(shown.substring(0, 6));
    Emulator.waitUntil("refused", () -> Emulator.get("codeResult") == 1);
    // delete (cell 10) takes back the last digit
    pick(10);
    assertEquals(shown.substring(0, 5), Emulator.field("enteredCode"));
    // Cell 11 leaves digit entry and sets entryMode 1; DOWN then FIRE picks the way on to the
    // menu.
    pick(11);
    assertEquals(1, Emulator.get("entryMode"));
    Emulator.action(Canvas.DOWN);
    Emulator.action(Canvas.FIRE);
    Emulator.waitUntil("menu", () -> Emulator.get("menuState") == 5);
    assertEquals(0, GameScreen.settings[0]);
    assertEquals(Integer.valueOf(0), Emulator.stored(0));
  }
}
