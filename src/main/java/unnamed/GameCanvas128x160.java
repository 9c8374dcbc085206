/*
 * Runs the whole game on one full-screen MIDP Canvas. run() ticks about every 55 ms: it calls
 * updateFrame() to advance the screen chosen by state, then repaint() and serviceRepaints() so
 * paint() draws that same state. All game data sits in static fields that the update and paint
 * code both read and write. changeState() does the entry work for each screen. Panels slide open
 * and closed through startMenuTransition, startFadeOut and drawMenuPanel, which store a
 * pendingState that the pass-through state 15 later enters. Assets stream from /resN.dat files one
 * entry per tick through loadResource and readResourceChunk, while scores and settings persist in
 * the record stores "CS" and "CC".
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
 * run() is the Runnable body of the game loop, while paint and the key callbacks arrive from the
 * platform's event thread; the frameReady flag keeps an update and a paint from drawing at the
 * same time.
 */
public class GameCanvas128x160 extends Canvas implements Runnable
{
    /**
     * Bitmask of keys pressed since the last latchInput, built by keyPressed through keyMask;
     * releasedKeys is its counterpart for key releases.
     */
    private static int pressedKeys;
    private static int releasedKeys;
    private static int heldKeys;
    private static int columnOffset;
    /**
     * General per-screen counter reused by several states: intro hold frames, start-screen
     * animation pacing and the name-entry cursor blink.
     */
    private static int stateTimer;
    /**
     * Number of clouds paint draws from platformIndex onward in play.
     */
    private static int visibleCount;
    public static boolean running;
    public static int level;
    /**
     * Decremented once per bump in checkCollisions; at zero updatePlay takes a life and resets it
     * to 44, and drawBanner draws a strip timeLeft / 2 pixels shorter than 22.
     */
    public static int timeLeft = 44;
    public static int lives = 3;
    public static int score;
    /**
     * Five-digit text copy of score; writeScore refreshes it whenever score changes.
     */
    public static StringBuffer scoreText = new StringBuffer("00000");
    /**
     * Holds the number of enemies set up by startPlay; the enemy update and render loops stop at
     * this count.
     */
    public static int enemyCount;
    /**
     * Highest level reached; menu item 52 cycles startLevel through 1..maxLevel, and startLevel
     * becomes the starting level of a new game.
     */
    public static int maxLevel = 1;
    public static int startLevel = 1;
    /**
     * True when loadSettings found a complete settings store; it decides whether the first screen
     * after loading is state 0 or state 11 and how menu item 26 resumes.
     */
    public static boolean hasSave;
    public static Graphics graphics;
    public static Cloud clouds[];
    public static Enemy enemies[];
    public static Collectible collectibles[];
    /**
     * String table filled by type-4 resource entries; every screen refers to fixed slots, such as
     * 30 for the name being entered and 32..41 for the high-score lines.
     */
    public static StringBuffer texts[] = new StringBuffer[77];
    public static Random random = new Random();
    /**
     * Current screen; updateFrame and paint both switch on it, 13 is a fade-out that only animates
     * the panel, and 15 enters pendingState on the next tick.
     */
    public static int state;
    private static int subState;
    private static int menuY;
    private static int keyCode;
    private static int menuIndex;
    private static int menuId;
    public static ColoJumpMain midlet;
    private static boolean highScoreReached;
    private static RecordStore recordStore;
    private static int borderScroll;
    /**
     * Slot 0 holds the splash image in state 16; setSubState(10) then reuses all four slots for
     * the scrolling panel border strips.
     */
    private static Image logoImages[] = new Image[4];
    /**
     * Number of the resource file being loaded: 0 first, then (level - 1) / 4 + 2 for the level's
     * world, then 1, then 10, and -1 once everything is in; for example level 6 needs file 3.
     */
    private static int worldIndex = 0;
    private static int loadProgress;
    private static boolean inGame;
    /**
     * X positions of HUD items: lives digit, score text, the icon drawn by sprite 27 and the timer
     * banner.
     */
    public static int iconX[] = {
        31, 53, 99, 94
    };
    /**
     * Level bonus that drops by one each play frame from 5000 without going below 0, then is paid
     * out in updateLevelClear.
     */
    private static int bonusValue;
    private static int lastScore;
    /**
     * Tells paint to black out the whole screen once at the start of the next frame.
     */
    private static boolean needsClear;
    private static boolean resourceLoaded;
    private static int prevScore;
    private static int prevLives;
    private static int prevTime;
    private static int collectibleCount;
    /**
     * Handshake between run() and paint(): cleared while either is working, so a paint that
     * arrives mid-update draws nothing, and cleared by hideNotify to pause the loop.
     */
    public static boolean frameReady;
    /** Set between hideNotify and showNotify, so an update that was running keeps frameReady clear. */
    private static boolean hidden;
    public static boolean noPenalty;
    public static boolean bonusStage;
    public static int bonusTimer;
    public static boolean messageActive;
    public static int messageTimer;
    public static int messageText;
    public static int messageFrame;
    /**
     * Per-frame vertical offsets that make the in-play message bob; messageFrame walks through
     * them and wraps.
     */
    private static int bobOffsets[] = {
        0, 8, 16, 22, 26, 28, 26, 22, 16, 8
    };
    /**
     * Y at which tileImage is drawn inside the play viewport; setupBoard sets it and the jump arc
     * shifts it.
     */
    public static int boardY;
    public static int tileRows;
    public static int tilesPerRow;
    private static int columns;
    private static int columnStart;
    public static Image tileImage;
    private static Graphics tileGraphics;
    /**
     * Rows of mapWidth tile indices, read from a type-2 entry with flag 0x10 with one subtracted
     * from each stored byte.
     */
    public static byte tileMap[][];
    public static int mapWidth = 12;
    private static int crcTable[] = new int[256];
    /**
     * Segment count of the loading bar in state 7, set to 35 in start().
     */
    public static int progressTotal;
    private static boolean needsRepaint;
    private static int savedMenu;
    private static int transitionDirY;
    private static int transitionSize = 20;
    /**
     * One entry per band of the diagonal wipe: [0] is the band's scanline start and [1] its fill
     * counter.
     */
    private static int transitionRows[][];
    private static int transitionEdge;
    public static int pendingState;
    private static boolean transitionActive;
    /**
     * Per-entry [type, byte length] table of the open resource file.
     */
    private static int resourceTable[][];
    private static int currentResource;
    public static int resourceCount;
    public static int resourceIndex;
    /**
     * Next free slot in resourceChunks; slots 0 and 1 are the shared chunks spliced into every
     * rebuilt image.
     */
    public static int chunkCount = 0;
    private static DataInputStream resourceStream;
    /**
     * Sprite slots filled by image entries at the index in their header byte 5; the code relies on
     * fixed roles, such as 1 for the font sheet, 6 for the tileset and 18 for the panel border.
     */
    public static Sprite sprites[] = new Sprite[31];
    /**
     * 0 or 1; menu item 48 and state 11 set it, and it picks the three characters copied into
     * texts[48] and the value of Scene.soundOn.
     */
    private static int soundMode;
    /**
     * Letter currently under the cursor, stored as character code minus 32 and kept in 0..58.
     */
    private static int nameChar;
    private static int nameIndex;
    private static char charBuffer[] = new char[16];
    /**
     * Remappable action keys; start() sets them to the Up, Left and Right codes, loadSettings may
     * replace them, and in states 2 and 4 keyMask turns them into bits 1, 4 and 8.
     */
    private static int keyA = 1;
    private static int keyB = 2;
    private static int keyC = 5;
    private static int keyUp;
    private static int keyDown;
    private static int keyLeft;
    private static int keyRight;
    private static int keyFire;
    /**
     * Fixed soft-key codes, not queried from the platform; mapKey refuses them for rebinding.
     */
    private static int softLeft = -6;
    private static int softRight = -7;
    /**
     * Its length sets how many 16-pixel columns drawBoard renders into tileImage.
     */
    private static int columnX[];
    private static int playerPose;
    private static int poseTimer;
    /**
     * Idle animation frames, indexed by poseTimer / 10 while poseTimer runs 0..78.
     */
    private static int idleFrames[] = {
        2, 4, 3, 4, 2, 0, 1, 0
    };
    /**
     * Frame per arcStep for the rising sprite 22 (riseFrames) and the falling sprite 21
     * (fallFrames); drawPlayer adds 4 to pick the other facing set.
     */
    private static int riseFrames[] = {
        0, 1, 1, 2, 2, 3, 3, 3
    };
    private static int fallFrames[] = {
        3, 2, 2, 1, 1, 1, 0, 0
    };
    /**
     * Offsets by arcStep applied during a jump: Scroll is taken from scrollY and Y is added to boardY,
     * peaking at 29 and 14 on step 5; the last Scroll value, 24, equals the spacing between clouds.
     */
    private static int arcOffsetScroll[] = {
        0, 10, 19, 24, 27, 29, 27, 24
    };
    private static int arcOffsetY[] = {
        0, 5, 9, 11, 13, 14, 13, 11
    };
    private static int arcStep;
    private static int arcStartScroll;
    private static int arcStartY;
    public static int playerX;
    public static int playerY;
    /**
     * 0 while standing on a cloud, 1 while moving forward along the arc (arcStep rising), 2 while
     * moving back along it (arcStep falling).
     */
    public static int playerState;
    /**
     * Vertical world scroll; clouds, enemies and collectibles are drawn at their stored y minus
     * scrollY.
     */
    public static int scrollY;
    public static int platformIndex;
    public static int playerFrame;
    /**
     * Effect record: [0] x, [1] y, [2] frames still to count down, [3] 1 while active.
     */
    public static int jumpEffect[] = new int[4];
    public static int landEffect[] = new int[4];
    public static final byte pngSignature[] = {
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    public static final byte pngIend[] = {
        0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
        96, -126
    };
    public static final byte pngIhdr[] = {
        73, 72, 68, 82
    };
    public static final byte pngPlte[] = {
        80, 76, 84, 69
    };
    public static final byte pngIdat[] = {
        73, 68, 65, 84
    };
    public static final byte pngTrns[] = {
        116, 82, 78, 83
    };
    public static final byte pngIhdrBody[] = {
        8, 3, 0, 0, 0
    };
    /**
     * Each row lists the texts slots shown by one panel; updateMenuInput also uses the values as
     * item ids, for example 0 starts a new game, 3 ends the loop, 48 toggles soundMode and 8 steps
     * back a menu.
     */
    public static int menuItems[][] = {
        {
            0, 1, 2, 68, 3
        }, {
            26, 0, 1, 3
        }, {
            4, 5
        }, {
            9, 10, 11, 8
        }, {
            16, 29, 30
        }, {
            31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 
            41
        }, {
            63, 58, 6, 43, 6, 42, 14
        }, {
            44, 29, 45, 46
        }, {
            15, 29, 14
        }, {
            47, 48, 52, 8
        }, {
            47, 52, 8
        }, {
            44, 29, 64
        }, {
            65, 29, 66, 29, 67
        }, {
            68, 29, 69, 70, 29, 71, 72, 29, 73, 29, 
            74, 29, 75
        }
    };
    /**
     * Ten scores in descending order, matching the five digits at column 11 of texts[32..41].
     */
    public static int highScores[] = {
        1000, 900, 800, 700, 600, 500, 400, 300, 200, 100
    };
    /**
     * Per level, one array per enemy group: the group index and each value go to Enemy.init, so
     * level 2 creates 1 + 5 + 1 = 7 enemies; every fourth level is empty because startPlay runs a
     * bonus stage there.
     */
    public static int levelMonsterData[][][] = {
        new int[][] {
            new int[] {
                11
            }, new int[] {
                8, 10, 11, 12, 11
            }, new int[0]
        }, new int[][] {
            new int[] {
                12
            }, new int[] {
                8, 10, 11, 12, 11
            }, new int[] {
                9
            }
        }, new int[][] {
            new int[] {
                11, 12
            }, new int[] {
                8, 10, 12, 10, 12
            }, new int[] {
                9
            }
        }, new int[0][], new int[][] {
            new int[] {
                9, 10
            }, new int[] {
                10, 10, 11, 9, 11
            }, new int[] {
                12
            }
        }, new int[][] {
            new int[] {
                10, 8
            }, new int[] {
                8, 9, 10, 11, 8, 9
            }, new int[] {
                12
            }
        }, new int[][] {
            new int[] {
                9, 8
            }, new int[] {
                8, 10, 11, 10, 8, 9
            }, new int[] {
                12
            }
        }, new int[0][], new int[][] {
            new int[] {
                12, 10, 8
            }, new int[] {
                8, 9, 10, 12, 10, 12
            }, new int[] {
                11
            }
        }, new int[][] {
            new int[] {
                10, 12, 8
            }, new int[] {
                8, 9, 9, 9, 10, 10
            }, new int[] {
                11, 11
            }
        }, new int[][] {
            new int[] {
                8, 9, 10
            }, new int[] {
                8, 9, 9, 10, 12, 12
            }, new int[] {
                11, 11
            }
        }, new int[0][], new int[][] {
            new int[] {
                9, 10, 11
            }, new int[] {
                9, 10, 11, 12, 11
            }, new int[] {
                8, 8
            }
        }, new int[][] {
            new int[] {
                9, 12, 10
            }, new int[] {
                9, 11, 12, 11, 12, 9
            }, new int[] {
                8, 8
            }
        }, new int[][] {
            new int[] {
                9, 10, 11, 12
            }, new int[] {
                10, 10, 11, 12, 11, 12
            }, new int[] {
                8, 8
            }
        }, new int[0][], new int[][] {
            new int[] {
                8, 9, 11, 12
            }, new int[] {
                8, 11, 12, 12, 9, 9
            }, new int[] {
                10, 10, 12
            }
        }, new int[][] {
            new int[] {
                8, 9, 11, 12, 9
            }, new int[] {
                8, 9, 11, 12, 9, 12
            }, new int[] {
                10, 12, 10
            }
        }, new int[][] {
            new int[] {
                8, 9, 11, 12, 9, 12
            }, new int[] {
                8, 9, 11, 12, 9, 12
            }, new int[] {
                10, 12, 12
            }
        }, new int[0][]
    };
    /**
     * Per level, the collectible kinds given to setKind in order; the array length becomes
     * collectibleCount, and bonus levels are empty.
     */
    public static int levelCollectibleData[][] = {
        {
            14, 16, 16, 16, 19, 20
        }, {
            14, 17, 16, 16, 19, 20
        }, {
            14, 17, 16, 16, 19, 20
        }, new int[0], {
            15, 14, 17, 16, 16, 16, 19, 20
        }, {
            15, 14, 17, 16, 16, 16, 19, 20
        }, {
            13, 15, 14, 17, 16, 16, 16, 19, 20
        }, new int[0], {
            15, 14, 17, 16, 16, 16, 19, 20
        }, {
            15, 14, 17, 17, 16, 16, 16, 19, 20
        }, {
            13, 15, 14, 17, 17, 16, 16, 16, 19, 20
        }, new int[0], {
            15, 14, 17, 17, 16, 16, 16, 19, 20
        }, {
            15, 14, 17, 17, 16, 16, 16, 16, 19, 20
        }, {
            13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 
            20
        }, new int[0], {
            13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 
            20
        }, {
            13, 15, 14, 17, 17, 16, 16, 16, 16, 19, 
            20
        }, {
            13, 15, 15, 14, 17, 17, 16, 16, 16, 16, 
            19, 20
        }, new int[0]
    };
    /**
     * Four slots filled in load order by type-2 entries that are not tile maps.
     */
    public static byte resourceChunks[][] = {
        null, null, null, null
    };
    public static Scene currentScene;
    /**
     * run() shows a ResultScreen when this is nonzero after the loop ends, otherwise it calls
     * destroyApp.
     */
    private static int exitCode = 0;
    private static long splashStartTime;
    /**
     * Panel animation phase: 0 settled, 1 width changing, 2 height and position changing.
     */
    private static int menuAnim;
    private static int panelX;
    private static int panelTextY;
    /**
     * Final top Y of the panel when fully open; panelY moves toward it while opening.
     */
    private static int panelSlideY;
    private static int rowHeight;
    private static int panelWidth;
    private static int panelHeight;
    private static int maxTextWidth;
    private static int panelMenu;
    /**
     * 1 redraws the full background behind the panel, 2 blacks out the area around it each frame.
     */
    private static int panelKind;
    private static int panelClipH;
    private static int panelY;
    private static int slideSpeed;
    private static int selectedRow;
    private static int panelClipW;

    public GameCanvas128x160()
    {
        setFullScreenMode(true);
    }

    /**
     * Must run before the game loop: it reads key codes, builds the CRC table, the object pools
     * and the tile canvas, loads settings and enters the splash state.
     */
    public void start(ColoJumpMain coloJumpMain)
    {
        running = true;
        midlet = coloJumpMain;
        // The arguments are the Canvas game-action constants UP, DOWN, LEFT, RIGHT and FIRE.
        keyUp = getKeyCode(1);
        keyDown = getKeyCode(6);
        keyLeft = getKeyCode(2);
        keyRight = getKeyCode(5);
        keyFire = getKeyCode(8);
        softLeft = -6;
        softRight = -7;
        // Default action keys are the direction keys until loadSettings or the rebind menu changes
        // them.
        keyA = keyUp;
        keyB = keyLeft;
        keyC = keyRight;
        visibleCount = 5;
        clouds = new Cloud[20];
        enemies = new Enemy[15];
        collectibles = new Collectible[30];
        // CRC-32 table used when rebuilding PNG chunks
        for(int i = 0; i < crcTable.length; i++)
        {
            int l = i;
            for(int i1 = 0; i1 < 8; i1++)
                if((l & 1) != 0)
                    l = 0xedb88320 ^ l >>> 1;
                else
                    l >>>= 1;

            crcTable[i] = l;
        }

        // Cloud depths step up the screen by 24 pixels: 101, 77, 53, down to 101 - 19 * 24 = -355
        // for the twentieth.
        int j = 101;
        for(int j1 = 0; j1 < 20; j1++)
        {
            clouds[j1] = new Cloud();
            clouds[j1].depth = j;
            j -= 24;
        }

        // checkCollisions returns early while the player stands on a paused cloud, so the first
        // cloud never throws the player off.
        clouds[0].paused = true;
        for(int k1 = 0; k1 < 15; k1++)
            enemies[k1] = new Enemy();

        for(int i2 = 0; i2 < 30; i2++)
            collectibles[i2] = new Collectible();

        // With mapWidth 12 and 8 columns, columnStart is 2 and columnOffset is |(192 - 128) / 2 -
        // 32| = 0; one extra column is added, so map columns 2..10 are drawn at x 0..128.
        columns = 8;
        columnStart = (mapWidth - columns) / 2;
        if(columns < mapWidth)
        {
            columnOffset = Math.abs((mapWidth * 16 - columns * 16) / 2 - columnStart * 16);
            columns++;
        }
        columnX = new int[columns];
        for(int l1 = 0; l1 < columnX.length; l1++)
            columnX[l1] = l1 * 16 - columnOffset;

        // Off-screen canvas that receives the rendered tile map: 400 pixels is 25 rows of 16.
        tileImage = Image.createImage(128, 400);
        tileGraphics = tileImage.getGraphics();
        // Only takes effect in state 7, where drawProgressBar uses it as the segment count.
        progressTotal = 33;
        progressTotal += 2;
        loadSettings();
        // The splash screen comes first; updateFrame leaves it after 2 seconds.
        changeState(16);
        needsClear = true;
        texts[76] = new StringBuffer("MORE GAMES");
    }

    /**
     * Runs the entry work for newState and then stores it; cases 10, 14 and a failed splash load
     * rewrite newState, so the stored state can differ from the argument. heldKeys is cleared so a
     * key held across the change does not act on the new screen.
     */
    public static void changeState(int newState)
    {
        switch(newState)
        {
        case 0: // '\0'
            setSubState(0);
            break;

        case 1: // '\001'
            startIntro();
            break;

        case 2: // '\002'
            startPlay();
            break;

        case 3: // '\003'
            showResults();
            break;

        case 4: // '\004'
            startNameEntry();
            break;

        case 5: // '\005'
        case 12: // '\f'
            // state is set before showMenu because showMenu reads it to choose menu 5 or 13.
            if(state != 0)
                currentScene.play(0, -1);
            state = newState;
            showMenu();
            break;

        case 6: // '\006'
            keyCode = 0;
            loadProgress = 0;
            // Loads the world file for a new game one entry per tick; updateLoading moves on to
            // state 1 when it is done.
            currentScene.stop(false);
            needsClear = true;
            loadResource(worldIndex);
            break;

        case 10: // '\n'
            sprites[0] = null;
            // Chooses the level's world file: levels 1-4 use file 2, 5-8 file 3, and so on.
            worldIndex = (level - 1) / 4 + 2;
            newState = 7;
            System.gc();
        // fall through

        case 7: // '\007'
            loadProgress = 0;
            loadResource(worldIndex);
            break;

        case 8: // '\b'
            showLevelClear();
            break;

        case 11: // '\013'
            requestRedraw();
            break;

        case 14: // '\016'
            currentScene.play(1, -1);
            needsRepaint = true;
            newState = 2;
            break;

        case 16: // '\020'
            // If the splash image cannot be created, the splash is skipped and resource loading
            // starts at once.
            try
            {
                logoImages[0] = Image.createImage("/npl.png");
            }
            catch(Exception exception)
            {
                newState = 7;
                loadProgress = 0;
                loadResource(worldIndex);
            }
            splashStartTime = System.currentTimeMillis();
            break;
        }
        state = newState;
        heldKeys = 0;
    }

    /**
     * Sub-state 0 opens the main menu panel; 10 builds the menu's shared assets once after all
     * loading finishes; 1..3 are key-rebinding waits handled in updateMenuInput.
     */
    private static void setSubState(int newSubState)
    {
        subState = newSubState;
        switch(subState)
        {
        case 0: // '\0'
            if(state == 2)
                currentScene.stop(false);
            // Menu 1 adds item 26 to the main menu; inGame is set true by startIntro and
            // cleared by the results and level-clear screens.
            menuId = 0;
            if(inGame)
                menuId = 1;
            startMenuTransition(menuY - 4, menuId, 1, 5);
            menuIndex = 0;
            keyCode = 0;
            borderScroll = 0;
            needsRepaint = true;
            updateSoundText();
            if(state != 2)
                currentScene.play(0, -1);
            break;

        case 10: // '\n'
            // Four border strips, two 4x152 and two 152x4, built from 19 copies of a sprite-18
            // frame 8 pixels apart, so the panel can scroll them by borderScroll.
            logoImages[0] = Image.createImage(4, 152);
            logoImages[1] = Image.createImage(4, 152);
            logoImages[2] = Image.createImage(152, 4);
            logoImages[3] = Image.createImage(152, 4);
            Graphics leftGraphics = logoImages[0].getGraphics();
            Graphics rightGraphics = logoImages[1].getGraphics();
            Graphics bottomGraphics = logoImages[2].getGraphics();
            Graphics topGraphics = logoImages[3].getGraphics();
            for(int i = 0; i < 19; i++)
            {
                sprites[18].drawTo(leftGraphics, -1, i * 8, 4);
                sprites[18].drawTo(rightGraphics, -3, i * 8, 5);
                sprites[18].drawTo(bottomGraphics, i * 8, -3, 6);
                sprites[18].drawTo(topGraphics, i * 8, -1, 7);
            }

            loadScores();
            setupBoard();
            drawBoard();
            updateSoundText();
            updateStartLevelText();
            // Centres a 60-pixel menu area in the space below the logo; for a logo 40 pixels high,
            // menuY is 40 + (160 - 100) / 2 = 70.
            menuY = sprites[0].frameHeight + (160 - (sprites[0].frameHeight + 60)) / 2;
            // The last character of each key-binding line shows the bound key, as given by mapKey.
            texts[9].setCharAt(texts[9].length() - 1, (char)mapKey(keyA));
            texts[10].setCharAt(texts[10].length() - 1, (char)mapKey(keyB));
            texts[11].setCharAt(texts[11].length() - 1, (char)mapKey(keyC));
            Cloud.buildImage();
            System.gc();
            break;
        }
    }

    /**
     * Entry to state 1, the pre-level panel: it resets the per-life flags, refreshes scoreText and
     * builds the level and lives lines the panel shows.
     */
    private static void startIntro()
    {
        inGame = true;
        stateTimer = 2;
        keyCode = 0;
        highScoreReached = false;
        Enemy.freezeTimer = 0;
        writeScore(scoreText, score, 0);
        currentScene.stop(false);
        needsClear = true;
        texts[42] = new StringBuffer();
        texts[42].append((Object)texts[13]).append(level);
        texts[43] = new StringBuffer();
        texts[43].append("   X  ").append(lives);
        // Row 1 of panel 6 shows the title of the current world: level 6 gives text 58 + 1 = 59.
        menuItems[6][1] = 58 + (level - 1) / 4;
        startMenuTransition(47, 6, 2, 5);
        System.gc();
    }

    /**
     * Entry to state 2: it renders the board, places the player, resets the climb and fills
     * enemies and collectibles for the level, or lays out a bonus stage on every fourth level.
     */
    private static void startPlay()
    {
        stateTimer = 0;
        keyCode = 0;
        noPenalty = false;
        bonusStage = false;
        if(level % 4 == 0)
            bonusStage = true;
        setupBoard();
        drawBoard();
        playerX = 64 - sprites[5].frameWidth / 2;
        playerY = 85;
        scrollY = 0;
        platformIndex = 0;
        playerState = 0;
        if(!bonusStage)
        {
            enemyCount = 0;
            Enemy.clearUsedRows();
            // Enemy.clearUsedRows is called before both the enemy and the collectible setup.
            for(int i1 = 0; i1 < levelMonsterData[level - 1].length; i1++)
            {
                for(int l2 = 0; l2 < levelMonsterData[level - 1][i1].length; l2++)
                {
                    enemies[enemyCount].init(i1, levelMonsterData[level - 1][i1][l2]);
                    enemyCount++;
                }

            }

            Enemy.clearUsedRows();
            for(int j2 = 0; j2 < levelCollectibleData[level - 1].length; j2++)
                collectibles[j2].setKind(levelCollectibleData[level - 1][j2]);

            messageText = 54;
            bonusValue = 5000;
        } else
        {
            for(int k2 = 0; k2 < 30; k2++)
            {
                collectibles[k2].kind = 17;
                collectibles[k2].alive = true;
                collectibles[k2].cooldown = 0;
                collectibles[k2].frame = 0;
                // Bonus collectibles sit in pairs on rows 24 pixels apart, the cloud spacing; even
                // indices go at x 14 and odd ones at 114 minus the sprite width, so index 0 has
                // top 77 minus its sprite height.
                collectibles[k2].top = 128 - sprites[17].frameHeight - (k2 / 2 + 2) * 24 - 3;
                collectibles[k2].left = 64 + (k2 % 2 != 0 ? (50 - sprites[17].frameWidth) : -50);
            }

            // 500 ticks, about 27.5 seconds at 55 ms per tick; updatePlay shows a message when 100
            // are left.
            bonusTimer = 500;
            messageText = 28;
        }
        for(int l1 = 0; l1 < 20; l1++)
            clouds[l1].wide = false;

        messageActive = true;
        messageTimer = 50;
        // Level 1, for example, has 6 collectibles; a bonus stage uses all 30.
        collectibleCount = bonusStage ? 30 : levelCollectibleData[level - 1].length;
        currentScene.play(1, -1);
        needsRepaint = true;
        jumpEffect[3] = 0;
        landEffect[3] = 0;
        heldKeys = 0;
        System.gc();
    }

    /**
     * Entry to state 8 after a level ends: it resets the timer and shows panel 7, panel 11 after a
     * bonus stage, or panel 12 once level 20 is done.
     */
    private static void showLevelClear()
    {
        timeLeft = 44;
        inGame = false;
        keyCode = 0;
        needsClear = true;
        currentScene.stop(false);
        if(level + 1 != 21)
            startMenuTransition(57, bonusStage ? 11 : 7, 2, 5);
        else
            startMenuTransition(57, 12, 2, 5);
    }

    /**
     * Entry to state 3: highScoreReached becomes true if the score at least equals any table
     * entry, which later sends the player to name entry.
     */
    private static void showResults()
    {
        inGame = false;
        needsClear = true;
        currentScene.stop(false);
        keyCode = 0;
        for(int i = highScores.length - 1; i >= 0; i--)
        {
            if(score < highScores[i])
                continue;
            highScoreReached = true;
            break;
        }

        startMenuTransition(63, 8, 2, 5);
    }

    /**
     * Centres the panel vertically: with 11 items the height is 11 * 9 + 14 = 113 and the top is
     * (160 - 113 - 2) / 2 = 22.
     */
    private static void showMenu()
    {
        needsRepaint = true;
        startMenuTransition((160 - (menuItems[state != 12 ? 5 : 13].length * 9 + 16 - 2) - 2) / 2, state != 12 ? 5 : 13, 1, 6);
        keyCode = 0;
    }

    /**
     * Entry to state 4: the cursor starts on character 33 + 32, the letter 'A', and the name line
     * is blanked.
     */
    private static void startNameEntry()
    {
        needsClear = true;
        currentScene.play(0, -1);
        nameChar = 33;
        nameIndex = 0;
        stateTimer = 0;
        keyCode = 0;
        for(int i = 0; i < texts[30].length(); i++)
            texts[30].setCharAt(i, ' ');

        startMenuTransition(menuY - 4, 4, 2, 5);
    }

    /**
     * Sets up a diagonal wipe in size bands of size scanlines each; dir 1 starts them before
     * scanline 0 and sweeps forward, any other value starts at 288 and sweeps back.
     */
    private static void startTransition(int dir, int nextState, int size)
    {
        transitionSize = size;
        pendingState = nextState;
        transitionDirY = dir;
        transitionActive = true;
        transitionRows = new int[transitionSize][2];
        // For size 10 and dir 1 the bands start at -100, -90, ... -10, with counters 9 down to 0,
        // so transitionEdge starts at -10.
        int k = transitionDirY >= 0 ? -transitionSize * size : 288;
        for(int i = 0; i < transitionRows.length; i++)
        {
            transitionRows[i][0] = k + transitionSize * i;
            transitionRows[i][1] = transitionSize - i - 1;
        }

        transitionEdge = k + (transitionRows.length - 1) * transitionSize;
    }

    private static void requestRedraw()
    {
        needsClear = true;
    }

    /**
     * Each frame every band draws one more scanline and moves on by size * band count once full,
     * so the wipe advances in a stepped edge; when the edge passes the far end, the wipe ends and
     * changeState(15) hands over to pendingState on the next tick.
     */
    private static void drawTransition()
    {
        graphics.setColor(0);
        // The clip is the square in the lower-left corner whose side is the leading edge plus one
        // band.
        clipRect(0, 160 - (transitionEdge + transitionSize), transitionEdge + transitionSize, transitionEdge + transitionSize);
        if(transitionDirY > 0)
        {
            for(int j = 0; j < transitionRows.length; j++)
            {
                for(int i = transitionRows[j][0] + transitionRows[j][1]; i < transitionRows[j][0] + transitionSize; i++)
                    drawScanline(i);

                if(++transitionRows[j][1] == transitionSize)
                {
                    transitionRows[j][1] = 0;
                    transitionRows[j][0] += transitionSize * transitionRows.length * transitionDirY;
                    transitionEdge += transitionSize * transitionDirY;
                }
            }

        } else
        {
            for(int k = transitionRows.length - 1; k >= 0; k--)
            {
                for(int l = transitionRows[k][0] + transitionSize; l > transitionRows[k][0] + transitionRows[k][1]; l--)
                    drawScanline(l);

                if(--transitionRows[k][1] == -1)
                {
                    transitionRows[k][1] = transitionSize - 1;
                    transitionRows[k][0] += transitionSize * transitionRows.length * transitionDirY;
                    transitionEdge += transitionSize * transitionDirY;
                }
            }

        }
        // For a forward wipe, it also redraws slope-1 lines across the whole triangle behind the
        // leading edge, clamped at the screen top, so the covered area stays solid.
        if(transitionDirY > 0)
        {
            int i1 = 160 - transitionEdge < 0 ? transitionEdge - 160 : 0;
            int l1 = transitionEdge > 128 ? 128 : transitionEdge;
            for(; i1 <= transitionEdge; i1++)
            {
                int i2 = 160 - transitionEdge;
                int k2 = transitionEdge;
                int i3 = 160 - i1;
                if(i2 < 0)
                {
                    i2 = 0;
                    k2 = 128;
                    i3 = 128 - i1;
                }
                graphics.drawLine(i1, i2, k2, i3);
            }

        }
        // A forward wipe finishes at 288 + size * (bands - 1), for example 378 with 10 bands of
        // 10; a backward wipe finishes once the edge is below -size.
        if(transitionEdge >= 288 + transitionSize * (transitionRows.length - 1) && transitionDirY > 0 || transitionEdge <= -transitionSize && transitionDirY < 0)
        {
            transitionActive = false;
            transitionRows = null;
            System.gc();
            keyCode = 0;
            changeState(15);
        }
    }

    /**
     * Draws scanline i of the wipe, a slope-1 line from (0, 160 - i) to (i, 160); i from 0 to 288
     * (128 + 160) sweeps the whole screen.
     */
    private static void drawScanline(int i)
    {
        int j = 0;
        int k = 160 - i;
        int l = i;
        int i1 = 160;
        // Nothing is drawn before the first scanline or past the last.
        if(k > 160 || k < 0 && k < -128)
            return;
        // Past x = 128 the end point is clamped to the right edge: i = 140 draws (0, 20) to (128,
        // 148).
        if(k < 32 && k >= 0)
        {
            l = 128;
            i1 = 160 - (32 - k);
        }
        // Past y = 0 the start point moves along the top edge: i = 200 draws (40, 0) to (128, 88).
        if(k < 0)
        {
            j = k * -1;
            l = 128;
            i1 = 160 - (32 + j);
            k = 0;
        }
        graphics.drawLine(j, k, l, i1);
    }

    /**
     * Called once per tick by run(); states 9 and 13 have no update case, so during a fade-out
     * only paint's panel animation moves things on.
     */
    private void updateFrame()
    {
        // Input is latched once per tick, before any state code reads heldKeys.
        latchInput();
        switch(state)
        {
        case 0: // '\0'
            updateMenuInput();
            break;

        case 1: // '\001'
            updateStart();
            break;

        case 2: // '\002'
            updatePlay();
            break;

        case 3: // '\003'
            updateResults();
            break;

        case 4: // '\004'
            updateNameEntry();
            break;

        case 5: // '\005'
        case 12: // '\f'
            updateInfoScreen();
            break;

        case 6: // '\006'
            updateLoading();
            break;

        case 7: // '\007'
            updateIntro();
            break;

        case 8: // '\b'
            updateLevelClear();
            break;

        case 11: // '\013'
            updateSoundPrompt();
            break;

        case 15: // '\017'
            changeState(pendingState);
            break;

        // Splash: after 2000 ms the splash image is dropped and loading begins.
        case 16: // '\020'
            if(System.currentTimeMillis() - splashStartTime > 2000L)
            {
                changeState(7);
                logoImages[0] = null;
                System.gc();
            }
            break;
        }
    }

    /**
     * Fixed-rate loop: each iteration updates and paints only when frameReady allows, then yields
     * until 55 ms have passed since it began; running = false ends it.
     */
    public void run()
    {
        try
        {
            while(running)
            {
                long t = System.currentTimeMillis();
                if(frameReady)
                {
                    frameReady = false;
                    updateFrame();
                    frameReady = !hidden;
                    repaint();
                    serviceRepaints();
                }
                // Busy-waits with yield rather than sleeping, so the tick length stays near 55 ms
                // even when the frame took almost none of it.
                while(System.currentTimeMillis() - t < 55L)
                    Thread.yield();
            }
        }
        catch(Exception e)
        {
            // Any exception ends the game loop and shows a ResultScreen with code 3 and the
            // exception message.
            new ResultScreen(midlet).show(3, e.getMessage());
            return;
        }
        if(exitCode != 0)
            new ResultScreen(midlet).show(exitCode, "");
        else
            midlet.destroyApp(false);
    }

    /**
     * State 7 drives the loading chain one entry per tick: file 0, then a wipe into state 10,
     * which picks the world file, then file 1, then file 10 with the Scene, then a wait for any
     * key before the menu is set up.
     */
    private void updateIntro()
    {
        resourceLoaded = readResourceChunk();
        // When file 0 reaches its third entry, sprite 0 is shown full screen through slot 29 and
        // held there for 20 ticks.
        if(worldIndex == 0 && loadProgress == 3)
        {
            sprites[29] = sprites[0];
            stateTimer = 20;
        }
        // Nothing moves on while an entry is still loading or a wipe is running.
        if(resourceLoaded && !transitionActive)
            if(worldIndex == 0)
            {
                if(stateTimer-- > 0)
                    return;
                sprites[29] = null;
                needsClear = true;
                startTransition(1, 10, 10);
            } else
            if(worldIndex == (level - 1) / 4 + 2)
            {
                // After the world file comes file 1.
                worldIndex = 1;
                loadResource(worldIndex);
                resourceLoaded = false;
            } else
            if(worldIndex == 1)
            {
                // The Scene must exist before file 10's type-3 entries load, because
                // readResourceChunk hands them to currentScene.loadChunk.
                loadResource(10);
                currentScene = new Scene(resourceCount);
                worldIndex = -1;
                resourceLoaded = false;
            } else
            if(keyCode != 0)
            {
                // All files are in and a key was pressed: the menu assets are built, and a reverse
                // wipe leads to state 0 when settings were saved or to state 11 otherwise.
                worldIndex = (level - 1) / 4 + 2;
                setSubState(10);
                changeState(9);
                if(!hasSave)
                    startTransition(-1, 11, 10);
                else
                    startTransition(-1, 0, 10);
            }
        // The key that started the menu is consumed here so the next screen does not see it.
        keyCode = 0;
    }

    /**
     * State 6 streams the world file for a new game; the Cloud image is rebuilt from it before the
     * pre-level screen.
     */
    private static void updateLoading()
    {
        if(readResourceChunk())
        {
            Cloud.buildImage();
            changeState(1);
        }
    }

    /**
     * Sub-state 0 navigates the main menu and acts on the chosen item id; sub-states 1..3 wait for
     * a key to bind to keyA, keyB or keyC.
     */
    private static void updateMenuInput()
    {
        switch(subState)
        {
        case 0: // '\0'
            if(keyCode != 0 && menuAnim == 0)
            {
                // Up and down wrap: moving up from row 0 selects the last row.
                if((keyCode == KEY_NUM2 || keyCode == keyUp) && --menuIndex == -1)
                    menuIndex = menuItems[menuId].length - 1;
                if((keyCode == KEY_NUM8 || keyCode == keyDown) && ++menuIndex == menuItems[menuId].length)
                    menuIndex = 0;
                // savedMenu and selectedRow are kept so the closing animation can still draw the
                // chosen row and so a change of menu can be detected afterwards.
                if(keyCode == KEY_NUM5 || keyCode == keyFire)
                {
                    savedMenu = menuId;
                    selectedRow = menuIndex;
                    if(menuItems[menuId][menuIndex] == 0)
                    {
                        score = 0;
                        lastScore = 0;
                        lives = 3;
                        level = startLevel;
                        timeLeft = 44;
                        hasSave = false;
                        // A new game reloads through state 6 only when the starting level needs a
                        // different world file than the one loaded.
                        int i = (level - 1) / 4 + 2;
                        if(i != worldIndex)
                        {
                            worldIndex = i;
                            startFadeOut(6);
                        } else
                        {
                            startFadeOut(1);
                        }
                    } else
                    if(menuItems[menuId][menuIndex] == 1)
                    {
                        menuId = 9;
                        menuIndex = 0;
                    } else
                    if(menuItems[menuId][menuIndex] == 48)
                    {
                        // soundMode toggles between 0 and 1; the Scene is started or stopped to
                        // match only when hasSave is set or inGame is clear.
                        if(++soundMode == 2)
                            soundMode = 0;
                        updateSoundText();
                        if(hasSave || !inGame)
                            if(soundMode == 1)
                                currentScene.play(0, -1);
                            else
                            if(soundMode == 0)
                                currentScene.stop(false);
                    } else
                    if(menuItems[menuId][menuIndex] == 52)
                    {
                        // The compare uses the value before the increment: with maxLevel 3,
                        // startLevel 3 becomes 4 and is reset to 1, so it cycles 1, 2, 3.
                        if(startLevel++ == maxLevel)
                            startLevel = 1;
                        updateStartLevelText();
                    } else
                    if(menuItems[menuId][menuIndex] == 8)
                    {
                        if(menuId == 3)
                        {
                            menuId = 9;
                        } else
                        {
                            menuId = 0;
                            if(inGame)
                                menuId = 1;
                        }
                        menuIndex = 0;
                    } else
                    if(menuItems[menuId][menuIndex] == 47)
                    {
                        menuId = 3;
                        menuIndex = 0;
                    } else
                    if(menuItems[menuId][menuIndex] == 2)
                    {
                        startFadeOut(5);
                        menuIndex = 0;
                    } else
                    if(menuItems[menuId][menuIndex] == 68)
                    {
                        startFadeOut(12);
                        menuIndex = 0;
                    } else
                    {
                        // Quitting clears running, so run() leaves its loop after this tick.
                        if(menuItems[menuId][menuIndex] == 3)
                        {
                            exitCode = 0;
                            running = false;
                            state = -1;
                            needsClear = true;
                            return;
                        }
                        // Continue: with saved settings it restarts the saved level through state
                        // 1; otherwise state 14 resumes the play in memory.
                        if(menuItems[menuId][menuIndex] == 26)
                        {
                            if(hasSave)
                            {
                                startFadeOut(1);
                                hasSave = false;
                            } else
                            {
                                startFadeOut(14);
                            }
                        } else
                        if(menuItems[menuId][menuIndex] == 9)
                        {
                            subState = 1;
                            texts[9].setCharAt(texts[9].length() - 1, ' ');
                        } else
                        if(menuItems[menuId][menuIndex] == 10)
                        {
                            subState = 2;
                            texts[10].setCharAt(texts[10].length() - 1, ' ');
                        } else
                        if(menuItems[menuId][menuIndex] == 11)
                        {
                            subState = 3;
                            texts[11].setCharAt(texts[11].length() - 1, ' ');
                        }
                    }
                    // When the item switched to another menu, the current panel closes with
                    // pendingState 0 and drawMenuPanel reopens it with the new menuId.
                    if(savedMenu != menuId)
                        startFadeOut(0);
                }
                keyCode = 0;
            }
            break;

        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
            // Keys that mapKey refuses are ignored, and so is a key already bound to one of the
            // other two actions, so the three bindings stay distinct.
            if(keyCode != 0)
            {
                if(mapKey(keyCode) == 0)
                    break;
                if(subState == 1 && keyCode != keyB && keyCode != keyC)
                    keyA = keyCode;
                else
                if(subState == 2 && keyCode != keyA && keyCode != keyC)
                    keyB = keyCode;
                else
                if(subState == 3 && keyCode != keyB && keyCode != keyA)
                    keyC = keyCode;
                else
                    break;
                texts[9 + subState - 1].setCharAt(texts[9 + subState - 1].length() - 1, (char)mapKey(keyCode));
                subState = 0;
            }
            keyCode = 0;
            break;
        }
    }

    /**
     * Returns the character shown for a key code: digits as themselves, the five direction and
     * fire keys as codes 91..95 from the font sheet, other keys as '?', and 0 for soft keys, '*'
     * and '#', which cannot be bound.
     */
    private static int mapKey(int i)
    {
        if(i == softLeft || i == softRight || i == KEY_POUND || i == KEY_STAR)
            return 0;
        if(i >= KEY_NUM0 && i <= KEY_NUM9)
            return i;
        if(i == keyUp)
            return 93;
        if(i == keyDown)
            return 94;
        if(i == keyLeft)
            return 91;
        if(i == keyRight)
            return 92;
        if(i == keyFire)
            return 95;
        else
            return 63;
    }

    /**
     * State 1: sprite 3 advances every third tick, and once the panel has settled any key fades
     * out into play.
     */
    private void updateStart()
    {
        // The post-increment compare is true on the third tick, when stateTimer was 2.
        if(stateTimer++ == 2)
        {
            sprites[3].advance();
            stateTimer = 0;
        }
        if(keyCode != 0 && menuAnim == 0)
            startFadeOut(2);
    }

    /**
     * One play tick: move or jump the player, resolve landings, run the bonus timer, collectibles
     * and enemies, bob the message, and handle pause and running out of time.
     */
    private void updatePlay()
    {
        // Remembered so paint redraws the score, lives and banner only when they change this tick.
        prevScore = score;
        prevLives = lives;
        prevTime = timeLeft;
        // Action bit 1 starts a jump and takes priority over walking right (8) and left (4); with
        // no key the idle animation runs.
        if(playerState == 0)
        {
            if((heldKeys & 1) == 1)
                startJump();
            else
            if((heldKeys & 8) == 8)
                updatePlayerAnim(1);
            else
            if((heldKeys & 4) == 4)
                updatePlayerAnim(0);
            else
                updatePlayerAnim(2);
        } else
        {
            updateArc();
        }
        // Collisions are checked after the move so a bump or fall found this tick starts at once.
        checkCollisions();
        if(bonusStage && --bonusTimer == 0)
            changeState(8);
        else
        if(bonusStage && bonusTimer == 100)
        {
            messageActive = true;
            messageText = 57;
            messageTimer = 95;
        }
        if(Enemy.freezeTimer != 0)
            Enemy.freezeTimer--;
        // A collectible is active only while its screen y overlaps the 16..128 viewport: for a
        // sprite 20 pixels high that is y from -3 to 127. In a bonus stage, collectibles outside
        // it keep animating.
        for(int i = 0; i < collectibleCount; i++)
        {
            int j = collectibles[i].top - scrollY;
            if(j > -sprites[collectibles[i].kind].frameHeight + 16 && j < 128 && collectibles[i].alive)
                collectibles[i].checkPickup();
            else
            if(bonusStage)
                collectibles[i].frame = sprites[collectibles[i].kind].nextFrame(collectibles[i].frame);
        }

        if(!bonusStage)
        {
            for(int k = 0; k < enemyCount; k++)
                if(enemies[k].alive)
                {
                    enemies[k].update();
                    int l = enemies[k].y - scrollY;
                    if(l > -enemies[k].sprite.frameHeight + 16 && l < 128 && enemies[k].dieTimer == 0)
                        enemies[k].collide();
                }

            // Decrementing past zero is undone, so the bonus stops at 0.
            if(bonusValue-- == 0)
                bonusValue++;
        }
        if(messageActive)
        {
            if(++messageFrame == bobOffsets.length)
                messageFrame = 0;
            if(messageTimer-- == 0)
            {
                messageActive = false;
                messageFrame = 0;
            }
        }
        // The right soft key or '#' leaves play for the main menu; setSubState(0) stops the Scene
        // because state is still 2.
        if((heldKeys & 0x40000) == 0x40000 || (heldKeys & 0x8000) == 0x8000)
            changeState(0);
        // Running out of time costs a life: the last one leads to results, otherwise the timer
        // resets and the level restarts from state 1.
        if(timeLeft <= 0)
        {
            if(--lives == 0)
                changeState(3);
            else
            {
                timeLeft = 44;
                changeState(1);
            }
        }
    }

    /**
     * Name entry: 6 or keyC moves to the next letter, 4 or keyB to the previous one, 5, keyA or
     * fire confirms and moves on, left soft or '*' steps back, right soft or '#' saves at once;
     * input waits until the panel has settled.
     */
    private static void updateNameEntry()
    {
        if(menuAnim == 0)
        {
            // nameChar stays in 0..58, that is characters 32 ' ' through 90 'Z'.
            if(keyCode == KEY_NUM6 || keyCode == keyC)
            {
                if(++nameChar == 59)
                    nameChar--;
            } else
            if(keyCode == KEY_NUM4 || keyCode == keyB)
            {
                if(--nameChar == -1)
                    nameChar++;
            } else
            if(keyCode == KEY_NUM5 || keyCode == keyA || keyCode == keyFire)
            {
                // Filling the last position saves the table and returns to the menu.
                if(++nameIndex == texts[30].length())
                {
                    saveScores();
                    startFadeOut(5);
                }
            } else
            if(keyCode == softLeft || keyCode == KEY_STAR)
            {
                // Stepping back blanks the current position and puts the cursor on the previous
                // letter stored in texts[30].
                if(nameIndex == 0)
                {
                    return;
                } else
                {
                    texts[30].setCharAt(nameIndex--, ' ');
                    nameChar = texts[30].charAt(nameIndex) - 32;
                }
            } else
            if(keyCode == softRight || keyCode == KEY_POUND)
            {
                saveScores();
                startFadeOut(5);
            }
        }
        keyCode = 0;
    }

    /**
     * State 8: each tick moves 100 of the remaining bonus into 2 points and shows both figures; a
     * key pays out the rest and advances to the next level, world or ending.
     */
    private static void updateLevelClear()
    {
        // Bonus counting is skipped after a bonus stage and after the final level.
        if(level + 1 != 21 && !bonusStage)
        {
            writeScore(texts[45], bonusValue, 11);
            writeScore(texts[46], score, 6);
            bonusValue -= 100;
            if(bonusValue < 0)
                bonusValue = 0;
            else
                score += 2;
        }
        if(keyCode != 0 && menuAnim == 0)
        {
            // The remaining bonus pays 2 points per started 100: 250 gives 2 * 2 + 2 = 6.
            if(bonusValue != 0 && !bonusStage)
                score += bonusValue / 100 * 2 + (bonusValue % 100 != 0 ? 2 : 0);
            if(score > 99999)
                score = 99999;
            writeScore(scoreText, score, 0);
            // Passing level 20 resets the level to 1 and goes to results.
            level++;
            if(level > maxLevel && level != 21)
                maxLevel = level;
            if(level == 21)
            {
                level = 1;
                startFadeOut(3);
                return;
            }
            lastScore = score;
            System.gc();
            // Levels 5, 9, 13 and 17 start a new world: sprites 8..12 are released and the next
            // world file is loaded through state 6.
            if((level - 1) % 4 == 0)
            {
                for(int i = 8; i <= 12; i++)
                    sprites[i] = null;

                System.gc();
                worldIndex = (level - 1) / 4 + 2;
                loadResource(worldIndex);
                startFadeOut(6);
            } else
            {
                startFadeOut(1);
            }
        }
        keyCode = 0;
    }

    /**
     * State 3: any key after the panel settles goes to name entry when the score made the table,
     * otherwise to the high-score list.
     */
    private static void updateResults()
    {
        if(keyCode != 0 && menuAnim == 0)
        {
            inGame = false;
            menuId = 0;
            if(highScoreReached)
                startFadeOut(4);
            else
                startFadeOut(5);
        }
        keyCode = 0;
    }

    /**
     * States 5 and 12 show a panel and a label; only the right soft key or '#' closes it back to
     * the main menu.
     */
    private static void updateInfoScreen()
    {
        if((keyCode == softRight || keyCode == KEY_POUND) && menuAnim == 0)
        {
            needsRepaint = true;
            startFadeOut(0);
        }
    }

    /**
     * State 11 asks for a sound choice: the right soft key or '#' sets soundMode 1, the left one
     * or '*' sets 0, and either opens the main menu.
     */
    private static void updateSoundPrompt()
    {
        if(needsRepaint)
        {
            needsRepaint = false;
            needsClear = true;
        }
        if(keyCode == softRight || keyCode == KEY_POUND)
        {
            needsClear = true;
            soundMode = 1;
            changeState(0);
        } else
        if(keyCode == softLeft || keyCode == KEY_STAR)
        {
            needsClear = true;
            soundMode = 0;
            changeState(0);
        }
    }

    /**
     * Draws sprite 7's image in a 29x22 box, then draws it again shifted 29 pixels left, clipped
     * to the top 22 - timeLeft / 2 rows; at 44 nothing of the second copy shows, and at 20 its top
     * 12 rows do.
     */
    public static void drawBanner()
    {
        clipRect(iconX[3], 128, 29, 22);
        graphics.drawImage(sprites[7].image, iconX[3], 128, 20);
        clipRect(iconX[3], 128, 29, 22 - timeLeft / 2);
        graphics.drawImage(sprites[7].image, iconX[3] - 29, 128, 20);
    }

    /**
     * Writes the low five decimal digits of i into positions j..j+4; 123 becomes "00123", and
     * values above 99999 lose their top digits.
     */
    public static void writeScore(StringBuffer stringbuffer, int i, int j)
    {
        stringbuffer.setCharAt(j + 4, (char)(i % 10 + 48));
        stringbuffer.setCharAt(j + 3, (char)(i / 10 % 10 + 48));
        stringbuffer.setCharAt(j + 2, (char)(i / 100 % 10 + 48));
        stringbuffer.setCharAt(j + 1, (char)(i / 1000 % 10 + 48));
        stringbuffer.setCharAt(j, (char)(i / 10000 % 10 + 48));
    }

    /**
     * Reads five digit characters starting at i back into an int, the inverse of writeScore.
     */
    public static int readScore(StringBuffer stringbuffer, int i)
    {
        int j = 0;
        j += (stringbuffer.charAt(i++) - 48) * 10000;
        j += (stringbuffer.charAt(i++) - 48) * 1000;
        j += (stringbuffer.charAt(i++) - 48) * 100;
        j += (stringbuffer.charAt(i++) - 48) * 10;
        j += stringbuffer.charAt(i++) - 48;
        return j;
    }

    public static void drawTextAt(int i, int j, StringBuffer stringbuffer)
    {
        drawStyledText(graphics, i, j, stringbuffer, 0);
    }

    public static void drawTextStyled(int i, int j, StringBuffer stringbuffer, int k)
    {
        drawStyledText(graphics, i, j, stringbuffer, k);
    }

    /**
     * Characters advance 6 pixels, so a 10-character line starts at x (128 - 60) / 2 = 34.
     */
    public static void drawTextCentered(int i, StringBuffer stringbuffer)
    {
        drawStyledText(graphics, (128 - stringbuffer.length() * 6) / 2, i, stringbuffer, 0);
    }

    public static void drawTextCenteredStyled(int i, StringBuffer stringbuffer, int j)
    {
        drawStyledText(graphics, (128 - stringbuffer.length() * 6) / 2, i, stringbuffer, j);
    }

    /**
     * Each character's code minus 32 selects a glyph; spaces (index 0) are skipped, and style k
     * picks the clip: 1 viewport, 2 menu, 3 panel, otherwise the full screen.
     */
    public static void drawStyledText(Graphics g, int i, int j, StringBuffer stringbuffer, int k)
    {
        for(int l = 0; l < stringbuffer.length(); l++)
        {
            int i1 = stringbuffer.charAt(l) - 32;
            // glyphs are 7x7 cells of an 8-column font sheet
            if(i1 != 0)
            {
                // For 'A' (65) the index is 33, giving column 1 and row 4, so the sheet origin is
                // (7, 28).
                int j1 = i1 % 8 * 7;
                int k1 = i1 / 8 * 7;
                if(k == 1)
                    clipViewport(i + l * 6, j, 7, 7);
                else
                if(k == 2)
                    clipMenu(i + l * 6, j, 7, 7);
                else
                if(k == 3)
                    clipPanel(i + l * 6, j, 7, 7);
                else
                    clipRect(i + l * 6, j, 7, 7);
                // The whole sheet is drawn offset so the chosen 7x7 cell lands exactly in the clip
                // at the character's place.
                g.drawImage(sprites[1].image, i + l * 6 - j1, j - k1, 20);
            }
        }

    }

    public static void clearScreen()
    {
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, 160);
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Starts closing the open panel: slideSpeed is negated so the height shrinks, and pendingState
     * is kept for drawMenuPanel to enter when the close finishes.
     */
    private static void startFadeOut(int newState)
    {
        slideSpeed = -slideSpeed;
        menuAnim = 2;
        panelY -= slideSpeed;
        panelClipH += slideSpeed * 2;
        panelClipW -= 10;
        pendingState = newState;
        // Outside the main menu the screen switches to state 13, which only animates the closing
        // panel; in state 0 the menu stays live but ignores keys while menuAnim is nonzero.
        if(state != 0)
            state = 13;
    }

    /**
     * Sizes a panel for menu j from its longest text: width is characters * 6 + 16 and height is
     * items * 9 + 14, so 5 items give 59; the opening starts as a 16x16 box at the panel's centre.
     */
    private static void startMenuTransition(int i, int j, int k, int l)
    {
        panelMenu = j;
        panelSlideY = i;
        panelKind = k;
        slideSpeed = l;
        menuAnim = 1;
        maxTextWidth = 0;
        for(int i1 = 0; i1 < menuItems[j].length; i1++)
        {
            int j1 = texts[menuItems[j][i1]].length();
            if(j1 > maxTextWidth)
                maxTextWidth = j1;
        }

        // panelX is the left edge of the text column, which drawSelector and the panel clips use.
        panelX = (128 - maxTextWidth * 6) / 2;
        panelTextY = i + 8;
        rowHeight = 9;
        panelWidth = (maxTextWidth * 6) + 16;
        panelHeight = (menuItems[j].length * 9 + 16) - 2;
        // For top 50 and height 59, panelY starts at 50 + 29 - 8 = 71, so the panel grows out from
        // its middle.
        panelY = panelSlideY + (panelHeight / 2 - 8);
        panelClipH = 16;
        panelClipW = panelClipH;
    }

    /**
     * Draws the panel and advances its animation; i is the selected row, -1 for none.
     */
    private static void drawMenuPanel(int i)
    {
        if(menuAnim > 0)
        {
            // While closing, the row chosen before the fade-out stays highlighted.
            drawPanel(panelY, menuAnim != 1 ? panelWidth : panelClipW, panelClipH, slideSpeed < 0 && i >= 0 ? selectedRow : i);
            if(menuAnim == 1)
            {
                // Phase 1 changes the width by 10 a frame; opening switches to phase 2 at full
                // width, and closing ends once the width reaches -16.
                panelClipW += slideSpeed <= 0 ? -10 : 10;
                if(panelClipW >= panelWidth && slideSpeed > 0)
                {
                    menuAnim = 2;
                } else
                if(panelClipW <= -16)
                {
                    menuAnim = 0;
                    keyCode = 0;
                    // A finished close with pendingState 0 reopens the menu panel for menuId at
                    // once, which is how the code switches between submenus.
                    if(pendingState == 0)
                    {
                        state = 0;
                        startMenuTransition(menuY - 4, menuId, 1, 5);
                    } else
                    {
                        changeState(15);
                    }
                }
            } else
            {
                // Phase 2 moves the top by slideSpeed and the height by twice that: opening from
                // 71 with speed 5 settles after 5 frames, and closing drops back to phase 1 once
                // the height is 16.
                panelY -= slideSpeed;
                panelClipH += slideSpeed * 2;
                if(slideSpeed > 0 && panelY <= panelSlideY)
                {
                    keyCode = 0;
                    menuAnim = 0;
                } else
                if(slideSpeed < 0 && panelClipH <= 16)
                    menuAnim = 1;
            }
        } else
        {
            drawPanel(panelSlideY, panelWidth, panelHeight, i);
        }
    }

    /**
     * Draws one frame of a panel at top i with width j and height k, centred horizontally, with
     * highlight row l.
     */
    private static void drawPanel(int i, int j, int k, int l)
    {
        int i1 = (128 - j) / 2;
        // The backdrop is redrawn under kind-1 panels; kind 2 instead blacks out the panel plus a
        // slideSpeed margin so a shrinking panel leaves no trail.
        if(panelKind == 1)
            drawBackground(true);
        // Otherwise the inside is tiled with sprite 30 once the panel is over 8 pixels high.
        if(panelKind == 2)
        {
            clipRect(i1 - 10, i - Math.abs(slideSpeed), j + 20, k + 2 * Math.abs(slideSpeed));
            graphics.setColor(0);
            graphics.fillRect(i1 - 10, i - Math.abs(slideSpeed), j + 20, k + 2 * Math.abs(slideSpeed));
        } else
        if(panelClipH > 8)
        {
            clipMenu(i1 + 6, i + 6, j - 12, k - 12);
            for(int j1 = 0; j1 < k / sprites[30].frameHeight + 1; j1++)
            {
                for(int l1 = 0; l1 < j / sprites[30].frameWidth + 1; l1++)
                    graphics.drawImage(sprites[30].image, i1 + sprites[30].frameWidth * l1, i + sprites[30].frameHeight * j1, 20);

            }

        }
        if(menuAnim > 0)
        {
            // While animating, rows are spaced by (height - 14) / items, so the text spreads out
            // as the panel grows.
            int k1 = Math.abs((panelClipH - 14) / menuItems[panelMenu].length);
            if(panelClipH > 16)
            {
                for(int i2 = 0; i2 < menuItems[panelMenu].length; i2++)
                {
                    if(l != -1 && i2 == l)
                        drawSelector(panelY + 8 + k1 * i2 - 1);
                    if(panelMenu == 6 && i2 == 3 && k1 > 2)
                        sprites[3].drawFrame(30, 76, 3);
                    drawTextCenteredStyled(panelY + 8 + k1 * i2, texts[menuItems[panelMenu][i2]], 3);
                }

            }
        } else
        {
            if(l != -1)
                drawSelector(panelTextY + rowHeight * l - 1);
            if(panelMenu == 6)
                sprites[3].drawFrame(30, 76, 0);
            for(int l2 = 0; l2 < menuItems[panelMenu].length; l2++)
                drawTextCentered(panelTextY + rowHeight * l2, texts[menuItems[panelMenu][l2]]);

        }
        // The border strips scroll by borderScroll pixels in opposite directions, which animates the
        // frame.
        if(panelClipW > 16)
        {
            clipMenu(i1 + 8, i + 2, j - 16, 4);
            graphics.drawImage(logoImages[3], i1 + borderScroll, i + 2, 20);
            clipMenu(i1 + 8, (i + k) - 6, j - 16, 4);
            graphics.drawImage(logoImages[2], i1 - borderScroll, (i + k) - 6, 20);
        }
        if(panelClipH > 16)
        {
            clipPanel(i1 + 2, i + 8, 4, k - 16);
            graphics.drawImage(logoImages[0], i1 + 2, i - borderScroll, 20);
            clipPanel((i1 + j) - 6, i + 8, 4, k - 16);
            graphics.drawImage(logoImages[1], (i1 + j) - 6, i + borderScroll - 1, 20);
        }
        if(panelClipH > 8 && panelClipW > 8)
        {
            sprites[18].drawFrame(i1, i, 0, 2);
            sprites[18].drawFrame(i1, i + k - sprites[18].frameHeight, 1, 2);
            sprites[18].drawFrame((i1 + j) - sprites[18].frameWidth, i, 3, 2);
            sprites[18].drawFrame((i1 + j) - sprites[18].frameWidth, i + k - sprites[18].frameHeight, 2, 2);
        }
        // borderScroll wraps at the width of a sprite-18 frame.
        if(++borderScroll == sprites[18].frameWidth)
            borderScroll = 0;
    }

    /**
     * Builds the highlight bar from sprite 4: a left cap, maxTextWidth - 2 middle pieces and a
     * right cap, 6 pixels each, drawn only once the panel is over 16 pixels in both directions.
     */
    private static void drawSelector(int y)
    {
        if(panelClipW > 16 && panelClipH > 16)
        {
            sprites[4].drawFrame(panelX, y, 0, 3);
            for(int i1 = 0; i1 < maxTextWidth - 2; i1++)
                sprites[4].drawFrame(panelX + 6 * (i1 + 1), y, 1, 3);

            sprites[4].drawFrame(panelX + 6 * (maxTextWidth - 1), y, 2, 3);
        }
    }

    /**
     * Loads ten high-score lines from store "CS" into texts[32..41] and parses each score from
     * column 11; any failure leaves the built-in table.
     */
    private static void loadScores()
    {
        try
        {
            recordStore = RecordStore.openRecordStore("CS", true);
            // On first run it creates ten empty records, closes the store and writes the current
            // table through saveScores, which opens and closes it itself, so it is opened again.
            if(recordStore.getNumRecords() == 0)
            {
                byte empty[] = new byte[texts[32].length()];
                for(int i = 1; i <= 10; i++)
                    recordStore.addRecord(empty, 0, 0);

                recordStore.closeRecordStore();
                saveScores();
                recordStore = RecordStore.openRecordStore("CS", true);
            }
            // Records are copied byte by byte into the existing lines, so a record never needs to
            // be longer than its line.
            for(int j = 1; j <= 10; j++)
            {
                byte record[] = recordStore.getRecord(j);
                for(int k = 0; k < record.length; k++)
                    texts[32 + j - 1].setCharAt(k, (char)record[k]);

                highScores[j - 1] = readScore(texts[32 + j - 1], 11);
            }

            recordStore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Inserts score at the first entry it at least equals, shifting lower lines down and dropping
     * the last; with the default table, 650 goes to row 4 and 100 falls off. Then it stores all
     * ten lines.
     */
    public static void saveScores()
    {
        for(int i = 0; i < highScores.length; i++)
        {
            if(score < highScores[i])
                continue;
            // The shift copies whole text lines as well as the numbers, keeping names with their
            // scores.
            if(i != highScores.length - 1)
            {
                for(int j = highScores.length - 2; j >= i; j--)
                {
                    for(int k = 0; k < texts[32].length(); k++)
                        texts[32 + j + 1].setCharAt(k, texts[32 + j].charAt(k));

                    highScores[j + 1] = highScores[j];
                }

            }
            writeScore(texts[32 + i], score, 11);
            highScores[i] = score;
            // The name comes from the first ten characters of texts[30]; the score digits already
            // sit at column 11.
            for(int l = 0; l < 10; l++)
                texts[32 + i].setCharAt(l, texts[30].charAt(l));

            break;
        }

        try
        {
            recordStore = RecordStore.openRecordStore("CS", true);
            for(int i1 = 1; i1 <= 10; i1++)
                recordStore.setRecord(i1, texts[32 + i1 - 1].toString().getBytes(), 0, texts[32 + i1 - 1].length());

            recordStore.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Reads nine 4-byte big-endian records from store "CC": soundMode, level, lives, score, inGame
     * flag, maxLevel and the three action keys.
     */
    private static void loadSettings()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("CC", true);
            // Any record count other than 9 is treated as no save: nine records are created and
            // filled with the current values.
            if(recordstore.getNumRecords() != 9)
            {
                byte empty[] = new byte[4];
                for(int i = 1; i <= 9; i++)
                    recordstore.addRecord(empty, 0, 4);

                recordstore.closeRecordStore();
                saveSettings();
                hasSave = false;
            } else
            {
                // hasSave is set only when all nine records have been read.
                soundMode = readInt(0, recordstore.getRecord(1));
                level = readInt(0, recordstore.getRecord(2));
                lives = readInt(0, recordstore.getRecord(3));
                score = readInt(0, recordstore.getRecord(4));
                inGame = readInt(0, recordstore.getRecord(5)) == 1;
                maxLevel = readInt(0, recordstore.getRecord(6));
                keyA = readInt(0, recordstore.getRecord(7));
                keyB = readInt(0, recordstore.getRecord(8));
                keyC = readInt(0, recordstore.getRecord(9));
                hasSave = true;
                lastScore = score;
                recordstore.closeRecordStore();
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Writes the same nine records; record 4 receives lastScore, the score at the start of the
     * current level, not the live score.
     */
    public static void saveSettings()
    {
        try
        {
            RecordStore rs1 = RecordStore.openRecordStore("CC", true);
            byte buffer[] = new byte[4];
            writeLong(buffer, 0, soundMode, 4);
            rs1.setRecord(1, buffer, 0, 4);
            writeLong(buffer, 0, level, 4);
            rs1.setRecord(2, buffer, 0, 4);
            writeLong(buffer, 0, lives, 4);
            rs1.setRecord(3, buffer, 0, 4);
            writeLong(buffer, 0, lastScore, 4);
            rs1.setRecord(4, buffer, 0, 4);
            writeLong(buffer, 0, inGame ? 1L : 0L, 4);
            rs1.setRecord(5, buffer, 0, 4);
            writeLong(buffer, 0, maxLevel, 4);
            rs1.setRecord(6, buffer, 0, 4);
            writeLong(buffer, 0, keyA, 4);
            rs1.setRecord(7, buffer, 0, 4);
            writeLong(buffer, 0, keyB, 4);
            rs1.setRecord(8, buffer, 0, 4);
            writeLong(buffer, 0, keyC, 4);
            rs1.setRecord(9, buffer, 0, 4);
            rs1.closeRecordStore();
        }
        catch(Exception exception) { }
    }

    /**
     * Draws a bar of i segments with j filled in colour l at y k; with 35 segments each is 112 /
     * 35 = 3 pixels, the bar is 105 wide and starts at x 11.
     */
    public static void drawProgressBar(int i, int j, int k, int l)
    {
        // The fill clip grows with j, while 14 copies of sprite 25 supply the fill pattern.
        int i1 = 112 / i;
        int j1 = (128 - i1 * i) / 2;
        clipRect(0, 0, 128, 160);
        graphics.setColor(l);
        graphics.fillRect(j1, k, i1 * i + 2, 10);
        clipRect(j1 + 1, k + 1, i1 * j, 8);
        for(int k1 = 0; k1 < 14; k1++)
            graphics.drawImage(sprites[25].image, j1 + 1 + sprites[25].frameWidth * k1, k + 1, 20);

    }

    /**
     * Sets the tileset size in 16-pixel tiles and sets boardY to -272, so the viewport's y 16..128
     * shows rows 288..400 of tileImage, its bottom 112 pixels.
     */
    public static void setupBoard()
    {
        boardY = -272;
        tileRows = sprites[6].frameHeight / 16;
        tilesPerRow = sprites[6].frameWidth / 16;
    }

    /**
     * Renders the whole tile map into tileImage, each map row l at y l * 16, by clipping to one
     * 16x16 cell and drawing the tileset offset so the wanted tile falls inside it.
     */
    public static void drawBoard()
    {
        int j = tileMap.length - 1;
        int k = 0;
        for(int l = j; l >= k; l--)
        {
            for(int i = 0; i < columnX.length; i++)
            {
                // Tile t is at column t % tilesPerRow and row t / tilesPerRow: with 8 tiles per
                // row, tile 10 draws the tileset 32 pixels left and 16 up.
                int i1 = (i * 16 - columnOffset) - tileMap[l][i + columnStart] % tilesPerRow * 16;
                int j1 = (l - k) * 16 - tileMap[l][i + columnStart] / tilesPerRow * 16;
                tileGraphics.setClip(i * 16 - columnOffset, (l - k) * 16, 16, 16);
                tileGraphics.drawImage(sprites[6].image, i1, j1, 20);
            }

        }

    }

    /**
     * full draws the whole tileImage centred vertically, 120 pixels up for a 400-pixel image, as a
     * menu backdrop; otherwise only the play viewport is drawn at boardY.
     */
    public static void drawBackground(boolean full)
    {
        if(full)
        {
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(tileImage, 0, -(tileImage.getHeight() - 160) / 2, 20);
        } else
        {
            graphics.setClip(0, 16, 128, 112);
            graphics.drawImage(tileImage, 0, boardY, 20);
        }
    }

    /**
     * Opens /res<index>.dat and reads its table: the first int is the table size in bytes at 5 per
     * entry, a type byte and a length int, so 40 means 8 entries. Errors are ignored.
     */
    public static void loadResource(int index)
    {
        currentResource = index;
        resourceIndex = 0;
        String s = (new StringBuffer()).append("/res").append(currentResource).append(".dat").toString();
        try
        {
            System.gc();
            // The stream comes from class GameCanvas128x160, so the file is looked up from the root
            // of the application's resources.
            InputStream inputstream = GameCanvas128x160.class.getResourceAsStream(s);
            System.gc();
            if(inputstream == null)
                throw new IOException();
            // A file opened before and not read to its end is closed first.
            if(resourceStream != null)
                resourceStream.close();
            resourceStream = new DataInputStream(inputstream);
            resourceCount = resourceStream.readInt() / 5;
            resourceTable = new int[resourceCount][2];
            for(int i = 0; i < resourceCount; i++)
            {
                resourceTable[i][0] = resourceStream.readByte();
                resourceTable[i][1] = resourceStream.readInt();
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Handles one table entry per call and returns true once all are handled; an exception returns
     * false without advancing resourceIndex.
     */
    public static boolean readResourceChunk()
    {
        if(resourceIndex == resourceCount)
            return true;
        try
        {
            switch(resourceTable[resourceIndex][0])
            {
            case 1: // '\001'
                // image entry: a PNG is rebuilt from a compact header and the shared palette chunks
                int header[] = new int[8];
                // Header bytes: 0 width, 1 height, 2 and 3 passed with them to Sprite, 4 flags, 5
                // sprite slot; 6 and 7 are filled in here.
                for(int k = 0; k < 6; k++)
                    header[k] = resourceStream.readUnsignedByte();

                // Flags 0x40 and 0x80 add 256 to width and height, so sizes up to 511 fit in one
                // byte.
                if((header[4] & 0x40) == 64)
                {
                    header[0] += 256;
                    header[4] &= 0xffffffbf;
                }
                if((header[4] & 0x80) == 128)
                {
                    header[1] += 256;
                    header[4] &= 0xffffff7f;
                }
                // A flag byte of exactly 8 counts as no flags, so the entry's bytes are used
                // unchanged.
                if((header[4] & 8) == 8 && (header[4] & 0x77) == 0)
                    header[4] = 0;
                byte data[];
                // With flags set, the image bytes are assembled: signature, a 13-byte header chunk
                // from width, height and pngIhdrBody with its CRC, shared chunk 0, chunk 1 unless
                // flag 8 is set, the entry's data, then pngIend.
                if(header[4] != 0)
                {
                    // Flag 0x20 stores only half the rows: the height is doubled, and header[6]
                    // becomes the whole data chunk size, (width + 1) * height row bytes plus 23
                    // bytes of wrapper, length, tag and CRC.
                    if((header[4] & 0x20) == 32)
                    {
                        header[1] *= 2;
                        header[6] = (header[0] + 1) * header[1] + 11 + 8 + pngIdat.length;
                    }
                    // The array is sized exactly, so each part must be written at the offset the
                    // sum below assumes.
                    data = new byte[pngSignature.length + 4 + pngIhdr.length + 13 + 4 + resourceChunks[0].length + ((header[4] & 8) != 8 ? resourceChunks[1].length : 0) + ((header[4] & 0x20) != 32 ? (resourceTable[resourceIndex][1] - 6) : header[6]) + pngIend.length];
                    int i = 0;
                    int j = 0;
                    j = copyBytes(pngSignature, data, i, j, pngSignature.length);
                    // Chunk lengths and header fields are written big-endian through writeLong.
                    j = writeLong(data, j, 13L, 4);
                    j = copyBytes(pngIhdr, data, i, j, pngIhdr.length);
                    j = writeLong(data, j, header[0], 4);
                    j = writeLong(data, j, header[1], 4);
                    j = copyBytes(pngIhdrBody, data, i, j, pngIhdrBody.length);
                    // The CRC covers the 4-byte tag and 13 body bytes, starting after the
                    // signature and length.
                    j = writeLong(data, j, crc32(data, pngSignature.length + 4, pngIhdr.length + 13), 4);
                    // resourceChunks[0] and [1] must already be filled by earlier type-2 entries
                    // in the same file.
                    j = copyBytes(resourceChunks[0], data, i, j, resourceChunks[0].length);
                    if((header[4] & 8) != 8)
                        j = copyBytes(resourceChunks[1], data, i, j, resourceChunks[1].length);
                    if((header[4] & 0x20) == 32)
                    {
                        j = writeLong(data, j, header[6] - 12, 4);
                        header[7] = j;
                        j = copyBytes(pngIdat, data, i, j, pngIhdr.length);
                    }
                    // The 6 header bytes have already been consumed, so the entry has length - 6
                    // bytes left; j is not advanced, so the 0x20 path below starts from the same
                    // offset.
                    resourceStream.readFully(data, j, resourceTable[resourceIndex][1] - 6);
                    if((header[4] & 0x20) == 32)
                    {
                        // stored (uncompressed) deflate block: mirror each row pair, then append adler32 and crc
                        j += 3;
                        // The first three bytes come from the file; the code then writes the
                        // 16-bit stored length little-endian and its ones' complement, as a stored
                        // deflate block requires.
                        data[j++] = (byte)((header[6] - 23) & 0xff);
                        data[j++] = (byte)((((header[6] - 23) >>> 8) & 0xff));
                        data[j++] = (byte)((((header[6] - 23) ^ 0xffff) & 0xff));
                        data[j++] = (byte)((((header[6] - 23) ^ 0xffff) >>> 8) & 0xff);
                        // Row r of the stored half is copied into row r of the lower half with its
                        // byte order reversed.
                        data[j + (header[0] + 1) * header[1] / 2] = 0;
                        int i2 = j;
                        for(int j2 = 0; j2 < header[1] / 2; j2++)
                        {
                            int k2 = i2 + 1;
                            int l2 = (i2 + (header[0] + 1) * header[1] / 2) + header[0];
                            while(k2 <= i2 + header[0] + 1) 
                            {
                                data[l2] = data[k2];
                                k2++;
                                l2--;
                            }
                            i2 += header[0] + 1;
                        }

                        // The Adler-32 covers only the uncompressed row bytes; the CRC runs from
                        // the data tag saved in header[7] through the checksum.
                        j = writeLong(data, j + header[6] - 23, adler32(data, j, header[6] - 23), 4);
                        j = writeLong(data, j, crc32(data, header[7], header[6] - 8), 4);
                    }
                    // The trailer goes at the very end of the array whatever path filled the
                    // middle.
                    copyBytes(pngIend, data, 0, data.length - pngIend.length, pngIend.length);
                } else
                {
                    // Without flags the entry is already a complete image file.
                    data = new byte[resourceTable[resourceIndex][1] - 6];
                    resourceStream.readFully(data, 0, resourceTable[resourceIndex][1] - 6);
                }
                Image image = Image.createImage(data, 0, data.length);
                // Placing the sprite by header[5] lets a file fill or replace any slot.
                sprites[header[5]] = new Sprite(image, header[0] / header[2], header[1] / header[3], header[2]);
                break;

            case 2: // '\002'
                // Type 2: a flag byte, then the payload; flag 0x10 makes it the tile map, for
                // example 240 bytes become 20 rows of 12.
                int flags = resourceStream.readUnsignedByte();
                byte chunk[] = new byte[resourceTable[resourceIndex][1] - 1];
                resourceStream.readFully(chunk);
                if((flags & 0x10) == 16)
                {
                    tileMap = new byte[chunk.length / mapWidth][mapWidth];
                    for(int i3 = 0; i3 < chunk.length / mapWidth; i3++)
                    {
                        for(int l3 = 0; l3 < mapWidth; l3++)
                            tileMap[i3][l3] = (byte)(chunk[i3 * mapWidth + l3] - 1);

                    }

                } else
                {
                    // Other type-2 payloads are copied into the next resourceChunks slot, in file
                    // order.
                    resourceChunks[chunkCount] = new byte[chunk.length];
                    for(int j3 = 0; j3 < chunk.length; j3++)
                        resourceChunks[chunkCount][j3] = chunk[j3];

                    chunkCount++;
                }
                break;

            case 3: // '\003'
                // Type 3 blocks go to the Scene with their entry index, so currentScene must
                // already exist.
                byte block[] = new byte[resourceTable[resourceIndex][1]];
                resourceStream.readFully(block);
                currentScene.loadChunk(resourceIndex, block);
                break;

            case 4: // '\004'
                // Type 4 is the text table: one byte is skipped, each byte plus 32 is a character,
                // and -1 starts the next string at the next texts slot, from 0.
                byte textData[] = new byte[resourceTable[resourceIndex][1] - 1];
                resourceStream.readUnsignedByte();
                resourceStream.readFully(textData);
                int line = 0;
                texts[line] = new StringBuffer();
                for(int k3 = 0; k3 < textData.length; k3++)
                    if(textData[k3] != -1)
                        texts[line].append((char)(textData[k3] + 32));
                    else
                        texts[++line] = new StringBuffer();

                break;
            }
            // loadProgress counts handled entries for the progress bars, and the stream is closed
            // after the last one.
            loadProgress++;
            System.gc();
            resourceIndex++;
            if(resourceIndex != resourceCount)
                return false;
            resourceStream.close();
            return true;
        }
        catch(Exception exception) { }
        return false;
    }

    /**
     * Copies the three characters of texts[49 + soundMode] over the end of texts[48] and sets
     * Scene.soundOn to soundMode == 1.
     */
    private static void updateSoundText()
    {
        for(int i = 0; i < 3; i++)
            texts[48].setCharAt((texts[48].length() - 3) + i, texts[49 + soundMode].charAt(i));

        Scene scene = currentScene;
        Scene.soundOn = soundMode == 1;
    }

    /**
     * Full redraw of the HUD: bottom and top bars, score, lives capped at 9 and the timer banner;
     * paint calls it when the whole play screen must be repainted.
     */
    private static void drawHud()
    {
        sprites[26].drawFrame(0, 128, 0);
        sprites[28].drawFrame(0, 0, 0);
        drawTextAt(iconX[1], 140, scoreText);
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(lives > 9 ? 9 : lives);
        drawTextAt(iconX[0], 140, stringbuffer);
        drawBanner();
    }

    /**
     * Writes startLevel as two digits over the end of texts[52]: 7 shows as "07".
     */
    private static void updateStartLevelText()
    {
        texts[52].setCharAt(texts[52].length() - 1, (char)(startLevel % 10 + 48));
        texts[52].setCharAt(texts[52].length() - 2, (char)(startLevel / 10 % 10 + 48));
    }

    /**
     * keyCode holds the last press for menu-style handling, and each state clears it once used;
     * the bit goes to pressedKeys for latchInput.
     */
    public synchronized void keyPressed(int i)
    {
        pressedKeys |= keyMask(i);
        keyCode = i;
    }

    public synchronized void keyReleased(int i)
    {
        releasedKeys |= keyMask(i);
    }

    // merges keys pressed and released since the last frame into heldKeys
    private synchronized void latchInput()
    {
        // A key pressed and released within one tick is in both masks: it is held for this tick,
        // and the release carries over so the next latch clears it. For Up alone, heldKeys is 1
        // now and 0 one tick later.
        int mask = pressedKeys & releasedKeys;
        heldKeys |= pressedKeys;
        heldKeys &= ~releasedKeys;
        heldKeys |= mask;
        pressedKeys = 0;
        releasedKeys = mask;
    }

    /**
     * Turns a key code into one heldKeys bit; in play and name entry the remapped action keys come
     * first, so a rebound digit acts as bit 1, 4 or 8.
     */
    private int keyMask(int i)
    {
        if(state == 2 || state == 4)
        {
            if(i == keyA)
                return 1;
            if(i == keyB)
                return 4;
            if(i == keyC)
                return 8;
            if(i == softRight)
                return 0x40000;
        }
        // Elsewhere the bits are fixed: directions 1, 2, 4 and 8, fire 0x10000, soft keys 0x20000
        // and 0x40000, digits 0x10 to 0x2000, '*' 0x4000 and '#' 0x8000.
        if(i == keyUp)
            return 1;
        if(i == keyDown)
            return 2;
        if(i == keyLeft)
            return 4;
        if(i == keyRight)
            return 8;
        if(i == keyFire)
            return 0x10000;
        if(i == softLeft)
            return 0x20000;
        if(i == softRight)
            return 0x40000;
        switch(i)
        {
        case KEY_NUM1: // '1'
            return 0x20;

        case KEY_NUM2: // '2'
            return 0x40;

        case KEY_NUM3: // '3'
            return 0x80;

        case KEY_NUM4: // '4'
            return 0x100;

        case KEY_NUM5: // '5'
            return 0x200;

        case KEY_NUM6: // '6'
            return 0x400;

        case KEY_NUM7: // '7'
            return 0x800;

        case KEY_NUM8: // '8'
            return 0x1000;

        case KEY_NUM9: // '9'
            return 0x2000;

        case KEY_NUM0: // '0'
            return 0x10;

        case KEY_STAR: // '*'
            return 0x4000;

        case KEY_POUND: // '#'
            return 0x8000;
        }
        return 0;
    }

    /**
     * On return to the screen, input is cleared, a full redraw is asked for, and frameReady lets
     * run() resume ticking.
     */
    public void showNotify()
    {
        if(currentScene != null)
        {
        }
        heldKeys = 0;
        keyCode = 0;
        needsRepaint = true;
        hidden = false;
        frameReady = true;
    }

    /**
     * Clearing frameReady stops updates and paints while run() keeps looping, and the Scene is
     * stopped.
     */
    public void hideNotify()
    {
        hidden = true;
        frameReady = false;
        if(currentScene != null)
        {
            currentScene.stop(true);
        }
    }

    /**
     * Draws the current state into g; when run() is mid-update the call returns at once, and
     * frameReady stays false while drawing so no update overlaps it.
     */
    public void paint(Graphics g)
    {
        if(!frameReady)
            return;
        graphics = g;
        frameReady = false;
        if(needsClear)
        {
            clearScreen();
            needsClear = false;
        }
        switch(state)
        {
        case 0: // '\0'
            if(needsRepaint)
            {
                needsRepaint = false;
                drawBackground(true);
            }
            drawMenuPanel(menuIndex);
            sprites[0].drawFrame((128 - sprites[0].frameWidth) / 2, 8, 0);
            drawTextCentered(144, texts[4]);
            drawTextCentered(152, texts[5]);
            break;

        case 1: // '\001'
        case 3: // '\003'
        case 8: // '\b'
            if(needsRepaint)
            {
                needsRepaint = false;
                clearScreen();
            }
            drawMenuPanel(-1);
            break;

        case 2: // '\002'
            {
                drawBackground(false);
                // Only clouds from platformIndex - 1 to platformIndex + visibleCount - 1 are
                // drawn, capped at 20: platformIndex 17 draws clouds 16..19.
                int i = platformIndex != 0 ? platformIndex - 1 : 0;
                int j = platformIndex + visibleCount;
                int l = (j - 1) < 20 ? j : 20;
                for(int i3 = i; i3 < l; i3++)
                    clouds[i3].draw(clouds[i3].depth - scrollY);

                // Collectible update() is called from paint and only for items inside the viewport
                // band.
                for(int k3 = 0; k3 < collectibleCount; k3++)
                {
                    int l3 = collectibles[k3].top - scrollY;
                    if(l3 > -sprites[collectibles[k3].kind].frameHeight + 16 && l3 < 128 && collectibles[k3].alive)
                        collectibles[k3].update();
                }

                if(!bonusStage)
                {
                    for(int i4 = 0; i4 < enemyCount; i4++)
                        if(enemies[i4].alive)
                        {
                            int j4 = enemies[i4].y - scrollY;
                            if(j4 > -enemies[i4].sprite.frameHeight + 16 && j4 < 128)
                                enemies[i4].render();
                        }

                }
                drawPlayer(graphics);
                // HUD parts are repainted only when updatePlay changed them this tick, each over a
                // filled box, to avoid redrawing the whole bar.
                if(prevScore != score)
                {
                    if(score > 99999)
                        score = 99999;
                    writeScore(scoreText, score, 0);
                    graphics.setColor(14479053);
                    clipRect(iconX[1], 140, 31, 7);
                    graphics.fillRect(iconX[1], 140, 31, 7);
                    graphics.setColor(0);
                    drawTextAt(iconX[1], 140, scoreText);
                }
                if(prevLives != lives)
                {
                    StringBuffer stringbuffer = new StringBuffer();
                    stringbuffer.append(lives > 9 ? 9 : lives);
                    graphics.setColor(14479053);
                    clipRect(iconX[0], 140, 7, 7);
                    graphics.fillRect(iconX[0], 140, 7, 7);
                    graphics.setColor(0);
                    drawTextAt(iconX[0], 140, stringbuffer);
                }
                if(prevTime != timeLeft)
                    drawBanner();
                sprites[27].drawFrame(iconX[2], 124, 1);
                // Sprite 29 is drawn into 11-pixel strips at both side edges of the viewport.
                clipViewport(0, 16, 11, 16);
                graphics.drawImage(sprites[29].image, 0, 16, 20);
                clipViewport(117, 16, 11, 16);
                graphics.drawImage(sprites[29].image, 106, 16, 20);
                // The message bobs by the current bobOffsets value around y 80.
                if(messageActive)
                    drawTextCentered(80 - bobOffsets[messageFrame], texts[messageText]);
                if(needsRepaint)
                {
                    drawHud();
                    needsRepaint = false;
                }
                break;
            }

        case 4: // '\004'
            if(needsRepaint)
            {
                needsRepaint = false;
                clearScreen();
            }
            // Every third frame the current letter is blanked before the panel is drawn and
            // restored after it, which makes the cursor blink.
            if(stateTimer++ == 2)
            {
                stateTimer = 0;
                texts[30].setCharAt(nameIndex, ' ');
            }
            drawMenuPanel(-1);
            texts[30].setCharAt(nameIndex, (char)(nameChar + 32));
            sprites[0].drawFrame((128 - sprites[0].frameWidth) / 2, 8, 0);
            drawTextAt((128 - texts[18].length() * 6) - 2, 151, texts[18]);
            drawTextAt(2, 151, texts[19]);
            break;

        case 5: // '\005'
        case 12: // '\f'
            if(needsRepaint)
            {
                needsRepaint = false;
                drawBackground(true);
            }
            drawMenuPanel(-1);
            drawTextAt((128 - texts[17].length() * 6) - 2, 151, texts[17]);
            break;

        case 6: // '\006'
            // The world-loading bar has one segment fewer than the file's entry count.
            drawProgressBar(resourceCount - 1, loadProgress, 80, 6299680);
            drawTextCentered(81, texts[56]);
            break;

        case 7: // '\007'
            // The intro hold draws slot 29 full screen for the 20 ticks set in updateIntro.
            if(resourceLoaded && worldIndex == 0 && stateTimer > 0)
            {
                clearScreen();
                graphics.drawImage(sprites[29].image, -(sprites[29].frameWidth - 128) / 2, -(sprites[29].frameHeight - 160) / 2, 20);
                break;
            }
            // During the wipe into the menu, sprite 0 is revealed inside the growing lower-left
            // square.
            if(transitionActive)
            {
                int i1 = transitionEdge + transitionSize >= 0 ? transitionEdge + transitionSize : 0;
                clipRect(0, 160 - i1, i1, i1);
                graphics.drawImage(sprites[0].image, -(sprites[0].frameWidth - 128) / 2, -(sprites[0].frameHeight - 160) / 2, 20);
                break;
            }
            // The progress bar is drawn for every file except file 0, and the texts[14] prompt
            // appears once all files are in.
            if(worldIndex != 0)
                drawProgressBar(progressTotal, loadProgress, 148, 0);
            if(resourceLoaded && worldIndex == -1)
                drawTextCentered(150, texts[14]);
            break;

        case 11: // '\013'
            drawTextCentered(80, texts[7]);
            drawTextAt(2, 151, texts[27]);
            drawTextAt(105, 151, texts[12]);
            break;

        // A closing panel in any screen but the main menu is drawn here; drawMenuPanel(-2) draws
        // no highlight.
        case 13: // '\r'
            drawMenuPanel(-2);
            break;

        case 16: // '\020'
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(logoImages[0], 0, 0, 20);
            break;
        }
        // The wipe is drawn last so it covers whatever the state drew.
        if(transitionActive)
            drawTransition();
        frameReady = true;
    }

    /**
     * Resets the clip to the full 128x160 screen, then narrows it, so earlier clips never carry
     * over.
     */
    public static void clipRect(int i, int j, int k, int l)
    {
        graphics.setClip(0, 0, 128, 160);
        graphics.clipRect(i, j, k, l);
    }

    /**
     * Limits drawing to the current panel box, using zero size when the panel width or height has
     * gone negative.
     */
    public static void clipMenu(int i, int j, int k, int l)
    {
        graphics.setClip(panelX - 8, panelY, panelClipW >= 0 ? panelWidth : 0, panelClipH >= 0 ? panelClipH : 0);
        graphics.clipRect(i, j, k >= 0 ? k : 0, l >= 0 ? l : 0);
    }

    /**
     * Like clipMenu, except that the box has zero height until the panel is over 16 pixels tall,
     * which hides the side borders early in the animation.
     */
    public static void clipPanel(int i, int j, int k, int l)
    {
        graphics.setClip(panelX - 8, panelY, panelClipW >= 0 ? panelWidth : 0, panelClipH > 16 ? panelClipH : 0);
        graphics.clipRect(i, j, k >= 0 ? k : 0, l >= 0 ? l : 0);
    }

    /**
     * Limits drawing to the 128x112 play viewport below the top bar.
     */
    public static void clipViewport(int i, int j, int k, int l)
    {
        graphics.setClip(0, 16, 128, 112);
        // A rectangle starting beyond x or y 128 gets an empty clip.
        if(i <= 128 && j <= 128)
        {
            graphics.clipRect(i, j, k, l);
            return;
        }
        graphics.setClip(0, 16, 0, 0);
        graphics.clipRect(0, 16, 0, 0);
    }

    /**
     * Reads a big-endian 32-bit int from four bytes at i; the masks undo the sign extension of
     * Java bytes.
     */
    public static int readInt(int i, byte bytes[])
    {
        int j = 0;
        j |= (bytes[i++] << 24) & 0xff000000;
        j |= (bytes[i++] << 16) & 0xff0000;
        j |= (bytes[i++] << 8) & 0xff00;
        j |= bytes[i++] & 0xff;
        return j;
    }

    /**
     * Writes the low j bytes of l big-endian at i and returns the next offset; 13 in 4 bytes
     * becomes 0, 0, 0, 13.
     */
    public static int writeLong(byte bytes[], int i, long l, int j)
    {
        for(int k = j - 1; k >= 0; k--)
            bytes[i++] = (byte)((l >>> k * 8) & 0xffL);

        return i;
    }

    /**
     * Copies k bytes from src[i] to dst[j] and returns the offset after the last one written.
     */
    public static int copyBytes(byte src[], byte dst[], int i, int j, int k)
    {
        for(int l = 0; l < k; l++)
            dst[j++] = src[i + l];

        return j;
    }

    /**
     * Table-driven CRC-32 with start value -1 and final inversion; crcTable is filled in start(),
     * which must run first.
     */
    public static int crc32(byte bytes[], int i, int j)
    {
        int k = -1;
        for(int l = i; l < i + j; l++)
            k = crcTable[(k ^ bytes[l]) & 0xff] ^ k >>> 8;

        return ~k;
    }

    /**
     * Adler-32 over j bytes: both sums are kept modulo 65521, and the second goes in the high 16
     * bits.
     */
    private static int adler32(byte bytes[], int i, int j)
    {
        int k = 1;
        int l = 0;
        for(int i1 = i; i1 < i + j; i1++)
        {
            k = (k + (bytes[i1] & 0xff)) % 65521;
            l = (l + k) % 65521;
        }

        return l << 16 | k;
    }

    /**
     * Returns a value in 0..i-1; i must be positive.
     */
    public static int nextRandom(int i)
    {
        return Math.abs(random.nextInt() % i);
    }

    /**
     * Pose 0 walks left and 1 walks right, 4 pixels a tick with wrap-around at the edges; pose 2
     * runs the idle cycle. The poseTimer values 22 and 52 set the idle phase below or above 40,
     * which drawPlayer uses to pick the facing frame set.
     */
    public static void updatePlayerAnim(int pose)
    {
        switch(pose)
        {
        case 0: // '\0'
            // Walking left counts frames down from 15 and restarts at 15 after the frame equal to
            // sprite 3's frame count; walking right counts up from 0 and wraps at that count.
            if(playerPose != pose)
                playerFrame = 15;
            else
            if(playerFrame-- == sprites[3].frameCount)
                playerFrame = 15;
            playerX -= 4;
            poseTimer = 22;
            if(playerX <= -22)
                playerX = 128;
            break;

        case 1: // '\001'
            if(playerPose != pose)
                playerFrame = 0;
            else
            if(++playerFrame == sprites[3].frameCount)
                playerFrame = 0;
            playerX += 4;
            poseTimer = 52;
            if(playerX >= 128)
                playerX = -22;
            break;

        case 2: // '\002'
            // poseTimer rises by 2 and wraps at 80, so idleFrames is indexed 0..7.
            if((poseTimer += 2) == 80)
                poseTimer = 0;
            playerFrame = idleFrames[poseTimer / 10];
            break;
        }
        playerPose = pose;
    }

    /**
     * Starts a forward jump from the current scroll and board position; updatePlay calls
     * updateArc from the next tick on.
     */
    public static void startJump()
    {
        playerState = 1;
        arcStep = 0;
        arcStartScroll = scrollY;
        arcStartY = boardY;
    }

    /**
     * Moves one arc step each tick: scrollY and boardY are set from the arc origin plus the step's
     * offsets, so after a full forward arc scrollY has moved 24, one cloud spacing.
     */
    public static void updateArc()
    {
        // Forward arcs step up through the tables and backward ones step down.
        int i = playerState != 1 ? -1 : 1;
        scrollY = arcStartScroll - arcOffsetScroll[arcStep];
        boardY = arcStartY + arcOffsetY[arcStep];
        arcStep += i;
        // Past step 5 of a forward jump, the next cloud is marked wide and the current one
        // cleared.
        if(arcStep > 5 && playerState == 1 && platformIndex != clouds.length - 1)
        {
            clouds[platformIndex + 1].wide = true;
            clouds[platformIndex].wide = false;
        }
        // Running off either end of the table finishes the arc and moves platformIndex one cloud
        // in the arc's direction.
        if(arcStep == -1 || arcStep == arcOffsetScroll.length)
        {
            platformIndex += i;
            // Passing the last cloud sends the player back along the arc from step 2, with the
            // origin moved 24 pixels.
            if(platformIndex == clouds.length)
            {
                playerState = 2;
                arcStartScroll = scrollY + 24;
                arcStep = arcOffsetScroll.length - 6;
                return;
            }
            if(playerState == 1)
                score++;
            // A landing starts the 4-frame jump effect under the player, counts one point for
            // forward jumps and returns to standing idle.
            jumpEffect[0] = playerX - 2;
            jumpEffect[1] = playerY + 11;
            jumpEffect[2] = 3;
            jumpEffect[3] = 1;
            playerState = 0;
            arcStartY = boardY - 11;
            updatePlayerAnim(2);
        }
    }

    /**
     * While jumping, it bumps the player back when the next cloud's top meets the player outside
     * its span; while standing on a moving cloud, it starts a fall at one exact alignment.
     */
    public static void checkCollisions()
    {
        if(playerState == 1)
        {
            if(platformIndex == clouds.length - 1)
                return;
            int i = platformIndex + 1;
            // The vertical test is the player's 16-pixel height reaching the cloud top within 3
            // pixels; the horizontal test is the 22-pixel player lying partly outside the cloud's
            // 40-pixel span widened by 4 on each side.
            if(playerY <= (clouds[i].depth - scrollY) + 3 && playerY + 16 >= clouds[i].depth - scrollY && (playerX < clouds[i].offset - 4 || playerX + 22 > clouds[i].offset + 40 + 4))
            {
                playerState = 2;
                platformIndex++;
                arcStep--;
                timeLeft--;
                // A bump before step 2 drops straight back, 6 pixels from the origin, with the
                // land effect; a later one reverses along the arc at once.
                if(arcStep < 2)
                {
                    arcStep--;
                    scrollY = arcStartScroll - 6;
                    landEffect[0] = playerX - 2;
                    landEffect[1] = playerY - 5;
                    landEffect[2] = 4;
                    landEffect[3] = 1;
                } else
                {
                    updateArc();
                }
            }
        } else
        if(playerState != 2)
        {
            // Paused, wide and stopped clouds never throw the player off.
            if(clouds[platformIndex].paused || clouds[platformIndex].wide || clouds[platformIndex].speed == 0)
                return;
            // Triggers only when the feet are exactly level with the cloud top and the player is
            // wholly inside its widened span; the backward arc starts at step 3 and costs a point
            // unless noPenalty is set.
            if(playerY + 16 == clouds[platformIndex].depth - scrollY && playerX > clouds[platformIndex].offset - 4 && playerX + 22 < clouds[platformIndex].offset + 40 + 4)
            {
                playerState = 2;
                arcStep = arcOffsetScroll.length - 5;
                arcStartScroll = scrollY + 24;
                if(!noPenalty)
                    score--;
                updateArc();
            }
        }
    }

    /**
     * Picks the player sprite by playerState: 3 or 5 standing, 22 rising and 21 falling, with the
     * frame from arcStep plus 4 for the other facing set, then overlays the jump and land effects.
     */
    public static void drawPlayer(Graphics graphics)
    {
        if(playerState == 0)
            sprites[playerPose >= 2 ? 5 : 3].drawFrame(playerX, playerY, playerFrame, 1);
        else
        if(playerState == 1)
            sprites[22].drawFrame(playerX, playerY, poseTimer > 40 && playerPose == 2 || playerPose == 1 ? riseFrames[arcStep] : riseFrames[arcStep] + 4, 1);
        else
        if(playerState == 2)
            sprites[21].drawFrame(playerX, playerY, poseTimer > 40 && playerPose == 2 || playerPose == 1 ? fallFrames[arcStep] : fallFrames[arcStep] + 4, 1);
        // Each effect draws until its counter passes zero: the jump effect, starting at 3, shows
        // for 4 frames and the land effect, starting at 4, for 5.
        if(jumpEffect[3] == 1)
        {
            sprites[23].drawFrame(jumpEffect[0], jumpEffect[1], 0);
            sprites[23].advance();
            if(jumpEffect[2]-- == 0)
                jumpEffect[3] = 0;
        }
        if(landEffect[3] == 1)
        {
            sprites[24].drawFrame(landEffect[0], landEffect[1], 0);
            sprites[24].advance();
            if(landEffect[2]-- == 0)
                landEffect[3] = 0;
        }
    }

}
