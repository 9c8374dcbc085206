/*
 * Runs a vertical climbing game on a 240x320 MIDP canvas. A thread in run() calls update() and
 * then repaint() every 55 ms; update() dispatches on the integer state to a handler for each
 * screen, and paint() draws the matching screen. All game data lives in static fields shared by
 * these methods, and changeState() sets up each screen before it stores the new state. Assets come
 * from packed resource files that loadResource() and processResource() read one entry per frame,
 * rebuilding compact image data into full PNG bytes. Menus open and close through an animated
 * frame driven by openMenu(), closeMenu() and drawMenu(), and scores and settings persist in two
 * RMS record stores.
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
 * Implements Runnable so the MIDlet can run the frame loop on its own thread. startGame must run
 * first, because it sets running and builds the object pools the loop uses.
 */
public class GameCanvas extends Canvas implements Runnable
{

	/**
	 * Bits from keyToMask for keys pressed since the last pollInput; keyPressed writes them on the
	 * event thread.
	 */
	private static int pressedKeys;

	/**
	 * Bits for keys released since the last pollInput; after polling it keeps only the keys that
	 * were both pressed and released in that frame.
	 */
	private static int releasedKeys;

	/**
	 * Per-frame held-key bitmask built by pollInput and read by updateGame; changeState and
	 * showNotify clear it so a key held across a screen change is not acted on.
	 */
	private static int heldKeys;

	/**
	 * Pixels the tile columns are shifted left when the map is wider than the view; with mapWidth
	 * and visibleColumns both 8 it stays 0.
	 */
	private static int columnShift;

	/**
	 * Shared frame counter: an animation tick on the intro, play and name-entry screens, and a
	 * 20-frame hold for the splash image on the loading screen.
	 */
	private static int frameCounter;

	/**
	 * How many platforms above platformIndex paint draws; startGame sets it to 8.
	 */
	private static int visibleCount;

	public static boolean running;

	/**
	 * Current level, 1 to 20; every fourth level is a bonus round, and each group of four levels
	 * uses its own resource file.
	 */
	public static int level;

	/**
	 * Meter value that starts at 44, drops by one on each head bump in checkCollision and costs a
	 * life when it reaches 0.
	 */
	public static int energy = 44;

	public static int lives = 3;

	/**
	 * Current score; paint and updateLevelEnd set it to 99999 when it goes above 100000.
	 */
	public static int score;

	/**
	 * Five-digit score text filled by writeScore and drawn in the HUD.
	 */
	public static StringBuffer scoreText = new StringBuffer("00000");

	/**
	 * Number of enemies filled from levelEnemies for the current level.
	 */
	public static int enemyCount;

	/**
	 * Highest level reached; it is the upper end of the selectable start level.
	 */
	public static int maxLevel = 1;

	public static int startLevel = 1;

	/**
	 * True when loadSettings found a full settings store; it changes what the continue item and
	 * the first screen after loading do.
	 */
	public static boolean hasSave;

	/**
	 * Graphics of the paint call in progress; the draw helpers use it, so they work only inside
	 * paint.
	 */
	public static Graphics graphics;

	/**
	 * Twenty platforms stacked 36 pixels apart in scrollPos; platform 0 is the ground.
	 */
	public static Platform[] platforms;

	public static Enemy[] enemies;

	public static Item[] items;

	/**
	 * Strings loaded from the type 4 resource entry; menus and labels refer to them by index.
	 */
	public static StringBuffer[] texts = new StringBuffer[77];

	public static Random random = new Random();

	/**
	 * Current screen id for update and paint; 13 means a menu is closing and 15 means nextState is
	 * entered on the next update. It starts at -1, which paints nothing, until startGame sets the
	 * loading screen.
	 */
	public static int state = -1;

	/**
	 * Main-menu mode: 0 moves through the menu, and 1 to 3 wait for a new key for upBinding to
	 * rightBinding.
	 */
	private static int editSlot;

	/**
	 * Y for the main menu and the name-entry frame, computed in setupScreen(10) from the height of
	 * sprites[0].
	 */
	private static int menuBaseY;

	/**
	 * Key code of the latest press; handlers consume it and set it back to 0, so one press acts
	 * only once.
	 */
	private static int lastKey;

	private static int cursor;

	/**
	 * Row of menuItems shown by the main-menu screen.
	 */
	private static int currentMenu;

	public static ColoJumpMain midlet;

	private static boolean isHighScore;

	private static RecordStore scoreStore;

	/**
	 * Pixel phase of the scrolling menu border strips; drawMenuFrame advances it once per call and
	 * wraps it at the width of sprites[18].
	 */
	private static int edgeScroll;

	/**
	 * Four mutable strips, two vertical and two horizontal, tiled from sprites[18] in
	 * setupScreen(10) for the menu borders.
	 */
	private static Image[] edgeImages = new Image[4];

	/**
	 * Resource file to load: 0 first, then (level - 1) / 4 + 2, then 1, then file 10, after which
	 * it becomes -1 to mark start-up loading as done.
	 */
	private static int resourceGroup = 0;

	/**
	 * Entries processed so far on the current loading screen; it is the filled part of the
	 * progress bar.
	 */
	private static int loadProgress;

	/**
	 * True while a game is in progress; it selects the in-game main menu and is stored in the
	 * settings.
	 */
	private static boolean inGame;

	/**
	 * HUD x positions: the lives digit, the score text, sprites[27] and the meter drawn by
	 * drawMeter.
	 */
	public static int[] hudPositions = new int[] {49, 183, 98, 100};

	/**
	 * Level bonus that starts at 5000, drops by one per frame down to 0 and is paid into the score
	 * at level end.
	 */
	private static int bonusPoints;

	/**
	 * Score at the start of the current level; saveSettings stores this value rather than score.
	 */
	private static int lastScore;

	/**
	 * Requests a full black clear at the start of the next paint.
	 */
	private static boolean needsClear;

	/**
	 * Result of the last processResource call on the loading screen.
	 */
	private static boolean loadFinished;

	/**
	 * Score, lives and meter at the start of the frame; paint compares them with the current
	 * values so it redraws only the HUD parts that changed.
	 */
	private static int prevScore;

	private static int prevLives;

	private static int prevEnergy;

	/**
	 * Number of items updated and drawn: 30 in a bonus round, otherwise the length of the
	 * level's levelItems row.
	 */
	private static int itemCount;

	/**
	 * True while the canvas is shown and neither update nor paint is running; run and paint both
	 * skip their work while it is false.
	 */
	public static boolean visible;

	/**
	 * True between hideNotify and showNotify, so an update that was running when the canvas was
	 * hidden leaves visible false.
	 */
	private static boolean hidden;

	/**
	 * True once the key is taken: the exit opens, and dropping through a platform opening no longer
	 * costs a point.
	 */
	public static boolean hasKey;

	public static boolean bonusRound;

	/**
	 * Frames left in a bonus round; the level ends at 0, and a warning banner shows at 100.
	 */
	public static int bonusTimer;

	/**
	 * Whether the banner texts[messageIndex] is drawn; it stays on for flashDuration more frames.
	 */
	public static boolean flashing;

	public static int flashDuration;

	public static int messageIndex;

	public static int flashIndex;

	/**
	 * Vertical bounce offsets for the banner, one per frame, so the banner rises up to 28 pixels
	 * above y 160.
	 */
	private static int[] flashOffsets = new int[] {0, 8, 16, 22, 26, 28, 26, 22, 16, 8};

	/**
	 * Pixel scroll of the map during play; drawMapView(false) picks the first tile row from it.
	 */
	public static int mapScroll;

	/**
	 * Size of the tile sheet in 30-pixel tiles, taken from sprites[6] in computeMapBounds.
	 */
	public static int tileRows;

	public static int tileCols;

	/**
	 * Working values of drawMapView: the first and end row drawn, the y of the first row, and the
	 * y of the current row.
	 */
	public static int firstRow;

	public static int firstOffset;

	public static int rowY;

	public static int lastRow;

	/**
	 * Tile columns drawn per row; startGame adds one when the map is wider than the view, to cover
	 * the partial column.
	 */
	private static int visibleColumns;

	/**
	 * Maximum tile rows drawn per frame; 11 rows of 30 pixels cover the 320-pixel screen.
	 */
	private static int drawRows;

	/**
	 * First map column drawn, which centres the view on a wider map; it is 0 when mapWidth equals
	 * visibleColumns.
	 */
	private static int colOffset;

	/**
	 * Tile map as [row][column] indices into the sprites[6] sheet, each stored as its resource
	 * byte minus one.
	 */
	public static byte[][] mapData;

	/**
	 * Bytes per map row, used to split the map resource into rows.
	 */
	public static int mapWidth = 8;

	/**
	 * CRC-32 table built in startGame and used by crc32.
	 */
	private static int[] crcTable = new int[256];

	/**
	 * Step count passed to the loading screen's progress bar; it is 39 after startGame.
	 */
	public static int loadSteps;

	/**
	 * Asks paint to redraw the static background of the current screen once.
	 */
	private static boolean redrawBackground;

	/**
	 * Menu row that was active when select was pressed; if the menu changed, the frame is closed
	 * and reopened.
	 */
	private static int savedMenu;

	/**
	 * Wipe direction: a positive value sweeps lines up from offset 0, a negative one runs back
	 * from offset 560.
	 */
	private static int transitionDir;

	/**
	 * Both the number of stripes and the number of lines per stripe in the wipe.
	 */
	private static int stripeWidth = 20;

	/**
	 * Wipe stripes, each as {start offset, fill mark}.
	 */
	private static int[][] stripes;

	/**
	 * Offset of the leading stripe, used for the wipe's clip and its end test.
	 */
	private static int stripeEdge;

	/**
	 * State that changeState(15) enters after a wipe or a closing menu.
	 */
	public static int nextState;

	/**
	 * True while the wipe runs; paint then calls drawStripes after drawing the screen.
	 */
	private static boolean transitioning;

	/**
	 * Table of the open resource file, one {type, byte size} pair per entry, read by loadResource.
	 */
	private static int[][] resourceEntries;

	private static int resourceIndex;

	/**
	 * Entry count of the open resource file; after file 10 is opened it also sizes the
	 * SoundPlayer.
	 */
	public static int resourceCount;

	/**
	 * Next entry of the open resource file; processResource reads one entry per call.
	 */
	public static int resourceCursor;

	/**
	 * Next free slot of pngChunks for type 2 entries that are not maps.
	 */
	public static int chunkCount = 0;

	private static DataInputStream resourceStream;

	/**
	 * Sprite slots filled by image entries at the index given in their header; some slots are set
	 * to null to free memory once they are no longer needed.
	 */
	public static Sprite[] sprites = new Sprite[35];

	/**
	 * Sound setting, 0 or 1; it selects menu 9 or 10 and the label texts[49 + soundMode].
	 */
	private static int soundMode;

	/**
	 * Glyph index (character minus 32) shown at the name cursor; 33 gives 'A'.
	 */
	private static int charIndex;

	/**
	 * Position being edited in the name texts[30].
	 */
	private static int nameCursor;

	private static char[] nameChars = new char[16];

	/**
	 * Keys for up, left and right during play and name entry; startGame sets them to the direction
	 * keys, and the key menu can change them, with each kept different from the other two.
	 */
	private static int upBinding = 1;

	private static int leftBinding = 2;

	private static int rightBinding = 5;

	/**
	 * Device key codes set in startGame and compared by keyToMask and keyToChar.
	 */
	private static int keyUp;

	private static int keyDown;

	private static int keyLeft;

	private static int keyRight;

	private static int keySelect;

	private static int keySoftLeft = -6;

	private static int keySoftRight = -7;

	/**
	 * Screen x of each tile column: 30 pixels apart, minus columnShift.
	 */
	private static int[] columnOffsets;

	private static int scrollRange;

	/**
	 * Last value passed to setWalkDirection: 0 left, 1 right, 2 idle.
	 */
	private static int lastDir;

	/**
	 * Idle animation phase, 0 to 78; walking sets it to 22 or 52, so idling starts from a pose,
	 * and values over 40 pick the other facing in drawScene.
	 */
	private static int walkPhase;

	/**
	 * Idle frames, one for each 10 units of walkPhase.
	 */
	private static int[] idleFrames = new int[] {2, 4, 3, 4,
			2, 0, 1, 0};

	/**
	 * Climbing and falling frames indexed by stepIndex; drawScene adds 4 for the other facing.
	 */
	private static int[] upFrames = new int[] {0, 1, 1, 2,
			2, 3, 3, 3};

	private static int[] downFrames = new int[] {3, 2, 2, 1,
			1, 1, 0, 0};

	/**
	 * Camera and map offsets for each step of a climb; the last step moves the camera 36 pixels,
	 * one platform spacing, and the map 25.
	 */
	private static int[] cameraSteps = new int[] {0, 15, 27, 36,
			42, 45, 42, 36};

	private static int[] mapSteps = new int[] {0, 11, 19, 25,
			29, 31, 29, 25};

	/**
	 * Current step of a climb or fall into cameraSteps and mapSteps; it rises while climbing and falls
	 * while dropping.
	 */
	private static int stepIndex;

	/**
	 * Camera and mapScroll at the start of a step, the bases that stepSlide subtracts from.
	 */
	private static int savedCamera;

	private static int savedMapScroll;

	/**
	 * Player top-left on screen; the collision tests treat the player as 33 pixels wide and 28
	 * high.
	 */
	public static int playerX;

	public static int playerY;

	/**
	 * 0 standing or walking, 1 climbing to the next platform, 2 falling back one platform.
	 */
	public static int scrollState;

	/**
	 * Camera in platform scrollPos units: an object's screen y is scrollPos - cameraY.
	 */
	public static int cameraY;

	/**
	 * Platform the player stands on; a climb adds one and a fall takes one away.
	 */
	public static int platformIndex;

	public static int playerFrame;

	/**
	 * Short effect after a landing: {x, y, frames left, active}.
	 */
	public static int[] pointsEffect = new int[4];

	/**
	 * Short effect after a head bump, with the same layout as pointsEffect.
	 */
	public static int[] hitEffect = new int[4];

	/**
	 * Fixed bytes that processResource copies to the start of every rebuilt image.
	 */
	public static final byte[] pngSignature = new byte[] {-119, 80,
			78, 71, 13, 10, 26, 10};

	/**
	 * Fixed bytes written at the end of every rebuilt image.
	 */
	public static final byte[] pngEnd = new byte[] {0, 0, 0, 0,
			73, 69, 78, 68, -82, 66, 96, -126};

	/**
	 * Chunk type bytes written into rebuilt images.
	 */
	public static final byte[] pngIhdr = new byte[] {73, 72, 68, 82};

	public static final byte[] pngPlte = new byte[] {80, 76, 84, 69};

	public static final byte[] pngIdat = new byte[] {73, 68, 65, 84};

	public static final byte[] pngTrns = new byte[] {116, 82, 78, 83};

	/**
	 * Fixed header bytes written after width and height.
	 */
	public static final byte[] pngHeaderTail = new byte[] {8, 3, 0, 0,
			0};

	/**
	 * Menus as lists of texts indices; updateMainMenu acts on the text index of the chosen row, so
	 * an item keeps its action in any menu. showLevelIntro rewrites entry 1 of row 6 for each level
	 * group.
	 */
	public static int[][] menuItems = new int[][] {{0, 1, 2, 68,
			76, 3}, {26, 0, 1, 3}, {4, 5}, {9,
			10, 11, 8}, {16, 29, 30}, {31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41}, {63, 58, 6, 43, 6, 42, 14}, {44, 29, 45, 46}, {15, 29, 14}, {47, 48, 52, 8}, {47, 52, 8}, {44, 29, 64}, {65, 29, 66, 29, 67}, {68, 29, 69, 70, 29, 71, 72, 29, 73, 29, 74, 29, 75}};

	/**
	 * Ten best scores in descending order, matching the rows texts[32] to texts[41].
	 */
	public static int[] highScores = new int[] {1000, 900, 800, 700,
			600, 500, 400, 300, 200, 100};

	/**
	 * For each level, groups of sprite slots passed to Enemy.init with the group index. Every
	 * fourth entry is empty because those levels are bonus rounds, which never read it.
	 */
	public static int[][][] levelEnemies = new int[][][] {{{11}, {8, 10, 11, 12, 11}, new int[0]}, {{12}, {8, 10, 11, 12, 11},
	{9}}, {{11, 12}, {8, 10, 12, 10, 12}, {9}}, new int[0][], {{9,
	10}, {10, 10, 11, 9, 11}, {12}}, {{10, 8}, {8, 9, 10,
	11, 8, 9}, {12}}, {{9, 8}, {8, 10, 11, 10, 8, 9},
	{12}}, new int[0][], {{12, 10, 8}, {8, 9, 10, 12, 10, 12}, {11}}, {{10, 12, 8}, {8, 9, 9, 9, 10, 10}, {11, 11}}, {{8, 9, 10}, {8, 9, 9, 10, 12, 12}, {11, 11}}, new int[0][], {{9,
	10, 11}, {9, 10, 11, 12, 11}, {8, 8}}, {{9, 12, 10}, {9, 11, 12, 11, 12, 9}, {8, 8}}, {{9, 10, 11, 12}, {10, 10, 11, 12, 11, 12}, {8, 8}}, {{8, 9,
	11, 10}, {8, 11, 12, 12, 9, 9}, {12, 12, 12}}, {{8, 9, 11, 10, 9}, {8, 9, 11, 12, 9, 10}, {12, 12, 12}}, {{8, 9, 11, 10, 9, 12}, {8, 9, 11, 10, 9, 10}, {12, 12, 12}}, new int[0][]};

	/**
	 * For each level, the types passed to Item.init, one per item; the rows for bonus levels
	 * are empty.
	 */
	public static int[][] levelItems = new int[][] {new int[] {14, 16, 16, 16, 19, 20}, new int[] {14, 17, 16, 16, 19, 20}, new int[] {14, 17, 16, 16, 19, 20}, new int[0],
	new int[] {15, 14, 17, 16, 16, 16, 19, 20}, new int[] {15, 14, 17, 16,
	16, 16, 19, 20}, new int[] {13, 15, 14, 17, 16, 16, 16, 19, 20}, new int[0], new int[] {15, 14, 17, 16, 16, 16, 19, 20}, new int[] {15, 14, 17, 17, 16,
	16, 16, 19, 20}, new int[] {13, 15, 14, 17, 17, 16, 16, 16, 19, 20}, new int[0], new int[] {15, 14, 17, 17, 16, 16,
	16, 19, 20}, new int[] {15, 14, 17, 17, 16, 16, 16,
	16, 19, 20}, new int[] {13, 15, 14, 17, 17, 16, 16, 16,
	16, 19, 20}, new int[0], new int[] {13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20}, new int[] {13, 15, 14, 17, 17, 16,
	16, 16, 16, 19, 20}, new int[] {13, 15, 15, 14, 17, 17, 16, 16,
	16, 16, 19, 20}, new int[0]};

	/**
	 * Chunks read from type 2 entries and inserted into rebuilt images: slot 0 always, slot 1
	 * unless flag 8 is set.
	 */
	public static byte[][] pngChunks = new byte[][] {null, null, null, null};

	public static SoundPlayer soundPlayer;

	/**
	 * Exit result: 0 closes the MIDlet, and any other value is passed to ErrorScreen after the
	 * loop ends.
	 */
	private static int exitCode = 0;

	/**
	 * Menu animation phase: 1 while the width changes, 2 while the height and slide change, 0 when
	 * fully open and accepting keys.
	 */
	private static int menuPhase;

	/**
	 * Layout of the open menu from openMenu: text left, first-row y, row height 13, full size and
	 * longest item length.
	 */
	private static int menuLeft;

	private static int itemsTop;

	private static int menuTop;

	private static int itemHeight;

	private static int menuWidth;

	private static int menuHeight;

	private static int maxItemChars;

	/**
	 * Row of menuItems being drawn.
	 */
	private static int menuId;

	/**
	 * Frame background: 1 redraws the full map behind the menu, 2 clears to black, and any other
	 * value tiles sprites[30].
	 */
	private static int menuStyle;

	/**
	 * Current animated height of the frame, starting at 20.
	 */
	private static int menuHeightGrow;

	/**
	 * Current top of the frame while it slides.
	 */
	private static int menuSlideY;

	/**
	 * Slide step per frame: +5 while opening; closeMenu negates it.
	 */
	private static int slideDir;

	/**
	 * Cursor row chosen at select, kept on screen while the menu closes.
	 */
	private static int savedOption;

	/**
	 * Current animated width, starting at 20 and changed by 10 per frame.
	 */
	private static int menuWidthGrow;

	public GameCanvas()
	{
		setFullScreenMode(true);
	}

	/**
	 * Prepares everything before the loop runs: key codes, object pools, the CRC table, the column
	 * layout and saved settings, then starts loading resource file 0. run exits at once unless
	 * this method has set running first.
	 */
	public void startGame(ColoJumpMain main)
	{
		running = true;
		GameCanvas.midlet = main;
		keyUp = -1;
		keyDown = -2;
		keyLeft = -3;
		keyRight = -4;
		keySelect = -5;
		keySoftLeft = -6;
		keySoftRight = -7;
		// Default play keys are the direction keys; loadSettings below may replace them with saved
		// ones.
		GameCanvas.upBinding = keyUp;
		GameCanvas.leftBinding = keyLeft;
		GameCanvas.rightBinding = keyRight;
		GameCanvas.visibleCount = 8;
		platforms = new Platform[20];
		enemies = new Enemy[15];
		items = new Item[30];

		// CRC-32 lookup table for the PNG chunks rebuilt in processResource
		for (int index = 0; index < crcTable.length; ++index)
		{
			int crc = index;

			for (int j = 0; j < 8; ++j)
			{
				if ((crc & 1) != 0)
				{
					crc = 0xedb88320 ^ crc >>> 1;
				}
				else
				{
					crc >>>= 1;
				}
			}

			crcTable[index] = crc;
		}

		// Platform 0 sits at 232 and each next one 36 pixels higher, so platform 19 is at 232 - 19
		// * 36 = -452.
		int platformY = 232;

		int i;
		for (i = 0; i < 20; ++i)
		{
			platforms[i] = new Platform();
			platforms[i].scrollPos = platformY;
			platformY -= 36;
		}

		// The ground platform is the only one checkCollision never drops the player through.
		platforms[0].ground = true;

		for (i = 0; i < 15; ++i)
		{
			enemies[i] = new Enemy();
		}

		for (i = 0; i < 30; ++i)
		{
			items[i] = new Item();
		}

		GameCanvas.visibleColumns = 8;
		// With mapWidth 8 and visibleColumns 8, colOffset is 0 and the branch is skipped, giving
		// columnOffsets 0, 30, ... 210 to fill 240 pixels.
		colOffset = (GameCanvas.mapWidth - GameCanvas.visibleColumns) / 2;
		if (GameCanvas.visibleColumns < GameCanvas.mapWidth)
		{
			int mapPixels = GameCanvas.mapWidth * 30;
			int viewPixels = GameCanvas.visibleColumns * 30;
			columnShift = Math.abs((mapPixels - viewPixels) / 2 - colOffset * 30);
			GameCanvas.visibleColumns++;
		}

		columnOffsets = new int[GameCanvas.visibleColumns];

		for (i = 0; i < columnOffsets.length; ++i)
		{
			columnOffsets[i] = 30 * i - columnShift;
		}

		GameCanvas.drawRows = 11;
		GameCanvas.loadSteps = 37;
		GameCanvas.loadSteps += 2;
		// Settings load before the first state, so a saved level, score and bindings are in place.
		loadSettings();
		changeState(7);
		needsClear = true;
		// Menu row 0 lists text 76 as an item.
		texts[76] = new StringBuffer("MORE GAMES");
	}

	/**
	 * Sets up the screen for newState and then stores it. A few cases rewrite newState first, and
	 * held keys are cleared so a held key does not carry into the new screen.
	 */
	public static void changeState(int newState)
	{
		switch (newState)
		{
			case 0:
				setupScreen(0);
				break;

			case 1:
				showLevelIntro();
				break;

			case 2:
				startLevel();
				break;

			case 3:
				showGameOver();
				break;

			case 4:
				showNameEntry();
				break;

			// state is set before showInfoScreen because that method reads it to choose menu 13 for
			// state 12; the menu tune restarts only when coming from a screen other than the main
			// menu.
			case 5:
			case 12:
				if (GameCanvas.state != 0)
				{
					GameCanvas.soundPlayer.play(0, -1);
				}

				GameCanvas.state = newState;
				showInfoScreen();
				break;

			// Loader for a new level group: sound is switched on and the level's file is opened,
			// and updateLoader then reads it.
			case 6:
				lastKey = 0;
				loadProgress = 0;
				GameCanvas.soundPlayer.requestStop(true);
				needsClear = true;
				loadResource(resourceGroup);
				break;

			// Frees the splash image, picks the level's resource file and falls through into case
			// 7 without a break, so it ends in the loading state.
			case 10:
				sprites[0] = null;
				resourceGroup = (GameCanvas.level - 1) / 4 + 2;
				newState = 7;
				System.gc();

			case 7:
				loadProgress = 0;
				loadResource(resourceGroup);
				break;

			case 8:
				showLevelClear();
				break;

			case 11:
				refresh();
				break;

			// Resumes a paused game: it enters play without calling startLevel, so the level's
			// positions stay as they were.
			case 14:
				GameCanvas.soundPlayer.play(1, -1);
				redrawBackground = true;
				newState = 2;
				break;

			default:
				break;
		}

		GameCanvas.state = newState;
		heldKeys = 0;
	}

	/**
	 * Mode 0 opens the main menu. Mode 10 is one-time setup after loading and needs the sprites
	 * and texts to be loaded already.
	 */
	private static void setupScreen(int mode)
	{
		GameCanvas.editSlot = mode;
		int j;

		switch (mode)
		{
			case 0:
				if (state == 2)
				{
					GameCanvas.soundPlayer.requestStop(false);
				}

				currentMenu = 0;
				if (inGame)
				{
					currentMenu = 1;
				}

				// Opens menu 0, or menu 1 during a game, 13 pixels above menuBaseY with the map
				// behind it.
				openMenu(menuBaseY - 13, currentMenu, 1, 5);
				cursor = 0;
				GameCanvas.lastKey = 0;
				edgeScroll = 0;
				redrawBackground = true;
				updateSoundLabel();
				if (state != 2)
				{
					GameCanvas.soundPlayer.play(0, -1);
				}
				break;

			case 10:
				// Each strip is 210 pixels long, 21 tiles of 10 pixels, using frames 4 to 7 of
				// sprites[18] for the left, right, top and bottom strips.
				edgeImages[0] = Image.createImage(7, 210);
				edgeImages[1] = Image.createImage(7, 210);
				edgeImages[2] = Image.createImage(210, 7);
				edgeImages[3] = Image.createImage(210, 7);
				Graphics g1 = edgeImages[0].getGraphics();
				Graphics g2 = edgeImages[1].getGraphics();
				Graphics g3 = edgeImages[2].getGraphics();
				Graphics g4 = edgeImages[3].getGraphics();

				for (j = 0; j < 21; ++j)
				{
					sprites[18].draw(g1, 0, j * 10, 4);
					sprites[18].draw(g2, 0, j * 10, 5);
					sprites[18].draw(g3, j * 10, 0, 6);
					sprites[18].draw(g4, j * 10, 0, 7);
				}

				loadScores();
				computeMapBounds();
				scrollRange = (GameCanvas.mapData.length * 30 - 320) / 32;
				updateSoundLabel();
				updateLevelLabel();
				// Centres sprites[0] plus 80 pixels in the 320-pixel height and puts the menu
				// below sprites[0]; a height of 100 gives 100 + (320 - 180) / 2 = 170.
				menuBaseY = sprites[0].height + (320 - (sprites[0].height + 80)) / 2;
				// Writes each binding's character into the last position of its key-menu label.
				GameCanvas.texts[9].setCharAt(GameCanvas.texts[9].length() - 1, (char) keyToChar(
						GameCanvas.upBinding));
				GameCanvas.texts[10].setCharAt(GameCanvas.texts[10].length() - 1, (char) keyToChar(
						GameCanvas.leftBinding));
				GameCanvas.texts[11].setCharAt(GameCanvas.texts[11].length() - 1, (char) keyToChar(
						GameCanvas.rightBinding));
				Platform.buildTiles();
				System.gc();
				break;

			default:
				break;
		}

	}

	/**
	 * Shows the level intro (menu 6) before play; the intro lines are rebuilt from the current
	 * level and lives.
	 */
	private static void showLevelIntro()
	{
		inGame = true;
		frameCounter = 2;
		lastKey = 0;
		isHighScore = false;
		Enemy.freezeTimer = 0;
		writeScore(scoreText, GameCanvas.score, 0);
		soundPlayer.requestStop(false);
		needsClear = true;
		texts[42] = new StringBuffer();
		texts[42].append(texts[13]).append(level);
		texts[43] = new StringBuffer();
		texts[43].append("   X  ").append(lives);
		// Picks one of the texts from 58 onward for each group of four levels; level 5 gives 59.
		menuItems[6][1] = 58 + (level - 1) / 4;
		openMenu(109, 6, 2, 5);
		System.gc();
	}

	/**
	 * Resets the camera and player for the current level and fills either the normal enemies and
	 * items or the 30 bonus-round items. computeMapBounds runs first so mapScroll starts at the
	 * bottom of the map.
	 */
	private static void startLevel()
	{
		frameCounter = 0;
		lastKey = 0;
		hasKey = false;
		bonusRound = false;
		if (level % 4 == 0)
		{
			bonusRound = true;
		}

		computeMapBounds();
		// The player is centred on the 240-pixel width and stands on the ground at y 204.
		playerX = 120 - sprites[5].width / 2;
		playerY = 204;
		cameraY = 0;
		GameCanvas.platformIndex = 0;
		scrollState = 0;
		if (!bonusRound)
		{
			GameCanvas.enemyCount = 0;
			Enemy.clearUsedPositions();

			int i;
			// Each group i of levelEnemies gives enemies of kind i, filled in order from slot 0, so
			// enemyCount ends as the total.
			for (i = 0; i < GameCanvas.levelEnemies[level - 1].length; ++i)
			{
				for (int j = 0; j < GameCanvas.levelEnemies[level - 1][i].length;
						++j)
				{
					enemies[GameCanvas.enemyCount].init(i, GameCanvas.levelEnemies[level - 1][i][j]);
					GameCanvas.enemyCount++;
				}
			}

			Enemy.clearUsedPositions();

			for (i = 0; i < GameCanvas.levelItems[level - 1].length; ++i)
			{
				items[i].init(levelItems[level - 1][i]);
			}

			GameCanvas.messageIndex = 54;
			GameCanvas.bonusPoints = 5000;
		}
		else
		{
			// Bonus items come in pairs on rows 2, 2, 3, 3 and so on, alternating 80 pixels in
			// from the left and right edges; i = 3 sits on row 3 on the right.
			for (int i = 0; i < 30; ++i)
			{
				items[i].type = 17;
				items[i].active = true;
				items[i].timer = 0;
				items[i].frame = 0;
				items[i].y = 272 - sprites[17].height - (i / 2 + 2) * 36 - 4;
				items[i].x = 120 + (i % 2 == 0 ? -80 : 80 - sprites[17].width);
			}

			GameCanvas.bonusTimer = 500;
			GameCanvas.messageIndex = 28;
		}

		// Reopens every platform opening that was closed during the previous level.
		for (int j = 0; j < 20; ++j)
		{
			platforms[j].closed = false;
		}

		// The level banner shows for 51 frames.
		flashing = true;
		GameCanvas.flashDuration = 50;
		if (GameCanvas.bonusRound)
		{
			itemCount = 30;
		}
		else
		{
			itemCount = GameCanvas.levelItems[level - 1].length;
		}

		soundPlayer.play(1, -1);
		redrawBackground = true;
		pointsEffect[3] = 0;
		hitEffect[3] = 0;
		heldKeys = 0;
		System.gc();
	}

	/**
	 * Level-clear screen: menu 12 after level 20, menu 11 after a bonus round, otherwise menu 7
	 * with the bonus tally.
	 */
	private static void showLevelClear()
	{
		energy = 44;
		inGame = false;
		lastKey = 0;
		needsClear = true;
		GameCanvas.soundPlayer.requestStop(true);
		if (GameCanvas.level + 1 != 21)
		{
			if (GameCanvas.bonusRound)
			{
				openMenu(130, 11, 2, 5);
			}
			else
			{
				openMenu(130, 7, 2, 5);
			}
		}
		else
		{
			openMenu(130, 12, 2, 5);
		}

	}

	/**
	 * Game-over screen. Because the table is sorted in descending order, the first match from the
	 * end means score is at least the lowest entry.
	 */
	private static void showGameOver()
	{
		inGame = false;
		needsClear = true;
		GameCanvas.soundPlayer.requestStop(false);
		lastKey = 0;

		for (int i = highScores.length - 1; i >= 0; --i)
		{
			if (score >= highScores[i])
			{
				isHighScore = true;
				break;
			}
		}

		openMenu(143, 8, 2, 5);
	}

	/**
	 * Centres the score-table menu vertically; with 11 rows the frame is 11 * 13 + 24 = 167 high
	 * and its top is (320 - 167 - 2) / 2 = 75.
	 */
	private static void showInfoScreen()
	{
		redrawBackground = true;
		int menu = state == 12 ? 13 : 5;
		int top = (320 - (menuItems[menu].length * 13 + 26 - 2) - 2) / 2;
		openMenu(top, menu, 1, 5);
		lastKey = 0;
	}

	/**
	 * Blanks the name and starts the cursor at position 0 on 'A'.
	 */
	private static void showNameEntry()
	{
		needsClear = true;
		GameCanvas.soundPlayer.play(0, -1);
		GameCanvas.charIndex = 33;
		GameCanvas.nameCursor = 0;
		frameCounter = 0;
		GameCanvas.lastKey = 0;

		for (int i = 0; i < GameCanvas.texts[30].length(); ++i)
		{
			GameCanvas.texts[30].setCharAt(i, ' ');
		}

		int top = menuBaseY - 4;
		openMenu(top, 4, 2, 5);
	}

	/**
	 * Starts a diagonal wipe of edgeWidth stripes with edgeWidth lines each, placed before offset
	 * 0 when going forward or at offset 560 when going back. With 10, the forward stripes start at
	 * -100, -90, ... -10 with fill marks 9 down to 0, and stripeEdge is -10.
	 */
	private static void startTransition(int direction, int nextStateId,
			int edgeWidth)
	{
		stripeWidth = edgeWidth;
		GameCanvas.nextState = nextStateId;
		transitionDir = direction;
		GameCanvas.transitioning = true;
		stripes = new int[stripeWidth][2];
		int i;

		if (GameCanvas.transitionDir >= 0)
		{
			i = -stripeWidth * edgeWidth;
		}
		else
		{
			i = 560;
		}

		for (int j = 0; j < stripes.length; ++j)
		{
			stripes[j][0] = i + stripeWidth * j;
			stripes[j][1] = stripeWidth - j - 1;
		}

		stripeEdge = i + (stripes.length - 1) * stripeWidth;
	}

	private static void refresh()
	{
		needsClear = true;
	}

	/**
	 * Draws one frame of the wipe in black. Each stripe draws the lines from its fill mark to its
	 * end, and the mark moves one line per frame; once the mark reaches the end, the stripe jumps
	 * a whole band ahead and stripeEdge moves with it. When the edge passes the far end, the wipe
	 * stops and state 15 enters nextState.
	 */
	private static void drawStripes()
	{
		GameCanvas.graphics.setColor(0);
		// Limits drawing to the square at the bottom-left reached by the leading stripe.
		setClipRect(0, 320 - (stripeEdge + stripeWidth), stripeEdge + stripeWidth, stripeEdge + stripeWidth);
		int i;
		int j;

		if (GameCanvas.transitionDir > 0)
		{
			for (j = 0; j < stripes.length; ++j)
			{
				for (i = stripes[j][0] + stripes[j][1]; i <
						stripes[j][0] + stripeWidth; ++i)
				{
					drawStripeLine(i);
				}

				++stripes[j][1];
				if (stripes[j][1] == stripeWidth)
				{
					stripes[j][1] = 0;
					stripes[j][0] += stripeWidth * stripes.length * GameCanvas.transitionDir;
					stripeEdge += stripeWidth * transitionDir;
				}
			}
		}
		else
		{
			for (j = stripes.length - 1; j >= 0; --j)
			{
				for (i = stripes[j][0] + stripeWidth; i > stripes[j][0] + stripes[j][1];
						--i)
				{
					drawStripeLine(i);
				}

				--stripes[j][1];
				if (stripes[j][1] == -1)
				{
					stripes[j][1] = stripeWidth - 1;
					stripes[j][0] += stripeWidth * stripes.length * GameCanvas.transitionDir;
					stripeEdge += stripeWidth * transitionDir;
				}
			}
		}

		int x;
		// Going forward, the area behind the leading line is filled with parallel lines each
		// frame, so it stays covered.
		if (GameCanvas.transitionDir > 0)
		{
			x = 320 - stripeEdge >= 0 ? 0 : stripeEdge - 320;
			j = stripeEdge > 240 ? 240 : stripeEdge;

			while (x <= stripeEdge)
			{
				i = 320 - stripeEdge;
				int endX = stripeEdge;
				int endY = 320 - x;
				if (i < 0)
				{
					i = 0;
					endX = 240;
					endY = 240 - x;
				}

				GameCanvas.graphics.drawLine(x, i, endX, endY);
				++x;
			}
		}

		// 560 is the largest offset drawStripeLine uses, where its line shrinks to the top-right
		// corner (240, 0).
		if (stripeEdge >= 560 + stripeWidth * (stripes.length - 1) && GameCanvas.transitionDir > 0
				|| stripeEdge <= -stripeWidth && GameCanvas.transitionDir < 0)
		{
			GameCanvas.transitioning = false;
			stripes = null;
			System.gc();
			GameCanvas.lastKey = 0;
			changeState(15);
		}

	}

	/**
	 * Draws the 45-degree line whose points satisfy x - y = offset - 320, clipped to the screen:
	 * it starts on the left edge for offsets up to 320 and on the top edge beyond that. Offset 100
	 * runs from (0, 220) to (100, 320); offset 400 runs from (80, 0) to (240, 160).
	 */
	private static void drawStripeLine(int offset)
	{
		int startX = 0;
		int startY = 320 - offset;
		int endX = offset;
		int endY = 320;
		if (startY <= 320 && (startY >= 0 || startY >= -240))
		{
			if (startY < 80 && startY >= 0)
			{
				endX = 240;
				endY = 320 - (80 - startY);
			}

			if (startY < 0)
			{
				startX = startY * -1;
				endX = 240;
				endY = 320 - (80 + startX);
				startY = 0;
			}

			GameCanvas.graphics.drawLine(startX, startY, endX, endY);
		}
	}

	/**
	 * Folds key events into heldKeys, then runs the handler for the current state; handlers read
	 * lastKey for single presses and heldKeys for keys held down.
	 */
	private void update()
	{
		pollInput();
		switch (GameCanvas.state)
		{
			case 0:
				updateMainMenu();
				break;

			case 1:
				updateLevelIntro();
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
				updateInfoScreen();
				break;

			case 6:
				updateLoader();
				break;

			case 7:
				updateLoadingScreen();
				break;

			case 8:
				updateLevelEnd();
				break;

			case 11:
				updateSoundPrompt();
				break;

			// Second half of a two-step change: a wipe or a menu close sets state 15, and the
			// following frame enters nextState.
			case 15:
				changeState(GameCanvas.nextState);
				break;

			default:
				break;
		}
	}

	/**
	 * Frame loop of one update and one paint about every 55 ms, yielding until the frame time has
	 * passed. serviceRepaints waits for paint to finish, so the next update does not start during
	 * a paint. Any exception ends the loop and shows ErrorScreen code 3 with its message.
	 */
	public void run()
	{
		long frameStart = 0L;

		try
		{
			while (GameCanvas.running)
			{
				frameStart = System.currentTimeMillis();
				// visible is false while the canvas is hidden, so the game freezes then; clearing
				// it during update makes any paint that arrives meanwhile return at once.
				if (visible)
				{
					visible = false;
					update();
					visible = !hidden;
					repaint();
					serviceRepaints();
				}

				while (System.currentTimeMillis() - frameStart < 55L)
				{
					Thread.yield();
				}
			}
		}
		catch (Exception e)
		{
			(new ErrorScreen(midlet)).show(3, e.getMessage());
			return;
		}

		// Normal exit path once running is cleared: sound is released, then the MIDlet is closed
		// for exitCode 0, or the code is handed to ErrorScreen.
		GameCanvas.soundPlayer.shutdown();
		if (GameCanvas.exitCode != 0)
		{
			(new ErrorScreen(GameCanvas.midlet)).show(GameCanvas.exitCode, "");
		}
		else
		{
			try
			{
				GameCanvas.midlet.destroyApp(false);
			}
			catch (javax.microedition.midlet.MIDletStateChangeException e)
			{
				// Refused by iMidlet, which shows its ad step first and then closes itself.
			}
		}

	}

	/**
	 * Steps the start-up loading chain one entry per frame: file 0 (the splash), the level's file,
	 * file 1, then file 10 with sound, and finally waits for a key before setup and a wipe to the
	 * first screen. lastKey is cleared every frame, so only a press made after loading ends
	 * counts.
	 */
	private void updateLoadingScreen()
	{
		loadFinished = processResource();
		// After three entries of file 0, the splash in sprites[0] is kept in sprites[29] and held
		// on screen for 20 frames once loading ends.
		if (resourceGroup == 0 && GameCanvas.loadProgress == 3)
		{
			GameCanvas.sprites[29] = GameCanvas.sprites[0];
			GameCanvas.frameCounter = 20;
		}

		if (GameCanvas.loadFinished && !GameCanvas.transitioning)
		{
			if (GameCanvas.resourceGroup == 0)
			{
				if (GameCanvas.frameCounter-- > 0)
				{
					return;
				}

				GameCanvas.sprites[29] = null;
				GameCanvas.needsClear = true;
				// Wipes forward to state 10, which frees sprites[0] and loads the level file.
				startTransition(1, 10, 10);
			}
			else if (GameCanvas.resourceGroup == (GameCanvas.level - 1) / 4 + 2)
			{
				GameCanvas.resourceGroup = 1;
				loadResource(GameCanvas.resourceGroup);
				GameCanvas.loadFinished = false;
			}
			else if (GameCanvas.resourceGroup == 1)
			{
				// The table of file 10 is read before SoundPlayer is created, so SoundPlayer
				// exists before processResource reaches the sound entries that call
				// soundPlayer.load.
				loadResource(10);
				GameCanvas.soundPlayer = new SoundPlayer(GameCanvas.resourceCount);
				resourceGroup = -1;
				GameCanvas.loadFinished = false;
			}
			else if (GameCanvas.lastKey != 0)
			{
				GameCanvas.resourceGroup = (GameCanvas.level - 1) / 4 + 2;
				// State 9 has no update or paint case, so only the wipe shows until it ends.
				// Without saved settings the wipe goes to the state 11 prompt, otherwise to the
				// main menu.
				setupScreen(10);
				changeState(9);
				if (!GameCanvas.hasSave)
				{
					startTransition(-1, 11, 10);
				}
				else
				{
					startTransition(-1, 0, 10);
				}
			}
		}

		GameCanvas.lastKey = 0;
	}

	/**
	 * Loader between level groups: after the last entry it rebuilds the platform tiles and shows
	 * the level intro.
	 */
	private static void updateLoader()
	{
		if (processResource())
		{
			Platform.buildTiles();
			changeState(1);
		}

	}

	/**
	 * Main-menu input. In mode 0, keys move the cursor with wraparound and select acts on the text
	 * index of the chosen item. In modes 1 to 3, the next key that has a label character and
	 * differs from the other two bindings becomes the new binding.
	 */
	private static void updateMainMenu()
	{
		switch (GameCanvas.editSlot)
		{
			case 0:
				// Keys are ignored while the menu frame animates.
				if (GameCanvas.lastKey == 0 || GameCanvas.menuPhase != 0)
				{
					return;
				}

				// Digit 2 or up moves up and wraps from row 0 to the last row; digit 8 or down
				// moves down and wraps to row 0.
				if ((GameCanvas.lastKey == KEY_NUM2 || GameCanvas.lastKey == keyUp) &&
						--GameCanvas.cursor == -1)
				{
					GameCanvas.cursor = GameCanvas.menuItems[currentMenu].length - 1;
				}

				if ((GameCanvas.lastKey == KEY_NUM8 || GameCanvas.lastKey == keyDown) &&
						++GameCanvas.cursor == GameCanvas.menuItems[currentMenu].length)
				{
					GameCanvas.cursor = 0;
				}

				if (GameCanvas.lastKey == KEY_NUM5 || GameCanvas.lastKey == keySelect)
				{
					GameCanvas.savedMenu = currentMenu;
					GameCanvas.savedOption = GameCanvas.cursor;
					// Item 0 starts a new game from startLevel. If that level's group differs from
					// the loaded file, state 6 loads it first; start level 5 needs file 3.
					if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
							== 0)
					{
						GameCanvas.score = 0;
						GameCanvas.lastScore = 0;
						GameCanvas.lives = 3;
						GameCanvas.level = GameCanvas.startLevel;
						GameCanvas.energy = 44;
						GameCanvas.hasSave = false;
						int group = (GameCanvas.level - 1) / 4 + 2;
						if (group != GameCanvas.resourceGroup)
						{
							GameCanvas.resourceGroup = group;
							closeMenu(6);
						}
						else
						{
							closeMenu(1);
						}
					}
					else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
							== 1)
					{
						// Opens the options menu, whose sound item switches sound either way.
						GameCanvas.currentMenu = 9;
						GameCanvas.cursor = 0;
					}
					else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
							== 48)
					{
						// Toggles soundMode between 0 and 1 and updates its label; the sound
						// changes at once only outside a running game or when saved settings
						// exist.
						++GameCanvas.soundMode;
						if (GameCanvas.soundMode == 2)
						{
							GameCanvas.soundMode = 0;
						}

						updateSoundLabel();
						if (GameCanvas.hasSave || !GameCanvas.inGame)
						{
							if (GameCanvas.soundMode == 1)
							{
								soundPlayer.play(0, -1);
							}
							else if (GameCanvas.soundMode == 0)
							{
								soundPlayer.requestStop(false);
							}
						}
					}
					else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
							== 52)
					{
						// Cycles startLevel from 1 up to maxLevel, then back to 1.
						if (GameCanvas.startLevel++ == GameCanvas.maxLevel)
						{
							GameCanvas.startLevel = 1;
						}

						updateLevelLabel();
					}
					else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
							== 8)
					{
						// Back goes from the key menu to the options menu, otherwise to the top
						// menu for the current game state.
						if (GameCanvas.currentMenu == 3)
						{
							GameCanvas.currentMenu = 9;
						}
						else
						{
							GameCanvas.currentMenu = 0;
							if (GameCanvas.inGame)
							{
								GameCanvas.currentMenu = 1;
							}
						}

						GameCanvas.cursor = 0;
					}
					else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
							== 47)
					{
						GameCanvas.currentMenu = 3;
						GameCanvas.cursor = 0;
					}
					else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
							== 2)
					{
						closeMenu(5);
						GameCanvas.cursor = 0;
					}
					else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
							== 68)
					{
						closeMenu(12);
						GameCanvas.cursor = 0;
					}
					else
					{
						// Item 3 ends the loop with exitCode 0, so run closes the MIDlet.
						if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
								== 3)
						{
							GameCanvas.exitCode = 0;
							GameCanvas.running = false;
							GameCanvas.state = -1;
							GameCanvas.needsClear = true;
							return;
						}

						if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
								== 26)
						{
							// Continue: with saved settings it shows the level intro for the saved
							// level; otherwise state 14 resumes play where it was paused.
							if (GameCanvas.hasSave)
							{
								closeMenu(1);
								GameCanvas.hasSave = false;
							}
							else
							{
								closeMenu(14);
							}
						}
						else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
								== 9)
						{
							// Enters key capture for a binding and blanks its label character
							// until a key is taken.
							GameCanvas.editSlot = 1;
							GameCanvas.texts[9].setCharAt(GameCanvas.texts[9].length() - 1, ' ');
						}
						else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
								== 10)
						{
							GameCanvas.editSlot = 2;
							GameCanvas.texts[10].setCharAt(GameCanvas.texts[10].length() - 1, ' ');
						}
						else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
								== 11)
						{
							GameCanvas.editSlot = 3;
							GameCanvas.texts[11].setCharAt(GameCanvas.texts[11].length() - 1, ' ');
						}
						else if (GameCanvas.menuItems[GameCanvas.currentMenu][GameCanvas.cursor]
								== 76)
						{
							GameCanvas.exitCode = 2;
							GameCanvas.running = false;
							GameCanvas.state = -1;
							GameCanvas.needsClear = true;
							return;
						}
					}

					// A change of menu closes the frame; since state is 0, drawMenu reopens it on
					// currentMenu when the close ends.
					if (GameCanvas.savedMenu != GameCanvas.currentMenu)
					{
						closeMenu(0);
					}
				}

				GameCanvas.lastKey = 0;
				return;

			case 1:
			case 2:
			case 3:
				if (GameCanvas.lastKey == 0)
				{
					return;
				}

				// Soft keys, '*' and '#' map to 0 and cannot be bound.
				if (keyToChar(GameCanvas.lastKey) == 0)
				{
					return;
				}

				if (GameCanvas.editSlot == 1 && GameCanvas.lastKey != GameCanvas.leftBinding &&
						GameCanvas.lastKey != GameCanvas.rightBinding)
				{
					upBinding = GameCanvas.lastKey;
				}
				else if (GameCanvas.editSlot == 2 && GameCanvas.lastKey != GameCanvas.upBinding &&
						GameCanvas.lastKey != GameCanvas.rightBinding)
				{
					leftBinding = GameCanvas.lastKey;
				}
				else
				{
					if (GameCanvas.editSlot != 3 || GameCanvas.lastKey == GameCanvas.leftBinding ||
							GameCanvas.lastKey == GameCanvas.upBinding)
					{
						return;
					}

					rightBinding = GameCanvas.lastKey;
				}

				// texts 9, 10 and 11 hold the labels for slots 1, 2 and 3.
				GameCanvas.texts[9 + GameCanvas.editSlot - 1].setCharAt(
						GameCanvas.texts[9 + GameCanvas.editSlot - 1].length() - 1,
						(char) keyToChar(GameCanvas.lastKey));
				GameCanvas.editSlot = 0;
				GameCanvas.lastKey = 0;
				break;

			default:
				break;
		}
	}

	/**
	 * Character shown for a key in the key labels: digits as themselves, the four direction keys
	 * and select as their own glyphs, 0 for keys that cannot be bound, and one fallback glyph for
	 * any other code.
	 */
	private static int keyToChar(int key)
	{
		if (key == keySoftLeft || key == keySoftRight || key == KEY_POUND || key == KEY_STAR)
		{
			return 0;
		}
		else if (key >= KEY_NUM0 && key <= KEY_NUM9)
		{
			return key;
		}
		else if (key == keyUp)
		{
			return 93;
		}
		else if (key == keyDown)
		{
			return 94;
		}
		else if (key == keyLeft)
		{
			return 91;
		}
		else if (key == keyRight)
		{
			return 92;
		}
		else
		{
			return key == keySelect ? 95 : 63;
		}
	}

	/**
	 * Level intro: animates sprites[3] every third frame and starts the level on any key once the
	 * menu is open.
	 */
	private void updateLevelIntro()
	{
		if (frameCounter++ == 2)
		{
			GameCanvas.sprites[3].animate();
			frameCounter = 0;
		}

		if (GameCanvas.lastKey != 0 && GameCanvas.menuPhase == 0)
		{
			closeMenu(2);
		}

	}

	/**
	 * One play frame: records the HUD values, then moves the player (climb on up, walk right or
	 * left, otherwise idle) or runs the climb or fall in progress. It then checks collisions,
	 * updates items, enemies, the bonus timer and the banner, and finally handles pause and life
	 * loss.
	 */
	private void updateGame()
	{
		GameCanvas.prevScore = GameCanvas.score;
		GameCanvas.prevLives = GameCanvas.lives;
		GameCanvas.prevEnergy = GameCanvas.energy;
		if (GameCanvas.scrollState == 0)
		{
			// Up starts a climb only while standing; a climb in progress ignores keys until
			// stepSlide lands it.
			if ((heldKeys & 1) == 1)
			{
				startSlide();
			}
			else if ((heldKeys & 8) == 8)
			{
				setWalkDirection(1);
			}
			else if ((heldKeys & 4) == 4)
			{
				setWalkDirection(0);
			}
			else
			{
				setWalkDirection(2);
			}
		}
		else
		{
			stepSlide();
		}

		checkCollision();
		if (GameCanvas.bonusRound && --GameCanvas.bonusTimer == 0)
		{
			changeState(8);
		}
		else if (GameCanvas.bonusRound && GameCanvas.bonusTimer == 100)
		{
			flashing = true;
			GameCanvas.messageIndex = 57;
			GameCanvas.flashDuration = 95;
		}

		if (Enemy.freezeTimer != 0)
		{
			Enemy.freezeTimer--;
		}

		int i;
		// Only items whose screen y is inside the play area meet the player; in a bonus round the ones
		// outside still animate.
		for (i = 0; i < GameCanvas.itemCount; ++i)
		{
			int screenY = GameCanvas.items[i].y - GameCanvas.cameraY;
			if (screenY > -GameCanvas.sprites[GameCanvas.items[i].type].height + 16 && screenY <
					272 && GameCanvas.items[i].active)
			{
				GameCanvas.items[i].checkCollision();
			}
			else if (GameCanvas.bonusRound)
			{
				GameCanvas.items[i].frame = GameCanvas.sprites[GameCanvas.items[i].type].nextFrame(
						GameCanvas.items[i].frame);
			}
		}

		if (!GameCanvas.bonusRound)
		{
			for (i = 0; i < GameCanvas.enemyCount; ++i)
			{
				if (GameCanvas.enemies[i].alive)
				{
					GameCanvas.enemies[i].update();
					int screenY = GameCanvas.enemies[i].y - GameCanvas.cameraY;
					if (screenY > -GameCanvas.enemies[i].sprite.height + 16 && screenY <
							272 && GameCanvas.enemies[i].deadTimer == 0)
					{
						GameCanvas.enemies[i].checkHit();
					}
				}
			}

			// Counts down by one per frame and stays at 0.
			if (GameCanvas.bonusPoints-- == 0)
			{
				++GameCanvas.bonusPoints;
			}
		}

		if (GameCanvas.flashing)
		{
			if (++GameCanvas.flashIndex == GameCanvas.flashOffsets.length)
			{
				GameCanvas.flashIndex = 0;
			}

			// The banner stops after flashDuration + 1 frames.
			if (GameCanvas.flashDuration-- == 0)
			{
				GameCanvas.flashing = false;
				GameCanvas.flashIndex = 0;
			}
		}

		// The right soft key or '#' pauses the game to the main menu.
		if ((GameCanvas.heldKeys & 262144) == 262144 || (GameCanvas.heldKeys & 32768) ==
				32768)
		{
			changeState(0);
		}

		// An empty meter costs a life: with lives left, the level intro shows again with a full
		// meter, otherwise the game-over screen appears.
		if (GameCanvas.energy <= 0)
		{
			if (--GameCanvas.lives == 0)
			{
				changeState(3);
			}
			else
			{
				GameCanvas.energy = 44;
				changeState(1);
			}
		}

	}

	/**
	 * Name entry works only once the menu is open: 6 or the right binding moves to the next
	 * character, 4 or the left binding to the previous one, and 5, the up binding or select
	 * confirms and moves on. The left soft key or '*' deletes, and the right soft key or '#' saves
	 * and goes to the score table.
	 */
	private static void updateNameEntry()
	{
		if (GameCanvas.menuPhase == 0)
		{
			if (GameCanvas.lastKey != KEY_NUM6 && GameCanvas.lastKey != GameCanvas.rightBinding)
			{
				if (GameCanvas.lastKey != KEY_NUM4 && GameCanvas.lastKey != GameCanvas.leftBinding)
				{
					if (GameCanvas.lastKey != KEY_NUM5 && GameCanvas.lastKey != GameCanvas.upBinding &&
							GameCanvas.lastKey != keySelect)
					{
						if (GameCanvas.lastKey != keySoftLeft && GameCanvas.lastKey != KEY_STAR)
						{
							if (GameCanvas.lastKey == keySoftRight || GameCanvas.lastKey == KEY_POUND)
							{
								saveScores();
								closeMenu(5);
							}
						}
						else
						{
							if (GameCanvas.nameCursor == 0)
							{
								return;
							}

							// Clears the current position, steps back and reloads charIndex from
							// the character there.
							GameCanvas.texts[30].setCharAt(GameCanvas.nameCursor--,
									' ');
							GameCanvas.charIndex = GameCanvas.texts[30]
									.charAt(
											GameCanvas.nameCursor) - 32;
						}
					}
					else if (++GameCanvas.nameCursor == GameCanvas.texts[30]
							.length())
					{
						// Moving past the last position also saves and goes to the score table.
						saveScores();
						closeMenu(5);
					}
				}
				else if (--GameCanvas.charIndex == -1)
				{
					// Stepping below glyph 0 (space) holds at 0.
					++GameCanvas.charIndex;
				}
			}
			else if (++GameCanvas.charIndex == 27 + 32)
			{
				// 27 + 32 is one past glyph 58, which is 'Z' (58 + 32 = 90), so the index holds
				// there.
				--GameCanvas.charIndex;
			}
		}

		GameCanvas.lastKey = 0;
	}

	/**
	 * Level end. Unless this is the last level or a bonus round, each frame moves 100 bonus points
	 * into 2 score points and updates the tally texts. On a key, the remainder is paid out at once
	 * and the level advances; a new level group first reloads its file.
	 */
	private static void updateLevelEnd()
	{
		if (GameCanvas.level + 1 != 21 && !GameCanvas.bonusRound)
		{
			writeScore(GameCanvas.texts[45], GameCanvas.bonusPoints, 11);
			writeScore(GameCanvas.texts[46], GameCanvas.score, 6);
			GameCanvas.bonusPoints -= 100;
			if (GameCanvas.bonusPoints < 0)
			{
				GameCanvas.bonusPoints = 0;
			}
			else
			{
				GameCanvas.score += 2;
			}
		}

		if (GameCanvas.lastKey != 0 && GameCanvas.menuPhase == 0)
		{
			int i;

			if (GameCanvas.bonusPoints != 0 && !GameCanvas.bonusRound)
			{
				// Each started 100 of what is left pays 2; 1234 left gives 12 * 2 + 2 = 26.
				i = GameCanvas.bonusPoints / 100 * 2 + (GameCanvas.bonusPoints % 100 == 0 ?
					0 : 2);
				GameCanvas.score += i;
			}

			if (GameCanvas.score > 100000)
			{
				GameCanvas.score = 99999;
			}

			writeScore(GameCanvas.scoreText, GameCanvas.score, 0);
			++GameCanvas.level;
			if (level > maxLevel && level != 21)
			{
				GameCanvas.maxLevel = level;
			}

			// After level 20, level wraps to 1 and the game-over screen appears.
			if (level == 21)
			{
				GameCanvas.level = 1;
				closeMenu(3);
				return;
			}

			lastScore = score;
			System.gc();
			// A new group of four starts, as at level 5: the old group's sprites 8 to 12 are
			// dropped and file (5 - 1) / 4 + 2 = 3 is opened for the loader state 6.
			if ((GameCanvas.level - 1) % 4 == 0)
			{
				for (i = 8; i <= 12; ++i)
				{
					sprites[i] = null;
				}

				System.gc();
				GameCanvas.resourceGroup = (GameCanvas.level - 1) / 4 + 2;
				loadResource(GameCanvas.resourceGroup);
				closeMenu(6);
			}
			else
			{
				closeMenu(1);
			}
		}

		GameCanvas.lastKey = 0;
	}

	/**
	 * Game over: on a key, a score that made the table goes to name entry, and any other score
	 * goes to the score table.
	 */
	private static void updateGameOver()
	{
		if (GameCanvas.lastKey != 0 && GameCanvas.menuPhase == 0)
		{
			GameCanvas.inGame = false;
			GameCanvas.currentMenu = 0;
			if (GameCanvas.isHighScore)
			{
				closeMenu(4);
			}
			else
			{
				closeMenu(5);
			}
		}

		GameCanvas.lastKey = 0;
	}

	/**
	 * Leaves the info screens on the right soft key or '#'.
	 */
	private static void updateInfoScreen()
	{
		if ((GameCanvas.lastKey == keySoftRight || GameCanvas.lastKey == KEY_POUND) && GameCanvas.menuPhase == 0)
		{
			redrawBackground = true;
			closeMenu(0);
		}

	}

	/**
	 * Two-choice prompt of state 11: the right soft key or '#' sets soundMode to 1, the left soft
	 * key or '*' sets it to 0, and then the main menu opens.
	 */
	private static void updateSoundPrompt()
	{
		if (redrawBackground)
		{
			redrawBackground = false;
			needsClear = true;
		}

		if (GameCanvas.lastKey != keySoftRight && GameCanvas.lastKey != KEY_POUND)
		{
			if (GameCanvas.lastKey == keySoftLeft || GameCanvas.lastKey == KEY_STAR)
			{
				GameCanvas.needsClear = true;
				GameCanvas.soundMode = 0;
				changeState(0);
			}
		}
		else
		{
			GameCanvas.needsClear = true;
			GameCanvas.soundMode = 1;
			changeState(0);
		}

	}

	/**
	 * Draws the meter: sprites[7] in full, then over it the same image shifted 43 pixels left and
	 * clipped to a height of 35 - energy * 8 / 10. A full meter of 44 gives 0, energy 20 gives
	 * 19, and 0 gives all 35.
	 */
	public static void drawMeter()
	{
		setClipRect(GameCanvas.hudPositions[3], 270, 43, 35);
		GameCanvas.graphics.drawImage(GameCanvas.sprites[7].image, GameCanvas.hudPositions[3],
				270, 20);
		setClipRect(GameCanvas.hudPositions[3], 270, 43, 35 - GameCanvas.energy * 8 / 10);
		GameCanvas.graphics.drawImage(GameCanvas.sprites[7].image, GameCanvas.hudPositions[3] -
			43, 270, 20);
	}

	/**
	 * Writes value as five decimal digits at offset to offset + 4, keeping only the low five
	 * digits; 1234 becomes 01234.
	 */
	public static void writeScore(StringBuffer buffer, int value, int offset)
	{
		buffer.setCharAt(offset + 4, (char) (value % 10 + 48));
		buffer.setCharAt(offset + 3, (char) (value / 10 % 10 + 48));
		buffer.setCharAt(offset + 2, (char) (value / 100 % 10 + 48));
		buffer.setCharAt(offset + 1, (char) (value / 1000 % 10 + 48));
		buffer.setCharAt(offset, (char) (value / 10000 % 10 + 48));
	}

	/**
	 * Inverse of writeScore: reads five digit characters from offset as a number.
	 */
	public static int readScore(StringBuffer buffer, int offset)
	{
		return (buffer.charAt(offset++) - 48) * 10000 + (buffer.charAt(
			offset++) - 48) * 1000 + (buffer.charAt(offset++) - 48) * 100 + (buffer.charAt(offset++) - 48) * 10 + (buffer.charAt(offset++) - 48);
	}

	public static void drawText(int x, int y, StringBuffer text)
	{
		drawGlyphs(GameCanvas.graphics, x, y, text, 0);
	}

	public static void drawTextStyled(int x, int y, StringBuffer text,
			int style)
	{
		drawGlyphs(GameCanvas.graphics, x, y, text, style);
	}

	/**
	 * Centres by the 10-pixel glyph advance; 10 characters start at x (240 - 101) / 2 = 69.
	 */
	public static void drawCenteredText(int y, StringBuffer text)
	{
		drawGlyphs(GameCanvas.graphics, (240 - text.length() * 10 - 1) / 2, y, text, 0);
	}

	public static void drawCenteredTextStyled(int y, StringBuffer text,
			int style)
	{
		drawGlyphs(GameCanvas.graphics, (240 - text.length() * 10 - 1) / 2, y, text, style);
	}

	/**
	 * Draws each character from the font image sprites[1], laid out as 8 glyphs of 11x11 per row
	 * starting at character 32, by clipping an 11x11 cell and offsetting the whole image.
	 * Characters advance 10 pixels, and spaces are skipped. 'A' is glyph 33 at column 1, row 4, so
	 * the image is drawn 11 left and 44 up. style picks the clip: 1 the play area, 2 and 3 the
	 * animated menu frame, otherwise the screen.
	 */
	public static void drawGlyphs(Graphics g, int x, int y,
			StringBuffer text, int style)
	{
		for (int i = 0; i < text.length(); ++i)
		{
			int glyph = text.charAt(i) - 32;
			if (glyph != 0)
			{
				int glyphX = glyph % 8 * 11;
				int glyphY = glyph / 8 * 11;
				if (style == 1)
				{
					GameCanvas.setGameClip(x + i * 10, y, 11, 11);
				}
				else if (style == 2)
				{
					setMenuClip(x + i * 10, y, 11, 11);
				}
				else if (style == 3)
				{
					setMenuClipWide(x + i * 10, y, 11, 11);
				}
				else
				{
					setClipRect(x + i * 10, y, 11, 11);
				}

				g.drawImage(GameCanvas.sprites[1].image, x + i * 10 -
						glyphX, y - glyphY, 20);
			}
		}

	}

	public static void clearScreen()
	{
		GameCanvas.graphics.setColor(0);
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		GameCanvas.graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Starts closing the open menu toward targetState: it reverses slideDir and enters phase 2, so
	 * drawMenu runs the opening animation backward. Outside the main menu, state becomes 13 so no
	 * handler takes input; drawMenu later calls changeState(15) or, for target 0, reopens the
	 * menu.
	 */
	private static void closeMenu(int targetState)
	{
		GameCanvas.slideDir = -GameCanvas.slideDir;
		GameCanvas.menuPhase = 2;
		GameCanvas.menuSlideY -= GameCanvas.slideDir;
		GameCanvas.menuHeightGrow += GameCanvas.slideDir * 2;
		GameCanvas.menuWidthGrow -= 10;
		GameCanvas.nextState = targetState;
		if (GameCanvas.state != 0)
		{
			GameCanvas.state = 13;
		}
	}

	/**
	 * Computes the layout of menu menuId from its longest text and starts the opening animation
	 * from a 20x20 frame. For 4 rows with a longest text of 8: width 8 * 10 + 26 = 106, height 4 *
	 * 13 + 24 = 76, text left (240 - 80) / 2 = 80, and the frame starts sliding from top + 28.
	 */
	private static void openMenu(int top, int menuId, int style,
			int direction)
	{
		GameCanvas.menuId = menuId;
		GameCanvas.menuTop = top;
		GameCanvas.menuStyle = style;
		GameCanvas.slideDir = direction;
		GameCanvas.menuPhase = 1;
		GameCanvas.maxItemChars = 0;

		for (int i = 0; i < GameCanvas.menuItems[menuId].length; ++i)
		{
			int length = GameCanvas.texts[GameCanvas.menuItems[menuId][i]]
					.length();
			if (length > GameCanvas.maxItemChars)
			{
				GameCanvas.maxItemChars = length;
			}
		}

		GameCanvas.menuLeft = (240 - GameCanvas.maxItemChars * 10) / 2;
		GameCanvas.itemsTop = top + 13 + 1;
		GameCanvas.itemHeight = 13;
		GameCanvas.menuWidth = GameCanvas.maxItemChars * 10 + 26;
		GameCanvas.menuHeight = GameCanvas.menuItems[menuId].length * 13 + 26 - 2;
		GameCanvas.menuSlideY = GameCanvas.menuTop + (GameCanvas.menuHeight / 2 - 10);
		GameCanvas.menuHeightGrow = 20;
		GameCanvas.menuWidthGrow = GameCanvas.menuHeightGrow;
	}

	/**
	 * Draws the menu and advances its animation one frame. Opening: the width grows 10 per frame
	 * to full (phase 1), then the frame moves up 5 and grows 10 per frame until it reaches menuTop
	 * (phase 2), and then it is open (phase 0). Closing runs the same steps backward; when the
	 * width drops to -20, it either reopens the main menu or ends in changeState(15).
	 */
	private static void drawMenu(int selectedIndex)
	{
		if (GameCanvas.menuPhase > 0)
		{
			drawMenuFrame(GameCanvas.menuSlideY, GameCanvas.menuPhase == 1 ? GameCanvas.menuWidthGrow :
					GameCanvas.menuWidth, GameCanvas.menuHeightGrow, GameCanvas.slideDir < 0 && selectedIndex >=
					0 ? GameCanvas.savedOption : selectedIndex);
			if (GameCanvas.menuPhase == 1)
			{
				GameCanvas.menuWidthGrow += GameCanvas.slideDir > 0 ? 10 : -10;
				if (GameCanvas.menuWidthGrow >= GameCanvas.menuWidth && GameCanvas.slideDir > 0)
				{
					GameCanvas.menuPhase = 2;
				}
				else if (GameCanvas.menuWidthGrow <= -20)
				{
					GameCanvas.menuPhase = 0;
					GameCanvas.lastKey = 0;
					if (GameCanvas.nextState == 0)
					{
						GameCanvas.state = 0;
						openMenu(GameCanvas.menuBaseY - 4, GameCanvas.currentMenu, 1, 5);
					}
					else
					{
						changeState(15);
					}
				}
			}
			else
			{
				GameCanvas.menuSlideY -= GameCanvas.slideDir;
				GameCanvas.menuHeightGrow += GameCanvas.slideDir * 2;
				if (GameCanvas.slideDir > 0 && GameCanvas.menuSlideY <= GameCanvas.menuTop)
				{
					GameCanvas.lastKey = 0;
					GameCanvas.menuPhase = 0;
				}
				else if (GameCanvas.slideDir < 0 && GameCanvas.menuHeightGrow <= 20)
				{
					GameCanvas.menuPhase = 1;
				}
			}
		}
		else
		{
			drawMenuFrame(GameCanvas.menuTop, GameCanvas.menuWidth, GameCanvas.menuHeight,
				selectedIndex);
		}

	}

	/**
	 * Paints the frame at the given size: the background by menuStyle, the rows (spread by the
	 * current height while animating) and the cursor, then the scrolling edge strips and corner
	 * pieces once the frame is large enough, and finally advances edgeScroll.
	 */
	private static void drawMenuFrame(int top, int width, int height,
			int selectedIndex)
	{
		int left = (240 - width) / 2;
		if (GameCanvas.menuStyle == 1)
		{
			drawMapView(true);
		}

		int j;
		int k;
		if (GameCanvas.menuStyle == 2)
		{
			setClipRect(left - 10, top - Math.abs(GameCanvas.slideDir),
					width + 20, height + 2 * Math.abs(GameCanvas.slideDir));
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(left - 10, top - Math.abs(GameCanvas.slideDir),
					width + 20, height + 2 * Math.abs(GameCanvas.slideDir));
		}
		else if (GameCanvas.menuHeightGrow > 10)
		{
			setMenuClip(left + 6, top + 6, width - 12, height - 12);

			for (j = 0; j < height / GameCanvas.sprites[30].height + 1; ++j)
			{
				for (k = 0; k < width / GameCanvas.sprites[30].width + 1; ++k)
				{
					GameCanvas.graphics.drawImage(GameCanvas.sprites[30].image,
							left + GameCanvas.sprites[30].width * k, top + GameCanvas.sprites[30].height *
							j, 20);
				}
			}
		}

		if (GameCanvas.menuPhase > 0)
		{
			// row spacing shrinks with the menu while it slides
			k = Math.abs((GameCanvas.menuHeightGrow - 24) / GameCanvas.menuItems[GameCanvas.menuId].length);
			// Rows are drawn only once the frame is taller than its starting 20.
			if (GameCanvas.menuHeightGrow > 20)
			{
				for (j = 0; j < GameCanvas.menuItems[GameCanvas.menuId].length;
						++j)
				{
					if (selectedIndex != -1 && j == selectedIndex)
					{
						drawCursor(GameCanvas.menuSlideY + 13 + k * j - 1);
					}

					// Menu 6 draws sprites[3] beside row 3 once the rows are spread out.
					if (GameCanvas.menuId == 6 && j == 3 && k > 1)
					{
						GameCanvas.sprites[3].draw(66, 150, 3);
					}

					drawCenteredTextStyled(GameCanvas.menuSlideY + 13 + k * j,
							GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuId][j]], 3);
				}
			}
		}
		else
		{
			if (selectedIndex != -1)
			{
				drawCursor(GameCanvas.itemsTop + GameCanvas.itemHeight * selectedIndex -
					1);
			}

			if (GameCanvas.menuId == 6)
			{
				GameCanvas.sprites[3].draw(66, 150, 0);
			}

			for (k = 0; k < GameCanvas.menuItems[GameCanvas.menuId].length; ++k)
			{
				drawCenteredText(GameCanvas.itemsTop + GameCanvas.itemHeight * k,
						GameCanvas.texts[GameCanvas.menuItems[GameCanvas.menuId][k]]);
			}
		}

		if (GameCanvas.menuWidthGrow > 20)
		{
			setMenuClip(left + 10, top + 2, width - 20, 7);
			GameCanvas.graphics.drawImage(edgeImages[3], left + edgeScroll, top + 2, 20);
			setMenuClip(left + 10, top + height - 9, width - 20, 7);
			GameCanvas.graphics.drawImage(edgeImages[2], left - edgeScroll, top +
					height - 9, 20);
		}

		if (GameCanvas.menuHeightGrow > 20)
		{
			setMenuClipWide(left + 2, top + 10, 7, height - 20);
			GameCanvas.graphics.drawImage(edgeImages[0], left + 2, top - edgeScroll,
					20);
			setMenuClipWide(left + width - 9, top + 10, 7, height - 20);
			GameCanvas.graphics.drawImage(edgeImages[1], left + width - 9, top + edgeScroll -
					1, 20);
		}

		if (GameCanvas.menuHeightGrow > 10 && GameCanvas.menuWidthGrow > 10)
		{
			GameCanvas.sprites[18].draw(left, top, 0, 2);
			GameCanvas.sprites[18].draw(left, top + height - GameCanvas.sprites[18].height, 1, 2);
			GameCanvas.sprites[18].draw(left + width - GameCanvas.sprites[18].width, top, 3, 2);
			GameCanvas.sprites[18].draw(left + width - GameCanvas.sprites[18].width, top +
					height - GameCanvas.sprites[18].height, 2, 2);
		}

		if (++edgeScroll == GameCanvas.sprites[18].width)
		{
			edgeScroll = 0;
		}

	}

	/**
	 * Draws the cursor bar across the longest item from sprites[4] (a left end, middle pieces
	 * every 10 pixels and a right end), but only once the frame is large enough.
	 */
	private static void drawCursor(int y)
	{
		if (GameCanvas.menuWidthGrow > 20 && GameCanvas.menuHeightGrow > 20)
		{
			for (int i = 0; i < GameCanvas.maxItemChars - 1; ++i)
			{
				GameCanvas.sprites[4].draw(GameCanvas.menuLeft + 10 * (i + 1) - 4, y, 1, 3);
			}

			GameCanvas.sprites[4].draw(GameCanvas.menuLeft - 3, y, 0, 3);
			GameCanvas.sprites[4].draw(GameCanvas.menuLeft + 10 * (GameCanvas.maxItemChars - 1) + 3, y, 2, 3);
		}
	}

	/**
	 * Loads the ten score rows from the score store into texts[32] to texts[41], and their
	 * numbers, read from positions 11 to 15, into highScores. On first run it creates ten empty
	 * records, closes the store and writes the default rows with saveScores, which opens and
	 * closes it itself, so the store is opened again. Errors are ignored and the defaults stay.
	 */
	private static void loadScores()
	{
		try
		{
			scoreStore = RecordStore.openRecordStore("CS", true);
			if (scoreStore.getNumRecords() == 0)
			{
				byte[] empty = new byte[texts[32].length()];

				for (int i = 1; i <= 10; ++i)
				{
					scoreStore.addRecord(empty, 0, 0);
				}

				scoreStore.closeRecordStore();
				saveScores();
				scoreStore = RecordStore.openRecordStore("CS", true);
			}

			for (int i = 1; i <= 10; ++i)
			{
				byte[] buffer = new byte[texts[32].length()];
				byte[] record = scoreStore.getRecord(i);

				// Records are copied character by character into the existing row text, so a
				// record cannot be longer than that text.
				for (int j = 0; j < record.length; ++j)
				{
					texts[32 + i - 1].setCharAt(j, (char) record[j]);
				}

				highScores[i - 1] = readScore(texts[32 + i - 1], 11);
			}

			scoreStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Inserts score into the table at the first row it reaches: lower rows move down one (the last
	 * drops out), and the row gets the score at position 11 and the first 10 characters of the
	 * name texts[30]. All ten rows are then written to records 1 to 10. With the default scores,
	 * 750 goes to row 3, under 800.
	 */
	public static void saveScores()
	{
		for (int rank = 0; rank < GameCanvas.highScores.length; ++rank)
		{
			if (GameCanvas.score >= GameCanvas.highScores[rank])
			{
				if (rank != GameCanvas.highScores.length - 1)
				{
					for (int row = GameCanvas.highScores.length - 2; row >=
							rank; --row)
					{
						for (int i = 0; i < GameCanvas.texts[32].length();
								++i)
						{
							GameCanvas.texts[32 + row + 1].setCharAt(i, GameCanvas.texts[32 + row]
									.charAt(i));
						}

						GameCanvas.highScores[row + 1] = GameCanvas.highScores[row];
					}
				}

				writeScore(GameCanvas.texts[32 + rank], GameCanvas.score, 11);
				GameCanvas.highScores[rank] = GameCanvas.score;

				for (int i = 0; i < 10; ++i)
				{
					GameCanvas.texts[32 + rank].setCharAt(i, GameCanvas.texts[30]
							.charAt(
									i));
				}
				break;
			}
		}

		try
		{
			scoreStore = RecordStore.openRecordStore("CS", true);

			for (int i = 1; i <= 10; ++i)
			{
				scoreStore.setRecord(i, GameCanvas.texts[32 + i - 1].toString()
						.getBytes(),
						0, GameCanvas.texts[32 + i - 1].length());
			}

			scoreStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Reads nine 4-byte big-endian records: soundMode, level, lives, score, inGame, maxLevel and
	 * the three bindings. With any other record count it adds nine zero records and writes the
	 * current values, and hasSave becomes false. Errors are ignored.
	 */
	private static void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("CC", true);
			if (store.getNumRecords() != 9)
			{
				byte[] empty = new byte[4];

				for (int i = 1; i <= 9; ++i)
				{
					store.addRecord(empty, 0, 4);
				}

				store.closeRecordStore();
				saveSettings();
				GameCanvas.hasSave = false;
			}
			else
			{
				soundMode = readBigEndianInt(0, store.getRecord(1));
				level = readBigEndianInt(0, store.getRecord(2));
				lives = readBigEndianInt(0, store.getRecord(3));
				score = readBigEndianInt(0, store.getRecord(4));
				inGame = readBigEndianInt(0, store.getRecord(5)) == 1;
				GameCanvas.maxLevel = readBigEndianInt(0, store.getRecord(6));
				GameCanvas.upBinding = readBigEndianInt(0, store.getRecord(7));
				GameCanvas.leftBinding = readBigEndianInt(0, store.getRecord(8));
				GameCanvas.rightBinding = readBigEndianInt(0, store.getRecord(9));
				GameCanvas.hasSave = true;
				GameCanvas.lastScore = GameCanvas.score;
				store.closeRecordStore();
			}
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Writes the same nine records; record 4 takes lastScore, the score at the start of the level,
	 * and record 5 is 1 or 0 for inGame.
	 */
	public static void saveSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("CC", true);
			byte[] buffer = new byte[4];
			writeBigEndian(buffer, 0, GameCanvas.soundMode, 4);
			store.setRecord(1, buffer, 0, 4);
			writeBigEndian(buffer, 0, GameCanvas.level, 4);
			store.setRecord(2, buffer, 0, 4);
			writeBigEndian(buffer, 0, GameCanvas.lives, 4);
			store.setRecord(3, buffer, 0, 4);
			writeBigEndian(buffer, 0, GameCanvas.lastScore, 4);
			store.setRecord(4, buffer, 0, 4);
			writeBigEndian(buffer, 0, GameCanvas.inGame ? 1L : 0L, 4);
			store.setRecord(5, buffer, 0, 4);
			writeBigEndian(buffer, 0, GameCanvas.maxLevel, 4);
			store.setRecord(6, buffer, 0, 4);
			writeBigEndian(buffer, 0, GameCanvas.upBinding, 4);
			store.setRecord(7, buffer, 0, 4);
			writeBigEndian(buffer, 0, GameCanvas.leftBinding, 4);
			store.setRecord(8, buffer, 0, 4);
			writeBigEndian(buffer, 0, GameCanvas.rightBinding, 4);
			store.setRecord(9, buffer, 0, 4);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Draws a centred bar of steps equal parts within 156 pixels, with done parts filled by tiles
	 * of sprites[25]. 10 steps give 15-pixel parts from x 45, and 4 done fill 60 pixels; steps
	 * must not be 0.
	 */
	public static void drawProgressBar(int steps, int done, int y, int color)
	{
		int stepWidth = 156 / steps;
		int x = (240 - stepWidth * steps) / 2;
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.fillRect(x, y, stepWidth * steps + 2, 15);
		setClipRect(x + 1, y + 1, stepWidth * done, 13);

		for (int i = 0; i < 152 / GameCanvas.sprites[25].width + 1; ++i)
		{
			GameCanvas.graphics.drawImage(GameCanvas.sprites[25].image, x + 1 + GameCanvas.sprites[25].width *
					i, y + 1, 20);
		}

	}

	/**
	 * Sets mapScroll so the bottom of the map lines up with the bottom of the play area; 40 rows
	 * give 40 * 30 - 272 = 928.
	 */
	public static void computeMapBounds()
	{
		GameCanvas.mapScroll = GameCanvas.mapData.length * 30 - 272;
		GameCanvas.tileRows = GameCanvas.sprites[6].height / 30;
		GameCanvas.tileCols = GameCanvas.sprites[6].width / 30;
	}

	/**
	 * Draws the tile map row by row from the tile sheet sprites[6], picking each 30x30 tile by
	 * offsetting the sheet under a clip. Full screen shows the centre rows from y 0 under the
	 * screen clip; 40 rows start at row (1200 - 320) / 2 / 30 = 14. Play mode starts at mapScroll
	 * under the play clip below the 16-pixel top band; mapScroll 928 gives first row 30 at y -928 %
	 * 30 + 16 = -12.
	 */
	public static void drawMapView(boolean fullScreen)
	{
		if (fullScreen)
		{
			GameCanvas.firstRow = (GameCanvas.mapData.length * 30 - 320) / 2 / 30;
			GameCanvas.firstOffset = 0;
		}
		else
		{
			GameCanvas.firstRow = GameCanvas.mapScroll / 30;
			GameCanvas.firstOffset = -GameCanvas.mapScroll % 30 + 16;
		}

		GameCanvas.rowY = GameCanvas.firstOffset;
		GameCanvas.lastRow = GameCanvas.firstRow + GameCanvas.drawRows > GameCanvas.mapData.length ?
			GameCanvas.mapData.length : GameCanvas.firstRow + GameCanvas.drawRows;

		for (int i = GameCanvas.firstRow; i < GameCanvas.lastRow; ++i)
		{
			int x = -GameCanvas.columnShift;

			for (int j = GameCanvas.colOffset; j < GameCanvas.visibleColumns +
					GameCanvas.colOffset; ++j)
			{
				if (fullScreen)
				{
					setClipRect(x, GameCanvas.rowY, 30, 30);
				}
				else
				{
					setGameClip(x, GameCanvas.rowY, 30, 30);
				}

				// Tile t sits at column t % tileCols and row t / tileCols of the sheet.
				graphics.drawImage(sprites[6].image, x - mapData[i][j] %
						tileCols * 30, rowY - mapData[i][j] /
						tileCols * 30, 20);
				x += 30;
			}

			GameCanvas.rowY += 30;
		}

	}

	/**
	 * Opens /res<groupIndex>.dat and reads its table: an int holding the table size in bytes (5
	 * per entry), then a type byte and a size int for each entry. processResource then reads the
	 * entry data in table order. A missing file or read error is ignored, and resourceCount keeps
	 * its previous value.
	 */
	public static void loadResource(int groupIndex)
	{
		GameCanvas.resourceIndex = groupIndex;
		GameCanvas.resourceCursor = 0;
		String path = (new StringBuffer()).append("/res").append(GameCanvas.resourceIndex).append(".dat").toString();

		try
		{
			System.gc();
			InputStream stream = GameCanvas.class.getResourceAsStream(path);
			System.gc();
			if (stream == null)
			{
				throw new IOException();
			}

			// A file opened before and not read to its end is closed first.
			if (GameCanvas.resourceStream != null)
			{
				GameCanvas.resourceStream.close();
			}

			GameCanvas.resourceStream = new DataInputStream(stream);
			GameCanvas.resourceCount = GameCanvas.resourceStream.readInt() / 5;
			GameCanvas.resourceEntries = new int[GameCanvas.resourceCount][2];

			for (int i = 0; i < GameCanvas.resourceCount; ++i)
			{
				GameCanvas.resourceEntries[i][0] = GameCanvas.resourceStream.readByte();
				GameCanvas.resourceEntries[i][1] = GameCanvas.resourceStream.readInt();
			}
		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Reads and handles the next table entry of the open file, returning true once all entries are
	 * done and closing the stream after the last one. Type 1 is an image, type 2 a map or a raw
	 * chunk, type 3 sound data and type 4 the string table. On any error it returns false without
	 * moving the cursor, and callers keep calling each frame.
	 */
	public static boolean processResource()
	{
		if (GameCanvas.resourceCursor == GameCanvas.resourceCount)
		{
			return true;
		}

		try
		{
			switch (GameCanvas.resourceEntries[GameCanvas.resourceCursor][0])
			{
				case 1:
				{
					// Image: the stored data is rebuilt into a full PNG file
					int[] header = new int[8];

					// Six header bytes: width, height, frame columns, frame rows, flags and sprite
					// slot; flags 64 and 128 add 256 to the width and the height.
					for (int i = 0; i < 6; ++i)
					{
						header[i] = GameCanvas.resourceStream.readUnsignedByte();
					}

					if ((header[4] & 64) == 64)
					{
						header[0] += 256;
						header[4] &= -65;
					}

					if ((header[4] & 128) == 128)
					{
						header[1] += 256;
						header[4] &= -129;
					}

					// Flag 8 with no other flag bits set means the data is used as stored.
					if ((header[4] & 8) == 8 && (header[4] & 119) == 0)
					{
						header[4] = 0;
					}

					byte[] bytes;
					if (header[4] != 0)
					{
						// Flag 32: the stored rows are the top half, so the height doubles and
						// header[6] becomes the size of the whole rebuilt data chunk. That size is
						// the rows of width + 1 bytes, plus 11 bytes of stream header and
						// checksum, plus 12 bytes of chunk length, type and CRC; a stored 10x8
						// becomes 10x16 with 11 * 16 + 23 = 199.
						if ((header[4] & 32) == 32)
						{
							header[1] *= 2;
							header[6] = (header[0] + 1) * header[1] + 11 +
									8 + GameCanvas.pngIdat.length;
						}

						// Total size: signature, header chunk with its length and CRC, chunk 0,
						// chunk 1 unless flag 8 is set, the data (the stored bytes or the built
						// chunk), and the end bytes.
						bytes = new byte[GameCanvas.pngSignature.length + 4 +
								GameCanvas.pngIhdr.length +
								13 + 4 +
								GameCanvas.pngChunks[0].length +
								((header[4] & 8) != 8 ? GameCanvas.pngChunks[1].length :
								0) +
								((header[4] & 32) != 32 ? GameCanvas.resourceEntries[GameCanvas.resourceCursor][
								1] -
								6 : header[6]) +
								GameCanvas.pngEnd.length];
						int offset = copyBytes(GameCanvas.pngSignature, bytes, 0, 0, GameCanvas.pngSignature.length);
						offset = writeBigEndian(bytes, offset, 13L, 4);
						offset = copyBytes(GameCanvas.pngIhdr, bytes, 0, offset, GameCanvas.pngIhdr.length);
						offset = writeBigEndian(bytes, offset, header[0], 4);
						offset = writeBigEndian(bytes, offset, header[1], 4);
						offset = copyBytes(GameCanvas.pngHeaderTail, bytes, 0, offset, GameCanvas.pngHeaderTail.length);
						// The header CRC covers its type and 13 data bytes and skips the length
						// field.
						offset = writeBigEndian(bytes, offset,
								crc32(bytes, GameCanvas.pngSignature.length + 4, GameCanvas.pngIhdr.length + 13),
								4);
						offset = copyBytes(GameCanvas.pngChunks[0], bytes, 0, offset, GameCanvas.pngChunks[0].length);
						if ((header[4] & 8) != 8)
						{
							offset = copyBytes(GameCanvas.pngChunks[1], bytes, 0, offset, GameCanvas.pngChunks[1].length);
						}

						if ((header[4] & 32) == 32)
						{
							// The chunk length counts only the data part, header[6] - 12;
							// header[7] marks the type field, where the CRC starts.
							offset = writeBigEndian(bytes, offset, header[6] - 12, 4);
							header[7] = offset;
							offset = copyBytes(GameCanvas.pngIdat, bytes, 0, offset, GameCanvas.pngIhdr.length);
						}

						// The stored bytes follow; with flag 32 they begin the data part and hold
						// only the top half.
						GameCanvas.resourceStream.readFully(bytes, offset, GameCanvas.resourceEntries[GameCanvas.resourceCursor][
								1] - 6);
						if ((header[4] & 32) == 32)
						{
							// Stored block header, then the bottom half is mirrored from the top half
							offset += 3;
							// Block length as two little-endian bytes, then its ones' complement,
							// as in a deflate stored block; header[6] - 23 is the size of the raw
							// rows.
							bytes[offset++] = (byte) ((header[6] - 23) &
									255);
							bytes[offset++] = (byte) ((header[6] - 23) >>>
									8 & 255);
							bytes[offset++] = (byte) ((header[6] - 23 ^
									65535) & 255);
							bytes[offset++] = (byte) ((header[6] - 23 ^
									65535) >>> 8 & 255);
							// The first byte of the added half, its first filter byte, is zero.
							bytes[offset + (header[0] + 1) * header[1] / 2] = 0;

							int rowStart = offset;
							// For each top row, the pixel bytes are copied in reverse order into
							// the same row of the added half, making that half a left-right
							// mirror; the last byte copied is the next row's filter byte, which
							// lands in the filter slot.
							for (int row = 0; row < header[1] / 2; ++row)
							{
								int source = rowStart + 1;
								int target = rowStart + (header[0] + 1) *
										header[1] / 2 + header[0];

								while (source <= rowStart + header[0] + 1)
								{
									bytes[target] = bytes[source];
									++source;
									--target;
								}

								rowStart += header[0] + 1;
							}

							// The Adler-32 of the raw rows closes the zlib stream, then the chunk
							// CRC covers the type and data.
							int adlerEnd = writeBigEndian(bytes, offset + header[6] - 23,
									adler32(bytes, offset, header[6] - 23), 4);
							writeBigEndian(bytes, adlerEnd, crc32(bytes, header[7], header[6] - 8), 4);
						}

						copyBytes(GameCanvas.pngEnd, bytes, 0, bytes.length - GameCanvas.pngEnd.length, GameCanvas.pngEnd.length);
					}
					else
					{
						// With no flags, the stored bytes are a complete image file.
						bytes = new byte[GameCanvas.resourceEntries[GameCanvas.resourceCursor][1] - 6];
						GameCanvas.resourceStream.readFully(bytes, 0, GameCanvas.resourceEntries[GameCanvas.resourceCursor][
								1] - 6);
					}

					Image image = Image.createImage(bytes, 0, bytes.length);
					// Frame size is the image size divided by the frame columns and rows; with
					// flag 32 the height includes the mirrored half.
					GameCanvas.sprites[header[5]] = new Sprite(image, header[0] / header[2], header[
						1] / header[3], header[2]);
					break;
				}

				case 2:
				{
					// Flag 16 marks a tile map, split into rows of mapWidth bytes, each stored
					// minus one; any other entry is kept whole in the next pngChunks slot.
					int flags = GameCanvas.resourceStream.readUnsignedByte();
					byte[] bytes = new byte[GameCanvas.resourceEntries[GameCanvas.resourceCursor][1] - 1];
					GameCanvas.resourceStream.readFully(bytes);
					if ((flags & 16) == 16)
					{
						GameCanvas.mapData = new byte[bytes.length / GameCanvas.mapWidth][GameCanvas.mapWidth];

						for (int row = 0; row < bytes.length / GameCanvas.mapWidth;
								++row)
						{
							for (int col = 0; col < GameCanvas.mapWidth;
									++col)
							{
								GameCanvas.mapData[row][col] = (byte) (bytes[row * GameCanvas.mapWidth +
										col] - 1);
							}
						}
					}
					else
					{
						GameCanvas.pngChunks[GameCanvas.chunkCount] = new byte[bytes.length];

						for (int i = 0; i < bytes.length; ++i)
						{
							GameCanvas.pngChunks[GameCanvas.chunkCount][i] = bytes[i];
						}

						++GameCanvas.chunkCount;
					}
					break;
				}

				case 3:
				{
					byte[] bytes = new byte[GameCanvas.resourceEntries[GameCanvas.resourceCursor][1]];
					GameCanvas.resourceStream.readFully(bytes);
					// Sound data is stored under its table index.
					GameCanvas.soundPlayer.load(GameCanvas.resourceCursor, bytes);
					break;
				}

				case 4:
				{
					byte[] bytes = new byte[GameCanvas.resourceEntries[GameCanvas.resourceCursor][1] - 1];
					// The first byte is skipped; each other byte plus 32 is a character, and -1
					// ends a string and starts the next one in texts.
					GameCanvas.resourceStream.readUnsignedByte();
					GameCanvas.resourceStream.readFully(bytes);
					int textIndex = 0;
					GameCanvas.texts[textIndex] = new StringBuffer();

					for (int i = 0; i < bytes.length; ++i)
					{
						if (bytes[i] != -1)
						{
							GameCanvas.texts[textIndex].append((char) (bytes[i] + 32));
						}
						else
						{
							GameCanvas.texts[++textIndex] = new StringBuffer();
						}
					}
					break;
				}

				default:
					break;
			}

			// loadProgress counts every entry handled, across all files loaded on one loading
			// screen.
			++GameCanvas.loadProgress;
			System.gc();
			++GameCanvas.resourceCursor;
			if (GameCanvas.resourceCursor != GameCanvas.resourceCount)
			{
				return false;
			}

			GameCanvas.resourceStream.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Copies the three-character label texts[49 + soundMode] into the end of the sound item
	 * texts[48], and soundMode into SoundPlayer.enabled, so the tunes stay off while it is 0.
	 */
	private static void updateSoundLabel()
	{
		SoundPlayer.enabled = GameCanvas.soundMode == 1;
		for (int i = 0; i < 3; ++i)
		{
			GameCanvas.texts[48].setCharAt(GameCanvas.texts[48].length() - 3 + i,
					GameCanvas.texts[49 + GameCanvas.soundMode].charAt(i));
		}

	}

	/**
	 * Full HUD repaint: the bottom panel at y 272, the top band, the score, the lives (at most 9)
	 * and the meter; paint calls it only on a redraw request.
	 */
	private static void drawHud()
	{
		sprites[26].draw(0, 272, 0);
		sprites[28].draw(0, 0, 0);
		drawText(GameCanvas.hudPositions[1], 287, GameCanvas.scoreText);
		StringBuffer livesText = new StringBuffer();
		livesText.append(GameCanvas.lives > 9 ? 9 : GameCanvas.lives);
		drawText(GameCanvas.hudPositions[0], 284, livesText);
		drawMeter();
	}

	/**
	 * Writes startLevel as two digits at the end of texts[52]; 7 becomes 07.
	 */
	private static void updateLevelLabel()
	{
		GameCanvas.texts[52].setCharAt(GameCanvas.texts[52].length() - 1, (char) (GameCanvas.startLevel
			% 10 + 48));
		GameCanvas.texts[52].setCharAt(GameCanvas.texts[52].length() - 2, (char) (GameCanvas.startLevel
			/ 10 % 10 + 48));
	}

	/**
	 * Runs on the event thread and only records the press, so update acts on it in the next frame.
	 */
	public synchronized void keyPressed(int keyCode)
	{
		GameCanvas.pressedKeys |= keyToMask(keyCode);
		GameCanvas.lastKey = keyCode;
	}

	public synchronized void keyReleased(int keyCode)
	{
		GameCanvas.releasedKeys |= keyToMask(keyCode);
	}

	private synchronized void pollInput()
	{
		// keys pressed and released within one frame stay held for that frame
		int tapped = GameCanvas.pressedKeys & GameCanvas.releasedKeys;
		GameCanvas.heldKeys |= GameCanvas.pressedKeys;
		GameCanvas.heldKeys &= ~GameCanvas.releasedKeys;
		GameCanvas.heldKeys |= tapped;
		GameCanvas.pressedKeys = 0;
		// Released bits are kept only for tapped keys so they clear heldKeys in the next frame; a
		// tap therefore holds its bit for exactly one frame.
		GameCanvas.releasedKeys = tapped;
	}

	/**
	 * Maps a key code to one bit. During play and name entry the three bindings come first, giving
	 * the up, left and right bits, and the right soft key gives the pause bit. Otherwise the
	 * direction, select and soft keys, '#', '*' and the digits 0 to 9 each have their own bit, and
	 * other keys give 0.
	 */
	private int keyToMask(int keyCode)
	{
		if (GameCanvas.state == 2 || GameCanvas.state == 4)
		{
			if (keyCode == GameCanvas.upBinding)
			{
				return 1;
			}

			if (keyCode == GameCanvas.leftBinding)
			{
				return 4;
			}

			if (keyCode == GameCanvas.rightBinding)
			{
				return 8;
			}

			if (keyCode == keySoftRight)
			{
				return 262144;
			}
		}

		if (keyCode == keyUp)
		{
			return 1;
		}
		else if (keyCode == keyDown)
		{
			return 2;
		}
		else if (keyCode == keyLeft)
		{
			return 4;
		}
		else if (keyCode == keyRight)
		{
			return 8;
		}
		else if (keyCode == keySelect)
		{
			return 65536;
		}
		else if (keyCode == keySoftLeft)
		{
			return 131072;
		}
		else if (keyCode == keySoftRight)
		{
			return 262144;
		}
		else
		{
			switch (keyCode)
			{
				case KEY_POUND:
					return 32768;

				case KEY_STAR:
					return 16384;

				case KEY_NUM0:
					return 16;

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
	}

	/**
	 * On return to view, input is reset and the background is redrawn in full.
	 */
	public void showNotify()
	{
		heldKeys = 0;
		lastKey = 0;
		redrawBackground = true;
		hidden = false;
		visible = true;
	}

	public void hideNotify()
	{
		hidden = true;
		visible = false;
	}

	/**
	 * Draws the current state. visible is false while drawing, so run skips update meanwhile, and
	 * paint returns at once while the canvas is hidden or update is running.
	 */
	public void paint(Graphics g)
	{
		if (!visible)
		{
			return;
		}

		int last;
		visible = false;
		graphics = g;
		if (needsClear)
		{
			clearScreen();
			needsClear = false;
		}

		switch (state)
		{
			case 0:
				if (redrawBackground)
				{
					redrawBackground = false;
					drawMapView(true);
				}

				drawMenu(cursor);
				sprites[0].draw((240 - sprites[0].width) / 2, 8, 0);
				drawCenteredText(296, texts[4]);
				drawCenteredText(308, texts[5]);
				break;

			case 1:
			case 3:
			case 8:
				if (redrawBackground)
				{
					redrawBackground = false;
					clearScreen();
				}

				drawMenu(-1);
				break;

			case 2:
				drawMapView(false);
				// Draws the platforms from one below the current one up to visibleCount above it,
				// at most to index 19; platformIndex 15 draws 14 to 19.
				int first = platformIndex == 0 ? 0 : platformIndex - 1;
				int end = platformIndex + visibleCount;
				last = end - 1 >= 20 ? 20 : end;

				for (int i = first; i < last; ++i)
				{
					platforms[i].draw(platforms[i].scrollPos - cameraY);
				}

				for (int j = 0; j < itemCount; ++j)
				{
					int screenY = items[j].y - cameraY;
					if (screenY > -sprites[items[j].type].height + 16 && screenY < 272 && items[j].active)
					{
						items[j].draw();
					}
				}

				if (!bonusRound)
				{
					for (int l = 0; l < enemyCount; ++l)
					{
						if (enemies[l].alive)
						{
							int screenY = enemies[l].y - cameraY;
							if (screenY > -enemies[l].sprite.height + 16 && screenY < 272)
							{
								enemies[l].draw();
							}
						}
					}
				}

				// The player is drawn in the hit pose in any frame where the meter changed.
				drawScene(graphics, prevEnergy != energy);
				// Only the HUD parts that changed are repainted on the panel colour; the rest of
				// the panel from drawHud stays as it is.
				if (prevScore != score)
				{
					if (score > 100000)
					{
						score = 99999;
					}

					writeScore(scoreText, score, 0);
					graphics.setColor(14479053);
					setClipRect(hudPositions[1], 287, 51, 11);
					graphics.fillRect(hudPositions[1], 287, 51, 11);
					graphics.setColor(0);
					drawText(hudPositions[1], 287, scoreText);
				}

				if (prevLives != lives)
				{
					StringBuffer livesText = new StringBuffer();
					livesText.append(lives > 9 ? 9 : lives);
					graphics.setColor(14479053);
					setClipRect(hudPositions[0], 284, 11, 11);
					graphics.fillRect(hudPositions[0], 284, 11, 11);
					graphics.setColor(0);
					drawText(hudPositions[0], 284, livesText);
				}

				drawMeter();
				sprites[27].draw(hudPositions[2], 262, 1);
				// Fixed pieces at the corners of the play area and in the HUD, from sprites 29,
				// 31, 32 and 33.
				setGameClip(0, 16, 11, 16);
				graphics.drawImage(sprites[29].image, 0, 16, 20);
				setGameClip(229, 16, 11, 16);
				graphics.drawImage(sprites[29].image, 218, 16, 20);
				setClipRect(0, 256, 11, 16);
				graphics.drawImage(sprites[31].image, 0, 256, 20);
				setClipRect(229, 256, 11, 16);
				graphics.drawImage(sprites[31].image, 218, 256, 20);
				setClipRect(26, 270, 11, 16);
				graphics.drawImage(sprites[32].image, 26, 270, 20);
				if (frameCounter++ > 2)
				{
					sprites[33].animate();
					frameCounter = 0;
				}

				sprites[33].draw(21, 286, 0);
				if (flashing)
				{
					drawCenteredText(160 - flashOffsets[flashIndex], texts[messageIndex]);
				}

				// drawHud runs last after a redraw request, so the full panel is drawn over the
				// frame.
				if (redrawBackground)
				{
					drawHud();
					redrawBackground = false;
				}
				break;

			case 4:
				if (redrawBackground)
				{
					redrawBackground = false;
					clearScreen();
				}

				// Every third frame the name's current character is blank when the menu draws it,
				// which makes it blink; it is set back afterward.
				if (frameCounter++ == 2)
				{
					frameCounter = 0;
					texts[30].setCharAt(nameCursor, ' ');
				}

				drawMenu(-1);
				texts[30].setCharAt(nameCursor, (char) (charIndex + 32));
				sprites[0].draw((240 - sprites[0].width) / 2, 8, 0);
				drawText(240 - texts[18].length() * 10 - 2, 307, texts[18]);
				drawText(2, 307, texts[19]);
				break;

			case 5:
			case 12:
				if (redrawBackground)
				{
					redrawBackground = false;
					drawMapView(true);
				}

				drawMenu(-1);
				drawText(240 - texts[17].length() * 10 - 2, 307, texts[17]);
				break;

			case 6:
				drawProgressBar(resourceCount - 1, loadProgress, 160, 6299680);
				drawCenteredText(161, texts[56]);
				break;

			case 7:
				// Shows the held splash centred while file 0's hold counts down. During the wipe,
				// the image in sprites[0] is drawn only inside the area the wipe has reached;
				// otherwise the loading bar shows, with texts[14] once all files are in.
				if (loadFinished && resourceGroup == 0 && frameCounter > 0)
				{
					clearScreen();
					graphics.drawImage(sprites[29].image, -(sprites[29].width -
							240) / 2, -(sprites[29].height - 320) / 2, 20);
				}
				else if (transitioning)
				{
					last = stripeEdge + stripeWidth >= 0 ? stripeEdge + stripeWidth : 0;
					setClipRect(0, 320 - last, last, last);
					graphics.drawImage(sprites[0].image, -(sprites[0].width -
							240) / 2, -(sprites[0].height - 320) / 2,
							20);
				}
				else
				{
					if (resourceGroup != 0)
					{
						drawProgressBar(loadSteps, loadProgress, 300, 0);
					}

					if (loadFinished && resourceGroup == -1)
					{
						drawCenteredText(302, texts[14]);
					}
				}
				break;

			case 11:
				drawCenteredText(160, texts[7]);
				drawText(2, 307, texts[27]);
				drawText(207, 307, texts[12]);
				break;

			case 13:
				drawMenu(-2);
				break;

			default:
				break;
		}

		// The wipe is drawn over whatever state was painted beneath it.
		if (transitioning)
		{
			drawStripes();
		}

		visible = true;
	}

	/**
	 * Resets the clip to the screen first, since clipRect only shrinks the current clip.
	 */
	public static void setClipRect(int x, int y, int width, int height)
	{
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		GameCanvas.graphics.clipRect(x, y, width, height);
	}

	/**
	 * Clips to the intersection of the menu frame's animated box and the rectangle, taking
	 * negative sizes as 0.
	 */
	public static void setMenuClip(int x, int y, int width, int height)
	{
		GameCanvas.graphics.setClip(GameCanvas.menuLeft - 13, GameCanvas.menuSlideY, GameCanvas.menuWidthGrow <
				0 ? 0 : GameCanvas.menuWidth, GameCanvas.menuHeightGrow < 0 ? 0 : GameCanvas.menuHeightGrow);
		GameCanvas.graphics.clipRect(x, y, width < 0 ? 0 : width, height < 0 ? 0 : height);
	}

	/**
	 * Same as setMenuClip, but the clip stays empty until the frame is taller than 16 pixels.
	 */
	public static void setMenuClipWide(int x, int y, int width, int height)
	{
		GameCanvas.graphics.setClip(GameCanvas.menuLeft - 13, GameCanvas.menuSlideY, GameCanvas.menuWidthGrow <
				0 ? 0 : GameCanvas.menuWidth, GameCanvas.menuHeightGrow <= 16 ? 0 : GameCanvas.menuHeightGrow);
		GameCanvas.graphics.clipRect(x, y, width < 0 ? 0 : width, height < 0 ? 0 : height);
	}

	/**
	 * Clips to the play area, y 16 to 272; rectangles that start below or to the right of it give
	 * an empty clip.
	 */
	public static void setGameClip(int x, int y, int width, int height)
	{
		GameCanvas.graphics.setClip(0, 16, 240, 256);
		if (x <= 240 && y <= 272)
		{
			GameCanvas.graphics.clipRect(x, y, width, height);
		}
		else
		{
			GameCanvas.graphics.setClip(0, 16, 0, 0);
			GameCanvas.graphics.clipRect(0, 16, 0, 0);
		}

	}

	/**
	 * Builds an int from four bytes at offset, most significant first; 0, 0, 1, 44 gives 300.
	 */
	public static int readBigEndianInt(int offset, byte[] bytes)
	{
		int value = bytes[offset++] << 24 & -16777216;
		value |= bytes[offset++] << 16 & 16711680;
		value |= bytes[offset++] << 8 & 65280;
		value |= bytes[offset++] & 255;
		return value;
	}

	/**
	 * Writes the low length bytes of value, most significant first, and returns the offset after
	 * them.
	 */
	public static int writeBigEndian(byte[] bytes, int offset, long value,
			int length)
	{
		for (int i = length - 1; i >= 0; --i)
		{
			bytes[offset++] = (byte) (value >>> i * 8 & 255L);
		}

		return offset;
	}

	/**
	 * Returns the target offset after the copy, so writes can be chained.
	 */
	public static int copyBytes(byte[] source, byte[] target, int sourceOffset, int targetOffset,
			int length)
	{
		for (int i = 0; i < length; ++i)
		{
			target[targetOffset++] = source[sourceOffset + i];
		}

		return targetOffset;
	}

	/**
	 * Standard CRC-32 over length bytes from offset using crcTable, starting from all ones and
	 * inverted at the end.
	 */
	public static int crc32(byte[] bytes, int offset, int length)
	{
		int crc = -1;

		for (int i = offset; i < offset + length; ++i)
		{
			crc = crcTable[(crc ^ bytes[i]) & 255] ^ crc >>> 8;
		}

		return ~crc;
	}

	/**
	 * Adler-32 as zlib uses it: two running sums modulo 65521, with the second sum in the high 16
	 * bits.
	 */
	private static int adler32(byte[] bytes, int offset, int length)
	{
		int s1 = 1;
		int s2 = 0;

		for (int i = offset; i < offset + length; ++i)
		{
			s1 = (s1 + (bytes[i] & 255)) % 65521;
			s2 = (s2 + s1) % 65521;
		}

		return s2 << 16 | s1;
	}

	/**
	 * Returns 0 to bound - 1 for a positive bound; a bound of 0 throws ArithmeticException.
	 */
	public static int randomInt(int bound)
	{
		return Math.abs(random.nextInt() % bound);
	}

	/**
	 * Moves or idles the player for one frame. Walking moves x by 4, wraps around the screen edges
	 * between -33 and 240, and steps the walk frames of sprites[3]: left counts down from 13,
	 * right up from 0, restarting on a change of direction. Idling steps walkPhase by 2 and picks
	 * idleFrames[walkPhase / 10].
	 */
	public static void setWalkDirection(int dir)
	{
		switch (dir)
		{
			case 0:
				if (GameCanvas.lastDir != dir)
				{
					GameCanvas.playerFrame = 13;
				}
				else if (GameCanvas.playerFrame-- == GameCanvas.sprites[3].frames)
				{
					GameCanvas.playerFrame = 13;
				}

				GameCanvas.playerX -= 4;
				GameCanvas.walkPhase = 22;
				if (GameCanvas.playerX <= -33)
				{
					GameCanvas.playerX = 240;
				}
				break;

			case 1:
				if (GameCanvas.lastDir != dir)
				{
					GameCanvas.playerFrame = 0;
				}
				else if (++GameCanvas.playerFrame == GameCanvas.sprites[3].frames)
				{
					GameCanvas.playerFrame = 0;
				}

				GameCanvas.playerX += 4;
				GameCanvas.walkPhase = 52;
				if (GameCanvas.playerX >= 240)
				{
					GameCanvas.playerX = -33;
				}
				break;

			case 2:
				if ((GameCanvas.walkPhase += 2) == 80)
				{
					GameCanvas.walkPhase = 0;
				}

				GameCanvas.playerFrame = GameCanvas.idleFrames[GameCanvas.walkPhase / 10];
				break;

			default:
				break;
		}

		GameCanvas.lastDir = dir;
	}

	/**
	 * Starts a climb from the current camera and map scroll.
	 */
	public static void startSlide()
	{
		GameCanvas.scrollState = 1;
		GameCanvas.stepIndex = 0;
		GameCanvas.savedCamera = GameCanvas.cameraY;
		GameCanvas.savedMapScroll = GameCanvas.mapScroll;
	}

	/**
	 * Applies one step of a climb (scrollState 1, stepIndex rising) or a fall (scrollState 2,
	 * stepIndex falling) from the saved bases. Past step 5 of a climb, the next platform's opening
	 * closes behind the player and the current one reopens. At the end of the table the player
	 * lands on the next or previous platform; a climb scores a point and shows the landing effect.
	 */
	public static void stepSlide()
	{
		int direction = GameCanvas.scrollState == 1 ? 1 : -1;
		GameCanvas.cameraY = GameCanvas.savedCamera - GameCanvas.cameraSteps[GameCanvas.stepIndex];
		GameCanvas.mapScroll = GameCanvas.savedMapScroll - GameCanvas.mapSteps[GameCanvas.stepIndex];
		GameCanvas.stepIndex += direction;
		if (GameCanvas.stepIndex > 5 && GameCanvas.scrollState == 1 && GameCanvas.platformIndex !=
				GameCanvas.platforms.length - 1)
		{
			GameCanvas.platforms[GameCanvas.platformIndex + 1].closed = true;
			GameCanvas.platforms[GameCanvas.platformIndex].closed = false;
		}

		if (GameCanvas.stepIndex == -1 || GameCanvas.stepIndex == GameCanvas.cameraSteps.length)
		{
			GameCanvas.platformIndex += direction;
			// Climbing past the top platform turns straight into a fall back onto it, starting at
			// step 2 from a base 36 lower.
			if (GameCanvas.platformIndex == GameCanvas.platforms.length)
			{
				GameCanvas.scrollState = 2;
				GameCanvas.savedCamera = GameCanvas.cameraY + 36;
				GameCanvas.stepIndex = GameCanvas.cameraSteps.length - 6;
			}
			else
			{
				if (GameCanvas.scrollState == 1)
				{
					++GameCanvas.score;
				}

				GameCanvas.pointsEffect[0] = GameCanvas.playerX - 11;
				GameCanvas.pointsEffect[1] = GameCanvas.playerY + 21;
				GameCanvas.pointsEffect[2] = 3;
				GameCanvas.pointsEffect[3] = 1;
				GameCanvas.scrollState = 0;
				// Restores the map base to its value before the step.
				GameCanvas.savedMapScroll = GameCanvas.mapScroll + 25;
				setWalkDirection(2);
			}
		}

	}

	/**
	 * While climbing, hitting the underside of the next platform outside its opening turns the
	 * climb into a fall and costs one meter point. While standing on any platform but the ground,
	 * being over its 60-pixel opening (with 4 pixels of slack) drops the player one platform and
	 * costs a point unless hasKey is set.
	 */
	public static void checkCollision()
	{
		int next;
		if (GameCanvas.scrollState == 1)
		{
			if (GameCanvas.platformIndex == GameCanvas.platforms.length - 1)
			{
				return;
			}

			next = GameCanvas.platformIndex + 1;
			// No hit if the player is fully below or above the platform's line, or wholly inside
			// the opening from x - 4 to x + 64.
			if (GameCanvas.playerY > GameCanvas.platforms[next].scrollPos - GameCanvas.cameraY + 4 ||
					GameCanvas.playerY + 28 < GameCanvas.platforms[next].scrollPos - GameCanvas.cameraY ||
					GameCanvas.playerX >= GameCanvas.platforms[next].x - 4 && GameCanvas.playerX +
					33 <= GameCanvas.platforms[next].x + 60 + 4)
			{
				return;
			}

			GameCanvas.scrollState = 2;
			// platformIndex is raised so that the fall's final step brings it back to the same
			// platform.
			++GameCanvas.platformIndex;
			--GameCanvas.stepIndex;
			--GameCanvas.energy;
			// For a hit early in the climb, the step goes back two more and the camera is set 6
			// from its base, with the hit effect; otherwise the fall starts from this step at
			// once.
			if (GameCanvas.stepIndex < 2)
			{
				--GameCanvas.stepIndex;
				GameCanvas.cameraY = GameCanvas.savedCamera - 6;
				GameCanvas.hitEffect[0] = GameCanvas.playerX - 8;
				GameCanvas.hitEffect[1] = GameCanvas.playerY - 3;
				GameCanvas.hitEffect[2] = 4;
				GameCanvas.hitEffect[3] = 1;
			}
			else
			{
				stepSlide();
			}
		}
		else if (GameCanvas.scrollState != 2)
		{
			if (GameCanvas.platforms[GameCanvas.platformIndex].ground || GameCanvas.platforms[GameCanvas.platformIndex].closed || GameCanvas.platforms[GameCanvas.platformIndex].speed ==
					0)
			{
				return;
			}

			// Exact test on the feet line: the feet are at the platform's screen y and the whole
			// 33-pixel body is inside the opening.
			if (GameCanvas.playerY + 28 == GameCanvas.platforms[GameCanvas.platformIndex].scrollPos - GameCanvas.cameraY &&
					GameCanvas.playerX > GameCanvas.platforms[GameCanvas.platformIndex].x - 4 && GameCanvas.playerX +
					33 < GameCanvas.platforms[GameCanvas.platformIndex].x + 60 + 4)
			{
				GameCanvas.scrollState = 2;
				// The fall starts at step 3, where cameraSteps is 36, so with savedCamera = cameraY +
				// 36 the camera does not jump at first and reaches +36 at step -1.
				GameCanvas.stepIndex = GameCanvas.cameraSteps.length - 5;
				GameCanvas.savedCamera = GameCanvas.cameraY + 36;
				if (!GameCanvas.hasKey)
				{
					--GameCanvas.score;
				}

				stepSlide();
			}
		}

	}

	/**
	 * Draws the player and the two short effects. In a frame where the meter changed, the hit pose
	 * sprites[34] is drawn; otherwise the walking, idle, climbing or falling frame is chosen by
	 * scrollState. Each effect draws one frame per call and stops once its count drops below 0, so
	 * a count of 3 shows 4 frames.
	 */
	public static void drawScene(Graphics g, boolean energyChanged)
	{
		if (energyChanged)
		{
			// Facing test shared with the climb and fall frames: walking right, or idling with
			// walkPhase over 40.
			if (GameCanvas.walkPhase > 40 && GameCanvas.lastDir == 2 || GameCanvas.lastDir == 1)
			{
				GameCanvas.sprites[34].animate();
			}
			else
			{
				GameCanvas.sprites[34].stepBack();
			}

			GameCanvas.sprites[34].draw(GameCanvas.playerX, GameCanvas.playerY, 1);
		}
		else if (GameCanvas.scrollState == 0)
		{
			GameCanvas.sprites[GameCanvas.lastDir < 2 ? 3 : 5].draw(GameCanvas.playerX, GameCanvas.playerY, GameCanvas.playerFrame, 1);
		}
		else if (GameCanvas.scrollState == 1)
		{
			GameCanvas.sprites[22].draw(GameCanvas.playerX, GameCanvas.playerY, GameCanvas.walkPhase > 40 && GameCanvas.lastDir == 2 || GameCanvas.lastDir == 1 ? GameCanvas.upFrames[GameCanvas.stepIndex] : GameCanvas.upFrames[GameCanvas.stepIndex] + 4, 1);
		}
		else if (GameCanvas.scrollState == 2)
		{
			GameCanvas.sprites[21].draw(GameCanvas.playerX, GameCanvas.playerY, GameCanvas.walkPhase > 40 && GameCanvas.lastDir == 2 || GameCanvas.lastDir == 1 ? GameCanvas.downFrames[GameCanvas.stepIndex] : GameCanvas.downFrames[GameCanvas.stepIndex] + 4, 1);
		}

		if (GameCanvas.pointsEffect[3] == 1)
		{
			GameCanvas.sprites[23].draw(GameCanvas.pointsEffect[0], GameCanvas.pointsEffect[1], 0);
			GameCanvas.sprites[23].animate();
			if (GameCanvas.pointsEffect[2]-- == 0)
			{
				GameCanvas.pointsEffect[3] = 0;
			}
		}

		if (GameCanvas.hitEffect[3] == 1)
		{
			GameCanvas.sprites[24].draw(GameCanvas.hitEffect[0], GameCanvas.hitEffect[1], 0);
			GameCanvas.sprites[24].animate();
			if (GameCanvas.hitEffect[2]-- == 0)
			{
				GameCanvas.hitEffect[3] = 0;
			}
		}

	}
}
