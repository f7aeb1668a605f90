/*
 * Runs a J2ME block-breaking game on a game canvas whose own thread steps a fixed-rate loop. Each
 * frame, run() either lays out a view or updates and repaints the menu or the play field, selected
 * by screen (1 and 3 lay out, then hand over to 2 and 4). Input reaches the same handlers two
 * ways, as key events or as polled key states. Menu keys go to onActionKey, and play keys go to
 * onKeyHeld and onKeyReleased, which set key flags on the shared Stage. updateMenu walks splash,
 * intro, language choice, loading, main menu, text pages and code entry. updateGame walks the
 * level phases, and loaders read tagged resources from /x/g/ and keep each settings slot in its
 * own record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import x.g.XtremeBlocks;

/**
 * The canvas, the Stage, the string table, the settings array and the code banks are held in
 * static fields, so the static helpers onKeyReleased, getString, loadSetting and saveSetting can
 * reach them without an instance.
 */
final public class GameScreen extends SoundGameCanvas implements Runnable {
  /**
   * The owning midlet, kept only so exitGame can call notifyDestroyed on it.
   */
  private static XtremeBlocks midlet;
  /**
   * Built in the constructor with this canvas. Play input, level resets, block placement and
   * per-frame updates all go through it.
   */
  private static Stage stage;
  /**
   * Menu sub-state read by updateMenu, paintMenu and onActionKey: 1 timed splash steps, 2 intro
   * image, 3 language grid, 4 loading steps, 5 main menu, 6 and 7 scrolling text pages, 9 code
   * entry. There is no state 8.
   */
  private int menuState;
  /**
   * One counter with several uses. It holds the loading step in state 4, the frames of a start or
   * continue in progress, and the save step before exit. paintFrame(8) turns it into a row of
   * dots.
   */
  private int subStep;
  /**
   * Set to true by the first key event and never set back to false anywhere in this class. From
   * then on the polled getKeyStates handlers do nothing and only key events drive input.
   */
  private boolean keyInput;
  /**
   * These hold counters count consecutive presses or polled frames for each key. An action fires
   * only when a count becomes 1, so a held key acts once until it is released and its counter
   * cleared.
   */
  private int anyHold;
  private int leftHold;
  private int rightHold;
  private int upHold;
  private int downHold;
  private int fireHold;
  /**
   * Pixel width of the scrolling title text plus 16. drawText mode 2 measures it once, and a value
   * of 0 means it has not been measured yet.
   */
  private int scrollWidth;
  /**
   * Left x of the scrolling title. It moves left one pixel per frame in menu state 5 only when
   * scrollWidth exceeds viewWidth.
   */
  private int titleScroll;
  private boolean startingGame;
  private boolean continuingGame;
  /**
   * Set by the fire key on the language grid. Once true, moveCursor ignores input and state 3
   * moves on to loading.
   */
  private boolean confirmed;
  /**
   * One-based language index. It picks the string file idioma<n>.utf and the code-entry image set
   * xgamex100<n>, xgamex200<n> and xgamex300<n>.
   */
  private int cursorIndex;
  private int cursorCount;
  private int cols;
  private int rows;
  private int cursorCol;
  private int cursorRow;
  /**
   * Parallel banks from xgx2 and xgx3. texts[bankIndex] is the six-digit string shown on the code
   * screen, and codes[bankIndex] is the string the entry must equal.
   */
  private static String[] texts;
  private static String[] codes;
  /**
   * Digits typed on the code keypad, at most six. It is compared with codes[bankIndex] once it
   * holds six.
   */
  private static String enteredCode = "";
  private int bankIndex;
  private int bankMax;
  /**
   * Code entry verdict drawn beside the typed digits: 0 while fewer than six digits are typed, 1
   * for a wrong code, 2 for a match.
   */
  private int codeResult;
  /**
   * Counts frames spent on a matched code. The first count stores settings[0] = 1, and after 25
   * counts the screen returns to loading state 4.
   */
  private int correctHits;
  /**
   * Blink cycle of the code cursor: it counts 1 to 7 and back to 0, and the cursor box is drawn
   * only on counts 1 to 3.
   */
  private int blinkFrame;
  private int entryMode;
  /**
   * In entry mode 1 this is 1 or 2, the two options. In mode 2 it runs 0 to 11: 0 to 9 are digits,
   * 10 deletes the last digit and 11 leaves the keypad.
   */
  private int entryCursor;
  /**
   * Set by navigate(5) and consumed by the next updateMenu frame in state 9. This keeps every
   * action on the game thread's frame timing.
   */
  private boolean actionPressed;
  private static final Random random = new Random();
  /**
   * Play phase: 1 level banner, 2 live play, 3 choose the next step after a cleared level, 4
   * next-world banner and save, 5 and 6 closing banner, then main menu.
   */
  public int phase;
  /**
   * Attempt counter for randomInRange's retry loop. updateGame resets it each frame, and
   * randomInRange forces its result to min after 1000 tries.
   */
  private static int randomTries;
  /**
   * Gates opening the pause menu from play through an unmapped key or the idle limit. Only phases
   * 1 to 2 set it, and it is cleared before the menu opens.
   */
  private boolean idleReady;
  /**
   * During phase 2, a value of 500 or more opens the pause menu if idleReady is set. Phases 1, 3,
   * 4, 5 and 6 reset it to 0.
   */
  public int idleTicks;
  /**
   * Dirty flags for the off-screen frame. Each painter redraws its layer only while its flag is
   * set, then clears it.
   */
  public boolean needsBackgroundRedraw;
  public boolean needsHudRedraw;
  public boolean needsLineRedraw;
  /**
   * Current world and sub-level. loadLevel clamps them to 10 and 5.
   */
  private int world;
  private int subLevel;
  /**
   * Remaining lives. paintHudBar clamps the value into 0 to 99 before drawing it.
   */
  public int lives;
  /**
   * Unless keepBlocksLeft is set, phase 2 zeroes this every frame, and a value of 0 or less starts
   * the 25-frame countdown to phase 3.
   */
  public int blocksLeft;
  public boolean keepBlocksLeft;
  public int score;
  /**
   * A pending bonus is turned by the next phase-2 frame into a countdown in bonusLeft that depends
   * on bonusKind. Kind 19 is the idle value that loadLevel restores.
   */
  public boolean bonusPending;
  public int bonusKind;
  private int bonusLeft;
  /**
   * Frames since bonusLeft last dropped. The countdown drops by one every 21 frames.
   */
  private int bonusTick;
  public Thread gameThread;
  /**
   * Loop flag read by run() at the top of each frame, and volatile because other threads write it.
   */
  public volatile boolean running;
  /**
   * Top-level screen: 1 lays out the menu view and becomes 2 (menu), and 3 lays out the play view
   * and becomes 4 (play). Setting 1 or 3 forces a relayout on the next frame.
   */
  private int screen;
  /**
   * Set while the canvas is hidden. While it is set, run() still repaints but skips input and
   * updates.
   */
  private boolean hidden;
  /**
   * Frame counter shared by menu states and play phases. Each state resets it when it hands over.
   */
  private int tick;
  /**
   * Target view size from layoutScreen. The view is centred when the screen is larger and uses the
   * whole screen otherwise.
   */
  private int fitWidth;
  private int fitHeight;
  /**
   * Size profile chosen by layoutScreen(3): HUD strip height, HUD digit cell size and the public
   * speed and size values. The speed and size values are read through these public fields.
   */
  public int hudHeight;
  public int digitWidth;
  public int digitHeight;
  public int paddleSpeed;
  public int sizeB;
  public int ballSpeed;
  /**
   * Size profile 1, 2 or 3 (small, medium, large). It selects the sheet set, the block cell size
   * and the HUD layout.
   */
  public int hudStyle;
  /**
   * Top-left corner and size of the visible game view in screen coordinates. The letterbox fills
   * everything outside it.
   */
  public int offsetX;
  public int offsetY;
  public int viewWidth;
  public int viewHeight;
  /**
   * Geometry of the scrolling text pages. The viewport starts marginX in from the sides and
   * marginY below the top. panX and panY offset the laid-out text, and contentWidth and
   * contentHeight are how far it overflows the viewport.
   */
  private int marginX;
  private int marginY;
  private int contentWidth;
  private int contentHeight;
  private int panX;
  private int panY;
  private int viewportWidth;
  private int viewportHeight;
  /**
   * Scroll direction while a page key is held: 1 left, 2 right, 3 up, 4 down, 0 none. clearKeyHeld
   * resets it.
   */
  private int moveDir;
  /**
   * Set once drawText mode 3 has laid out a page into the glyph arrays. Entering a page clears it
   * so the next draw lays the page out again.
   */
  private boolean textLaidOut;
  /**
   * Per-character layout of the current page: position relative to the pan origin, plus source x
   * and width in the font sheet. Entries for spaces and newlines are not drawn.
   */
  private int[] glyphX = null;
  private int[] glyphY = null;
  private int[] glyphSrcX = null;
  private int[] glyphSrcW = null;
  /**
   * Arrow and button indicators: 0 confirm, 1 left, 2 right, 3 up, 4 down. Menu state 5 recomputes
   * them each frame, and updateScrolling recomputes them on pages.
   */
  private boolean[] buttonFlags = {
    false, false, false, false, false
  };

  /**
   * Title text that scrolls across the menu header once settings[0] is nonzero.
   */
  private static String title = "xtremeblocks";
  private static String websiteText = " www.puzzlestudio.example";
  private static String[] creditTexts = {
    " puzzlestudio", "www.puzzlestudio.example", "© 2003 puzzlestudio ", "© 2003 xtremeblocks "
  };;

  /**
   * Full-screen back buffer. It is allocated only when the inherited doubleBuffered flag is false,
   * and paint draws directly when it is null.
   */
  private Graphics bufferGraphics;
  private Image bufferImage;
  /**
   * Off-screen play frame. It holds the backdrop, blocks, bottom line and HUD, redrawn only when
   * their dirty flags are set, and is then copied to the screen.
   */
  private Graphics frameGraphics;
  private Image frameImage;
  /**
   * Images are loaded by group in loadImages and set to null by releaseImages so memory can be
   * reclaimed between menu stages.
   */
  private Image splashImage;
  private Image languageImage;
  private Image introImage;
  private Image borderTile;
  private Image centerImage;
  private Image bottomImage;
  private Image dialogImage;
  private Image frameSheet;
  private Image buttonSheet;
  private Image fontSheet;
  private Image fontSheetSmall;
  private Image fontSheetMedium;
  private Image fontSheetLarge;
  private Image backdropTile;
  /**
   * Public block, paddle and HUD sheets in three sizes. Only the set matching hudStyle is loaded.
   */
  public Image blockSheetSmall;
  public Image blockSheetMedium;
  public Image blockSheetLarge;
  public Image paddleSheetSmall;
  public Image paddleSheetMedium;
  public Image paddleSheetLarge;
  public Image hudSheetSmall;
  public Image hudSheetMedium;
  public Image hudSheetLarge;
  private Image digitSheet;
  private Image titleImage;
  private Image codeEntryImage;
  /**
   * Probe image used only to test whether memory remains before the frame sheet loads.
   */
  private Image scratchImage;
  private boolean scratchOk;
  /**
   * Integers from xgx1: the splash step count, frames per step, then one RGB triple per step.
   */
  private int[] splashData = null;
  private int stepIndex;
  private int colorIndex;
  /**
   * Language table read from idioma<n>.utf. Entries 0 to 9 are menu item labels and 10 to 28 are
   * UI texts. Entries 29 to 34 are font settings and the character set, followed by glyph source x
   * values and widths, with the space width last.
   */
  private static String[] strings;
  /**
   * Bounds of the menu index. openMenu sets the lower bound to 0 for the pause menu, which adds
   * the resume item, and to 1 for the main menu.
   */
  private int minMenuIndex;
  private int maxMenuIndex;
  private static int menuIndex;
  /**
   * Prefix of the record store names. Slot n is stored in a store named with this prefix followed
   * by n.
   */
  private static String saveName = "xtremeblocks";
  /**
   * Persistent slots: 0 code-entry flag, 1 saved world, 2 score at that world, 3 best score, 4
   * frame time in milliseconds (kept in 30 to 90 in the menu), 5 and 6 menu toggles. Each is
   * loaded and saved on its own.
   */
  public static int[] settings = {
    0, 1, 0, 0, 44, 0, 1
  };
  /**
   * Copies of slots 1 and 3 to 6 taken after loading. Exit compares them with settings to decide
   * whether anything needs saving.
   */
  private int savedSetting1;
  private int savedSetting3;
  private int savedSetting4;
  private int savedSetting5;
  private int savedSetting6;
  /**
   * Set when exit finds changed settings. Menu state 5 then steps through the save sequence with
   * subStep and exits at step 6.
   */
  private boolean saveRequested;

  /**
   * Sets the starting menu and play state. The initial fit size comes from the inherited screen
   * size.
   */
  public GameScreen(XtremeBlocks g) {
    midlet = g;
    menuState = 1;
    subStep = 0;
    keyInput = false;
    anyHold = 0;
    leftHold = 0;
    rightHold = 0;
    upHold = 0;
    downHold = 0;
    fireHold = 0;
    scrollWidth = 0;
    titleScroll = 9;
    startingGame = false;
    continuingGame = false;
    confirmed = false;
    cursorIndex = 1;
    cursorCount = 1;
    cols = 1;
    rows = 1;
    cursorCol = 1;
    cursorRow = 1;
    bankIndex = 0;
    bankMax = 0;
    codeResult = 0;
    correctHits = 0;
    blinkFrame = 0;
    entryMode = 1;
    entryCursor = 1;
    actionPressed = false;
    phase = 1;
    randomTries = 0;
    idleReady = false;
    idleTicks = 0;
    needsBackgroundRedraw = true;
    needsHudRedraw = true;
    needsLineRedraw = false;
    world = 1;
    subLevel = 1;
    lives = 3;
    blocksLeft = 0;
    keepBlocksLeft = false;
    score = 0;
    bonusPending = false;
    bonusLeft = 0;
    bonusTick = 0;
    screen = 1;
    hidden = false;
    tick = 0;
    fitWidth = screenWidth;
    fitHeight = screenHeight;
    hudHeight = 0;
    digitWidth = 6;
    digitHeight = 7;
    paddleSpeed = 5;
    sizeB = 5;
    ballSpeed = 3;
    hudStyle = 0;
    offsetX = 0;
    offsetY = 0;
    viewWidth = fitWidth;
    viewHeight = fitHeight;
    marginX = 0;
    marginY = 0;
    contentWidth = 0;
    contentHeight = 0;
    panX = 0;
    panY = 0;
    viewportWidth = 0;
    viewportHeight = 0;
    moveDir = 0;
    textLaidOut = false;
    scratchOk = false;
    stepIndex = 0;
    colorIndex = 0;
    // Splash data is read here so that menu state 1 has its step count and colours on the very
    // first frame.
    loadData("xgx1", ".dat");
    minMenuIndex = 1;
    maxMenuIndex = 9;
    menuIndex = minMenuIndex;
    savedSetting1 = settings[1];
    savedSetting3 = settings[3];
    savedSetting4 = settings[4];
    savedSetting5 = settings[5];
    savedSetting6 = settings[6];
    saveRequested = false;
    // Stage is created last, after every field it might read through this canvas has been set.
    stage = new Stage(this);
    // 19 is the idle bonus kind, the same value loadLevel and phase 2 restore.
    bonusKind = 19;
  }

  /**
   * Game loop on the game thread. Each pass reads the screen size, advances the current screen,
   * paints synchronously, then sleeps out the rest of the frame time kept in settings[4].
   */
  public final void run() {
    try {
      while (running) {
        long a;
        long b;
        int delay;
        a = System.currentTimeMillis();
        // The screen size is refreshed every frame so later layout calls use the current
        // dimensions.
        updateScreenSize();
        switch (screen) {
        case 1:
          {
            // Memory is collected before each layout change, because the next screen loads its own
            // images.
            System.gc();
            layoutScreen(2);
            screen = 2;
          }
          break;

        case 2:
          {
            if (!hidden) {
              int mask = getKeyStates();
              handleMenuKeyStates(mask);
              updateMenu();
            }
          }
          break;

        case 3:
          {
            System.gc();
            layoutScreen(3);
            screen = 4;
          }
          break;

        case 4:
          {
            if (!hidden) {
              int mask = getKeyStates();
              handlePlayKeyStates(mask);
              updateGame();
            }
          }
          break;
        }

        // serviceRepaints blocks until paint has run, so each frame is fully drawn before the loop
        // measures time.
        repaint();
        serviceRepaints();
        b = System.currentTimeMillis();
        delay = (int)(b - a);
        // The frame time is raised to at least 30 ms. With 44 ms and 10 ms of work, the loop
        // sleeps 34 ms, while 50 ms of work means no sleep at all.
        if (settings[4] < 30)
          settings[4] = 30;
        if (delay < settings[4]) {
          Thread.sleep(settings[4] - delay);
        }
      }
    } catch (Throwable e) {
        exitGame();
    }
  }

  /**
   * Sets running and creates the thread only on the first call. Later calls only set running
   * again.
   */
  public final void startThread() {
    running = true;
    if (gameThread == null) {
      gameThread = new Thread(this);
      gameThread.start();
    }
  }

  private void exitGame() {
    running = false;
    midlet.notifyDestroyed();
  }

  private void yieldThread() {
    Thread.yield();
  }

  public final void showNotify() {
    resume();
  }

  public final void hideNotify() {
    pause();
  }

  /**
   * Paired with pause through the platform's show and hide callbacks, and synchronized on this
   * canvas.
   */
  private synchronized void resume() {
    hidden = false;
  }

  /**
   * On hide, the menu forgets held keys so nothing fires or scrolls on return. During play, the
   * Stage keys are released and the pause menu is queued through openMenu(1), which also sets
   * screen 1 to relayout.
   */
  private synchronized void pause() {
    if (screen == 2) {
      anyHold = 0;
      leftHold = 0;
      rightHold = 0;
      upHold = 0;
      downHold = 0;
      fireHold = 0;
      moveDir = 0;
    } else if (screen == 4) {
      stage.setKey(0, false);
      stage.setKey(1, false);
      stage.setKey(2, false);
      openMenu(1);
    }
    yieldThread();
    hidden = true;
  }

  /**
   * When the platform lacks double buffering and the back buffer exists, the frame is drawn into
   * bufferImage and copied in one call. Otherwise it is drawn straight to the screen.
   */
  public final void paint(Graphics g) {
    if (screen == 2) {
      if ((bufferImage != null) && (!doubleBuffered)) {
        paintMenu(bufferGraphics);
        paintLetterbox(bufferGraphics);
        g.drawImage(bufferImage, 0, 0, (Graphics.LEFT | Graphics.TOP));
      } else {
        paintMenu(g);
        paintLetterbox(g);
      }
    } else if (screen == 4) {
      if ((bufferImage != null) && (!doubleBuffered)) {
        paintPlay(bufferGraphics);
        paintLetterbox(bufferGraphics);
        // Small down-arrow marker fixed at the bottom right corner of the screen during play.
        drawImageClipped(bufferGraphics, buttonSheet, 95, 14, 9, 5, screenWidth - 10, screenHeight - 6);
        g.drawImage(bufferImage, 0, 0, (Graphics.LEFT | Graphics.TOP));
      } else {
        paintPlay(g);
        paintLetterbox(g);
        drawImageClipped(g, buttonSheet, 95, 14, 9, 5, screenWidth - 10, screenHeight - 6);
      }
    }
  }

  /**
   * Event path for presses. On the menu, only the first press while any key is down counts, so
   * chords act once. During play, listed keys act only in phase 2, and any unlisted key opens the
   * pause menu through onKeyHeld(123).
   */
  public final void keyPressed(int k) {
    int action = getGameAction(k);
    keyInput = true;
    if (screen == 2) {
      anyHold++;
      if (anyHold == 1) {
        if ((k == Canvas.KEY_NUM4) || (action == Canvas.LEFT)) {
          onActionKey(4);
          return;
        }
        if ((k == Canvas.KEY_NUM6) || (action == Canvas.RIGHT)) {
          onActionKey(6);
          return;
        }
        if ((k == Canvas.KEY_NUM2) || (action == Canvas.UP)) {
          onActionKey(2);
          return;
        }
        if ((k == Canvas.KEY_NUM8) || (action == Canvas.DOWN)) {
          onActionKey(8);
          return;
        }
        onActionKey(5);
      }
    } else if (screen == 4) {
      if (lives > 0) {
        // Keys 2, 7, 8 and 9 and UP and DOWN are accepted here but mapped to nothing below, so
        // they neither move anything nor open the pause menu.
        if ((k == Canvas.KEY_NUM0) || (k == Canvas.KEY_NUM1) || (k == Canvas.KEY_NUM2) || (action == Canvas.UP) || (k == Canvas.KEY_NUM3) || (k == Canvas.KEY_NUM4) || (action == Canvas.LEFT) || (k == Canvas.KEY_NUM5) || (action == Canvas.FIRE) ||
            (k == Canvas.KEY_NUM6) || (action == Canvas.RIGHT) || (k == Canvas.KEY_NUM7) || (action == Canvas.GAME_A) || (k == Canvas.KEY_NUM8) || (action == Canvas.DOWN) || (k == Canvas.KEY_NUM9) || (action == Canvas.GAME_B)) {
          if (phase == 2) {
            if ((k == Canvas.KEY_NUM4) || (action == Canvas.LEFT)) {
              onKeyHeld(4);
            }
            if ((k == Canvas.KEY_NUM6) || (action == Canvas.RIGHT)) {
              onKeyHeld(6);
            }
            if ((k == Canvas.KEY_NUM5) || (action == Canvas.FIRE) ||
                (action == Canvas.GAME_A) || (action == Canvas.GAME_B)) {
              onKeyHeld(5);
            }
            if (k == Canvas.KEY_NUM0) {
              onKeyHeld(0);
            }
            if (k == Canvas.KEY_NUM1) {
              onKeyHeld(1);
            }
            if (k == Canvas.KEY_NUM3) {
              onKeyHeld(3);
            }
          }
        } else {
          onKeyHeld(123);
        }
      }
    }
  }

  /**
   * On the menu, any release clears the shared press count. During play, only the left, right and
   * fire releases are forwarded to the Stage.
   */
  public final void keyReleased(int k) {
    int action = getGameAction(k);
    keyInput = true;
    if (screen == 2) {
      clearKeyHeld(123);
    } else if (screen == 4) {
      if ((k == Canvas.KEY_NUM4) || (action == Canvas.LEFT)) {
        onKeyReleased(4);
      }
      if ((k == Canvas.KEY_NUM6) || (action == Canvas.RIGHT)) {
        onKeyReleased(6);
      }
      if ((k == Canvas.KEY_NUM5) || (action == Canvas.FIRE) ||
          (action == Canvas.GAME_A) || (action == Canvas.GAME_B)) {
        onKeyReleased(5);
      }
    }
  }

  /**
   * Polling path, active only until the first key event sets keyInput. A direction acts on the
   * frame its bit first appears, and clearing the counter when the bit is absent re-arms it.
   */
  private void handleMenuKeyStates(int mask) {
    if (keyInput) {}
    else {
      if ((mask & GameCanvas.LEFT_PRESSED) != 0) {
        leftHold++;
        if (leftHold == 1) {
          onActionKey(4);
        }
      } else {
        clearKeyHeld(4);
      }
      if ((mask & GameCanvas.RIGHT_PRESSED) != 0) {
        rightHold++;
        if (rightHold == 1) {
          onActionKey(6);
        }
      } else {
        clearKeyHeld(6);
      }
      if ((mask & GameCanvas.UP_PRESSED) != 0) {
        upHold++;
        if (upHold == 1) {
          onActionKey(2);
        }
      } else {
        clearKeyHeld(2);
      }
      if ((mask & GameCanvas.DOWN_PRESSED) != 0) {
        downHold++;
        if (downHold == 1) {
          onActionKey(8);
        }
      } else {
        clearKeyHeld(8);
      }
      // Fire and all four game buttons share one counter, so holding several of them acts once.
      if (((mask & GameCanvas.FIRE_PRESSED) != 0) ||
          ((mask & GameCanvas.GAME_A_PRESSED) != 0) ||
          ((mask & GameCanvas.GAME_B_PRESSED) != 0) ||
          ((mask & GameCanvas.GAME_C_PRESSED) != 0) ||
          ((mask & GameCanvas.GAME_D_PRESSED) != 0)) {
        fireHold++;
        if (fireHold == 1) {
          onActionKey(5);
        }
      } else {
        clearKeyHeld(5);
      }
    }
  }

  /**
   * Polling path for play. The mask == 0 case is included so that with nothing pressed, every
   * Stage key is released each frame. Any other mask, such as GAME_C alone, opens the pause menu.
   */
  private void handlePlayKeyStates(int mask) {
    if (keyInput) {}
    else {
      if (lives > 0) {
        if (((mask & GameCanvas.UP_PRESSED) != 0) ||
            ((mask & GameCanvas.LEFT_PRESSED) != 0) ||
            ((mask & GameCanvas.FIRE_PRESSED) != 0) ||
            ((mask & GameCanvas.RIGHT_PRESSED) != 0) ||
            ((mask & GameCanvas.GAME_A_PRESSED) != 0) ||
            ((mask & GameCanvas.DOWN_PRESSED) != 0) ||
            ((mask & GameCanvas.GAME_B_PRESSED) != 0) ||
            (mask == 0)) {
          if (phase == 2) {
            if ((mask & GameCanvas.LEFT_PRESSED) != 0) {
              onKeyHeld(4);
            } else {
              onKeyReleased(4);
            }
            if ((mask & GameCanvas.RIGHT_PRESSED) != 0) {
              onKeyHeld(6);
            } else {
              onKeyReleased(6);
            }
            if (((mask & GameCanvas.FIRE_PRESSED) != 0) ||
                ((mask & GameCanvas.GAME_A_PRESSED) != 0) ||
                ((mask & GameCanvas.GAME_B_PRESSED) != 0)) {
              onKeyHeld(5);
            } else {
              onKeyReleased(5);
            }
          }
        } else {
          onKeyHeld(123);
        }
      }
    }
  }

  /**
   * Advances the menu sub-state by one frame. It is called from run() only while screen is 2 and
   * the canvas is visible.
   */
  private void updateMenu() {
    switch (menuState) {
    case 1:
    {
      layoutScreen(1);
      // splashData[0] is the number of splash steps and splashData[1] the frames per step. RGB
      // triples start at index 2, and colorIndex advances by 3 per step, so step 2 uses indices 5,
      // 6 and 7.
      if (splashData[0] > 0) {
        // First frame of the splash: the step counter starts at 1 and the colour index at the
        // first RGB triple, then that step's image loads.
        if (stepIndex == 0) {
          stepIndex++;
          colorIndex = 2;
          loadImages(1);
        }
        if (stepIndex <= splashData[0]) {
          if (tick < splashData[1]) {
            tick++;
          } else {
            releaseImages(1);
            stepIndex++;
            colorIndex = colorIndex + 3;
            if (stepIndex <= splashData[0]) {
              loadImages(1);
            }
            tick = 0;
          }
        } else {
          // Last splash step done: the splash table is released before the intro loads, since it
          // is not read again.
          releaseData("xgx1");
          releaseImages(1);
          loadImages(2);
          menuState = 2;
          tick = 0;
        }
      } else {
        releaseData("xgx1");
        loadImages(2);
        menuState = 2;
        tick = 0;
      }
    }
    break;

    case 2:
    {
      layoutScreen(1);
      // The intro image stays up for 30 frames, about 1.3 s at the default 44 ms frame time.
      if (tick < 30) {
        tick++;
      } else {
        releaseImages(2);
        loadImages(3);
        menuState = 3;
        tick = 0;
      }
    }
    break;

    case 3:
    {
      layoutScreen(1);
      // The language image holds the grid in its top half and highlighted cells in its bottom
      // half, in cells 24 by 17. A 72 by 68 image gives 3 columns, 2 rows and 6 languages.
      if (languageImage != null) {
        int iw = languageImage.getWidth();
        int ih = languageImage.getHeight() / 2;
        cols = iw / 24;
        rows = ih / 17;
        cursorCount = (cols * rows);
        if (cursorCount <= 0) {
          cursorCount = 1;
        }
      }
      if (confirmed) {
        releaseImages(3);
        loadImages(4);
        menuState = 4;
        tick = 0;
      }
    }
    break;

    case 4:
    {
      // Loading runs one step per frame from tick 30 to 36: settings, language strings, an
      // optional code-entry detour, sounds, then the shared sheets. Each step sets subStep for the
      // progress dots.
      if (tick == 0) {
        layoutScreen(1);
      }
      tick++;

      if (tick >= 30) {
        if (tick == 30) {
          subStep = 1;
          loadSetting(saveName + 0, 0);
          loadSetting(saveName + 1, 1);
          loadSetting(saveName + 2, 2);
          loadSetting(saveName + 3, 3);
          loadSetting(saveName + 4, 4);
          loadSetting(saveName + 5, 5);
          loadSetting(saveName + 6, 6);
          // Stored values of 0 or below are replaced, so slot 1 is at least world 1 and slot 4 at
          // least 30 ms.
          if (settings[0] <= 0) {
            settings[0] = 0;
          }
          if (settings[1] <= 0) {
            settings[1] = 1;
          }
          if (settings[2] <= 0) {
            settings[2] = 0;
          }
          if (settings[3] <= 0) {
            settings[3] = 0;
          }
          if (settings[4] <= 0) {
            settings[4] = 30;
          }
          if (settings[5] <= 0) {
            settings[5] = 0;
          }
          if (settings[6] <= 0) {
            settings[6] = 0;
          }
          savedSetting1 = settings[1];
          savedSetting3 = settings[3];
          savedSetting4 = settings[4];
          savedSetting5 = settings[5];
          savedSetting6 = settings[6];
        } else if (tick == 31) {
          subStep = 2;
          // Strings are loaded after the language choice because cursorIndex names the file.
          loadStrings("idioma" + cursorIndex, ".utf");
        } else if (tick == 32) {
          subStep = 3;
          // Without the code-entry flag, the code screen is entered with a random bank entry. Tick
          // stays 32, so returning to state 4 resumes here at tick 33.
          if (settings[0] == 0) {
            loadData("xgx2", ".dat");
            loadData("xgx3", ".dat");
            loadImages(9);
            bankIndex = randomInRange(0, bankMax);
            menuState = 9;
            return;
          }
        } else if (tick == 33) {
          subStep = 4;
        } else if (tick == 34) {
          subStep = 5;
          loadSounds();
        } else if (tick == 35) {
          // Play layout is applied before the shared sheets load so hudStyle selects the right
          // size set. The menu layout is then restored.
          releaseImages(4);
          layoutScreen(3);
          loadImages(0);
          layoutScreen(2);
        } else if (tick >= 36) {
          tick = 36;
          menuState = 5;
        }
      }
    }
    break;

    case 5:
    {
      // Indicators are rebuilt from scratch each frame from the current item and settings.
      buttonFlags[0] = false;
      buttonFlags[1] = false;
      buttonFlags[2] = false;
      buttonFlags[3] = false;
      buttonFlags[4] = false;

      if (menuIndex <= minMenuIndex) {
        menuIndex = minMenuIndex;
      } else {
        buttonFlags[3] = true;
      }
      if (menuIndex >= maxMenuIndex) {
        menuIndex = maxMenuIndex;
      } else {
        buttonFlags[4] = true;
      }
      // Items are identified by comparing the selected label with entries 0 to 9 of the language
      // table, not by index.
      if (getString(menuIndex).equals(getString(0)) ||
          getString(menuIndex).equals(getString(3)) ||
          getString(menuIndex).equals(getString(4)) ||
          getString(menuIndex).equals(getString(7)) ||
          getString(menuIndex).equals(getString(8))) {
        buttonFlags[0] = true;
      } else if (getString(menuIndex).equals(getString(1))) {
        if (!startingGame) {
          buttonFlags[0] = true;
        } else {
          buttonFlags[0] = false;
          buttonFlags[1] = false;
          buttonFlags[2] = false;
          buttonFlags[3] = false;
          buttonFlags[4] = false;

          // startingGame and continuingGame mark a start in progress. subStep counts frames: at 3
          // the level loads, and at 6 the play screen begins. The dots for each count are drawn by
          // paintFrame(8).
          subStep++;
          // Start sequence: on the third frame the play layout is applied and world 1-1 loads. On
          // the sixth, screen 3 hands over to play while the dots show progress.
          if (subStep == 3) {
            layoutScreen(3);
            startFirstLevel();
          } else if (subStep >= 6) {
            subStep = 6;
            startingGame = false;
            screen = 3;
          }
        }
      } else if (getString(menuIndex).equals(getString(2))) {
        if (!continuingGame) {
          buttonFlags[0] = true;
        } else {
          buttonFlags[0] = false;
          buttonFlags[1] = false;
          buttonFlags[2] = false;
          buttonFlags[3] = false;
          buttonFlags[4] = false;

          subStep++;
          if (subStep == 3) {
            layoutScreen(3);
            // Continue restores the score saved with the world, then loads sub-level 1 of the
            // saved world. loadLevel still zeroes the score if that world is 1.
            score = settings[2];
            loadLevel(settings[1], 1);
          } else if (subStep >= 6) {
            subStep = 6;
            continuingGame = false;
            screen = 3;
          }
        }
      } else if (getString(menuIndex).equals(getString(5))) {
        // The frame time is held in 30 to 90 ms. The left indicator shows while it can still rise
        // and the right one while it can still fall.
        if (settings[4] <= 30) {
          settings[4] = 30;
        } else {
          buttonFlags[2] = true;
        }
        if (settings[4] >= 90) {
          settings[4] = 90;
        } else {
          buttonFlags[1] = true;
        }
      } else if (getString(menuIndex).equals(getString(9))) {
        buttonFlags[0] = true;
        if (saveRequested) {
          buttonFlags[0] = false;
          buttonFlags[1] = false;
          buttonFlags[2] = false;
          buttonFlags[3] = false;
          buttonFlags[4] = false;

          subStep++;
          // Save sequence, one slot per frame: steps 1 and 2 only refresh the copies for slots 1
          // and 3, steps 3 to 5 write slots 4 to 6 when changed, and step 6 exits.
          if (subStep == 1) {
            if (savedSetting1 != settings[1]) {
              savedSetting1 = settings[1];
            }
          } else if (subStep == 2) {
            if (savedSetting3 != settings[3]) {
              savedSetting3 = settings[3];
            }
          } else if (subStep == 3) {
            if (savedSetting4 != settings[4]) {
              saveSetting(saveName + 4, 4);
              savedSetting4 = settings[4];
            }
          } else if (subStep == 4) {
            if (savedSetting5 != settings[5]) {
              saveSetting(saveName + 5, 5);
              savedSetting5 = settings[5];
            }
          } else if (subStep == 5) {
            if (savedSetting6 != settings[6]) {
              saveSetting(saveName + 6, 6);
              savedSetting6 = settings[6];
            }
          } else if (subStep >= 6) {
            subStep = 6;
            exitGame();
          }
        }
      }

      // Scrolls the title when it is wider than the view. With scrollWidth 300, the title wraps to
      // the view's right edge once titleScroll reaches -300.
      if (scrollWidth > viewWidth) {
        titleScroll--;
        if (titleScroll <= -scrollWidth) {
          titleScroll = offsetX + viewWidth;
        }
      }
    }
    break;

    case 6:
    case 7:
    {
      // Pages only pan here. The layout and drawing happen in paintMenu through drawText mode 3.
      updateScrolling();
    }
    break;

    case 9:
    {
      // Choice screen: option 1 opens the keypad, and option 2 frees the code data and returns to
      // loading without setting the flag.
      if (entryMode == 1) {
        if (actionPressed) {
          if (entryCursor == 1) {
            entryMode = 2;
            entryCursor = 0;
          } else if (entryCursor == 2) {
            releaseData("xgx2");
            releaseData("xgx3");
            releaseImages(9);
            menuState = 4;
          }
          actionPressed = false;
        }
      } else if (entryMode == 2) {
        if (actionPressed) {
          if ((entryCursor >= 0) && (entryCursor <= 9)) {
            // Digits beyond the sixth are ignored.
            if (enteredCode.length() < 6) {
              if (enteredCode == "") {
                enteredCode = String.valueOf(entryCursor);
              } else {
                enteredCode = enteredCode.concat(String.valueOf(entryCursor));
              }
            }
          } else if (entryCursor == 10) {
            // Delete copies every character except the last, so "1234" becomes "123" and an empty
            // code stays empty.
            String s2 = "";
            for (int i = 0; i < enteredCode.length() - 1; i++) {
              char c = enteredCode.charAt(i);
              if (s2 == "") {
                s2 = String.valueOf(c);
              } else {
                s2 = s2.concat(String.valueOf(c));
              }
            }
            enteredCode = s2.toString();
          } else {
            entryMode = 1;
            entryCursor = 1;
          }
          actionPressed = false;
        }
        // With the cursor on the exit key, the verdict is left as it was this frame.
        if (entryCursor == 11) {
          return;
        }
        // A full code is checked each frame. After a match, navigate ignores further input while
        // correctHits counts to 25.
        if (enteredCode.length() == 6) {
          if (codes[bankIndex].equals(enteredCode)) {
            codeResult = 2;
            if (correctHits < 25) {
              correctHits++;
              if (correctHits == 1) {
                settings[0] = 1;
                saveSetting(saveName + 0, 0);
              }
            } else {
              releaseData("xgx2");
              releaseData("xgx3");
              releaseImages(9);
              menuState = 4;
            }
          } else {
            codeResult = 1;
          }
        } else {
          codeResult = 0;
        }
      }
    }
    break;
    }
  }

  /**
   * Draws the current menu state. Single images are centred in the view over their state's
   * background.
   */
  private void paintMenu(Graphics g) {
    switch (menuState) {
    case 1:
    {
      if (splashImage != null) {
        int iw = splashImage.getWidth();
        int ih = splashImage.getHeight();
        int x = (offsetX + (viewWidth / 2)) - (iw / 2);
        int y = (offsetY + (viewHeight / 2)) - (ih / 2);
        paintFrame(g, 1);
        drawImageClipped(g, splashImage, 0, 0, iw, ih, x, y);
      }
    }
    break;

    case 2:
    {
      if (introImage != null) {
        int iw = introImage.getWidth();
        int ih = introImage.getHeight();
        int x = (offsetX + (viewWidth / 2)) - (iw / 2);
        int y = (offsetY + (viewHeight / 2)) - (ih / 2);
        paintFrame(g, 2);
        drawImageClipped(g, introImage, 0, 0, iw, ih, x, y);
      }
    }
    break;

    case 3:
    {
      if (languageImage != null) {
        int iw = languageImage.getWidth();
        int ih = languageImage.getHeight() / 2;
        int x = (offsetX + (viewWidth / 2)) - (iw / 2);
        int y = (offsetY + (viewHeight / 2)) - (ih / 2);
        paintFrame(g, 3);
        drawImageClipped(g, languageImage, 0, 0, iw, ih, x, y);
        // Highlight cell: source is the bottom half at the cursor's column and row. Column 2 and
        // row 1 read from x 24 and y ih, drawn over the same cell in the top half.
        drawImageClipped(g, languageImage, (cursorCol - 1) * 24,
                         ih + ((cursorRow - 1) * 17),
                         24, 17,
                         x + ((cursorCol - 1) * 24),
                         y + ((cursorRow - 1) * 17));
      }
    }
    break;

    case 4:
    {
      if (centerImage != null) {
        int iw = centerImage.getWidth();
        int ih = centerImage.getHeight();
        int x = (offsetX + (viewWidth / 2)) - (iw / 2);
        int y = (offsetY + (viewHeight / 2)) - (ih / 2);
        paintFrame(g, 4);
        drawImageClipped(g, centerImage, 0, 0, iw, ih, x, y);
      }
      if (bottomImage != null) {
        int iw = bottomImage.getWidth();
        int ih = bottomImage.getHeight();
        // The bottom image sits at the view's lower left, one pixel in from x 0 and one pixel
        // above the bottom edge.
        drawImageClipped(g, bottomImage, 0, 0, iw, ih, 1, offsetY + viewHeight - (ih + 1));
      }

      // Loading dots appear once loading steps begin at tick 30.
      if (tick >= 30) {
        paintFrame(g, 8);
      }
    }
    break;

    case 5:
    {
      int x;
      paintFrame(g, 5);
      // Header bar: the tiled middle and the end caps are drawn under the title, and the narrower
      // caps after it, so scrolling text is hidden at both edges.
      for (x = offsetX + 13; x < offsetX + (viewWidth - 13); x += 8) {
        drawImageClipped(g, frameSheet, 27, 44, 8, 30, x, offsetY);
      }
      drawImageClipped(g, frameSheet, 27, 0, 13, 30, offsetX, offsetY);
      drawImageClipped(g, frameSheet, 40, 0, 13, 30, offsetX + (viewWidth - 13), offsetY);
      if (settings[0] == 0) {
        drawText(g, getString(15) + websiteText + " " + getString(16),
                 titleScroll, offsetY + 15, 2, false);
      } else {
        drawText(g, title, titleScroll, offsetY + 15, 2, false);
      }
      drawImageClipped(g, frameSheet, 27, 0, 8, 30, offsetX, offsetY);
      drawImageClipped(g, frameSheet, 45, 0, 8, 30, offsetX + (viewWidth - 8), offsetY);
      // Item panel is tiled across the middle, with side pieces and the lower plate, then the
      // label, then edge strips drawn over the label's ends.
      for (x = offsetX + 27; x < offsetX + (viewWidth - 27); x += 18) {
        drawImageClipped(g, frameSheet, 35, 34, 18, 40, x, offsetY + ((viewHeight /
            2) - 13));
      }
      drawImageClipped(g, frameSheet, 0, 0, 27, 74, offsetX, offsetY + ((viewHeight /
          2) - 30));
      drawImageClipped(g, frameSheet, 53, 0, 27, 74, offsetX + (viewWidth - 27), offsetY +
                       ((viewHeight / 2) - 30));
      drawImageClipped(g, frameSheet, 0, 74, 80, 33, offsetX + ((viewWidth / 2) - 40),
                       offsetY + ((viewHeight / 2) + 27));
      drawText(g, getString(menuIndex), offsetX + (viewWidth / 2), offsetY + ((
          viewHeight / 2) + 7), 1, false);
      drawImageClipped(g, frameSheet, 0, 0, 8, 74, offsetX, offsetY + ((viewHeight / 2) -
                       30));
      drawImageClipped(g, frameSheet, 72, 0, 8, 74, offsetX + (viewWidth - 8), offsetY + ((
          viewHeight / 2) - 30));
      if (getString(menuIndex).equals(getString(0))) {
        drawImageClipped(g, buttonSheet, 54, 0, 22, 11, offsetX + ((viewWidth / 2) - 11),
                         offsetY + ((viewHeight / 2) + 38));
      } else if (getString(menuIndex).equals(getString(1))) {
        if (!startingGame) {
          drawImageClipped(g, buttonSheet, 0, 19, 16, 13, offsetX + ((viewWidth / 2) -
              8), offsetY + ((viewHeight / 2) + 37));
        } else {
          paintFrame(g, 8);
        }
      } else if (getString(menuIndex).equals(getString(2))) {
        if (!continuingGame) {
          drawImageClipped(g, buttonSheet, 16, 19, 14, 13, offsetX + ((viewWidth / 2) -
              7), offsetY + ((viewHeight / 2) + 37));
        } else {
          paintFrame(g, 8);
        }
      } else if (getString(menuIndex).equals(getString(3))) {
        if (settings[6] != 0) {
          drawImageClipped(g, buttonSheet, 30, 19, 25, 13, offsetX + ((viewWidth / 2) -
              12), offsetY + ((viewHeight / 2) + 37));
        } else {
          drawImageClipped(g, buttonSheet, 55, 19, 25, 13, offsetX + ((viewWidth / 2) -
              12), offsetY + ((viewHeight / 2) + 37));
        }
      } else if (getString(menuIndex).equals(getString(4))) {
        if (settings[5] != 0) {
          drawImageClipped(g, buttonSheet, 34, 32, 22, 13, offsetX + ((viewWidth / 2) -
              11), offsetY + ((viewHeight / 2) + 37));
        } else {
          drawImageClipped(g, buttonSheet, 56, 32, 22, 13, offsetX + ((viewWidth / 2) -
              11), offsetY + ((viewHeight / 2) + 37));
        }
      } else if (getString(menuIndex).equals(getString(5))) {
        int cx = offsetX + ((viewWidth / 2) - 4);
        drawImageClipped(g, buttonSheet, 78, 32, 24, 11, offsetX + ((viewWidth / 2) -
            12), offsetY + ((viewHeight / 2) + 38));
        // Speed marker: each 2 ms step moves it one pixel from centre. 30 ms sits 15 px right, 90
        // ms sits 15 px left, and 60 or any value without a case stays centred.
        switch (settings[4]) {
        case 30:
        {
          cx += 15;
        }
        break;

        case 32:
        {
          cx += 14;
        }
        break;

        case 34:
        {
          cx += 13;
        }
        break;

        case 36:
        {
          cx += 12;
        }
        break;

        case 38:
        {
          cx += 11;
        }
        break;

        case 40:
        {
          cx += 10;
        }
        break;

        case 42:
        {
          cx += 9;
        }
        break;

        case 44:
        {
          cx += 8;
        }
        break;

        case 46:
        {
          cx += 7;
        }
        break;

        case 48:
        {
          cx += 6;
        }
        break;

        case 50:
        {
          cx += 5;
        }
        break;

        case 52:
        {
          cx += 4;
        }
        break;

        case 54:
        {
          cx += 3;
        }
        break;

        case 56:
        {
          cx += 2;
        }
        break;

        case 58:
        {
          cx += 1;
        }
        break;

        case 62:
        {
          cx -= 1;
        }
        break;

        case 64:
        {
          cx -= 2;
        }
        break;

        case 66:
        {
          cx -= 3;
        }
        break;

        case 68:
        {
          cx -= 4;
        }
        break;

        case 70:
        {
          cx -= 5;
        }
        break;

        case 72:
        {
          cx -= 6;
        }
        break;

        case 74:
        {
          cx -= 7;
        }
        break;

        case 76:
        {
          cx -= 8;
        }
        break;

        case 78:
        {
          cx -= 9;
        }
        break;

        case 80:
        {
          cx -= 10;
        }
        break;

        case 82:
        {
          cx -= 11;
        }
        break;

        case 84:
        {
          cx -= 12;
        }
        break;

        case 86:
        {
          cx -= 13;
        }
        break;

        case 88:
        {
          cx -= 14;
        }
        break;

        case 90:
        {
          cx -= 15;
        }
        break;

        default:
        {
        }
        }
        drawImageClipped(g, buttonSheet, 102, 32, 8, 11, cx, offsetY + ((viewHeight /
            2) + 38));
      } else if (getString(menuIndex).equals(getString(6))) {
        // Best score is drawn as plain digits without glyph spacing.
        drawText(g, String.valueOf(settings[3]), offsetX + (viewWidth / 2),
                 offsetY + ((viewHeight / 2) + 43), 1, true);
      } else if (getString(menuIndex).equals(getString(7))) {
        drawImageClipped(g, buttonSheet, 80, 19, 14, 13, offsetX + ((viewWidth / 2) -
            7), offsetY + ((viewHeight / 2) + 37));
      } else if (getString(menuIndex).equals(getString(8))) {
        drawImageClipped(g, buttonSheet, 94, 19, 14, 13, offsetX + ((viewWidth / 2) -
            7), offsetY + ((viewHeight / 2) + 37));
      } else if (getString(menuIndex).equals(getString(9))) {
        if (!saveRequested) {
          drawImageClipped(g, buttonSheet, 76, 0, 18, 11, offsetX + ((viewWidth / 2) -
              9), offsetY + ((viewHeight / 2) + 38));
        } else {
          paintFrame(g, 8);
        }
      }

      // Indicator positions: confirm at right, left and right flank the plate, up at the top left,
      // down at the bottom left.
      if (buttonFlags[0]) {
        drawImageClipped(g, buttonSheet, 0, 0, 14, 18, offsetX + (viewWidth - 21), offsetY +
                         ((viewHeight / 2) + 25));
      }
      if (buttonFlags[1]) {
        drawImageClipped(g, buttonSheet, 0, 32, 17, 19, offsetX + ((viewWidth / 2) -
            39), offsetY + ((viewHeight / 2) + 34));
      }
      if (buttonFlags[2]) {
        drawImageClipped(g, buttonSheet, 17, 32, 17, 19, offsetX + ((viewWidth / 2) +
            22), offsetY + ((viewHeight / 2) + 34));
      }
      if (buttonFlags[3]) {
        drawImageClipped(g, buttonSheet, 14, 0, 20, 18, offsetX + 4, offsetY + ((viewHeight /
            2) - 29));
      }
      if (buttonFlags[4]) {
        drawImageClipped(g, buttonSheet, 34, 0, 20, 18, offsetX + 4, offsetY + ((viewHeight /
            2) + 25));
      }
    }
    break;

    case 6:
    case 7:
    {
      // Pages are drawn with drawText mode 3. It places text from the pan offsets and culls it to
      // the viewport, so the x and y passed are 0.
      if (menuState == 6) {
        paintFrame(g, 6);
        drawText(g, getString(18) + "\n"
                 + getString(19) + "\n"
                 + getString(20) + "\n"
                 + getString(21) + "\n\n"
                 + getString(22) + "\n"
                 + getString(23) + "\n\n"
                 + getString(24) + websiteText,
                 0, 0, 3, false);
      } else {
        paintFrame(g, 7);
        drawText(g, getString(25) + creditTexts[0] + "\n\n"
                 + getString(26) + "\n"
                 + creditTexts[1] + "\n\n"
                 + creditTexts[2] + getString(27) + "\n"
                 + creditTexts[3] + getString(28),
                 0, 0, 3, false);
      }

      // The header bar is drawn after the page so it lies over any text scrolled up beneath it.
      int x;
      for (x = offsetX; x < offsetX + viewWidth; x += 32) {
        drawImageClipped(g, borderTile, 0, 0, 32, 30, x, offsetY);
      }
      for (x = offsetX + 13; x < offsetX + (viewWidth - 13); x += 8) {
        drawImageClipped(g, frameSheet, 27, 44, 8, 30, x, offsetY);
      }
      drawImageClipped(g, frameSheet, 27, 0, 13, 30, offsetX, offsetY);
      drawImageClipped(g, frameSheet, 40, 0, 13, 30, offsetX + (viewWidth - 13), offsetY);
      if (menuState == 6) {
        drawText(g, getString(7), offsetX + (viewWidth / 2), offsetY + 15, 1, false);
      } else {
        drawText(g, getString(8), offsetX + (viewWidth / 2), offsetY + 15, 1, false);
      }
      drawImageClipped(g, frameSheet, 27, 0, 8, 30, offsetX, offsetY);
      drawImageClipped(g, frameSheet, 45, 0, 8, 30, offsetX + (viewWidth - 8), offsetY);

      // Page arrows are small markers at the header edges, shown for each direction that still has
      // text to reveal.
      if (buttonFlags[1]) {
        drawImageClipped(g, buttonSheet, 94, 0, 5, 9, offsetX + 1, offsetY + 11);
      }
      if (buttonFlags[2]) {
        drawImageClipped(g, buttonSheet, 99, 0, 5, 9, offsetX + (viewWidth - 6), offsetY +
                         11);
      }
      if (buttonFlags[3]) {
        drawImageClipped(g, buttonSheet, 95, 9, 9, 5, offsetX + ((viewWidth / 2) - 4),
                         offsetY + 1);
      }
      if (buttonFlags[4]) {
        drawImageClipped(g, buttonSheet, 95, 14, 9, 5, offsetX + ((viewWidth / 2) - 4),
                         offsetY + 24);
      }
    }
    break;

    case 9:
    {
      if (entryMode == 1) {
        if (titleImage != null) {
          int iw = titleImage.getWidth();
          int ih = titleImage.getHeight();
          int x = (offsetX + (viewWidth / 2)) - (iw / 2);
          int y = (offsetY + (viewHeight / 2)) - (ih / 2);
          paintFrame(g, 9);
          drawImageClipped(g, titleImage, 0, 0, iw, ih, x, y);
          // The chosen option is highlighted over the title image: option 1 at y + 95 and option 2
          // at y + 110.
          if (digitSheet != null) {
            if (entryCursor == 1) {
              drawImageClipped(g, digitSheet, 0, 15, 108, 13, x + 9, y + 95);
            } else if (entryCursor == 2) {
              drawImageClipped(g, digitSheet, 108, 15, 108, 13, x + 9, y + 110);
            }
          }
        }
      } else if (entryMode == 2) {
        if (codeEntryImage != null) {
          int iw = codeEntryImage.getWidth();
          int ih = codeEntryImage.getHeight();
          int x = (offsetX + (viewWidth / 2)) - (iw / 2);
          int y = (offsetY + (viewHeight / 2)) - (ih / 2);
          paintFrame(g, 9);
          drawImageClipped(g, codeEntryImage, 0, 0, iw, ih, x, y);
          if (digitSheet != null) {
            // Keypad highlight: digits 0 to 4 and 5 to 9 form two rows with keys 16 px apart. Keys
            // 10 and 11 are wide keys on a third row.
            switch (entryCursor) {
            case 0:
            {
              drawImageClipped(g, digitSheet, 0, 0, 15, 15, x + 23, y + 76);
            }
            break;

            case 1:
            {
              drawImageClipped(g, digitSheet, 15, 0, 15, 15, x + 39, y + 76);
            }
            break;

            case 2:
            {
              drawImageClipped(g, digitSheet, 30, 0, 15, 15, x + 55, y + 76);
            }
            break;

            case 3:
            {
              drawImageClipped(g, digitSheet, 45, 0, 15, 15, x + 71, y + 76);
            }
            break;

            case 4:
            {
              drawImageClipped(g, digitSheet, 60, 0, 15, 15, x + 87, y + 76);
            }
            break;

            case 5:
            {
              drawImageClipped(g, digitSheet, 75, 0, 15, 15, x + 23, y + 92);
            }
            break;

            case 6:
            {
              drawImageClipped(g, digitSheet, 90, 0, 15, 15, x + 39, y + 92);
            }
            break;

            case 7:
            {
              drawImageClipped(g, digitSheet, 105, 0, 15, 15, x + 55, y + 92);
            }
            break;

            case 8:
            {
              drawImageClipped(g, digitSheet, 120, 0, 15, 15, x + 71, y + 92);
            }
            break;

            case 9:
            {
              drawImageClipped(g, digitSheet, 135, 0, 15, 15, x + 87, y + 92);
            }
            break;

            case 10:
            {
              drawImageClipped(g, digitSheet, 150, 0, 36, 15, x + 23, y + 108);
            }
            break;

            case 11:
            {
              drawImageClipped(g, digitSheet, 186, 0, 36, 15, x + 66, y + 108);
            }
            break;
            }

            // Cursor box blinks at the next empty digit slot, 15 px per slot starting at x + 18.
            if (blinkFrame < 7) {
              blinkFrame++;
              if (blinkFrame <= 3) {
                switch (enteredCode.length()) {
                case 0:
                {
                  drawImageClipped(g, digitSheet, 222, 0, 15, 15, x + 18, y + 57);
                }
                break;

                case 1:
                {
                  drawImageClipped(g, digitSheet, 222, 0, 15, 15, x + 33, y + 57);
                }
                break;

                case 2:
                {
                  drawImageClipped(g, digitSheet, 222, 0, 15, 15, x + 48, y + 57);
                }
                break;

                case 3:
                {
                  drawImageClipped(g, digitSheet, 222, 0, 15, 15, x + 63, y + 57);
                }
                break;

                case 4:
                {
                  drawImageClipped(g, digitSheet, 222, 0, 15, 15, x + 78, y + 57);
                }
                break;

                case 5:
                {
                  drawImageClipped(g, digitSheet, 222, 0, 15, 15, x + 93, y + 57);
                }
                break;
                }
              }
            } else {
              blinkFrame = 0;
            }

            // The bank text and the typed code are drawn with the same 15 px digit cells, so each
            // character must be a digit.
            drawDigits(g, texts[bankIndex], x + 18, y + 18, 6);
            drawDigits(g, enteredCode, x + 18, y + 57, enteredCode.length());

            if (codeResult == 1) {
              drawImageClipped(g, digitSheet, 216, 15, 14, 17, x + 111, y + 56);
            } else if (codeResult == 2) {
              drawImageClipped(g, digitSheet, 230, 15, 14, 17, x + 111, y + 56);
            }
          }
        }
      }
    }
    break;
    }
  }

  /**
   * Menu action for one key: 4 left, 6 right, 2 up, 8 down, anything else fire. The action depends
   * on menuState.
   */
  private void onActionKey(int keyCode) {
    if (keyCode == 4) {
      switch (menuState) {
      case 3:
      {
        moveCursor(1);
      }
      break;

      case 5:
      {
        if (getString(menuIndex).equals(getString(5))) {
          if (buttonFlags[1]) {
            // On the speed item, left adds 2 ms to the frame time only while the left indicator
            // shows it is below 90.
            settings[4] += 2;
          }
          return;
        }
      }
      break;

      case 6:
      case 7:
      {
        moveDir = 1;
      }
      break;

      case 9:
      {
        navigate(1);
      }
      break;
      }
    } else if (keyCode == 6) {
      switch (menuState) {
      case 3:
      {
        moveCursor(2);
      }
      break;

      case 5:
      {
        if (getString(menuIndex).equals(getString(5))) {
          if (buttonFlags[2]) {
            settings[4] -= 2;
          }
          return;
        }
      }
      break;

      case 6:
      case 7:
      {
        moveDir = 2;
      }
      break;

      case 9:
      {
        navigate(2);
      }
      break;
      }
    } else if (keyCode == 2) {
      switch (menuState) {
      case 3:
      {
        moveCursor(1);
      }
      break;

      case 5:
      {
        // Up and down are locked while a start, continue or save sequence runs, so the item being
        // processed stays selected.
        if (startingGame) {
          return;
        }
        if (continuingGame) {
          return;
        }
        if (saveRequested) {
          return;
        }
        if (menuIndex > minMenuIndex) {
          menuIndex--;
        }
      }
      break;

      case 6:
      case 7:
      {
        moveDir = 3;
      }
      break;

      case 9:
      {
        navigate(3);
      }
      break;
      }
    } else if (keyCode == 8) {
      switch (menuState) {
      case 3:
      {
        moveCursor(2);
      }
      break;

      case 5:
      {
        if (startingGame) {
          return;
        }
        if (continuingGame) {
          return;
        }
        if (saveRequested) {
          return;
        }
        if (menuIndex < maxMenuIndex) {
          menuIndex++;
        }
      }
      break;

      case 6:
      case 7:
      {
        moveDir = 4;
      }
      break;

      case 9:
      {
        navigate(4);
      }
      break;
      }
    } else {
      switch (menuState) {
      case 3:
      {
        moveCursor(3);
      }
      break;

      case 5:
      {
        // Item 0 returns to play without loadLevel, so the current level state is kept. It is only
        // reachable after openMenu(1) lowers minMenuIndex to 0.
        if (getString(menuIndex).equals(getString(0))) {
          // Resume clears the idle timer and marks every layer dirty, because the menu drew over
          // the shared frame.
          idleReady = true;
          idleTicks = 0;
          tick = 0;
          stage.dirty = true;
          needsBackgroundRedraw = true;
          needsHudRedraw = true;
          needsLineRedraw = true;
          screen = 3;
        } else {
          if (getString(menuIndex).equals(getString(1))) {
            // Start and continue begin their frame sequences, which menu state 5 advances; a
            // repeated fire press does not restart them.
            idleReady = true;
            idleTicks = 0;
            tick = 0;
            if (!startingGame) {
              subStep = 0;
              startingGame = true;
            }
          } else if (getString(menuIndex).equals(getString(2))) {
            idleReady = true;
            idleTicks = 0;
            tick = 0;
            if (!continuingGame) {
              subStep = 0;
              continuingGame = true;
            }
          } else if (getString(menuIndex).equals(getString(3))) {
            if (settings[6] != 0) {
              settings[6] = 0;
            } else {
              settings[6] = 1;
            }
          } else if (getString(menuIndex).equals(getString(4))) {
            if (settings[5] != 0) {
              settings[5] = 0;
            } else {
              settings[5] = 1;
            }
          } else if (getString(menuIndex).equals(getString(7))) {
            // Page viewport: 2 px side margins and a 32 px top band for the header bar. With a 176
            // px wide view, the text wraps within 172 px.
            marginX = 2;
            marginY = 32;
            contentWidth = 0;
            contentHeight = 0;
            panX = marginX;
            panY = marginY;
            viewportWidth = viewWidth - (2 * marginX);
            viewportHeight = viewHeight - marginY;
            textLaidOut = false;
            menuState = 6;
          } else if (getString(menuIndex).equals(getString(8))) {
            marginX = 2;
            marginY = 32;
            contentWidth = 0;
            contentHeight = 0;
            panX = marginX;
            panY = marginY;
            viewportWidth = viewWidth - (2 * marginX);
            viewportHeight = viewHeight - marginY;
            textLaidOut = false;
            menuState = 7;
          } else if (getString(menuIndex).equals(getString(9))) {
            // Exit is immediate when no tracked slot changed; otherwise the save sequence runs
            // first.
            if (!saveRequested) {
              if ((savedSetting1 == settings[1]) && (savedSetting3 == settings[3]) &&
                  (savedSetting4 == settings[4]) && (savedSetting5 == settings[5]) &&
                  (savedSetting6 == settings[6])) {
                exitGame();
              } else {
                subStep = 0;
                saveRequested = true;
              }
            }
          }
        }
      }
      break;

      case 6:
      case 7:
      {
        // Leaving a page drops its glyph arrays, and the next page is laid out fresh on entry.
        glyphX = null;
        glyphY = null;
        glyphSrcX = null;
        glyphSrcW = null;
        System.gc();
        menuState = 5;
      }
      break;

      case 9:
      {
        // Fire on the code screen only queues an action for updateMenu.
        navigate(5);
      }
      break;
      }
    }
  }

  /**
   * Play key mapping to Stage key slots: 4 to slot 0, 6 to slot 1, 5 to slot 2. Code 123 stands
   * for any unmapped key and opens the pause menu when play is live and idleReady is set.
   */
  private void onKeyHeld(int keyCode) {
    if (keyCode == 4) {
      stage.setKey(0, true);
    }
    if (keyCode == 6) {
      stage.setKey(1, true);
    }
    if (keyCode == 5) {
      stage.setKey(2, true);
    }
    if (keyCode == 123) {
      if ((phase == 2) && (idleReady)) {
        idleReady = false;
        openMenu(1);
      }
    }
  }

  /**
   * Static so it can be called with the static stage. It only releases slots 0 to 2.
   */
  private static void onKeyReleased(int keyCode) {
    if (keyCode == 4) {
      stage.setKey(0, false);
    }
    if (keyCode == 6) {
      stage.setKey(1, false);
    }
    if (keyCode == 5) {
      stage.setKey(2, false);
    }
  }

  private void clearKeyHeld(int keyCode) {
    // Only a key that was down ends a page scroll: the polling path clears every key that is up,
    // every frame.
    if (((keyCode == 123) && (anyHold > 0)) || ((keyCode == 4) && (leftHold > 0)) ||
        ((keyCode == 6) && (rightHold > 0)) || ((keyCode == 2) && (upHold > 0)) ||
        ((keyCode == 8) && (downHold > 0)) || ((keyCode == 5) && (fireHold > 0))) {
      moveDir = 0;
    }
    if (keyCode == 123) {
      anyHold = 0;
    }
    if (keyCode == 4) {
      leftHold = 0;
    }
    if (keyCode == 6) {
      rightHold = 0;
    }
    if (keyCode == 2) {
      upHold = 0;
    }
    if (keyCode == 8) {
      downHold = 0;
    }
    if (keyCode == 5) {
      fireHold = 0;
    }
  }

  /**
   * Draws a state background or the progress dots. Groups 1 to 3 and 9 fill the view with one
   * colour, and groups 4 to 7 tile the border tile over the view.
   */
  private void paintFrame(Graphics g, int group) {
    int x;
    int y;

    switch (group) {
    case 1:
    {
      g.setClip(offsetX, offsetY, viewWidth, viewHeight);
      // Splash background colour comes from the RGB triple at colorIndex in the splash data.
      g.setColor(splashData[colorIndex], splashData[colorIndex + 1], splashData[colorIndex +
                 2]);
      g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
    }
    break;

    case 2:
    {
      g.setClip(offsetX, offsetY, viewWidth, viewHeight);
      g.setColor(255, 255, 255);
      g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
    }
    break;

    case 3:
    {
      g.setClip(offsetX, offsetY, viewWidth, viewHeight);
      g.setColor(255, 255, 255);
      g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
    }
    break;

    case 4:
    case 5:
    case 6:
    case 7:
    {
      for (y = offsetY; y < offsetY + viewHeight; y += 32) {
        for (x = offsetX; x < offsetX + viewWidth; x += 32) {
          drawImageClipped(g, borderTile, 0, 0, 32, 32, x, y);
        }
      }
    }
    break;

    case 8:
    {
      if (menuState == 4) {
        if (dialogImage != null) {
          drawImageClipped(g, dialogImage, 0, 0, 54, 39, offsetX + ((viewWidth / 2) -
              27), offsetY + ((viewHeight / 2) - 19));
          // The cases fall through, so larger counts draw more dots: 0 or 1 give one dot, 2 two, 3
          // three, 4 four, and 5 or 6 five dots 8 px apart.
          switch (subStep) {
          case 5:
          {
          }
          case 6:
          {
            drawImageClipped(g, dialogImage, 54, 0, 8, 9, offsetX + ((viewWidth / 2) +
                12), offsetY + ((viewHeight / 2) - 4));
          }
          case 4:
          {
            drawImageClipped(g, dialogImage, 54, 0, 8, 9, offsetX + ((viewWidth / 2) +
                4), offsetY + ((viewHeight / 2) - 4));
          }
          case 3:
          {
            drawImageClipped(g, dialogImage, 54, 0, 8, 9, offsetX + ((viewWidth / 2) -
                4), offsetY + ((viewHeight / 2) - 4));
          }
          case 2:
          {
            drawImageClipped(g, dialogImage, 54, 0, 8, 9, offsetX + ((viewWidth / 2) -
                12), offsetY + ((viewHeight / 2) - 4));
          }
          case 0:
          case 1:
          {
            drawImageClipped(g, dialogImage, 54, 0, 8, 9, offsetX + ((viewWidth / 2) -
                20), offsetY + ((viewHeight / 2) - 4));
          }
          break;
          }
        }
      } else {
        // Outside loading, the dots go in the plate under the menu item rather than in the dialog
        // box.
        switch (subStep) {
        case 5:
        {
        }
        case 6:
        {
          drawImageClipped(g, buttonSheet, 104, 0, 8, 9, offsetX + ((viewWidth / 2) +
              12), offsetY + ((viewHeight / 2) + 39));
        }
        case 4:
        {
          drawImageClipped(g, buttonSheet, 104, 0, 8, 9, offsetX + ((viewWidth / 2) +
              4), offsetY + ((viewHeight / 2) + 39));
        }
        case 3:
        {
          drawImageClipped(g, buttonSheet, 104, 0, 8, 9, offsetX + ((viewWidth / 2) -
              4), offsetY + ((viewHeight / 2) + 39));
        }
        case 2:
        {
          drawImageClipped(g, buttonSheet, 104, 0, 8, 9, offsetX + ((viewWidth / 2) -
              12), offsetY + ((viewHeight / 2) + 39));
        }
        case 0:
        case 1:
        {
          drawImageClipped(g, buttonSheet, 104, 0, 8, 9, offsetX + ((viewWidth / 2) -
              20), offsetY + ((viewHeight / 2) + 39));
        }
        break;
        }
      }
    }
    break;

    case 9:
    {
      g.setClip(offsetX, offsetY, viewWidth, viewHeight);
      g.setColor(255, 255, 255);
      g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
    }
    break;
    }
  }

  /**
   * Moves the language cursor: 1 goes back, 2 goes forward and 3 confirms. Column, row and index
   * wrap separately and stay in step while cursorCount equals cols * rows. In a 3 by 2 grid, going
   * back from index 1 gives index 6 at column 3, row 2.
   */
  private void moveCursor(int direction) {
    if (!confirmed) {
      switch (direction) {
      case 1:
      {
        cursorCol--;
        cursorIndex--;
        if (cursorCol < 1) {
          cursorCol = cols;
          cursorRow--;
          if (cursorRow < 1) {
            cursorRow = rows;
          }
        }
        if (cursorIndex < 1) {
          cursorIndex = cursorCount;
        }
      }
      break;

      case 2:
      {
        cursorCol++;
        cursorIndex++;
        if (cursorCol > cols) {
          cursorCol = 1;
          cursorRow++;
          if (cursorRow > rows) {
            cursorRow = 1;
          }
        }
        if (cursorIndex > cursorCount) {
          cursorIndex = 1;
        }
      }
      break;

      case 3:
      {
        confirmed = true;
      }
      break;
      }
    }
  }

  /**
   * Draws the first digits characters of s from a strip of 15 px digit cells. A non-digit
   * character makes parseInt throw.
   */
  private void drawDigits(Graphics g, String s, int x, int y, int digits) {
    int i;
    int xo;
    i = 0;
    xo = 0;
    while (i < digits) {
      int sx = 15 * Integer.parseInt(String.valueOf(s.charAt(i)));
      drawImageClipped(g, digitSheet, sx, 0, 15, 15, x + xo, y);
      i++;
      xo += 15;
    }
  }

  /**
   * Code screen navigation. In mode 1, any direction toggles between the two options. In mode 2,
   * left and right step through 0 to 11 with wrap-around, and up and down move across the three
   * keypad rows.
   */
  private void navigate(int direction) {
    if (entryMode == 1) {
      if (!actionPressed) {
        switch (direction) {
        case 1:
        case 2:
        case 3:
        case 4:
        {
          if (entryCursor == 1) {
            entryCursor = 2;
          } else if (entryCursor == 2) {
            entryCursor = 1;
          }
        }
        break;

        case 5:
        {
          actionPressed = true;
        }
        break;
        }
      }
    } else if (entryMode == 2) {
      if (!actionPressed) {
        if (codeResult == 2) {
          return;
        }
        switch (direction) {
        case 1:
        {
          entryCursor--;
          if (entryCursor < 0) {
            entryCursor = 11;
          }
        }
        break;

        case 2:
        {
          entryCursor++;
          if (entryCursor > 11) {
            entryCursor = 0;
          }
        }
        break;

        case 3:
        {
          // Up: the top row goes to delete (10), the middle row to the key above, and the wide
          // keys to 7. Down: the top row goes to the key below, the middle row to delete, and the
          // wide keys to 2. From 3, down gives 8, then 10, then 2.
          if ((entryCursor >= 0) && (entryCursor <= 4)) {
            entryCursor = 10;
          } else if ((entryCursor >= 5) && (entryCursor <= 9)) {
            entryCursor -= 5;
          } else {
            entryCursor = 7;
          }
        }
        break;

        case 4:
        {
          if ((entryCursor >= 0) && (entryCursor <= 4)) {
            entryCursor += 5;
          } else if ((entryCursor >= 5) && (entryCursor <= 9)) {
            entryCursor = 10;
          } else {
            entryCursor = 2;
          }
        }
        break;

        case 5:
        {
          actionPressed = true;
        }
        break;
        }
      }
    }
  }

  /**
   * Advances the play phase by one frame, called from run() while screen is 4 and the canvas is
   * visible.
   */
  private void updateGame() {
    randomTries = 0;

    switch (phase) {
    case 1:
    {
      idleTicks = 0;
      // Level banner for 25 frames. Stage updates once on the first frame so the new level appears
      // under the banner.
      if (tick < 25) {
        tick++;
        idleReady = false;
        if (tick == 1) {
          stage.update();
        }
      } else {
        idleReady = true;
        phase = 2;
        tick = 0;
      }
    }
    break;

    case 2:
    {
      // Unless keepBlocksLeft is set, the count is cleared every frame. The phase then ends after
      // 25 frames with blocksLeft at 0 or below.
      if (!keepBlocksLeft) {
        blocksLeft = 0;
      }
      if (blocksLeft <= 0) {
        idleReady = false;
        if (tick < 25) {
          tick++;
        } else {
          phase = 3;
          tick = 0;
        }
      }
      stage.update();
      // A pending bonus starts a countdown chosen by bonusKind. Kind 22 starts at 12, which lasts
      // about 12 * 21 = 252 frames, while kinds 19 and 21 start at 0 and end on the next frame.
      if (bonusPending) {
        bonusTick = 0;
        if (bonusKind == 19) {
          bonusLeft = 0;
        } else if (bonusKind == 20) {
          bonusLeft = 5;
        } else if (bonusKind == 21) {
          bonusLeft = 0;
        } else if (bonusKind == 22) {
          bonusLeft = 12;
        } else if (bonusKind == 23) {
          bonusLeft = 1;
        } else if (bonusKind == 24) {
          bonusLeft = 15;
        } else if (bonusKind == 25) {
          bonusLeft = 20;
        } else if (bonusKind == 26) {
          bonusLeft = 20;
        } else if (bonusKind == 27) {
          bonusLeft = 20;
        }
        bonusPending = false;
      }
      if (bonusLeft != 0) {
        bonusTick++;
        if (bonusTick > 20) {
          needsHudRedraw = true;
          bonusLeft--;
          bonusTick = 0;
        }
      } else {
        // When the countdown is over, kind 22 forces a backdrop redraw to clear its bottom line,
        // and the kind returns to 19.
        if (bonusKind == 22) {
          stage.dirty = true;
          needsBackgroundRedraw = true;
        }
        if (bonusKind != 19) {
          bonusKind = 19;
        }
      }
      if (idleTicks >= 500) {
        if (idleReady) {
          idleReady = false;
          openMenu(1);
        }
      }
    }
    break;

    case 3:
    {
      idleReady = false;
      idleTicks = 0;
      // Without the code-entry flag, the single demo level ends the game.
      if (settings[0] == 0) {
        phase = 6;
        return;
      }
      // Sub-levels 1 to 4 load the next one directly. Sub-level 5 goes to phase 4 for a new world,
      // except at world 10, where phase 6 ends the game.
      if (((world <= 9) && (subLevel <= 5)) || ((world == 10) && (subLevel < 5))) {
        if (subLevel < 5) {
          subLevel++;
          loadLevel(world, subLevel);
        } else {
          phase = 4;
        }
      } else {
        phase = 6;
      }
    }
    break;

    case 4:
    {
      idleReady = false;
      idleTicks = 0;
      if (settings[0] == 0) {
        phase = 6;
        return;
      }
      if (tick < 25) {
        tick++;
        // On the first banner frame the counter moves past 5 into the next world and saves it with
        // the score. The level loads after 25 frames.
        if (tick == 1) {
          subLevel += 1;
          if (subLevel > 5) {
            world += 1;
            subLevel = 1;
            saveProgress(world, score);
          } else {
            saveProgress(0, score);
          }
        }
      } else {
        loadLevel(world, subLevel);
        tick = 0;
      }
    }
    break;

    case 5:
    case 6:
    {
      idleReady = false;
      idleTicks = 0;
      if (settings[0] == 0) {
        if (tick < 25) {
          tick++;
        } else {
          openMenu(2);
          tick = 0;
        }
        return;
      }
      // Closing banner: the best score is saved on frame 1, and after 25 frames the main menu
      // opens without the resume item.
      if (tick < 25) {
        tick++;
        if (tick == 1) {
          saveProgress(0, score);
        }
      } else {
        openMenu(2);
        tick = 0;
      }
    }
    break;
    }
  }

  /**
   * Composes a play frame. The backdrop, blocks and bottom line are updated in the off-screen
   * frame and copied to the screen. Stage.paint then draws directly, after which the HUD is
   * redrawn off-screen and only its strip is copied on top.
   */
  private void paintPlay(Graphics g) {
    int x;

    paintBackdrop(frameGraphics);
    stage.paintBlocks(frameGraphics);
    paintBottomLine(frameGraphics);
    paintBackground(g, 1);
    Stage.paint(g);
    paintHudBar(frameGraphics);
    paintBackground(g, 2);
    if ((phase == 1) || (phase == 4) || (phase == 5) || (phase == 6)) {
      // Locals shadow the view fields so the banner is centred in the area below the HUD.
      int offsetX = this.offsetX;
      int offsetY = this.offsetY + hudHeight;
      int viewWidth = this.viewWidth;
      int viewHeight = this.viewHeight - hudHeight;

      for (x = offsetX; x < offsetX + viewWidth; x += 32) {
        drawImageClipped(g, borderTile, 0, 0, 32, 30, x, offsetY + ((viewHeight /
                         2) - 15));
      }
      for (x = offsetX + 27; x < offsetX + (viewWidth - 27); x += 18) {
        drawImageClipped(g, frameSheet, 35, 34, 18, 40, x, offsetY + ((viewHeight /
            2) - 20));
      }
      drawImageClipped(g, frameSheet, 0, 17, 27, 40, offsetX, offsetY + ((viewHeight /
                       2) - 20));
      drawImageClipped(g, frameSheet, 53, 17, 27, 40, offsetX + (viewWidth - 27), offsetY +
                       ((viewHeight / 2) - 20));

      switch (phase) {
      case 1:
      {
        if (settings[0] == 0) {
          drawText(g, getString(17), offsetX + (viewWidth / 2), offsetY + (viewHeight /
                   2), 1, false);
        } else {
          drawText(g, getString(10) + " " + world + " " +
                   getString(11) + " " + subLevel, offsetX + (viewWidth /
                       2), offsetY + (viewHeight / 2), 1, false);
        }
      }
      break;

      case 4:
      {
        drawText(g, getString(12), offsetX + (viewWidth / 2), offsetY + (viewHeight /
                 2), 1, false);
      }
      break;

      case 5:
      {
        drawText(g, getString(13), offsetX + (viewWidth / 2), offsetY + (viewHeight /
                 2), 1, false);
      }
      break;

      case 6:
      {
        drawText(g, getString(14), offsetX + (viewWidth / 2), offsetY + (viewHeight /
                 2), 1, false);
      }
      break;
      }

      drawImageClipped(g, frameSheet, 0, 17, 8, 40, offsetX, offsetY + ((viewHeight / 2) - 20));
      drawImageClipped(g, frameSheet, 72, 17, 8, 40, offsetX + (viewWidth - 8), offsetY +
                       ((viewHeight / 2) - 20));
    }
  }

  /**
   * Layer 1 copies the whole view from the off-screen frame, while layer 2 copies only the HUD
   * strip at the top.
   */
  private void paintBackground(Graphics g, int layer) {
    if (layer == 1) {
      drawImage(g, frameImage, offsetX, offsetY, viewWidth, viewHeight, offsetX, offsetY);
    } else {
      drawImage(g, frameImage, offsetX, offsetY, viewWidth, hudHeight, offsetX, offsetY);
    }
  }

  /**
   * A nonzero world stores the world and its score in slots 1 and 2. The best score is raised when
   * beaten: a score of 1500 over a best of 1200 writes 1500 to slot 3.
   */
  private void saveProgress(int newWorld, int newScore) {
    running = false;
    if (newWorld != 0) {
      settings[1] = newWorld;
      settings[2] = newScore;
      saveSetting(saveName + 1, 1);
      saveSetting(saveName + 2, 2);
    }
    if (newScore > settings[3]) {
      settings[3] = newScore;
      saveSetting(saveName + 3, 3);
    }
    running = true;
  }

  /**
   * Pans the page 5 px per frame in the held direction, limited to marginX or marginY at one end
   * and to the overflow at the other. With contentHeight 0 the lower limit equals marginY, so the
   * page cannot move up and the down arrow stays off.
   */
  private void updateScrolling() {
    switch (moveDir) {
    case 1:
    {
      if (panX < marginX) {
        panX += 5;
      }
    }
    break;

    case 2:
    {
      if (panX > -(contentWidth - marginX)) {
        panX -= 5;
      }
    }
    break;

    case 3:
    {
      if (panY < marginY) {
        panY += 5;
      }
    }
    break;

    case 4:
    {
      if (panY > -(contentHeight - marginY)) {
        panY -= 5;
      }
    }
    break;
    }

    if (panX >= marginX) {
      panX = marginX;
      buttonFlags[1] = false;
    } else {
      buttonFlags[1] = true;
    }
    if (panX <= -(contentWidth - marginX)) {
      if (contentWidth > 0) {
        panX = -(contentWidth - marginX);
      }
      buttonFlags[2] = false;
    } else {
      buttonFlags[2] = true;
    }
    if (panY >= marginY) {
      panY = marginY;
      buttonFlags[3] = false;
    } else {
      buttonFlags[3] = true;
    }
    if (panY <= -(contentHeight - marginY)) {
      if (contentHeight > 0) {
        panY = -(contentHeight - marginY);
      }
      buttonFlags[4] = false;
    } else {
      buttonFlags[4] = true;
    }
  }

  /**
   * Tiles the backdrop over the frame below the HUD strip, in frame coordinates starting at 0.
   */
  private void paintBackdrop(Graphics g) {
    int x;
    int y;
    if (needsBackgroundRedraw) {
      for (y = hudHeight; y < viewHeight; y += 32) {
        for (x = 0; x < viewWidth; x += 32) {
          drawImageClipped(g, backdropTile, 0, 0, 32, 32, x, y);
        }
      }
      needsBackgroundRedraw = false;
    }
  }

  /**
   * HUD strip: lives at the left, the bonus countdown at the centre and a six-digit score at the
   * right. Positions and sheets vary with hudStyle.
   */
  private void paintHudBar(Graphics g) {
    if (needsHudRedraw) {
      g.setClip(0, 0, viewWidth, hudHeight);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, viewWidth, hudHeight);

      if (lives < 0) {
        lives = 0;
      }
      if (lives > 99) {
        lives = 99;
      }
      if (hudStyle == 1) {
        drawImageClipped(g, hudSheetSmall, 91, 12, 13, 12, 1, 0);
        drawNumber(g, String.valueOf(lives), 15, 2, String.valueOf(lives).length(), 1);
      } else if (hudStyle == 2) {
        drawImageClipped(g, hudSheetMedium, 90, 0, 15, 14, 1, 0);
        drawNumber(g, String.valueOf(lives), 18, 2, String.valueOf(lives).length(), 1);
      } else {
        drawImageClipped(g, hudSheetLarge, 116, 0, 17, 16, 1, 0);
        drawNumber(g, String.valueOf(lives), 21, 2, String.valueOf(lives).length(), 1);
      }

      if (bonusLeft < 0) {
        bonusLeft = 0;
      }
      if (bonusLeft > 99) {
        bonusLeft = 99;
      }
      if (hudStyle == 1) {
        drawImageClipped(g, hudSheetSmall, 98, 0, 12, 12, (viewWidth / 2) - 24, 0);
        drawNumber(g, String.valueOf(bonusLeft), (viewWidth / 2) - 11, 2, String.valueOf(
            bonusLeft).length(), 1);
      } else if (hudStyle == 2) {
        drawImageClipped(g, hudSheetMedium, 75, 0, 14, 14, (viewWidth / 2) - 34, 0);
        drawNumber(g, String.valueOf(bonusLeft), (viewWidth / 2) - 18, 2, String.valueOf(
            bonusLeft).length(), 1);
      } else {
        drawImageClipped(g, hudSheetLarge, 100, 0, 16, 16, (viewWidth / 2) - 45, 0);
        drawNumber(g, String.valueOf(bonusLeft), (viewWidth / 2) - 26, 2, String.valueOf(
            bonusLeft).length(), 1);
      }

      if (score < 0) {
        score = 0;
      }
      if (score > 999999) {
        score = 999999;
      }
      if (hudStyle == 1) {
        drawImageClipped(g, hudSheetSmall, 58, 0, 9, 9, viewWidth - 51, 1);
        drawNumber(g, String.valueOf(score), viewWidth - 42, 2, 6, 1);
      } else if (hudStyle == 2) {
        drawImageClipped(g, hudSheetMedium, 105, 0, 11, 11, viewWidth - 71, 1);
        drawNumber(g, String.valueOf(score), viewWidth - 59, 2, 6, 2);
      } else {
        drawImageClipped(g, hudSheetLarge, 133, 0, 14, 13, viewWidth - 92, 1);
        drawNumber(g, String.valueOf(score), viewWidth - 76, 2, 6, 3);
      }

      needsHudRedraw = false;
    }
  }

  /**
   * The bottom line and its end caps are drawn only while bonusKind is 22. The phase-2 backdrop
   * redraw clears them once the bonus ends.
   */
  private void paintBottomLine(Graphics g) {
    if (needsLineRedraw) {
      if (bonusKind == 22) {
        g.setClip(0, viewHeight - 6, viewWidth, 6);
        g.setColor(128, 178, 238);
        if (hudStyle == 1) {
          g.drawLine(0, viewHeight - 4, viewWidth, viewHeight - 4);
          drawImageClipped(g, hudSheetSmall, 110, 0, 7, 7, 0, viewHeight - 7);
          drawImageClipped(g, hudSheetSmall, 110, 7, 7, 7, viewWidth - 7, viewHeight - 7);
        } else if (hudStyle == 2) {
          g.drawLine(0, viewHeight - 5, viewWidth, viewHeight - 5);
          drawImageClipped(g, hudSheetMedium, 0, 25, 8, 9, 0, viewHeight - 9);
          drawImageClipped(g, hudSheetMedium, 8, 25, 8, 9, viewWidth - 8, viewHeight - 9);
        } else {
          g.drawLine(0, viewHeight - 6, viewWidth, viewHeight - 6);
          drawImageClipped(g, hudSheetLarge, 0, 34, 9, 11, 0, viewHeight - 11);
          drawImageClipped(g, hudSheetLarge, 9, 34, 9, 11, viewWidth - 9, viewHeight -
                           11);
        }
        needsLineRedraw = false;
      }
    }
  }

  /**
   * Returns a value from 0 to max. The sign bit is cleared with a shift pair before taking modulo
   * (max + 1), and values below min are redrawn until more than 1000 tries force min. A separate
   * coin flip negates the result only when min is negative.
   */
  public static int randomInRange(int min, int max) {
    int n = 0;
    int m = (((random.nextInt() << 1) >>> 1) % 2);
    int t = (((random.nextInt() << 1) >>> 1) % (max + 1));
    n = t;
    while (n < min) {
      n = (((random.nextInt() << 1) >>> 1) % (max + 1));
      randomTries++;
      if (randomTries > 1000) {
        n = min;
      }
    }
    if (m == 1) {
      if (min < 0) {
        n = -n;
      }
    }
    return n;
  }

  /**
   * Mode 1 opens the pause menu with resume (item 0) reachable. Any other value opens the main
   * menu from item 1. Setting screen 1 relayouts the menu on the next frame.
   */
  private void openMenu(int m) {
    if (m == 1) {
      minMenuIndex = 0;
    } else {
      minMenuIndex = 1;
    }
    menuState = 5;
    menuIndex = minMenuIndex;
    screen = 1;
  }

  /**
   * Resets per-level state and fills the Stage from the level file f<world>n<sub>.spr after
   * clamping to world 10 and sub-level 5. Without the code-entry flag, it loads f8n3 with 3 lives
   * and a zero score.
   */
  private void loadLevel(int w, int l) {
    phase = 1;
    needsBackgroundRedraw = true;
    needsHudRedraw = true;
    needsLineRedraw = false;
    world = w;
    subLevel = l;
    blocksLeft = 0;
    keepBlocksLeft = false;
    bonusKind = 19;
    bonusPending = false;
    bonusLeft = 0;
    bonusTick = 0;
    if (world > 10) {
      world = 10;
    }
    if (subLevel > 5) {
      subLevel = 5;
    }
    if (settings[0] == 0) {
      lives = 3;
      score = 0;
      stage.reset();
      loadSprites("f8n3", ".spr");
    } else {
      // Lives refill at the first sub-level of each world, and the score is zeroed only at 1-1.
      if (subLevel == 1) {
        lives = 3;
      }
      if ((world == 1) && (subLevel == 1)) {
        score = 0;
      }
      stage.reset();
      loadSprites("f" + world + "n" + subLevel, ".spr");
    }
  }

  private void startFirstLevel() {
    loadLevel(1, 1);
  }

  // Draws text with the bitmap font described by the language strings.
  // Modes 0-2 draw directly (1 centred, 2 scrolling title); mode 3 lays out
  // a wrapped, scrollable page once and then draws only the visible glyphs.
  private void drawText(Graphics g, String s, int x, int y, int mode, boolean noSpacing) {
    // Font metrics are parsed from the language table on every call: spacing (30), line gap (31),
    // sheet row y (32), glyph height (33) and the character set (34).
    char c = ' ';
    int penX = 0;
    int spacing = Integer.parseInt(getString(30));
    int lineGap = Integer.parseInt(getString(31));
    int srcX = 0;
    int srcY = Integer.parseInt(getString(32));
    int glyphW = 0;
    int glyphH = Integer.parseInt(getString(33));
    int spaceW = Integer.parseInt(getString(strings.length - 1));
    int len = s.length();
    int charsetLen = getString(34).length();
    int textW = 0;
    int lineW = 0;
    int startX = x;
    int breakAt = 0;
    int rowW = 0;
    int runX = 0;
    // index of the first glyph width entry in the language strings
    int widthBase = ((strings.length - 1) - 36) / 2 + 29 + 7;
    // The noSpacing flag drops the inter-glyph spacing. It is used for digit runs.
    if (noSpacing) {
      spacing = 0;
    }
    if ((mode <= 2) || ((mode == 3) && !textLaidOut)) {
      if (mode <= 2) {
        // Measuring pass for modes 0 to 2. textW sums glyph widths and spacing, and lineW keeps
        // the width up to the last space that still fits in viewWidth - 16. Centred text uses it
        // to split into two lines.
        for (int i = 0; i < len; i++) {
          char b = s.charAt(i);
          for (int j = 0; j < charsetLen; j++) {
            if (b == getString(34).charAt(j)) {
              textW += Integer.parseInt(getString(j + widthBase));
              break;
            }
          }
          if (b != ' ') {
            textW += spacing;
          } else {
            textW -= spacing;
          }
          if ((b == ' ') && (textW > viewWidth - 16)) {
            runX = spaceW;
          }
          if (((b == ' ') && (lineW + ((textW - runX) - lineW) <= viewWidth - 16))
              || ((b == ' ') && (lineW + (textW - lineW) > viewWidth - 16) &&
                  (breakAt == 0))) {
            breakAt++;
            lineW = textW - spaceW;
          }
        }
      }

      switch (mode) {
      case 1:
      {
        // Wide centred text with a break point starts half a first line left and one glyph height
        // up, forming a two-line block. Otherwise the text is centred as one line.
        if ((textW > viewWidth - 16) && (lineW != 0)) {
          x -= lineW / 2;
          y -= glyphH;
        } else {
          x -= (textW / 2);
          y -= (glyphH / 2);
        }
      }
      break;

      case 2:
      {
        if (scrollWidth == 0) {
          scrollWidth = textW + 16;
        }
        if (scrollWidth <= viewWidth) {
          x = (offsetX + (viewWidth / 2)) - (textW / 2);
        }
        y -= (glyphH / 2);
      }
      break;

      case 3:
      {
        // One slot per character, so indexes match positions in s for the draw pass.
        glyphX = new int[len];
        glyphY = new int[len];
        glyphSrcX = new int[len];
        glyphSrcW = new int[len];
      }
      break;
      }

      // Placement pass. A character missing from the character set keeps the previous match in c,
      // so b == c fails and it adds no advance.
      for (int i = 0; i < len; i++) {
        char b = s.charAt(i);
        for (int j = 0; j < charsetLen; j++) {
          if (b == getString(34).charAt(j)) {
            c = getString(34).charAt(j);
            srcX = Integer.parseInt(getString(29 + j + 6));
            glyphW = Integer.parseInt(getString(j + widthBase));
            break;
          }
        }
        // Word wrap for pages: runX tracks the current row. At a space that still fits, the loop
        // scans ahead to the next space or newline, and if that word would pass viewportWidth, the
        // current character becomes a line break.
        if (mode == 3) {
          if (b == c) {
            runX += glyphW;
            if (b != ' ') {
              runX += spacing;
            } else {
              runX -= spacing;
            }
          }
          if ((b == ' ') && (runX - spaceW < viewportWidth)) {
            if (lineW == 0) {
              breakAt = i;
            }
          } else {
            lineW = 0;
            breakAt = 0;
          }
          if (breakAt != 0) {
            for (int j = breakAt; j < len; j++) {
              if (j != breakAt) {
                for (int k = 0; k < charsetLen; k++) {
                  if (s.charAt(j) == getString(34).charAt(k)) {
                    lineW += Integer.parseInt(getString(k + widthBase));
                    break;
                  }
                }
                if (s.charAt(j) != ' ') {
                  lineW += spacing;
                } else {
                  lineW -= spacing;
                }
              } else {
                lineW = runX - spacing;
              }
              if ((s.charAt(j) != '\n') && (s.charAt(j) != ' ') && (j > i) &&
                  (lineW > viewportWidth)) {
                b = '\n';
                lineW = 0;
                breakAt = 0;
                break;
              }
              if (((s.charAt(j) == '\n') && (j > i)) ||
                  ((s.charAt(j) == ' ') && (j > i))) {
                lineW = 0;
                breakAt = 0;
                break;
              }
            }
          } else if ((b == ' ') && (runX - spaceW >= viewportWidth)) {
            b = '\n';
          }
        }

        if (b == '\n') {
          if (mode == 3) {
            penX = 0;
            x = startX;
            y += glyphH + lineGap;
            runX = 0;
          }
        } else if (b == ' ') {
          // Modes 0 and 1 wrap the two-line case at the space near the end of the first line. Mode
          // 1 re-centres the second line on its own width.
          if ((mode <= 1) && (textW > viewWidth - 16) &&
              (penX + spaceW >= lineW - 16)) {
            penX = -(spaceW - spacing);
            if (mode == 0) {
              x = startX;
            } else {
              x = startX - ((textW - (lineW + spaceW)) / 2);
            }
            y += glyphH;
            lineW = textW - (lineW + spaceW);
          }
        } else {
          if (mode <= 2) {
            drawImageClipped(g, fontSheet, srcX, srcY, glyphW, glyphH, x + penX, y);
          }
        }
        // Records each glyph's place and grows contentWidth and contentHeight to the overflow past
        // the viewport, which updateScrolling uses as pan limits.
        if (mode == 3) {
          glyphX[i] = x + penX;
          glyphY[i] = y;
          if (penX <= 0) {
            rowW = 0;
          }
          if (b == c) {
            glyphSrcX[i] = srcX;
            glyphSrcW[i] = glyphW;
            rowW += glyphW;
            if (b != ' ') {
              rowW += spacing;
            } else {
              rowW -= spacing;
            }
          }
          if ((contentWidth < rowW - spacing) && (rowW - spacing > viewportWidth)) {
            contentWidth = rowW - spacing + spaceW - viewportWidth;
          }
          if (y + glyphH > viewportHeight - marginY) {
            contentHeight = (y + glyphH + lineGap) - viewportHeight;
          }
        }
        if (b == c) {
          penX += glyphW;
          if (b != ' ') {
            penX += spacing;
          } else {
            penX -= spacing;
          }
        }
      }
      textLaidOut = true;
    }
    // Draw pass for pages: each glyph is shifted by the pan offset and drawn only if it overlaps
    // the viewport rectangle. Spaces and newlines are skipped.
    if (mode == 3) {
      int dx = offsetX + panX;
      int dy = offsetY + panY;
      int clipX = offsetX + marginX;
      int clipY = offsetY + marginY;

      for (int i = 0; i < len; i++) {
        char b;
        if (((b = s.charAt(i)) != '\n') && (b != ' ')) {
          if ((dx + glyphX[i] + glyphSrcW[i] > clipX) &&
              (dx + glyphX[i] < clipX + viewportWidth) &&
              (dy + glyphY[i] + glyphH > clipY) &&
              (dy + glyphY[i] < clipY + viewportHeight)) {
            drawImageClipped(g, fontSheet, glyphSrcX[i], srcY, glyphSrcW[i], glyphH, dx +
                             glyphX[i], dy + glyphY[i]);
          }
        }
      }
    }
  }

  public final void drawNumber(Graphics g, String s, int x, int y, int digits,
                               int gap) {
    int xo = 0;
    String c = "";
    int len = s.length();
    // The number is zero-padded to the digit count. Score 42 with 6 digits draws "000042". Longer
    // strings are cut to their first digits. gap adds pixels between digits.
    if (len < digits) {
      for (int i = len; i < digits; i++) {
        if (c == "") {
          c = "0";
        } else {
          c = c.concat("0");
        }
      }
      c = c.concat(s);
    } else {
      c = s.toString();
    }
    int i = 0;
    xo = 0;
    // Each character must be a digit, since its value times digitWidth picks its cell in the HUD
    // font sheet chosen by hudStyle.
    while (i < digits) {
      int sx = (digitWidth * Integer.parseInt(String.valueOf(c.charAt(i))));
      if (hudStyle == 1) {
        drawImageClipped(g, fontSheetSmall, sx, 0, digitWidth, digitHeight, x + xo, y);
      } else if (hudStyle == 2) {
        drawImageClipped(g, fontSheetMedium, sx, 0, digitWidth, digitHeight, x + xo, y);
      } else {
        drawImageClipped(g, fontSheetLarge, sx, 0, digitWidth, digitHeight, x + xo, y);
      }
      i++;
      xo += digitWidth + gap;
    }
  }

  /**
   * Mode 1 fits the view to the full screen and mode 2 caps it at 220 by 220. Mode 3 picks the
   * play size profile from the screen size. A 176 by 208 screen gets profile 2, with a 144 by 174
   * view at offsets 16 and 17.
   */
  private void layoutScreen(int mode) {
    fitWidth = screenWidth;
    fitHeight = screenHeight;

    if (mode == 1) {
      fitWidth = screenWidth;
      fitHeight = screenHeight;
    } else if (mode == 2) {
      if (screenWidth > 220) {
        fitWidth = 220;
      }
      if (screenHeight > 220) {
        fitHeight = 220;
      }
    } else if (mode == 3) {
      if ((screenWidth >= 192) && (screenHeight >= 224)) {
        hudStyle = 3;
      } else if ((screenWidth >= 144) && (screenHeight >= 174)) {
        hudStyle = 2;
      } else {
        hudStyle = 1;
      }

      if (hudStyle == 1) {
        fitWidth = 112;
        fitHeight = 124;
        hudHeight = 12;
        digitWidth = 6;
        digitHeight = 7;
        paddleSpeed = 4;
        sizeB = 4;
        ballSpeed = 2;
      } else if (hudStyle == 2) {
        fitWidth = 144;
        fitHeight = 174;
        hudHeight = 14;
        digitWidth = 8;
        digitHeight = 9;
        paddleSpeed = 5;
        sizeB = 5;
        ballSpeed = 3;
      } else {
        fitWidth = 192;
        fitHeight = 224;
        hudHeight = 16;
        digitWidth = 10;
        digitHeight = 11;
        paddleSpeed = 6;
        sizeB = 6;
        ballSpeed = 4;
      }
    }

    if (screenWidth > fitWidth) {
      offsetX = (screenWidth / 2) - (fitWidth / 2);
      viewWidth = fitWidth;
    } else {
      offsetX = 0;
      viewWidth = screenWidth;
    }
    if (screenHeight > fitHeight) {
      offsetY = (screenHeight / 2) - (fitHeight / 2);
      viewHeight = fitHeight;
    } else {
      offsetY = 0;
      viewHeight = screenHeight;
    }
  }

  /**
   * Blacks out the screen outside the view and draws a light border line along each edge that has
   * a margin.
   */
  private void paintLetterbox(Graphics g) {
    int x0 = offsetX;
    int y0 = offsetY;
    int w = viewWidth;
    int h = viewHeight;
    if (offsetX > 0) {
      g.setClip(0, y0, x0, h);
      g.setColor(0, 0, 0);
      g.fillRect(0, y0, x0, h);
      g.setColor(240, 240, 240);
      g.drawLine(x0 - 1, y0, x0 - 1, y0 + h);
      g.setClip(x0 + w, y0, screenWidth - (x0 + w), h);
      g.setColor(0, 0, 0);
      g.fillRect(x0 + w, y0, screenWidth - (x0 + w), h);
      g.setColor(240, 240, 240);
      g.drawLine(x0 + w, y0, x0 + w, y0 + h);
    }
    if (offsetY > 0) {
      g.setClip(0, 0, screenWidth, y0);
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, screenWidth, y0);
      g.setColor(240, 240, 240);
      g.drawLine(x0 - 1, y0 - 1, x0 + w, y0 - 1);
      g.setClip(0, y0 + h, screenWidth, screenHeight - (y0 + h));
      g.setColor(0, 0, 0);
      g.fillRect(0, y0 + h, screenWidth, screenHeight - (y0 + h));
      g.setColor(240, 240, 240);
      g.drawLine(x0 - 1, y0 + h, x0 + w, y0 + h);
    }
  }

  // A .gfc resource is a PNG whose signature and IHDR tag were replaced by an
  // 11-byte tag and whose IEND trailer was cut off; both are restored here.
  private Image loadImage(String f, String e) {
    // The first pass only counts the file's bytes. The buffer then needs 16 head bytes, the body
    // and 8 tail bytes, which is the file length plus 13. A 1000 byte file gives a 1013 byte
    // buffer.
    Image image = null;
    byte p[] = null;
    String s = "";
    int y;
    y = 13;
    byte sig[] = {
      (byte)0x89, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10,
      (byte)26, (byte)10, (byte)0, (byte)0, (byte)0, (byte)13,
      (byte)73, (byte)72, (byte)68, (byte)82
    };
    byte fin[] = {
      (byte)73, (byte)69, (byte)78, (byte)68, (byte)0xAE, (byte)66, (byte)96, (byte)0x82
    };
    try {
      InputStream in = getClass().getResourceAsStream("/x/g/" + f + e);
      while (in.read() != -1) {
        y++;
      }
      p = new byte[y];
      in.close();
    } catch (Exception exp) {
      System.out.println(exp + " " + f + e);
    }
    try {
      InputStream in = getClass().getResourceAsStream("/x/g/" + f + e);
      if (e.equals(".gfc")) {
        {
          for (int i = 0; i <= 15; i++) {
            p[i] = sig[i];
          }
        }
        for (int i = 1; i <= 11; i++) {
          if (s == "") {
            s = String.valueOf((char)in.read());
          } else {
            s = s.concat(String.valueOf((char)in.read()));
          }
        }
        // The body goes after the 16 head bytes, stopping 8 bytes from the end so the tail fits.
        // For a 1013 byte buffer that is 989 bytes at indices 16 to 1004.
        for (int i = 16; i < y - 8; i++) {
          p[i] = (byte)in.read();
        }
        for (int i = y - 8; i < y; i++) {
          p[i] = fin[i - (y - 8)];
        }
        // When the 11 leading bytes do not match the tag, the buffer is dropped. createImage then
        // fails inside its catch and the method returns null.
        if (!s.equals("XtremeGameX")) {
          p = null;
          System.out.println("CORRUPTO " + f + e);
        }
      }
      in.close();
    } catch (Exception exp) {
      System.out.println(exp + " " + f + e);
    }
    try {
      image = Image.createImage(p, 0, p.length);
    } catch (Exception exp) {
      System.out.println(exp);
    }
    return image;
  }

  /**
   * Loads one image group, skipping any image already loaded. Buffers are created first. Groups 1
   * and 3 are plain PNG resources, and the other groups go through loadImage.
   */
  private void loadImages(int group) {
    createBuffers();
    System.gc();

    switch (group) {
    case 1:
    {
      try {
        if (splashImage == null) {
          splashImage = Image.createImage("/x/g/imagen" + stepIndex + ".png");
        }
      } catch (Exception exp) {
        System.out.println(exp);
      }
    }
    return;

    case 2:
    {
      if (introImage == null) {
        introImage = loadImage("xgamex1", ".gfc");
      }
    }
    break;

    case 3:
    {
      try {
        if (languageImage == null) {
          languageImage = Image.createImage("/x/g/idiomas.png");
        }
      } catch (Exception exp) {
        System.out.println(exp);
      }
    }
    return;

    case 4:
    {
      if (borderTile == null) {
        borderTile = loadImage("xgamex2", ".gfc");
      }
      if (centerImage == null) {
        centerImage = loadImage("xgamex3", ".gfc");
      }
      if (bottomImage == null) {
        bottomImage = loadImage("xgamex4", ".gfc");
      }
      if (dialogImage == null) {
        dialogImage = loadImage("xgamex5", ".gfc");
      }
    }
    break;

    case 9:
    {
      if (digitSheet == null) {
        // The code screen images are per language, named by cursorIndex.
        digitSheet = loadImage("xgamex100" + cursorIndex, ".gfc");
      }
      if (titleImage == null) {
        titleImage = loadImage("xgamex200" + cursorIndex, ".gfc");
      }
      if (codeEntryImage == null) {
        codeEntryImage = loadImage("xgamex300" + cursorIndex, ".gfc");
      }
    }
    break;

    default:
    {
      if (buttonSheet == null) {
        buttonSheet = loadImage("xgamex7", ".gfc");
      }
      if (fontSheet == null) {
        fontSheet = loadImage("xgamex8" + getString(29), ".gfc");
      }
      if (backdropTile == null) {
        backdropTile = loadImage("xgamex12", ".gfc");
      }

      if (hudStyle == 1) {
        if (fontSheetSmall == null) {
          fontSheetSmall = loadImage("xgamex9", ".gfc");
        }
        if (blockSheetSmall == null) {
          blockSheetSmall = loadImage("xgamex13", ".gfc");
        }
        if (paddleSheetSmall == null) {
          paddleSheetSmall = loadImage("xgamex16", ".gfc");
        }
        if (hudSheetSmall == null) {
          hudSheetSmall = loadImage("xgamex19", ".gfc");
        }
      } else if (hudStyle == 2) {
        if (fontSheetMedium == null) {
          fontSheetMedium = loadImage("xgamex10", ".gfc");
        }
        if (blockSheetMedium == null) {
          blockSheetMedium = loadImage("xgamex14", ".gfc");
        }
        if (paddleSheetMedium == null) {
          paddleSheetMedium = loadImage("xgamex17", ".gfc");
        }
        if (hudSheetMedium == null) {
          hudSheetMedium = loadImage("xgamex20", ".gfc");
        }
      } else {
        if (fontSheetLarge == null) {
          fontSheetLarge = loadImage("xgamex11", ".gfc");
        }
        if (blockSheetLarge == null) {
          blockSheetLarge = loadImage("xgamex15", ".gfc");
        }
        if (paddleSheetLarge == null) {
          paddleSheetLarge = loadImage("xgamex18", ".gfc");
        }
        if (hudSheetLarge == null) {
          hudSheetLarge = loadImage("xgamex21", ".gfc");
        }
      }

      // probe for spare memory before loading the large frame sheet
      try {
        if (scratchImage == null) {
          scratchImage = Image.createImage(82, 109);
          scratchOk = true;
        }
      } catch (OutOfMemoryError e19) {
        scratchImage = null;
        scratchOk = false;
        System.gc();
      }
      if (scratchImage != null) {
        scratchImage = null;
        System.gc();
      }
      // The frame sheet loads only if the 82 by 109 probe could be allocated. Otherwise frameSheet
      // stays null.
      if (scratchOk) {
        if (frameSheet == null) {
          frameSheet = loadImage("xgamex6", ".gfc");
        }
      }
    }
    break;
    }
  }

  /**
   * Drops an image group so the collector can reclaim it. The border tile is left out of group 4
   * because the menus and the play banner keep drawing it.
   */
  private void releaseImages(int group) {
    switch (group) {
    case 1:
    {
      splashImage = null;
    }
    break;

    case 2:
    {
      introImage = null;
    }
    break;

    case 3:
    {
      languageImage = null;
    }
    break;

    case 4:
    {
      centerImage = null;
      bottomImage = null;
      dialogImage = null;
    }
    break;

    case 9:
    {
      digitSheet = null;
      titleImage = null;
      codeEntryImage = null;
    }
    break;
    }

    System.gc();
  }

  /**
   * A failed back buffer allocation is tolerated, because paint draws directly when bufferImage is
   * null. The frame image is sized from the view at the time of the first call.
   */
  private void createBuffers() {
    System.gc();
    try {
      if ((bufferImage == null) && (!doubleBuffered)) {
        bufferImage = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = bufferImage.getGraphics();
      }
    } catch (OutOfMemoryError e14) {
      bufferGraphics = null;
      bufferImage = null;
      System.gc();
    }
    try {
      if (frameImage == null) {
        frameImage = Image.createImage(viewWidth, viewHeight);
        frameGraphics = frameImage.getGraphics();
      }
    } catch (Exception exp) {
      System.out.println(exp);
    }
  }

  /**
   * Fills the Stage from a level file. After the 11-byte tag, the body is a stream of fields
   * separated by '|', each byte shifted by a rotating offset. Each field is one cell of an
   * 8-column grid whose cell size depends on hudStyle.
   */
  private void loadSprites(String f, String e) {
    InputStream in = null;
    int i = 0;
    int bi = 0;
    int bp = 0;
    String ref = "";
    String ids = "";
    int pc = 0;
    int pr = 0;
    int bw = 0;
    int bh = 0;
    if (hudStyle == 1) {
      bw = 14;
      bh = 7;
    } else if (hudStyle == 2) {
      bw = 18;
      bh = 10;
    } else {
      bw = 24;
      bh = 13;
    }
    try {
      if ((in = getClass().getResourceAsStream("/x/g/" + f + e)) != null) {
        if (e.equals(".spr")) {
          for (i = 1; i <= 11; i++) {
            if (ref == "") {
              ref = String.valueOf((char)in.read());
            } else {
              ref = ref.concat(String.valueOf((char)in.read()));
            }
          }
          if (ref.equals("XtremeGameX")) {
            while ((i = in.read()) != -1) {
              int k = i;
              // The offset starts at 128, and after each separator it becomes 127, 126, 125, 124
              // and then cycles back to 127. Characters that are neither digits nor '|' after the
              // shift are ignored.
              char c = (char)(k - (128 + bi));
              if ((c == '|') || ((c >= '0') && (c <= '9'))) {
                if (c == '|') {
                  bp++;
                  bi = -bp;
                  if (bp > 3) {
                    bp = 0;
                  }
                }
                if (c != '|') {
                  String a = String.valueOf(c);
                  if (ids == "") {
                    ids = a.toString();
                  } else {
                    ids = ids.concat(a);
                  }
                }
                if (c == '|') {
                  // IDs 1 to 17 place block type id - 1, and other values leave the cell empty
                  // while still advancing it. In profile 2 the tenth field lands at column 1, row
                  // 1: x 18, y 10 + hudHeight.
                  if ((Integer.parseInt(ids) >= 1) && (Integer.parseInt(
                      ids) <= 17)) {
                    Stage.addBlock(Integer.parseInt(ids) - 1,
                                   pc * bw, pr * bh + hudHeight);
                  }
                  pc++;
                  if (pc >= 8) {
                    pc = 0;
                    pr++;
                  }
                  ids = "";
                }
              }
            }
          } else {
            System.out.println("CORRUPTO " + f + e);
          }
        }
        in.close();
      } else {
        System.out.println("ERROR " + f + e);
      }
    } catch (Exception exp) {
      System.out.println(exp + " " + f + e);
    }
  }

  /**
   * Reads a '|'-separated table in two passes over the same resource. The first counts separators
   * to size the array, and the second parses the fields into it. xgx1 gives integers, while xgx2
   * and xgx3 give strings.
   */
  private void loadData(String f, String e) {
    InputStream in = null;
    int i = 0;
    int bi = 0;
    int bp = 0;
    String ref = "";
    int cc = 0;
    int m = 0;
    String ids = "";
    try {
      if ((in = getClass().getResourceAsStream("/x/g/" + f + e)) != null) {
        if (e.equals(".dat")) {
          for (i = 1; i <= 11; i++) {
            if (ref == "") {
              ref = String.valueOf((char)in.read());
            } else {
              ref = ref.concat(String.valueOf((char)in.read()));
            }
          }
          if (ref.equals("XtremeGameX")) {
            while ((i = in.read()) != -1) {
              int k = i;
              char c = (char)(k - (128 + bi));
              if (c == '|') {
                if (c == '|') {
                  bp++;
                  bi = -bp;
                  if (bp > 3) {
                    bp = 0;
                  }
                }
                if (c == '|') {
                  cc++;
                }
              }
            }
            if (f.equals("xgx1")) {
              splashData = new int[cc];
            } else if (f.equals("xgx2")) {
              texts = new String[cc];
              // Both banks set bankMax to their count minus one, and it indexes texts and codes
              // together.
              bankMax = cc - 1;
            } else if (f.equals("xgx3")) {
              codes = new String[cc];
              bankMax = cc - 1;
            }
          } else {
            System.out.println("CORRUPTO " + f + e);
          }
        }
        // The rotating offset and the tag are reset so the second pass decodes from the same
        // starting state.
        bp = 0;
        bi = 0;
        ref = "";
        in.close();
      } else {
        System.out.println("ERROR " + f + e);
      }
    } catch (Exception exp) {
      System.out.println(exp + " " + f + e);
    }
    try {
      if ((in = getClass().getResourceAsStream("/x/g/" + f + e)) != null) {
        if (e.equals(".dat")) {
          for (i = 1; i <= 11; i++) {
            if (ref == "") {
              ref = String.valueOf((char)in.read());
            } else {
              ref = ref.concat(String.valueOf((char)in.read()));
            }
          }
          if (ref.equals("XtremeGameX")) {
            while ((i = in.read()) != -1) {
              int k = i;
              char c = (char)(k - (128 + bi));
              if ((c == '|') || ((c >= '0') && (c <= '9'))) {
                if (c == '|') {
                  bp++;
                  bi = -bp;
                  if (bp > 3) {
                    bp = 0;
                  }
                }
                if (c != '|') {
                  String a = String.valueOf(c);
                  if (ids == "") {
                    ids = a.toString();
                  } else {
                    ids = ids.concat(a);
                  }
                }
                if (c == '|') {
                  if (f.equals("xgx1")) {
                    splashData[m] = Integer.parseInt(ids);
                  } else if (f.equals("xgx2")) {
                    texts[m] = ids.toString();
                  } else if (f.equals("xgx3")) {
                    codes[m] = ids.toString();
                  }
                  m++;
                  ids = "";
                }
              }
            }
          } else {
            System.out.println("CORRUPTO " + f + e);
          }
        }
        in.close();
      } else {
        System.out.println("ERROR " + f + e);
      }
    } catch (Exception exp) {
      System.out.println(exp + " " + f + e);
    }
  }

  private void releaseData(String f) {
    if (f.equals("xgx1")) {
      splashData = null;
    } else if (f.equals("xgx2")) {
      texts = null;
    } else if (f.equals("xgx3")) {
      codes = null;
    }
    System.gc();
  }

  /**
   * String file format: a short count followed by that many strings in DataInputStream's modified
   * UTF-8.
   */
  private void loadStrings(String f, String e) {
    InputStream in = null;
    DataInputStream din = null;
    try {
      in = getClass().getResourceAsStream("/x/g/" + f + e);
      din = new DataInputStream(in);
      if (in != null) {
        if (e.equals(".utf")) {
          strings = new String[din.readShort()];
          for (int i = 0; i < strings.length; i++) {
            strings[i] = din.readUTF();
          }
        }
        in.close();
      } else {
        System.out.println("ERROR " + f + e);
      }
    } catch (Exception exp) {
      System.out.println(exp + " " + f + e);
    }
  }

  private static String getString(int index) {
    return strings[index];
  }

  /**
   * Reads slot setting from its own record store, record 1, as one int. An empty store gets the
   * slot's default, which is written as its first record.
   */
  private static void loadSetting(String name, int setting) {
    RecordStore settingStore = null;
    try {
      settingStore = RecordStore.openRecordStore(name, true);
      if (settingStore.getNumRecords() == 0) {
        if (setting == 0) {
          settings[0] = 0;
        } else if (setting == 1) {
          settings[1] = 1;
        } else if (setting == 2) {
          settings[2] = 0;
        } else if (setting == 3) {
          settings[3] = 0;
        } else if (setting == 4) {
          settings[4] = 44;
        } else if (setting == 5) {
          settings[5] = 0;
        } else if (setting == 6) {
          settings[6] = 1;
        }
        try {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          DataOutputStream data = new DataOutputStream(out);
          data.writeInt(settings[setting]);
          data.flush();
          byte[] info = out.toByteArray();
          settingStore.addRecord(info, 0, info.length);
          out.close();
          data.close();
        } catch (Exception exp) {
          System.out.println(exp);
        }
      } else {
        byte[] info = null;
        if ((info = settingStore.getRecord(1)) != null) {
          try {
            ByteArrayInputStream in = new ByteArrayInputStream(info);
            DataInputStream data = new DataInputStream(in);
            settings[setting] = data.readInt();
            in.reset();
            in.close();
            data.close();
          } catch (Exception exp) {
            System.out.println(exp);
          }
        }
      }
      settingStore.closeRecordStore();
    } catch (Exception exp) {
      System.out.println(exp);
    }
  }

  /**
   * Writes slot setting as one int into record 1 of its own store.
   */
  private static void saveSetting(String name, int setting) {
    RecordStore settingStore = null;
    try {
      settingStore = RecordStore.openRecordStore(name, true);
      if (settingStore.getNumRecords() == 0) {
        if (setting == 0) {
          settings[0] = 0;
        } else if (setting == 1) {
          settings[1] = 1;
        } else if (setting == 2) {
          settings[2] = 0;
        } else if (setting == 3) {
          settings[3] = 0;
        } else if (setting == 4) {
          settings[4] = 44;
        } else if (setting == 5) {
          settings[5] = 0;
        } else if (setting == 6) {
          settings[6] = 1;
        }
        try {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          DataOutputStream data = new DataOutputStream(out);
          data.writeInt(settings[setting]);
          data.flush();
          byte[] info = out.toByteArray();
          settingStore.addRecord(info, 0, info.length);
          out.close();
          data.close();
        } catch (Exception exp) {
          System.out.println(exp);
        }
      } else {
        // Once the store has a record, the current value overwrites record 1.
        byte[] info = null;
        try {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          DataOutputStream data = new DataOutputStream(out);
          data.writeInt(settings[setting]);
          data.flush();
          info = out.toByteArray();
          settingStore.setRecord(1, info, 0, info.length);
          out.close();
          data.close();
        } catch (Exception exp) {
          System.out.println(exp);
        }
      }
      settingStore.closeRecordStore();
    } catch (Exception exp) {
      System.out.println(exp);
    }
  }
}
