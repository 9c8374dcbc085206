/*
 * Runs a small platform-jumping game as a full-screen MIDP canvas with its own thread. run() ticks
 * about every 55 ms: pollKeys() folds key events into a mask, updateState() dispatches on the
 * static state number to one update method, and paint() then draws that same state. States change
 * through setState(); menu boxes open with openMenu(), animate in drawMenuPanel() and close with
 * startTransition(), which ends in state 15 and then in transitionArg. Resources stream from
 * /res<n>.dat one entry per frame, and packed images are rebuilt into PNG bytes with CRC-32 and
 * Adler-32 checksums. Almost all state is static and shared by the update code and the paint
 * callback, with frameReady gating both.
 */
package unnamed;

import com.mellato.ColoJumpMain;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Game state lives in static fields so that update code, paint and the drawing helpers can all
 * reach it without passing references. The instance fields only track the canvas size and the
 * layout mode.
 */
public class ResizableGameCanvas extends Canvas implements Runnable {

  public static boolean sizeReady = false; // Set once the canvas size is known
  public static int screenWidth = 240; // Current screen width; synced from getWidth() during init
  public static int screenHeight = 320; // Current screen height; synced from getHeight() during init
  public static int playHeight; // Height of the play area: screenHeight minus the 48-pixel HUD
  public static int centerX = 120; // Horizontal center of the screen: screenWidth / 2
  private static int pendingKeys; // Key masks pressed since the last pollKeys() call
  private static int releasedKeys; // Key masks released since the last pollKeys() call
  private static int heldKeys; // Current key masks read by the update methods
  /**
   * Pixel shift that keeps the visible tile columns centred when the screen is narrower than the
   * map; initGame computes it and drawMap starts each row at its negative.
   */
  private static int columnOffset;
  /**
   * One counter shared by several states: the splash hold during loading, the intro animation, the
   * HUD animation in gameplay and the cursor blink in name entry. Every state that uses it resets
   * it on entry.
   */
  private static int frameCounter;
  private static int visibleRows; // Number of rows visible on screen at once
  public static boolean running; // Main loop condition; set false to quit
  public static boolean paused = false;
  public static int currentLevel; // Current level number (1-based)
  public static int energy = 44; // Player energy for the current level; drops on each head bump
  public static int lives = 3;
  public static int score;
  public static StringBuffer scoreText = new StringBuffer("00000"); // 5-digit zero-padded score display string
  public static int activeEnemies; // Number of enemies set up for the current level
  public static int maxLevel = 1; // Highest level reached so far
  public static int selectedLevel = 1; // Start level chosen in the settings menu
  public static boolean hasSavedGame; // True when the progress record store already existed
  public static Graphics gfx;
  /**
   * Twenty stacked rows that layoutRows places 36 pixels apart, from near the bottom of the play
   * area upward; rowIndex names the one the player stands on.
   */
  public static Row[] rows = new Row[20];
  /**
   * All 15 enemies are allocated once in initGame; setupLevel initialises only the first
   * activeEnemies of them for each level.
   */
  public static Enemy[] enemies = new Enemy[15];
  /**
   * Bonus levels use all 30 platforms; normal levels use only as many as levelPlatforms lists, and
   * platformCount records that number.
   */
  public static Platform[] platforms = new Platform[30];
  public static StringBuffer[] texts = new StringBuffer[86]; // In-game text table loaded from resources
  public static Random rng = new Random(); // RNG used by randomInt()
  public static int state; // Current top-level game state
  private static int subState; // Menu sub-state: 0 = menu, 1-3 = waiting for a key to rebind
  private static int menuTop; // Y position of the main menu panel
  private static int lastKey; // Last key code received by keyPressed(); 0 = none
  private static int menuRow; // Highlighted row of the current menu
  private static int menuPage; // Index into menuItems of the menu being shown
  public static ColoJumpMain midlet;
  private static boolean qualified; // Score qualifies for the high score table
  private static RecordStore recordStore;
  private static int edgeShift; // Scroll offset for the animated menu border strips
  private static Image[] edgeImages = new Image[4]; // Pre-rendered menu border strips (left, right, bottom, top)
  private static int phase = 0; // Resource file currently being loaded
  private static int progress; // Number of resource entries loaded so far
  private static boolean gameInProgress; // True while a game is in progress; the menu then offers to continue
  public static int[] hudX = { 49, 183, 98, 100 }; // HUD X positions: lives, score, sprite 27, energy bar
  private static int bonusTimer; // Time bonus left for the current level
  private static int savedScore; // Score stored in the progress record
  private static boolean redrawAll; // Clear the whole screen on the next paint
  private static boolean loaded; // True when the current resource file has been fully read
  private static int prevScore; // Score at the start of the frame; used to decide whether to repaint the score
  private static int prevLives; // Lives at the start of the frame; used to decide whether to repaint the lives
  private static int prevEnergy; // Energy at the start of the frame; a change shows the hurt sprite
  private static int platformCount; // Number of platforms in use on the current level
  public static boolean frameReady; // Gate for paint(): frame only renders when true
  private static boolean hidden; // Set between hideNotify and showNotify; keeps frameReady clear after an update
  public static boolean noBonus; // When set, falling through a hole costs no point
  public static boolean bonusLevel; // True on bonus rounds (every fourth level)
  public static int bonusFrames; // Frames left in a bonus round
  public static boolean wobbling; // A bouncing message is shown
  public static int wobbleTimer; // Frames left for the bouncing message
  public static int messageId; // Text table index of the bouncing message
  public static int wobbleIndex; // Current index into wobbleTable
  private static int[] wobbleTable = { 0, 8, 16, 22, 26, 28, 26, 22, 16, 8 }; // Y offsets for the bouncing message
  public static int mapScroll; // Scroll position of the background map in pixels
  public static int mapRowsTall; // Tile rows in the map sprite: height / 30
  public static int mapTileW; // Tile columns in the map sprite: width / 30
  public static int mapFirstRow;
  public static int mapRowOffset;
  public static int mapDrawY;
  public static int mapLastRow;
  /**
   * Tile columns drawn per map row: screenWidth / 30, capped at mapCols, plus one extra when
   * fewer than mapCols fit so the partly visible edge column is covered.
   */
  private static int visibleCols;
  /**
   * Tile rows drawn per frame: enough to fill the play area, plus two for the partial rows at the
   * top and bottom while scrolling.
   */
  private static int visibleTileRows;
  private static int firstCol;
  public static byte[][] mapData; // 2D tile map indices: [row][column]
  public static int mapCols = 8; // Number of tile columns in each map row
  private static int[] crcTable = new int[256]; // CRC-32 lookup table
  public static int loadTotal; // Number of steps shown by the loading progress bar
  private static boolean needsBackdrop; // Draw the backdrop of the current screen on the next paint
  private static int prevMenuPage;
  private static int transitionDir; // Wipe direction: positive covers the screen, negative uncovers it
  private static int transitionSize = 20; // Number of wipe bands and the width of each band
  private static int[][] wipeCells; // Wipe bands: [band][start, progress]
  private static int wipeEdge; // Current pixel edge of the wipe front
  public static int transitionArg; // State entered when the running transition ends
  private static boolean transitioning; // Wipe animation in progress
  private static int[][] resIndex; // Resource index entries; each entry: {type, size}
  private static int resId; // Number of the resource file being read
  public static int resCount; // Number of entries in the current resource file
  public static int resPos; // Index of the next entry to read
  public static int binCount = 0; // Number of stored PNG chunks read so far
  private static DataInputStream resStream; // Stream of the current resource file
  public static Sprite[] sprites = new Sprite[35];
  private static int soundSetting; // 0 = music off, 1 = music on
  private static int nameCursor; // Character currently chosen in the name entry (offset from ' ')
  private static int nameLength; // Position of the character being entered
  private static int keyUpMapped = 1; // Key used to jump
  private static int keyLeftMapped = 2; // Key used to walk left
  private static int keyRightMapped = 5; // Key used to walk right
  /**
   * Physical codes for the direction keys, OK and the soft keys, fixed in initGame. keyToMask,
   * keyToChar and the menu handlers compare incoming key codes against these, while the three
   * Mapped fields hold the user's movement bindings.
   */
  private static int keyUpCode;
  private static int keyDownCode;
  private static int keyLeftCode;
  private static int keyRightCode;
  private static int keyOkCode;
  private static int keySoftLeftCode = -6;
  private static int keySoftRightCode = -7;
  private static int keyAltLeftCode = keySoftLeftCode;
  private static int keyAltRightCode = keySoftRightCode;
  private static int[] columnXTable; // Per-column X position of the map tiles
  /**
   * Derived from the map height in pixels when the menu resources are prepared.
   */
  private static int mapScrollMax;
  private static int lastDirection; // Last movement: 0 = left, 1 = right, 2 = standing
  private static int walkFrame; // Animation timer of the player
  private static int[] idleFrames = { 2, 4, 3, 4, 2, 0, 1, 0 }; // Standing animation frames
  private static int[] jumpUpFrames = { 0, 1, 1, 2, 2, 3, 3, 3 }; // Frames while jumping up
  private static int[] fallFrames = { 3, 2, 2, 1, 1, 1, 0, 0 }; // Frames while falling
  private static int[] jumpRise = { 0, 15, 27, 36, 42, 45, 42, 36 }; // Camera offsets along the jump arc
  private static int[] jumpMapRise = { 0, 11, 19, 25, 29, 31, 29, 25 }; // Background offsets along the jump arc
  private static int jumpStep; // Current jump arc step
  private static int jumpBaseY; // Camera position at the jump origin
  private static int jumpBaseScroll; // Background scroll at the jump origin
  public static int playerX;
  public static int playerY;
  public static int jumpMode; // 0 = on a row, 1 = jumping up, 2 = falling
  public static int cameraY; // Vertical camera offset
  public static int rowIndex; // Row the player is on
  public static int frameIndex; // Current player animation frame
  public static int[] landingEffect = new int[4]; // Landing effect: x, y, frames left, active
  public static int[] bumpEffect = new int[4]; // Bump effect: x, y, frames left, active

  public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 }; // PNG file signature
  public static final byte[] pngEnd = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 }; // IEND chunk appended at the end of the PNG
  public static final byte[] pngIhdr = { 73, 72, 68, 82 }; // "IHDR"
  public static final byte[] pngPlte = { 80, 76, 84, 69 }; // "PLTE" - unused
  public static final byte[] pngIdat = { 73, 68, 65, 84 }; // "IDAT"
  public static final byte[] pngTrns = { 116, 82, 78, 83 }; // "tRNS" - unused
  public static final byte[] pngIhdrTail = { 8, 3, 0, 0, 0 }; // IHDR tail: 8-bit depth, indexed colour, compression, filter, interlace

  // Text table indices of each menu's lines
  public static int[][] menuItems = { { 0, 1, 2, 77, 68, 3 }, { 26, 0, 1, 3 }, { 4, 5 }, { 9, 10, 11, 8 },
      { 16, 29, 30 }, { 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41 }, { 63, 58, 6, 43, 6, 42, 14 },
      { 44, 29, 45, 46 }, { 15, 29, 14 }, { 47, 48, 52, 8 }, { 47, 52, 8 }, { 44, 29, 64 },
      { 65, 29, 66, 29, 67 }, { 68, 29, 69, 29, 70, 71, 29, 72, 29, 73, 29, 74, 75 },
      { 77, 29, 78, 79, 80, 81, 82, 29, 47, 29, 83, 84 } };
  public static int[] highScores = { 1000, 900, 800, 700, 600, 500, 400, 300, 200, 100 }; // Persisted high scores for 10 slots
  // Enemy setup per level: for each enemy row group, the enemy types
  public static int[][][] levelLayouts = { { { 11 }, { 8, 10, 11, 12, 11 }, new int[0] }, // Level 1
      { { 12 }, { 8, 10, 11, 12, 11 }, { 9 } }, // Level 2
      { { 11, 12 }, { 8, 10, 12, 10, 12 }, { 9 } }, // Level 3
      new int[0][], // Level 4 (bonus)
      { { 9, 10 }, { 10, 10, 11, 9, 11 }, { 12 } }, // Level 5
      { { 10, 8 }, { 8, 9, 10, 11, 8, 9 }, { 12 } }, // Level 6
      { { 9, 8 }, { 8, 10, 11, 10, 8, 9 }, { 12 } }, // Level 7
      new int[0][], // Level 8 (bonus)
      { { 12, 10, 8 }, { 8, 9, 10, 12, 10, 12 }, { 11 } }, // Level 9
      { { 10, 12, 8 }, { 8, 9, 9, 9, 10, 10 }, { 11, 11 } }, // Level 10
      { { 8, 9, 10 }, { 8, 9, 9, 10, 12, 12 }, { 11, 11 } }, // Level 11
      new int[0][], // Level 12 (bonus)
      { { 9, 10, 11 }, { 9, 10, 11, 12, 11 }, { 8, 8 } }, // Level 13
      { { 9, 12, 10 }, { 9, 11, 12, 11, 12, 9 }, { 8, 8 } }, // Level 14
      { { 9, 10, 11, 12 }, { 10, 10, 11, 12, 11, 12 }, { 8, 8 } }, // Level 15
      new int[0][], // Level 16 (bonus)
      { { 8, 9, 11, 10 }, { 8, 11, 12, 12, 9, 9 }, { 12, 12, 12 } }, // Level 17
      { { 8, 9, 11, 10, 9 }, { 8, 9, 11, 12, 9, 10 }, { 12, 12, 12 } }, // Level 18
      { { 8, 9, 11, 10, 9, 12 }, { 8, 9, 11, 10, 9, 10 }, { 12, 12, 12 } }, // Level 19
      new int[0][] }; // Level 20 (bonus)

  // Platform types per level; empty for bonus levels
  public static int[][] levelPlatforms = { { 14, 16, 16, 16, 19, 20 },
      { 14, 17, 16, 16, 19, 20 },
      { 14, 17, 16, 16, 19, 20 },
      new int[0],
      { 15, 14, 17, 16, 16, 16, 19, 20 },
      { 15, 14, 17, 16, 16, 16, 19, 20 },
      { 13, 15, 14, 17, 16, 16, 16, 19, 20 },
      new int[0],
      { 15, 14, 17, 16, 16, 16, 19, 20 },
      { 15, 14, 17, 17, 16, 16, 16, 19, 20 },
      { 13, 15, 14, 17, 17, 16, 16, 16, 19, 20 },
      new int[0],
      { 15, 14, 17, 17, 16, 16, 16, 19, 20 },
      { 15, 14, 17, 17, 16, 16, 16, 16, 19, 20 },
      { 13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20 },
      new int[0],
      { 13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20 },
      { 13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20 },
      { 13, 15, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20 },
      new int[0] };
  /**
   * Slot 0 goes into every rebuilt PNG. Slot 1 goes in unless the image flag 8 is set. Slots fill
   * in the order type-2 entries without the map flag are read.
   */
  public static byte[][] binChunks = { null, null, null, null }; // Stored PNG chunks inserted into rebuilt images
  public static MusicPlayer musicPlayer;
  private static int exitRequest = 0; // Nonzero: show the result screen with this code on exit
  public int width = 240;
  public int height = 320;
  public int layoutMode = -1; // 0 = normal, 1 = portrait notice, 2 = landscape notice
  public static Image portraitImage;
  public static Image landscapeImage;
  private static int menuAnimState; // 0 = idle, 1 = resizing horizontally, 2 = resizing vertically
  /**
   * Box geometry set by openMenu. Item text starts at menuOriginX and menuItemBaseY and steps down
   * by menuItemSpacing. The menuAnim fields hold the box size and top while it grows or shrinks,
   * and menuAnimDir gives the speed and sign.
   */
  private static int menuOriginX;
  private static int menuItemBaseY;
  private static int menuY;
  private static int menuItemSpacing;
  private static int menuWidth;
  private static int menuHeight;
  private static int menuLongest;
  private static int menuId;
  private static int menuStyle;
  private static int menuAnimH;
  private static int menuAnimY;
  private static int menuAnimDir;
  private static int menuSelection; // Row highlighted while the menu closes
  private static int menuAnimW;

  // Key masks returned by keyToMask()
  private static final int MASK_UP = 1;
  private static final int MASK_DOWN = 2;
  private static final int MASK_LEFT = 4;
  private static final int MASK_RIGHT = 8;
  private static final int MASK_OK = 65536;
  private static final int MASK_SOFT_LEFT = 131072;
  private static final int MASK_SOFT_RIGHT = 262144;
  private static final int MASK_POUND = 32768;
  private static final int MASK_STAR = 16384;
  /**
   * The digit keys 1 to 9 have no named constant; keyToMask maps them to the single bits 32
   * through 8192.
   */
  private static final int MASK_NUM0 = 16;

  /**
   * Full-screen mode is set here, so the later getWidth() and getHeight() calls in initGame report
   * the whole display.
   */
  public ResizableGameCanvas() {
    this.setFullScreenMode(true);
  }

  /**
   * Must run before the game thread starts. It syncs the screen size, fixes the key codes, builds
   * the CRC table the PNG rebuilding needs, allocates enemies and platforms, derives the
   * tile-column layout, restores saved progress and then starts the splash loading in state 7 with
   * phase 0.
   */
  public void initGame() {
    screenHeight = this.getHeight();
    screenWidth = this.getWidth();
    layoutRows();
    keyUpCode = -1;
    keyDownCode = -2;
    keyLeftCode = -3;
    keyRightCode = -4;
    keyOkCode = -5;
    keySoftLeftCode = -6;
    keySoftRightCode = -7;
    keyAltLeftCode = -6;
    keyAltRightCode = -7;
    // Bindings default to the direction keys here; loadProgress, called further down, replaces
    // them when a saved progress store already exists.
    keyUpMapped = keyUpCode;
    keyLeftMapped = keyLeftCode;
    keyRightMapped = keyRightCode;

    // CRC-32 lookup table
    for (int i = 0; i < crcTable.length; i++) {
      int crc = i;
      for (int j = 0; j < 8; j++) {
        if ((crc & 1) != 0) {
          crc = 0xedb88320 ^ crc >>> 1;
        } else {
          crc >>>= 1;
        }
      }
      crcTable[i] = crc;
    }
    for (int i = 0; i < 15; i++) {
      enemies[i] = new Enemy();
    }
    for (int i = 0; i < 30; i++) {
      platforms[i] = new Platform();
    }
    // Example on a 176-pixel screen: 176 / 30 = 5 columns, firstCol = (8 - 5) / 2 = 1,
    // columnOffset = |(240 - 150) / 2 - 30| = 15, and visibleCols becomes 6. On a 240-pixel screen
    // all 8 columns fit and both offsets stay 0.
    visibleCols = screenWidth / 30;
    if (visibleCols > mapCols) {
      visibleCols = mapCols;
    }
    if (screenWidth % 30 != 0) {
    }

    firstCol = (mapCols - visibleCols) / 2;
    if (visibleCols < mapCols) {
      columnOffset = Math.abs((mapCols * 30 - visibleCols * 30) / 2 - firstCol * 30);
      visibleCols++;
    }
    // Column x positions are 30 pixels apart, starting columnOffset pixels left of the screen
    // edge.
    columnXTable = new int[visibleCols];
    for (int i = 0; i < columnXTable.length; i++) {
      columnXTable[i] = 30 * i - columnOffset;
    }
    // Example: a 320-pixel screen gives playHeight 272, so 272 / 30 = 9 rows plus 2, or 11.
    visibleTileRows = playHeight / 30 + 2;
    // Number of steps in the startup progress bar drawn in state 7; progress counts the entries
    // loaded against it.
    loadTotal = 38;
    loadTotal += 2;

    loadProgress();
    setState(7);
    redrawAll = true;
    texts[76] = new StringBuffer("MORE GAMES");
  }
  /**
   * Derives the play area and row positions from the screen size. sizeChanged calls it again
   * whenever the size really changes. Example with a 320-pixel screen: playHeight 272, visibleRows
   * = 256 / 36 + 1 = 8, row 0 at y 232 and row 19 at 232 - 19 * 36 = -452. Existing Row objects
   * are reused and only their y is reset.
   */
  public static void layoutRows() {
    playHeight = screenHeight - 48;
    centerX = screenWidth / 2;
    visibleRows = (playHeight - 16) / 36 + 1;
    int y = playHeight - 40;
    for (int i = 0; i < 20; i++) {
      if (rows[i] == null) {
        rows[i] = new Row();
      }
      rows[i].y = y;
      y -= 36;
    }
    // Row 0 is the floor: checkLanding returns early on solid rows, so the player can never fall
    // through it.
    rows[0].solid = true;
  }

  // Enters a new top-level state and runs its setup.
  public static void setState(int newState) {
    switch (newState) {
      case 0: // main menu
        setSubState(0);
        break;
      case 1: // level intro screen
        showLevelIntro();
        break;
      case 2: // gameplay
        setupLevel();
        break;
      case 3: // game over screen
        showGameOver();
        break;
      case 4: // name entry
        showNameEntry();
        break;
      // state is assigned before showMessage because showMessage picks menu 13, 14 or 5 from it.
      // Music restarts only when the screen is not reached from the menu, where it is already
      // playing.
      case 5:
      case 12:
      case 17: // information screens
        if (state != 0) {
          musicPlayer.play(0, -1);
        }
        state = newState;
        showMessage();
        break;
      case 6: // level resources loading
        lastKey = 0;
        progress = 0;
        musicPlayer.stop(false);
        redrawAll = true;
        loadResource(phase);
        break;
      // Reload path: the title sprite is dropped and phase is set to the current level's file.
      // Levels 1 to 4 give file 2, 5 to 8 give file 3, and so on; level 9 gives 8 / 4 + 2 = 4. The
      // state then continues as the startup loader.
      case 10:
        sprites[0] = null;
        phase = (currentLevel - 1) / 4 + 2;
        newState = 7;
        System.gc();
        // fall through
      case 7: // startup loading
        progress = 0;
        loadResource(phase);
        break;
      case 8: // level clear screen
        showLevelClear();
        break;
      case 11: // sound prompt
        showSoundPrompt();
        break;
      // Resuming skips setupLevel, so the player, camera, enemies and timers keep their paused
      // values; only the music, the paused flag and a full HUD redraw are restored.
      case 14: // resume the paused game
        musicPlayer.play(1, -1);
        paused = false;
        needsBackdrop = true;
        newState = 2;
        break;
      default:
        break;
    }
    state = newState;
    heldKeys = 0;
  }
  /**
   * subState 0 opens the main menu, using page 1 (with continue) when a game is in progress.
   * subState 10 is a one-time preparation run after startup loading: it builds the border strips,
   * reads the high scores, measures the map, fills the texts that show settings and key bindings,
   * and places the menu.
   */
  private static void setSubState(int subState) {
    ResizableGameCanvas.subState = subState;
    switch (subState) {
      case 0: // show menu
        if (state == 2) {
          musicPlayer.stop(false);
        }
        menuPage = 0;
        if (gameInProgress) {
          menuPage = 1;
        }
        openMenu(menuTop - 4, menuPage, 1, 5);
        menuRow = 0;
        lastKey = 0;
        edgeShift = 0;
        needsBackdrop = true;
        updateSoundChoice();
        if (state != 2 && !paused) {
          musicPlayer.play(0, -1);
        }
        break;
      case 10: {
        // prepare the menu border strips and the menu texts
        edgeImages[0] = Image.createImage(7, screenWidth);
        edgeImages[1] = Image.createImage(7, screenWidth);
        edgeImages[2] = Image.createImage(screenHeight, 7);
        edgeImages[3] = Image.createImage(screenHeight, 7);
        Graphics gLeft = edgeImages[0].getGraphics();
        Graphics gRight = edgeImages[1].getGraphics();
        Graphics gBottom = edgeImages[2].getGraphics();
        Graphics gTop = edgeImages[3].getGraphics();
        for (int col = 0; col < screenHeight / 10 + 1; col++) {
          sprites[18].drawFrameOn(gLeft, 0, col * 10, 4);
          sprites[18].drawFrameOn(gRight, 0, col * 10, 5);
          sprites[18].drawFrameOn(gBottom, col * 10, 0, 6);
          sprites[18].drawFrameOn(gTop, col * 10, 0, 7);
        }
        loadHighScores();
        computeMapBounds();
        mapScrollMax = (mapData.length * 30 - screenHeight) / 32;
        updateSoundChoice();
        updateLevelText();
        // Puts the menu in the middle of the space below the title sprite, allowing 80 pixels for
        // it. With a 100-pixel title on a 320 screen: 100 + (320 - 180) / 2 = 170.
        menuTop = sprites[0].height + (screenHeight - (sprites[0].height + 80)) / 2;
        // The last character of each binding line shows its key through keyToChar; updateMenu
        // blanks it while waiting for a new key.
        texts[9].setCharAt(texts[9].length() - 1, (char) keyToChar(keyUpMapped));
        texts[10].setCharAt(texts[10].length() - 1, (char) keyToChar(keyLeftMapped));
        texts[11].setCharAt(texts[11].length() - 1, (char) keyToChar(keyRightMapped));
        Row.reset();
        System.gc();
      }
        break;
      default:
        break;
    }
  }
  /**
   * Prepares the level intro panel. texts[42] receives the level heading with the number,
   * texts[43] the lives count, and the second line of menu 6 becomes the text of the current
   * world: 58 for levels 1 to 4, 59 for 5 to 8, and so on.
   */
  private static void showLevelIntro() {
    gameInProgress = true;
    frameCounter = 2;
    lastKey = 0;
    qualified = false;
    Enemy.cooldown = 0;
    writeScore(scoreText, score, 0);
    musicPlayer.stop(false);
    redrawAll = true;
    texts[42] = new StringBuffer();
    texts[42].append((Object) texts[13]).append(currentLevel);
    texts[43] = new StringBuffer();
    texts[43].append("   X  ").append(lives);
    menuItems[6][1] = 58 + (currentLevel - 1) / 4;
    openMenu(screenHeight / 2 - 51, 6, 2, 5);
    System.gc();
  }
  /**
   * Builds the level for currentLevel, which counts from 1. Every fourth level is a bonus round
   * without enemies or a time bonus, but with 30 platforms and a 500-frame limit. Normal levels
   * create enemies from levelLayouts group by group and platforms from levelPlatforms, then start
   * the time bonus at 5000.
   */
  private static void setupLevel() {
    frameCounter = 0;
    lastKey = 0;
    noBonus = false;
    bonusLevel = false;
    if (currentLevel % 4 == 0) {
      bonusLevel = true;
    }
    computeMapBounds();
    playerX = centerX - sprites[5].width / 2;
    // The player is 28 pixels tall and row 0 sits at playHeight - 40, so playerY + 28 equals the
    // row's screen y. checkLanding tests that exact equality before dropping through a hole.
    playerY = playHeight - 28 - 40;
    cameraY = 0;
    rowIndex = 0;
    jumpMode = 0;

    if (!bonusLevel) {
      activeEnemies = 0;
      Enemy.reset();
      for (int rowIdx = 0; rowIdx < levelLayouts[currentLevel - 1].length; rowIdx++) {
        for (int enemyIdx = 0; enemyIdx < levelLayouts[currentLevel - 1][rowIdx].length; enemyIdx++) {
          enemies[activeEnemies].init(rowIdx, levelLayouts[currentLevel - 1][rowIdx][enemyIdx]);
          activeEnemies++;
        }
      }
      Enemy.reset();
      for (int layoutIdx = 0; layoutIdx < levelPlatforms[currentLevel - 1].length; layoutIdx++) {
        platforms[layoutIdx].init(levelPlatforms[currentLevel - 1][layoutIdx]);
      }
      messageId = 54;
      bonusTimer = 5000;
    } else {
      // Bonus platforms come in pairs, one left and one right of the centre, each pair a row of 36
      // pixels higher than the last. Platforms 0 and 1 share step 2, so their y is playHeight -
      // height - 72 - 4.
      for (int idx = 0; idx < 30; idx++) {
        platforms[idx].spriteIndex = 17;
        platforms[idx].active = true;
        platforms[idx].offset = 0;
        platforms[idx].frame = 0;
        platforms[idx].y = playHeight - sprites[17].height - (idx / 2 + 2) * 36 - 4;
        platforms[idx].x = screenWidth / 2 + (idx % 2 == 0 ? -80 : 80 - sprites[17].width);
      }
      bonusFrames = 500;
      messageId = 28;
    }
    // Landing flags from the previous level are cleared; updateJump sets them again as rows are
    // reached.
    for (int idx = 0; idx < 20; idx++) {
      rows[idx].landing = false;
    }
    wobbling = true;
    wobbleTimer = 50;
    platformCount = bonusLevel ? 30 : levelPlatforms[currentLevel - 1].length;
    musicPlayer.play(1, -1);
    paused = false;
    needsBackdrop = true;
    landingEffect[3] = 0;
    bumpEffect[3] = 0;
    heldKeys = 0;
    System.gc();
  }
  /**
   * Restores full energy and picks the clear panel: menu 12 after level 20, menu 11 after a bonus
   * round and menu 7 otherwise.
   */
  private static void showLevelClear() {
    energy = 44;
    gameInProgress = false;
    lastKey = 0;
    redrawAll = true;
    musicPlayer.stop(false);
    if (currentLevel + 1 != 21) {
      openMenu(screenHeight / 2 - 30, bonusLevel ? 11 : 7, 2, 5);
    } else {
      openMenu(screenHeight / 2 - 30, 12, 2, 5);
    }
  }
  /**
   * The table is kept in descending order, so scanning up from the lowest slot finds any slot the
   * score reaches. qualified then sends updateGameOver to name entry; only showLevelIntro clears
   * it again.
   */
  private static void showGameOver() {
    gameInProgress = false;
    redrawAll = true;
    musicPlayer.stop(false);
    lastKey = 0;
    for (int i = highScores.length - 1; i >= 0; --i) {
      if (score >= highScores[i]) {
        qualified = true;
        break;
      }
    }
    openMenu(screenHeight / 2 - 17, 8, 2, 5);
  }
  /**
   * Centres the info panel vertically. Its height is items * 13 + 24, so the 11-line menu 5 on a
   * 320 screen is 167 tall and sits at (320 - 167 - 2) / 2 = 75.
   */
  private static void showMessage() {
    needsBackdrop = true;
    openMenu((screenHeight - (menuItems[(state == 12) ? 13 : ((state == 17) ? 14 : 5)].length * 13 + 26 - 2) - 2) / 2,
        (state == 12) ? 13 : ((state == 17) ? 14 : 5), 1, 5);
    lastKey = 0;
  }
  /**
   * The cursor starts at offset 33, which is character 65, 'A'. The name buffer texts[30] is
   * blanked, and its length sets how many characters can be entered.
   */
  private static void showNameEntry() {
    redrawAll = true;
    musicPlayer.play(0, -1);
    nameCursor = 33;
    nameLength = 0;
    frameCounter = 0;
    lastKey = 0;
    for (int idx = 0; idx < texts[30].length(); idx++) {
      texts[30].setCharAt(idx, ' ');
    }
    openMenu(menuTop - 4, 4, 2, 5);
  }
  /**
   * Sets up the diagonal wipe in size bands, each size pixels wide, with staggered progress so the
   * front looks slanted. With size 10 and a positive direction, bands start at -100, -90, ...,
   * -10, progress runs 9 down to 0, and wipeEdge starts at -10. A negative direction starts beyond
   * screenHeight + screenWidth and moves back.
   */
  private static void startWipe(int dir, int arg, int size) {
    transitionSize = size;
    transitionArg = arg;
    transitionDir = dir;
    transitioning = true;
    wipeCells = new int[transitionSize][2];
    int start = (transitionDir >= 0) ? (-transitionSize * size) : (screenHeight + screenWidth);
    for (int idx = 0; idx < wipeCells.length; idx++) {
      wipeCells[idx][0] = start + transitionSize * idx;
      wipeCells[idx][1] = transitionSize - idx - 1;
    }
    wipeEdge = start + (wipeCells.length - 1) * transitionSize;
  }
  private static void showSoundPrompt() {
    redrawAll = true;
  }
  /**
   * Draws one frame of the wipe over whatever paint drew before. Each band draws the diagonals it
   * has not drawn yet and advances its progress. A band that completes jumps ahead by all bands
   * and moves wipeEdge on by one band. When the edge has passed the far corner, or fallen back
   * before zero, the wipe ends in state 15, which enters transitionArg on the next update.
   */
  private static void updateWipe() {
    gfx.setColor(0);
    setClipRect(0, screenHeight - (wipeEdge + transitionSize), wipeEdge + transitionSize, wipeEdge + transitionSize);
    if (transitionDir > 0) {
      for (int idx = 0; idx < wipeCells.length; idx++) {
        for (int y = wipeCells[idx][0] + wipeCells[idx][1]; y < wipeCells[idx][0] + transitionSize; y++) {
          drawWipeLine(y);
        }
        if (++wipeCells[idx][1] == transitionSize) {
          wipeCells[idx][1] = 0;
          wipeCells[idx][0] += transitionSize * wipeCells.length * transitionDir;
          wipeEdge += transitionSize * transitionDir;
        }
      }
    } else {
      for (int idx = wipeCells.length - 1; idx >= 0; idx--) {
        for (int y = wipeCells[idx][0] + transitionSize; y > wipeCells[idx][0] + wipeCells[idx][1]; y--) {
          drawWipeLine(y);
        }
        if (--wipeCells[idx][1] == -1) {
          wipeCells[idx][1] = transitionSize - 1;
          wipeCells[idx][0] += transitionSize * wipeCells.length * transitionDir;
          wipeEdge += transitionSize * transitionDir;
        }
      }
    }
    // For a covering wipe, the region already passed by the front is filled again with black
    // diagonals each frame, so anything paint drew there is hidden.
    if (transitionDir > 0) {
      int x1 = (screenHeight - wipeEdge >= 0) ? 0 : (wipeEdge - screenHeight);
      for (; x1 <= wipeEdge; x1++) {
        int y1 = screenHeight - wipeEdge;
        int x2 = wipeEdge;
        int y2 = screenHeight - x1;
        if (y1 < 0) {
          y1 = 0;
          x2 = screenWidth;
          y2 = screenWidth - x1;
        }
        gfx.drawLine(x1, y1, x2, y2);
      }
    }
    if ((wipeEdge >= screenHeight + screenWidth + transitionSize * (wipeCells.length - 1) && transitionDir > 0)
        || (wipeEdge <= -transitionSize && transitionDir < 0)) {
      transitioning = false;
      wipeCells = null;
      System.gc();
      lastKey = 0;
      setState(15);
    }
  }
  /**
   * Draws the diagonal whose points satisfy y - x = screenHeight - d, clipped to the screen. On a
   * 240x320 screen: d 100 gives (0,220)-(100,320); d 300 gives (0,20)-(240,260); d 400 gives
   * (80,0)-(240,160). Values below 0 or above screenHeight + screenWidth draw nothing.
   */
  private static void drawWipeLine(int drawX) {
    int x1 = 0;
    int y1 = screenHeight - drawX;
    int x2 = drawX;
    int y2 = screenHeight;
    if (y1 > screenHeight || (y1 < 0 && y1 < -screenWidth)) {
      return;
    }
    if (y1 < screenHeight - screenWidth && y1 >= 0) {
      x2 = screenWidth;
      y2 = screenHeight - (screenHeight - screenWidth - y1);
    }
    if (y1 < 0) {
      x1 = y1 * -1;
      x2 = screenWidth;
      y2 = screenHeight - (screenHeight - screenWidth + x1);
      y1 = 0;
    }
    gfx.drawLine(x1, y1, x2, y2);
  }
  /**
   * Keys are polled before dispatch so every update method sees this frame's heldKeys. States 9,
   * 10, 13 and 14 have no update: they are passing states or left through drawMenuPanel and the
   * wipe.
   */
  private void updateState() {
    pollKeys();
    switch (state) {
      case 0:
        updateMenu();
        break;
      case 1:
        updateIntro();
        break;
      case 2:
        updateGame();
        break;
      case 3:
        updateGameOver();
        break;
      case 4:
        updateNameEntry();
        break;
      case 5:
      case 12:
      case 17:
        updateMessage();
        break;
      case 6:
        updateLevelLoading();
        break;
      case 7:
        updateLoading();
        break;
      case 8:
        updateLevelClear();
        break;
      case 11:
        updateSoundPrompt();
        break;
      case 15: // a transition finished: enter its target state
        setState(transitionArg);
        break;
      default:
        break;
    }
  }
  // Game thread loop: runs at about 55 ms per frame.
  // Waits until the canvas size is known, then ticks updateState() and repaints each cycle.
  public void run() {
    int i = 1000;
    while (!sizeReady) {
      Thread.yield();
      if (i-- < 0) {
        sizeReady = true;
        sizeChanged(-1, -1);
        break;
      }
    }
    long startTime = 0L;
    running = true;
    while (running) {
      startTime = System.currentTimeMillis();
      if (frameReady) {
        frameReady = false;
        // While an orientation notice is shown only quitting is possible, with the right soft key
        // or #.
        if (layoutMode == 0) {
          updateState();
        } else {
          pollKeys();
          if ((heldKeys & MASK_SOFT_RIGHT) == MASK_SOFT_RIGHT || (heldKeys & MASK_POUND) == MASK_POUND) {
            running = false;
          }
        }
        frameReady = !hidden;
        repaint();
        serviceRepaints();
      }
      while (System.currentTimeMillis() - startTime < 55L) {
        Thread.yield();
      }
    }
    // exitRequest chooses between showing the result screen and shutting down through Cleanup and
    // destroyApp.
    if (exitRequest != 0) {
      System.gc();
      new ResultScreen(midlet).show(exitRequest);
    } else {
      try {
        Cleanup.shutdown();
      } catch (Exception e) {
      }
      midlet.destroyApp(false);
    }
  }
  // Loads one resource entry per frame and moves on to the next resource file when one is done.
  private void updateLoading() {
    loaded = loadNextRecord();
    // After the third splash entry the title sprite is copied to slot 29 and held for 20 frames;
    // paint shows it while frameCounter is positive.
    if (phase == 0 && progress == 3) {
      sprites[29] = sprites[0];
      frameCounter = 20;
    }
    if (loaded && !transitioning) {
      if (phase == 0) {
        if (frameCounter-- > 0) {
          return;
        }
        sprites[29] = null;
        redrawAll = true;
        startWipe(1, 10, 10);
      } else if (phase == (currentLevel - 1) / 4 + 2) {
        phase = 1;
        loadResource(phase);
        loaded = false;
      } else if (phase == 1) {
        phase = 9;
        loadResource(phase);
        loaded = false;
      } else if (phase == 9) {
        loadResource(10);
        musicPlayer = new MusicPlayer(resCount);
        phase = -1;
        loaded = false;
      } else if (lastKey != 0) {
        phase = (currentLevel - 1) / 4 + 2;
        setSubState(10);
        setState(9);
        if (!hasSavedGame) {
          startWipe(-1, 11, 10);
        } else {
          startWipe(-1, 0, 10);
        }
      }
    }
    // Keys pressed during loading are discarded, so only a press made after phase -1 is reached
    // continues.
    lastKey = 0;
  }
  /**
   * Reads one entry of the world file per frame and goes to the level intro when the file is done.
   */
  private static void updateLevelLoading() {
    if (loadNextRecord()) {
      Row.reset();
      setState(1);
    }
  }
  /**
   * Menu input is handled only while no panel animation is running. Navigation accepts the digit
   * keys or the direction codes and wraps at both ends. Actions depend on the selected item's text
   * index, not its position, so one handler serves every page. Any page change closes the panel
   * with startTransition(0), and drawMenuPanel then reopens it on menuPage.
   */
  private static void updateMenu() {
    switch (subState) {
      case 0:
        if (lastKey != 0 && menuAnimState == 0) {
          if ((lastKey == '2' || lastKey == keyUpCode) && --menuRow == -1) {
            menuRow = menuItems[menuPage].length - 1;
          }
          if ((lastKey == '8' || lastKey == keyDownCode) && ++menuRow == menuItems[menuPage].length) {
            menuRow = 0;
          }
          if (lastKey == '5' || lastKey == keyOkCode) {
            prevMenuPage = menuPage;
            menuSelection = menuRow;
            // New game: if the chosen start level lives in another resource file, phase is set
            // first and state 6 loads it; otherwise the intro follows directly. Choosing level 5
            // while file 2 is loaded sets phase 3 and goes through loading.
            if (menuItems[menuPage][menuRow] == 0) {
              // new game
              score = 0;
              savedScore = 0;
              lives = 3;
              currentLevel = selectedLevel;
              energy = 44;
              hasSavedGame = false;
              int newPhase = (currentLevel - 1) / 4 + 2;
              if (newPhase != phase) {
                phase = newPhase;
                startTransition(6);
              } else {
                startTransition(1);
              }
            } else if (menuItems[menuPage][menuRow] == 1) {
              menuPage = 9;
              menuRow = 0;
            } else if (menuItems[menuPage][menuRow] == 48) {
              // Sound alternates between 0 and 1. Music is started or stopped at once only when no
              // game is held in the paused state.
              if (++soundSetting == 2) {
                soundSetting = 0;
              }
              updateSoundChoice();
              if (hasSavedGame || !gameInProgress) {
                if (soundSetting == 1 && !paused) {
                  musicPlayer.play(0, -1);
                } else if (soundSetting == 0) {
                  musicPlayer.stop(false);
                }
              }
            } else if (menuItems[menuPage][menuRow] == 52) {
              // The start level cycles from 1 to maxLevel, because the post-increment compares the
              // old value. With maxLevel 3 the choice goes 1, 2, 3, 1.
              if (selectedLevel++ == maxLevel) {
                selectedLevel = 1;
              }
              updateLevelText();
            } else if (menuItems[menuPage][menuRow] == 8) {
              // Back from the controls page 3 returns to the settings page 9; from any other page
              // it goes to the main page.
              if (menuPage == 3) {
                menuPage = 9;
              } else {
                menuPage = 0;
                if (gameInProgress) {
                  menuPage = 1;
                }
              }
              menuRow = 0;
            } else if (menuItems[menuPage][menuRow] == 47) {
              menuPage = 3;
              menuRow = 0;
            } else if (menuItems[menuPage][menuRow] == 2) {
              startTransition(5);
              menuRow = 0;
            } else if (menuItems[menuPage][menuRow] == 68) {
              startTransition(12);
              menuRow = 0;
            } else if (menuItems[menuPage][menuRow] == 77) {
              startTransition(17);
              menuRow = 0;
            } else if (menuItems[menuPage][menuRow] == 3) {
              // Leaves the main loop with exitRequest 0, so run() shuts the application down.
              exitRequest = 0;
              running = false;
              state = -1;
              redrawAll = true;
              return;
            } else if (menuItems[menuPage][menuRow] == 26) {
              // continue the game in progress
              if (hasSavedGame) {
                startTransition(1);
                hasSavedGame = false;
              } else {
                startTransition(14);
              }
            } else if (menuItems[menuPage][menuRow] == 9) {
              // Rebinding: the shown key is blanked and subState 1, 2 or 3 waits for a key for
              // jump, left or right.
              subState = 1;
              texts[9].setCharAt(texts[9].length() - 1, ' ');
            } else if (menuItems[menuPage][menuRow] == 10) {
              subState = 2;
              texts[10].setCharAt(texts[10].length() - 1, ' ');
            } else if (menuItems[menuPage][menuRow] == 11) {
              subState = 3;
              texts[11].setCharAt(texts[11].length() - 1, ' ');
            }
            if (prevMenuPage != menuPage) {
              startTransition(0);
            }
          }
          lastKey = 0;
        }
        break;
      // A new binding must have a printable keyToChar and must not already be used by one of the
      // other two actions. Otherwise the switch is left without clearing lastKey and the code
      // keeps waiting until another key replaces it.
      case 1:
      case 2:
      case 3: // waiting for the new key of a binding
        if (lastKey != 0) {
          if (keyToChar(lastKey) == 0) {
            break;
          }
          if (subState == 1 && lastKey != keyLeftMapped && lastKey != keyRightMapped) {
            keyUpMapped = lastKey;
          } else if (subState == 2 && lastKey != keyUpMapped && lastKey != keyRightMapped) {
            keyLeftMapped = lastKey;
          } else {
            if (subState != 3 || lastKey == keyLeftMapped || lastKey == keyUpMapped) {
              break;
            }
            keyRightMapped = lastKey;
          }
          // subState 1 to 3 maps to the binding texts 9 to 11.
          texts[9 + subState - 1].setCharAt(texts[9 + subState - 1].length() - 1, (char) keyToChar(lastKey));
          subState = 0;
        }
        lastKey = 0;
        break;
      default:
        break;
    }
  }
  // Character shown for a key binding; 0 for keys that cannot be bound.
  private static int keyToChar(int keyCode) {
    if (keyCode == keySoftLeftCode || keyCode == keySoftRightCode || keyCode == keyAltLeftCode
        || keyCode == keyAltRightCode || keyCode == '#' || keyCode == '*') {
      return 0;
    }
    if (keyCode >= '0' && keyCode <= '9') {
      return keyCode;
    }
    if (keyCode == keyUpCode) {
      return ']';
    }
    if (keyCode == keyDownCode) {
      return '^';
    }
    if (keyCode == keyLeftCode) {
      return '[';
    }
    if (keyCode == keyRightCode) {
      return '\\';
    }
    if (keyCode == keyOkCode) {
      return '_';
    }
    return '?';
  }
  /**
   * Starting from frameCounter 2, the intro sprite advances on the first frame and then every
   * third frame. Any key closes the panel once it has finished opening.
   */
  private void updateIntro() {
    if (frameCounter++ == 2) {
      sprites[3].nextFrame();
      frameCounter = 0;
    }
    if (lastKey != 0 && menuAnimState == 0) {
      startTransition(2);
    }
  }
  /**
   * Saves score, lives and energy at the start of the frame, so paint can redraw only the HUD
   * parts that changed. Input counts only while the player stands on a row: jump wins over right,
   * and right wins over left. Jumping and falling are driven by updateJump alone.
   */
  private void updateGame() {
    prevScore = score;
    prevLives = lives;
    prevEnergy = energy;
    if (jumpMode == 0) {
      if ((heldKeys & MASK_UP) == MASK_UP) {
        startJump();
      } else if ((heldKeys & MASK_RIGHT) == MASK_RIGHT) {
        moveCharacter(1);
      } else if ((heldKeys & MASK_LEFT) == MASK_LEFT) {
        moveCharacter(0);
      } else {
        moveCharacter(2);
      }
    } else {
      updateJump();
    }
    checkLanding();
    if (bonusLevel) {
      if (--bonusFrames == 0) {
        setState(8); // bonus round over
      } else if (bonusFrames == 100) {
        wobbling = true;
        messageId = 57;
        wobbleTimer = 95;
      }
    }
    if (Enemy.cooldown != 0) {
      Enemy.cooldown--;
    }
    // Platforms outside the visible play band are not updated. On bonus levels they still advance
    // their animation frame, so they are in step when they scroll back into view.
    for (int idx = 0; idx < platformCount; idx++) {
      int y = platforms[idx].y - cameraY;
      if (y <= -sprites[platforms[idx].spriteIndex].height + 16 || y >= playHeight || !platforms[idx].active) {
        if (bonusLevel) {
          platforms[idx].frame = sprites[platforms[idx].spriteIndex].advanceFrame(platforms[idx].frame);
        }
        continue;
      }
      platforms[idx].update();
    }
    if (!bonusLevel) {
      for (int idx = 0; idx < activeEnemies; idx++) {
        if (enemies[idx].active) {
          enemies[idx].update();
          int y = enemies[idx].y - cameraY;
          // Enemies are updated everywhere but tested for collision only while visible and in
          // state 0.
          if (y > -enemies[idx].sprite.height + 16 && y < playHeight && enemies[idx].state == 0) {
            enemies[idx].collide();
          }
        }
      }
      // The time bonus counts down once per frame and stops at 0: the post-decrement takes 0 to -1
      // and the increment restores it.
      if (bonusTimer-- == 0) {
        bonusTimer++;
      }
    }
    // The bouncing message cycles through the 10 offsets and stays wobbleTimer + 1 frames because
    // of the post-decrement.
    if (wobbling) {
      if (++wobbleIndex == wobbleTable.length) {
        wobbleIndex = 0;
      }
      if (wobbleTimer-- == 0) {
        wobbling = false;
        wobbleIndex = 0;
      }
    }
    // Pause with the right soft key or #. The reported progress is the level capped at 20 as a
    // percentage: level 7 gives 35. A false result stops the main loop.
    if ((heldKeys & MASK_SOFT_RIGHT) == MASK_SOFT_RIGHT || (heldKeys & MASK_POUND) == MASK_POUND) {
      running = ResultScreen.reportProgress((((currentLevel < 21) ? currentLevel : 20) * 100) / 20, currentLevel,
          score);
      midlet.canvas.setFullScreenMode(true);
      paused = true;
      setState(0);
    }
    // Energy at 0 costs a life: on the last one the game ends, otherwise the level restarts at the
    // intro with full energy.
    if (energy <= 0) {
      if (--lives == 0) {
        setState(3);
      } else {
        energy = 44;
        setState(1);
      }
    }
  }
  /**
   * Name entry: the cursor offset ranges from 0 to 58, characters ' ' to 'Z'. Paint writes the
   * cursor character into the current slot of texts[30] every frame, so confirming only moves
   * nameLength on. The entry is saved once all slots are filled, or at once with the right soft
   * key or #.
   */
  private static void updateNameEntry() {
    if (menuAnimState == 0) {
      if (lastKey == '6' || lastKey == keyRightMapped) {
        if (++nameCursor == 59) {
          nameCursor--;
        }
      } else if (lastKey == '4' || lastKey == keyLeftMapped) {
        if (--nameCursor == -1) {
          nameCursor++;
        }
      } else if (lastKey == '5' || lastKey == keyUpMapped || lastKey == keyOkCode) {
        if (++nameLength == texts[30].length()) {
          saveRecords();
          startTransition(5);
          running = ResultScreen.reportScore((((currentLevel < 21) ? currentLevel : 20) * 100) / 20, currentLevel,
              score, texts[30].toString());
          midlet.canvas.setFullScreenMode(true);
          if (currentLevel == 21) {
            currentLevel = 1; // all 20 levels completed: start again at level 1
          }
        }
      } else if (lastKey == keySoftLeftCode || lastKey == keyAltLeftCode || lastKey == '*') {
        if (nameLength == 0) {
          return;
        }
        texts[30].setCharAt(nameLength--, ' ');
        nameCursor = texts[30].charAt(nameLength) - 32;
      } else if (lastKey == keySoftRightCode || lastKey == keyAltRightCode || lastKey == '#') {
        saveRecords();
        startTransition(5);
        running = ResultScreen.reportScore((((currentLevel < 21) ? currentLevel : 20) * 100) / 20, currentLevel,
            score, texts[30].toString());
        midlet.canvas.setFullScreenMode(true);
        if (currentLevel == 21) {
          currentLevel = 1; // all 20 levels completed: start again at level 1
        }
      }
    }
    lastKey = 0;
  }
  /**
   * Tally animation: each frame moves 100 of the time bonus into the score as 2 points, except
   * after the last level or a bonus round. A key press adds what remains at 2 points per started
   * hundred, so 350 left gives 3 * 2 + 2 = 8. It then advances the level and opens the next
   * screen.
   */
  private static void updateLevelClear() {
    if (currentLevel + 1 != 21 && !bonusLevel) {
      writeScore(texts[45], bonusTimer, texts[45].length() - 5);
      writeScore(texts[46], score, texts[46].length() - 5);
      bonusTimer -= 100;
      if (bonusTimer < 0) {
        bonusTimer = 0;
      } else {
        score += 2;
      }
    }
    if (lastKey != 0 && menuAnimState == 0) {
      if (bonusTimer != 0 && !bonusLevel) {
        score += bonusTimer / 100 * 2 + ((bonusTimer % 100 == 0) ? 0 : 2);
      }
      // Scores above 100000 are set to 99999, the largest value that writeScore's five digits
      // show.
      if (score > 100000) {
        score = 99999;
      }
      writeScore(scoreText, score, 0);
      currentLevel++;
      // maxLevel is the highest level the settings let a player start at; 21 only signals that all
      // 20 levels are done and is never stored there.
      if (currentLevel > maxLevel && currentLevel != 21) {
        maxLevel = currentLevel;
      }
      if (currentLevel == 21) {
        startTransition(3);
        return;
      }

      savedScore = score;
      // The reported percentage counts finished levels: finishing level 5 makes currentLevel 6 and
      // reports 25.
      running = ResultScreen.reportLevel(((currentLevel - 1) * 100) / 20, currentLevel, score);
      midlet.canvas.setFullScreenMode(true);
      System.gc();
      // When the next level starts a new world (5, 9, 13 or 17), enemy sprites 8 to 12 are
      // released and that world's file is loaded through state 6.
      if ((currentLevel - 1) % 4 == 0) {
        for (int idx = 8; idx <= 12; idx++) {
          sprites[idx] = null;
        }
        System.gc();
        phase = (currentLevel - 1) / 4 + 2;
        loadResource(phase);
        startTransition(6);
      } else {
        startTransition(1);
      }
    }
    lastKey = 0;
  }
  /**
   * Any key leaves game over: to name entry when the score qualified, otherwise back to the info
   * screen after reporting progress.
   */
  private static void updateGameOver() {
    if (lastKey != 0 && menuAnimState == 0) {
      gameInProgress = false;
      menuPage = 0;
      if (qualified) {
        startTransition(4);
      } else {
        startTransition(5);
        running = ResultScreen.reportProgress((((currentLevel < 21) ? currentLevel : 20) * 100) / 20, currentLevel,
            score);
        midlet.canvas.setFullScreenMode(true);
        if (currentLevel == 21) {
          currentLevel = 1; // all 20 levels completed: start again at level 1
        }
      }
    }
    lastKey = 0;
  }
  /**
   * Info screens close only with the right soft key or #, after the panel has finished opening.
   */
  private static void updateMessage() {
    if ((lastKey == keySoftRightCode || lastKey == keyAltRightCode || lastKey == '#') && menuAnimState == 0) {
      needsBackdrop = true;
      startTransition(0);
    }
  }
  // Right soft key or # turns music on, left soft key or * turns it off.
  private static void updateSoundPrompt() {
    if (needsBackdrop) {
      needsBackdrop = false;
      redrawAll = true;
    }
    if (lastKey != keySoftRightCode && lastKey != keyAltRightCode && lastKey != '#') {
      if (lastKey == keySoftLeftCode || lastKey == keyAltLeftCode || lastKey == '*') {
        redrawAll = true;
        soundSetting = 0;
        setState(0);
      }
    } else {
      redrawAll = true;
      soundSetting = 1;
      setState(0);
    }
  }
  // Draws the energy bar.
  public static void drawFooter() {
    setClipRect(hudX[3], screenHeight - 50, 43, 35);
    gfx.drawImage(sprites[7].image, hudX[3], screenHeight - 50, 20);
    setClipRect(hudX[3], screenHeight - 50, 43, 35 - energy * 8 / 10);
    gfx.drawImage(sprites[7].image, hudX[3] - 43, screenHeight - 50, 20);
  }
  /**
   * Writes the five low decimal digits into target starting at startIndex, zero-padded: 1234
   * becomes 01234, and 123456 keeps only 23456.
   */
  public static void writeScore(StringBuffer target, int value, int startIndex) {
    target.setCharAt(startIndex + 4, (char) (value % 10 + 48));
    target.setCharAt(startIndex + 3, (char) (value / 10 % 10 + 48));
    target.setCharAt(startIndex + 2, (char) (value / 100 % 10 + 48));
    target.setCharAt(startIndex + 1, (char) (value / 1000 % 10 + 48));
    target.setCharAt(startIndex, (char) (value / 10000 % 10 + 48));
  }
  /**
   * Reverse of writeScore: reads five digit characters. It expects digits there; other characters
   * give meaningless values.
   */
  public static int readScore(StringBuffer source, int startIndex) {
    int result = 0;
    result += (source.charAt(startIndex++) - '0') * 10000;
    result += (source.charAt(startIndex++) - '0') * 1000;
    result += (source.charAt(startIndex++) - '0') * 100;
    result += (source.charAt(startIndex++) - '0') * 10;
    result += (source.charAt(startIndex++) - '0') * 1;
    return result;
  }
  public static void drawText(int x, int y, StringBuffer text) {
    drawString(gfx, x, y, text, 0);
  }
  public static void drawTextMode(int x, int y, StringBuffer text, int drawMode) {
    drawString(gfx, x, y, text, drawMode);
  }
  /**
   * Glyphs advance 10 pixels, so a 10-character line on a 240 screen starts at (240 - 100 - 1) / 2
   * = 69.
   */
  public static void drawCentered(int y, StringBuffer text) {
    drawString(gfx, (screenWidth - text.length() * 10 - 1) / 2, y, text, 0);
  }
  public static void drawCenteredMode(int y, StringBuffer text, int drawMode) {
    drawString(gfx, (screenWidth - text.length() * 10 - 1) / 2, y, text, drawMode);
  }
  // Draws text with the bitmap font; mode selects the clipping area.
  public static void drawString(Graphics graphics, int charX, int charY, StringBuffer text, int mode) {
    for (int idx = 0; idx < text.length(); idx++) {
      int index = text.charAt(idx) - 32;
      if (index != 0) {
        int offsetX = index % 8 * 11;
        int offsetY = index / 8 * 11;
        if (mode == 1) {
          clipToPlayfield(charX + idx * 10, charY, 11, 11);
        } else if (mode == 2) {
          clipToPanel(charX + idx * 10, charY, 11, 11);
        } else if (mode == 3) {
          clipToPanelFull(charX + idx * 10, charY, 11, 11);
        } else {
          setClipRect(charX + idx * 10, charY, 11, 11);
        }
        graphics.drawImage(sprites[1].image, charX + idx * 10 - offsetX, charY - offsetY, 20);
      }
    }
  }

  public static void clearScreen() {
    gfx.setColor(0);
    gfx.setClip(0, 0, screenWidth, screenHeight);
    gfx.fillRect(0, 0, screenWidth, screenHeight);
  }
  // Starts closing the current menu; arg is the state entered afterwards.
  private static void startTransition(int arg) {
    menuAnimDir = -menuAnimDir;
    menuAnimState = 2;
    menuAnimY -= menuAnimDir;
    menuAnimH += menuAnimDir * 2;
    menuAnimW -= 10;
    transitionArg = arg;
    if (state != 0) {
      state = 13;
    }
  }
  /**
   * The final box is menuLongest * 10 + 26 wide and items * 13 + 24 tall; the 6-item main menu is
   * 102 tall. It starts as a 20x20 square in the middle of that final area, and drawMenuPanel
   * grows it.
   */
  private static void openMenu(int y, int id, int style, int dir) {
    menuId = id;
    menuY = y;
    menuStyle = style;
    menuAnimDir = dir;
    menuAnimState = 1;
    menuLongest = 0;
    for (int idx = 0; idx < menuItems[id].length; idx++) {
      int length = texts[menuItems[id][idx]].length();
      if (length > menuLongest) {
        menuLongest = length;
      }
    }
    menuOriginX = (screenWidth - menuLongest * 10) / 2;
    menuItemBaseY = y + 13 + 1;
    menuItemSpacing = 13;
    menuWidth = menuLongest * 10 + 26;
    menuHeight = menuItems[id].length * 13 + 26 - 2;
    menuAnimY = menuY + (menuHeight / 2 - 10);
    menuAnimH = 20;
    menuAnimW = menuAnimH;
  }
  /**
   * Opening: phase 1 widens the box by 10 pixels per frame until menuWidth, then phase 2 grows the
   * height by 2 * menuAnimDir while moving the top up by menuAnimDir, until the top reaches menuY.
   * Closing runs the same phases in reverse and ends once the width falls to -20. While closing,
   * the row chosen earlier stays highlighted.
   */
  private static void drawMenuPanel(int highlightIdx) {
    if (menuAnimState > 0) {
      drawMenuBox(menuAnimY, (menuAnimState == 1) ? menuAnimW : menuWidth, menuAnimH,
          (menuAnimDir < 0 && highlightIdx >= 0) ? menuSelection : highlightIdx);
      if (menuAnimState == 1) {
        menuAnimW += ((menuAnimDir > 0) ? 10 : -10);
        if (menuAnimW >= menuWidth && menuAnimDir > 0) {
          menuAnimState = 2;
        } else if (menuAnimW <= -20) {
          menuAnimState = 0;
          lastKey = 0;
          if (transitionArg == 0) {
            state = 0;
            openMenu(menuTop - 4, menuPage, 1, 5);
          } else {
            setState(15);
          }
        }
      } else {
        menuAnimY -= menuAnimDir;
        menuAnimH += menuAnimDir * 2;
        if (menuAnimDir > 0 && menuAnimY <= menuY) {
          lastKey = 0;
          menuAnimState = 0;
        } else if (menuAnimDir < 0 && menuAnimH <= 20) {
          menuAnimState = 1;
        }
      }
    } else {
      drawMenuBox(menuY, menuWidth, menuHeight, highlightIdx);
    }
  }
  // Renders the bordered menu box: background, item list, animated edge strips and corner sprites.
  private static void drawMenuBox(int topY, int boxWidth, int boxHeight, int highlightIdx) {
    int boxX = (screenWidth - boxWidth) / 2;
    if (menuStyle == 1) {
      drawMap(true);
    }
    if (menuStyle == 2) {
      setClipRect(boxX - 10, topY - Math.abs(menuAnimDir), boxWidth + 20, boxHeight + 2 * Math.abs(menuAnimDir));
      gfx.setColor(0);
      gfx.fillRect(boxX - 10, topY - Math.abs(menuAnimDir), boxWidth + 20, boxHeight + 2 * Math.abs(menuAnimDir));
    } else if (menuAnimH > 10) {
      clipToPanel(boxX + 6, topY + 6, boxWidth - 12, boxHeight - 12);
      for (int idx = 0; idx < boxHeight / sprites[30].height + 1; idx++) {
        for (int idx2 = 0; idx2 < boxWidth / sprites[30].width + 1; idx2++) {
          gfx.drawImage(sprites[30].image, boxX + sprites[30].width * idx2, topY + sprites[30].height * idx, 20);
        }
      }
    }
    if (menuAnimState > 0) {
      int itemSpacing = Math.abs((menuAnimH - 24) / menuItems[menuId].length);
      if (menuAnimH > 20) {
        for (int idx = 0; idx < menuItems[menuId].length; idx++) {
          if (highlightIdx != -1 && idx == highlightIdx) {
            drawMenuCursor(menuAnimY + 13 + itemSpacing * idx - 1);
          }
          if (menuId == 6 && idx == 3 && itemSpacing > 1) {
            sprites[3].draw(centerX - 33 - 21, (screenHeight - 28) / 2 + 4, 3);
          }
          drawCenteredMode(menuAnimY + 13 + itemSpacing * idx, texts[menuItems[menuId][idx]], 3);
        }
      }
    } else {
      if (highlightIdx != -1) {
        drawMenuCursor(menuItemBaseY + menuItemSpacing * highlightIdx - 1);
      }
      if (menuId == 6) {
        sprites[3].draw(centerX - 33 - 21, (screenHeight - 28) / 2 + 4, 0);
      }
      for (int idx = 0; idx < menuItems[menuId].length; idx++) {
        drawCentered(menuItemBaseY + menuItemSpacing * idx, texts[menuItems[menuId][idx]]);
      }
    }
    if (menuAnimW > 20) {
      clipToPanel(boxX + 10, topY + 2, boxWidth - 20, 7);
      gfx.drawImage(edgeImages[3], boxX + edgeShift, topY + 2, 20);
      clipToPanel(boxX + 10, topY + boxHeight - 9, boxWidth - 20, 7);
      gfx.drawImage(edgeImages[2], boxX - edgeShift, topY + boxHeight - 9, 20);
    }
    if (menuAnimH > 20) {
      clipToPanelFull(boxX + 2, topY + 10, 7, boxHeight - 20);
      gfx.drawImage(edgeImages[0], boxX + 2, topY - edgeShift, 20);
      clipToPanelFull(boxX + boxWidth - 9, topY + 10, 7, boxHeight - 20);
      gfx.drawImage(edgeImages[1], boxX + boxWidth - 9, topY + edgeShift - 1, 20);
    }
    if (menuAnimH > 10 && menuAnimW > 10) {
      sprites[18].drawFrame(boxX, topY, 0, 2);
      sprites[18].drawFrame(boxX, topY + boxHeight - sprites[18].height, 1, 2);
      sprites[18].drawFrame(boxX + boxWidth - sprites[18].width, topY, 3, 2);
      sprites[18].drawFrame(boxX + boxWidth - sprites[18].width, topY + boxHeight - sprites[18].height, 2, 2);
    }
    // edgeShift wraps at one border-tile width, so the strips seem to scroll without end.
    if (++edgeShift == sprites[18].width) {
      edgeShift = 0;
    }
  }
  /**
   * The highlight bar is built from sprite 4: a left cap, one middle piece per character after the
   * first, and a right cap, sized to the longest line.
   */
  private static void drawMenuCursor(int drawY) {
    if (menuAnimW > 20 && menuAnimH > 20) {
      for (int idx = 0; idx < menuLongest - 1; idx++) {
        sprites[4].drawFrame(menuOriginX + 10 * (idx + 1) - 4, drawY, 1, 3);
      }
      sprites[4].drawFrame(menuOriginX - 3, drawY, 0, 3);
      sprites[4].drawFrame(menuOriginX + 10 * (menuLongest - 1) + 3, drawY, 2, 3);
    }
  }
  // Loads the 10-slot high score table from the "CS" record store into texts[32..41] and highScores[].
  private static void loadHighScores() {
    try {
      recordStore = RecordStore.openRecordStore("CS", true);
      if (recordStore.getNumRecords() == 0) {
        byte[] buffer = new byte[texts[32].length()];
        for (int idx = 1; idx <= 10; idx++) {
          recordStore.addRecord(buffer, 0, 0);
        }
        recordStore.closeRecordStore();
        saveRecords();
        recordStore = RecordStore.openRecordStore("CS", true);
      }
      for (int idx = 1; idx <= 10; idx++) {
        byte[] buffer = new byte[texts[32].length()];
        byte[] record = recordStore.getRecord(idx);
        for (int idx2 = 0; idx2 < record.length; idx2++) {
          texts[32 + idx - 1].setCharAt(idx2, (char) record[idx2]);
        }
        highScores[idx - 1] = readScore(texts[32 + idx - 1], 11);
      }
      recordStore.closeRecordStore();
    } catch (Exception ex) {
    }
  }
  // Inserts the current score into the high score table and stores the table.
  public static void saveRecords() {
    for (int i = 0; i < highScores.length; i++) {
      if (score >= highScores[i]) {
        int insertIndex = i;

        if (insertIndex != highScores.length - 1) {
          for (int j = highScores.length - 2; j >= insertIndex; j--) {
            for (int k = 0; k < texts[32].length(); k++) {
              texts[32 + j + 1].setCharAt(k, texts[32 + j].charAt(k));
            }
            highScores[j + 1] = highScores[j];
          }
        }

        // Entry layout: the name in characters 0 to 9, taken from the name-entry buffer, and the
        // score in characters 11 to 15.
        writeScore(texts[32 + insertIndex], score, 11);
        highScores[insertIndex] = score;

        for (int k = 0; k < 10; k++) {
          texts[32 + insertIndex].setCharAt(k, texts[30].charAt(k));
        }
        break;
      }
    }

    try {
      recordStore = RecordStore.openRecordStore("CS", true);

      for (int j = 1; j <= 10; j++) {
        recordStore.setRecord(
            j,
            texts[32 + j - 1].toString().getBytes(),
            0,
            texts[32 + j - 1].length()
        );
      }

      recordStore.closeRecordStore();

    } catch (Exception ex) {
    }
  }
  // Restores settings and game progress from the "CC" record store (nine 4-byte records).
  private static void loadProgress() {
    try {
      RecordStore store = RecordStore.openRecordStore("CC", true);
      if (store.getNumRecords() != 9) {
        byte[] buffer = new byte[4];
        for (int idx = 1; idx <= 9; idx++) {
          store.addRecord(buffer, 0, 4);
        }
        store.closeRecordStore();
        saveProgress();
        hasSavedGame = false;
      } else {
        soundSetting = readInt32(0, store.getRecord(1));
        currentLevel = readInt32(0, store.getRecord(2));
        lives = readInt32(0, store.getRecord(3));
        score = readInt32(0, store.getRecord(4));
        gameInProgress = readInt32(0, store.getRecord(5)) == 1;
        maxLevel = readInt32(0, store.getRecord(6));
        keyUpMapped = readInt32(0, store.getRecord(7));
        keyLeftMapped = readInt32(0, store.getRecord(8));
        keyRightMapped = readInt32(0, store.getRecord(9));
        hasSavedGame = true;
        savedScore = score;
        store.closeRecordStore();
      }
    } catch (Exception e) {
    }
  }
  /**
   * Stores savedScore rather than score, so a resumed game restarts the level with the score it
   * had when the level began.
   */
  public static void saveProgress() {
    try {
      RecordStore store = RecordStore.openRecordStore("CC", true);
      byte[] buffer = new byte[4];
      writeLong(buffer, 0, soundSetting, 4);
      store.setRecord(1, buffer, 0, 4); // sound
      writeLong(buffer, 0, currentLevel, 4);
      store.setRecord(2, buffer, 0, 4); // current level
      writeLong(buffer, 0, lives, 4);
      store.setRecord(3, buffer, 0, 4); // lives
      writeLong(buffer, 0, savedScore, 4);
      store.setRecord(4, buffer, 0, 4); // score
      writeLong(buffer, 0, gameInProgress ? 1L : 0L, 4);
      store.setRecord(5, buffer, 0, 4); // game in progress
      writeLong(buffer, 0, maxLevel, 4);
      store.setRecord(6, buffer, 0, 4); // max level
      writeLong(buffer, 0, keyUpMapped, 4);
      store.setRecord(7, buffer, 0, 4); // jump key
      writeLong(buffer, 0, keyLeftMapped, 4);
      store.setRecord(8, buffer, 0, 4); // left key
      writeLong(buffer, 0, keyRightMapped, 4);
      store.setRecord(9, buffer, 0, 4); // right key
      store.closeRecordStore();
    } catch (Exception e) {
    }
  }
  // Draws a progress bar with total steps, filled up to done steps, at the given Y and frame colour.
  public static void drawProgressBar(int total, int done, int barY, int color) {
    final int barWidth = 156;
    int step = barWidth / total;
    int barX = (screenWidth - (step * total)) / 2;
    setClipRect(0, 0, screenWidth, screenHeight);
    gfx.setColor(color);
    gfx.fillRect(barX, barY, (step * total) + 2, 15);
    if (step * done > barWidth) {
      int limit = barWidth;
    }
    setClipRect(barX + 1, barY + 1, step * done, 13);
    for (int idx = 0; idx < 12; idx++) {
      gfx.drawImage(sprites[25].image, barX + 1 + sprites[25].width * idx, barY + 1, 20);
    }
  }
  /**
   * Scrolling starts at the bottom of the map: its height in pixels minus the play area. Sprite 6
   * is the tile sheet, measured in 30-pixel tiles.
   */
  public static void computeMapBounds() {
    mapScroll = mapData.length * 30 - playHeight;
    mapRowsTall = sprites[6].height / 30;
    mapTileW = sprites[6].width / 30;
  }

  // Draws the tiled background; centered when centered is set, else at the current scroll position.
  public static void drawMap(boolean centered) {
    if (centered) {
      mapFirstRow = (mapData.length * 30 - screenHeight) / 2 / 30;
      mapRowOffset = 0;
    } else {
      mapFirstRow = mapScroll / 30;
      mapRowOffset = -mapScroll % 30 + 16;
    }
    mapDrawY = mapRowOffset;
    mapLastRow = mapFirstRow + visibleTileRows > mapData.length ? mapData.length : mapFirstRow + visibleTileRows;
    for (int row = mapFirstRow; row < mapLastRow; row++) {
      int tileX = -columnOffset;
      for (int col = firstCol; col < visibleCols + firstCol; col++) {
        if (centered) {
          setClipRect(tileX, mapDrawY, 30, 30);
        } else {
          clipToPlayfield(tileX, mapDrawY, 30, 30);
        }
        gfx.drawImage(sprites[6].image,
            tileX - mapData[row][col] % mapTileW * 30,
            mapDrawY - mapData[row][col] / mapTileW * 30,
            20);
        tileX += 30;
      }
      mapDrawY += 30;
    }
  }
  // Opens /res<n>.dat and reads its entry index.
  public static void loadResource(int id) {
    resId = id;
    resPos = 0;
    String path = new StringBuffer().append("/res").append(resId).append(".dat").toString();
    try {
      System.gc();
      InputStream stream = ResizableGameCanvas.class.getResourceAsStream(path);
      System.gc();
      if (stream == null) {
        throw new IOException();
      }
      // A file opened before and not read to its end is closed first.
      if (resStream != null) {
        resStream.close();
      }
      resStream = new DataInputStream(stream);
      resCount = resStream.readInt() / 5;
      resIndex = new int[resCount][2];
      for (int idx = 0; idx < resCount; idx++) {
        resIndex[idx][0] = resStream.readByte();
        resIndex[idx][1] = resStream.readInt();
      }
    } catch (Exception e) {
    }
  }
  // Reads the next resource entry: 1 = image, 2 = map or stored PNG chunk, 3 = music, 4 = texts.
  // Returns true when all entries of the current file have been read.
  public static boolean loadNextRecord() {
    if (resPos == resCount) {
      return true;
    }
    try {
      switch (resIndex[resPos][0]) {
        case 1: {
          // Image entry: rebuild a PNG from the packed data (signature, IHDR, stored chunks, data, IEND)
          int[] header = new int[8];
          for (int idx = 0; idx < 6; idx++) {
            header[idx] = resStream.readUnsignedByte();
          }
          if ((header[4] & 0x40) == 64) {
            header[0] += 256;
            header[4] &= 0xbf;
          }
          if ((header[4] & 0x80) == 128) {
            header[1] += 256;
            header[4] &= 0x7f;
          }
          if ((header[4] & 8) == 8 && (header[4] & 0x77) == 0) {
            header[4] = 0;
          }
          byte[] data;
          if (header[4] != 0) {
            // For a mirrored image the stored data covers half the rows, so the height doubles.
            // header[6] is the whole IDAT chunk: raw rows of width + 1 bytes, plus 11 bytes of
            // zlib and stored-block framing, plus 12 bytes of chunk length, type and CRC. Width 10
            // with doubled height 20 gives 220 + 23 = 243.
            if ((header[4] & 0x20) == 32) {
              header[1] *= 2;
              header[6] = (header[0] + 1) * header[1] + 11 + 8 + pngIdat.length;
            }
            // PNG size: signature, a 25-byte IHDR chunk, the stored chunks, the entry's data or
            // the built IDAT chunk, and IEND.
            data = new byte[pngSignature.length + 4 + pngIhdr.length + 13 + 4 + binChunks[0].length
                + ((header[4] & 8) != 8 ? binChunks[1].length : 0)
                + ((header[4] & 0x20) != 32 ? resIndex[resPos][1] - 6 : header[6]) + pngEnd.length];
            // IHDR length 13 covers width, height and the 5-byte tail; its CRC runs over the type
            // and those 13 bytes, starting right after the signature and length field.
            int pos = writeLong(data, copyBytes(pngSignature, data, 0, 0, pngSignature.length), 13L, 4);
            pos = writeLong(data, writeLong(data, copyBytes(pngIhdr, data, 0, pos, pngIhdr.length), header[0], 4),
                header[1], 4);
            pos = writeLong(data, copyBytes(pngIhdrTail, data, 0, pos, pngIhdrTail.length),
                crc32(data, pngSignature.length + 4, pngIhdr.length + 13), 4);
            pos = copyBytes(binChunks[0], data, 0, pos, binChunks[0].length);
            if ((header[4] & 8) != 8) {
              pos = copyBytes(binChunks[1], data, 0, pos, binChunks[1].length);
            }
            if ((header[4] & 0x20) == 32) {
              int chunkStart = writeLong(data, pos, header[6] - 12, 4);
              header[7] = chunkStart;
              pos = copyBytes(pngIdat, data, 0, chunkStart, pngIhdr.length);
            }
            resStream.readFully(data, pos, resIndex[resPos][1] - 6);
            if ((header[4] & 0x20) == 32) {
              // mirrored image: stored zlib block with the lower half built from the upper half
              pos += 3;
              data[pos++] = (byte) (header[6] - 23 & 0xff);
              data[pos++] = (byte) (header[6] - 23 >>> 8 & 0xff);
              data[pos++] = (byte) ((header[6] - 23 ^ 0xffff) & 0xff);
              data[pos++] = (byte) ((header[6] - 23 ^ 0xffff) >>> 8 & 0xff);
              data[pos + (header[0] + 1) * header[1] / 2] = 0;
              int rowStart = pos;
              for (int row = 0; row < header[1] / 2; row++) {
                int src = rowStart + 1;
                int dst = rowStart + (header[0] + 1) * header[1] / 2 + header[0];
                while (src <= rowStart + header[0] + 1) {
                  data[dst] = data[src];
                  src++;
                  dst--;
                }
                rowStart += header[0] + 1;
              }
              writeLong(data, writeLong(data, pos + header[6] - 23, adler32(data, pos, header[6] - 23), 4),
                  crc32(data, header[7], header[6] - 8), 4);
            }
            copyBytes(pngEnd, data, 0, data.length - pngEnd.length, pngEnd.length);
          } else {
            data = new byte[resIndex[resPos][1] - 6];
            resStream.readFully(data, 0, resIndex[resPos][1] - 6);
          }
          Image image = Image.createImage(data, 0, data.length);
          sprites[header[5]] = new Sprite(image, header[0] / header[2], header[1] / header[3], header[2]);
          break;
        }
        // With flag 0x10 the entry is the tile map: rows of mapCols bytes, each stored one higher
        // than the tile index. Any other type-2 entry is kept as the next stored PNG chunk.
        case 2: {
          int flags = resStream.readUnsignedByte();
          byte[] data = new byte[resIndex[resPos][1] - 1];
          resStream.readFully(data);
          if ((flags & 0x10) == 16) {
            mapData = new byte[data.length / mapCols][mapCols];
            for (int row = 0; row < data.length / mapCols; row++) {
              for (int col = 0; col < mapCols; col++) {
                mapData[row][col] = (byte) (data[row * mapCols + col] - 1);
              }
            }
            break;
          }
          binChunks[binCount] = new byte[data.length];
          for (int idx = 0; idx < data.length; idx++) {
            binChunks[binCount][idx] = data[idx];
          }
          binCount++;
          break;
        }
        // musicPlayer must exist before the first type-3 entry; updateLoading creates it right
        // after opening file 10 and before that file is read.
        case 3: {
          byte[] data = new byte[resIndex[resPos][1]];
          resStream.readFully(data);
          musicPlayer.load(resPos, data);
          break;
        }
        // The leading byte is skipped. Each 0xFF, read as -1, starts the next string from index 0
        // upward, and every other byte is a character minus 32.
        case 4: {
          // Text table: strings separated by 0xFF, characters stored offset by -32
          byte[] data = new byte[resIndex[resPos][1] - 1];
          resStream.readUnsignedByte();
          resStream.readFully(data);
          int textIdx = 0;
          texts[textIdx] = new StringBuffer();
          for (int idx = 0; idx < data.length; idx++) {
            if (data[idx] != -1) {
              texts[textIdx].append((char) (data[idx] + 32));
            } else {
              textIdx++;
              texts[textIdx] = new StringBuffer();
            }
          }
          break;
        }
        default:
          break;
      }
      progress++;
      System.gc();
      if (++resPos != resCount) {
        return false;
      }
      resStream.close();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  /**
   * The last three characters of the sound line are copied from texts[49] for off or texts[50] for
   * on, and the setting is also passed to MusicPlayer.enabled.
   */
  private static void updateSoundChoice() {
    for (int idx = 0; idx < 3; idx++) {
      texts[48].setCharAt(texts[48].length() - 3 + idx, texts[49 + soundSetting].charAt(idx));
    }
    MusicPlayer.enabled = soundSetting == 1;
  }
  /**
   * Full HUD redraw used when the backdrop must be restored; the lives count shows at most 9.
   */
  private static void drawHud() {
    sprites[26].draw(0, screenHeight - 48, 0);
    sprites[28].draw(0, 0, 0);
    drawText(hudX[1], screenHeight - 33, scoreText);
    StringBuffer sb = new StringBuffer();
    sb.append((lives > 9) ? 9 : lives);
    drawText(hudX[0], screenHeight - 36, sb);
    drawFooter();
  }
  // Writes the selected start level as two digits at the end of texts[52].
  private static void updateLevelText() {
    texts[52].setCharAt(texts[52].length() - 1, (char) (selectedLevel % 10 + 48));
    texts[52].setCharAt(texts[52].length() - 2, (char) (selectedLevel / 10 % 10 + 48));
  }
  /**
   * Runs on the event thread: it only records the mask for pollKeys and the raw code for the menu
   * handlers, which clear lastKey once used.
   */
  public synchronized void keyPressed(int keyCode) {
    pendingKeys |= keyToMask(keyCode);
    lastKey = keyCode;
  }
  public synchronized void keyReleased(int keyCode) {
    releasedKeys |= keyToMask(keyCode);
  }
  // Merges pending key events into the held key mask.
  private synchronized void pollKeys() {
    int both = pendingKeys & releasedKeys;
    heldKeys |= pendingKeys;
    heldKeys &= ~releasedKeys;
    heldKeys |= both;
    pendingKeys = 0;
    releasedKeys = both;
  }
  /**
   * The mask is chosen when the key is pressed. In gameplay and name entry the user's bindings are
   * checked first, so a digit bound to jump gives MASK_UP; elsewhere only the fixed codes and
   * digits count.
   */
  private int keyToMask(int keyCode) {
    if (state == 2 || state == 4) {
      if (keyCode == keyUpMapped) {
        return MASK_UP;
      }
      if (keyCode == keyLeftMapped) {
        return MASK_LEFT;
      }
      if (keyCode == keyRightMapped) {
        return MASK_RIGHT;
      }
      if (keyCode == keySoftRightCode || keyCode == keyAltRightCode) {
        return MASK_SOFT_RIGHT;
      }
    }

    if (keyCode == keyUpCode) {
      return MASK_UP;
    }
    if (keyCode == keyDownCode) {
      return MASK_DOWN;
    }
    if (keyCode == keyLeftCode) {
      return MASK_LEFT;
    }
    if (keyCode == keyRightCode) {
      return MASK_RIGHT;
    }
    if (keyCode == keyOkCode) {
      return MASK_OK;
    }
    if (keyCode == keySoftLeftCode || keyCode == keyAltLeftCode) {
      return MASK_SOFT_LEFT;
    }
    if (keyCode == keySoftRightCode || keyCode == keyAltRightCode) {
      return MASK_SOFT_RIGHT;
    }

    // '0' gives 16, and '1' to '9' give 32 doubled for each higher digit; any other code gives 0
    // and is ignored.
    switch (keyCode) {
      case KEY_POUND:
        return MASK_POUND;
      case KEY_STAR:
        return MASK_STAR;
      case KEY_NUM0:
        return MASK_NUM0;
      case KEY_NUM1:
        return 32;
      case KEY_NUM2:
        return 64;
      case KEY_NUM3:
        return 128;
      case KEY_NUM4:
        return 256;
      case KEY_NUM5:
        return 512;
      case KEY_NUM6:
        return 1024;
      case KEY_NUM7:
        return 2048;
      case KEY_NUM8:
        return 4096;
      case KEY_NUM9:
        return 8192;
      default:
        return 0;
    }
  }

  // Called when the canvas is resized; stores the new size and relayouts the rows.
  public void sizeChanged(int newWidth, int newHeight) {

    if (!sizeReady) {
      sizeReady = true;
    }

    if (!sizeReady) {
      sizeReady = true;
    }

    if (newWidth != -1) {
      width = newWidth;
    } else {
      width = getWidth();
    }

    if (newHeight != -1) {
      height = newHeight;
    } else {
      height = getHeight();
    }

    if (screenWidth != width || screenHeight != height) {
      screenWidth = width;
      screenHeight = height;
      layoutRows();
    }

    updateScreenMode();
  }
  // Picks the layout mode; screens other than 240 wide show an orientation notice.
  public void updateScreenMode() {
    heldKeys = 0;
    lastKey = 0;
    needsBackdrop = true;
    redrawAll = true;
    width = getWidth();
    height = getHeight();
    layoutMode = 0;
    if (width != 240 && width < height) {
      layoutMode = 1;
      if (portraitImage == null)
        try {
          portraitImage = Image.createImage("/wr.png");
        } catch (Exception e) {
          portraitImage = null;
        }
    }
    if (width != 240 && width > height) {
      layoutMode = 2;
      if (landscapeImage == null)
        try {
          landscapeImage = Image.createImage("/wo.png");
        } catch (Exception e) {
          landscapeImage = null;
        }
    }
  }

  /**
   * Allows the loop and paint to run again, and resumes music unless the game is paused.
   */
  public void showNotify() {
    if (musicPlayer != null && !paused)
      musicPlayer.resume();
    heldKeys = 0;
    lastKey = 0;
    needsBackdrop = true;
    hidden = false;
    frameReady = true;
    sizeChanged(-1, -1);
  }

  /**
   * Stops the loop and music. Gameplay is left to the menu in the paused state, so continue
   * resumes it through state 14.
   */
  public void hideNotify() {
    hidden = true;
    frameReady = false;
    if (musicPlayer != null)
      musicPlayer.stop(true);

    if (state == 2) {
      setState(0);
      paused = true;
    }
  }

  /**
   * Draws only when the loop has allowed it, and clears frameReady while drawing. Each state draws
   * only what changes, on top of earlier frames; redrawAll and needsBackdrop ask for a full clear
   * or backdrop. The wipe is drawn last, over any state.
   */
  public void paint(Graphics g) {
    if (!frameReady || !running)
      return;
    gfx = g;
    frameReady = false;
    if (layoutMode != 0) {
      clearScreen();
      g.setClip(0, 0, getWidth(), getHeight());
      if ((layoutMode == 1 && portraitImage != null) || (layoutMode == 2 && landscapeImage != null)) {
        Image img = (layoutMode == 1) ? portraitImage : landscapeImage;
        g.drawImage(img, (getWidth() - img.getWidth()) / 2, (getHeight() - img.getHeight()) / 2, 20);
        g.setColor(0xff0000);
        g.fillRect(getWidth() - 15, getHeight() - 15, 10, 10);
      }
      frameReady = true;
      return;
    }
    if (redrawAll) {
      clearScreen();
      redrawAll = false;
    }
    switch (state) {
      case 0: // main menu
        if (needsBackdrop) {
          needsBackdrop = false;
          drawMap(true);
        }
        drawMenuPanel(menuRow);
        sprites[0].draw((screenWidth - sprites[0].width) / 2, 8, 0);
        drawCentered(screenHeight - 24, texts[4]);
        drawCentered(screenHeight - 12, texts[5]);
        break;
      case 1: // level intro
      case 3: // game over
      case 8: { // level clear
        if (needsBackdrop) {
          needsBackdrop = false;
          clearScreen();
        }
        drawMenuPanel(-1);
        break;
      }
      case 2: { // gameplay
        drawMap(false);
        // Rows from one below the player's row up to visibleRows above it are drawn, capped at 20:
        // rowIndex 5 with 8 visible draws rows 4 to 11, and rowIndex 15 stops at row 19.
        int row1 = rowIndex == 0 ? 0 : rowIndex - 1;
        int row2 = rowIndex + visibleRows;
        int rowEnd = (row2 - 1 >= 20) ? 20 : row2;

        for (int i = row1; i < rowEnd; i++) {
          rows[i].draw(rows[i].y - cameraY);
        }
        for (int i = 0; i < platformCount; i++) {
          int y = platforms[i].y - cameraY;
          if (y > -sprites[platforms[i].spriteIndex].height + 16 && y < playHeight && platforms[i].active) {
            platforms[i].draw();
          }
        }
        if (!bonusLevel) {
          for (int i = 0; i < activeEnemies; i++) {
            if (enemies[i].active) {
              int y = enemies[i].y - cameraY;
              if (y > -enemies[i].sprite.height + 16 && y < playHeight) {
                enemies[i].draw();
              }
            }
          }
        }
        drawPlayer(gfx, prevEnergy != energy);
        // The score area is cleared with the HUD colour and redrawn only when the score changed
        // this frame.
        if (prevScore != score) {
          if (score > 100000) {
            score = 99999;
          }
          writeScore(scoreText, score, 0);
          gfx.setColor(14479053);
          setClipRect(hudX[1], screenHeight - 33, 51, 11);
          gfx.fillRect(hudX[1], screenHeight - 33, 51, 11);
          gfx.setColor(0);
          drawText(hudX[1], screenHeight - 33, scoreText);
        }
        if (prevLives != lives) {
          StringBuffer livesText = new StringBuffer();
          livesText.append((lives > 9) ? 9 : lives);
          gfx.setColor(14479053);
          setClipRect(hudX[0], screenHeight - 36, 11, 11);
          gfx.fillRect(hudX[0], screenHeight - 36, 11, 11);
          gfx.setColor(0);
          drawText(hudX[0], screenHeight - 36, livesText);
        }
        drawFooter();
        sprites[27].draw(hudX[2], screenHeight - 58, 1);
        clipToPlayfield(0, 16, 11, 16);
        gfx.drawImage(sprites[29].image, 0, 16, 20);
        clipToPlayfield(screenWidth - 11, 16, 11, 16);
        gfx.drawImage(sprites[29].image, screenWidth - 22, 16, 20);
        setClipRect(0, screenHeight - 64, 11, 16);
        gfx.drawImage(sprites[31].image, 0, screenHeight - 64, 20);
        setClipRect(screenWidth - 11, screenHeight - 64, 11, 16);
        gfx.drawImage(sprites[31].image, screenWidth - 22, screenHeight - 64, 20);
        setClipRect(26, screenHeight - 50, 11, 16);
        gfx.drawImage(sprites[32].image, 26, screenHeight - 50, 20);
        // The HUD animation advances every fourth frame, since the post-increment compares 0 to 3.
        if (frameCounter++ > 2) {
          sprites[33].nextFrame();
          frameCounter = 0;
        }
        sprites[33].draw(21, screenHeight - 34, 0);
        if (wobbling) {
          drawCentered(screenHeight / 2 - wobbleTable[wobbleIndex], texts[messageId]);
        }
        if (needsBackdrop) {
          drawHud();
          needsBackdrop = false;
        }
        break;
      }
      case 4: { // name entry
        if (needsBackdrop) {
          needsBackdrop = false;
          clearScreen();
        }
        // Every third frame the current name slot is blank while the panel draws and is restored
        // afterwards, which makes the cursor blink.
        if (frameCounter++ == 2) {
          frameCounter = 0;
          texts[30].setCharAt(nameLength, ' ');
        }
        drawMenuPanel(-1);
        texts[30].setCharAt(nameLength, (char) (nameCursor + 32));
        sprites[0].draw((screenWidth - sprites[0].width) / 2, 8, 0);
        drawText(screenWidth - texts[18].length() * 10 - 2, screenHeight - 13, texts[18]);
        drawText(2, screenHeight - 13, texts[19]);
        break;
      }
      case 5:
      case 12:
      case 17: { // information screens
        if (needsBackdrop) {
          needsBackdrop = false;
          drawMap(true);
        }
        drawMenuPanel(-1);
        drawText(screenWidth - texts[17].length() * 10 - 2, screenHeight - 13, texts[17]);
        break;
      }
      case 6: { // level resources loading
        // The bar has resCount - 1 steps for the world file being read.
        drawProgressBar(resCount - 1, progress, screenHeight / 2, 6299680);
        drawCentered(screenHeight / 2 + 1, texts[56]);
        break;
      }
      case 7: { // startup loading: splash image, wipe transition or progress bar
        if (loaded && phase == 0 && frameCounter > 0) {
          clearScreen();
          gfx.drawImage(sprites[29].image, -(sprites[29].width - screenWidth) / 2,
              -(sprites[29].height - screenHeight) / 2, 20);
          break;
        }
        // During the startup wipe the title image is shown inside the square at the bottom left
        // that the wipe front has reached.
        if (transitioning) {
          int size = ((wipeEdge + transitionSize >= 0) ? (wipeEdge + transitionSize) : 0);
          setClipRect(0, screenHeight - size, size, size);
          gfx.drawImage(sprites[0].image, -(sprites[0].width - screenWidth) / 2,
              -(sprites[0].height - screenHeight) / 2, 20);
          break;
        }
        if (phase != 0) {
          drawProgressBar(loadTotal, progress, screenHeight - 20, 0);
        }
        if (loaded && phase == -1) {
          drawCentered(screenHeight - 18, texts[14]);
        }
        break;
      }
      case 11: { // sound prompt
        drawCentered(screenHeight / 2, texts[7]);
        drawText(2, screenHeight - 13, texts[27]);
        drawText(screenWidth - 33, screenHeight - 13, texts[12]);
        break;
      }
      case 13: // menu closing animation
        // -2 matches no row, so the closing box draws without a highlight.
        drawMenuPanel(-2);
        break;
      default:
        break;
    }
    if (transitioning) {
      updateWipe();
    }
    frameReady = true;
  }

  /**
   * The clip is reset to the full screen first, so each rectangle replaces the previous clip
   * instead of being intersected with it.
   */
  public static void setClipRect(int drawX, int drawY, int drawWidth, int drawHeight) {
    gfx.setClip(0, 0, screenWidth, screenHeight);
    gfx.clipRect(drawX, drawY, drawWidth, drawHeight);
  }
  public static void clipToPanel(int drawX, int drawY, int drawWidth, int drawHeight) {
    // Limits drawing to the animated box: menuOriginX - 13 is the box's left edge, and menuAnimY
    // and menuAnimH give its current top and height. Negative sizes become empty.
    gfx.setClip(menuOriginX - 13, menuAnimY, (menuAnimW < 0) ? 0 : menuWidth, (menuAnimH < 0) ? 0 : menuAnimH);
    gfx.clipRect(drawX, drawY, (drawWidth < 0) ? 0 : drawWidth, (drawHeight < 0) ? 0 : drawHeight);
  }
  public static void clipToPanelFull(int drawX, int drawY, int drawWidth, int drawHeight) {
    // Same as clipToPanel, but the clip stays empty until the box is more than 16 pixels tall,
    // which keeps side strips and dimmed text hidden early in the animation.
    gfx.setClip(menuOriginX - 13, menuAnimY, (menuAnimW < 0) ? 0 : menuWidth, (menuAnimH <= 16) ? 0 : menuAnimH);
    gfx.clipRect(drawX, drawY, (drawWidth < 0) ? 0 : drawWidth, (drawHeight < 0) ? 0 : drawHeight);
  }
  /**
   * Play area from y 16 to playHeight. An origin right of or below it gives an empty clip.
   */
  public static void clipToPlayfield(int drawX, int drawY, int drawWidth, int drawHeight) {
    gfx.setClip(0, 16, screenWidth, playHeight - 16);
    if ((drawX > screenWidth) || (drawY > playHeight)) {
      gfx.setClip(0, 16, 0, 0);
      gfx.clipRect(0, 16, 0, 0);
    } else {
      gfx.clipRect(drawX, drawY, drawWidth, drawHeight);
    }
  }
  // Reads a big-endian 32-bit int.
  public static int readInt32(int offset, byte[] buf) {
    // Example: bytes 0, 0, 1, 2 give 258. The masks strip the sign extension of each byte.
    int result = 0;
    result |= (buf[offset++] << 24) & 0xff000000;
    result |= (buf[offset++] << 16) & 0xff0000;
    result |= (buf[offset++] << 8) & 0xff00;
    result |= (buf[offset++] & 0xff);
    return result;
  }
  // Writes the low len bytes of value big-endian; returns the position after them.
  public static int writeLong(byte[] dst, int off, long value, int len) {
    // Writing value 13 with len 4 gives 0, 0, 0, 13, the PNG length format.
    for (int shift = len - 1; shift >= 0; shift--) {
      dst[off++] = (byte) (value >>> shift * 8 & 0xFFL);
    }
    return off;
  }
  public static int copyBytes(byte[] src, byte[] dst, int srcStart, int dstStart, int len) {
    for (int i = 0; i < len; i++) {
      dst[dstStart++] = src[srcStart + i];
    }
    return dstStart;
  }
  // CRC-32 over buf[off..off+len-1] using crcTable.
  public static int crc32(byte[] buf, int off, int len) {
    // Starts from all ones and inverts the result, as PNG chunk CRCs expect.
    int crc = -1;
    for (int i = off; i < off + len; i++) {
      crc = crcTable[(crc ^ buf[i]) & 0xFF] ^ crc >>> 8;
    }
    return ~crc;
  }
  // Adler-32 checksum over buf[off..off+len-1].
  private static int adler32(byte[] buf, int off, int len) {
    // Both sums stay below 65521. Bytes 1 and 2 give sum1 4 and sum2 6, returned as 0x00060004.
    int sum1 = 1;
    int sum2 = 0;
    for (int i = off; i < off + len; i++) {
      sum1 = (sum1 + (buf[i] & 0xFF)) % 65521;
      sum2 = (sum2 + sum1) % 65521;
    }
    return sum2 << 16 | sum1;
  }
  public static int randomInt(int range) {
    // The result lies from 0 to range - 1, because the remainder's magnitude is below range.
    return Math.abs(rng.nextInt() % range);
  }
  /**
   * Walking moves 4 pixels per frame and wraps: past x -33, the player's width, it reappears at
   * the right edge, and the reverse on the right. Walking sets walkFrame to 22 when going left and
   * 52 when going right; drawPlayer reads values above 40 when standing as facing right. Standing
   * steps walkFrame by 2 through 0 to 78 and picks idleFrames[walkFrame / 10].
   */
  public static void moveCharacter(int direction) {
    switch (direction) {
      case 0: // walk left
        if (lastDirection != direction) {
          frameIndex = 13;
        } else if (frameIndex-- == sprites[3].frameCount) {
          frameIndex = 13;
        }
        playerX -= 4;
        walkFrame = 22;
        if (playerX <= -33) {
          playerX = screenWidth;
        }
        break;
      case 1: // walk right
        if (lastDirection != direction) {
          frameIndex = 0;
        } else if (++frameIndex == sprites[3].frameCount) {
          frameIndex = 0;
        }
        playerX += 4;
        walkFrame = 52;
        if (playerX >= screenWidth) {
          playerX = -33;
        }
        break;
      case 2: // standing
        if ((walkFrame += 2) == 80) {
          walkFrame = 0;
        }
        frameIndex = idleFrames[walkFrame / 10];
        break;
      default:
        break;
    }
    lastDirection = direction;
  }
  /**
   * The camera and map scroll at take-off are saved, because each step of the arc is an offset
   * from them.
   */
  public static void startJump() {
    jumpMode = 1;
    jumpStep = 0;
    jumpBaseY = cameraY;
    jumpBaseScroll = mapScroll;
  }
  // Per-frame jump step: mode 1 moves up the arc, mode 2 moves back down it.
  public static void updateJump() {
    // The player's screen y never changes: the camera moves along jumpRise and the background
    // along jumpMapRise. Going up runs steps 0 to 7; when the step reaches 8 the player is on the
    // next row, 36 pixels higher, the row spacing. Falling runs the steps downward and lands one
    // row lower when the step reaches -1.
    int direction = jumpMode == 1 ? 1 : -1;
    cameraY = jumpBaseY - jumpRise[jumpStep];
    mapScroll = jumpBaseScroll - jumpMapRise[jumpStep];
    jumpStep += direction;
    // Late in an upward jump the target row is marked as landing and the old one unmarked;
    // checkLanding skips the hole test on a landing row.
    if (jumpStep > 5 && jumpMode == 1 && rowIndex != rows.length - 1) {
      rows[rowIndex + 1].landing = true;
      rows[rowIndex].landing = false;
    }
    if (jumpStep == -1 || jumpStep == jumpRise.length) {
      rowIndex += direction;
      // Above the top row the jump turns into a fall from step 2, with the base one row lower,
      // back onto the top row.
      if (rowIndex == rows.length) {
        jumpMode = 2;
        jumpBaseY = cameraY + 36;
        jumpStep = jumpRise.length - 6;
        return;
      }
      // Each row climbed earns a point, then the landing effect runs and the standing animation
      // resumes.
      if (jumpMode == 1) {
        score++;
      }
      landingEffect[0] = playerX - 11;
      landingEffect[1] = playerY + 21;
      landingEffect[2] = 3;
      landingEffect[3] = 1;
      jumpMode = 0;
      jumpBaseScroll = mapScroll + 25;
      moveCharacter(2);
    }
  }
  // Jumping up: bump into the next row unless the player passes through its hole.
  // Standing: fall through the current row's hole.
  public static void checkLanding() {
    // A bump happens when the next row's screen y lies within the player's 28-pixel height and the
    // 33-pixel-wide player is not fully inside its hole span. The hole span is holeX - 4 to holeX
    // + 64. A bump costs 1 energy and turns the jump into a fall. rowIndex is raised first because
    // finishing the fall lowers it again.
    if (jumpMode == 1) {
      if (rowIndex == rows.length - 1) {
        return;
      }
      int next = rowIndex + 1;
      if (playerY <= rows[next].y - cameraY + 4 && playerY + 28 >= rows[next].y - cameraY
          && (playerX < rows[next].holeX - 4 || playerX + 33 > rows[next].holeX + 60 + 4)) {
        jumpMode = 2;
        rowIndex++;
        jumpStep--;
        energy--;
        // A bump within the first steps sets the camera 6 pixels above the base and shows the bump
        // effect instead of stepping the arc again this frame.
        if (jumpStep < 2) {
          jumpStep--;
          cameraY = jumpBaseY - 6;
          bumpEffect[0] = playerX - 8;
          bumpEffect[1] = playerY - 3;
          bumpEffect[2] = 4;
          bumpEffect[3] = 1;
          return;
        }
        updateJump();
      }
    } else if (jumpMode != 2) {
      // A standing player falls only from a row that is not the floor, not marked as landing and
      // has a hole. The feet must be exactly on the row and the whole body inside the hole span.
      // The fall starts at step 3 with the base one row lower, and costs a point unless noBonus is
      // set.
      if (rows[rowIndex].solid || rows[rowIndex].landing || rows[rowIndex].holeSize == 0) {
        return;
      }
      if (playerY + 28 == rows[rowIndex].y - cameraY && playerX > rows[rowIndex].holeX - 4
          && playerX + 33 < rows[rowIndex].holeX + 60 + 4) {
        jumpMode = 2;
        jumpStep = jumpRise.length - 5;
        jumpBaseY = cameraY + 36;
        if (!noBonus) {
          score--;
        }
        updateJump();
      }
    }
  }
  /**
   * A frame where energy changed draws the hurt sprite. Otherwise standing, jumping and falling
   * use their own sprites, and left-facing jump frames are offset by 4. Facing right means walking
   * right, or standing with walkFrame above 40. Each effect is drawn until its counter passes 0,
   * one frame more than its start value.
   */
  public static void drawPlayer(Graphics g, boolean hurt) {
    if (hurt) {
      if ((walkFrame > 40 && lastDirection == 2) || lastDirection == 1) {
        sprites[34].nextFrame();
      } else {
        sprites[34].previousFrame();
      }
      sprites[34].draw(playerX, playerY, 1);
    } else if (jumpMode == 0) {
      sprites[lastDirection < 2 ? 3 : 5].drawFrame(playerX, playerY, frameIndex, 1);
    } else if (jumpMode == 1) {
      sprites[22].drawFrame(playerX, playerY, (walkFrame > 40 && lastDirection == 2) || lastDirection == 1
          ? jumpUpFrames[jumpStep]
          : (jumpUpFrames[jumpStep] + 4), 1);
    } else if (jumpMode == 2) {
      sprites[21].drawFrame(playerX, playerY, (walkFrame > 40 && lastDirection == 2) || lastDirection == 1
          ? fallFrames[jumpStep]
          : (fallFrames[jumpStep] + 4), 1);
    }
    if (landingEffect[3] == 1) {
      sprites[23].draw(landingEffect[0], landingEffect[1], 0);
      sprites[23].nextFrame();
      if (landingEffect[2]-- == 0) {
        landingEffect[3] = 0;
      }
    }
    if (bumpEffect[3] == 1) {
      sprites[24].draw(bumpEffect[0], bumpEffect[1], 0);
      sprites[24].nextFrame();
      if (bumpEffect[2]-- == 0) {
        bumpEffect[3] = 0;
      }
    }
  }
}
