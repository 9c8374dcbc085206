/*
 * Runs a complete vertical platform-jumping game on one full-screen MIDP canvas. run() loops while
 * gameRunning. Each pass merges key events, lets updateFrame() advance the state machine held in
 * iState, then repaints so that paint() draws the matching screen. changeState() enters each state
 * by resetting shared static fields. startTransition() and openMenu() drive an animated menu box,
 * and the diagonal wipe started by setupWipe() ends with changeState(15), which jumps to
 * iTransitionTarget on the next frame. Packed /resN.dat files are read one item per frame by
 * readResourceChunk() after loadResource() opens them, and settings and ten score lines persist in
 * the "CC" and "CS" record stores.
 */
package unnamed;

import com.mellato.ColoJumpMain;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * All game state is static, so the static helpers, the canvas callbacks and the MIDI player
 * listener share it; instance and g carry the canvas and its current Graphics to static code.
 */
public class GameLogic extends Canvas implements Runnable, PlayerListener
{
	/**
	 * init() fixes these at 176 by 208 (208 wide clamped to 176), giving SCREEN_GROUND_Y 176 and
	 * SCREEN_HALFWIDTH 88.
	 */
	public static int SCREEN_WIDTH, SCREEN_HEIGHT, SCREEN_GROUND_Y, SCREEN_HALFWIDTH;
	/**
	 * keyPressed and keyReleased OR bits into iPressedKeys and iReleasedKeys between frames, and
	 * mergeKeys() folds them into iKeyState once per frame.
	 */
	private static int iPressedKeys, iReleasedKeys, iKeyState, iTileXOffset, iStateTimer, iVisibleColumns;
	private static boolean gameRunning;
	
	/**
	 * iTimeGauge is a 44-unit gauge: checkLanding takes one off per missed landing, drawTimeGauge
	 * shows it, and updateGame costs a life when it reaches 0.
	 */
	public static int iLevel, iTimeGauge = 44, iLives = 3;
	public static int iScore;
	/**
	 * Five digits kept in step with iScore by writeScore(score, iScore, 0); scores are capped at
	 * 99999 so they fit.
	 */
	public static StringBuffer score = new StringBuffer("00000");
	/**
	 * iStagesCompleted is the highest level reached and bounds the stage-select cycle in
	 * updateMenu; iSelectedLevel is the level a new game starts from.
	 */
	public static int iEnemyMemberCount, iStagesCompleted = 1, iSelectedLevel = 1;
	public static boolean bSettingsRestored;
	
	public static Graphics g;
	public static Cloud[] columns;
	public static Enemy[] enemies;
	public static Bonus[] bonuses;
	
	/**
	 * Filled by the text resource (type 8) in order, and indexed by every entry of manyMenuArrays
	 * and by the HUD and label code.
	 */
	public static StringBuffer[] text = new StringBuffer[76];
	public static Random rand = new Random();
	public static int iState;
	/**
	 * iPendingKey holds the last raw key code for menu-style screens and is cleared after each
	 * consumption; iMenuId selects the row of manyMenuArrays shown on the main menu.
	 */
	private static int iSubState, iMenuY, iPendingKey, iSelectedItem, iMenuId;
	private static ColoJumpMain midlet;
	private static boolean bTopScoreReached;
	private static RecordStore rms;
	/**
	 * Scroll offset of the swirl border strips, advanced by one each drawMenuFrame call and
	 * wrapped at sprites[18].frameWidth.
	 */
	private static int iSwirlOffset;
	private static Image[] imgSwirls = new Image[4];
	private static int iStageLoad = 0;
	/**
	 * Number of resources loaded so far in the current file, which drives both progress bars.
	 */
	private static int iLoadDone;
	/**
	 * True while a game can be resumed; it selects the main menu row with the Continue entry and
	 * is persisted as settings record 5.
	 */
	private static boolean bContinueAvailable;
	/**
	 * Index 0 is the lives digit x, 1 the score x, 2 the x of sprite 27 and 3 the x of the time
	 * gauge.
	 */
	public static int[] iHUDXPositions = new int[] { 36, 71, 129, 123 };
	/**
	 * changeState resets iMusicTrack to -1; callers that start a track set it to 0 or 1,
	 * and playerUpdate restarts music on deviceAvailable only while it is 0 or 1.
	 */
	private static int iMusicTrack = -1, iTimeBonus;
	/**
	 * Score at the start of the current level; saveSettings persists this rather than iScore.
	 */
	private static int iTransitionScore;
	private static boolean bForceRedraw;
	private static boolean bResFinished;
	/**
	 * Snapshots taken at the start of updateGame; paint compares against them so only changed HUD
	 * parts are repainted.
	 */
	private static int iPrevScore, iPrevLives, iPrevTime;
	private static int iBonusCount;
	/**
	 * bCanvasReady gates the loop: run() and paint() both clear it while working, so neither
	 * runs while the other holds it cleared, and hideNotify stops updates.
	 */
	public static boolean bCanvasReady, bNoPenalty, bBonusStage;
	/** Set between hideNotify and showNotify, so an update that was running keeps bCanvasReady clear. */
	private static boolean bHidden;
	public static int iBonusTimer;
	public static boolean bDrawText;
	/**
	 * iTextBobIndex indexes iTextBobOffsets to bounce the centred stage text, and iDrawTextTimer counts
	 * its remaining frames.
	 */
	public static int iDrawTextTimer, iTextID, iTextBobIndex;
	/**
	 * iBackgroundY is where the 400-pixel-high background image is drawn during play; the tile
	 * counts describe the grid of the tileset in sprites[6].
	 */
	public static int iBackgroundY, iBackgroundTileHeight, iBackgroundTileWidth;
	public static Image imgBackground;
	private static Graphics backgroundGFX;
	/**
	 * One row per 12 map bytes, each entry a tile index equal to the stored byte minus one.
	 */
	public static byte[][] abTileMap;
	public static int iTileColumns = 12;
	/**
	 * Filled in init() and read by crc32().
	 */
	private static int[] iCRCTable = new int[256];
	public static int iLoadTotal;
	private static boolean bDrawBackground;
	private static int iPrevMenuId, iTransitionSpeed;
	private static int iTransitionSize = 20;
	/**
	 * One [start, progress] pair per wipe stripe, allocated by setupWipe and dropped when the wipe
	 * ends.
	 */
	private static int[][] iTransitionStripes;
	private static int iTransitionY;
	public static int iTransitionTarget;
	private static boolean bTransitionRunning;
	/**
	 * One [type, byte length] pair per entry in the open resource file's table.
	 */
	private static int[][] iResourceInfoTotal;
	private static int iStageID;
	/**
	 * iPngChunkCount is the next free pngChunks slot for type 3 and 9 resources; iCurrentResource
	 * is the index of the next entry to read.
	 */
	public static int iResourceCount, iCurrentResource, iPngChunkCount = 0;
	private static DataInputStream inMain;
	/**
	 * Slot numbers come from byte 4 of each image header, so resource files decide which slot each
	 * image fills.
	 */
	public static Animation[] sprites = new Animation[31];
	private static boolean bMIDIsupported;
	/**
	 * 0 keeps music off and 1 plays it; persisted as settings record 1.
	 */
	private static int iAudioState;
	/**
	 * iLetter is the chosen character minus 32 (0 is a space, 33 to 58 are capital letters), and
	 * iNameCharacter is the cursor position in text[30].
	 */
	private static int iLetter, iNameCharacter;
	private static char[] newHighScore = new char[16];
	/**
	 * Custom key codes for jump, left and right; in states 2 and 4 keyToBit() maps them to bits 1,
	 * 4 and 8.
	 */
	private static int iKeyUp = 1, iKeyLeft = 2, iKeyRight = 5;
	/**
	 * Standard MIDP-style negative key codes, reassigned in init().
	 */
	private static int KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_SELECT, KEY_LEFTSOFT = -6, KEY_RIGHTSOFT = -7;
	private static int[] iTileColumnX;
	private static int iMaxXUnused;
	/**
	 * Last direction passed to moveCharacter: 0 left, 1 right, 2 standing.
	 */
	private static int iLastAction;
	/**
	 * Even value from 0 to 78 for the standing cycle; values above 40 make drawPlayer use the
	 * frames without the +4 offset.
	 */
	private static int iAnimationCounter;
	/**
	 * Eight standing frames, each held for five frames because moveCharacter(2) steps
	 * iAnimationCounter by 2 and indexes by counter/10.
	 */
	private static int[] iStandingAnimation = new int[] {2, 4, 3, 4, 2, 0, 1, 0};
	private static int[] iJumpingUpAnimation = new int[] { 0, 1, 1, 2, 2, 3, 3, 3 };
	private static int[] iJumpingDownAnimation = new int[] { 3, 2, 2, 1, 1, 1, 0, 0 };
	/**
	 * Eight jump steps: stepJump subtracts the scroll entry from the scroll and adds the Y entry to the
	 * background; the final step moves the scroll by 24, the spacing of the columns.
	 */
	private static int[] iJumpingScrollValues = new int[] { 0, 10, 19, 24, 27, 29, 27, 24 };
	private static int[] iJumpingYValues = new int[] { 0, 5, 9, 11, 13, 14, 13, 11 };
	private static int iJumpingInc, iScrollYAtJumpStart, iBackgroundYAtJumpStart;
	/**
	 * iJumpState is 0 standing, 1 rising and 2 falling; iPlayerSelectedColumn is the column the
	 * player stands on, from 0 to 19.
	 */
	public static int iPlayerX, iPlayerY, iJumpState, iScrollY, iPlayerSelectedColumn, iPlayerFrame;
	/**
	 * Each dust array holds x, y, frames left and an active flag of 1.
	 */
	public static int[] dustUp = new int[4], dustDown = new int[4];
	public static int iScreenXOffset, iScreenYOffset;
	/**
	 * Fixed byte sequences copied verbatim when readResourceChunk rebuilds a PNG file around
	 * stored image data.
	 */
	public static final byte[] PNG_HEADER = new byte[] { -119, 80, 78, 71, 13, 10, 26, 10 };
	public static final byte[] PNG_TRAILER = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	public static final byte[] CHUNK_IHDR = new byte[] { 73, 72, 68, 82 };
	public static final byte[] CHUNK_PLTE = new byte[] { 80, 76, 84, 69 };
	public static final byte[] CHUNK_IDAT = new byte[] { 73, 68, 65, 84 };
	public static final byte[] CHUNK_TRNS = new byte[] { 116, 82, 78, 83 };
	/**
	 * Completes the 13-byte IHDR body after the 4-byte width and height.
	 */
	public static final byte[] IHDR_ARR = new byte[] { 8, 3, 0, 0, 0 };
	/**
	 * Each row is a menu listing text[] indices; updateMenu acts on the chosen entry's index (0
	 * start, 1 options, 2 help, 3 exit, 8 back, 26 continue, and so on). startGame overwrites row
	 * 6, entry 1.
	 */
	public static int[][] manyMenuArrays = new int[][]
	{
		new int[] { 0, 1, 2, 68, 3 },
		new int[] { 26, 0, 1, 3 },
		new int[] { 4, 5 },
		new int[] { 9, 10, 11, 8 },
		new int[] { 16, 29, 30 },
		new int[] { 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41 },
		new int[] { 63, 58, 6, 43, 6, 42, 14 },
		new int[] { 44, 29, 45, 46 },
		new int[] { 15, 29, 14 },
		new int[] { 47, 48, 52, 8 },
		new int[] { 47, 52, 8 },
		new int[] { 44, 29, 64 },
		new int[] { 65, 29, 66, 29, 67 },
		new int[] { 68, 29, 69, 70, 29, 71, 72, 29, 73, 29, 74, 29, 75 }
	};
	/**
	 * Kept in descending order and mirrored in characters 11 to 15 of text[32] to text[41].
	 */
	public static int[] highScore = new int[] { 1000, 900, 800, 700, 600, 500, 400, 300, 200, 100 };
	/**
	 * One entry per level 1 to 20, each holding up to three lists; startLevel passes the list
	 * index and each value to Enemy.init. Every fourth entry is empty because those levels are
	 * bonus stages, and the largest layout (6+6+3) fills the 15-slot pool exactly.
	 */
	public static int[][][] enemyLayouts = new int[][][]
	{
		{{11}, {8, 10, 11, 12, 11}, {}},
		{{12}, {8, 10, 11, 12, 11}, {9}},
		{{11, 12}, {8, 10, 12, 10, 12}, {9}},
		{},
		{{9, 10}, {10, 10, 11, 9, 11}, {12}},
		{{10, 8}, {8, 9, 10, 11, 8, 9}, {12}},
		{{9, 8}, {8, 10, 11, 10, 8, 9}, {12}},
		{},
		{{12, 10, 8}, {8, 9, 10, 12, 10, 12}, {11}},
		{{10, 12, 8}, {8, 9, 9, 9, 10, 10}, {11, 11}},
		{{8, 9, 10}, {8, 9, 9, 10, 12, 12}, {11, 11}},
		{},
		{{9, 10, 11}, {9, 10, 11, 12, 11}, {8, 8}},
		{{9, 12, 10}, {9, 11, 12, 11, 12, 9}, {8, 8}},
		{{9, 10, 11, 12}, {10, 10, 11, 12, 11, 12}, {8, 8}},
		{},
		{{8, 9, 11, 12}, {8, 11, 12, 12, 9, 9}, {10, 10, 12}},
		{{8, 9, 11, 12, 9}, {8, 9, 11, 12, 9, 12}, {10, 12, 10}},
		{{8, 9, 11, 12, 9, 12}, {8, 9, 11, 12, 9, 12}, {10, 12, 12}},
		{}
	};
	/**
	 * Types spawned into bonuses[] in order; the longest list has 12 entries, well within the
	 * 30-slot pool.
	 */
	public static int[][] bonusLayouts = new int[][]
	{
		{14, 16, 16, 16, 19, 20},
		{14, 17, 16, 16, 19, 20},
		{14, 17, 16, 16, 19, 20},
		{},
		{15, 14, 17, 16, 16, 16, 19, 20},
		{15, 14, 17, 16, 16, 16, 19, 20},
		{13, 15, 14, 17, 16, 16, 16, 19, 20},
		{},
		{15, 14, 17, 16, 16, 16, 19, 20},
		{15, 14, 17, 17, 16, 16, 16, 19, 20},
		{13, 15, 14, 17, 17, 16, 16, 16, 19, 20},
		{},
		{15, 14, 17, 17, 16, 16, 16, 19, 20},
		{15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
		{13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
		{},
		{13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
		{13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
		{13, 15, 15, 14, 17, 17, 16, 16, 16, 16, 19, 20},
		{},
	};
	/**
	 * Slot 0 receives the first type 3/9 resource and is written as the palette chunk of rebuilt
	 * images; slot 1 is the optional transparency chunk.
	 */
	public static byte[][] pngChunks = new byte[][] { null, null, null, null };
	/**
	 * MIDI byte arrays stored by their position in the sound resource file, so only its first two
	 * entries can be played.
	 */
	private static Object[] sound = new Object[2];
	private static int iPreviousSoundFile = -1;
	public static Player player;
	public static GameLogic instance;
	private static int iMenuAnimPhase;
	private static int textX, textY, boxTargetY, lineHeight;
	private static int iMenuBoxWidth, iMenuBoxHeight, iBiggestStringLenght;
	private static int iBoxMenuId, iDrawBackground;
	private static int iMenuBoxHeightCur, boxY, iMenuBoxHeightSpeed, iChosenItem, iMenuBoxWidthCur;

	public GameLogic()
	{
		// Storing the canvas lets static playSound register it as the player listener.
		setFullScreenMode(true);
		instance = this;
	}

	public void init(ColoJumpMain instance)
	{
		gameRunning = true;
		midlet = instance;
		KEY_UP = -1;
		KEY_DOWN = -2;
		KEY_LEFT = -3;
		KEY_RIGHT = -4;
		KEY_SELECT = -5;
		KEY_LEFTSOFT = -6;
		KEY_RIGHTSOFT = -7;
		// Defaults for the custom keys; loadSettings may replace them.
		iKeyUp = KEY_UP;
		iKeyLeft = KEY_LEFT;
		iKeyRight = KEY_RIGHT;
		SCREEN_WIDTH = 208;
		SCREEN_HEIGHT = 208;
		// 208 is clamped to 176 here, while the height stays 208 because it is within 220.
		if(SCREEN_WIDTH > 176) SCREEN_WIDTH = 176;
		if(SCREEN_HEIGHT > 220) SCREEN_HEIGHT = 220;
		//Center the game area horizontally on wider screens
		if(getWidth() > SCREEN_WIDTH)
			iScreenXOffset = (getWidth() - SCREEN_WIDTH) / 2;
		else
			iScreenXOffset = 0;
		SCREEN_HALFWIDTH = SCREEN_WIDTH / 2;
		SCREEN_GROUND_Y = SCREEN_HEIGHT - 32;
		// (176 - 16) / 24 + 1 = 7; paint uses it to bound how many columns above the current one
		// are drawn.
		iVisibleColumns = (SCREEN_GROUND_Y - 16) / 24 + 1;
		columns = new Cloud[20];
		enemies = new Enemy[15];
		bonuses = new Bonus[30];
		//CRC-32 lookup table
		for(int i = 0; i < iCRCTable.length; i++)
		{
			// Standard reflected CRC-32 table, as used for PNG chunk checksums in
			// readResourceChunk.
			int iValue = i;
			for(int a = 0; a < 8; a++)
				if((iValue & 1) != 0) iValue = 0xEDB88320 ^ (iValue >>> 1); else iValue >>>= 1;
			iCRCTable[i] = iValue;
		}
		// Column 0 sits at 149 and each next column is 24 pixels higher, so column 19 ends at
		// -307, the same 24 pixels a full jump scrolls.
		int y = SCREEN_GROUND_Y - 27;
		for(int i = 0; i < 20; i++)
		{
			columns[i] = new Cloud();
			columns[i].offset = y;
			y -= 24;
		}
		// checkLanding returns early for a disabled column, so the player can never drop from the
		// starting column.
		columns[0].disabled = true;
		for(int i = 0; i < 15; i++)
			enemies[i] = new Enemy();
		for(int i = 0; i < 30; i++)
			bonuses[i] = new Bonus();
		// With 176 pixels: 11 tiles fit, the correction is (12 - 11) / 2 = 0, the offset becomes
		// |(192 - 176) / 2| = 8, and one tile is added, giving 12 tiles at x = -8, 8, ..., 168.
		iTiledColumns = SCREEN_WIDTH / 16;
		if(SCREEN_WIDTH % 16 != 0) { }
		iTileXOffsetCorrection = (iTileColumns - iTiledColumns) / 2;
		if(iTiledColumns < iTileColumns)
		{
			iTileXOffset = Math.abs(((iTileColumns * 16) - (iTiledColumns * 16)) / 2 - iTileXOffsetCorrection * 16);
			iTiledColumns++;
		}
		iTileColumnX = new int[iTiledColumns];
		for(int i = 0; i < iTileColumnX.length; i++)
			iTileColumnX[i] = 16 * i - iTileXOffset;
		// 400 pixels high to match the -400 used by computeLayout when placing it.
		imgBackground = Image.createImage(SCREEN_WIDTH, 400);
		backgroundGFX = imgBackground.getGraphics();
		// Number of bars for the loading progress bar; two more are added for the sound resources.
		iLoadTotal = 33;
		if(checkMIDIsupport()) iLoadTotal += 2; //Add sound resources to load count
		// Settings are read before changeState(7) so saved keys and audio choice apply; state 7
		// with iStageLoad 0 opens /res0.dat.
		loadSettings();
		changeState(7);
		bForceRedraw = true;
	}

	private static int iTiledColumns, iTileXOffsetCorrection;

	/**
	 * Every entry clears iMusicTrack first and iKeyState last, so no held key or stale
	 * music request carries into the new state.
	 */
	public static void changeState(int state)
	{
		iMusicTrack = -1;
		switch(state)
		{
			case 0: initScreen(0); break; //Main menu
			case 1: startGame(); break;
			case 2: startLevel(); break;
			case 3: showHighScores(); break;
			case 4: showNameEntry(); break;
			// Music starts only when coming from a screen other than the main menu, which already
			// plays the same track.
			case 5: case 12: if(iState != 0) playSound(0); iMusicTrack = 0; iState = state; showHelp(); break;
			// Shows the progress bar while the stage graphics file loads; stopping the music frees
			// the player during the load.
			case 6:
				iPendingKey = 0;
				iLoadDone = 0;
				stopSound();
				bForceRedraw = true;
				loadResource(iStageLoad);
				break;
			case 10:
				sprites[0] = null;
				// Picks the stage graphics file for the level's group of four, so level 5 maps to
				// (5 - 1) / 4 + 2 = 3 and /res3.dat.
				iStageLoad = (iLevel - 1) / 4 + 2;
				state = 7;
				System.gc();
				//No break; - Fall to 7 (loading)
			case 7:
				iLoadDone = 0;
				loadResource(iStageLoad);
				break;
			case 8: showResult(); break;
			case 11: idleWait(); break;
			// Resumes play without startLevel, so the current positions and scroll are kept.
			case 14: playSound(1); iMusicTrack = 1; bDrawBackground = true; state = 2; break;
		}
		// Assigned after the switch, so states 10 and 14 end up as 7 and 2, and any iState set
		// inside a case is overwritten.
		iState = state;
		iKeyState = 0;
	}

	private static void initScreen(int uTransition)
	{
		iSubState = uTransition;
		switch(uTransition)
		{
			case 0: //Main menu
				// Coming back from play, the music is stopped and no track request is left pending
				// for playerUpdate.
				if(iState == 2) //Returning from the game
				{
					stopSound();
					iMusicTrack = -1;
				}
				iMenuId = 0; //Reset the menu id
				// Row 1 is the main menu variant that includes Continue.
				if(bContinueAvailable) iMenuId = 1;
				openMenu(iMenuY - 4, iMenuId, 1, 5);
				iSelectedItem = 0;
				iPendingKey = 0;
				iSwirlOffset = 0;
				bDrawBackground = true;
				updateMenuLabel();
				if(iState != 2)
				{
					playSound(0);
					iMusicTrack = 0;
				}
				break;
			case 10: //Loading screen
				// Four border strips, 19 tiles at 8-pixel steps covering 152 pixels; drawMenuFrame
				// scrolls them to animate the menu edges.
				imgSwirls[0] = Image.createImage(4, 152);
				imgSwirls[1] = Image.createImage(4, 152);
				imgSwirls[2] = Image.createImage(152, 4);
				imgSwirls[3] = Image.createImage(152, 4);
				Graphics gfx0 = imgSwirls[0].getGraphics();
				Graphics gfx1 = imgSwirls[1].getGraphics();
				Graphics gfx2 = imgSwirls[2].getGraphics();
				Graphics gfx3 = imgSwirls[3].getGraphics();
				for(int i = 0; i < 19; i++)
				{
					sprites[18].drawFrame(gfx0, -1, i * 8, 4);
					sprites[18].drawFrame(gfx1, -3, i * 8, 5);
					sprites[18].drawFrame(gfx2,   i * 8, -3, 6);
					sprites[18].drawFrame(gfx3,   i * 8, -1, 7);
				}
				// loadRecords sizes records from text[32], so the text resource must already be
				// loaded.
				loadRecords();
				computeLayout();
				drawMap();
				iMaxXUnused = (abTileMap.length * 16 - SCREEN_HEIGHT) / 32;
				updateMenuLabel();
				updateLevelLabel();
				//Vertical position of the main menu
				iMenuY = sprites[0].frameHeight + (SCREEN_HEIGHT - (sprites[0].frameHeight + 60)) / 2;
				// The last character of each control label shows the currently bound key through
				// keyToChar.
				text[9].setCharAt(text[9].length() - 1, (char) keyToChar(iKeyUp));
				text[10].setCharAt(text[10].length() - 1, (char) keyToChar(iKeyLeft));
				text[11].setCharAt(text[11].length() - 1, (char) keyToChar(iKeyRight));
				Cloud.load();
				System.gc();
		}
	}

	private static void startGame()
	{
		// A game in progress can now be resumed from the main menu.
		bContinueAvailable = true;
		// Starts at 2 so that updateTitle advances sprites[3] on its first frame.
		iStateTimer = 2;
		iPendingKey = 0;
		bTopScoreReached = false;
		Enemy.pause = 0;
		writeScore(score, iScore, 0);
		stopSound();
		bForceRedraw = true;
		text[42] = new StringBuffer();
		text[42].append(text[13]).append(iLevel);
		text[43] = new StringBuffer();
		text[43].append("   X  ").append(iLives);
		// Picks the stage-group title, e.g. level 9 gives 58 + 2 = 60.
		manyMenuArrays[6][1] = 58 + (iLevel - 1) / 4;
		openMenu(SCREEN_HEIGHT / 2 - 33, 6, 2, 5);
		System.gc();
	}

	private static void startLevel()
	{
		iStateTimer = 0;
		iPendingKey = 0;
		bNoPenalty = false;
		bBonusStage = false;
		// Levels 4, 8, 12, 16 and 20 are bonus stages with no enemies.
		if(iLevel % 4 == 0) bBonusStage = true;
		computeLayout();
		drawMap();
		iPlayerX = SCREEN_HALFWIDTH - sprites[5].frameWidth / 2;
		// Puts the player on column 0, which sits 27 pixels above SCREEN_GROUND_Y - 16.
		iPlayerY = SCREEN_GROUND_Y - 16 - 27;
		iScrollY = 0;
		iPlayerSelectedColumn = 0;
		iJumpState = 0;
		if(bBonusStage == false)
		{
			iEnemyMemberCount = 0;
			Enemy.clearUsedPositions();
			for(int i = 0; i < enemyLayouts[iLevel - 1].length; i++)
			{
				for(int a = 0; a < enemyLayouts[iLevel - 1][i].length; a++)
				{
					// Enemies are packed from slot 0 in layout order, and iEnemyMemberCount ends
					// at the level's total.
					enemies[iEnemyMemberCount].init(i, enemyLayouts[iLevel - 1][i][a]);
					iEnemyMemberCount++;
				}
			}
			// Called again between the enemy and bonus passes, so the bonus spawns start from the
			// same reset state as the enemies did.
			Enemy.clearUsedPositions();
			for(int i = 0; i < bonusLayouts[iLevel - 1].length; i++)
				bonuses[i].spawn(bonusLayouts[iLevel - 1][i]);
			iTextID = 54;
			// Counted down one per frame in updateGame and paid out as score by updateResult.
			iTimeBonus = 5000;
		}
		else
		{
			for(int i = 0; i < 30; i++)
			{
				bonuses[i].type = 17;
				bonuses[i].bVisible = true;
				bonuses[i].iMovementInc = 0;
				bonuses[i].frame = 0;
				// Two bonuses per column height, 24 pixels apart; for i = 0 and 1 the item sits 48
				// + 3 pixels above its resting height on the ground row.
				bonuses[i].y = SCREEN_GROUND_Y - sprites[17].frameHeight - ((i / 2 + 2) * 24) - 3;
				// Even slots sit 50 pixels left of centre and odd slots end 50 pixels right of it.
				bonuses[i].x = SCREEN_WIDTH / 2 + (i % 2 == 0 ? -50 : 50 - sprites[17].frameWidth);
			}
			// 500 frames, about 27.5 seconds at the 55 ms frame pace.
			iBonusTimer = 500;
			iTextID = 28;
		}
		for(int i = 0; i < 20; i++)
			columns[i].visible = false;
		bDrawText = true;
		iDrawTextTimer = 50;
		// Number of bonuses[] entries processed each frame, either all 30 in a bonus stage or the
		// length of the level's bonus layout.
		iBonusCount = bBonusStage ? 30 : bonusLayouts[iLevel - 1].length;
		playSound(1);
		iMusicTrack = 1;
		bDrawBackground = true;
		iKeyState = 0;
		System.gc();
	}

	private static void showResult()
	{
		iTimeGauge = 44;
		bContinueAvailable = false;
		iPendingKey = 0;
		bForceRedraw = true;
		stopSound();
		// After level 20 the ending box (menu 12) is shown instead of the usual stage-clear box.
		if(iLevel + 1 != 21)
			openMenu(SCREEN_HEIGHT / 2 - 23, bBonusStage ? 11 : 7, 2, 5);
		else
			openMenu(SCREEN_HEIGHT / 2 - 23, 12, 2, 5);
	}

	private static void showHighScores()
	{
		bContinueAvailable = false;
		bForceRedraw = true;
		stopSound();
		iPendingKey = 0;
		// Sets the flag when the score matches or beats any stored entry, which sends the player
		// to name entry.
		for(int i = highScore.length - 1; i >= 0; i--)
			if(iScore >= highScore[i])
			{
				bTopScoreReached = true;
				break;
			}
		
		openMenu(SCREEN_HEIGHT / 2 - 17, 8, 2, 5);
	}

	private static void showHelp()
	{
		bDrawBackground = true;
		// Centres a box of n lines, which is n * 9 + 14 pixels high; the 11-line help menu gives
		// (208 - 113 - 2) / 2 = 46.
		openMenu((SCREEN_HEIGHT - (manyMenuArrays[iState == 12 ? 13 : 5].length * 9 + 16 - 2) - 2) / 2,
				iState == 12 ? 13 : 5, 1, 6);
		iPendingKey = 0;
	}

	private static void showNameEntry()
	{
		bForceRedraw = true;
		playSound(0);
		iMusicTrack = 0;
		// 33 + 32 gives character 65, so name entry starts on A.
		iLetter = 33;
		iNameCharacter = 0;
		iStateTimer = 0;
		iPendingKey = 0;
		for(int i = 0; i < text[30].length(); i++)
			text[30].setCharAt(i, ' ');
		openMenu(iMenuY - 4, 4, 2, 5);
	}

	private static void setupWipe(int iDirectionVertical, int uTransition, int uSwirlWidth)
	{
		// For a positive direction the stripes start one full stripe span off screen: with size 10
		// they begin at -100, -90, ..., -10, and iTransitionY starts at -100 + 9 * 10 = -10. A
		// negative direction starts at 176 + 208 = 384.
		iTransitionSize = uSwirlWidth;
		iTransitionTarget = uTransition;
		iTransitionSpeed = iDirectionVertical;
		bTransitionRunning = true;
		//Calculate initial parameters
		iTransitionStripes = new int[iTransitionSize][2];
		int iStart = iTransitionSpeed >= 0 ? -iTransitionSize * uSwirlWidth : SCREEN_HEIGHT + SCREEN_WIDTH;
		for(int i = 0; i < iTransitionStripes.length; i++)
		{
			iTransitionStripes[i][0] = iStart + iTransitionSize * i;
			iTransitionStripes[i][1] = iTransitionSize - i - 1;
		}
		iTransitionY = iStart + (iTransitionStripes.length - 1) * iTransitionSize;
	}

	private static void idleWait()
	{
		bForceRedraw = true;
	}

	private static void drawTransition()
	{
		g.setColor(0);
		// Drawing is limited to a square anchored at the bottom-left corner that grows with
		// iTransitionY.
		setClipRect(0, SCREEN_HEIGHT - (iTransitionY + iTransitionSize), (iTransitionY + iTransitionSize), (iTransitionY + iTransitionSize));
		if(iTransitionSpeed > 0)
		{
			//Draw the diagonal stripes
			for(int i = 0; i < iTransitionStripes.length; i++)
			{
				// Each call draws one more diagonal line per stripe; when a stripe fills its width
				// it jumps ahead by size * stripes (100 for ten stripes) and the wipe front
				// advances by one stripe width.
				for(int a = iTransitionStripes[i][0] + iTransitionStripes[i][1]; a < iTransitionStripes[i][0] + iTransitionSize; a++)
					drawStripe(a);
				iTransitionStripes[i][1]++;
				if(iTransitionStripes[i][1] == iTransitionSize)
				{
					iTransitionStripes[i][1] = 0;
					iTransitionStripes[i][0] += iTransitionSize * iTransitionStripes.length * iTransitionSpeed;
					iTransitionY += iTransitionSize * iTransitionSpeed;
				}
			}
		}
		else
		{
			//Draw the diagonal stripes
			for(int i = iTransitionStripes.length - 1; i >= 0; i--)
			{
				for(int a = iTransitionStripes[i][0] + iTransitionSize; a > iTransitionStripes[i][0] + iTransitionStripes[i][1]; a--)
					drawStripe(a);
				iTransitionStripes[i][1]--;
				if(iTransitionStripes[i][1] == -1)
				{
					iTransitionStripes[i][1] = iTransitionSize - 1;
					iTransitionStripes[i][0] += iTransitionSize * iTransitionStripes.length * iTransitionSpeed;
					iTransitionY += iTransitionSize * iTransitionSpeed;
				}
			}
		}
		//Fill in the area behind the stripes
		if(iTransitionSpeed > 0)
		{
			// Behind the stripes the area is filled with diagonal lines from the left or top edge
			// up to the front, which completes the black cover.
			int iMin = SCREEN_HEIGHT - iTransitionY >= 0 ? 0 : iTransitionY - SCREEN_HEIGHT;
			int iMax = iTransitionY > SCREEN_WIDTH ? SCREEN_WIDTH : iTransitionY;
			for(; iMin <= iTransitionY; iMin++)
			{
				int iOutMinY = SCREEN_HEIGHT - iTransitionY;
				int iOutMaxX = iTransitionY;
				int iOutMaxY = SCREEN_HEIGHT - iMin;
				if(iOutMinY < 0)
				{
					iOutMinY = 0;
					iOutMaxX = SCREEN_WIDTH;
					iOutMaxY = SCREEN_WIDTH - iMin;
				}
				g.drawLine(iMin, iOutMinY, iOutMaxX, iOutMaxY);
			}
		}
		// With ten stripes of 10 the forward wipe ends at 384 + 90 = 474 and the reverse one at
		// -10; changeState(15) then makes the next updateFrame enter iTransitionTarget.
		if((iTransitionY >= SCREEN_HEIGHT + SCREEN_WIDTH + iTransitionSize * (iTransitionStripes.length - 1) && iTransitionSpeed > 0) || (iTransitionY <= -iTransitionSize && iTransitionSpeed < 0))
		{
			bTransitionRunning = false;
			iTransitionStripes = null;
			System.gc();
			iPendingKey = 0;
			changeState(15);
		}
	}

	/**
	 * Draws anti-diagonal line a, the points where y = x + SCREEN_HEIGHT - a, clipped to the
	 * screen. For example, a = 250 gives y1 = -42, so the line runs from (42, 0) to (176, 134).
	 */
	private static void drawStripe(int a)
	{
		int x1 = 0, y1 = SCREEN_HEIGHT - a, x2 = a, y2 = SCREEN_HEIGHT;
		// Lines below the bottom edge (a < 0) or past the top-right corner (a > 384) are skipped.
		if(y1 > SCREEN_HEIGHT || (y1 < 0 && y1 < -SCREEN_WIDTH)) return;
		// When the line would leave the right edge first, the end is moved onto x = 176; a = 190
		// ends at (176, 194).
		if(y1 < SCREEN_HEIGHT - SCREEN_WIDTH && y1 >= 0) { x2 = SCREEN_WIDTH; y2 = SCREEN_HEIGHT - (SCREEN_HEIGHT - SCREEN_WIDTH - y1); } 
		if(y1 < 0)
		{
			x1 = y1 * -1;
			x2 = SCREEN_WIDTH;
			y2 = SCREEN_HEIGHT - (SCREEN_HEIGHT - SCREEN_WIDTH + x1);
			y1 = 0;
		}
		g.drawLine(x1, y1, x2, y2);
	}

	private void updateFrame()
	{
		// Key events are merged before any state logic so all checks in a frame see the same
		// iKeyState.
		mergeKeys();
		switch(iState)
		{
			case 0: updateMenu(); break;
			case 1: updateTitle(); break;
			case 2: updateGame(); break;
			case 3: updateHighScore(); break;
			case 4: updateNameEntry(); break;
			case 5: case 12: updateHelp(); break;
			case 6: updateLoadingScreen(); break;
			case 7: updateLoading(); break;
			case 8: updateResult(); break;
			case 11: updateWait(); break;
			// A finished wipe or menu close parks the machine in state 15 for one frame, after
			// which the stored target state is entered.
			case 15: changeState(iTransitionTarget); //Transition finished
		}
	}

	public void run()
	{
		long time = 0;
		while(gameRunning == true)
		{
			time = System.currentTimeMillis();
			//Update and repaint only while the canvas is shown and not painting
			if(bCanvasReady == true)
			{
				bCanvasReady = false;
				updateFrame();
				bCanvasReady = !bHidden;
				repaint();
				serviceRepaints();
			}
			while(System.currentTimeMillis() - time < 55) Thread.yield();
		}
		stopSound();
		// Reached after the Exit menu entry clears gameRunning.
		midlet.destroyApp(false);
	}

	private void updateLoading()
	{
		bResFinished = readResourceChunk();
		// Once the fourth item of /res0.dat is loaded, sprites[0] is kept in slot 29 as a splash
		// image held for 20 frames.
		if(iStageLoad == 0 && iLoadDone == 3)
		{
			sprites[29] = sprites[0];
			iStateTimer = 20;
		}
		if(bResFinished == true && !bTransitionRunning)
		{
			if(iStageLoad == 0) //Transition to loading screen
			{
				// Holds the splash until the 20-frame timer runs out, then wipes to state 10,
				// which chooses the stage file and returns to state 7.
				if(iStateTimer-- > 0) return;
				sprites[29] = null;
				bForceRedraw = true; 
				setupWipe(1, 10, 10);
			}
			else if(iStageLoad == (iLevel - 1) / 4 + 2) //Stage graphics loaded, load the common resources next
			{
				iStageLoad = 1;
				loadResource(iStageLoad);
				bResFinished = false;
			}
			else if(bMIDIsupported && iStageLoad == 1) //Load music resources
			{
				loadResource(10);
				iStageLoad = -1;
				bResFinished = false;
			}
			else if(iPendingKey != 0)
			{
				// Records the stage file as loaded, so Start Game only reloads when the group
				// changes.
				iStageLoad = (iLevel - 1) / 4 + 2;
				initScreen(10);
				changeState(9);
				// Without restored settings the player is first asked about sound (state 11);
				// otherwise the wipe goes straight to the main menu.
				if(bMIDIsupported && !bSettingsRestored)
					setupWipe(-1, 11, 10);
				else
					setupWipe(-1, 0, 10);
			}
			iPendingKey = 0;
		}
	}

	private static void updateLoadingScreen()
	{
		// Reads one resource per frame and enters the get-ready state once the stage file is
		// complete.
		if(readResourceChunk())
		{
			Cloud.load();
			changeState(1);
		}
	}

	private static void updateMenu()
	{
		switch(iSubState)
		{
			case 0: //Advance selection
				// Input is ignored while the menu box is still opening or closing.
				if(iPendingKey != 0 && iMenuAnimPhase == 0)
				{
					// Key codes 50, 56 and 53 are the 2, 8 and 5 keys, so the keypad can stand in
					// for up, down and select.
					if(iPendingKey == KEY_NUM2 || iPendingKey == KEY_UP)
					{
						iSelectedItem--;
						if(iSelectedItem == -1) iSelectedItem = manyMenuArrays[iMenuId].length - 1;
					}
					if(iPendingKey == KEY_NUM8 || iPendingKey == KEY_DOWN)
					{
						iSelectedItem++;
						if(iSelectedItem == manyMenuArrays[iMenuId].length) iSelectedItem = 0;
					}
					if(iPendingKey == KEY_NUM5 || iPendingKey == KEY_SELECT)
					{
						iPrevMenuId = iMenuId;
						iChosenItem = iSelectedItem;
						// Entries are identified by their text index in the menu row rather than
						// by position, so the same action works in every menu that lists it.
						if(manyMenuArrays[iMenuId][iSelectedItem] == 0) //Start Game
						{
							iScore = 0;
							iTransitionScore = 0;
							iLives = 3;
							iLevel = iSelectedLevel;
							iTimeGauge = 44;
							bSettingsRestored = false;
							// Stage graphics are reused when the new level is in the same group of
							// four; level 6, for example, needs file (6 - 1) / 4 + 2 = 3.
							int iNewLevelLoad = (iLevel - 1) / 4 + 2;
							if(iNewLevelLoad != iStageLoad)
							{
								iStageLoad = iNewLevelLoad;
								startTransition(6); //Load the stage graphics first
							}
							else
								startTransition(1);
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 1) //Options
						{
							// Row 9 includes the audio line and row 10 leaves it out when MIDI is
							// missing.
							iMenuId = bMIDIsupported ? 9 : 10;
							iSelectedItem = 0;
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 48) //Audio Mode
						{
							iAudioState++;
							if(iAudioState == 2) iAudioState = 0;
							updateMenuLabel();
							// Audio is switched immediately only when no resumable game exists or
							// settings were just restored.
							if(bSettingsRestored || !bContinueAvailable)
							{
								if(iAudioState == 1) playSound(0);
								else if(iAudioState == 0) stopSound();
							}
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 52) //Stage Select
						{
							// Post-increment makes the cycle wrap after iStagesCompleted: with 3
							// completed, selecting from 3 gives 1 and from 2 gives 3.
							if(iSelectedLevel++ == iStagesCompleted) iSelectedLevel = 1;
							updateLevelLabel();
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 8) //Back
						{
							// Back from the controls menu (row 3) returns to the options menu
							// rather than the main menu.
							if(iMenuId == 3)
								iMenuId = bMIDIsupported ? 9 : 10;
							else
							{
								iMenuId = 0;
								if(bContinueAvailable) iMenuId = 1;
							}
							iSelectedItem = 0;
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 47) //Enter Options
						{
							iMenuId = 3;
							iSelectedItem = 0;
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 2) //Help
						{
							startTransition(5);
							iSelectedItem = 0;
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 68) //About
						{
							startTransition(12);
							iSelectedItem = 0;
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 3) //Exit
						{
							gameRunning = false;
							iState = -1;
							bForceRedraw = true;
							return;
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 26) //Continue
						{
							// bSettingsRestored is true only after loadSettings restored saved data, so
							// the first Continue restarts the saved level through state 1 while
							// later ones resume live play through state 14.
							if(bSettingsRestored)
							{
								startTransition(1);
								bSettingsRestored = false;
							}
							else
								startTransition(14);
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 9) //Set Up
						{
							// Substates 1 to 3 wait for the next key to bind; the label's last
							// character is blanked meanwhile.
							iSubState = 1;
							text[9].setCharAt(text[9].length() - 1, ' ');
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 10) //Set Down
						{
							iSubState = 2;
							text[10].setCharAt(text[10].length() - 1, ' ');
						}
						else if(manyMenuArrays[iMenuId][iSelectedItem] == 11) //Set Kick
						{
							iSubState = 3;
							text[11].setCharAt(text[11].length() - 1, ' ');
						}
						//Redraw menu if menu has changed
						if(iPrevMenuId != iMenuId) startTransition(0);
					}
					iPendingKey = 0;
				}
				break;
			case 1:
			case 2:
			case 3: //Waiting for the user to press a key for the selected control
				if(iPendingKey != 0)
				{
					// Keys without a glyph (soft keys, star and pound) cannot be bound and leave
					// the substate waiting.
					if(keyToChar(iPendingKey) == 0) break;
					// A key already bound to one of the other two actions is refused, so the three
					// custom keys stay distinct.
					if(iSubState == 1 && iPendingKey != iKeyLeft && iPendingKey != iKeyRight) //Up
						iKeyUp = iPendingKey;
					else if(iSubState == 2 && iPendingKey != iKeyUp && iPendingKey != iKeyRight) //Down
						iKeyLeft = iPendingKey;
					else if(iSubState == 3 && iPendingKey != iKeyLeft && iPendingKey != iKeyUp) //Kick
						iKeyRight = iPendingKey;
					else break;
					// Substate 1, 2 or 3 selects text[9], text[10] or text[11].
					text[9 + iSubState - 1].setCharAt(text[9 + iSubState - 1].length() - 1, (char) keyToChar(iPendingKey));
					iSubState = 0;
				}
				iPendingKey = 0;
		}
	}

	/**
	 * Returns the character shown for a key: digit keys show themselves, the navigation keys use
	 * characters 91 to 95, and any other key shows as character 63.
	 */
	private static int keyToChar(int keyCode)
	{
		if(keyCode == KEY_LEFTSOFT || keyCode == KEY_RIGHTSOFT || keyCode == KEY_POUND || keyCode == KEY_STAR) return 0;
		if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) return keyCode;
		if(keyCode == KEY_UP) return 93;
		if(keyCode == KEY_DOWN) return 94;
		if(keyCode == KEY_LEFT) return 91;
		if(keyCode == KEY_RIGHT) return 92;
		if(keyCode == KEY_SELECT) return 95;
		return 63;
	}

	private void updateTitle()
	{
		// Advances sprites[3] every third frame, starting immediately because startGame set the
		// timer to 2.
		if(iStateTimer++ == 2)
		{
			sprites[3].advance();
			iStateTimer = 0;
		}
		if(iPendingKey != 0 && iMenuAnimPhase == 0)
		{
			startTransition(2);
		}
	}

	private void updateGame()
	{
		iPrevScore = iScore;
		iPrevLives = iLives;
		iPrevTime = iTimeGauge;
		// A new action is chosen only while standing, with jump taking priority over right (bit 8)
		// and left (bit 4); during a jump stepJump runs alone.
		if(iJumpState == 0)
		{
			if((iKeyState & 1) == 1)
				beginJump();
			else if((iKeyState & 8) == 8)
				moveCharacter(1);
			else if((iKeyState & 4) == 4)
				moveCharacter(0);
			else
				moveCharacter(2);
		}
		else
			stepJump();
		// Runs after movement so the new position is tested against the next or current column in
		// the same frame.
		checkLanding();
		if(bBonusStage)
		{
			iBonusTimer--;
			//Finish level
			if(iBonusTimer == 0)
				changeState(8);
			else if(iBonusTimer == 100)
			{
				bDrawText = true;
				iTextID = 57;
				iDrawTextTimer = 95;
			}
		}
		if(Enemy.pause != 0)
			Enemy.pause--;
		for(int i = 0; i < iBonusCount; i++)
		{
			// Only bonuses between the top of the play area and the ground line are tested; in a
			// bonus stage off-screen ones step their frame backwards.
			int y1 = bonuses[i].y - iScrollY;
			if(y1 > -sprites[bonuses[i].type].frameHeight + 16 && y1 < SCREEN_GROUND_Y && bonuses[i].bVisible == true)
				bonuses[i].checkCollision();
			else if(bBonusStage)
				bonuses[i].frame = sprites[bonuses[i].type].prevFrame(bonuses[i].frame);
		}
		if(!bBonusStage) //Enemies only appear in normal stages
		{
			for(int i = 0; i < iEnemyMemberCount; i++)
			{
				if(enemies[i].bAlive == true)
				{
					enemies[i].logic();
					int y1 = enemies[i].y - iScrollY;
					// Enemies still blinking (blinkTimer not 0) are skipped for collision but
					// still run their logic.
					if(y1 > -enemies[i].sprite.frameHeight + 16 && y1 < SCREEN_GROUND_Y && enemies[i].blinkTimer == 0)
						enemies[i].checkCollision();
				}
			}
			//Count down the time bonus
			if(iTimeBonus-- == 0)
				iTimeBonus++;
		}
		if(bDrawText)
		{
			// Cycles through the ten iTextBobOffsets entries to bob the text and hides it once
			// iDrawTextTimer passes 0.
			if(++iTextBobIndex == iTextBobOffsets.length)
				iTextBobIndex = 0;
			if(iDrawTextTimer-- == 0)
			{
				bDrawText = false;
				iTextBobIndex = 0;
			}
		}
		//Back to the menu
		if((iKeyState & 0x40000) == 262144 || (iKeyState & 0x8000) == 32768)
			changeState(0);
		//Check time
		if(iTimeGauge <= 0)
		{
			iLives--;
			if(iLives == 0)
				changeState(3);
			else
			{
				iTimeGauge = 44;
				changeState(1);
			}
		}
	}

	/**
	 * Vertical offsets for the bobbing text, peaking at 28 pixels above the centre.
	 */
	private static int[] iTextBobOffsets = new int[] {0, 8, 16, 22, 26, 28, 26, 22, 16, 8};

	private static void updateNameEntry()
	{
		if(iMenuAnimPhase == 0)
		{
			// iLetter is clamped to 0 to 58, i.e. a space or A to Z when shown as iLetter + 32.
			if(iPendingKey == KEY_NUM6 || iPendingKey == iKeyRight)
			{
				iLetter += 1;
				if(iLetter == 33 + 26) iLetter--;
			}
			else if(iPendingKey == KEY_NUM4 || iPendingKey == iKeyLeft)
			{
				iLetter -= 1;
				if(iLetter == -1) iLetter++;
			}
			else if(iPendingKey == KEY_NUM5 || iPendingKey == iKeyUp || iPendingKey == KEY_SELECT)
			{
				// Confirms the letter; filling the last position saves and leaves without pressing
				// Done.
				iNameCharacter++;
				if(iNameCharacter == text[30].length())
				{
					saveScores();
					startTransition(5);
				}
			}
			else if(iPendingKey == KEY_LEFTSOFT || iPendingKey == KEY_STAR) //Delete last character
			{
				// Blanks the current position, steps back and loads that character into iLetter so
				// it can be edited again.
				if(iNameCharacter == 0) return;
				text[30].setCharAt(iNameCharacter--, ' ');
				iLetter = text[30].charAt(iNameCharacter) - 32;
			}
			else if(iPendingKey == KEY_RIGHTSOFT || iPendingKey == KEY_POUND) //Done
			{
				saveScores();
				startTransition(5);
			}
		}
		iPendingKey = 0;
	}

	private static void updateResult()
	{
		// Each frame shows the bonus and score, then moves 100 of the bonus into 2 points; 2800
		// left pays 2 points for 28 frames, and the next step clamps to 0.
		if(iLevel + 1 != 21 && !bBonusStage)
		{
			writeScore(text[45], iTimeBonus, 11);
			writeScore(text[46], iScore, 6);
			iTimeBonus -= 100;
			if(iTimeBonus < 0)
				iTimeBonus = 0;
			else
				iScore += 2;
		}
		if(iPendingKey != 0 && iMenuAnimPhase == 0)
		{
			//Add the remaining time bonus
			if(iTimeBonus != 0 && !bBonusStage) iScore += (iTimeBonus / 100 * 2) + (iTimeBonus % 100 == 0 ? 0 : 2);
			if(iScore > 99999) iScore = 99999;
			writeScore(score, iScore, 0);
			iLevel++;
			// Level 21 is never stored, so stage select tops out at 20.
			if(iLevel > iStagesCompleted && iLevel != 21) iStagesCompleted = iLevel;
			if(iLevel == 21)
			{
				iLevel = 1;
				startTransition(3);
				return;
			}
			else
			{
				iTransitionScore = iScore;
				System.gc();
				// Entering a new group of four (levels 5, 9, 13 and 17) frees the old stage
				// sprites in slots 8 to 12 and reloads through state 6.
				if((iLevel - 1) % 4 == 0)
				{
					for(int i = 8; i <= 12; i++) sprites[i] = null;
					System.gc();
					iStageLoad = (iLevel - 1) / 4 + 2;
					loadResource(iStageLoad);
					startTransition(6);
				}
				else
				{
					startTransition(1);
				}
			}
		}
		iPendingKey = 0;
	}

	private static void updateHighScore()
	{
		if(iPendingKey != 0 && iMenuAnimPhase == 0)
		{
			bContinueAvailable = false;
			iMenuId = 0;
			// A qualifying score goes to name entry first; otherwise the next screen is state 5.
			if(bTopScoreReached)
				startTransition(4);
			else
				startTransition(5);
		}
		iPendingKey = 0;
	}

	private static void updateHelp()
	{
		// Only the right soft key or the pound key closes the help or about box, and the menu is
		// the next target.
		if((iPendingKey == KEY_RIGHTSOFT || iPendingKey == KEY_POUND) && iMenuAnimPhase == 0)
		{
			bDrawBackground = true;
			startTransition(0);
		}
	}

	private static void updateWait()
	{
		if(bDrawBackground)
		{
			bDrawBackground = false;
			bForceRedraw = true;
		}
		// Answers the sound question: the right soft key turns music on, the left one leaves it
		// off.
		if(iPendingKey == KEY_RIGHTSOFT || iPendingKey == KEY_POUND)
		{
			bForceRedraw = true;
			iAudioState = 1;
			changeState(0);
		}
		else if(iPendingKey == KEY_LEFTSOFT || iPendingKey == KEY_STAR)
		{
			bForceRedraw = true;
			iAudioState = 0;
			changeState(0);
		}
	}

	//SUB ROUTINES
	public static void drawTimeGauge()
	{
		// Frame 0 of the gauge is drawn in full, then the second frame, 29 pixels to the left in
		// the image, is clipped to 22 - iTimeGauge / 2 rows. At 44 none of it shows; at 30
		// the top 7 rows show.
		setClipRect(iHUDXPositions[3], SCREEN_HEIGHT - 32, 29, 22);
		g.drawImage(sprites[7].image, iHUDXPositions[3], SCREEN_HEIGHT - 32, 20);
		//The second frame shows the remaining time
		setClipRect(iHUDXPositions[3], SCREEN_HEIGHT - 32, 29, 22 - iTimeGauge / 2);
		g.drawImage(sprites[7].image, iHUDXPositions[3] - 29, SCREEN_HEIGHT - 32, 20);
	}

	/**
	 * Writes exactly five digits, so larger values keep only their last five: 123456 is written as
	 * 23456.
	 */
	public static void writeScore(StringBuffer stringBuffer, int uScore, int position)
	{
		stringBuffer.setCharAt(position + 4, (char)((uScore % 10) + 48));
		stringBuffer.setCharAt(position + 3, (char)((uScore / 10 % 10) + 48));
		stringBuffer.setCharAt(position + 2, (char)((uScore / 100 % 10) + 48));
		stringBuffer.setCharAt(position + 1, (char)((uScore / 1000 % 10) + 48));
		stringBuffer.setCharAt(position + 0, (char)((uScore / 10000 % 10) + 48));
	}

	/**
	 * Inverse of writeScore; it expects five digit characters starting at uBase.
	 */
	public static int readScore(StringBuffer stringBuffer, int uBase)
	{
		int iRet = 0;
		int p = uBase;
		iRet += ((stringBuffer.charAt(p++) - 48) * 10000);
		iRet += ((stringBuffer.charAt(p++) - 48) * 1000);
		iRet += ((stringBuffer.charAt(p++) - 48) * 100);
		iRet += ((stringBuffer.charAt(p++) - 48) * 10);
		iRet += ((stringBuffer.charAt(p++) - 48) * 1);
		return iRet;
	}

	public static void drawTextAt(int uX, int uY, StringBuffer mesg) { drawText(g, uX, uY, mesg, 0); }
	public static void drawTextAt(int uX, int uY, StringBuffer mesg, int clip) { drawText(g, uX, uY, mesg, clip); }
	/**
	 * Each character advances 6 pixels, so a 10-character line starts at (176 - 60) / 2 = 58.
	 */
	public static void drawTextCentered(int uY, StringBuffer mesg) { drawText(g, (SCREEN_WIDTH - mesg.length() * 6) / 2, uY, mesg, 0); }
	public static void drawTextCentered(int uY, StringBuffer mesg, int clip) { drawText(g, (SCREEN_WIDTH - mesg.length() * 6) / 2, uY, mesg, clip); }
	public static void drawText(Graphics g, int uX, int uY, StringBuffer mesg, int clip)
	{
		//The font image holds 8 characters of 7x7 pixels per row
		for(int i = 0; i < mesg.length(); i++)
		{
			// Glyph index is the character minus 32; for A (65) the index is 33, giving column 1
			// and row 4, so the font image is shifted by 7 and 28 pixels.
			int iIndex = mesg.charAt(i) - 32;
			int iFrameX = iIndex % 8 * 7;
			int iFrameY = iIndex / 8 * 7;
			if(iIndex == 0) continue; //Nothing to draw for a space
			// The clip mode picks the clipping region: 1 is the play area, 2 and 3 are the menu
			// box, and anything else is the whole screen.
			if(clip == 1)
				clipRegion(uX + i * 6, uY, 7, 7);
			else if(clip == 2)
				clipMenu(uX + i * 6, uY, 7, 7);
			else if(clip == 3)
				clipMenuFull(uX + i * 6, uY, 7, 7);
			else
				setClipRect(uX + i * 6, uY, 7, 7);
			//Draw and crop characters
			g.drawImage(sprites[1].image, uX + i * 6 - iFrameX, uY - iFrameY, 20);
		}
	}

	private static void updateMenuLabel()
	{
		// Replaces the last three characters of text[48] with the first three of text[49] (off) or
		// text[50] (on), according to iAudioState.
		for(int i = 0; i < 3; i++)
			text[48].setCharAt(text[48].length() - 3 + i, text[49 + iAudioState].charAt(i));
	}

	private static void drawHudFull()
	{
		// Full HUD redraw used when the play screen is first shown or needs a full repaint; paint
		// later repaints only the changed parts.
		sprites[26].drawTile(0, SCREEN_HEIGHT - 32, 0); //Draw HUD
		sprites[28].drawTile(0, 0, 0);
		drawTextAt(iHUDXPositions[1], SCREEN_HEIGHT - 20, score);
		StringBuffer livesText = new StringBuffer();
		// Capped at 9 so the lives count stays one glyph wide.
		livesText.append(iLives > 9 ? 9 : iLives);
		drawTextAt(iHUDXPositions[0], SCREEN_HEIGHT - 20, livesText);
		drawTimeGauge();
	}

	private static void updateLevelLabel()
	{
		// Writes the selected level as two digits into the end of the label, e.g. 12 gives 1 then
		// 2.
		text[52].setCharAt(text[52].length() - 1, (char) ((iSelectedLevel % 10) + 48));
		text[52].setCharAt(text[52].length() - 2, (char) ((iSelectedLevel / 10 % 10) + 48));
	}

	public synchronized void keyPressed(int keyCode)
	{
		// Also keeps the raw code in iPendingKey for menu screens that look at exact key codes.
		iPressedKeys |= keyToBit(keyCode);
		iPendingKey = keyCode;
	}

	public synchronized void keyReleased(int keyCode)
	{
		iReleasedKeys |= keyToBit(keyCode);
	}

	private synchronized void mergeKeys()
	{
		// A key both pressed and released since the last frame stays in iReleasedKeys, so it is
		// set for exactly one frame and cleared on the next merge.
		int iKeepKeys = iPressedKeys & iReleasedKeys;
		iKeyState |= iPressedKeys;
		iKeyState &= ~iReleasedKeys;
		iKeyState |= iKeepKeys;
		iPressedKeys = 0;
		iReleasedKeys = iKeepKeys;
	}

	private int keyToBit(int keyCode)
	{
		// In play and name entry the custom keys come first: jump gives 1, the custom left gives 4
		// and the custom right gives 8, the same bits updateGame reads.
		if(iState == 2 || iState == 4) //When playing & writing the name, use custom keys
		{
			if(keyCode == iKeyUp) return 1; 
			if(keyCode == iKeyLeft) return 4; 
			if(keyCode == iKeyRight) return 8; 
			if(keyCode == KEY_RIGHTSOFT) return 262144;
		}
		if(keyCode == KEY_UP) return 1;
		if(keyCode == KEY_DOWN) return 2;
		if(keyCode == KEY_LEFT) return 4;
		if(keyCode == KEY_RIGHT) return 8;
		if(keyCode == KEY_SELECT) return 65536;
		if(keyCode == KEY_LEFTSOFT) return 131072;
		if(keyCode == KEY_RIGHTSOFT) return 262144;
		// Digit keys 0 to 9 give bits 16 to 8192 in order, star gives 16384 and pound 32768;
		// unknown keys give 0.
		switch(keyCode)
		{
			case KEY_STAR: return 16384;
			case KEY_POUND: return 32768;
			case KEY_NUM0: return 16;
			case KEY_NUM1: return 32;
			case KEY_NUM2: return 64;
			case KEY_NUM3: return 128;
			case KEY_NUM4: return 256;
			case KEY_NUM5: return 512;
			case KEY_NUM6: return 1024;
			case KEY_NUM7: return 2048;
			case KEY_NUM8: return 4096;
			case KEY_NUM9: return 8192;
		}
		return 0;
	}

	public void showNotify()
	{
		// Clears input held while hidden and forces the background to be redrawn before updates
		// resume.
		iKeyState = 0;
		iPendingKey = 0;
		bDrawBackground = true;
		bHidden = false;
		bCanvasReady = true;
	}

	public void hideNotify()
	{
		bHidden = true;
		bCanvasReady = false;
	}

	public void paint(Graphics graphics)
	{
		if(bCanvasReady == false) return;
		bCanvasReady = false;
		// g is kept for the static drawing helpers, and the translation centres the 176-pixel game
		// area on wider screens.
		g = graphics;
		g.translate(iScreenXOffset, iScreenYOffset);
		if(bForceRedraw)
		{
			clearScreen();
			bForceRedraw = false;
		}
		//Game state logic (graphics)
		switch(iState)
		{
			case 0:
				if(bDrawBackground)
				{
					bDrawBackground = false;
					drawBackground(true);
				}
				drawMenu(iSelectedItem);
				sprites[0].drawTile((SCREEN_WIDTH - sprites[0].frameWidth) / 2, 8, 0); //Draw words
				drawTextCentered(SCREEN_HEIGHT - 16, text[4]);
				drawTextCentered(SCREEN_HEIGHT - 8 ,  text[5]);
				break;
			case 1: case 3: case 8:
				if(bDrawBackground)
				{
					bDrawBackground = false;
					clearScreen();
				}
				drawMenu(-1);
				break;
			case 2:
				drawBackground(false);
				// Columns are drawn from one below the current one up to iVisibleColumns above
				// it, clamped to the 20 columns; from column 15 that is 14 to 19.
				int iFirstFront = iPlayerSelectedColumn == 0 ? 0 : iPlayerSelectedColumn - 1;
				int iFirstRear = iPlayerSelectedColumn + iVisibleColumns;
				if(iFirstRear - 1 >= 20) iFirstRear = 20; //Don't draw past the last column
				for(int i = iFirstFront; i < iFirstRear; i++)
					columns[i].draw(columns[i].offset - iScrollY);
				for(int i = 0; i < iBonusCount; i++)
				{
					int y1 = bonuses[i].y - iScrollY;
					// Uses the same on-screen window test as updateGame, so only bonuses in the
					// play area are drawn.
					if(y1 > -sprites[bonuses[i].type].frameHeight + 16 && y1 < SCREEN_GROUND_Y && bonuses[i].bVisible == true)
						bonuses[i].update();
				}
				if(!bBonusStage) //Enemies only appear in normal stages
				{
					for(int i = 0; i < iEnemyMemberCount; i++)
					{
						if(enemies[i].bAlive == true)
						{
							int y1 = enemies[i].y - iScrollY;
							if(y1 > -enemies[i].sprite.frameHeight + 16 && y1 < SCREEN_GROUND_Y)
								enemies[i].draw();
						}
					}
				}
				drawPlayer(g);
				//Redraw the HUD values that changed
				if(iPrevScore != iScore)
				{
					if(iScore > 99999) iScore = 99999;
					writeScore(score, iScore, 0);
					g.setColor(14479053);
					setClipRect(iHUDXPositions[1], SCREEN_HEIGHT - 20, 31, 7);
					g.fillRect(iHUDXPositions[1], SCREEN_HEIGHT - 20, 31, 7);
					g.setColor(0);
					drawTextAt(iHUDXPositions[1], SCREEN_HEIGHT - 20, score);
				}
				if(iPrevLives != iLives)
				{
					StringBuffer livesText = new StringBuffer();
					livesText.append((iLives > 9 ? 9 : iLives));
					g.setColor(14479053);
					setClipRect(iHUDXPositions[0], SCREEN_HEIGHT - 20, 7, 7);
					g.fillRect(iHUDXPositions[0], SCREEN_HEIGHT - 20, 7, 7);
					g.setColor(0);
					drawTextAt(iHUDXPositions[0], SCREEN_HEIGHT - 20, livesText);
				}
				if(iPrevTime != iTimeGauge)
					drawTimeGauge();
				sprites[27].drawTile(iHUDXPositions[2], SCREEN_HEIGHT - 36, 1);
				//Left side
				clipRegion(0, 16, 11, 16);
				g.drawImage(sprites[29].image, 0, 16, 20);
				//Right side
				clipRegion(SCREEN_WIDTH - 11, 16, 11, 16);
				g.drawImage(sprites[29].image, SCREEN_WIDTH - 22, 16, 20);
				//Draw bonus text
				if(bDrawText)
					drawTextCentered(SCREEN_HEIGHT / 2 - iTextBobOffsets[iTextBobIndex], text[iTextID]);
				if(bDrawBackground)
				{
					drawHudFull();
					bDrawBackground = false;
				}
				break;
			case 4:
				if(bDrawBackground)
				{
					bDrawBackground = false;
					clearScreen();
				}
				// Every third frame the current letter is blanked for the box drawing and restored
				// afterwards, so the cursor blinks.
				if(iStateTimer++ == 2)
				{
					iStateTimer = 0;
					text[30].setCharAt(iNameCharacter, ' ');
				}
				drawMenu(-1);
				text[30].setCharAt(iNameCharacter, (char)(iLetter + 32));
				sprites[0].drawTile((SCREEN_WIDTH - sprites[0].frameWidth) / 2, 8, 0);
				drawTextAt(SCREEN_WIDTH - text[18].length() * 6 - 2, SCREEN_HEIGHT - 9, text[18]);
				drawTextAt(2, SCREEN_HEIGHT - 9, text[19]);
				break;
			case 5: case 12:
				if(bDrawBackground)
				{
					bDrawBackground = false;
					drawBackground(true);
				}
				drawMenu(-1);
				drawTextAt(SCREEN_WIDTH - text[17].length() * 6 - 2, SCREEN_HEIGHT - 9, text[17]);
				break;
			case 6:
				drawProgressBar(iResourceCount - 1, iLoadDone, SCREEN_HEIGHT / 2, 6299680);
				drawTextCentered(SCREEN_HEIGHT / 2 + 1, text[56]);
				break;
			case 7:
				// While the splash timer runs, the splash is drawn centred over a cleared screen.
				if(bResFinished == true && iStageLoad == 0 && iStateTimer > 0)
				{
					clearScreen();
					g.drawImage(sprites[29].image, -(sprites[29].frameWidth - SCREEN_WIDTH) / 2, -(sprites[29].frameHeight - SCREEN_HEIGHT) / 2, 20);
					break;
				}
				if(bTransitionRunning)
				{
					// During the wipe, the image is revealed through the same growing bottom-left
					// square that drawTransition covers.
					int iTemp = iTransitionY + iTransitionSize >= 0 ? iTransitionY + iTransitionSize : 0;
					setClipRect(0, SCREEN_HEIGHT - iTemp, iTemp, iTemp);
					g.drawImage(sprites[0].image, -(sprites[0].frameWidth - SCREEN_WIDTH) / 2, -(sprites[0].frameHeight - SCREEN_HEIGHT) / 2, 20);
					break;
				}
				// On a 208-pixel screen the bar sits 12 pixels from the bottom, and on taller
				// screens it is moved up by half the extra height over 176.
				if(iStageLoad != 0) drawProgressBar(iLoadTotal, iLoadDone, SCREEN_HEIGHT - (SCREEN_HEIGHT <= 208 ? 12 : ((SCREEN_HEIGHT - 176) / 2) + 12), 0); 
				if(bResFinished == true && (bMIDIsupported && iStageLoad == -1))
					drawTextCentered(SCREEN_HEIGHT - (SCREEN_HEIGHT <= 208 ? 10 : ((SCREEN_HEIGHT - 176) / 2) + 10), text[14]);
				break;
			case 11:
				drawTextCentered(SCREEN_HEIGHT / 2, text[7]);
				drawTextAt(2, SCREEN_HEIGHT - 9, text[27]);
				drawTextAt(SCREEN_WIDTH - 23, SCREEN_HEIGHT - 9, text[12]);
				break;
			case 13: drawMenu(-2); //Menu closing
		}
		// The wipe is drawn last so it covers whatever the state drew this frame.
		if(bTransitionRunning)
			drawTransition();
		bCanvasReady = true;
	}

	public static void setClipRect(int x, int y, int w, int h)
	{
		// Resets the clip to the screen first, because clipRect only intersects with the current
		// clip.
		g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.clipRect(x, y, w, h);
	}
	public static void clipMenu(int x, int y, int w, int h)
	{
		// The box width is used in full as soon as the current width is not negative, while the
		// height follows the animation.
		g.setClip(textX - 8, boxY, iMenuBoxWidthCur < 0 ? 0 : iMenuBoxWidth, iMenuBoxHeightCur < 0 ? 0 : iMenuBoxHeightCur);
		g.clipRect(x, y, w < 0 ? 0 : w, h < 0 ? 0 : h);
	}
	public static void clipMenuFull(int x, int y, int w, int h)
	{
		// Same as clipMenu, but nothing shows until the box is more than 16 pixels high, which
		// keeps the side strips hidden while it is thin.
		g.setClip(textX - 8, boxY, iMenuBoxWidthCur < 0 ? 0 : iMenuBoxWidth, iMenuBoxHeightCur <= 16 ? 0 : iMenuBoxHeightCur);
		g.clipRect(x, y, w < 0 ? 0 : w, h < 0 ? 0 : h);
	}

	public static void clipRegion(int x, int y, int w, int h)
	{
		// Limits drawing to the play area between the top bar at 16 and the ground line, and gives
		// an empty clip when the target lies wholly below or right of it.
		g.setClip(0, 16, SCREEN_WIDTH, SCREEN_GROUND_Y - 16);
		if(x > SCREEN_WIDTH || y > SCREEN_GROUND_Y)
		{
			g.setClip(0, 16, 0, 0);
			g.clipRect(0, 16, 0, 0);
			return;
		}
		g.clipRect(x, y, w, h);
	}

	public static int readInt(int a, byte[] data)
	{
		int iRet = 0;
		// Big-endian read; the masks drop the sign extension of each byte, so bytes 0, 0, 1, -1
		// give 511.
		iRet |= (data[a++] << 24) & 0xFF000000;
		iRet |= (data[a++] << 16) & 0x00FF0000;
		iRet |= (data[a++] <<  8) & 0x0000FF00;
		iRet |= (data[a++]      ) & 0x000000FF;
		return iRet;
	}

	public static int writeLong(byte[] data, int a, long num, int bytes)
	{
		// Writes the low `bytes` bytes big-endian and returns the next free offset; 13 with 4
		// bytes gives 0, 0, 0, 13.
		for(int p = (bytes - 1) * 8; p >= 0; p -= 8)
			data[a++] = (byte)((num >>> p) & 0xFF);
		return a;
	}

	public static int copyBytes(byte[] src, byte[] dest, int srcIndex, int dstIndex, int length)
	{
		for(int i = 0; i < length; i++)
		{
			dest[dstIndex++] = src[srcIndex + i];
		}
		// Returns the next free index in dest so writes can be chained.
		return dstIndex;
	}

	public static int crc32(final byte[] data, final int off, final int len)
	{
		// CRC-32 with all-ones start and final inversion, as PNG chunk checksums require.
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++)
		{
			crc = iCRCTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
		}
		return crc ^ 0xFFFFFFFF;
	}

	private static int adler32(final byte[] data, final int off, final int len)
	{
		// Adler-32 as stored at the end of a zlib stream: sums modulo 65521, with s2 in the high
		// half; an empty range gives 1.
		int s1 = 1, s2 = 0;
		for (int i = off; i < off + len; i++)
		{
			s1 = (s1 + (data[i] & 0xFF)) % 65521;
			s2 = (s2 + s1) % 65521;
		}
		return s2 << 16 | s1;
	}

	/**
	 * Returns a value from 0 to iDivisor - 1; a zero divisor throws ArithmeticException.
	 */
	public static int randomInt(int iDivisor) { return Math.abs(rand.nextInt() % iDivisor); }

	public static void moveCharacter(int direction)
	{
		switch(direction)
		{
			case 0:
				//Restart the animation when the direction changes
				if(iLastAction != direction)
					iPlayerFrame = 15;
				else if(iPlayerFrame-- == sprites[3].limit)
					iPlayerFrame = 15;
				iPlayerX -= 4; //Character running movement
				iAnimationCounter = 22;
				// The player wraps horizontally: leaving past -22 reappears at the right edge, and
				// going right past 176 reappears at -22.
				if(iPlayerX <= -22) //Wrap around the screen edge
					iPlayerX = SCREEN_WIDTH;
				break;
			case 1:
				if(iLastAction != direction)
					iPlayerFrame = 0;
				else if(++iPlayerFrame == sprites[3].limit)
					iPlayerFrame = 0;
				iPlayerX += 4;
				// 22 and 52 make the following standing cycle start at idle frame 2 or 5, and the
				// value above or below 40 keeps the facing in drawPlayer.
				iAnimationCounter = 52;
				if(iPlayerX >= SCREEN_WIDTH)
					iPlayerX = -22;
				break;
			case 2: //Standing still
				iAnimationCounter += 2;
				// The counter moves in steps of 2 from even values, so it always lands exactly on
				// 80 and wraps.
				if(iAnimationCounter == 80)
					iAnimationCounter = 0;
				iPlayerFrame = iStandingAnimation[iAnimationCounter / 10];
		}
		iLastAction = direction;
	}

	public static void beginJump()
	{
		iJumpState = 1;
		iJumpingInc = 0;
		// Jump offsets are applied to these saved values, never accumulated, so each step sets the
		// scroll and background directly.
		iScrollYAtJumpStart = iScrollY;
		iBackgroundYAtJumpStart = iBackgroundY;
	}

	public static void stepJump()
	{
		int iDirection = iJumpState == 1 ? 1 : -1; //Jumping up or falling?
		// Rising runs table index 0 to 7 and falling runs it back down, so a fall retraces the
		// rise.
		iScrollY = iScrollYAtJumpStart - iJumpingScrollValues[iJumpingInc];
		iBackgroundY = iBackgroundYAtJumpStart + iJumpingYValues[iJumpingInc];
		iJumpingInc += iDirection;
		// Late in the rise the next column becomes visible and the current one hidden.
		if(iJumpingInc > 5 && iJumpState == 1 && iPlayerSelectedColumn != columns.length - 1)
		{
			columns[iPlayerSelectedColumn + 1].visible = true;
			columns[iPlayerSelectedColumn].visible = false;
		}
		if(iJumpingInc == -1 || iJumpingInc == iJumpingScrollValues.length)
		{
			iPlayerSelectedColumn += iDirection;
			// Jumping past the last column turns into a fall starting at table index 2, with the
			// scroll base shifted by 24.
			if(iPlayerSelectedColumn == columns.length) //Past the last column
			{
				iJumpState = 2;
				iScrollYAtJumpStart = iScrollY + 24;
				iJumpingInc = iJumpingScrollValues.length - 6;
				return;
			}
			else if(iJumpState == 1)
				iScore++;
			//Landing dust
			dustUp[0] = iPlayerX - 2;
			dustUp[1] = iPlayerY + 11;
			dustUp[2] = 3;
			dustUp[3] = 1;

			iJumpState = 0;
			iBackgroundYAtJumpStart = iBackgroundY - 11;
			moveCharacter(2);
		}
	}

	/**
	 * Handles both missed jumps and dropping from a column that disappears underfoot.
	 */
	public static void checkLanding()
	{
		int i;
		if(iJumpState == 1)
		{
			if(iPlayerSelectedColumn == columns.length - 1) return;
			i = iPlayerSelectedColumn + 1;
			// The test runs only while the player's 16-pixel-high body spans the top of the next
			// column.
			if(iPlayerY <= columns[i].offset - iScrollY + 3 && iPlayerY + 16 >= columns[i].offset - iScrollY)
			{
				//Missed the next column
				if(iPlayerX < columns[i].offsetX -  4 || iPlayerX + 22 > columns[i].offsetX + 40 + 4)
				{
					iJumpState = 2;
					// The column count is advanced so that the fall, which counts back down, ends
					// on the starting column.
					iPlayerSelectedColumn++;
					iJumpingInc--;
					iTimeGauge--;
					// Misses early in the jump fall back at once from a fixed scroll 6 above the
					// start and throw up dust.
					if(iJumpingInc < 2)
					{
						iJumpingInc--;
						iScrollY = iScrollYAtJumpStart - 6;
						dustDown[0] = iPlayerX - 2;
						dustDown[1] = iPlayerY - 5;
						dustDown[2] = 4;
						dustDown[3] = 1;
					}
					else
						stepJump();
				}
			}
		}
		else if(iJumpState != 2)
		{
			if(columns[iPlayerSelectedColumn].disabled) return;
			if(!columns[iPlayerSelectedColumn].visible)
			{
				// A hidden column only drops the player when its speed is not 0 and the player's
				// feet are exactly at its top.
				if(columns[iPlayerSelectedColumn].speed == 0) return;
				if(iPlayerY + 16 == columns[iPlayerSelectedColumn].offset - iScrollY)
				{
					if(iPlayerX > columns[iPlayerSelectedColumn].offsetX - 4 && iPlayerX + 22 < columns[iPlayerSelectedColumn].offsetX + 40 + 4)
					{
						// The drop starts from table index 3 and costs one point unless bNoPenalty
						// is set.
						iJumpState = 2;
						iJumpingInc = iJumpingScrollValues.length - 5;
						iScrollYAtJumpStart = iScrollY + 24;
						if (!bNoPenalty) iScore--;
						stepJump();
					}
				}
			}
		}
	}

	public static void drawPlayer(Graphics graphics)
	{
		// Standing or running uses sprite 3 when moving and sprite 5 when idle; jump frames get +4
		// unless the last action faced right.
		if(iJumpState == 0)
			sprites[(iLastAction < 2 ? 3 : 5)].drawTile(iPlayerX, iPlayerY, iPlayerFrame, 1);
		else if(iJumpState == 1)
			sprites[22].drawTile(iPlayerX, iPlayerY, (iAnimationCounter > 40 && iLastAction == 2 || iLastAction == 1 ? iJumpingUpAnimation[iJumpingInc] : iJumpingUpAnimation[iJumpingInc] + 4), 1);
		else if(iJumpState == 2)
			sprites[21].drawTile(iPlayerX, iPlayerY, (iAnimationCounter > 40 && iLastAction == 2 || iLastAction == 1 ? iJumpingDownAnimation[iJumpingInc] : iJumpingDownAnimation[iJumpingInc] + 4), 1);
		//Dust particle
		if(dustUp[3] == 1)
		{
			sprites[23].drawTile(dustUp[0], dustUp[1], 0);
			sprites[23].advance();
			// Post-decrement shows the rising dust for 4 frames and the falling dust for 5.
			if(dustUp[2]-- == 0) dustUp[3] = 0;
		}
		if(dustDown[3] == 1)
		{
			sprites[24].drawTile(dustDown[0], dustDown[1], 0);
			sprites[24].advance();
			if(dustDown[2]-- == 0) dustDown[3] = 0;
		}
	}

	public static void clearScreen()
	{
		//Clear the whole screen, including the area left of the translated origin
		g.setColor(0);
		// Starts at the negative offset so the margin left of the translated origin is cleared
		// too.
		g.setClip(-iScreenXOffset, -iScreenYOffset, 208, 208);
		g.fillRect(-iScreenXOffset, -iScreenYOffset, 208, 208);
	}

	private static void startTransition(int uScreen)
	{
		// Reversing the speed makes drawMenu shrink the box; one step is taken at once, and iState
		// becomes 13 (closing) except on the main menu, which draws its own closing.
		iMenuBoxHeightSpeed = -iMenuBoxHeightSpeed;
		iMenuAnimPhase = 2;
		boxY -= iMenuBoxHeightSpeed;
		iMenuBoxHeightCur += iMenuBoxHeightSpeed * 2;
		iMenuBoxWidthCur -= 10;
		iTransitionTarget = uScreen;
		if(iState != 0) iState = 13;
	}

	private static void openMenu(int y, int menu, int bgdraw, int speed)
	{
		iBoxMenuId = menu;
		boxTargetY = y;
		iDrawBackground = bgdraw;
		iMenuBoxHeightSpeed = speed;
		iMenuAnimPhase = 1;
		iBiggestStringLenght = 0;
		// The box fits the widest entry: a widest entry of 10 characters gives a 76-pixel width
		// starting at x = 50.
		for(int i = 0; i < manyMenuArrays[menu].length; i++)
		{
			int iLen = text[manyMenuArrays[menu][i]].length();
			if(iLen > iBiggestStringLenght)
				iBiggestStringLenght = iLen;
		}
		textX = (SCREEN_WIDTH - iBiggestStringLenght * 6) / 2;
		textY = y + 8;
		lineHeight = 9;
		iMenuBoxWidth = iBiggestStringLenght * 6 + 16;
		// Five lines give 5 * 9 + 14 = 59 pixels; boxY starts at the vertical middle, 21 below the
		// target, and both sizes start at 16.
		iMenuBoxHeight = manyMenuArrays[menu].length * lineHeight + 16 - 2;
		boxY = boxTargetY + ((iMenuBoxHeight / 2) - 8);
		iMenuBoxWidthCur = iMenuBoxHeightCur = 16;
	}

	private static void drawMenu(int selectedLine)
	{
		if(iMenuAnimPhase > 0) //Animating
		{
			// While closing, iChosenItem keeps the cursor on the entry that was chosen.
			drawMenuFrame(boxY, iMenuAnimPhase == 1 ? iMenuBoxWidthCur : iMenuBoxWidth, iMenuBoxHeightCur,
					iMenuBoxHeightSpeed < 0 && selectedLine >= 0 ? iChosenItem : selectedLine);
			if(iMenuAnimPhase == 1)
			{
				// Phase 1 changes the width by 10 per frame; when opening it hands over to phase 2
				// at full width, and when closing it finishes at -16.
				iMenuBoxWidthCur += (iMenuBoxHeightSpeed > 0 ? 10 : -10);
				if(iMenuBoxWidthCur >= iMenuBoxWidth && iMenuBoxHeightSpeed > 0)
					iMenuAnimPhase = 2;
				else if(iMenuBoxWidthCur <= -16)
				{
					iMenuAnimPhase = 0;
					iPendingKey = 0;
					// Target 0 reopens the main menu straight away; any other target goes through
					// state 15.
					if(iTransitionTarget == 0)
					{
						iState = 0;
						openMenu(iMenuY - 4, iMenuId, 1, 5);
					}
					else
						changeState(15);
				}
			}
			else
			{
				// Phase 2 moves the top edge by the speed and the height by twice that, so the box
				// grows from its centre; at speed 5 a 59-pixel box reaches its target in 5 frames.
				boxY -= iMenuBoxHeightSpeed;
				iMenuBoxHeightCur += iMenuBoxHeightSpeed * 2;
				if(iMenuBoxHeightSpeed > 0 && boxY <= boxTargetY)
				{
					iPendingKey = 0;
					iMenuAnimPhase = 0;
				}
				else if(iMenuBoxHeightSpeed < 0 && iMenuBoxHeightCur <= 16)
					iMenuAnimPhase = 1;
			}
		}
		else //Open
			drawMenuFrame(boxTargetY, iMenuBoxWidth, iMenuBoxHeight, selectedLine);
	}

	private static void drawCursor(int y)
	{
		// The bar has a left cap, middle tiles and a right cap across the widest string, drawn
		// only once the box is open past 16 pixels.
		if(iMenuBoxWidthCur > 16 && iMenuBoxHeightCur > 16)
		{
			sprites[4].drawTile(textX, y, 0, 3);
			for(int i = 0; i < iBiggestStringLenght - 2; i++)
				sprites[4].drawTile(textX + 6 * (i + 1), y, 1, 3);
			sprites[4].drawTile(textX + 6 * (iBiggestStringLenght - 1), y, 2, 3);
		}
	}

	private static void drawMenuFrame(int y, int w, int h, int selectedLine)
	{
		int x = (SCREEN_WIDTH - w) / 2;
		// Mode 1 redraws the full background every frame; mode 2 blacks out the box area enlarged
		// by the speed, which also erases the larger previous frame while closing.
		if(iDrawBackground == 1) drawBackground(true);
		//Draw background
		if(iDrawBackground == 2)
		{
			setClipRect(x - 10, y - Math.abs(iMenuBoxHeightSpeed), w + 20, h + 2 * Math.abs(iMenuBoxHeightSpeed));
			g.setColor(0);
			g.fillRect(x - 10, y - Math.abs(iMenuBoxHeightSpeed), w + 20, h + 2 * Math.abs(iMenuBoxHeightSpeed));
		}
		else if(iMenuBoxHeightCur > 8)
		{
			// Otherwise the box interior is tiled with sprites[30].
			clipMenu(x + 6, y + 6, w - 12, h - 12);
			for(int i = 0; i < h / sprites[30].frameHeight + 1; i++)
				for(int a = 0; a < w / sprites[30].frameWidth + 1; a++)
					g.drawImage(sprites[30].image, x + sprites[30].frameWidth * a, y + sprites[30].frameHeight * i, 20);
		}
		if(iMenuAnimPhase > 0)
		{
			// While animating, the lines are spaced by (height - 14) / line count, so they spread
			// apart as the box grows.
			int iDiff = Math.abs((iMenuBoxHeightCur - 14) / manyMenuArrays[iBoxMenuId].length);
			if(iMenuBoxHeightCur > 16)
			{
				for(int i = 0; i < manyMenuArrays[iBoxMenuId].length; i++)
				{
					if (selectedLine != -1 && i == selectedLine) //Cursor first
						drawCursor(boxY + 8 + iDiff * i - 1);
					// The get-ready box (menu 6) draws the player sprite beside its fourth line,
					// the lives text.
					if(iBoxMenuId == 6 && i == 3 && iDiff > 2)
						sprites[3].drawTile(SCREEN_HALFWIDTH - 22 - 12, (SCREEN_HEIGHT - 16) / 2 + 4, 3);
					drawTextCentered(boxY + 8 + iDiff * i, text[manyMenuArrays[iBoxMenuId][i]], 3);
				}
			}
		}
		else
		{
			if (selectedLine != -1) //Cursor first
				drawCursor(textY + lineHeight * selectedLine - 1);
			if(iBoxMenuId == 6)
				sprites[3].drawTile(SCREEN_HALFWIDTH - 22 - 12, (SCREEN_HEIGHT - 16) / 2 + 4, 0);
			for(int i = 0; i < manyMenuArrays[iBoxMenuId].length; i++)
				drawTextCentered(textY + lineHeight * i, text[manyMenuArrays[iBoxMenuId][i]]);
		}
		// The top and bottom strips scroll in opposite directions, and so do the left and right
		// strips, using the shared offset.
		if(iMenuBoxWidthCur > 16)
		{
			clipMenu(x + 8, y + 2, w - 16, 4);
			g.drawImage(imgSwirls[3], x + iSwirlOffset, y + 2, 20);
			clipMenu(x + 8, y + h - 6, w - 16, 4);
			g.drawImage(imgSwirls[2], x - iSwirlOffset, y + h - 6, 20);
		}
		if(iMenuBoxHeightCur > 16)
		{
			clipMenuFull(x + 2, y + 8, 4, h - 16);
			g.drawImage(imgSwirls[0], x + 2, y - iSwirlOffset, 20);
			clipMenuFull(x + w - 6, y + 8, 4, h - 16);
			g.drawImage(imgSwirls[1], x + w - 6,  y + iSwirlOffset - 1, 20);
		}
		if(iMenuBoxHeightCur > 8 && iMenuBoxWidthCur > 8)
		{
			sprites[18].drawTile(x, y, 0, 2);
			sprites[18].drawTile(x, y + h - sprites[18].frameHeight, 1, 2);
			sprites[18].drawTile(x + w - sprites[18].frameWidth, y, 3, 2);
			sprites[18].drawTile(x + w - sprites[18].frameWidth, y + h - sprites[18].frameHeight, 2, 2);
		}
		// The offset wraps at one tile width, so the strips repeat without a visible jump.
		if(++iSwirlOffset == sprites[18].frameWidth)
			iSwirlOffset = 0;
	}

	public static void drawBackground(boolean fullscreen)
	{
		if(fullscreen)
		{
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			// Centres the 400-pixel image vertically: y = -(400 - 208) / 2 = -96.
			g.drawImage(imgBackground, 0, -(imgBackground.getHeight() - SCREEN_HEIGHT) / 2, 20);
		}
		else
		{
			g.setClip(0, 16, SCREEN_WIDTH, SCREEN_GROUND_Y - 16);
			g.drawImage(imgBackground, 0, iBackgroundY, 20);
		}
	}

	public static void drawProgressBar(int bars, int index, int y, int color)
	{
		// Each bar is 112 / bars pixels wide; with 33 bars that is 3, a 99-pixel bar starting at x
		// = 38, and the fill is clipped to 3 * index pixels.
		int w = 112 / bars;
		int x = (SCREEN_WIDTH - w * bars) / 2;
		g.setColor(color);
		g.fillRect(x, y, w * bars + 2, 10);
		setClipRect(x + 1, y + 1, w * index, 8);
		for(int i = 0; i < 14; i++)
			g.drawImage(sprites[25].image, x + 1 + sprites[25].frameWidth * i, y + 1, 20);
	}

	public static void computeLayout()
	{
		// -400 + 176 = -224 puts the bottom of the background image on the ground line.
		iBackgroundY = -(400) + SCREEN_GROUND_Y;
		iBackgroundTileHeight = (sprites[6].frameHeight / 16);
		iBackgroundTileWidth = (sprites[6].frameWidth / 16);
	}

	public static void drawMap()
	{
		// Draws every map row into the off-screen background once, so play frames only copy
		// imgBackground.
		int iStart = abTileMap.length - 1;
		int iEnd = 0;
		int b;
		for(int i = iStart; i >= iEnd; i--)
		{
			for(int a = 0; a < iTileColumnX.length; a++)
			{
				// Each 16-by-16 cell is clipped and the tileset drawn shifted by the tile's column
				// and row; in a tileset 4 tiles wide, tile 5 is shifted by 16 and 16.
				b = a * 16 - iTileXOffset - abTileMap[i][a + iTileXOffsetCorrection] % iBackgroundTileWidth * 16;
				int c = (i - iEnd) * 16 - abTileMap[i][a + iTileXOffsetCorrection] / iBackgroundTileWidth * 16;
				backgroundGFX.setClip(a * 16 - iTileXOffset, (i - iEnd) * 16, 16, 16);
				backgroundGFX.drawImage(sprites[6].image, b, c, 20);
			}
		}
	}

	private static void loadRecords()
	{
		try
		{
			// On first run ten empty records are added, the store is closed and saveScores writes
			// the defaults, opening and closing it itself, hence the reopen.
			rms = RecordStore.openRecordStore("CS", true);
			if(rms.getNumRecords() == 0)
			{
				byte[] empty = new byte[text[32].length()];
				for(int i = 1; i <= 10; i++)
					rms.addRecord(empty, 0, 0);
				rms.closeRecordStore();
				saveScores();
				rms = RecordStore.openRecordStore("CS", true);
			}
			// Record i is copied into text[31 + i] byte by byte, and its score is parsed from
			// characters 11 to 15.
			for(int i = 1; i <= 10; i++)
			{
				byte[] raw = new byte[text[32].length()];
				raw = rms.getRecord(i);
				for(int a = 0; a < raw.length; a++)
					text[32 + i - 1].setCharAt(a, (char) raw[a]);
				highScore[i - 1] = readScore(text[32 + i - 1], 11);
			}
			rms.closeRecordStore();
		}
		catch(Exception e) { }
	}

	public static void saveScores()
	{ 
		// A new score goes above the first entry it matches or beats, so ties rank above older
		// scores; 650 against the defaults lands at index 4, and 100 drops off.
		for(int i = 0; i < highScore.length; i++)
			if(iScore >= highScore[i])
			{
				if(i != highScore.length - 1) //Shift the lower entries down
				{
					for(int a = highScore.length - 2; a >= i; a--)
					{
						for(int b = 0; b < text[32].length(); b++)
						{
							text[32 + a + 1].setCharAt(b, text[32 + a].charAt(b));
						}
						highScore[a + 1] = highScore[a];
					}
				}
				//New highscore
				writeScore(text[32 + i], iScore, 11);
				highScore[i] = iScore;
				// The first 10 characters of the line are replaced with the entered name.
				for(int a = 0; a < 10; a++) //Copy the name
				{
					text[32 + i].setCharAt(a, text[30].charAt(a));
				}
				break;
			}
		try
		{
			rms = RecordStore.openRecordStore("CS", true); 
			// All ten lines are rewritten to records 1 to 10 every time.
			for(int i = 1; i <= 10; i++)
			{
				rms.setRecord(i, text[32 + i - 1].toString().getBytes(), 0, text[32 + i - 1].length());
			}
			rms.closeRecordStore(); 
		}
		catch(Exception e) { }
	}

	private static void loadSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("CC", true);
			// Any record count other than 9 is treated as a first run: records are created,
			// current values saved and the restored-settings flag left false.
			if(store.getNumRecords() != 9)
			{
				//First time load
				byte[] arr = new byte[4];
				for(int i = 1; i <= 9; i++)
					store.addRecord(arr, 0, 4);
				store.closeRecordStore();
				saveSettings();
				bSettingsRestored = false;
			}
			else
			{
				// The record order matches saveSettings: audio, level, lives, score, continue
				// flag, stages completed and the three custom keys.
				iAudioState = readInt(0, store.getRecord(1));
				iLevel = readInt(0, store.getRecord(2));
				iLives = readInt(0, store.getRecord(3));
				iScore = readInt(0, store.getRecord(4));
				bContinueAvailable = readInt(0, store.getRecord(5)) == 1;
				iStagesCompleted = readInt(0, store.getRecord(6));
				iKeyUp = readInt(0, store.getRecord(7));
				iKeyLeft = readInt(0, store.getRecord(8));
				iKeyRight = readInt(0, store.getRecord(9));
				bSettingsRestored = true;
				// Record 4 holds the score from the start of the level, so resuming restarts the
				// level with that score.
				iTransitionScore = iScore;
				store.closeRecordStore();
			}
		}
		catch(Exception e) { }
	}

	public static void saveSettings()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("CC", true);
			//Integer array
			byte[] arr = new byte[4];
			// One 4-byte big-endian value per record, reusing the same buffer.
			writeLong(arr, 0, iAudioState, 4);
			store.setRecord(1, arr, 0, 4);
			writeLong(arr, 0, iLevel, 4);
			store.setRecord(2, arr, 0, 4);
			writeLong(arr, 0, iLives, 4);
			store.setRecord(3, arr, 0, 4);
			writeLong(arr, 0, iTransitionScore, 4);
			store.setRecord(4, arr, 0, 4);
			writeLong(arr, 0, bContinueAvailable ? 1 : 0, 4);
			store.setRecord(5, arr, 0, 4);
			writeLong(arr, 0, iStagesCompleted, 4);
			store.setRecord(6, arr, 0, 4);
			writeLong(arr, 0, iKeyUp, 4);
			store.setRecord(7, arr, 0, 4);
			writeLong(arr, 0, iKeyLeft, 4);
			store.setRecord(8, arr, 0, 4);
			writeLong(arr, 0, iKeyRight, 4);
			store.setRecord(9, arr, 0, 4);
			store.closeRecordStore();
		}
		catch(Exception e) { }
	}

	public static void loadResource(int system)
	{
		iStageID = system;
		iCurrentResource = 0;
		// File N is read as "/resN.dat" through this class.
		String resourceName = "/res" + iStageID + ".dat";
		try
		{
			System.gc();
			InputStream inputStream = GameLogic.class.getResourceAsStream(resourceName);
			System.gc();
			if(inputStream == null)
			{
				throw new IOException();
			}
			// A file opened before and not read to its end is closed first.
			if(inMain != null) inMain.close();
			inMain = new DataInputStream(inputStream);
			// The file starts with the table size in bytes, with 5 bytes per entry (a type byte
			// and a 4-byte length); 25 means 5 resources.
			iResourceCount = inMain.readInt() / 5;

			iResourceInfoTotal = new int[iResourceCount][2];
			for(int i = 0; i < iResourceCount; i++)
			{
				iResourceInfoTotal[i][0] = inMain.readByte();
				iResourceInfoTotal[i][1] = inMain.readInt();
			}
		}
		catch(Exception e) {}
	}

	//Loads the next resource of the open file; returns true once all are loaded
	public static boolean readResourceChunk()
	{
		//All done?
		if(iCurrentResource == iResourceCount)
			return true;
		try
		{
			// The entry type chooses the loader: 1 image, 2 map, 3 or 9 palette data, 7 sound and
			// 8 text.
			switch(iResourceInfoTotal[iCurrentResource][0])
			{
				case 1: //Load image
					// Bytes 0 to 4 are width, height, frame grid (columns in the high nibble, rows
					// in the low), flags and sprite slot; slots 5 and 6 are scratch.
					int header[] = new int[7];
					for(int i = 0; i < 5; i++)
						header[i] = inMain.readUnsignedByte();
					Image img;
					byte[] raw;
					// Flags of 0 mean the payload is already a complete image file, read as-is
					// further below.
					if(header[3] != 0) //Rebuild a PNG around the stored image data
					{
						//Height is doubled: the lower half is built from the stored rows
						if((header[3] & 0x20) == 0x20)
						{
							header[1] = header[1] * 2;
							// header[5] becomes the size of the whole IDAT chunk, (width + 1) *
							// height + 23: rows of one leading byte plus width bytes, 11 bytes of
							// zlib framing and 12 of chunk framing. A width of 20 and doubled
							// height of 30 give 653.
							header[5] = 11 + ((header[0] + 1) * header[1]) + 8 + CHUNK_IDAT.length;
						}
						//Construct PNG header
						raw = new byte[PNG_HEADER.length + 4 + CHUNK_IHDR.length + 13 + 4 + pngChunks[0].length +
								(((header[3] & 0x08) == 0x08) ? 0 : pngChunks[1].length) +
								(((header[3] & 0x20) == 0x20) ? header[5] : (iResourceInfoTotal[iCurrentResource][1] - 5)) +
								PNG_TRAILER.length];
						int off = 0;
						//Copy initial PNG header signature
						off = copyBytes(PNG_HEADER, raw, 0, off, PNG_HEADER.length);
						//Write image header length
						off = writeLong(raw, off, 13, 4);
						//Write image header chunk type
						off = copyBytes(CHUNK_IHDR, raw, 0, off, CHUNK_IHDR.length);
						//Write image header info
						off = writeLong(raw, off, header[0], 4);
						off = writeLong(raw, off, header[1], 4);
						off = copyBytes(IHDR_ARR, raw, 0, off, IHDR_ARR.length);
						//Write image header CRC32
						off = writeLong(raw, off, crc32(raw, PNG_HEADER.length + 4, CHUNK_IHDR.length + 13), 4);
						//Write palette
						off = copyBytes(pngChunks[0], raw, 0, off, pngChunks[0].length);
						//Write transparency (if available)
						if((header[3] & 0x08) != 0x08)
							off = copyBytes(pngChunks[1], raw, 0, off, pngChunks[1].length);
						//Write image data length and chunk type
						if((header[3] & 0x20) == 0x20)
						{
							// Chunk data length is the zlib stream size, header[5] - 12, and
							// header[6] remembers where the chunk type starts for the CRC.
							off = writeLong(raw, off, header[5] - 12, 4);
							header[6] = off;
							off = copyBytes(CHUNK_IDAT, raw, 0, off, CHUNK_IHDR.length);
						}
						//Read image data
						inMain.readFully(raw, off, iResourceInfoTotal[iCurrentResource][1] - 5);
						if((header[3] & 0x20) == 0x20)
						{
							//Write stored block length and its complement
							off += 3;
							raw[off++] = (byte)((header[5] - 23) & 0xFF);
							raw[off++] = (byte)((header[5] - 23) >>> 8 & 0xFF);
							raw[off++] = (byte)(((header[5] - 23) ^ 0xFFFF) & 0xFF);
							raw[off++] = (byte)(((header[5] - 23) ^ 0xFFFF) >>> 8 & 0xFF);
							int offOrg;
							offOrg = off;
							// Sets the leading byte of the first lower-half row to 0.
							raw[off + ((header[0] + 1) * header[1] / 2)] = 0;
							//Copy each stored row reversed into the lower half
							for(int i = 0; i < header[1] / 2; i++)
							{
								// Each upper row's bytes are copied in reverse order into the
								// matching lower row, so the lower half is the upper half flipped
								// left to right.
								for(int a = offOrg + 1, b = offOrg + (header[0] + 1) * header[1] / 2 + header[0]; a <= offOrg + header[0] + 1; a++, b--)
									raw[b] = raw[a];
								offOrg += header[0] + 1;
							}
							//Write Adler-32 checksum
							off = writeLong(raw, off + header[5] - 23, adler32(raw, off, header[5] - 23), 4);
							//Write chunk checksum
							off = writeLong(raw, off, crc32(raw, header[6], header[5] - 8), 4);
						}
						// The trailer is placed at the end of the array independently of off.
						off = copyBytes(PNG_TRAILER, raw, 0, raw.length -  PNG_TRAILER.length, PNG_TRAILER.length);
					}
					else
					{
						raw = new byte[iResourceInfoTotal[iCurrentResource][1] - 5];
						inMain.readFully(raw, 0, iResourceInfoTotal[iCurrentResource][1] - 5);
					}
					img = Image.createImage(raw, 0, raw.length);
					// Frame size is the image size divided by the grid, so a width of 88 with grid
					// 0x41 gives 4 frames of 22 pixels.
					sprites[header[4]] = new Animation(img, header[0] / (((header[2] & 0xF0) >> 4)), header[1] / (header[2] & 0xF), (header[2] & 0xF0) >> 4); break;
				case 2: //Load level map file
					byte[] data = new byte[iResourceInfoTotal[iCurrentResource][1]];
					inMain.readFully(data);
					// Every 12 bytes form one map row, so 120 bytes give 10 rows.
					abTileMap = new byte[data.length / iTileColumns][iTileColumns];
					for(int i = 0; i < data.length / iTileColumns; i++)
						for(int a = 0; a < iTileColumns; a++)
							//Convert byte to tile index
							abTileMap[i][a] = (byte)(data[i * iTileColumns + a] - 1);
					break;
				case 9:
				case 3: //Load PNG palette/transparency chunk
					byte[] arr = new byte[iResourceInfoTotal[iCurrentResource][1]];
					inMain.readFully(arr);
					// Fills pngChunks in load order, so the first such resource becomes the palette
					// and the second the transparency data.
					pngChunks[iPngChunkCount] = new byte[arr.length];
					for(int i = 0; i < arr.length; i++)
						pngChunks[iPngChunkCount][i] = arr[i];
					iPngChunkCount++;
					break;
				case 7: //Load sound file (MIDI)
					byte[] MIDIdata = new byte[iResourceInfoTotal[iCurrentResource][1]];
					inMain.readFully(MIDIdata);
					try
					{
						// Stored at the entry's position in the file, so the two tracks must be
						// the first entries of their file.
						if(bMIDIsupported) sound[iCurrentResource] = MIDIdata;
					}
					catch(Exception e) { }
					break;
				case 8: //Load text file
					byte[] bb = new byte[iResourceInfoTotal[iCurrentResource][1]];
					inMain.readFully(bb);
					int i = 0;
					text[i] = new StringBuffer();
					// Each byte is shifted up by 32 into a character, and a byte of -1 starts the
					// next string: bytes 33, 34, -1, 35 give "AB" and "C".
					for(int a = 0; a < bb.length; a++)
					{
						if(bb[a] != -1)
						{
							text[i].append((char)(bb[a] + 32));
						}
						else //New string
							text[++i] = new StringBuffer();
					}
					break;
			}
			++iLoadDone;
			System.gc();
			// The stream is closed once the last entry is read, and the call reports completion.
			if(++iCurrentResource != iResourceCount)
				return false;
			inMain.close();
			return true;
		}
		catch(Exception e) { return false; }
	}

	public static boolean checkMIDIsupport()
	{
		bMIDIsupported = false;
		try
		{
			// Class.forName throws when the media API is missing, which leaves the flag false.
			if (Class.forName("javax.microedition.media.Player") != null)
				bMIDIsupported = true;
		}
		catch(Exception e) { }
		System.gc();
		return bMIDIsupported;
	}

	public void playerUpdate(Player player, String event, Object eventData)
	{
		//Loop the music
		if(event.equals("endOfMedia"))
		{
			try { player.start(); }
			catch(Exception e) { }
		}
		if(event.equals("deviceAvailable") && iMusicTrack <= 1 && iMusicTrack >= 0)
		{
			try { player.start(); }
			catch(Exception e) { }
		}
	}

	public static void playSound(int file)
	{
		// Music plays only with MIDI support and iAudioState 1, and only tracks 0 and 1 exist.
		if(!bMIDIsupported || file < 0 || iAudioState == 0)
			return;
		try
		{
			switch(iAudioState)
			{
				case 1:
					if(file > 1) return;
					//Switch to another track
					if(file != iPreviousSoundFile)
					{
						// Changing track fully releases the old player before a new one is built
						// from the stored MIDI bytes.
						if(player != null)
						{
							try { player.removePlayerListener(instance); } catch(Exception e) { }
							try { player.stop(); } catch(Exception e) { }
							try { player.close(); } catch(Exception e) { }
							player = null; 
							System.gc();
						}
						player = Manager.createPlayer(new ByteArrayInputStream((byte[]) sound[file]), "audio/midi");
						try { player.addPlayerListener(instance); } catch(Exception e) { }
						try { player.realize(); } catch(Exception e) { }
						try { player.prefetch(); } catch(Exception e) { }
						try { player.start(); } catch(Exception e) { }
						iPreviousSoundFile = file;
					}
					else
					{
						if(player == null) break;
						// For the same track the existing player is restarted if stopped, which
						// resumes after stopSound.
						if(player.getState() != Player.STARTED)
						{
							try { player.start(); } catch(Exception e) { }
						}
					}
			}
		}
		catch(Exception e) { }
	}

	public static void stopSound()
	{
		// Only a started player is stopped; it is kept so playSound can resume the same track.
		if (player == null) return;
		if (player.getState() != Player.STARTED) return;

		try
		{
			player.stop();
		}
		catch(Exception e) { }
	}
}
