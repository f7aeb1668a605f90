package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import x.g.XtremeBlocks;

/**
 * Test helper: starts x.g.XtremeBlocks headless inside MicroEmulator in this JVM (system class
 * loader, memory record store, the given screen size), presses keys as a player does and reads
 * the game's state.
 */
final class Emulator {

  static GameScreen game;
  /** The phone's record stores, kept from one start of the game to the next. */
  private static RecordStoreManager recordStores;

  static GameScreen start(int width, int height) throws Exception {
    return start(width, height, false);
  }

  /** Starts the game; with keepRecordStores it finds the record stores of the last start. */
  static GameScreen start(int width, int height, boolean keepRecordStores) throws Exception {
    // The screen size is passed as the resizable device's width and height; the last argument
    // names the MIDlet.
    Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "" + width, "" + height, XtremeBlocks.class.getName()});
    // Must run before recordStores is overwritten below, or the stores of the last start are lost.
    if (keepRecordStores) {
      ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(recordStores);
    }
    // Saved on every start, so the next start with keepRecordStores finds this run's stores.
    recordStores = MIDletBridge.getRecordStoreManager();
    Field f = XtremeBlocks.class.getDeclaredField("game");
    f.setAccessible(true);
    game = (GameScreen) f.get(null);
    // Until the game thread exists, keys and state changes would come before the loop runs.
    waitUntil("the game thread runs", () -> game.gameThread != null);
    return game;
  }

  /** Starts the game and plays through splash, intro, language 1 and code entry to the menu. */
  static GameScreen startToMenu(int width, int height) throws Exception {
    start(width, height);
    return toMenu();
  }

  static GameScreen toMenu() {
    waitUntil("language choice", () -> get("menuState") == 3);
    action(Canvas.FIRE);
    waitUntil("code entry or menu", () -> get("menuState") == 9 || get("menuState") == 5);
    if (get("menuState") == 9) {
      leaveCodeEntry();
    }
    waitUntil("menu", () -> get("menuState") == 5);
    return game;
  }

  /**
   * Starts a game at the fastest speed, with the settings given as (index, value) pairs stored
   * before loading; (0, 1) registers the game, a test's own call.
   */
  static GameScreen startPlaying(int width, int height, int... settings) throws Exception {
    start(width, height);
    // Written before toMenu so loading reads it; 30 is the low end of setting 4, reached with
    // RIGHT in MenuTest.
    store(4, 30);
    // Settings must come in pairs; an odd count throws on the missing value.
    for (int i = 0; i < settings.length; i += 2) {
      store(settings[i], settings[i + 1]);
    }
    toMenu();
    menuTo(1);
    action(Canvas.FIRE);
    // Screen 4 with phase 2 is live play.
    waitUntil("play", () -> get("screen") == 4 && game.phase == 2);
    return game;
  }

  /** Runs a change to the game's state while the game loop is held, as while hidden. */
  static void frozen(Runnable change) {
    set(game, "hidden", true);
    // Gives the loop time to reach its hidden state before the change. If the change throws,
    // hidden stays true.
    pause(150);
    change.run();
    set(game, "hidden", false);
  }

  static Object[] pool(String name) {
    try {
      Field f = Stage.class.getDeclaredField(name);
      f.setAccessible(true);
      return (Object[]) f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static int activeBlocks() {
    int n = 0;
    for (Object b : pool("blocks")) {
      n += ((Soldier) b).active ? 1 : 0;
    }
    return n;
  }

  /** Takes every block's last hit, round after round, until the level is over. */
  static void clearLevel() {
    waitUntil("the level is cleared", () -> {
      // Hits are cleared only in phase 2, and again every round, so blocks added later also go.
      if (game.phase == 2) {
        for (Object b : pool("blocks")) {
          set(b, "hitsLeft", 0);
        }
      }
      pause(100);
      return game.phase != 2;
    });
  }

  static void hold(int gameAction, long millis) {
    int code = game.getKeyCode(gameAction);
    press(code);
    pause(millis);
    release(code);
  }

  /** Launches the ball, then keeps the paddle away from it until it is lost. */
  static void loseBall() {
    int lives = game.lives;
    // Either ball slot may hold the ball.
    waitUntil("ball on the paddle", () -> Stage.balls[0].active || Stage.balls[1].active);
    pause(100);
    action(Canvas.FIRE);
    waitUntil("ball lost", () -> {
      PatrolSprite ball = Stage.balls[0].active ? Stage.balls[0] : Stage.balls[1];
      // Only a falling ball is dodged: the paddle moves to the side away from it, left when the
      // ball is right of centre.
      if (ball.velY > 0) {
        hold(ball.posX > game.viewWidth / 2 ? Canvas.LEFT : Canvas.RIGHT, 200);
      }
      // Play must end within 40 seconds rather than the default 20.
      return game.lives < lives || game.phase != 2;
    }, 40000);
  }

  static void leaveCodeEntry() {
    waitUntil("code entry", () -> get("menuState") == 9);
    // RIGHT then FIRE leaves code entry without a code.
    action(Canvas.RIGHT);
    action(Canvas.FIRE);
  }

  static void press(int keyCode) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    // Each key event is followed by 120 ms, so the loop sees the press and the release as separate
    // states.
    pause(120);
  }

  static void release(int keyCode) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    pause(120);
  }

  static void key(int keyCode) {
    press(keyCode);
    release(keyCode);
  }

  static void action(int gameAction) {
    key(game.getKeyCode(gameAction));
  }

  /**
   * The key code these tests press to open the pause menu.
   */
  static final int SOFT_KEY = -6;

  /** Walks the menu to the item showing the given text. */
  static void menuTo(int item) {
    // At most 12 steps; if the item is not reached, the wait below fails after 20 seconds.
    for (int i = 0; i < 12 && get("menuIndex") != item; i++) {
      action(get("menuIndex") < item ? Canvas.DOWN : Canvas.UP);
    }
    waitUntil("menu item " + item, () -> get("menuIndex") == item);
  }

  static int get(String name) {
    Object v = field(name);
    // Boolean fields read as 1 or 0, so callers can compare every field as an int.
    return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
  }

  static Object field(String name) {
    try {
      Field f = GameScreen.class.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(game);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object target, String name, Object value) {
    try {
      // A Class target means a static field, set with a null instance.
      Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
      Field f = null;
      // Walks up the superclasses; a name missing all the way up to the root becomes an
      // AssertionError.
      for (; f == null; c = c.getSuperclass()) {
        try {
          f = c.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
          if (c.getSuperclass() == null) throw e;
        }
      }
      f.setAccessible(true);
      f.set(target instanceof Class ? null : target, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  static String text(int index) {
    return ((String[]) field("strings"))[index];
  }

  /** The int stored in record 1 of a setting's record store, or null when there is none. */
  static Integer stored(int setting) throws Exception {
    // Opening with createIfNecessary true makes an empty store for a missing setting, which then
    // reads as null.
    RecordStore rs = RecordStore.openRecordStore("xtremeblocks" + setting, true);
    try {
      // Record 1 holds one int, as DataOutputStream writes it.
      return rs.getNumRecords() == 0 ? null : new java.io.DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1))).readInt();
    } finally {
      rs.closeRecordStore();
    }
  }

  /** Stores a setting as the game's own saveSetting writes it; a test's own call. */
  static void store(int setting, int value) throws Exception {
    RecordStore rs = RecordStore.openRecordStore("xtremeblocks" + setting, true);
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    new java.io.DataOutputStream(out).writeInt(value);
    byte[] b = out.toByteArray();
    // A new store's first added record gets id 1, which stored reads back.
    if (rs.getNumRecords() == 0) {
      rs.addRecord(b, 0, b.length);
    } else {
      rs.setRecord(1, b, 0, b.length);
    }
    rs.closeRecordStore();
  }

  static void waitUntil(String what, BooleanSupplier done) {
    waitUntil(what, done, 20000);
  }

  static void waitUntil(String what, BooleanSupplier done, long millis) {
    long end = System.currentTimeMillis() + millis;
    // The condition is checked before the deadline, so a condition already true never times out.
    while (!done.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      pause(10);
    }
  }

  static void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }
}
