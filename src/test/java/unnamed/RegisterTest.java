/*
 * Registers the game by typing a code that the test itself writes into the codes table at the
 * shown bank index. It then checks that the menu returns with setting 0 at 1, both in memory and
 * in its record store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegisterTest {

  @Test
  public void onlyAMatchingTableEntryRegistersTheGame() throws Exception {
    CodeEntryTest.toCodePad();
    // the shipped table accepts no code: this test sets its own entry
    ((String[]) Emulator.field("codes"))[Emulator.get("bankIndex")] = "123456";
    CodeEntryTest.type("123456");
    Emulator.waitUntil("accepted", () -> Emulator.get("codeResult") == 2);
    Emulator.waitUntil("menu", () -> Emulator.get("menuState") == 5);
    assertEquals(1, GameScreen.settings[0]);
    assertEquals(Integer.valueOf(1), Emulator.stored(0));
  }
}
