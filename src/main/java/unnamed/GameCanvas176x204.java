/*
 * Runs the whole game on one full-screen canvas. A thread in run calls updateState and then
 * repaints about every 55 ms, and both steps switch on the shared static state number. changeState
 * and its helpers move between the splash, resource loading, menus, level intro, play, results and
 * name entry; menu screens open and close through an animated panel (beginMenuTransition,
 * drawMenu, closePanel) that passes the next screen on through transitionTarget and state 15.
 * Assets come from numbered resource packs that loadResource opens and processResource reads one
 * entry per frame, rebuilding PNG images in memory with crc32 and adler32. Key events are gathered
 * as bit masks and latched once per frame, and settings and the ten-entry high score list are kept
 * in two record stores.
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

public class GameCanvas176x204 extends Canvas implements Runnable {

	// key bit masks collected between two frames
	private static int pressedKey;
	private static int releasedKey;
	/**
	 * Bits stay set while a key is down; latchKeys rebuilds this mask each frame from pressedKey
	 * and releasedKey, and updateGame tests it with the masks from keyToMask (1 jump, 4 left, 8
	 * right).
	 */
	private static int heldKey;

	/**
	 * Pixel shift that centres the map when it is wider than the screen; start computes 8 for the
	 * 12-column map and 11 visible columns.
	 */
	private static int columnOffset;
	/**
	 * Shared frame counter: it paces the intro animation, holds the splash art in updatePackLoading
	 * and blinks the name-entry cursor, so each state that uses it resets it first.
	 */
	private static int frameCounter;
	private static int visibleRows; // number of platforms drawn above the current one

	public static boolean running;
	public static int level; // current level
	/**
	 * Lowered by one in checkLanding each time the player hits a platform edge, drawn by
	 * drawTimeBar, and reset to 44 when a life is lost or a level ends.
	 */
	public static int timeLeft = 44; // time left to finish level
	public static int lives = 3; // remaining lives
	public static int score; // total score
	/**
	 * Holds exactly five digits written by writeScore, so only the last five digits of score can
	 * be shown.
	 */
	public static StringBuffer scoreText = new StringBuffer("00000"); // score string
	/**
	 * Number of enemies filled in by setupLevel for the current level; only this many entries of
	 * enemies are updated and drawn.
	 */
	public static int entityCount;

	/**
	 * Highest level reached; the start-stage option cycles from 1 up to this value, and it is kept
	 * in the settings store.
	 */
	public static int maxLevel = 1;
	/**
	 * Level a new game starts at, chosen on the options page and shown by updateStageLabel.
	 */
	public static int startStage = 1;
	public static boolean savedGame; // a saved game can be continued

	public static Graphics graphics;

	/**
	 * One cloud per row, 24 px apart; platformIndex is the cloud the player stands on.
	 */
	public static Cloud[] platforms;
	public static Enemy[] enemies;
	public static Pickup[] actors;
	/**
	 * Filled by resource type 4 entries; menuItems and the screen code refer to these strings by
	 * index.
	 */
	public static StringBuffer[] texts = new StringBuffer[77]; // a dictionary of dynamic UI text strings
	public static Random random = new Random();

	/**
	 * Screen number that updateState and paint both switch on; 13 marks a panel that is closing
	 * and 15 hands control to transitionTarget on the next update.
	 */
	public static int state;
	private static int subState;
	private static int menuY;
	/**
	 * Last raw key code from keyPressed; the screen handlers read it and clear it to 0 so one
	 * press acts once.
	 */
	private static int pendingKey;
	private static int menuIndex;
	private static int menuPage; // current page of the main menu

	public static ColoJumpMain midlet;
	private static boolean highScoreReached; // score is good enough for the high score list
	private static RecordStore recordStore;

	private static int shimmerFrame; // animation counter for the menu borders
	/**
	 * Holds the splash image first, then the four shimmering border strips built in
	 * enterState(10).
	 */
	private static Image[] panelImages = new Image[4];

	/**
	 * Pack to load next: 0 is the first pack, values from 2 up are per-world packs chosen by
	 * (level - 1) / 4 + 2, 1 and 10 follow them, and -1 marks that all have been read.
	 */
	private static int worldIndex = 0;
	/**
	 * Counts entries read by processResource; the loading screens use it as the filled part of the
	 * progress bar.
	 */
	private static int loadProgress;
	private static boolean gameInProgress; // a game is in progress

	// positions of the HUD elements
	public static int[] hudX = {
			36,
			71,
			129,
			123 };

	/**
	 * Level bonus that updateGame lowers by one per frame and never below 0; it starts at 5000 and
	 * the level end turns every 100 of it into 2 points.
	 */
	private static int bonusPoints;
	/**
	 * Score at the start of the current level; saveSettings stores this rather than score, so a
	 * resumed game restarts the level with it.
	 */
	private static int lastScore;

	/**
	 * When set, paint clears the whole screen once before drawing the current state.
	 */
	private static boolean redrawAll;
	private static boolean loadDone;

	/**
	 * Snapshots taken at the start of updateGame so paint only redraws the HUD fields whose values
	 * changed.
	 */
	private static int prevScore;
	private static int prevLives;
	private static int prevTime;

	/**
	 * Number of pickups in use: all 30 on a bonus stage, otherwise the length of the level's
	 * levelPickups row.
	 */
	private static int actorCount;

	/**
	 * Stops update and paint from running at the same time; it is false while paint draws and
	 * while the canvas is hidden.
	 */
	public static boolean frameReady;
	/** Set between hideNotify and showNotify, so an update that was running keeps frameReady clear. */
	private static boolean hidden;
	/**
	 * When true, dropping off a moving cloud costs no point; setupLevel clears it at each level
	 * start.
	 */
	public static boolean noScoreOnFall;
	public static boolean bonusStage; // used to indicate level is bonus level
	public static int bonusTimer; // used to time bonus
	/**
	 * A message bounces at the screen centre while shaking is set; shakeTimer counts the frames
	 * left, messageIndex picks the text and shakeFrame indexes shakeTable.
	 */
	public static boolean shaking;
	public static int shakeTimer;
	public static int messageIndex;
	public static int shakeFrame;

	/**
	 * Pixel lifts subtracted from y = 102 for the bouncing message; shakeFrame cycles through all
	 * ten entries, so one bounce lasts ten updates.
	 */
	private static int[] shakeTable = {
			0,
			8,
			16,
			22,
			26,
			28,
			26,
			22,
			16,
			8 };

	/**
	 * Screen y of the background image during play; initTileMetrics sets -228 and each jump moves
	 * it by jumpBgShift so the scenery scrolls.
	 */
	public static int bgY;
	public static int tileRows; // rows of tiles in the tile set
	public static int tileColumns; // columns of tiles in the tile set

	/**
	 * Number of map columns drawn and the first map column used; start derives both from mapWidth.
	 */
	private static int visibleColumns;
	private static int firstColumn;

	/**
	 * Offscreen 176 by 400 image that drawMap paints the tile map into once per level; play and
	 * menus copy parts of it to the screen.
	 */
	public static Image background;
	private static Graphics bufferGraphics;

	/**
	 * Tile index for each map row and column, read from a type 2 entry with flag 16 and stored one
	 * lower than in the pack.
	 */
	public static byte[][] mapData;
	public static int mapWidth = 12;

	private static int[] crcTable = new int[256]; // table used for calculating CRC32

	/**
	 * Total used for the progress bar while the packs load in state 7; start sets it to 35.
	 */
	public static int progressTotal;

	private static boolean needRedraw;

	private static int lastMenuPage;

	// diagonal wipe between screens
	private static int wipeDirection;
	/**
	 * Width in pixels of one diagonal band of the wipe; startWipe also uses it as the number of
	 * bands.
	 */
	private static int wipeSize = 20;
	/**
	 * One entry per band: [0] is the first diagonal of the band and [1] how many of its lines are
	 * already drawn.
	 */
	private static int[][] wipeRows;
	/**
	 * Diagonal reached by the wipe so far; drawTransition ends the wipe when it passes the far
	 * corner or drops below zero.
	 */
	private static int wipeEdge;
	/**
	 * State to enter once a panel closes or a wipe finishes.
	 */
	public static int transitionTarget;
	private static boolean transitioning;

	// resource pack
	private static int[][] resourceTable;
	/**
	 * Number of the pack being read, opened as "/res" + number + ".dat".
	 */
	private static int resourceId;
	/**
	 * Entry count of the open pack, taken from the size of its table.
	 */
	public static int resourceCount;
	public static int resourceIndex;
	/**
	 * Next free slot in sharedChunks; each type 2 entry without the map flag fills one slot.
	 */
	public static int sharedChunkCount = 0;
	private static DataInputStream resourceStream;
	/**
	 * Slots addressed by the sprite id byte of each image entry; later packs may overwrite or null
	 * them.
	 */
	public static AnimatedSprite[] sprites = new AnimatedSprite[31];

	/**
	 * 0 or 1, cycled by the options menu; updateSoundLabel copies it into SoundPlayer.enabled and
	 * the menu label.
	 */
	private static int soundMode;

	// name entry
	private static int selectedChar;
	/**
	 * Position of the cursor inside the name text texts[30]; selectedChar is the glyph shown
	 * there, drawn as character selectedChar + 32.
	 */
	private static int lineOffset;
	private static char[] nameChars = new char[16];

	// keys chosen by the player
	private static int chosenKeyUp = 1; // key that makes player jump
	private static int chosenKeyLeft = 2; // key that makes player move left
	private static int chosenKeyRight = 5; // key that makes player move right

	// device keys
	private static int keyUp;
	private static int keyDown;
	private static int keyLeft;
	private static int keyRight;
	private static int keyFire;
	/**
	 * Soft key codes; start replaces them with -21 and -22, and keyToLabel refuses them as game
	 * controls.
	 */
	private static int lsk = -6;
	private static int rsk = -7;

	/**
	 * Screen x of each drawn map column, shifted left by columnOffset.
	 */
	private static int[] columnX;

	private static int lastDirection; // last direction the player was moving or waiting
	/**
	 * Idle animation clock stepped by 2 up to 78 while waiting; walking left sets 22 and right
	 * sets 52, so drawPlayer can test animPhase > 40 to face right after a right walk.
	 */
	private static int animPhase;

	/**
	 * Idle frames of sprite 5, indexed by animPhase / 10, giving eight entries for 0 to 79.
	 */
	private static int[] animTable = {
			2,
			4,
			3,
			4,
			2,
			0,
			1,
			0 };

	/**
	 * Frame of the jump sprite 22 for each jumpStep; drawPlayer adds 4 for the left-facing frames.
	 */
	private static int[] jumpFrames = {
			0,
			1,
			1,
			2,
			2,
			3,
			3,
			3 };

	/**
	 * Frame of the falling sprite 21 for each jumpStep, again plus 4 when facing left.
	 */
	private static int[] fallFrames = {
			3,
			2,
			2,
			1,
			1,
			1,
			0,
			0 };

	/**
	 * Camera lift for each jumpStep; the last entry, 24, equals the gap between clouds, so a full
	 * jump raises the view by exactly one cloud.
	 */
	private static int[] jumpCameraLift = {
			0,
			10,
			19,
			24,
			27,
			29,
			27,
			24 };

	/**
	 * Background shift for each jumpStep; the last entry, 11, is the net scroll of one jump.
	 */
	private static int[] jumpBgShift = {
			0,
			5,
			9,
			11,
			13,
			14,
			13,
			11 };

	/**
	 * Index into the jump tables and the camera and background values at the start of the jump
	 * that the table offsets are added to.
	 */
	private static int jumpStep;
	private static int jumpStartCameraY;
	private static int jumpStartBgY;

	public static int playerX;
	public static int playerY;
	/**
	 * 0 standing or walking, 1 rising through a jump, 2 falling back down the tables.
	 */
	public static int playerPhase; // phases of a jump
	/**
	 * Vertical scroll of the play field; cloud, pickup and enemy y values minus cameraY give
	 * screen positions.
	 */
	public static int cameraY;
	public static int platformIndex;
	public static int playerFrame; // frame of a standing or walking animation

	// score popup
	public static int[] scorePopup = {0,0,0,0}; // for +1
	/**
	 * Both popups use [0] x, [1] y, [2] frames left, counted down by drawPlayer, and [3] equal to
	 * 1 while shown.
	 */
	public static int[] edgePopup = {0,0,0,0}; // for hitting the edge of a platform

	/**
	 * Written at offset 0 of every image processResource rebuilds.
	 */
	public final static byte[] pngSignature = {
			-119,
			80,
			78,
			71,
			13,
			10,
			26,
			10 };

	/**
	 * Copied into the last 12 bytes of each rebuilt image.
	 */
	public final static byte[] pngEndChunk = {
			0,
			0,
			0,
			0, // chunk size
			73,
			69,
			78,
			68, // chunk type ID = IEND
			-82,
			66,
			96,
			-126 }; // CRC
	/**
	 * Type tag written after the 13-byte length and covered by the header CRC.
	 */
	public final static byte[] pngHeaderType = {
			73,
			72,
			68,
			82 };

	public final static byte[] pngPaletteType = {
			80,
			76,
			84,
			69 };

	/**
	 * Type tag of the data chunk written for mirrored images; params[7] remembers where it lands
	 * so the chunk CRC can start there.
	 */
	public final static byte[] pngDataType = {
			73,
			68,
			65,
			84 };

	public final static byte[] pngTransparencyType = {
			116,
			82,
			78,
			83 };

	/**
	 * Header bytes placed after width and height; with the two 4-byte sizes they make up the 13
	 * bytes announced before the type tag.
	 */
	public final static byte[] pngHeaderData = {
			8,
			3,
			0,
			0,
			0 };

	// text indices of the menu pages
	public static int[][] menuItems = {
			{0, 1, 2, 68, 3},
			{26, 0, 1, 3},
			{4, 5},
			{9, 10, 11, 8},
			{16, 29, 30},
			{31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41},
			{63, 58, 6, 43, 6, 42, 14},
			{44, 29, 45, 46},
			{15, 29, 14},
			{47, 48, 52, 8},
			{47, 52, 8},
			{44, 29, 64},
			{65, 29, 66, 29, 67},
			{68, 29, 69, 70, 29, 71, 72, 29, 73, 29, 74, 29, 75} };

	// high scores
	public static int[] highScores = {
			1000,
			900,
			800,
			700,
			600,
			500,
			400,
			300,
			200,
			100 };

	/**
	 * Enemy setup per level: the outer index i becomes the first argument of Enemy.init and each
	 * value the second. Entries for levels 4, 8, 12, 16 and 20 are empty because setupLevel treats
	 * those as bonus stages.
	 */
	public static int[][][] levelEnemies = {
			{{11}, {8, 10, 11, 12, 11}, new int[0]},
			{{12}, {8, 10, 11, 12, 11}, {9}},
			{{11, 12}, {8, 10, 12, 10, 12}, {9}},
			new int[0][],
			{{9, 10}, {10, 10, 11, 9, 11}, {12}},
			{{10, 8}, {8, 9, 10, 11, 8, 9}, {12}},
			{{9, 8}, {8, 10, 11, 10, 8, 9}, {12}},
			new int[0][],
			{{12, 10, 8}, {8, 9, 10, 12, 10, 12}, {11}},
			{{10, 12, 8}, {8, 9, 9, 9, 10, 10}, {11, 11}},
			{{8, 9, 10}, {8, 9, 9, 10, 12, 12}, {11, 11}},
			new int[0][],
			{{9, 10, 11}, {9, 10, 11, 12, 11}, {8, 8}},
			{{9, 12, 10}, {9, 11, 12, 11, 12, 9}, {8, 8}},
			{{9, 10, 11, 12}, {10, 10, 11, 12, 11, 12}, {8, 8}},
			new int[0][],
			{{8, 9, 11, 12}, {8, 11, 12, 12, 9, 9}, {10, 10, 12}},
			{{8, 9, 11, 12, 9}, {8, 9, 11, 12, 9, 12}, {10, 12, 10}},
			{{8, 9, 11, 12, 9, 12}, {8, 9, 11, 12, 9, 12}, {10, 12, 12}},
			new int[0][] };

	/**
	 * Pickup types per level, handed to Pickup.setType in order; a row's length is also the
	 * level's actorCount.
	 */
	public static int[][] levelPickups = {
			{14, 16, 16, 16, 19, 20},
			{14, 17, 16, 16, 19, 20},
			{14, 17, 16, 16, 19, 20},
			new int[0],
			{15, 14, 17, 16, 16, 16, 19, 20},
			{15, 14, 17, 16, 16, 16, 19, 20},
			{13, 15, 14, 17, 16, 16, 16, 19, 20},
			new int[0],
			{15, 14, 17, 16, 16, 16, 19, 20},
			{15, 14, 17, 17, 16, 16, 16, 19, 20},
			{13, 15, 14, 17, 17, 16, 16, 16, 19, 20},
			new int[0],
			{15, 14, 17, 17, 16, 16, 16, 19, 20},
			{15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
			{13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
			new int[0],
			{13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
			{13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
			{13, 15, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
			new int[0] };

	/**
	 * Shared byte blocks read from type 2 entries; slot 0 is copied into every rebuilt image and
	 * slot 1 too unless the image has flag 8.
	 */
	public static byte[][] sharedChunks = {null, null, null, null};

	/**
	 * Created in updatePackLoading once the pack 10 table is read, sized by that pack's entry count.
	 */
	public static SoundPlayer soundPlayer;

	/**
	 * 0 makes run close the midlet when the loop ends; any other value shows an ErrorScreen with
	 * that code.
	 */
	private static int exitCode = 0;

	// intro splash screen
	private static long splashStart;

	// menu panel animation
	private static int transitionState;
	/**
	 * Panel animation: transitionState is 1 while the panel widens or narrows (panelAnimWidth), 2
	 * while it grows or shrinks in height (panelY, panelExpand), and 0 when it is fully open.
	 */
	private static int panelLeft;
	private static int panelTextY;
	private static int panelTop;
	private static int lineHeight;
	private static int panelWidth;
	private static int panelHeight;
	private static int maxTextLength;
	/**
	 * Row of menuItems shown by the current panel.
	 */
	private static int menuId;
	/**
	 * 1 paints the background image behind the panel, 2 clears the panel area to black each frame.
	 */
	private static int panelStyle;
	private static int panelExpand;
	private static int panelY;
	/**
	 * Positive while the panel opens, negative while it closes; closePanel flips the sign.
	 */
	private static int panelSpeed;
	/**
	 * Selection remembered when a choice is made so the highlight stays on it while the panel
	 * closes.
	 */
	private static int chosenMenuIndex;
	private static int panelAnimWidth;

	/**
	 * Full-screen mode gives the 176 by 204 area all drawing code assumes.
	 */
	public GameCanvas176x204() {
		// sets fullscreen mode
		setFullScreenMode(true);
	}

	/**
	 * Must run before the thread loop: reads device key codes, builds the CRC table, creates the
	 * pooled clouds, enemies and pickups, sets column positions and the background buffer, loads
	 * the settings and enters the splash state 16.
	 */
	public void start(ColoJumpMain midlet) {

		running = true;
		GameCanvas176x204.midlet = midlet;

		keyUp = getKeyCode(UP);
		keyDown = getKeyCode(DOWN);
		keyLeft = getKeyCode(LEFT);
		keyRight = getKeyCode(RIGHT);
		keyFire = getKeyCode(FIRE);

		// Soft keys get fixed codes here, replacing the field defaults.
		lsk = -21;
		rsk = -22;

		// The arrow keys are the default controls; loadSettings runs afterwards, so stored
		// bindings replace these.
		chosenKeyUp = keyUp;
		chosenKeyLeft = keyLeft;
		chosenKeyRight = keyRight;

		visibleRows = 7;

		// init tools
		platforms = new Cloud[20];
		enemies = new Enemy[15];
		actors = new Pickup[30];

		// Table-driven CRC-32 with the standard reflected polynomial, needed by crc32 when images
		// are rebuilt.
		for (int i = 0; i < crcTable.length; i++) {
			int n = i;
			for (int k = 0; k < 8; k++) {
				if ((n & 1) != 0) {
					n = 0xEDB88320 ^ (n >>> 1);
				} else {
					n >>>= 1;
				}
			}
			crcTable[i] = n;
		}

		// Cloud i starts at phase 145 - 24 * i, so cloud 19 sits at -311; the first cloud is
		// paused, so the player never drops off it.
		int phase = 145;

		for (int i = 0; i < 20; i++) {
			platforms[i] = new Cloud();
			platforms[i].phase = phase;
			phase -= 24;
		}
		platforms[0].paused = true;

		for (int i = 0; i < 15; i++) {
			enemies[i] = new Enemy();
		}

		for (int i = 0; i < 30; i++) {
			actors[i] = new Pickup();
		}

		// Example with mapWidth 12: firstColumn = 0, columnOffset = |(192 - 176) / 2 - 0| = 8,
		// then a twelfth column is added so the partly visible edge is also drawn.
		visibleColumns = 11;
		firstColumn = (mapWidth - visibleColumns) / 2;
		if (visibleColumns < mapWidth) {
			columnOffset = Math.abs((mapWidth * 16 - visibleColumns * 16) / 2 - firstColumn * 16);
			// add one extra column that is partly off screen
			visibleColumns++;
		}

		columnX = new int[visibleColumns];
		for (int i = 0; i < columnX.length; i++) {
			columnX[i] = 16 * i - columnOffset;
		}

		background = Image.createImage(176, 400);
		bufferGraphics = background.getGraphics();

		// Ends at 35, the total used for the pack progress bar in state 7.
		progressTotal = 33;
		progressTotal += 2;

		loadSettings();

		changeState(16);

		redrawAll = true;

		texts[76] = new StringBuffer("MORE GAMES");

	}

	/**
	 * Single entry point for screen changes; some cases replace newState before it is stored at
	 * the end, so the state actually entered can differ from the one asked for.
	 */
	public static void changeState(int newState) {
		switch (newState) {
		case 0:
			enterState(0);
			break;
		case 1:
			showLevelIntro();
			break;
		case 2:
			setupLevel();
			break;
		case 3:
			showResults();
			break;
		case 4:
			beginNameEntry();
			break;
		case 5:
		// Cases 5 and 12 show the fixed text pages; state is set before showTextPage because that
		// method picks the page from it.
		case 12:
			if (state != 0)
				soundPlayer.play(0, -1);
			state = newState;
			showTextPage();
			break;
		// Loading a new world pack before the level intro; updateLoading finishes it.
		case 6:
			pendingKey = 0;
			loadProgress = 0;
			soundPlayer.requestStop(false);
			redrawAll = true;
			loadResource(worldIndex);
			break;
		// After the splash, sprite 0 is dropped to free memory and the world pack for the current
		// level loads, continuing as state 7.
		case 10:
			sprites[0] = null;

			worldIndex = (level - 1) / 4 + 2;
			newState = 7;

			System.gc();
			// fall through
		case 7:
			loadProgress = 0;
			loadResource(worldIndex);
			break;
		case 8:
			showLevelComplete();
			break;
		case 11:
			markRedraw();
			break;
		// Returns to a paused game; case 2's setup is skipped, so the level continues where it
		// stopped.
		case 14:
			soundPlayer.play(1, -1);
			needRedraw = true;
			newState = 2;
			break;
		case 16:
			// load splash image
			try {
				panelImages[0] = Image.createImage("/npl.png");
			} catch (Exception e) {
				newState = 7;
				loadProgress = 0;
				loadResource(worldIndex);
			}
			splashStart = System.currentTimeMillis();
			break;
		default:
			break;
		}

		// Case 14 has already replaced newState with 2 and case 10 with 7.
		state = newState;

		// reset input
		heldKey = 0;
	}

	/**
	 * Id 0 opens the main menu panel; id 10 is the one-time setup after all packs are read.
	 */
	private static void enterState(int id) {
		subState = id;
		switch (id) {
		case 0:
			if (state == 2) {
				soundPlayer.requestStop(false);
			}

			menuPage = 0;
			// A paused game shows page 1, which offers to continue.
			if (gameInProgress)
				menuPage = 1;

			beginMenuTransition(menuY - 4, menuPage, 1, 5);
			menuIndex = 0;

			pendingKey = 0;
			shimmerFrame = 0;

			needRedraw = true;

			updateSoundLabel();

			if (state != 2) {
				soundPlayer.play(0, -1);
			}
			break;
		case 10:
			panelImages[0] = Image.createImage(4, 152);
			panelImages[1] = Image.createImage(4, 152);
			panelImages[2] = Image.createImage(152, 4);
			panelImages[3] = Image.createImage(152, 4);

			Graphics g0 = panelImages[0].getGraphics();
			Graphics g1 = panelImages[1].getGraphics();
			Graphics g2 = panelImages[2].getGraphics();
			Graphics g3 = panelImages[3].getGraphics();

			// 19 frames of 8 px fill each 152 px strip; frames 4 to 7 of sprite 18 make the four
			// panel borders.
			for (int i = 0; i < 19; i++) {
				sprites[18].drawFrame(g0, -1, i * 8, 4);
				sprites[18].drawFrame(g1, -3, i * 8, 5);
				sprites[18].drawFrame(g2, i * 8, -3, 6);
				sprites[18].drawFrame(g3, i * 8, -1, 7);
			}

			loadHighScores();

			initTileMetrics();
			drawMap();
			updateSoundLabel();
			updateStageLabel();

			// Centres the logo plus a 60 px menu in the 204 px screen; a 40 px logo gives 40 +
			// (204 - 100) / 2 = 92.
			menuY = sprites[0].frameHeight + (204 - (sprites[0].frameHeight + 60)) / 2;

			// The last character of each control label shows the bound key as returned by
			// keyToLabel.
			texts[9].setCharAt(texts[9].length() - 1, (char) (keyToLabel(chosenKeyUp)));
			texts[10].setCharAt(texts[10].length() - 1, (char) (keyToLabel(chosenKeyLeft)));
			texts[11].setCharAt(texts[11].length() - 1, (char) (keyToLabel(chosenKeyRight)));

			Cloud.buildStrip();

			System.gc();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the intro panel (menu 6) before a level, with the level number and lives written into
	 * texts 42 and 43.
	 */
	private static void showLevelIntro() {
		gameInProgress = true;
		frameCounter = 2;
		pendingKey = 0;
		highScoreReached = false;

		Enemy.pauseTimer = 0;

		writeScore(scoreText, score, 0);

		soundPlayer.requestStop(false);

		redrawAll = true;
		texts[42] = new StringBuffer();
		texts[42].append(texts[13]).append(level);
		texts[43] = new StringBuffer();
		texts[43].append("   X  ").append(lives);

		// Second line of the intro is the world name text, one per four levels: level 5 gives 59.
		menuItems[6][1] = 58 + (level - 1) / 4;

		beginMenuTransition(69, 6, 2, 5);
		System.gc();
	}

	/**
	 * level is 1-based, so level - 1 indexes the level tables; every fourth level is a bonus
	 * stage.
	 */
	private static void setupLevel() {
		frameCounter = 0;
		pendingKey = 0;
		noScoreOnFall = false;
		bonusStage = false;

		if (level % 4 == 0) {
			bonusStage = true;
		}

		initTileMetrics();

		drawMap();

		// Centres the standing sprite horizontally on its cloud.
		playerX = 88 - sprites[5].frameWidth / 2;
		playerY = 129;

		cameraY = 0;
		platformIndex = 0;

		playerPhase = 0;

		if (!bonusStage) {
			entityCount = 0;
			Enemy.resetUsedRows();
			// Each enemy of the level gets its row index i and its table value; resetUsedRows runs
			// before and after so other users start from a clean set.
			for (int i = 0; i < levelEnemies[level - 1].length; i++) {
				for (int j = 0; j < levelEnemies[level - 1][i].length; j++) {
					enemies[entityCount].init(i, levelEnemies[level - 1][i][j]);
					entityCount++;
				}
			}
			Enemy.resetUsedRows();
			for (int i = 0; i < levelPickups[level - 1].length; i++) {
				actors[i].setType(levelPickups[level - 1][i]);
			}

			messageIndex = 54;
			bonusPoints = 5000;
		} else {
			// Bonus stage: 30 pickups in two columns, a pair per cloud gap of 24 px; even i sit at
			// x = 38 and odd i at x = 138 minus the sprite width.
			for (int i = 0; i < 30; i++) {
				actors[i].type = 17;
				actors[i].active = true;
				actors[i].popupTimer = 0;
				actors[i].frame = 0;

				actors[i].y = 172 - sprites[17].frameHeight - (i / 2 + 2) * 24 - 3;
				actors[i].x = 88 + ((i % 2 == 0) ? -50 : 50 - sprites[17].frameWidth);
			}

			bonusTimer = 500;
			messageIndex = 28;
		}
		for (int i = 0; i < 20; i++) {
			platforms[i].doubleLayer = false;
		}

		shaking = true;
		shakeTimer = 50;

		// Limits the pickup loops in updateGame and paint to the entries set up above.
		actorCount = bonusStage ? 30 : levelPickups[level - 1].length;

		soundPlayer.play(1, -1);
		needRedraw = true;

		// Hides popups left over from the last level.
		scorePopup[3] = 0;
		edgePopup[3] = 0;

		heldKey = 0;

		System.gc();
	}

	/**
	 * Resets the time and opens the level end panel; after level 20 menu 12 is shown, otherwise 11
	 * for a bonus stage or 7.
	 */
	private static void showLevelComplete() {

		timeLeft = 44;

		gameInProgress = false;
		pendingKey = 0;
		redrawAll = true;

		soundPlayer.requestStop(false);

		if (level + 1 != 21) {
			beginMenuTransition(79, bonusStage ? 11 : 7, 2, 5);
		} else {
			beginMenuTransition(79, 12, 2, 5);
		}

	}

	/**
	 * Ends a game; highScoreReached is set when the score reaches any list entry, so the results
	 * screen leads to name entry.
	 */
	private static void showResults() {
		gameInProgress = false;
		redrawAll = true;

		soundPlayer.requestStop(false);

		pendingKey = 0;

		for (int i = highScores.length - 1; i >= 0; i--) {
			if (score >= highScores[i]) {
				highScoreReached = true;
				break;
			}
		}

		beginMenuTransition(85, 8, 2, 5);
	}

	/**
	 * Centres the text page vertically: menu 5 has 11 lines, height 11 * 9 + 14 = 113, top (204 -
	 * 113 - 2) / 2 = 44.
	 */
	private static void showTextPage() {
		needRedraw = true;

		beginMenuTransition((204 - (menuItems[state == 12 ? 13 : 5].length * 9 + 16 - 2) - 2) / 2, state == 12 ? 13 : 5, 1, 6);
		pendingKey = 0;
	}

	/**
	 * Blanks the name text and starts the entry panel with glyph 33 selected at the first
	 * position.
	 */
	private static void beginNameEntry() {
		redrawAll = true;
		soundPlayer.play(0, -1);

		selectedChar = 33;
		lineOffset = 0;
		frameCounter = 0;
		pendingKey = 0;

		for (int i = 0; i < texts[30].length(); i++) {
			texts[30].setCharAt(i, ' ');
		}

		beginMenuTransition(menuY - 4, 4, 2, 5);
	}

	/**
	 * The wipe uses pieces bands of pieces pixels each. Example 10: forward bands start at -100,
	 * -90 up to -10 with progress 9 down to 0, and wipeEdge starts at -10; backward bands start at
	 * 380, the largest x + y of the screen.
	 */
	private static void startWipe(int direction, int nextState, int pieces) {
		wipeSize = pieces;
		transitionTarget = nextState;
		wipeDirection = direction;
		transitioning = true;
		wipeRows = new int[wipeSize][2];

		int start = (wipeDirection >= 0) ? -(wipeSize * pieces) : 176 + 204;

		for (int i = 0; i < wipeRows.length; i++) {
			wipeRows[i][0] = start + (wipeSize * i);
			wipeRows[i][1] = (wipeSize - i) - 1;
		}

		wipeEdge = (start + (wipeRows.length - 1) * wipeSize);
	}

	public static void markRedraw() {
		redrawAll = true;
	}

	// diagonal wipe animation
	private static void drawTransition() {

		graphics.setColor(0x000000);
		// Only the lower-left triangle up to the leading edge can change this frame.
		setClipRect(0, 204 - (wipeEdge + wipeSize), wipeEdge + wipeSize, wipeEdge + wipeSize);
		if (wipeDirection > 0) {
			// Each band draws one more diagonal per frame; a finished band jumps ahead by the
			// width of all bands and moves the edge by one band.
			for (int i = 0; i < wipeRows.length; i++) {
				for (int k = wipeRows[i][0] + wipeRows[i][1]; k < wipeRows[i][0] + wipeSize; k++) {
					drawWipeRow(k);
				}
				++wipeRows[i][1];
				if (wipeRows[i][1] == wipeSize) {
					wipeRows[i][1] = 0;
					wipeRows[i][0] += wipeSize * wipeRows.length * (wipeDirection);
					wipeEdge += (wipeSize * (wipeDirection));
				}
			}
		} else {
			// Backward wipe mirrors the forward one, walking bands and lines in the other
			// direction.
			for (int i = wipeRows.length - 1; i >= 0; i--) {
				for (int k = wipeRows[i][0] + wipeSize; k > wipeRows[i][0] + wipeRows[i][1]; k--) {
					drawWipeRow(k);
				}

				--wipeRows[i][1];
				if (wipeRows[i][1] == -1) {
					wipeRows[i][1] = wipeSize - 1;
					wipeRows[i][0] += wipeSize * wipeRows.length * (wipeDirection);
					wipeEdge += (wipeSize * (wipeDirection));
				}
			}
		}

		// fill the area behind the leading edge of the wipe
		if (wipeDirection > 0) {
			int startX = ((204 - wipeEdge) >= 0) ? 0 : (wipeEdge - 204);

			while (startX <= wipeEdge) {
				int startY = (204 - wipeEdge);
				int endX = (wipeEdge);
				int endY = 204 - startX;
				if (startY < 0) {
					startY = 0;
					endX = (176);
					endY = 176 - startX;
				}
				graphics.drawLine(startX, startY, endX, endY);
				startX++;
			}
		}

		// Done when the edge passes the far corner (forward) or drops below one band (backward);
		// state 15 lets the next update enter transitionTarget.
		if ((wipeEdge >= 380 + (wipeSize * (wipeRows.length - 1)) && (wipeDirection > 0))
				|| (wipeEdge <= -(wipeSize) && (wipeDirection < 0))) {
			transitioning = false;
			wipeRows = null;
			System.gc();
			pendingKey = 0;
			changeState(15);
		}
	}

	/**
	 * Draws diagonal x0, the line y = x + 204 - x0, clipped to the 176 by 204 screen; 28 is the
	 * height minus the width. Example x0 = 190: y1 = 14, so the line runs from (0, 14) to (176,
	 * 190).
	 */
	private static void drawWipeRow(int x0) {
		int x1 = 0;
		int y1 = 204 - x0;
		int x2 = (x0);
		int y2 = 204;

		if (y1 <= 204 && (y1 >= 0 || y1 >= -176)) {
			if (y1 < 28 && y1 >= 0) {
				x2 = 176;
				y2 = 204 - (28 - y1);
			}
			if (y1 < 0) {
				x1 = y1 * -1;
				x2 = 176;
				y2 = 204 - (28 + x1);
				y1 = 0;
			}
			graphics.drawLine(x1, y1, x2, y2);
		}
	}

	/**
	 * Input is latched first so every handler of this frame sees the same held mask.
	 */
	private void updateState() {

		// latch input events so that we do not lose any
		latchKeys();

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
			updateResults();
			break;
		case 4:
			updateNameEntry();
			break;
		case 5:
		case 12:
			updateTextPage();
			break;
		case 6:
			updateLoading();
			break;
		case 7:
			updatePackLoading();
			break;
		case 8:
			updateLevelEnd();
			break;
		case 11:
			updateSoundPrompt();
			break;
		case 15:
			changeState(transitionTarget);
			break;
		case 16:
			// Splash stays two seconds, then pack loading starts and the splash image is freed.
			if (System.currentTimeMillis() - splashStart > 2000L) {
				changeState(7);
				panelImages[0] = null;
				System.gc();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Main loop: one update and one paint per 55 ms frame until running is cleared.
	 */
	public void run() {
		long time = 0;
		try {
			while (running) {
				time = System.currentTimeMillis();

				// Skipped while hidden or while paint has not finished.
				if (frameReady) {
					frameReady = false;
					updateState();

					frameReady = !hidden;
					repaint();
					serviceRepaints();
				}
				// wait until one frame of 55 ms has passed
				while (System.currentTimeMillis() - time < 55)
					Thread.yield();
			}
		} catch (Exception e) {
			// Any exception ends the loop and shows error code 3 with its message.
			new ErrorScreen(midlet).show(3, e.getMessage());
			return;
		}
		if (exitCode != 0) {
			new ErrorScreen(midlet).show(exitCode, "");
		} else {
			midlet.destroyApp(false);
		}
	}

	// loads the resource packs one after another
	private void updatePackLoading() {
		loadDone = processResource();
		// After three entries of pack 0, sprite 0 is shown as the full-screen picture from slot
		// 29.
		if (worldIndex == 0 && loadProgress == 3) {
			sprites[29] = sprites[0];
			frameCounter = 20;
		}
		if (loadDone && !transitioning) {
			if (worldIndex == 0) {
				if (frameCounter-- > 0) {
					return;
				}
				sprites[29] = null;
				redrawAll = true;
				startWipe(1, 10, 10);
			} else if (worldIndex == (level - 1) / 4 + 2) {
				worldIndex = 1;
				loadResource(worldIndex);
				loadDone = false;
			} else if (worldIndex == 1) {
				loadResource(10);

				soundPlayer = new SoundPlayer(resourceCount);
				worldIndex = -1;

				loadDone = false;

			} else if (pendingKey != 0) {
				worldIndex = (level - 1) / 4 + 2;
				enterState(10);
				changeState(9);
				if (!savedGame) {
					startWipe(-1, 11, 10);
				} else {
					startWipe(-1, 0, 10);
				}
			}
		}
		pendingKey = 0;
	}

	/**
	 * Finishes a world pack one entry per frame, rebuilds the cloud strip and starts the intro.
	 */
	private static void updateLoading() {
		if (processResource()) {
			Cloud.buildStrip();
			changeState(1);
		}
	}

	/**
	 * subState 0 moves through the page and acts on a choice; 1 to 3 wait for a new key for jump,
	 * left or right.
	 */
	private static void updateMenu() {
		switch (subState) {
		case 0:

			if (pendingKey != 0 && transitionState == 0) {
				// Up and down wrap around the page.
				if ((pendingKey == KEY_NUM2 || pendingKey == keyUp) && --menuIndex == -1) {
					menuIndex = menuItems[menuPage].length - 1;
				}

				if ((pendingKey == KEY_NUM8 || pendingKey == keyDown) && ++menuIndex == menuItems[menuPage].length) {
					menuIndex = 0;
				}

				if (pendingKey == KEY_NUM5 || pendingKey == keyFire) {
					lastMenuPage = menuPage;
					chosenMenuIndex = menuIndex;
					// Actions depend on the text index of the chosen line, not its position, so
					// pages can share items.
					if (menuItems[menuPage][menuIndex] == 0) {
						score = 0;
						lastScore = 0;
						lives = 3;

						level = startStage;
						timeLeft = 44;
						savedGame = false;

						int worldPack = (level - 1) / 4 + 2;

						// A new world needs its pack loaded first (state 6); otherwise the intro
						// starts directly.
						if (worldPack != worldIndex) {
							worldIndex = worldPack;
							closePanel(6);
						} else {
							closePanel(1);
						}

					} else if (menuItems[menuPage][menuIndex] == 1) {
						menuPage = 9;
						menuIndex = 0;
					} else if (menuItems[menuPage][menuIndex] == 48) {
						// Cycles 0, 1, 0; music starts or stops at once unless a game is paused.
						if (++soundMode == 2) {
							soundMode = 0;
						}
						updateSoundLabel();

						if (savedGame || !gameInProgress) {
							if (soundMode == 1) {
								soundPlayer.play(0, -1);
							} else if (soundMode == 0) {
								soundPlayer.requestStop(false);
							}
						}

					} else if (menuItems[menuPage][menuIndex] == 52) {
						// Cycles 1 up to maxLevel then back: with maxLevel 3 it goes 1, 2, 3, 1.
						if (startStage++ == maxLevel) {
							startStage = 1;
						}
						updateStageLabel();
					} else if (menuItems[menuPage][menuIndex] == 8) {
						if (menuPage == 3) {
							menuPage = 9;
						} else {
							menuPage = 0;
							if (gameInProgress)
								menuPage = 1;
						}
						menuIndex = 0;
					} else if (menuItems[menuPage][menuIndex] == 47) {
						menuPage = 3;
						menuIndex = 0;
					} else if (menuItems[menuPage][menuIndex] == 2) {
						closePanel(5);
						menuIndex = 0;
					} else if (menuItems[menuPage][menuIndex] == 68) {
						closePanel(12);
						menuIndex = 0;
					} else {
						if (menuItems[menuPage][menuIndex] == 3) {
							exitCode = 0;
							running = false;
							state = -1;
							redrawAll = true;
							return;
						}
						// With a saved game from storage the level restarts from its intro; a
						// paused game resumes directly through state 14.
						if (menuItems[menuPage][menuIndex] == 26) {
							if (savedGame) {
								closePanel(1);
								savedGame = false;
							} else {
								closePanel(14);
							}
						} else if (menuItems[menuPage][menuIndex] == 9) {
							subState = 1;
							texts[9].setCharAt(texts[9].length() - 1, ' ');
						} else if (menuItems[menuPage][menuIndex] == 10) {
							subState = 2;
							texts[10].setCharAt(texts[10].length() - 1, ' ');
						} else if (menuItems[menuPage][menuIndex] == 11) {
							subState = 3;
							texts[11].setCharAt(texts[11].length() - 1, ' ');
						}
					}
					// Any page change closes and reopens the panel with the new page.
					if (lastMenuPage != menuPage) {
						closePanel(0);
					}
				}
				pendingKey = 0;
			}
			break;
		case 1:
		case 2:
		case 3:
			// waiting for a new key for one of the controls
			if (pendingKey != 0) {
				if (keyToLabel(pendingKey) == 0) {
					break;
				}
				if (subState == 1 && pendingKey != chosenKeyLeft && pendingKey != chosenKeyRight) {
					chosenKeyUp = pendingKey;
				} else if (subState == 2 && pendingKey != chosenKeyUp && pendingKey != chosenKeyRight) {
					chosenKeyLeft = pendingKey;
				} else {
					if (subState != 3 || pendingKey == chosenKeyLeft || pendingKey == chosenKeyUp) {
						break;
					}
					chosenKeyRight = pendingKey;
				}
				texts[9 + subState - 1].setCharAt(texts[9 + subState - 1].length() - 1, (char) (keyToLabel(pendingKey)));
				subState = 0;
			}
			pendingKey = 0;
			break;
		default:
			break;
		}
	}

	// character shown for a key in the controls menu, 0 if the key can't be used
	private static int keyToLabel(int keyCode) {

		// In MIDP the number key codes equal the digit characters, so the label shows the digit
		// itself.
		if (keyCode == lsk || keyCode == rsk || keyCode == KEY_POUND || keyCode == KEY_STAR) {
			return 0;
		} else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode;
		} else if (keyCode == keyUp) {
			return ']';
		} else if (keyCode == keyDown) {
			return '^';
		} else if (keyCode == keyLeft) {
			return '[';
		} else if (keyCode == keyRight) {
			return '\\';
		} else if (keyCode == keyFire) {
			return '_';
		}

		return '?';
	}

	/**
	 * Steps the intro animation every third update; any key closes the panel and then sets up the
	 * level.
	 */
	private void updateIntro() {
		if (frameCounter++ == 2) {
			sprites[3].advance();
			frameCounter = 0;
		}
		if (pendingKey != 0 && transitionState == 0)
			closePanel(2);
	}

	/**
	 * One frame of play: move or jump, landings, bonus timer, pickups, enemies, message bounce,
	 * pause key and time-out.
	 */
	private void updateGame() {

		prevScore = score;
		prevLives = lives;
		prevTime = timeLeft;

		// Only while standing: jump wins over right, right over left, and no key plays the idle
		// animation.
		if (playerPhase == 0) {
			if ((heldKey & 1) == 1) {
				beginJump();
			} else if ((heldKey & 8) == 8) {
				movePlayer(1);
			} else if ((heldKey & 4) == 4) {
				movePlayer(0);
			} else {
				movePlayer(2);
			}
		} else {
			advanceJump();
		}

		// test for collided platform after each frame
		checkLanding();

		// A bonus stage lasts 500 frames; with 100 left a warning message starts bouncing.
		if (bonusStage) {
			if (--bonusTimer == 0) {
				changeState(8);
			} else if (bonusTimer == 100) {
				shaking = true;
				messageIndex = 57;
				shakeTimer = 95;
			}
		}

		if (Enemy.pauseTimer != 0) {
			Enemy.pauseTimer--;
		}

		for (int k = 0; k < actorCount; k++) {
			// Only pickups between 16 minus their height and 172 on screen are tested; off-screen
			// bonus pickups have their frame stepped back instead.
			int screenY = actors[k].y - cameraY;
			if (screenY > 0 - sprites[actors[k].type].frameHeight + 8 * 2 && screenY < 172 && actors[k].active) {
				actors[k].checkCollect();
			} else if (bonusStage) {
				actors[k].frame = sprites[actors[k].type].prevFrame(actors[k].frame);
			}
		}

		if (!bonusStage) {
			for (int k = 0; k < entityCount; k++) {
				if (enemies[k].alive) {
					enemies[k].update();
					int screenY = enemies[k].y - cameraY;

					if (screenY > 0 - enemies[k].sprite.frameHeight + 8 * 2 && screenY < 172 && enemies[k].deadTimer == 0) {
						enemies[k].checkHit();
					}
				}
			}
			// Decrements and restores at 0, so the bonus stops at zero.
			if (bonusPoints-- == 0) {
				bonusPoints++;
			}
		}

		if (shaking) {
			if (++shakeFrame == shakeTable.length) {
				shakeFrame = 0;
			}
			// Post-decrement lets the message run shakeTimer + 1 frames.
			if (shakeTimer-- == 0) {
				shaking = false;
				shakeFrame = 0;
			}
		}

		// right soft key or pound opens the menu
		if ((heldKey & 0x40000) == 0x40000 || (heldKey & 0x8000) == 0x8000) {
			changeState(0);
		}

		// Out of time: one life lost; the last one ends the game on the results screen, otherwise
		// the intro restarts the level.
		if (timeLeft <= 0) {
			if (--lives == 0) {
				changeState(3);
			} else {
				timeLeft = 44;
				changeState(1);
			}
		}
	}

	/**
	 * The selected glyph ranges from 0 to 58; confirming moves to the next position, and filling
	 * the last one saves and shows the score page.
	 */
	private static void updateNameEntry() {

		// navigate using keys 4 - previous character, 6 - next character, 5 - accept
		if (transitionState == 0) {
			if (pendingKey == KEY_NUM6 || pendingKey == chosenKeyRight) {
				if (++selectedChar == 59)
					selectedChar--;
			} else if (pendingKey == KEY_NUM4 || pendingKey == chosenKeyLeft) {
				if (--selectedChar == -1)
					selectedChar++;
			} else if (pendingKey == KEY_NUM5 || pendingKey == chosenKeyUp || pendingKey == keyFire) {
				if (++lineOffset == texts[30].length()) {
					saveHighScores();
					closePanel(5);
				}
			} else if (pendingKey == lsk || pendingKey == KEY_STAR) {
				if (lineOffset == 0) {
					return;
				}
				// Blanks the current position, steps back and selects the glyph already stored
				// there.
				texts[30].setCharAt(lineOffset--, ' ');
				selectedChar = texts[30].charAt(lineOffset) - 32;
			} else if (pendingKey == rsk || pendingKey == KEY_POUND) {
				saveHighScores();
				closePanel(5);
			}
		}

		pendingKey = 0;
	}

	/**
	 * Counts the bonus down 100 per frame, adding 2 points each step, while the panel shows both
	 * numbers.
	 */
	private static void updateLevelEnd() {

		// count the bonus points down into the score
		if (level + 1 != 21 && !bonusStage) {
			writeScore(texts[45], bonusPoints, 11);
			writeScore(texts[46], score, 6);
			bonusPoints -= 100;

			if (bonusPoints < 0) {
				bonusPoints = 0;
			} else {
				score += 2;
			}
		}

		if (pendingKey != 0 && transitionState == 0) {
			if (bonusPoints != 0 && !bonusStage) {
				// A key skips the count: the rest is added at 2 points per started 100, so 1250
				// gives 12 * 2 + 2 = 26.
				score += bonusPoints / 100 * 2 + ((bonusPoints % 100 == 0) ? 0 : 2);
			}

			if (score > 100000) {
				score = 99999;
			}
			writeScore(scoreText, score, 0);

			level++;

			// Level 21 is not a real level and is never stored as the maximum.
			if (level > maxLevel && level != 21) {
				maxLevel = level;
			}

			// After level 20 the game ends on the results screen and the next new game starts at
			// level 1.
			if (level == 21) {
				level = 1;
				closePanel(3);
				return;
			}

			lastScore = score;

			System.gc();

			// a new world starts every four levels
			if ((level - 1) % 4 == 0) {
				// A new world frees sprites 8 to 12 before its pack replaces them.
				for (int i = 8; i <= 12; i++) {
					sprites[i] = null;
				}
				System.gc();
				worldIndex = (level - 1) / 4 + 2;
				loadResource(worldIndex);
				closePanel(6);
			} else {
				closePanel(1);
			}
		}

		pendingKey = 0;
	}

	/**
	 * Handler of the results screen (state 3): any key leads to name entry when the score made the
	 * list, otherwise to the score page.
	 */
	private static void updateResults() {

		if (pendingKey != 0 && transitionState == 0) {
			gameInProgress = false;
			menuPage = 0;
			if (highScoreReached) {
				closePanel(4);
			} else {
				closePanel(5);
			}
		}
		pendingKey = 0;
	}

	/**
	 * Right soft key or pound closes the text page and returns to the main menu.
	 */
	private static void updateTextPage() {
		if ((pendingKey == rsk || pendingKey == KEY_POUND) && transitionState == 0) {
			needRedraw = true;
			closePanel(0);
		}
	}

	/**
	 * Asks about sound once: right soft key or pound turns it on, left soft key or star off.
	 */
	private static void updateSoundPrompt() {

		if (needRedraw) {
			needRedraw = false;
			redrawAll = true;

		}
		if (pendingKey == rsk || pendingKey == KEY_POUND) {
			redrawAll = true;
			soundMode = 1;
			changeState(0);
		} else if (pendingKey == lsk || pendingKey == KEY_STAR) {
			redrawAll = true;
			soundMode = 0;
			changeState(0);
		}
	}

	// draws the time bar
	public static void drawTimeBar() {
		// Sprite 7 holds two 29 px gauges side by side; the second is drawn over the top 22 -
		// timeLeft / 2 rows, so 44 shows none of it and 20 shows 12 rows.
		setClipRect(hudX[3], 172, 29, 22);
		graphics.drawImage(sprites[7].image, hudX[3], 172, Graphics.TOP | Graphics.LEFT);
		setClipRect(hudX[3], 172, 29, 22 - timeLeft / 2);
		graphics.drawImage(sprites[7].image, hudX[3] - 29, 172, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Writes five digits with leading zeros at offset; larger numbers lose their top digits, so
	 * 123456 becomes 23456.
	 */
	public static void writeScore(StringBuffer buff, int number, int offset) {
		buff.setCharAt(offset + 4, (char) ((number % 10) + '0'));
		buff.setCharAt(offset + 3, (char) (((number / 10) % 10) + '0'));
		buff.setCharAt(offset + 2, (char) (((number / 100) % 10) + '0'));
		buff.setCharAt(offset + 1, (char) (((number / 1000) % 10) + '0'));
		buff.setCharAt(offset + 0, (char) (((number / 10000) % 10) + '0'));

	}

	/**
	 * Inverse of writeScore; expects five digit characters at offset.
	 */
	public static int readScore(StringBuffer buff, int offset) {
		int number = 0;
		number += (buff.charAt(offset++) - '0') * 10000;
		number += (buff.charAt(offset++) - '0') * 1000;
		number += (buff.charAt(offset++) - '0') * 100;
		number += (buff.charAt(offset++) - '0') * 10;
		number += (buff.charAt(offset++) - '0');
		return number;
	}

	public static void drawText(int text_x, int text_y, StringBuffer text) {
		drawFontText(graphics, text_x, text_y, text, 0);
	}

	public static void drawTextStyled(int text_x, int text_y, StringBuffer text, int mode) {
		drawFontText(graphics, text_x, text_y, text, mode);
	}

	public static void drawCenteredText(int text_y, StringBuffer text) {
		drawFontText(graphics, (176 - text.length() * 6) / 2, text_y, text, 0);
	}

	public static void drawCenteredTextStyled(int text_y, StringBuffer text, int mode) {
		drawFontText(graphics, (176 - text.length() * 6) / 2, text_y, text, mode);
	}

	// draws text with the bitmap font, the mode selects the clipping
	public static void drawFontText(Graphics g, int text_x, int text_y, StringBuffer text, int mode) {
		for (int i = 0; i < text.length(); i++) {
			// Glyphs are 7 px cells, 8 to a row in sprite 1, drawn 6 px apart; character code 75
			// gives glyph 43 at (21, 35). Glyph 0 is skipped.
			int glyph = text.charAt(i) - 32;
			if (glyph != 0) {
				int fontX = glyph % 8 * 7;
				int fontY = glyph / 8 * 7;
				if (mode == 1) {
					clipToField(text_x + (i * 6), text_y, 7, 7);
				} else if (mode == 2) {
					clipToPanel(text_x + (i * 6), text_y, 7, 7);
				} else if (mode == 3) {
					clipToPanelRows(text_x + (i * 6), text_y, 7, 7);
				} else {
					setClipRect(text_x + (i * 6), text_y, 7, 7);
				}
				g.drawImage(sprites[1].image, text_x + i * 6 - fontX, text_y - fontY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static void clearScreen() {
		graphics.setColor(0x000000);
		graphics.setClip(0, 0, 176, 204);
		graphics.fillRect(0, 0, 176, 204);
	}

	// closes the current menu panel and changes to the target state afterwards
	private static void closePanel(int target) {
		// Reverses the panel and takes back its last vertical step so it starts shrinking from
		// where it is.
		panelSpeed = -panelSpeed;
		transitionState = 2;
		panelY -= panelSpeed;
		panelExpand += panelSpeed * 2;
		panelAnimWidth -= 10;
		transitionTarget = target;
		// Outside the main menu state 13 only animates the closing panel; drawMenu enters
		// transitionTarget when it is gone.
		if (state != 0) {
			state = 13;
		}
	}

	/**
	 * Sizes the panel from the longest line: 12 characters give a width of 88 and text left of 52,
	 * and five lines a height of 59. The panel starts as a 16 px strip at its middle.
	 */
	private static void beginMenuTransition(int top, int id, int style, int speed) {
		menuId = id;
		panelTop = top;
		panelStyle = style;
		panelSpeed = speed;
		transitionState = 1;
		maxTextLength = 0;
		for (int i = 0; i < menuItems[id].length; i++) {
			int length = texts[menuItems[id][i]].length();
			if (length > maxTextLength) {
				maxTextLength = length;
			}
		}
		panelLeft = (176 - maxTextLength * 6) / 2;
		panelTextY = top + 8;
		lineHeight = 9;
		panelWidth = maxTextLength * 6 + 16;
		panelHeight = menuItems[id].length * 9 + 16 - 2;
		panelY = panelTop + (panelHeight / 2 - 8);
		panelExpand = 16;
		panelAnimWidth = panelExpand;
	}

	/**
	 * Drives the panel animation each frame and enters the target state once a closing panel has
	 * narrowed to nothing.
	 */
	private static void drawMenu(int selected) {
		if (transitionState > 0) {
			// While closing, the remembered selection is highlighted instead of the live one.
			drawPanel(panelY, transitionState == 1 ? panelAnimWidth : panelWidth, panelExpand, panelSpeed < 0 && selected >= 0 ? chosenMenuIndex : selected);
			if (transitionState == 1) {
				panelAnimWidth += panelSpeed > 0 ? 10 : -10;
				if (panelAnimWidth >= panelWidth && panelSpeed > 0) {
					transitionState = 2;
				} else if (panelAnimWidth <= -16) {
					transitionState = 0;
					pendingKey = 0;
					// Target 0 reopens the main menu with the current page; any other target goes
					// through state 15.
					if (transitionTarget == 0) {
						state = 0;
						beginMenuTransition(menuY - 4, menuPage, 1, 5);
					} else {
						changeState(15);
					}
				}
			} else {
				panelY -= panelSpeed;
				panelExpand += panelSpeed * 2;
				if (panelSpeed > 0 && panelY <= panelTop) {
					pendingKey = 0;
					transitionState = 0;
				} else if (panelSpeed < 0 && panelExpand <= 16) {
					transitionState = 1;
				}
			}
		} else {
			drawPanel(panelTop, panelWidth, panelHeight, selected);
		}
	}

	/**
	 * Draws the panel background, lines, selection, borders and corners clipped to the current
	 * animated size.
	 */
	private static void drawPanel(int y, int width, int height, int selected) {
		int left = (176 - width) / 2;
		if (panelStyle == 1) {
			drawBackground(true);
		}
		if (panelStyle == 2) {
			setClipRect(left - 10, y - Math.abs(panelSpeed), width + 20, height + 2 * Math.abs(panelSpeed));
			graphics.setColor(0);
			graphics.fillRect(left - 10, y - Math.abs(panelSpeed), width + 20, height + 2 * Math.abs(panelSpeed));
		} else if (panelExpand > 8) {
			clipToPanel(left + 6, y + 6, width - 12, height - 12);
			for (int row = 0; row < height / sprites[30].frameHeight + 1; row++) {
				for (int col = 0; col < width / sprites[30].frameWidth + 1; col++) {
					graphics.drawImage(sprites[30].image, left + sprites[30].frameWidth * col, y + sprites[30].frameHeight * row, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (transitionState > 0) {
			// During the animation the lines are spread evenly over the current height.
			int step = Math.abs((panelExpand - 14) / menuItems[menuId].length);
			if (panelExpand > 16) {
				for (int i = 0; i < menuItems[menuId].length; i++) {
					if (selected != -1 && i == selected) {
						drawSelection(panelY + 8 + step * i - 1);
					}
					if (menuId == 6 && i == 3 && step > 2) {
						sprites[3].drawClipped(54, 98, 3);
					}
					drawCenteredTextStyled(panelY + 8 + step * i, texts[menuItems[menuId][i]], 3);
				}
			}
		} else {
			if (selected != -1) {
				drawSelection(panelTextY + lineHeight * selected - 1);
			}
			if (menuId == 6) {
				sprites[3].drawClipped(54, 98, 0);
			}
			for (int i = 0; i < menuItems[menuId].length; i++) {
				drawCenteredText(panelTextY + lineHeight * i, texts[menuItems[menuId][i]]);
			}
		}
		// Border strips slide by shimmerFrame each frame to give the moving edge.
		if (panelAnimWidth > 16) {
			clipToPanel(left + 8, y + 2, width - 16, 4);
			graphics.drawImage(panelImages[3], left + shimmerFrame, y + 2, Graphics.TOP | Graphics.LEFT);
			clipToPanel(left + 8, y + height - 6, width - 16, 4);
			graphics.drawImage(panelImages[2], left - shimmerFrame, y + height - 6, Graphics.TOP | Graphics.LEFT);
		}
		if (panelExpand > 16) {
			clipToPanelRows(left + 2, y + 8, 4, height - 16);
			graphics.drawImage(panelImages[0], left + 2, y - shimmerFrame, Graphics.TOP | Graphics.LEFT);
			clipToPanelRows(left + width - 6, y + 8, 4, height - 16);
			graphics.drawImage(panelImages[1], left + width - 6, y + shimmerFrame - 1, Graphics.TOP | Graphics.LEFT);
		}
		if (panelExpand > 8 && panelAnimWidth > 8) {
			sprites[18].drawClippedFrame(left, y, 0, 2);
			sprites[18].drawClippedFrame(left, y + height - sprites[18].frameHeight, 1, 2);
			sprites[18].drawClippedFrame(left + width - sprites[18].frameWidth, y, 3, 2);
			sprites[18].drawClippedFrame(left + width - sprites[18].frameWidth, y + height - sprites[18].frameHeight, 2, 2);
		}
		// shimmerFrame wraps at the corner sprite width.
		if (++shimmerFrame == sprites[18].frameWidth) {
			shimmerFrame = 0;
		}
	}

	// highlight bar behind the selected menu line
	private static void drawSelection(int y) {
		// Left cap, middle pieces and right cap of 6 px each span the longest line.
		if (panelAnimWidth > 16 && panelExpand > 16) {
			sprites[4].drawClippedFrame(panelLeft, y, 0, 3);
			for (int i = 0; i < maxTextLength - 2; i++) {
				sprites[4].drawClippedFrame(panelLeft + 6 * (i + 1), y, 1, 3);
			}
			sprites[4].drawClippedFrame(panelLeft + 6 * (maxTextLength - 1), y, 2, 3);
		}
	}

	/**
	 * Store "CS" holds ten text lines; on first use ten empty records are added and the lines in
	 * texts 32 to 41 saved. Each score is read from offset 11 of its line.
	 */
	private static void loadHighScores() {
		try {
			recordStore = RecordStore.openRecordStore("CS", true);
			if (recordStore.getNumRecords() == 0) {
				byte[] record = new byte[texts[32].length()];
				for (int i = 1; i <= 10; i++) {
					recordStore.addRecord(record, 0, 0);
				}
				recordStore.closeRecordStore();
				saveHighScores();
				recordStore = RecordStore.openRecordStore("CS", true);
			}
			for (int i = 1; i <= 10; i++) {
				byte[] record = recordStore.getRecord(i);
				for (int j = 0; j < record.length; j++) {
					texts[32 + i - 1].setCharAt(j, (char) record[j]);
				}
				highScores[i - 1] = readScore(texts[32 + i - 1], 11);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// inserts the current score with the entered name and stores the list
	public static void saveHighScores() {
		int i = 0;
		// Finds the first entry the score reaches, shifts the lower ones down, writes the score at
		// offset 11 and the first 10 name characters. The list is saved even if nothing was
		// inserted.
		while (i < highScores.length) {
			if (score < highScores[i]) {
				i++;
				continue;
			}
			if (i != highScores.length - 1) {
				for (int j = highScores.length - 2; j >= i; j--) {
					for (int k = 0; k < texts[32].length(); k++) {
						texts[32 + j + 1].setCharAt(k, texts[32 + j].charAt(k));
					}
					highScores[j + 1] = highScores[j];
				}
			}
			writeScore(texts[32 + i], score, 11);
			highScores[i] = score;
			for (int j = 0; j < 10; j++) {
				texts[32 + i].setCharAt(j, texts[30].charAt(j));
			}
			break;
		}
		try {
			recordStore = RecordStore.openRecordStore("CS", true);
			for (int j = 1; j <= 10; j++) {
				recordStore.setRecord(j, texts[32 + j - 1].toString().getBytes(), 0, texts[32 + j - 1].length());
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Store "CC" holds nine 4-byte records; any other count recreates it with the current values
	 * and marks that there is no saved game.
	 */
	private static void loadSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("CC", true);
			if (store.getNumRecords() != 9) {
				byte[] record = new byte[4];
				for (int i = 1; i <= 9; i++) {
					store.addRecord(record, 0, 4);
				}
				store.closeRecordStore();
				saveSettings();
				savedGame = false;
			} else {
				soundMode = readInt(0, store.getRecord(1));
				level = readInt(0, store.getRecord(2));
				lives = readInt(0, store.getRecord(3));
				score = readInt(0, store.getRecord(4));
				gameInProgress = readInt(0, store.getRecord(5)) == 1;
				maxLevel = readInt(0, store.getRecord(6));
				chosenKeyUp = readInt(0, store.getRecord(7));
				chosenKeyLeft = readInt(0, store.getRecord(8));
				chosenKeyRight = readInt(0, store.getRecord(9));
				savedGame = true;
				lastScore = score;
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Records 1 to 9 hold sound, level, lives, score at level start, game running, highest level
	 * and the three key codes, big-endian.
	 */
	public static void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("CC", true);
			byte[] record = new byte[4];
			writeBigEndian(record, 0, soundMode, 4);
			store.setRecord(1, record, 0, 4);
			writeBigEndian(record, 0, level, 4);
			store.setRecord(2, record, 0, 4);
			writeBigEndian(record, 0, lives, 4);
			store.setRecord(3, record, 0, 4);
			writeBigEndian(record, 0, lastScore, 4);
			store.setRecord(4, record, 0, 4);
			writeBigEndian(record, 0, gameInProgress ? 1L : 0L, 4);
			store.setRecord(5, record, 0, 4);
			writeBigEndian(record, 0, maxLevel, 4);
			store.setRecord(6, record, 0, 4);
			writeBigEndian(record, 0, chosenKeyUp, 4);
			store.setRecord(7, record, 0, 4);
			writeBigEndian(record, 0, chosenKeyLeft, 4);
			store.setRecord(8, record, 0, 4);
			writeBigEndian(record, 0, chosenKeyRight, 4);
			store.setRecord(9, record, 0, 4);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Splits 112 px into total steps: total 35 gives 3 px steps, a 105 px bar at x 35, and done
	 * steps filled with the tiled sprite 25.
	 */
	public static void drawProgressBar(int total, int done, int y, int color) {
		int step = 112 / total;
		int left = (176 - step * total) / 2;
		setClipRect(0, 0, 176, 204);
		graphics.setColor(color);
		graphics.fillRect(left, y, step * total + 2, 10);
		setClipRect(left + 1, y + 1, step * done, 8);
		for (int i = 0; i < 14; i++) {
			graphics.drawImage(sprites[25].image, left + 1 + sprites[25].frameWidth * i, y + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The background starts 228 px up; the tile grid is the size of sprite 6 divided by 16.
	 */
	public static void initTileMetrics() {
		bgY = -228;
		tileRows = sprites[6].frameHeight / 16;
		tileColumns = sprites[6].frameWidth / 16;
	}

	// renders the tile map into the background image
	public static void drawMap() {
		int lastRow = mapData.length - 1;
		int firstRow = 0;
		for (int row = lastRow; row >= firstRow; row--) {
			for (int col = 0; col < columnX.length; col++) {
				// Tile t lies at column t % tileColumns and row t / tileColumns of sprite 6; the
				// image is offset so only that tile falls inside the 16 by 16 clip.
				int srcX = col * 16 - columnOffset - mapData[row][col + firstColumn] % tileColumns * 16;
				int srcY = (row - firstRow) * 16 - mapData[row][col + firstColumn] / tileColumns * 16;
				bufferGraphics.setClip(col * 16 - columnOffset, (row - firstRow) * 16, 16, 16);
				bufferGraphics.drawImage(sprites[6].image, srcX, srcY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static void drawBackground(boolean fill) {
		if (fill) {
			graphics.setClip(0, 0, 176, 204);
			// Full-screen mode centres the 400 px tall image: y = -98.
			graphics.drawImage(background, 0, -((background.getHeight() - 204) / 2), Graphics.TOP | Graphics.LEFT);
		} else {
			// draw current background
			graphics.setClip(0, 16, 176, 156);
			graphics.drawImage(background, 0, bgY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void loadResource(int pack) {

		// Reads only the table; the entries follow in the stream and processResource reads them in
		// this order. Any failure leaves the old table in place.
		resourceId = pack;
		resourceIndex = 0;

		String path = "/res" + resourceId + ".dat";
		try {
			System.gc();
			InputStream is = GameCanvas176x204.class.getResourceAsStream(path);
			System.gc();
			if (is == null) {
				throw new IOException();
			}
			// A pack opened before and not read to its end is closed first.
			if (resourceStream != null) {
				resourceStream.close();
			}
			resourceStream = new DataInputStream(is);

			// the pack starts with the size of its table,
			// each entry holds 1 byte resource type and 4 bytes resource length
			resourceCount = resourceStream.readInt() / 5;
			resourceTable = new int[resourceCount][2];
			for (int k = 0; k < resourceCount; k++) {
				resourceTable[k][0] = resourceStream.readByte();
				resourceTable[k][1] = resourceStream.readInt();
			}
		} catch (Exception e) {
		}
	}

	// reads the next resource of the pack, returns true when all are read
	public static boolean processResource() {
		// Each call reads one entry, keeping the loading screens responsive.
		if (resourceIndex == resourceCount)
			return true;
		try {
			byte[] b;

			switch (resourceTable[resourceIndex][0]) {
			case 1: {
				// image, stored without PNG headers
				int[] params = new int[8];
				// Six header bytes: width, height, frame columns, frame rows, flags and sprite
				// slot.
				for (int i = 0; i < 6; i++) {
					params[i] = resourceStream.readUnsignedByte();
				}
				// Flags 64 and 128 add 256 to the width or height and are then cleared.
				if ((params[4] & 64) == 64) {
					params[0] += 256;
					params[4] &= 191;
				}
				if ((params[4] & 128) == 128) {
					params[1] += 256;
					params[4] &= 127;
				}
				if ((params[4] & 8) == 8 && (params[4] & 119) == 0) {
					params[4] = 0;
				}

				// Flags 0 mean the entry is already a whole image file; otherwise the header chunk
				// is rebuilt around the stored data.
				if (params[4] != 0) {

					if ((params[4] & 32) == 32) {
						params[1] *= 2;
						params[6] = ((params[0] + 1) * params[1]) + 11 + 8 + pngDataType.length;
					}

					// Size is signature, length and type, 13 header bytes, CRC, the shared chunks,
					// the data (or the rebuilt chunk for a mirrored image) and the end chunk.
					b = new byte[pngSignature.length + 4 + pngHeaderType.length + 13 + 4 + sharedChunks[0].length + (((params[4] & 8) != 8) ? sharedChunks[1].length : 0) + (((params[4] & 32) != 32) ? (resourceTable[resourceIndex][1] - 6) : params[6]) + pngEndChunk.length];

					int pos = copyBytes(pngSignature, b, 0, 0, pngSignature.length);
					pos = writeBigEndian(b, pos, 13, 4);
					pos = copyBytes(pngHeaderType, b, 0, pos, pngHeaderType.length);
					pos = writeBigEndian(b, pos, params[0], 4);
					pos = writeBigEndian(b, pos, params[1], 4);
					pos = copyBytes(pngHeaderData, b, 0, pos, pngHeaderData.length);
					// CRC covers the type tag and the 13 header bytes.
					pos = writeBigEndian(b, pos, crc32(b, pngSignature.length + 4, pngHeaderType.length + 13), 4);

					pos = copyBytes(sharedChunks[0], b, 0, pos, sharedChunks[0].length);
					if ((params[4] & 8) != 8) {
						pos = copyBytes(sharedChunks[1], b, 0, pos, sharedChunks[1].length);
					}

					// Mirrored images get a new data chunk header; its length leaves out the 12
					// bytes of length, type and CRC.
					if ((params[4] & 32) == 32) {
						pos = writeBigEndian(b, pos, params[6] - 12, 4);
						params[7] = pos;
						pos = copyBytes(pngDataType, b, 0, pos, pngHeaderType.length);
					}

					resourceStream.readFully(b, pos, resourceTable[resourceIndex][1] - 6);

					// the lower half of the image is the mirrored upper half,
					// rebuild it inside a stored zlib block
					if ((params[4] & 32) == 32) {
						// Writes the block length and its ones' complement, low byte first, as a
						// stored deflate block needs.
						pos += 3;
						b[pos++] = (byte) ((params[6] - 23) & 0xff);
						b[pos++] = (byte) (((params[6] - 23) >>> 8) & 0xff);
						b[pos++] = (byte) (((params[6] - 23) ^ 0xffff) & 0xff);
						b[pos++] = (byte) ((((params[6] - 23) ^ 0xffff) >>> 8) & 0xff);

						b[pos + ((params[0] + 1) * params[1] / 2)] = 0;
						int row = pos;
						// Each of the stored rows, width + 1 bytes with a leading filter byte, is
						// copied in reverse byte order into the matching row of the lower half.
						for (int k = 0; k < params[1] / 2; k++) {
							int src = row + 1;
							int dst = row + (params[0] + 1) * params[1] / 2 + params[0];
							while (src <= row + params[0] + 1) {
								b[dst] = b[src];
								src++;
								dst--;
							}
							row += params[0] + 1;
						}

						// Adler-32 of the raw rows ends the zlib data, then the chunk CRC runs
						// from the type tag saved in params[7].
						int pos2 = writeBigEndian(b, pos + params[6] - 23, adler32(b, pos, params[6] - 23), 4);
						writeBigEndian(b, pos2, crc32(b, params[7], params[6] - 8), 4);
					}

					copyBytes(pngEndChunk, b, 0, b.length - pngEndChunk.length, pngEndChunk.length);

				} else {

					// allocate holder for image
					b = new byte[resourceTable[resourceIndex][1] - 6];
					resourceStream.readFully(b, 0, resourceTable[resourceIndex][1] - 6);

				}
				Image im = Image.createImage(b, 0, b.length);
				// Frame size is the image size divided by frame columns and rows.
				sprites[params[5]] = new AnimatedSprite(im, params[0] / params[2], params[1] / params[3], params[2]);
				break;
			}
			case 2: {
				// tile map or PNG palette chunk
				int flags = resourceStream.readUnsignedByte();
				b = new byte[resourceTable[resourceIndex][1] - 1];
				resourceStream.readFully(b);

				// Flag 16 marks a tile map cut into rows of mapWidth; other entries go to the next
				// sharedChunks slot.
				if ((flags & 16) == 16) {
					mapData = new byte[b.length / mapWidth][mapWidth];
					for (int i = 0; i < b.length / mapWidth; i++) {
						for (int j = 0; j < mapWidth; j++) {
							mapData[i][j] = (byte) (b[i * mapWidth + j] - 1);
						}
					}
				} else {
					sharedChunks[sharedChunkCount] = new byte[b.length];
					for (int i = 0; i < b.length; i++) {
						sharedChunks[sharedChunkCount][i] = b[i];
					}
					sharedChunkCount++;
				}

				break;
			}
			case 3: {
				b = new byte[resourceTable[resourceIndex][1]];
				resourceStream.readFully(b);
				// Sound data goes to the player under its entry index.
				soundPlayer.load(resourceIndex, b);

				break;
			}
			case 4: {
				// texts separated by 0xFF
				b = new byte[resourceTable[resourceIndex][1] - 1];
				// Skips one byte, then each byte plus 32 is a character and each separator starts
				// the next text from index 0 on.
				resourceStream.readUnsignedByte();
				resourceStream.readFully(b);
				int textIndex = 0;
				texts[textIndex] = new StringBuffer();
				for (int i = 0; i < b.length; i++) {
					if (b[i] != (byte) 0xFF) {
						texts[textIndex].append((char) (b[i] + 32));
					} else {
						texts[++textIndex] = new StringBuffer();
					}
				}
				break;
			}
			default:
				break;
			}
			b = null;

			loadProgress++;

			System.gc();

			// The index only advances on success; after an exception the same entry is tried again
			// next frame.
			resourceIndex++;

			if (resourceIndex != resourceCount) {
				return false;
			}
			resourceStream.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void updateSoundLabel() {
		for (int i = 0; i < 3; i++) {
			// Overwrites the last three characters of text 48 with the first three of text 49 +
			// soundMode.
			texts[48].setCharAt(texts[48].length() - 2 - 1 + i, texts[49 + soundMode].charAt(i));
		}

		SoundPlayer.enabled = soundMode == 1;
	}

	/**
	 * Draws the whole HUD; during play paint only redraws changed parts.
	 */
	private static void drawHud() {
		sprites[26].drawClipped(0, 172, 0);
		sprites[28].drawClipped(0, 0, 0);
		drawText(hudX[1], 184, scoreText);
		StringBuffer buffer = new StringBuffer();
		buffer.append(lives > 9 ? 9 : lives);
		drawText(hudX[0], 184, buffer);
		drawTimeBar();
	}

	private static void updateStageLabel() {
		// Writes startStage as two digits at the end of text 52.
		texts[52].setCharAt(texts[52].length() - 1, (char) ((startStage % 10) + '0'));
		texts[52].setCharAt(texts[52].length() - 2, (char) (((startStage / 10) % 10) + '0'));
	}

	/**
	 * Runs on the event thread; it only records bits and the code for the next update.
	 */
	public synchronized void keyPressed(int keyCode) {
		pressedKey |= keyToMask(keyCode);
		pendingKey = keyCode;
	}

	public synchronized void keyReleased(int keyCode) {
		releasedKey |= keyToMask(keyCode);
	}

	// keys pressed and released within one frame stay held for that frame
	private synchronized void latchKeys() {

		// A key pressed and released within one frame stays held for that frame and is cleared in
		// the next one through releasedKey.
		int released = pressedKey & releasedKey;

		heldKey |= pressedKey;
		heldKey &= ~releasedKey;
		heldKey |= released;

		pressedKey = 0;
		releasedKey = released;
	}

	private int keyToMask(int keyCode) {

		// During play and name entry the chosen keys map to the same bits as the arrows.
		if (state == 2 || state == 4) {
			if (keyCode == chosenKeyUp) {
				return 1;
			} else if (keyCode == chosenKeyLeft) {
				return 4;
			} else if (keyCode == chosenKeyRight) {
				return 8;
			} else if (keyCode == rsk) {
				return 262144;
			}
		}

		if (keyCode == keyUp) {
			return 1;
		} else if (keyCode == keyDown) {
			return 2;
		} else if (keyCode == keyLeft) {
			return 4;
		} else if (keyCode == keyRight) {
			return 8;
		} else if (keyCode == keyFire) {
			return 65536;
		} else if (keyCode == lsk) {
			return 131072;
		} else if (keyCode == rsk) {
			return 262144;
		}

		switch (keyCode) {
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

	public void showNotify() {
		if (soundPlayer != null) {
		}

		// clear input state
		heldKey = 0;
		pendingKey = 0;

		needRedraw = true;
		hidden = false;
		frameReady = true;
	}

	public void hideNotify() {
		// Pauses the update loop and stops the sound player while hidden.
		hidden = true;
		frameReady = false;
		if (soundPlayer != null) {
			soundPlayer.requestStop(true);
		}
	}

	public void paint(Graphics g) {
		if (!frameReady)
			return;
		graphics = g;

		// Cleared while drawing so run does not update in the middle of a paint.
		frameReady = false;

		if (redrawAll) {
			clearScreen();
			redrawAll = false;
		}

		switch (state) {

		case 0:

			if (needRedraw) {
				needRedraw = false;
				drawBackground(true);
			}

			drawMenu(menuIndex);
			sprites[0].drawClipped((176 - sprites[0].frameWidth) / 2, 8, 0);
			drawCenteredText(188, texts[4]);
			drawCenteredText(196, texts[5]);
			break;
		case 1:
		case 3:
		case 8:

			if (needRedraw) {
				needRedraw = false;
				clearScreen();
			}
			drawMenu(-1);
			break;
		case 2: {
			drawBackground(false);

			// Only the clouds from one below the current one up to visibleRows above it are drawn.
			int firstRow = platformIndex == 0 ? 0 : platformIndex - 1;

			int lastRow = platformIndex + visibleRows;
			if (lastRow - 1 >= platforms.length) {
				lastRow = platforms.length;
			}

			for (int i = firstRow; i < lastRow; i++) {
				platforms[i].draw(platforms[i].phase - cameraY);
			}

			for (int k = 0; k < actorCount; k++) {
				int screenY = actors[k].y - cameraY;
				if (screenY > 0 - sprites[actors[k].type].frameHeight + 8 * 2 && screenY < 172) {
					if (actors[k].active) {
						actors[k].updateAndDraw();
					}
				}
			}

			if (!bonusStage) {
				for (int i = 0; i < entityCount; i++) {
					if (enemies[i].alive) {
						int screenY = enemies[i].y - cameraY;

						if (screenY > 0 - enemies[i].sprite.frameHeight + 8 * 2 && screenY < 172) {
							enemies[i].draw();
						}
					}
				}
			}
			drawPlayer(graphics);

			// HUD fields are cleared and redrawn only when their value changed this frame.
			if (prevScore != score) {
				if (score > 100000) {
					score = 99999;
				}
				writeScore(scoreText, score, 0);
				graphics.setColor(0xDCEECD);
				setClipRect(hudX[1], 184, 31, 7);
				graphics.fillRect(hudX[1], 184, 31, 7);
				graphics.setColor(0x000000);
				drawText(hudX[1], 184, scoreText);
			}
			if (prevLives != lives) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(lives > 9 ? 9 : lives);
				graphics.setColor(0xDCEECD);
				setClipRect(hudX[0], 184, 7, 7);
				graphics.fillRect(hudX[0], 184, 7, 7);
				graphics.setColor(0x000000);
				drawText(hudX[0], 184, buffer);
			}

			if (prevTime != timeLeft) {
				drawTimeBar();
			}

			sprites[27].drawClipped(hudX[2], 168, 1);

			// Side strips of sprite 29 are drawn over both edges of the play field.
			clipToField(0, 16, 11, 16);
			graphics.drawImage(sprites[29].image, 0, 16, Graphics.TOP | Graphics.LEFT);
			clipToField(176 - 11, 16, 11, 16);
			graphics.drawImage(sprites[29].image, 154, 16, Graphics.TOP | Graphics.LEFT);

			if (shaking) {
				drawCenteredText(102 - shakeTable[shakeFrame], texts[messageIndex]);
			}

			if (needRedraw) {
				drawHud();
				needRedraw = false;
			}
			break;
		}
		case 4:

			if (needRedraw) {
				needRedraw = false;
				clearScreen();
			}

			// blink the cursor
			if (frameCounter++ == 2) {
				frameCounter = 0;
				texts[30].setCharAt(lineOffset, ' ');
			}

			drawMenu(-1);
			texts[30].setCharAt(lineOffset, (char) (selectedChar + 32));

			sprites[0].drawClipped((176 - sprites[0].frameWidth) / 2, 8, 0);

			drawText(176 - texts[18].length() * 6 - 2, 195, texts[18]);
			drawText(2, 195, texts[19]);

			break;
		case 5:
		case 12:

			if (needRedraw) {
				needRedraw = false;
				drawBackground(true);
			}

			drawMenu(-1);
			drawText(176 - texts[17].length() * 6 - 2, 195, texts[17]);
			break;
		case 6:
			drawProgressBar(resourceCount - 1, loadProgress, 102, 0x602020);
			drawCenteredText(103, texts[56]);
			break;
		case 7:
			// Shows the full-screen picture while pack 0 waits out its 20 frames.
			if (loadDone && worldIndex == 0 && frameCounter > 0) {
				clearScreen();
				graphics.drawImage(sprites[29].image, -((sprites[29].frameWidth - 176) / 2),
						-((sprites[29].frameHeight - 204) / 2), Graphics.TOP | Graphics.LEFT);
				break;
			}
			if (transitioning) {
				// During the wipe only the part behind the leading edge shows sprite 0.
				int rowY = (wipeEdge + wipeSize) >= 0 ? wipeEdge + wipeSize : 0;

				setClipRect(0, 204 - rowY, rowY, rowY);
				graphics.drawImage(sprites[0].image, -((sprites[0].frameWidth - 176) / 2), -((sprites[0].frameHeight - 204) / 2), Graphics.TOP | Graphics.LEFT);
				break;
			}

			if (worldIndex != 0) {
				drawProgressBar(progressTotal, loadProgress, 192, 0x000000);
			}
			if (loadDone && worldIndex == -1) {
				drawCenteredText(194, texts[14]);
			}
			break;
		case 11:
			drawCenteredText(102, texts[7]);
			drawText(2, 195, texts[27]);
			drawText(153, 195, texts[12]);
			break;
		case 13:
			drawMenu(-2);
			break;
		case 16:
			graphics.setClip(0, 0, 176, 204);
			graphics.drawImage(panelImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}

		// The wipe is drawn last so it covers the state's drawing.
		if (transitioning) {
			drawTransition();
		}

		frameReady = true;

	}

	/**
	 * Resets to the full screen first, since clipRect only narrows the current clip.
	 */
	public static void setClipRect(int clip_x, int clip_y, int image_w, int image_h) {
		graphics.setClip(0, 0, 176, 204);
		graphics.clipRect(clip_x, clip_y, image_w, image_h);
	}

	/**
	 * Limits drawing to the panel's current animated size; negative sizes give an empty clip.
	 */
	public static void clipToPanel(int clip_x, int clip_y, int image_w, int image_h) {
		graphics.setClip(panelLeft - 8, panelY, panelAnimWidth < 0 ? 0 : panelWidth, panelExpand < 0 ? 0 : panelExpand);
		graphics.clipRect(clip_x, clip_y, image_w < 0 ? 0 : image_w, image_h < 0 ? 0 : image_h);
	}

	/**
	 * Like clipToPanel, but empty until the panel is taller than 16 px.
	 */
	public static void clipToPanelRows(int clip_x, int clip_y, int image_w, int image_h) {
		graphics.setClip(panelLeft - 8, panelY, panelAnimWidth < 0 ? 0 : panelWidth, panelExpand <= 16 ? 0 : panelExpand);
		graphics.clipRect(clip_x, clip_y, image_w < 0 ? 0 : image_w, image_h < 0 ? 0 : image_h);
	}

	/**
	 * Limits drawing to the play field between the top and bottom HUD; a start beyond it gives an
	 * empty clip.
	 */
	public static void clipToField(int x, int y, int w, int h) {
		graphics.setClip(0, 16, 176, 156);
		if (x <= 176 && y <= 172) {
			graphics.clipRect(x, y, w, h);
		} else {
			graphics.setClip(0, 16, 0, 0);
			graphics.clipRect(0, 16, 0, 0);
		}
	}

	public static int readInt(int pos, byte[] data) {
		// Big-endian read: bytes 0, 0, 1, 2 give 258.
		return (0 | ((data[pos++] << 24) & 0xff000000) | ((data[pos++] << 16) & 0x00ff0000)
				| ((data[pos++] << 8) & 0x0000ff00) | (data[pos++] & 0x000000ff));
	}

	/**
	 * Writes the low byteCount bytes most significant first and returns the next position; 13 in 4
	 * bytes is 0, 0, 0, 13.
	 */
	public static int writeBigEndian(byte[] b, int pos, long value, int byteCount) {
		for (int i = byteCount - 1; i >= 0; i--) {
			b[pos++] = (byte) ((value >>> (i * 8)) & 0xff);
		}
		return pos;
	}

	/**
	 * Returns the index after the last byte copied so calls can be chained.
	 */
	public static int copyBytes(byte[] src, byte[] dest, int srcOff, int destOff, int srcLen) {
		for (int i = 0; i < srcLen; i++) {
			dest[destOff++] = src[srcOff + i];
		}
		return destOff;
	}

	// CRC32 as used by the PNG format
	public static int crc32(byte[] buffer, int offset, int length) {
		// Starts and ends with all bits inverted, as the PNG CRC does.
		int c = 0xFFFFFFFF;
		for (int n = offset; n < offset + length; n++) {
			c = crcTable[(c ^ buffer[n]) & 0xFF] ^ (c >>> 8);
		}
		return c ^ 0xFFFFFFFF;
	}

	/**
	 * Two running sums modulo 65521; bytes 1 and 2 give s1 = 4 and s2 = 6, so 0x00060004.
	 */
	private static int adler32(byte[] buffer, int offset, int length) {
		int s1 = 1;
		int s2 = 0;

		for (int n = offset; n < offset + length; n++) {
			s1 = (s1 + (buffer[n] & 0xFF)) % 65521;
			s2 = (s2 + s1) % 65521;
		}

		return (s2 << 16) | s1;
	}

	public static int randomInt(int range) {
		// Result lies from 0 to range - 1; range must not be 0.
		return Math.abs(random.nextInt() % range);
	}

	// 0 - walk left, 1 - walk right, 2 - wait
	public static void movePlayer(int direction) {
		// Walking moves 4 px per frame and wraps: past -22 on the left the player reappears at
		// 176, and the other way round.
		switch (direction) {
		case 0:
			// Turning resets the walk frames; left counts down from 15 and restarts when it
			// reaches sprites[3].frameLimit, right counts up from 0.
			if (lastDirection != direction) {
				playerFrame = 15;
			} else if (playerFrame-- == sprites[3].frameLimit) {
				playerFrame = 15;
			}
			playerX -= 4;
			animPhase = 22;
			if (playerX <= -22) {
				playerX = 176;
			}
			break;
		case 1:
			if (lastDirection != direction) {
				playerFrame = 0;
			} else if (++playerFrame == sprites[3].frameLimit) {
				playerFrame = 0;
			}
			playerX += 4;
			animPhase = 52;
			if (playerX >= 176) {
				playerX = -22;
			}
			break;
		case 2:
			// Idle clock runs 0 to 78, one animTable entry per 10.
			animPhase += 2;
			if (animPhase == 80) {
				animPhase = 0;
			}
			playerFrame = animTable[animPhase / 10];
			break;
		default:
			break;
		}

		lastDirection = direction;
	}

	public static void beginJump() {
		// beginning of the jump, stopped by checkLanding method
		playerPhase = 1;
		jumpStep = 0;
		// remember original position
		jumpStartCameraY = cameraY;
		jumpStartBgY = bgY;
	}

	public static void advanceJump() {
		// Rising steps through the tables forward, falling backward.
		int direction = (playerPhase == 1) ? 1 : -1;

		// Positions are start value plus the table offset, so the jump takes eight frames and
		// lands 24 px higher.
		cameraY = jumpStartCameraY - jumpCameraLift[jumpStep];
		bgY = jumpStartBgY + jumpBgShift[jumpStep];

		jumpStep += direction;
		// Past the peak the cloud above is drawn in front and the current one behind.
		if (jumpStep > 5 && playerPhase == 1 && platformIndex != platforms.length - 1) {
			platforms[platformIndex + 1].doubleLayer = true;
			platforms[platformIndex].doubleLayer = false;
		}
		// Leaving the table either way means the player is on the next or previous cloud.
		if (jumpStep == -1 || jumpStep == jumpCameraLift.length) {
			platformIndex += direction;
			// Going past the top cloud turns the jump into a fall back onto it.
			if (platformIndex == platforms.length) {
				playerPhase = 2;
				jumpStartCameraY = cameraY + 24;
				jumpStep = jumpCameraLift.length - 6;
				return;
			}
			if (playerPhase == 1) {
				score++;
			}
			scorePopup[0] = playerX - 2;
			scorePopup[1] = playerY + 11;
			scorePopup[2] = 3;
			scorePopup[3] = 1;
			playerPhase = 0;

			// bgY is the start plus 11 now, so a later fall replaying the table backward from step
			// 3 begins at the current bgY.
			jumpStartBgY = bgY - 11;

			movePlayer(2);
		}
	}

	/**
	 * The player box is 22 by 16 and a cloud 40 wide, with 4 px slack on each side.
	 */
	public static void checkLanding() {
		if (playerPhase == 1) {
			if (platformIndex == platforms.length - 1) {
				return;
			}
			int targetRow = platformIndex + 1;
			// hitting the edge of the platform above makes the player fall back
			if (playerY <= platforms[targetRow].phase - cameraY + 3 && playerY + 16 >= platforms[targetRow].phase - cameraY
					&& (playerX < platforms[targetRow].x - 4 || playerX + 22 > platforms[targetRow].x + 40 + 4)) {
				playerPhase = 2;
				platformIndex++;
				jumpStep--;
				timeLeft--;
				// Early in the jump the fall is short and shows the edge popup.
				if (jumpStep < 2) {
					jumpStep--;
					cameraY = jumpStartCameraY - 6;
					edgePopup[0] = playerX - 2;
					edgePopup[1] = playerY - 5;
					edgePopup[2] = 4;
					edgePopup[3] = 1;
					return;
				}
				advanceJump();
			}
		} else if (playerPhase != 2) {
			// Paused, front-drawn or still clouds never drop the player.
			if (platforms[platformIndex].paused || platforms[platformIndex].doubleLayer || platforms[platformIndex].direction == 0) {
				return;
			}

			// the platform moved away below the player
			if (playerY + 16 == platforms[platformIndex].phase - cameraY && playerX > platforms[platformIndex].x - 4 && playerX + 22 < platforms[platformIndex].x + 40 + 4) {
				playerPhase = 2;
				jumpStep = jumpCameraLift.length - 5;
				jumpStartCameraY = cameraY + 24;
				if (!noScoreOnFall) {
					score--;
				}
				advanceJump();
			}
		}
	}

	public static void drawPlayer(Graphics graphics) {
		if (playerPhase == 0) {
			// Standing uses the walk sprite after a walk and sprite 5 after idling.
			sprites[lastDirection < 2 ? 3 : 5].drawClippedFrame(playerX, playerY, playerFrame, 1);
		} else if (playerPhase == 1) {
			// Right-facing frames are the first four; +4 selects the left-facing ones.
			sprites[22].drawClippedFrame(playerX, playerY, (animPhase > 40 && lastDirection == 2) || lastDirection == 1 ? jumpFrames[jumpStep] : jumpFrames[jumpStep] + 4, 1);
		} else if (playerPhase == 2) {
			sprites[21].drawClippedFrame(playerX, playerY, (animPhase > 40 && lastDirection == 2) || lastDirection == 1 ? fallFrames[jumpStep] : fallFrames[jumpStep] + 4, 1);
		}
		if (scorePopup[3] == 1) {
			sprites[23].drawClipped(scorePopup[0], scorePopup[1], 0);
			sprites[23].advance();
			// Popup lasts its frame count plus one before it is hidden.
			if (scorePopup[2]-- == 0) {
				scorePopup[3] = 0;
			}
		}
		if (edgePopup[3] == 1) {
			sprites[24].drawClipped(edgePopup[0], edgePopup[1], 0);
			sprites[24].advance();
			if (edgePopup[2]-- == 0) {
				edgePopup[3] = 0;
			}
		}
	}
}
