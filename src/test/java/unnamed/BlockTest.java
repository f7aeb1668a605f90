/*
 * Drives the running game headless through Emulator to check what each block type and each flying
 * enemy does when shot. spawn drops a block into a fixed free row while the game loop is held,
 * laser fires one shot at a sprite's current place, and hitsToBreak repeats shots until the block
 * is gone. The tests compare the counted shots and the change in blocksLeft against per-type
 * tables. Each test sets the static game field before any helper runs, because spawn reads its
 * hudHeight.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlockTest {

  static GameScreen game;

  /** Places a block of the type in a free cell below the level's rows. */
  static Soldier spawn(int type, int col) {
    // Columns are 14 pixels apart, so the tests' columns 0 to 7 give x from 0 to 98; column 3
    // lands at x 42.
    int x = col * 14;
    int y = 8 * 7 + game.hudHeight;
    Emulator.frozen(() -> Stage.addBlock(type, x, y));
    // The new block is found by scanning the pool for an active one of this type at exactly x and
    // y; if none matches, the AssertionError below ends the test.
    for (Object b : Emulator.pool("blocks")) {
      Soldier s = (Soldier) b;
      if (s.active && s.type == type && s.posX == x && s.posY == y) {
        return s;
      }
    }
    throw new AssertionError("no block " + type);
  }

  /** Fires one laser shot into the block where it stands now. */
  static void laser(Sprite target) {
    // The shot starts just left of the target's horizontal centre and 8 pixels above its bottom
    // edge; the pause gives it time to reach the block and hit it.
    Emulator.frozen(() -> Stage.addLaser(target.posX + target.frameW / 2 - 1, target.posY + target.frameH - 8));
    Emulator.pause(300);
  }

  /** Counts the laser hits until the block is gone (its pool slot may take a new block). */
  static int hitsToBreak(Soldier target) {
    int type = target.type;
    int hits = 0;
    // The type check stops the count when the slot is reused for another block. The cap of 10
    // turns a block that never breaks into a failing count instead of an endless loop.
    while (target.active && target.type == type && hits < 10) {
      laser(target);
      hits++;
      Emulator.pause(200);
    }
    return hits;
  }

  static boolean active(String pool, int kind) {
    for (Object p : Emulator.pool(pool)) {
      // Pieces are matched on kind; any other entry is cast to Boss and matched on type.
      if (((Sprite) p).active && (p instanceof Piece ? ((Piece) p).kind : ((Boss) p).type) == kind) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void blocksTakeTheirHitsCountTowardsTheLevelAndDrop() throws Exception {
    game = PickupTest.launchedGame(false);
    // Both tables are indexed by block type 0 to 16: hits is the number of shots each type needs,
    // and counted says whether it adds to blocksLeft. For example, type 3 raises blocksLeft by one
    // and takes two shots, while type 8 takes five and leaves the count unchanged.
    int[] hits = {1, 1, 1, 2, 2, 2, 3, 3, 5, 1, 2, 2, 2, 1, 2, 2, 2};
    boolean[] counted = {true, true, true, true, true, true, true, true, false, true, true, true, false, true, false, false, false};
    for (int type = 0; type <= 16; type++) {
      int left = game.blocksLeft;
      // type % 8 keeps every block in columns 0 to 7, so types 8 to 16 reuse the cells of types 0
      // to 7 once those blocks are gone.
      Soldier block = spawn(type, type % 8);
      assertEquals("type " + type + " counts", left + (counted[type] ? 1 : 0), game.blocksLeft);
      assertEquals("hits for type " + type, hits[type], hitsToBreak(block));
      if (type != 10 && type != 13 && type != 16) {
        // 10 shifts the rows up, out of the field; 13 and 16 may place new blocks
        assertEquals("type " + type + " leaves", left, game.blocksLeft);
      }
      if (type == 9) {
        // Type 9 may drop any pickup kind from 20 to 28, so the wait accepts whichever one
        // appears.
        Emulator.waitUntil("a pickup from type 9", () -> {
          for (int kind = 20; kind <= 28; kind++) {
            if (active("pieces", kind)) {
              return true;
            }
          }
          return false;
        });
      } else if (type == 14) {
        Emulator.waitUntil("an extra life from type 14", () -> active("pieces", 28));
      } else if (type == 15) {
        Emulator.waitUntil("a flying enemy from type 15", () -> active("enemies", 17) || active("enemies", 18));
      }
    }
  }

  @Test
  public void blocksTenElevenAndSixteenShiftTheRows() throws Exception {
    game = PickupTest.launchedGame(false);
    Soldier top = spawn(0, 7);
    int y = top.posY;
    hitsToBreak(spawn(10, 0));
    // Breaking type 10 lifts the rows by one block height, measured on the type 0 block left
    // standing in column 7.
    Emulator.waitUntil("rows shift up", () -> top.posY == y - top.frameH);
    hitsToBreak(spawn(11, 0));
    Emulator.waitUntil("rows shift down", () -> top.posY == y);
    int before = Emulator.activeBlocks();
    hitsToBreak(spawn(16, 0));
    Emulator.waitUntil("rows shift down", () -> top.posY == y + top.frameH);
    Emulator.waitUntil("a new row", () -> Emulator.activeBlocks() > before - 1);
  }

  @Test
  public void flyingEnemiesTakeTheirHitsAndDropPoints() throws Exception {
    game = PickupTest.launchedGame(false);
    for (int type = 17; type <= 18; type++) {
      // The copy is needed because a lambda can only capture an effectively final variable, and
      // type changes each round.
      int t = type;
      Emulator.frozen(() -> Stage.addEnemy(t, 2, game.hudHeight + 50));
      Boss enemy = null;
      // If more than one enemy of this type is active, the last one in the pool is the one shot
      // at.
      for (Object b : Emulator.pool("enemies")) {
        if (((Boss) b).active && ((Boss) b).type == type) {
          enemy = (Boss) b;
        }
      }
      Boss target = enemy;
      int hits = 0;
      while (target.hitsLeft > 0 && hits < 10) {
        // Held still, so no random move carries it out of the lasers' reach or its points out of sight.
        Emulator.frozen(() -> {
          Emulator.set(target, "counter", -1000);
          target.setVelocity(0, 0);
        });
        laser(target);
        hits++;
      }
      // Type 17 takes two shots and type 18 takes four; their points pickups are kinds 29 and 30.
      assertEquals("hits for type " + type, type == 17 ? 2 : 4, hits);
      Emulator.waitUntil("points pickup", () -> active("pieces", t == 17 ? 29 : 30));
    }
    int lives = game.lives;
    // An enemy placed 10 pixels right of the paddle's left edge and 4 pixels above it must reach
    // the paddle and cost exactly one life.
    Emulator.frozen(() -> Stage.addEnemy(17, Stage.player.posX + 10, Stage.player.posY - 4));
    Emulator.waitUntil("a life lost to the enemy", () -> game.lives == lives - 1);
    assertTrue(game.lives >= 0);
  }
}
