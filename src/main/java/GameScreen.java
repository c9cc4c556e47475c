/*
 * Runs one play session of a scrolling lane game on the MIDP LCDUI canvas. update(timeInt) and
 * paint(Graphics) switch on the static state, and setState does the entry work for each state; its
 * parameter shadows the field, so it can send the game to a different state. During play,
 * updatePlaying runs in a fixed order: input, sprite animation, grab handling, lane and speed
 * logic (updateGame and updateSpeed), weather, item spawning and collision (updateItems), then the
 * camera with tile-row recycling (updateCamera). Each step reads fields that the step before it
 * wrote. Per-type tables are indexed [variant][type], and sprites are short slot indexes into
 * views owned by the canvas. Resources load step by step through loadResource; after the game
 * ends, a tally screen replays the collected counts and fills a bonus meter.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is held in public or static fields that are changed in place every frame. The
 * statics (state, variant, mode, collectedCounts and the effect timers) belong to the class, so
 * they outlive any single instance.
 */
public class GameScreen
{
    /***
     * Game states; when a state requires separate cycles of update and draw,
     * these are implemented using separate case statements in update() and
     * paint().
     *
     */
    public static final byte STATE_INIT = -1;
    /**
     * The values are not contiguous. STATE_REPLAY has no case in update() or paint(); it only acts
     * inside setState, which redirects it to STATE_BONUS_INTRO.
     */
    public static final byte STATE_TITLE = 2;
    public static final byte STATE_PLAYING = 3;
    public static final byte STATE_GAME_OVER = 4;
    public static final byte STATE_PAUSED = 6;
    public static final byte STATE_START_MESSAGE = 8;
    public static final byte STATE_BONUS_INTRO = 11;
    public static final byte STATE_REPLAY = 5;
    public static final byte STATE_SUBMIT_SCORE = 10;
    public static final byte STATE_BONUS_MENU = 7;
    /***
     * Current game state.
     */
    public static byte state = STATE_INIT;

    /***
     * Resource loading modes used by loadResource().
     */
    private static final int MODE_GAME = 0;
    /**
     * mode starts at -1, and loadResource matches no case for that value, so it returns false for
     * every id. Nothing in this class assigns mode.
     */
    private static final int MODE_TALLY = 1;
    /***
     * Current resource loading mode.
     */
    public static int mode = -1;

    /**
     * This generator drives gameplay and tile generation and is seeded from the clock in the
     * constructor. The star effect draws from starRandom instead, so the gameplay sequence stays
     * separate from it.
     */
    public Random random;

    /***
     * Current screen dimensions.
     */
    public static int screenWidth, screenHeight;

    public GameCanvasScreen canvas;

    /**
     * Interleaved x,y pairs for up to three lanes: [x0, y0, x1, y1, x2, y2]. The x values come
     * from screenWidth as it stands when the instance is built. resetGame later re-centres only
     * lane 0 on the map, and the y values stay at 100.
     */
    public int[] positions        = { screenWidth / 2, 100, screenWidth / 2, 100, screenWidth / 2, 100 };

    /**
     * Holds the positions from the previous frame. updateItems tests the lane box at both the old
     * and the new position, so an item that a lane passes completely within one frame still
     * registers a hit.
     */
    public int[] prevPositions    = new int[6];

    /**
     * Canvas sprite-view slots for each lane's body, acquired in resetGame. The frame shown is
     * pieceLevels[i] * 6 plus an offset from speedLevel and the safe strip.
     */
    public short[] bodySprites    = new short[3];

    /**
     * Per-lane overlay sprites. They are drawn only while speedLevel is above 0, except in bonus
     * mode, where slot 0 is drawn together with frameSprite.
     */
    public short[] effectSprites  = new short[3];

    /**
     * Drawn over lane 0 in place of the normal body while inBonus is true.
     */
    public short frameSprite;

    /**
     * Gap used while lanes split apart. [0] is how far lane 1 sits left of lane 0 during stage 2,
     * and [1] is how far lane 2 sits right of it during stage 3. Each grows by 6 per frame until
     * it passes 32.
     */
    public int[] spreadOffsets    = new int[2];

    /**
     * One collision box per lane, refreshed each frame from the body sprite. Entries 0..3 are used
     * as the x and y offsets and the width and height, relative to the lane position.
     */
    public int[][] hitBoxes       = new int[3][5];

    /**
     * Rises by difficultyStep for every 40 ms step in updateSpeed. It sets the scroll speed
     * (difficulty / 600 pixels per step) and speedLevel (difficulty / 3500, capped at 2).
     */
    public int difficulty         = 3;

    public int difficultyStep     = 4;

    /**
     * Added to friction to give the acceleration while a steering key is held.
     */
    public int gravity            = 3;

    /**
     * Signed horizontal speed of lane 0: negative moves left, positive moves right. Steering keeps
     * it within ±maxVelocity, and friction pulls it back to 0 when no key is held.
     */
    public int velocity           = 0;

    public int maxVelocity        = 40;

    public boolean steerHeld      = false;

    public boolean steerLeft      = false;

    public int idleCounter        = 0;

    /**
     * Recomputed in every unpaused frame as max(1, 10 - ((difficulty / 500) * 2 / 3500)). With
     * integer division it stays at 10 until difficulty reaches 875000; for example, difficulty
     * 7000 gives 14 * 2 / 3500 = 0, so friction is 10.
     */
    public int friction           = 4;

    /**
     * Number of lanes in play, from 1 to 3. It multiplies the stage time limit and the score of
     * collected items, and bounds every per-lane loop.
     */
    public byte activeCount       = 1;

    /**
     * Advances each time timer passes timeLimit * activeCount. The new value picks the transition
     * case in updateGame: 2 splits off lane 1, 3 splits off lane 2, 4 merges into bonus mode.
     * Leaving bonus mode returns it to 1.
     */
    public int stage              = 1;

    /**
     * True once the stage-4 merge has finished. Lane 0 then collects every scoring item that
     * crosses its row, wherever the item is horizontally, and non-scoring items can no longer
     * grab.
     */
    public boolean inBonus        = false;

    /**
     * While true, scroll is held at 0, timer does not advance, and the split or merge animation
     * replaces normal steering.
     */
    public boolean transitioning  = false;

    /**
     * Pixels the world scrolls up this frame. Items, effects and the camera all subtract or add
     * it, and updateSpeed caps it at tileSize - 1 (31).
     */
    public int scroll             = 0;

    /**
     * The scroll value from the previous frame. updateCamera uses it to decide how long a shake
     * lasts.
     */
    public int prevScroll         = 0;

    public int tick               = 0;

    public boolean unusedFlag     = false;

    /**
     * Ranges from 0 to 2. It selects body and overlay frames, and in variant 0 it sets the rain
     * and particle strength.
     */
    public int speedLevel         = 0;

    /**
     * Milliseconds per lane before the stage advances: 12 s with one lane, 24 s with two, 36 s
     * with three.
     */
    private final int timeLimit   = 12000;

    public int timer              = 0;

    /**
     * Milliseconds left over after updateSpeed takes out whole 40 ms steps.
     */
    public int subTimer           = 0;

    public int score              = 0;

    /**
     * Once set, updatePlaying stops calling updateGame, so lanes freeze. Items keep being
     * processed, using whatever scroll was last set.
     */
    public boolean gameOver       = false;

    /**
     * For each lane, the index of the item it overlaps from below this frame, or -1. updateItems
     * clears and refills it, and drawPlayfield then draws that lane after the item so the lane
     * appears on top of it.
     */
    public int landedIndex[]      = { -1, -1, -1 };

    /**
     * Lanes that are drawn. Grabbed lanes are switched off while their hit animation plays.
     */
    public boolean laneActive[]   = { true, false, false };

    /**
     * Selects row 0 or 1 of every per-type table, the tile generator, the weather effect and the
     * tones.
     */
    public static byte variant    = 0;

    /**
     * Horizontal step applied to lane 0 this frame, ((velocity * tileSize) >> 7) * multiplier.
     */
    public int shift              = 0;

    /**
     * Per-lane level from 0 to 2. Each level owns a block of six body frames, and pickFreeLevel
     * gives a new lane a level no other lane uses.
     */
    public byte[] pieceLevels     = new byte[3];

    /**
     * Number of whole 40 ms steps found in the latest updateSpeed call. It scales both scroll and
     * shift. It only changes when at least one step has built up, so a short frame reuses the
     * previous value.
     */
    public int multiplier         = 0;

    /**
     * Collects difficulty % 600 on every call. Each time it reaches 600, one extra pixel of scroll
     * is paid out, which carries the fractional part of the speed forward.
     */
    public int remainder          = 0;

    /**
     * Per-lane slot of the separate hit-effect sprite used by grab style 1, or -1 when there is
     * none.
     */
    public short[] itemSprites    = { -1, -1, -1 };

    /**
     * x,y pairs for those effect sprites. The y value scrolls up with the world and the sprite is
     * cleared once y drops below 0.
     */
    public int[] effectPositions  = new int[6];

    /**
     * Set once the effect sprite for a lane has been created, so updateGrabbed creates it only
     * once per grab.
     */
    public boolean itemActive[]   = new boolean[3];

    /**
     * Sprite ids passed to acquireSlot, with rows by variant and columns by item type. Row lengths
     * 14 and 12 match every other per-type table.
     */
    public static final int[][] SPRITE_IDS =
    {
        {
            0x402, 0x405, 0x404, 0x40C, 0x401, 0x406, 0x403, 0x40A, 0x407,
            0x408, 0x40D, 0x40B, 0x40E, 0x409,
        },
        {
            0x1804, 0x1807, 0x1806, 0x1805, 0x1809, 0x1803, 0x1802, 0x1800,
            0x180A, 0x1801, 0x180B, 0x1808,
        },
    };

    /**
     * Points for each type. A value of -1 marks a non-scoring type that grabs a lane instead of
     * being collected. Each row has exactly five -1 entries, which updateItems relies on when it
     * picks grabbingTypes with randomInt(..., 5).
     */
    public int[][] scoreValues    =
                                  {
        {
            1000, 500, 1000, 1500, 750, 1000, 5000, 10000, 7000, -1, -1, -1,-1,
            -1
        },
        { 750, 1500, 1000, 2000, 5000, 2500, 1750, -1, -1, -1, -1, -1 }
    };

    /**
     * Spawn column rule per type (see updateItems). A value of 0 also makes the bonus menu, intro
     * and tally draw the item against the safe-strip colour or frame.
     */
    public int[][] spawnColumns   =
                                  {
        {
            1, 1, 1, 1, 1, 0, 0, 1, 0, 1, 3, 0, 1, 1
        },
        { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }
    };

    /**
     * How a non-scoring type plays its grab: 0 animates the item's own sprite and 1 creates a
     * separate effect sprite. Scoring types hold -1 and are never grabbed.
     */
    public int[][] grabStyles     =
                                  {
        {
            -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 0, 0, 0
        },
        { -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0 }
    };

    /**
     * Frame count of each type's grab animation; the grab ends at frame grabFrameCounts - 1.
     */
    public int[][] grabFrameCounts =
                                  {
        {
            4, 4, 4, 4, 2, 2, 9, 10, 17, 10, 2, 15, 8, 3
        },
        { 7, 4, 1, 3, 9, 31, 4, 13, 9, 17, 7, 12 }
    };

    /**
     * Three entries per type, starting at type * 3: the animation of an extra sprite shown once
     * the item is collected (or -1 for none), an x offset added to the item x, and a y offset
     * subtracted from the item y.
     */
    public int[][] extras         =
                                  {
        {
            1, 40, 0, 1, 0, 10, 1, -4, 0, 1, 0, -6, 1, 0, -5, 1, 0, 0, 1,
            -2, -3, -1, -1, -1, 1, 44, -12, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, 0, 0, 10,
        },
        {
            1, 1, 14, 1, 0, 24, 1, 0, 22, 1, -5, 18, 1, 10, 22, 1, 0, 13, 0,
            0, 17, 0, 14, 24, -1, -1, -1, -1, -1, -1, 0, 26, 38, -1, -1, -1
        }
    };

    /**
     * Built in resetGame from scoreValues. It lists the types that score, and updateItems spawns
     * one of them on half of all spawns.
     */
    public int[] collectibleTypes;

    public int[] grabbingTypes;

    /**
     * Fixed pool of ten live items. A null slot is refilled in the next updateItems pass, and an
     * item is freed once it rises above y -20.
     */
    public BonusItem[] items      = new BonusItem[10];

    /**
     * Scratch five-int boxes reused by updateItems. Their contents are only valid until the next
     * getCollisionBox or getBoundingBox call that overwrites them.
     */
    public int[] itemBounds       = new int[5];

    public int[] itemBox          = new int[5];

    public int[] otherBox         = new int[5];

    public int[] tmpBox           = new int[5];

    /**
     * For each lane, the items index of the item that grabbed it, or -1. updateGrabbed reads it
     * until the hit animation ends.
     */
    public int[] grabbed          = { -1, -1, -1 };

    /**
     * While true, lanes 1 and 2 stop following lane 0 and no further grabs can start.
     */
    public boolean grabbing       = false;

    /**
     * Base of the sprite cache key per variant. The key for a type is base + type, so variant 1
     * type 3 uses 63.
     */
    public int[] itemBaseIds      = { 40, 60 };

    /**
     * Camera offset. viewX is a map x, while viewY only measures how far into the top tile row the
     * view has scrolled.
     */
    public int viewX              = 0;

    public int viewY              = 0;

    /**
     * updateCamera steers viewX toward positions[0] - halfWidth, which keeps lane 0 centred.
     */
    public int halfWidth          = GameCanvasScreen.screenWidth / 2;

    /**
     * Horizontal camera speed: the size of lane 0's shift, but never less than 6 pixels per frame.
     */
    public int camSpeed           = 0;

    /**
     * When above 0, the camera jitters by up to shakeAmount - 1 pixels and stops following lane 0.
     * A grab sets it to tileSize / 10 = 3.
     */
    public byte shakeAmount       = 0;

    public int shakeTime          = 0;

    /**
     * Tile images indexed by tile value. Values -1 and -2 in tiles are skipped when drawing.
     */
    public Sprite[] frames;

    public int tileSize           = 32;

    /**
     * Map height rounded down to whole tiles with two spare rows. With a screen height of 320:
     * (320 + 64) / 32 * 32 = 384.
     */
    public int mapHeight          = ((GameCanvasScreen.screenHeight + (2 * tileSize))
                                          / tileSize) * tileSize;

    /**
     * Map width is twice the screen width rounded down to tiles: 480 for a 240-pixel screen.
     * resetGame recomputes it, and variant 1 adds two tiles.
     */
    public int mapPixelWidth      = ((GameCanvasScreen.screenWidth * 2) / tileSize)
                                          * tileSize;

    /**
     * Row stride of tiles. With the example sizes, 15 in variant 0 and 17 in variant 1.
     */
    public int tilesPerRow        = mapPixelWidth / tileSize;

    /**
     * Rows kept in tiles. It is computed once here and resetGame does not change it; 384 / 32 + 2
     * = 14 with the example sizes.
     */
    public int rowCount           = (mapHeight / tileSize) + 2;

    /**
     * visibleRows counts rows (320 / 32 + 1 = 11) and visibleCols counts columns (240 / 32 + 1 =
     * 8).
     */
    public final int visibleRows  = (320 / tileSize) + 1;

    public final int visibleCols  = (240 / tileSize) + 1;

    /**
     * Leftmost columns that variant 0 keeps empty (-1). drawBackground paints them as a flat strip
     * instead.
     */
    public int safeTiles          = 3;

    /**
     * Number of two-tile frame pairs cycled through the column just right of the safe strip.
     */
    public int patternCount       = 9;

    /**
     * Pixel width of the safe strip: 96 in variant 0. resetGame sets it to 0 in variant 1.
     */
    public int safeWidth          = safeTiles * tileSize;

    public int limitX             = mapPixelWidth - safeWidth;

    /**
     * Row-major tile grid of rowCount rows by tilesPerRow columns. Values of 0 or more are frame
     * indexes, and -1 and -2 are empty.
     */
    public int tiles[]            = new int[tilesPerRow * rowCount];

    /**
     * Per-variant margin kept between lanes, spawns and the map edges: 20 and 84.
     */
    public int[] minX             = { 20, 20 + (2 * tileSize) };

    public int backgroundColor    = 0;

    /**
     * Runs of consecutive tile frames. Variant 0 places one in about one cell in five to the right
     * of the safe strip.
     */
    public static final int[][] PATTERNS_A =
                                           {
        {
            18, 19
        }, { 20, 21 }, { 22, 23 }, { 24, 25, 26 }
    };

    /**
     * Decoration runs for the middle of variant 1 rows. They are only placed when the whole run
     * fits before the right border pair.
     */
    public static final int[][] PATTERNS_B =
                                           {
        {
            20
        }, { 21 }, { 22, 23 }, { 24, 25 }, { 26 }, { 27 }, { 28 }, { 29 }
    };

    /**
     * In trial mode, setState sends the first request for STATE_PLAYING of each game to
     * STATE_PAUSED instead, and this flag records that it has happened.
     */
    public boolean introDone;

    /**
     * Milliseconds passed to the current update() call. Most timers add it instead of taking a
     * parameter.
     */
    public int frameTime;

    /**
     * Set by updateMessage when a sliding message finishes. resetGame clears it, so each new game
     * shows the start message once.
     */
    public boolean titleDone;

    /**
     * Milliseconds played in trial mode. At 60500 updateBonusTimer ends the game, and drawHud
     * shows the whole seconds left.
     */
    public int bonusElapsed  = 0;

    public boolean bonusOver = false;

    public final short maxHeight = 500;

    /**
     * messageX holds the milliseconds the message has been sliding and messageY its y.
     * messagePhase is 0 while sliding in, 1 while waiting in the middle and 2 while sliding out.
     */
    public short messageX;

    public short messageY;

    public byte messagePhase;

    /**
     * Left edge and width of the timer bar: one tile in from the left, and screenWidth - 64 wide
     * (176 on a 240-pixel screen).
     */
    public short leftBound   = (short) tileSize;

    public short rightBound  = (short) ((GameCanvasScreen.screenWidth - (2 * tileSize)));

    /**
     * drawTitleBackground picks one of these at random every frame, so the fill flickers while the
     * stage-change pause lasts.
     */
    public int[] bgColors    =
                             {
            0, 0x404040, 0x808080, 0xC0C0C0, 0xFFFFFF
                             };

    /**
     * Milliseconds that play stays paused after a stage change before the split animation starts.
     */
    public final int dropDelay = 500;

    public boolean paused    = false;

    public int pauseTime     = 0;

    /**
     * Lets STATE_GAME_OVER open its page in the first frame and move to STATE_SUBMIT_SCORE in the
     * next.
     */
    private boolean endSent;

    /**
     * One BonusItem per type, built in loadResource step 3. prepareBonus moves them into
     * sortedItems and then sets this to null.
     */
    public BonusItem[] bonusItems;

    public byte bonusCount;

    /**
     * The type that must be collected ten times for the bonus. pickBonusType chooses it from the
     * scoring types.
     */
    public byte targetType   = 0;

    /**
     * Counts down from 10 as items of targetType are collected and never goes below 0. Reaching 0
     * awards bonusPoints once, and the tally compares it with 10 to tell whether any target was
     * taken.
     */
    public byte remainingTargets = 0;

    public boolean bonusAwarded;

    /**
     * Marker drawn above uncollected target items, with the remaining count.
     */
    public short chestSprite;

    public byte unusedByte   = 0;

    /**
     * Per-star velocity and position for the variant 1 star burst: 120 of each.
     */
    private short[] starDx, starDy, starX, starY;

    /**
     * A separate generator, so the star effect does not change the sequence of gameplay random
     * numbers.
     */
    private Random starRandom = new Random();

    private int starTimer;

    /**
     * 0 fades in, 1 holds for starPhaseLen ms (10 to 15 s), and 2 fades out by counting starTimer
     * down from 20000.
     */
    private byte starPhase;

    /**
     * starCount is how many stars, from the front of the arrays, are moved and drawn this frame.
     */
    private int starCount, starPhaseLen;

    private boolean starActive;

    /**
     * Static count of bursts this game (at most three) and the static cooldown before the next
     * burst can start.
     */
    private static byte burstCount = 0;

    private static int burstTimer;

    /**
     * Image drawn once for each visible star.
     */
    public Image logoImage;

    private static int rainColor = 0xFF;

    /**
     * Bounds for rain drops. maxX is 1.5 times the map width (720 for a 480 map), and maxY is 320.
     */
    private static short maxX, maxY;

    /**
     * 250 drops. Each one's position is its base plus dropSpeed * wind / 1000, so the whole path
     * is set by the base and a growing speed.
     */
    private short[] dropX = new short[250], dropY =
        new short[250], dropSpeed = new short[250],
            dropBaseX =
                new short[250], dropBaseY =
                    new short[250];

    private byte[] dropLen = new byte[250];

    /**
     * Added to every drop's speed each frame, so drops move faster the longer they fall.
     */
    private short fallSpeed = 10;

    /**
     * Number of drops moved and drawn. updateRain ramps it up with rainTimer.
     */
    private int dropCount;

    private boolean rainOn;

    private static int rainTimer;

    /**
     * 30 particles of four shorts each (x, y, age, lifetime). An x of -999 marks a free slot.
     */
    private short[] particles = new short[120];

    /**
     * Divides a particle's age when picking a PALETTE entry. For age 12: (12 % 11) / 3 + (11 / 3)
     * * (12 / 11) = 0 + 3 = 3. The largest possible age, 29, gives 2 + 6 = 8, which is inside the
     * 11 entries.
     */
    private int colorStep = 3;

    private static int[] PALETTE =
    {
        0xFFFFFF, 0xF4FAFA, 0xE9F5F5, 0xDFF0F0, 0xD4EBEB, 0xC9E6E6,
        0xBEE1E1, 0xB3DCDC, 0xA9D7D7, 0x9ED2D2, 0x94CECE,
    };

    /**
     * Drift of a drop per 1000 units of dropSpeed. At speed 1000 a drop has moved 279 pixels left
     * and 960 down from its base.
     */
    public int windX  = -279, windY = 960;

    /**
     * Timers for the variant 0 overlay. flashIndex indexes FLASH_PATTERN (0 to 4 and back) and
     * flashOffsets holds the y offsets of the two overlay frames.
     */
    private static int flashTime, flashIndex;

    private static short[] flashOffsets = new short[2];

    private static byte flashPhase;

    private final static byte[] FLASH_PATTERN =
    {
        0, 1, 2, 3, 4, 3, 2, 1, 0,
    };

    /**
     * False while the overlay slides in over 3 s. Once true, the two frames take turns bobbing
     * every 500 ms.
     */
    private boolean flashing;

    private short flashLength;

    /**
     * Every BonusItem: scoring types first, in ascending score order, then non-scoring types in
     * type order. unlockedCount and lockedCount count the two groups.
     */
    private BonusItem[] sortedItems;

    private byte unlockedCount;

    private byte lockedCount;

    /**
     * maxTimer is the blink cycle of the menu arrows in ms, and cycleLength copies it.
     */
    private final int maxTimer = 1000,
            cursorStep = 2;

    /**
     * Index into sortedItems shown in the bonus menu. It wraps at both ends.
     */
    private byte cursor;

    private int panelColor, panelAccent;

    private String descriptionText, hintText;

    private boolean cursorMoved;

    /**
     * Background colours, indexed by variant in drawBonusIntro. The menu uses entry 0.
     */
    private static final int[] PANEL_COLORS =
    {
        0xFFFFBD, 0xFFFFFF,
    };

    private int panelPhase = 2;

    private short cycleLength = maxTimer, cycleTime;

    private int[] boxBuf = new int[5];

    /**
     * Text ids indexed by variant and type. The menu reads them only for non-scoring types;
     * scoring types show their points instead.
     */
    private static short[][] NAME_IDS =
                                      {
        {
            1, -1, -1, -1, -1, -1, -1, -1, -1, 77, 78, 79, 80, 81
        },
        {
            1, -1, -1, -1, -1, -1, -1, 82, 83, 84, 85, 86
        },
    };

    /**
     * How many of each type were collected this game. It is static and replaced in resetGame with
     * an array sized to the variant's type count.
     */
    public static short[] collectedCounts = new short[NAME_IDS[0].length];

    /**
     * Tally-screen sprites acquired in MODE_TALLY steps 0, 1 and 3.
     */
    private short sideSprite, meterSprite, topSprite;

    /**
     * Index into sortedItems of the row sliding across the tally screen.
     */
    private short currentIndex;

    /**
     * Bonus meter fill and its full value. fillMax is bonusPoints, and the target fill is a tenth
     * of it for each target collected.
     */
    private int fillAmount, fillMax;

    /**
     * Frame counts of the meter's two animations. When the meter shows the last frame (threshold -
     * 1), it may switch animation.
     */
    private short[] fillThresholds = { 10, 12 };

    private byte thresholdIndex;

    /**
     * Tally step: -1 set-up, 0 a 2 s wait, 1 rows sliding.
     */
    private byte phaseState;

    private int phaseTimer;

    private int slideX, slideY;

    private String rowText, hintMessage;

    private boolean slideStart, halfReached, fullReached, shaking;

    private int fillTime, fillWidth, shakeOffset, shakeTimer;

    private boolean bonusPhase, bonusDone, allSlid;

    private byte bonusStep;

    private short bonusTime;

    private boolean hintShown, hintArmed;

    /**
     * Per-row start x, target y, current position and visibility for the five rows of the bonus
     * intro.
     */
    private int[] slideStartX, slideTargetY, slideCurX, slideCurY;

    private boolean[] slideVisible;

    /**
     * Points for collecting ten targets, and the count shown as "10 x" on the intro screen.
     */
    private static int bonusPoints = 500000, bonusDisplayCount = 10;

    private byte pickIndex, introStep;

    /**
     * Random vertical jitter of 0 to 3 pixels added to every intro row while the title flickers.
     * It keeps its last value afterwards.
     */
    private short scrollOffset;

    private short introTimer;

    private String introTitle = "";

    private String message;

    private boolean messageActive;

    private short messageTimer;

    /**
     * Half-period of the alternating message text: messageTimer flips to negative after this many
     * ms.
     */
    private final short messageDuration = 1500;

    public GameScreen(GameCanvasScreen canvas)
    {
        // The instance keeps the canvas for every sprite, text, input and sound call.
        this.canvas = canvas;
        this.random = new Random(System.currentTimeMillis());
    }

    /**
     * Only width and height are used, and they are stored in static fields. Field initializers
     * that read screenWidth see the value set before the instance was built.
     */
    public void setScreenSize(int ox, int oy, int width, int height)
    {
        GameScreen.screenWidth = width;
        GameScreen.screenHeight = height;
    }

    /**
     * Static, so it applies to whatever instance next reads variant. It is read by resetGame,
     * loadResource and every per-type table lookup.
     */
    public static void setVariant(byte variant)
    {
        GameScreen.variant = variant;
    }

    /**
     * Moves lanes and the world for one frame. In order it runs speed and scroll, score, the stage
     * transition or the stage timer, steering physics, the lane 0 clamp and the other lanes
     * following it, scrolling of effect sprites, and body frame selection.
     */
    private void updateGame(int delta)
    {
        // Saved before updateSpeed changes scroll, so the camera shake can be timed by the
        // previous frame's scroll.
        prevScroll = scroll;
        if (!paused) {
            // Copied before anything moves, so updateItems can test the lane box at last frame's
            // position as well as the new one.
            System.arraycopy(positions, 0, prevPositions, 0, positions.length);
            if (!transitioning) {

                // For example, difficulty 3499 gives level 0, 4000 gives 1, and anything from 7000
                // up gives 2.
                speedLevel = Math.min(2, difficulty / 3500);
                updateSpeed(delta);

            } else {
                // Holding scroll at 0 also stops items, particles and the tile rows for as long as
                // the animation lasts.
                scroll = 0;
            }

            // For example, scroll 5 in stage 2 adds 5 * 33 * 2 = 330.
            score += scroll * 33 * stage;

            // stage has already been advanced when transitioning was set, so each case animates
            // the lane set the new stage needs.
            if (transitioning)
                switch (stage) {
                case 1:

                    // Reached after bonus mode ends and sets stage back to 1. It clears the
                    // transition and resets every lane's level to 0.
                    transitioning = false;

                    pieceLevels[0] = pieceLevels[1] = pieceLevels[2] = 0;

                    break;
                case 2:

                    // Offsets 6, 12, 18, 24 and 30 are applied. At 36 the check below ends the
                    // split before applying it, leaving lane 1 at the gap the following code
                    // keeps.
                    spreadOffsets[0] += 6;

                    if (spreadOffsets[0] > 32) {
                        transitioning = false;
                        break;
                    }

                    // If lane 1 still has room above the left margin it moves away; otherwise lane
                    // 0 is pushed right instead.
                    if (positions[2] > minX[GameScreen.variant])
                        positions[2] = positions[0] - spreadOffsets[0];
                    else
                        positions[0] = positions[2] + spreadOffsets[0];
                    break;
                case 3:

                    spreadOffsets[1] += 6;

                    if (spreadOffsets[1] > 32) {
                        transitioning = false;
                        break;
                    }

                    // Mirror of stage 2 for lane 2 on the right. When lane 0 has to be pushed
                    // left, lane 1 is dragged 32 pixels to its left.
                    if (positions[4] < mapPixelWidth - minX[GameScreen.variant])
                        positions[4] = positions[0] + spreadOffsets[1];
                    else {
                        positions[0] = positions[4] - spreadOffsets[1];
                        positions[2] = positions[0] - (2 * 16);
                    }
                    break;

                case 4:

                    // Lanes 1 and 2 close in on lane 0 by 6 pixels per frame and stop at it. Once
                    // both sit on lane 0, bonus mode starts with one lane.
                    if (!inBonus) {
                        positions[4] -= 6;
                        positions[2] += 6;

                        if (positions[4] < positions[0])
                            positions[4] = positions[0];

                        if (positions[2] > positions[0])
                            positions[2] = positions[0];

                        if (positions[2] == positions[4]) {
                            inBonus = true;
                            transitioning = false;
                            activeCount = 1;
                        }
                    }

                    break;
                }
            else {

                // timer only counts while no transition is running, so the split and merge time is
                // not charged to the next stage.
                timer += delta;

                // For example, with two lanes the stage advances once timer passes 24000 ms.
                if (timer > (timeLimit * activeCount)) {

                    stage++;

                    transitioning = true;
                    // paused holds everything for dropDelay ms before the transition animation
                    // starts to run.
                    paused = true;

                    if (stage == 2) {
                        // two lanes

                        pieceLevels[1] = (byte) pickFreeLevel();

                        // The new lane starts on top of lane 0 and the stage 2 case then spreads
                        // it left.
                        activeCount = 2;

                        laneActive[1] = true;

                        // Copying x and y puts the new lane exactly on lane 0. spreadOffsets[0]
                        // restarts from 0 so the gap grows from nothing.
                        positions[2] = positions[0];
                        positions[3] = positions[1];

                        spreadOffsets[0] = 0;

                    } else if (stage == 3) {
                        // three lanes

                        pieceLevels[2] = (byte) pickFreeLevel();

                        activeCount = 3;

                        laneActive[2] = true;

                        // Same as stage 2, for lane 2 spreading to the right.
                        positions[4] = positions[0];
                        positions[5] = positions[1];

                        spreadOffsets[1] = 0;

                    }

                    // Leaving bonus mode: difficulty drops by a quarter (8000 becomes 6000), and
                    // play returns to a single lane at stage 1, with the stage 1 case clearing the
                    // transition.
                    if (inBonus) {
                        difficulty = difficulty * 3 / 4;
                        inBonus = false;
                        activeCount = 1;
                        stage = 1;
                    }

                    timer = 0;
                }
            }

            // Recomputed each frame from difficulty; see the example at the field.
            friction = Math.max(1, 10 - ((difficulty / 500) * 2 / 3500));

            if (steerHeld && !transitioning) {
                // pressing up or down
                if (steerLeft) {
                    // Change per frame is (gravity + friction) * delta² / 2 / 1000. With delta 40,
                    // gravity 3 and friction 10 that is 13 * 1600 / 2 / 1000 = 10, so velocity
                    // reaches maxVelocity (40) in four frames.
                    velocity -= ((gravity + friction) * delta * delta / 2)
                            / 1000;
                    velocity = Math.max(-maxVelocity, velocity);
                } else {
                    velocity += ((gravity + friction) * delta * delta / 2)
                            / 1000;
                    velocity = Math.min(maxVelocity, velocity);
                }
            } else if (!transitioning) {
                // between boosts
                if (velocity > 0) {
                    // With no key held, friction alone brings velocity back toward 0 by 10 * 1600
                    // / 2 / 1000 = 8 per 40 ms frame. The clamp stops it from crossing 0.
                    velocity -= (friction * delta * delta / 2) / 1000;
                    velocity = Math.max(0, velocity);
                } else if (velocity < 0) {
                    velocity += (friction * delta * delta / 2) / 1000;
                    velocity = Math.min(0, velocity);
                }
            }

            if (!transitioning) {

                // For example, velocity 40 gives (40 * 32) >> 7 = 10 pixels, times multiplier.
                shift = ((velocity * tileSize) >> 7) * multiplier;

                if (Math.abs(velocity) > 0 && !transitioning)
                    positions[0] += shift;

                // Lane 0 is clamped so every active lane stays minX inside each map edge. The left
                // limit grows by spreadOffsets[0] with two or more lanes, and the right limit
                // shrinks by spreadOffsets[1] with three.
                switch (activeCount) {
                case 1:
                    positions[0] = Math
                            .max(minX[GameScreen.variant], positions[0]);
                    positions[0] = Math.min(mapPixelWidth
                            - minX[GameScreen.variant], positions[0]);
                    break;
                case 2:
                    positions[0] = Math.max(minX[GameScreen.variant]
                            + spreadOffsets[0], positions[0]);
                    positions[0] = Math.min(mapPixelWidth
                            - minX[GameScreen.variant], positions[0]);
                    break;
                case 3:
                    positions[0] = Math.max(minX[GameScreen.variant]
                            + spreadOffsets[0], positions[0]);
                    positions[0] = Math.min(mapPixelWidth
                            - minX[GameScreen.variant] - spreadOffsets[1],
                        positions[0]);
                    break;
                }

                // Lane 1 eases back to 32 pixels left of lane 0, at least 6 pixels per frame,
                // while lane 2 snaps to 32 pixels right. Both are skipped while a grab runs, so
                // lanes hold still while a lane is removed.
                if (!transitioning && !grabbing) {
                    if (positions[2] < positions[0] - (2 * 16)) {
                        positions[2] += Math.max(shift, 6);
                        if (positions[2] > positions[0] - (2 * 16))
                            positions[2] = positions[0] - (2 * 16);
                    } else if (positions[2] > positions[0] - (2 * 16)) {
                        positions[2] += Math.min(shift, -6);
                        if (positions[2] < positions[0] - (2 * 16))
                            positions[2] = positions[0] - (2 * 16);
                    }

                    positions[4] = positions[0] + (2 * 16);

                }

            }

            // Effect sprites live in screen y and scroll up with the world. One is cleared when it
            // passes the top, which also lets updateGrabbed create a new one.
            for (int i = 0; i < itemSprites.length; i++) {
                if (effectPositions[(i * 2) + 1] < 0 && itemSprites[i] > -1) {
                    canvas.clearSpriteView(itemSprites[i]);
                    itemActive[i] = false;
                    itemSprites[i] = -1;
                } else
                    effectPositions[(i * 2) + 1] -= scroll;
            }

            // Body frames come in six per level: 0 to 2 by speedLevel when x is at or past
            // safeWidth in variant 0, and 3 to 5 in the safe strip or in variant 1. For example,
            // level 1 at speedLevel 2 outside the strip shows frame 8.
            for (int i = 0; i < activeCount; i++) {
                if (inBonus) {
                    if (positions[i * 2] >= safeWidth
                            && GameScreen.variant != 1) {
                        canvas
                               .setFrameIfChanged(canvas
                                       .getSpriteView(effectSprites[0]), 3);
                    } else {
                        canvas
                               .setFrameIfChanged(canvas
                                       .getSpriteView(effectSprites[0]), 1);

                    }
                } else if (positions[i * 2] >= safeWidth
                        && GameScreen.variant != 1) {

                    canvas.setFrameIfChanged(canvas.getSpriteView(bodySprites
                            [i]), (pieceLevels[i] * 6) + speedLevel);

                    if (speedLevel > 0)
                        canvas.setFrameIfChanged(canvas
                                .getSpriteView(effectSprites[i]), speedLevel
                                + 1);
                } else {
                    canvas.setFrameIfChanged(canvas.getSpriteView(bodySprites
                            [i]), (pieceLevels[i] * 6) + 3 + speedLevel);

                    if (speedLevel > 0)
                        canvas.setFrameIfChanged(canvas
                                .getSpriteView(effectSprites[i]), speedLevel
                                - 1);
                }

                // Refreshed here because updateItems, which runs after this, tests these boxes.
                canvas.getSpriteView(bodySprites[i]).getCollisionBox(hitBoxes[i], 0);
            }
        } else {

            canvas.playSound((short) 100);

            // For example, with 40 ms frames the pause ends on the 13th frame (520 > 500).
            pauseTime += delta;
            if (pauseTime > this.dropDelay) {
                paused = false;
                pauseTime = 0;
            }
        }
    }

    /**
     * Returns the lowest level from 0 to 2 that no entry of pieceLevels holds, or 0 if all are
     * taken. Unused lanes keep level 0, so with pieceLevels {0, 0, 0} the result is 1.
     */
    private int pickFreeLevel()
    {
        byte[] free = { 0, 1, 2 };

        for (int i = 0; i < pieceLevels.length; i++) {
            for (int j = 0; j < free.length; j++) {
                if (free[j] == pieceLevels[i]) {

                    free[j] = -1;
                    break;
                }
            }
        }

        for (int i = 0; i < free.length; i++) {
            if (free[i] > -1)
                return free[i];
        }
        return 0;
    }

    /**
     * Advances every item sprite on the menu, intro and tally screens. An item's extra sprite is
     * advanced only once that item is marked collected. Slots set to -1 by setState are skipped.
     */
    private void animateItems(int frameTime)
    {
        for (int i = 0; i < sortedItems.length; i++) {
            if (sortedItems[i].spriteIndex != -1) {
                canvas.getSpriteView(sortedItems[i].spriteIndex).animate(frameTime);

                if (sortedItems[i].collected
                        && extras[variant][(sortedItems[i].type * 3)] > -1)
                    canvas.getSpriteView(sortedItems[i].extraSprite)
                            .animate(frameTime);
            }
        }
    }

    /**
     * Variant 0 gets rain, flashes and particles, and variant 1 gets star bursts. Other variants
     * have no weather.
     */
    private void updateEffects()
    {
        switch (variant) {
        case 0:
            updateRain();
            break;
        case 1:
            updateStars();
            break;
        default:
            break;
        }
    }

    /**
     * Turns elapsed ms into 40 ms steps. For example, subTimer 30 plus 55 gives 85: multiplier
     * becomes 2, subTimer becomes 5 and difficulty rises by 8. Then difficulty 1300 gives scroll
     * (1300 / 600) * 2 = 4, adds 100 to remainder, and the result is capped at 31.
     */
    public void updateSpeed(int time)
    {

        subTimer += time;

        if (subTimer >= 40) {
            multiplier = subTimer / 40;

            subTimer %= 40;
            difficulty += difficultyStep * multiplier;
        }

        scroll = (difficulty / 600) * multiplier;
        remainder += (difficulty % 600);

        if (remainder >= 600) {
            scroll += remainder / 600;
            remainder %= 600;
        }

        scroll = Math.min(tileSize - 1, scroll);

    }

    /**
     * Runs the hit animation of each lane caught by a non-scoring item. Kind 0 plays the item's
     * own sprite; kind 1 plays a separate effect sprite at the lane. When the animation reaches
     * frame grabFrameCounts - 1, the lane is removed through shiftLanes. With a single lane, the game is
     * over and scrolling stops at once.
     */
    public void updateGrabbed(int time)
        {
        // Each grabbed lane stops steering and stays in place until its hit animation reaches its
        // last frame, after which shiftLanes removes it.
        for (int i = 0; i < activeCount; i++) {

            if (grabbed[i] > -1) {

                steerHeld = false;

                // The item slot was freed before the animation ended (it scrolled off), so the
                // lane is removed at once.
                if (items[grabbed[i]] == null) {
                    grabbed[i] = -1;
                    shiftLanes(i);
                } else
                    switch (grabStyles[variant][items[grabbed[i]].type]) {
                    case 0:

                        laneActive[i] = false;

                        // The item's own sprite plays the hit, and completion is read from that
                        // sprite's frame index.
                        canvas.setFrameIfChanged(canvas.getSpriteView
                                (items[grabbed[i]].spriteIndex), 1);

                        // gameOver stops updateGame and scroll freezes at 0. Once the animation
                        // ends, shiftLanes sees a single lane and switches to STATE_GAME_OVER.
                        if (activeCount == 1) {
                            gameOver = true;
                            scroll = 0;
                        }

                        if ((canvas.getSpriteView
                                (items[grabbed[i]].spriteIndex).getFrameIndex()) >= ((grabFrameCounts
                                        [variant][items[grabbed[i]].type]) - 1)) {
                            grabbed[i] = -1;
                            shiftLanes(i);
                        }

                        break;

                    case 1:

                        laneActive[i] = false;

                        if (!itemActive[i]) {
                            // The effect sprite uses animation 7 near the safe strip (x below
                            // safeWidth + tileSize) and animation 6 elsewhere. Its position is
                            // stored in effectPositions and scrolls with the items.
                            itemSprites[i] = canvas.acquireSlot
                                    ((short) 0x32, 0x40D, false);

                            canvas.getSpriteView(itemSprites[i]).setAnimation(positions
                                    [(i * 2)] < (safeWidth + tileSize) ? 7 : 6);
                            itemActive[i] = true;

                            // The effect appears one tile below the lane, then scrolls with the
                            // world in updateGame.
                            effectPositions[(i * 2)] = positions[i * 2];
                            effectPositions[(i * 2) + 1] = positions[(i * 2) + 1]
                                    + tileSize;
                        }

                        if (activeCount == 1) {
                            gameOver = true;
                            scroll = 0;
                        }

                        // For this style, completion is read from the separate effect sprite
                        // instead of the item.
                        if ((canvas.getSpriteView(itemSprites[i]).getFrameIndex()) >= (
                                (grabFrameCounts[variant][items[grabbed[i]].type]) - 1)) {
                            grabbed[i] = -1;
                            shiftLanes(i);
                        }

                        break;

                    }
            }
        }
    }

    /**
     * Removes lane position and closes the gap. With one lane outside bonus mode the game ends.
     * Otherwise the lane count and stage each drop by one and the stage timer restarts. For
     * position 2 only the count changes; the switch moves the later lanes' data down.
     */
    public void shiftLanes(int position)
    {
        if (activeCount == 1 && !inBonus)
            setState(STATE_GAME_OVER);
        else {
            activeCount--;

            stage--;
            timer = 0;

            transitioning = false;
            paused = false;
            grabbing = false;

            for (int i = 0; i < activeCount; i++)
                laneActive[i] = true;

            switch (position) {

            case 0:

                // Lane 1 becomes lane 0, and with three lanes lane 2 becomes lane 1.
                positions[0] = positions[2];
                positions[1] = positions[3];

                pieceLevels[0] = pieceLevels[1];

                if (activeCount > 1) {
                    pieceLevels[1] = pieceLevels[2];

                    positions[2] = positions[4];
                    positions[3] = positions[5];
                }

                break;
            case 1:

                // Removing the middle of three lanes: old lane 0 becomes lane 1 and old lane 2
                // becomes lane 0. With two lanes, lane 0 simply stays.
                if (activeCount > 1) {
                    pieceLevels[1] = pieceLevels[0];
                    pieceLevels[0] = pieceLevels[2];

                    positions[2] = positions[0];

                    positions[3] = positions[1];

                    positions[0] = positions[4];
                    positions[1] = positions[5];
                }

                break;
            }
        }

    }

    /**
     * Spawns items into empty slots, scrolls the rest up, handles collection and grabs, and frees
     * items that leave the top. spawnY is the spawn baseline; updatePlaying passes screenHeight.
     */
    private void updateItems(int spawnY)
    {

        // Cleared every pass; only lanes that overlap a visible item from below get an index
        // again.
        for (int i = landedIndex.length; --i >= 0;)
            landedIndex[i] = (-1);

        // Slots are walked from last to first. A null slot gets a new item that is processed in
        // the same pass, so it can also be freed again at once.
        for (int i = items.length; --i >= 0;)
            if (items[i] == null) {

                int type = -1;
                boolean collectible = false;

                // An even split: values 0 to 49 of 0 to 99 spawn a scoring type.
                if ((randomInt(random, 100, true)) < 50) {
                    type = collectibleTypes[randomInt
                            (random, collectibleTypes.length, true)];

                    collectible = true;

                } else {
                    // The index is 0 to 4 and assumes grabbingTypes has at least five entries.
                    // Both scoreValues rows give exactly five.
                    type = grabbingTypes
                            [randomInt(random, 5, true)];
                }

                // For example, variant 1 type 3 asks for cache key 63 with that type's sprite id.
                items[i] = new BonusItem(0, 0, type, collectible, canvas
                        .acquireSlot((short) (itemBaseIds[GameScreen.variant]
                                + type), SPRITE_IDS[GameScreen.variant][type],
                            false));

                if (extras[variant][type * 3] > -1) {
                    items[i].extraSprite = canvas
                            .acquireSlot((short) 0xB, 0x400, false);

                    canvas.getSpriteView(items[i].extraSprite).setAnimation(extras
                            [variant][type * 3]);
                }

                canvas.getSpriteView(items[i].spriteIndex).setAnimation(0);

                // Collision box with the spawn frame. Its height offsets the spawn y, and the box
                // is reused for the overlap test below.
                canvas.getSpriteView(items[i].spriteIndex).getCollisionBox(itemBox, 1);

                int x = 0, y = 0;

                // spawnColumns picks the spawn column. 0 places the item inside the safe strip, 1
                // anywhere right of it (the whole map in variant 1), and 3 at the fixed column
                // safeWidth + tileSize. Any other value leaves x at 0.
                switch (spawnColumns[variant][type]) {
                // With a 240-pixel screen in variant 0: x = 20 + a value from 0 to (96 - 32 - 40)
                // - 1, so 20 to 43.
                case 0:

                    x = minX[GameScreen.variant] + (randomInt
                            (random, (safeWidth - tileSize)
                                    - (2 * minX[GameScreen.variant]), true));

                    break;

                case 1:

                    if (GameScreen.variant == 0) {
                        // In variant 0: 20 + 96 + 64 + a value from 0 to 279, so 180 to 459. The
                        // result is capped at mapPixelWidth - item width + 20.
                        x = Math.min(minX[GameScreen.variant]
                                + safeWidth
                                + (2 * tileSize)
                                + (randomInt
                                        (random,
                                            mapPixelWidth
                                                    - safeWidth
                                                    - (2 * tileSize)
                                                    - (2 * minX
                                                        [GameScreen.variant]),
                                            true)),

                            mapPixelWidth
                                    - canvas.getSpriteView(items[i].spriteIndex)
                                            .getWidth(0) + minX[GameScreen.variant]);
                    } else {
                        // Variant 1 spawns across the whole map. With its 544-pixel map: 84 + a
                        // value from 0 to 375.
                        x = minX[GameScreen.variant]
                                + (randomInt
                                        (random,
                                            mapPixelWidth
                                                    - (2 * minX
                                                        [GameScreen.variant]),
                                            true));

                    }

                    break;

                case 3:

                    x = safeWidth + tileSize;

                    break;

                }

                // new items start below the bottom edge of the view
                y = spawnY + itemBox[3] + x;

                // Early in variant 1 (difficulty under 100), types 0 and 1 are moved to y -100.
                // The y < -20 check at the end of this pass then frees them, so the slot is tried
                // again next frame.
                if (GameScreen.variant == 1
                        && (type == 0 || type == 1)
                        && difficulty < 100) {

                    y = -100;

                }

                // A new item that overlaps any live item, whose y is taken less this frame's
                // scroll, is also moved to -100 and freed in the same way.
                for (int j = items.length; --j >= 0;) {
                    if (items[j] != null) {

                        canvas.getSpriteView(items[j].spriteIndex)
                                .getCollisionBox(otherBox, 1);

                        if (GameBaseCanvas.intersects(x + itemBox[0],
                            y + itemBox[1],
                            itemBox[2],
                            itemBox[3],
                            items[j].x + otherBox[0],
                            items[j].y + otherBox[1] - this.scroll,
                            otherBox[2],
                            otherBox[3])) {

                            y = -100;
                            items[i].onScreen = false;

                            break;
                        }
                    }
                }

                items[i].x = x;
                items[i].y = y;

            } else {

                // Collected items just scroll up with the world and take part in nothing further.
                if (items[i].collected)

                    items[i].y -= this.scroll;
                else
                    switch (GameScreen.variant) {
                    case 0:

                        items[i].y -= this.scroll;

                        break;
                    case 1:

                        // In variant 1, uncollected types 0 and 1 rise one pixel per frame slower
                        // than the world once on screen. Overlapping items push them sideways:
                        // drift -1 means undecided, 0 moving left and 1 moving right. Undecided
                        // items go away from the map centre.
                        switch (items[i].type) {
                        case 0:
                        case 1:

                            if (items[i].onScreen) {

                                items[i].y -= (this.scroll - 1);

                                canvas.getSpriteView(items[i].spriteIndex).getBoundingBox(itemBox);

                                for (int j = items.length; --j >= 0;) {

                                    if (i != j
                                            && items[j] != null
                                            && items[j].onScreen) {
                                        canvas.getSpriteView
                                                (items[j].spriteIndex)
                                                .getBoundingBox(tmpBox);

                                        if (GameBaseCanvas.intersects
                                            (items[i].x + itemBox[0],
                                                items[i].y + itemBox[1],
                                                itemBox[2],
                                                itemBox[3],
                                                items[j].x + tmpBox[0],
                                                items[j].y + tmpBox[1],
                                                tmpBox[2],
                                                tmpBox[3])) {

                                            // overlapping items drift apart sideways
                                            if ((items[i].x > mapPixelWidth / 2 && items[i].drift == -1)
                                                    || items[i].drift == 0) {
                                                items[i].drift = 0;

                                                items[i].x--;
                                            } else if ((items[i].x <= mapPixelWidth / 2 && items[i].drift == -1)
                                                    || (items[i].drift > 0)) {

                                                items[i].drift = 1;
                                                items[i].x++;
                                            }

                                        }
                                    }
                                }

                            } else {
                                items[i].y -= this.scroll;

                            }

                            break;

                        default:
                            items[i].y -= this.scroll;
                            break;

                        }

                        break;

                    }

            // The visibility test uses viewX across and 0 to screenHeight down, because item y is
            // already a screen coordinate.
            canvas.getSpriteView(items[i].spriteIndex).getBoundingBox(itemBox);

            if (itemBox[2] > 0 && GameBaseCanvas
                .intersects(viewX,
                    0,
                    screenWidth,
                    screenHeight,
                    items[i].x + itemBox[0],
                    items[i].y + itemBox[1],
                    itemBox[2],
                    itemBox[3])) {

                items[i].onScreen = true;

                // The collision box (mode 0) is used for the collect and grab tests. The bounding
                // box in itemBox is used for the landing test below.
                canvas.getSpriteView(items[i].spriteIndex).getCollisionBox(itemBounds, 0);

                for (int j = 0; j < activeCount; j++) {

                    if (inBonus) {

                        // In bonus mode lane 0 sweeps a 10-pixel strip across the whole map at its
                        // own y. Any scoring item crossing it is collected for its base score, and
                        // non-scoring items are ignored.
                        if (GameBaseCanvas.intersects(0,
                            positions[1],
                            mapPixelWidth,
                            10,
                            items[i].x + itemBounds[0],
                            items[i].y + itemBounds[1],
                            itemBounds[2],
                            itemBounds[3])) {

                            if (items[i].collectible
                                    && !items[i].collected) {
                                items[i].collected = true;

                                canvas.setFrameIfChanged(canvas.getSpriteView
                                        (items[i].spriteIndex), 1);

                                score += scoreValues[GameScreen
                                        .variant][items[i].type];
                                
                                collectedCounts[items[i].type]++;

                                if(items[i].type == targetType)
                                    remainingTargets--;
                            }
                        }
                    } else {

                        // A hit counts if the item overlaps the lane box at the previous or the
                        // current position, and only while no grab is running.
                        if (!grabbing &&
                        
                        (GameBaseCanvas.intersects(prevPositions[j * 2] + hitBoxes[j][0],
                                prevPositions[(j * 2) + 1] + hitBoxes[j][1],
                                hitBoxes[j][2], hitBoxes[j][3], items[i].x
                                        + itemBounds[0], items[i].y
                                        + itemBounds[1], itemBounds[2],
                                itemBounds[3]) || (GameBaseCanvas.intersects(positions[j * 2]
                                + hitBoxes[j][0], positions[(j * 2) + 1]
                                + hitBoxes[j][1], hitBoxes[j][2], hitBoxes[j][3],
                            items[i].x + itemBounds[0], items[i].y
                                    + itemBounds[1], itemBounds[2],
                            itemBounds[3])))) {

                            // Only counts if the lane was above the item last frame, so an item
                            // already passed by that lane is not taken again.
                            if (prevPositions[(j * 2) + 1] < items[i].y) {

                                if (items[i].collectible
                                        && !items[i].collected) {

                                    // Points scale with the number of lanes: three lanes on a 1500
                                    // item give 4500. pointsMultiplier keeps the 3 for the "+ 3 x
                                    // 1500" popup.
                                    score += this.activeCount
                                            * scoreValues[GameScreen
                                                    .variant][items[i].type];

                                    items[i].pointsMultiplier = activeCount;

                                    canvas.setFrameIfChanged(canvas
                                            .getSpriteView
                                            (items[i].spriteIndex), 1);

                                    collectedCounts[items[i].type]++;
                                    
                                    if(items[i].type == targetType)
                                        remainingTargets--;
                                    
                                } else if (!items[i].collected) {

                                    // The grab clears any stage-change pause, records the item for
                                    // this lane, and starts a 3-pixel camera shake.
                                    paused = false;

                                    canvas.playSound((short) 100);

                                    grabbed[j] = i;
                                    grabbing = true;

                                    shakeAmount = (byte) (tileSize / 10);
                                }

                                // Set for both outcomes, so an item is never scored or grabbed
                                // twice.
                                items[i].collected = true;

                            }
                        }
                    }

                    // These checks run once per lane for each visible item. Clamping at 0 and the
                    // bonusAwarded flag make the bonus pay exactly once.
                    remainingTargets = (byte) Math.max(remainingTargets, 0);

                    if (remainingTargets == 0 && !bonusAwarded) {
                        // Announces the award, for example "*** 500000 ***".
                        showMessage(("*** ") + Integer.toString
                                (GameScreen.bonusPoints) + (" ***"));
                        bonusAwarded = true;

                        score += GameScreen.bonusPoints;
                    }

                    // A lane whose y is below the item's top while overlapping its bounding box is
                    // drawn over that item. In variant 0, type 11 always counts.
                    if (GameBaseCanvas.intersects(positions[j * 2] + hitBoxes[j][0],
                        positions[(j * 2) + 1] + hitBoxes[j][1],
                        hitBoxes[j][2],
                        hitBoxes[j][3],
                        items[i].x + itemBox[0],
                        items[i].y + itemBox[1],
                        itemBox[2],
                        itemBox[3])) {
                        switch (GameScreen.variant) {
                        case 0:

                            switch (items[i].type) {

                            case 11:

                                landedIndex[j] = i;
                                break;

                            default:

                                if (positions[(j * 2) + 1]
                                        > items[i].y)
                                    landedIndex[j] = i;
                                break;
                            }
                            break;

                        default:

                            if (positions[(j * 2) + 1] > items[i].y)
                                landedIndex[j] = i;
                            break;
                        }
                    }
                }
            } else
                items[i].onScreen = false;

            // Items that rose past y -20 release their sprite, their extra sprite if any, and
            // their slot.
            if (items[i].y < -20) {

                if (items[i].extraSprite > -1)
                    canvas.clearSpriteView(items[i].extraSprite);

                canvas.clearSpriteView(items[i].spriteIndex);

                items[i] = null;
            }
        }
    }

    /**
     * A type scores when its scoreValues entry is not -1. resetGame and loadResource use this to
     * split the types.
     */
    public boolean isCollectibleType(int type)
        {
        if (scoreValues[variant][type] > -1) return true;
        return false;
        }

    /**
     * With abs the result is 0 to high - 1; without it, -(high - 1) to high - 1. high must not be
     * 0 (integer % by zero throws ArithmeticException). With shakeAmount 3, for example, jitter is
     * -2 to 2.
     */
    public int randomInt(Random random, int high, boolean abs)
        {
        if (abs) return Math.abs(random.nextInt() % high);
        return (random.nextInt() % high);
        }

    /**
     * Moves the view. It applies any shake, adds scroll to viewY, eases viewX toward lane 0,
     * clamps to the map, and once viewY passes a tile it shifts the tile grid up and generates the
     * new bottom rows.
     */
    private void updateCamera(int timeInt)
    {

        int jitterX = 0, jitterY = 0;

        if (shakeAmount > 0) {
            shakeTime += timeInt;

            jitterX = randomInt(random, shakeAmount, false);
            jitterY = randomInt(random, shakeAmount, false);

            // A shake lasts min(prevScroll * 100, 500) ms. With prevScroll 3 that is 300 ms. With
            // prevScroll 0, as after a single-lane grab, it ends in the next frame.
            if (shakeTime > Math.min(prevScroll * 100, 500)) {

                shakeTime = 0;

                shakeAmount = 0;
            }
        }

        viewY += scroll;

        camSpeed = Math.max(Math.abs((velocity * tileSize) >> 7)
                * multiplier, 6);

        // viewX moves toward the target by camSpeed without overshooting, and only while no shake
        // is running.
        if (shakeAmount == 0) {
            if (viewX < positions[0] - halfWidth) {
                viewX += camSpeed;
                if (viewX > positions[0] - halfWidth)
                    viewX = positions[0] - halfWidth;
            }
            if (viewX > positions[0] - halfWidth) {
                viewX -= camSpeed;
                if (viewX < positions[0] - halfWidth)
                    viewX = positions[0] - halfWidth;
            }
        }

        viewX += jitterX;

        viewY += jitterY;

        viewY = Math.max(0, viewY);

        if (viewX < 0)
            viewX = 0;
        if (viewX > mapPixelWidth - screenWidth)
            viewX = mapPixelWidth - screenWidth;

        // For example, viewY 40 gives rows 1: the grid moves up by tilesPerRow entries, viewY
        // drops to 8, and one new row is generated at the bottom.
        if (viewY > tileSize) {

            int rows = (viewY / tileSize);

            viewY -= tileSize;

            System.arraycopy(tiles,
                rows * tilesPerRow,
                tiles,
                0,
                tiles.length - (rows * tilesPerRow));

            if (GameScreen.variant == 0)
                generateRowsVariantZero(rows);
            else
                generateRowsVariantOne(rows);
        }
    }

    /**
     * Fills the last rows of tiles for variant 1. The two left cells continue the pair cycle from
     * the row above, the middle cells get random decoration runs or -2, and the last two cells
     * continue the right border cycle.
     */
    public void generateRowsVariantOne(int rows)
    {
        int start = tiles.length - (rows * tilesPerRow);

        for (int i = start; i < tiles.length; i++) {

            if ((i - start) < 2) {
                // The left pair advances one step per row. For example, above value 4 gives seed
                // 3, so frames 6 and 7. A seed of 6 wraps through % 6, so the pairs cycle through
                // frames 0 to 11.
                int seed = (tiles[i - tilesPerRow] / 2) + 1;

                if (seed > 6)
                    seed = 0;

                tiles[i] = ((seed % 6) * 2);
                tiles[++i] = ((seed % 6) * 2 + 1);

                continue;
            }

            if ((i - start) < (tilesPerRow - 2)) {

                int seed = 0;

                if ((seed = randomInt(random, 100, true)) < 20) {

                    // The roll was below 20, so % 8 picks one of the eight runs. A run is written
                    // only if it fits with more than one cell to spare before the border;
                    // otherwise the cell stays empty.
                    seed %= PATTERNS_B.length;

                    if ((tilesPerRow - i + start) > PATTERNS_B[seed].length + 1) {
                        for (int j = 0; j < PATTERNS_B[seed].length; j++)
                            tiles[i++] = PATTERNS_B[seed][j];
                        i--;
                    } else
                        tiles[i] = (-2);
                } else {
                    tiles[i] = (-2);
                }
                continue;
            }

            // The right pair cycles 12, 14, 16, 18 from the row above. For example, above value 18
            // gives 20, which wraps to 12.
            int seed = tiles[i - tilesPerRow] + 2;

            if (seed > 19)
                seed = 12;

            tiles[i++] = seed;
            tiles[i++] = seed + 1;

        }
    }

    /**
     * Fills the last rows of tiles for variant 0. The safe-strip cells are empty, the next two
     * cells continue a pair cycle from the row above, and the rest get random decoration runs or
     * -2.
     */
    public void generateRowsVariantZero(int rows)
    {

        int start = tiles.length - (rows * tilesPerRow);

        for (int i = start; i < tiles.length; i++) {

            if ((i - start) < safeTiles) {

                tiles[i] = -1;

                continue;
            }

            if ((i - start) < (safeTiles + 1)) {
                // For example, above value 16 gives seed 9, and 9 % 9 is 0, so frames 0 and 1. The
                // pairs therefore cycle through frames 0 to 17.
                int seed = (tiles[i - tilesPerRow] / 2) + 1;

                if (seed > patternCount)
                    seed = 0;

                tiles[i] = ((seed % patternCount) * 2);
                tiles[++i] = ((seed % patternCount) * 2 + 1);

                continue;
            }

            int seed = 0;

            if ((seed = randomInt(random, 100, true)) < 20) {

                // The run is cut at the row's last cell. The i-- afterwards makes the loop's own
                // increment land just after the run.
                seed %= PATTERNS_A.length;

                for (int j = 0; j < PATTERNS_A[seed].length; j++) {
                    if (i - start - 1 < tilesPerRow - 1)
                        tiles[i++] = PATTERNS_A[seed][j];
                }
                i--;
            } else {
                tiles[i] = -2;
            }
        }

    }

    /**
     * Fills the whole grid at reset with the same layout the row generators produce. The pair
     * cycles are seeded from the row index instead of the row above.
     */
    public void initTiles(int variant)
    {

        switch (variant) {

        case 0:

            for (int j = 0; j < rowCount; j++) {

                for (int i = 0; i < tilesPerRow; i++) {

                    if (i < safeTiles)
                        tiles[i + (j * tilesPerRow)] = -1;

                    else if (i < safeTiles + 1) {
                        // Row j gets pair j % 9, so consecutive rows step through the same cycle
                        // generateRowsVariantZero continues.
                        tiles[i + (j * tilesPerRow)] = ((j % patternCount) * 2);
                        tiles[++i + (j * tilesPerRow)] = ((j % patternCount)
                                * 2 + 1);
                    } else {

                        int seed = 0;

                        if ((seed = randomInt(random, 100, true)) < 20) {

                            seed %= PATTERNS_A.length;

                            for (int k = 0; k < PATTERNS_A[seed].length; k++) {
                                if (i - 1 < tilesPerRow - 1) {
                                    tiles[i + (j * tilesPerRow)] =
                                        PATTERNS_A[seed][k];
                                    i++;
                                }
                            }
                            i--;
                        } else {
                            tiles[i + (j * tilesPerRow)] = (-2);
                        }
                    }
                }
            }

            break;

        case 1:

            // start cycles the left pair through 0 to 5 and pattern cycles the right pair through
            // 0 to 3, one step per row.
            int start = 0, pattern = 0;

            for (int j = 0; j < rowCount; j++) {

                for (int i = 0; i < tilesPerRow; i++) {

                    if (i < 2) {
                        tiles[i + (j * tilesPerRow)] = (start * 2) + i;
                        continue;
                    }

                    if (i < tilesPerRow - 2) {

                        int seed = 0;

                        if ((seed = randomInt(random, 100, true)) < 20) {

                            seed %= PATTERNS_B.length;

                            // A run is placed only when more cells than its length remain before
                            // the last three columns.
                            if ((tilesPerRow - 3 - i) > PATTERNS_B[seed].length) {
                                for (int k = 0; k < PATTERNS_B[seed].length; k++) {
                                    if (i - 1 < tilesPerRow - 1) {
                                        tiles[i + (j * tilesPerRow)] =
                                            PATTERNS_B[seed][k];
                                        i++;
                                    }
                                }
                                i--;
                            } else
                                tiles[i + (j * tilesPerRow)] = (-2);
                        } else
                            tiles[i + (j * tilesPerRow)] = (-2);

                        continue;
                    }

                    tiles[i + (j * tilesPerRow)] =
                        12 + (pattern * 2);
                    tiles[++i + (j * tilesPerRow)] =
                        12 + (pattern * 2) + 1;
                }

                start++;

                pattern++;

                if (start > 5)
                    start = 0;

                if (pattern > 3)
                    pattern = 0;
            }

            break;

        default:

            break;
        }

    }

    /**
     * The target marker always animates. Lanes, effects and items freeze while a split or merge
     * runs.
     */
    public void animateSprites(int time)
    {

        canvas.getSpriteView(chestSprite).animate(time);

        if (!transitioning) {
            if (inBonus)
                canvas.getSpriteView(frameSprite).animate(time);

            for (int i = 0; i < bodySprites.length; i++) {
                canvas.getSpriteView(bodySprites[i]).animate(time);
                canvas.getSpriteView(effectSprites[i]).animate(time);

                if (itemSprites[i] > -1)
                    canvas.getSpriteView(itemSprites[i]).animate(time);
            }

            for (int i = 0; i < items.length; i++)
                if (items[i] != null && items[i].onScreen) {
                    canvas.getSpriteView(items[i].spriteIndex).animate(time);

                    if (items[i].collected && extras
                            [variant][items[i].type * 3] > -1)
                        canvas.getSpriteView(items[i].extraSprite).animate(time);
                }
        }
    }

    /**
     * Clears to backgroundColor, paints the safe strip plus one tile (only that one tile in
     * variant 1, where safeWidth is 0) following viewX, then draws the visible tiles and, in
     * variant 0, the particles.
     */
    private void drawBackground(Graphics g)
    {
        g.setColor(backgroundColor);
        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0x94CECE);

        g.fillRect(-(viewX), 0, safeWidth + tileSize, screenHeight);

        // Draws columns from the first visible one, covering eight plus one partial. visibleCols
        // counts columns. Example: viewX 100 draws columns 3..11.
        int viewDX = (viewX / tileSize) + visibleCols + 1;

        // Rows are drawn from the bottom up. Cells with negative values and indexes past the end
        // of the grid are skipped.
        for (int j = visibleRows + 1; --j >= 0;)
            for (int i = (viewX / tileSize); i < viewDX; i++) {
                int index = i + (j * tilesPerRow);

                if (index < tiles.length) {
                    if (tiles[index] > -1) frames[tiles[index]].draw(g,
                        (i * tileSize) - viewX,
                        (j * tileSize) - viewY,
                        0);
                }

            }

        if (variant == 0)
            drawParticles(g);

    }

    /**
     * Each live particle is an ellipse centred on its x, as wide as its age and half as high, and
     * its colour steps through PALETTE with age.
     */
    private void drawParticles(Graphics g)
    {

        if (this.rainOn) {
            for (int i = 0; i < particles.length; i += 4) {
                if (particles[i] > -999) {

                    g.setColor(PALETTE[((particles[i + 2] % PALETTE.length)
                            / colorStep)
                            + (PALETTE.length / colorStep)
                            * (particles[i + 2] / PALETTE.length)]);

                    g.drawArc(particles[i] - viewX - particles[i + 2] / 2,
                        particles[i + 1] - particles[i + 2] / 4,
                        particles[i + 2],
                        particles[i + 2] / 2,
                        0,
                        360);
                }
            }
        }
    }

    /***********************************************************************************************
     *
     * Executes update logic based on the current game state.
     *
     * @param timeInt The time span since last cycle, in milliseconds.
     *
     ***********************************************************************************************/

    public void update(int timeInt)
    {
        // A running message overlay consumes the whole update, so no state logic runs until it
        // finishes.
        frameTime = timeInt;
        if (updateMessage()) return;
        switch (state) {

        case STATE_INIT:
            setState(STATE_TITLE);
            break;
        case STATE_TITLE:

            // prepareBonus needs the bonusItems from loading and sets them to null, and resetGame
            // then picks the target from sortedItems. So this order is required and this state
            // only makes sense once per load.
            prepareBonus();

            if (GameCanvasScreen.musicEnabled)
                setState(STATE_BONUS_MENU);
            else if (GameCanvasScreen.autoContinue)
                setState(STATE_BONUS_INTRO);
            else
                setState(STATE_PLAYING);
            resetGame();
            break;
        case STATE_PLAYING:
            updatePlaying();
            // The first frame of each game shows message 102. STATE_START_MESSAGE waits for it to finish
            // and then returns to play by direct assignment, so setState does not queue the tone
            // again.
            if (!titleDone) setState(STATE_START_MESSAGE);

            break;
        case STATE_GAME_OVER:

            // Sprites and weather keep animating behind the game-over message.
            animateSprites(frameTime);

            updateEffects();

            if (!endSent) {
                canvas.openPage(10);
                endSent = true;
            } else
                setState(STATE_SUBMIT_SCORE);

            break;
        case STATE_PAUSED:
            // STATE_PAUSED is the trial-mode hold before the first play. Either key releases it.
            if (canvas.isSoftLeftPressed() || canvas.isSelectPressed()) {
                paused = false;
                setState(STATE_PLAYING);
            }
            break;

        case STATE_START_MESSAGE:

            state = STATE_PLAYING;
            break;

        case STATE_BONUS_MENU:
            animateItems(frameTime);
            updateBonusMenu();
            break;

        case STATE_SUBMIT_SCORE:

            // The tally runs every frame until a key leaves. Trial games ended by the timer go to
            // canvas state 6; otherwise 9 if the score qualifies, or 6.
            updateBonusCollect();

            if (canvas.isSoftLeftPressed() || canvas.isSelectPressed()) {

                canvas.stopAllTones();

                if (GameCanvasScreen.trialMode && bonusOver) canvas.changeState(6);
                else if (canvas.checkHighScore(variant, score)) canvas
                    .changeState(9);
                else canvas.changeState(6);

            }
            break;

        case STATE_BONUS_INTRO:

            animateItems(frameTime);
            updateBonusIntro();
            break;

        }
    }

    /**
     * Ends a trial game after 60500 ms. drawHud shows (60500 - bonusElapsed) / 1000, so 60 at the
     * start. With bonusOver set, the game-over message uses text 54.
     */
    public void updateBonusTimer()
        {
        bonusElapsed += frameTime;
        if (bonusElapsed >= 60500) {
            gameOver = true;
            scroll = 0;
            paused = false;
            bonusOver = true;
            for (int i = 0; i < activeCount; i++)
                laneActive[i] = false;
            setState(STATE_GAME_OVER);
        }
        }

    /**
     * The order matters. Grabs finish before lanes move. updateGame refreshes hitBoxes and
     * prevPositions before updateItems tests them. The camera runs last so it uses this frame's
     * scroll.
     */
    private void updatePlaying()
    {
        if (GameCanvasScreen.trialMode) updateBonusTimer();
        if (canvas.isSoftRightPressed()) // Pause game
        canvas.openPage(3);

        // Left sets steerLeft, which drives velocity negative and moves the lanes left; right does
        // the reverse.
        if (canvas.isLeftHeld()) {
            steerHeld = true;
            steerLeft = true;
        } else if (canvas.isRightHeld()) {
            steerHeld = true;
            steerLeft = false;
        } else
            steerHeld = false;

        animateSprites(frameTime);

        if (grabbing) updateGrabbed(frameTime);

        if (!gameOver) updateGame(frameTime);

        updateEffects();

        if (!paused) updateItems(screenHeight);

        updateCamera(frameTime);

    }

    public void paint(Graphics g)
        {

        // drawMessage runs after every state, so a message is always drawn on top.
        switch (state) {
        case STATE_PLAYING:
        case STATE_GAME_OVER:
        case STATE_START_MESSAGE:
            drawPlayfield(g);
            break;

        case STATE_PAUSED:

            drawPlayfield(g);

            // The pause text is centred in canvas panel rect 2 and wrapped to its width.
            int panel = 2,
            centerX = canvas.panelRects[panel][0]
            +
            canvas.panelRects[panel][2] / 2,
            centerY = canvas.panelRects[panel][1]
            +
            canvas.panelRects[panel][3] / 2;

            canvas.paintPanel(g, panel, 1, false);

            canvas.applyFontSize((byte) 2);
            canvas.paintWrappedText(g,
                canvas.getText((short) 53),
                centerX,
                centerY,
                canvas.panelRects[panel][2],
                true);
            break;

        case STATE_BONUS_MENU:

            drawBonusMenu(g);
            break;

        case STATE_SUBMIT_SCORE:

            drawBonusCollect(g);
            break;

        case STATE_BONUS_INTRO:

            drawBonusIntro(g);
            break;
        }

        drawMessage(g);

    }

    /**
     * During the stage-change pause only the flickering title background is shown. Otherwise it
     * draws tiles, effects, lanes not over an item, items with the lanes over them, popups, target
     * markers, weather and the HUD.
     */
    private void drawPlayfield(Graphics g)
        {

        if (!paused) {

            drawBackground(g);

            for (int i = 0; i < itemSprites.length; i++)
                if (itemSprites[i] > -1)
                    canvas.getSpriteView(itemSprites[i])
                            .draw(g, effectPositions[(i * 2)] - viewX, effectPositions[(i * 2) + 1], 0);

            // In bonus mode lane 0 is drawn as the overlay plus frameSprite, unless it is over an
            // item, in which case it is drawn with that item below.
            if (inBonus && landedIndex[0] < 0) {
                canvas
                       .getSpriteView(effectSprites[0])
                       .draw(g, positions[0] - viewX, positions[1], 0);

                canvas.getSpriteView(frameSprite)
                        .draw(g, positions[0] - viewX, positions[1], 0);
            } else {
                for (int i = 0; i < activeCount; i++) {

                    if (laneActive[i] && landedIndex[i] < 0) {
                        if (speedLevel > 0) canvas
                            .getSpriteView(effectSprites[i])
                            .draw(g, positions[i * 2] - viewX, positions[(i * 2) + 1], 0);

                        canvas.getSpriteView(bodySprites
                                [i]).draw(g, positions[(i * 2)]
                                        - viewX, positions[(i * 2) + 1], 0);
                    }
                }
            }

            for (int i = items.length; --i >= 0;) {

                if (items[i] != null && items[i].onScreen) {

                    canvas.getSpriteView(items[i].spriteIndex)
                            .draw(g, items[i].x - viewX, items[i].y, 0);

                    // lanes that landed on this item are drawn on top of it
                    for (int j = 0; j < activeCount; j++)
                        if (laneActive[j] && landedIndex[j] == i)

                            if (inBonus) {
                                canvas
                                       .getSpriteView(effectSprites[0])
                                       .draw(g, positions[0] - viewX, positions[1], 0);

                                canvas.getSpriteView(frameSprite)
                                        .draw(g, positions[0] - viewX,
                                            positions[1],
                                            0);
                            } else {
                                if (speedLevel > 0) canvas
                                    .getSpriteView(effectSprites[j])
                                    .draw(g,
                                        positions
                                                [(j * 2)]
                                                        - viewX,
                                        positions
                                                [(j * 2) + 1],
                                        0);

                                canvas
                                       .getSpriteView(bodySprites[j])
                                       .draw(g,
                                           positions[(j * 2)] - viewX,
                                           positions[(j * 2) + 1],
                                           0);
                            }

                    if (items[i].collected) {

                        if (items[i].collectible) {

                            canvas.applyFontSize((byte) 2);

                            // Each draw moves the popup's textOffset by scroll, away from the map
                            // centre, so the text drifts sideways while it rises.
                            if (items[i].pointsMultiplier > 1) canvas
                                .drawString(g,
                                    ("+ ") + items[i].pointsMultiplier + (" x ")
                                            + scoreValues[GameScreen
                                                    .variant][items[i].type],
                                    (items[i].x - viewX) + (items[i].x > mapPixelWidth / 2
                                            ? (items[i].textOffset -= scroll)
                                            : (items[i].textOffset += scroll)),
                                    items[i].y,
                                    Graphics.TOP | Graphics.LEFT);
                            else canvas
                                .drawString(g,
                                    ("+") + scoreValues[variant]
                                            [items[i].type],
                                    (items[i].x - viewX) + (items[i].x > mapPixelWidth / 2
                                            ? (items[i].textOffset -= scroll)
                                            : (items[i].textOffset += scroll)),
                                    items[i].y,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        // The extra sprite sits at the item position shifted by the offsets stored
                        // in extras.
                        if (extras[variant][items
                                [i].type * 3] > -1)
                            canvas.getSpriteView(items[i].extraSprite).draw
                            (g, items[i].x - viewX +
                            extras
                                    [variant]
                                            [items[i].type
                                                    * 3 + 1], items
                                                            [i].y - extras
                                                                    [variant][items
                                                                            [i].type
                                                                                    * 3
                                                                                    + 2],
                                0);

                    }

                    // Uncollected targets get the marker one item height above them, with the
                    // remaining count drawn against its bounding box.
                    if (items[i].type == targetType && !items[i].collected && remainingTargets > 0) {

                        int yOffset = canvas.getSpriteView(items[i].spriteIndex).getHeight(0);

                        int[] box = new int[5];

                        canvas.getSpriteView(chestSprite).getBoundingBox(box);

                        canvas.applyFontSize((byte) 3);

                        canvas
                               .getSpriteView(chestSprite)
                               .draw(g, items[i].x - viewX, items[i].y - yOffset, 0);

                        canvas.drawString(g,
                            ("x") + remainingTargets,
                            items[i].x - viewX,
                            items[i].y - yOffset + box[1],
                            Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }

            switch (variant) {

            case 0:
                drawRain(g);
                break;

            case 1:

                drawStarField(g);
                break;
            }

            drawHud(g);

        } else
            drawTitleBackground(g);

        }

    /**
     * The score goes at the top left after text 45. In trial mode the seconds left are
     * right-aligned against a 240-pixel width.
     */
    public void drawHud(Graphics g)
        {
        canvas.applyFontSize((byte) 0);
        canvas.currentText = canvas.getText((short) 45);

        canvas.drawString(g,
            canvas.currentText + Integer.toString(score),
            GameCanvasScreen.lineHeight >> 2,
            0,
            Graphics.TOP | Graphics.LEFT);

        canvas.applyFontSize((byte) 2);

        if (GameCanvasScreen.trialMode) {

            canvas.currentText = Integer.toString
                    ((60500 - bonusElapsed) / 1000);

            int w = canvas
                    .stringWidth(canvas.currentText)
                    + (GameCanvasScreen.lineHeight >> 2);

            canvas.drawString(g,
                canvas.currentText,
                240 - w,
                0,
                Graphics.TOP | Graphics.LEFT);

        }

        drawTimerBar(g);

        }

    /**
     * Draws the stage timer at the bottom of the screen: an outline of width rightBound, then a
     * red fill whose placement depends on the stage. The limit passed is at least 1.
     */
    public void drawTimerBar(Graphics g)

        {
        canvas.applyFontSize((byte) 3);

        g.setColor(115, 4, 4);

        int h = canvas.getFontHeight();

        GameBaseCanvas
            .drawRectOutline(g, this.leftBound, screenHeight - (2 * h / 2) - 5, this.rightBound, h);

        int w = canvas.computeBarWidth(timer,
            Math.max(timeLimit * activeCount, 1),
            this.rightBound);

        g.setColor(0xFF0000);

        // Stage 1 fills rightBound - w from the left edge, stage 2 fills w from the left, stage 3
        // starts at w / 2, and stage 4 centres a bar of width w.
        switch (this.stage) {
        case 1:

            g.fillRect(this.leftBound + 1, 1
                    + (screenHeight - (2 * h / 2) - 5), this.rightBound - w,
                h - 1);

            break;
        case 2:

            g.fillRect(this.leftBound + 1, 1
                    + (screenHeight - (2 * h / 2) - 5), w, h - 1);

            break;
        case 3:

            g.fillRect(this.leftBound + 1 + (w / 2), 1
                    + (screenHeight - (2 * h / 2) - 5), this.rightBound - w,
                h - 1);
            break;
        case 4:

            g.fillRect(this.leftBound + 1 + (this.rightBound / 2) - w / 2, 1
                    + (screenHeight - (2 * h / 2) - 5), w, h - 1);
            break;
        }

        canvas.drawString(g,
            "BONUS TIMER",
            screenWidth / 2,
            1 + (screenHeight - (2 * h / 2) - 7),
            Graphics.TOP | Graphics.HCENTER);

        }

    /**
     * Shown during the stage-change pause. It uses a random grey level each frame and a zigzag of
     * three 20-pixel-wide yellow strokes.
     */
    public void drawTitleBackground(Graphics g)
        {
        g.setColor(bgColors[randomInt(random, bgColors.length, true)]);

        g.fillRect(0, 0, screenWidth, screenHeight);

        g.setColor(0xFFFF00);

        for (int i = 0; i < 20; i++) {
            GameBaseCanvas
                .drawLine(g, screenWidth / 2 + i, 0, screenWidth / 4, (screenHeight / 3) * 2);

            GameBaseCanvas.drawLine(g,
                screenWidth / 4,
                (screenHeight / 3) * 2,
                (screenWidth / 4) * 3 - i,
                screenHeight / 3);

            GameBaseCanvas
                .drawLine(g, (screenWidth / 4) * 3 - i, screenHeight / 3, screenWidth / 6, screenHeight);

        }
        }

    /**
     * Runs the entry work for the requested state and then stores the parameter. Because the
     * parameter shadows the field, a case can reassign it: trial play is sent to STATE_PAUSED, and
     * STATE_REPLAY resets and goes to STATE_BONUS_INTRO.
     */
    public void setState(byte state)
        {
        switch (state) {

        case STATE_TITLE:
            canvas.startPreload(0);
            break;
        case STATE_PLAYING:

            // Only the first play request of a trial game is sent to the pause; introDone is
            // cleared in resetGame.
            if (GameCanvasScreen.trialMode && !introDone) {
                introDone = true;
                state = STATE_PAUSED;
                break;
            }

            if (variant == 0)
                canvas.queueTone(1);
            else
                canvas.queueTone(2);

            break;
        case STATE_GAME_OVER:

            // Picks text 101, or text 54 when the trial timer ended the game.
            canvas.stopTone();
            endSent = false;
            canvas.currentText = canvas.getText((short) 101);
            if (bonusOver) canvas.currentText = canvas.getText((short) 54);
            showMessage(canvas.currentText);
            break;
        case STATE_REPLAY:

            releaseSprites();

            resetGame();

            state = STATE_BONUS_INTRO;

            break;
        case STATE_START_MESSAGE:

            showMessage(canvas.getText((short) 102));
            break;
        case STATE_SUBMIT_SCORE:

            // Releases the play sprites and the variant's tile sprites. Scoring items keep their
            // sprites for the tally rows, and non-scoring ones get spriteIndex -1 so animateItems
            // skips them.
            frames = null;

            canvas.releaseSpriteView(frameSprite);
            canvas.releaseSpriteView(chestSprite);

            for (int i = 0; i < bodySprites.length; i++) {
                canvas.releaseSpriteView(bodySprites[i]);
                canvas.releaseSpriteView(effectSprites[i]);
            }

            switch (variant) {
            case 0:
                canvas.clearSprite(0);
                canvas.clearSprite(25);
                break;

            case 1:
                canvas.clearSprite(1);

                logoImage = null;
                break;
            }

            for (int i = 0; i < sortedItems.length; i++) {

                if (!sortedItems[i].collectible) {
                    canvas.releaseSpriteView(sortedItems[i].spriteIndex);
                    sortedItems[i].spriteIndex = (-1);
                }

                for (int j = 0; j < items.length; j++)
                    if (items[j] != null && !items[j].collectible)
                        canvas.releaseSpriteView(items[j].spriteIndex);
            }

            // Starts loading the tally resources, then orders the tally rows.
            canvas.startPreload(1);

            prepareBonusSlots();

            canvas.stopAllTones();

            break;
        }

        GameScreen.state = state;
        }

    /**
     * Called with resourceID 0, 1, 2 and so on for the current mode; returns true at 5 when the
     * mode is done. In MODE_GAME, step 3 sizes bonusItems with the bonusCount counted in step
     * 2.
     */
    public boolean loadResource(int resourceID)
	{
        // Steps 0 to 4 each do one part of the loading and return false; step 5 returns true.
        switch (GameScreen.mode) {

        case MODE_GAME:
            switch (resourceID) {

            case 0:

                // Acquires and clears a slot for each sprite id the lanes and effects use later in
                // resetGame.
                short index = canvas
                        .acquireSlot((short) 0xA, 0x410, false);
                canvas.clearSpriteView(index);

                index = canvas.acquireSlot((short) 0xC, 0x2400, false);
                canvas.clearSpriteView(index);

                frameSprite = canvas
                        .acquireSlot((short) 0xD, 0x40F, false);

                canvas.getSpriteView(frameSprite).setAnimation(0);

                break;
            case 1:

                switch (GameScreen.variant) {
                case 0:
                    // The tile frames are copied into frames so drawBackground can index them by
                    // tile value. Sprite 25 provides the rain overlay frames used by updateFlash
                    // and drawFlash.
                    canvas.loadPrimarySprite(0);

                    frames = new Sprite[canvas.getSpriteFrames(0).length];

                    for (int i = 0; i < frames.length; i++)
                        frames[i] = canvas.getFrame(0, i);

                    canvas.loadPrimarySprite(25);

                    break;
                case 1:
                    canvas.loadPrimarySprite(1);
                    frames = new Sprite[canvas.getSpriteFrames(1).length];

                    for (int i = 0; i < frames.length; i++)
                        frames[i] = canvas.getFrame(1, i);

                    logoImage = canvas
                            .loadImage(6171);
                    break;
                }

                break;
            case 2:

                // Every SPRITE_IDS entry is positive, so bonusCount ends at the row length: 14 or
                // 12.
                bonusCount = 0;

                for (int i = 0; i < scoreValues[GameScreen.variant].length; i++)
                    if (GameScreen.SPRITE_IDS[GameScreen
                            .variant][i] > -1) {
                        bonusCount++;
                        index = canvas.acquireSlot
                                ((short) (this.itemBaseIds
                                        [GameScreen.variant] + i), GameScreen
                                                .SPRITE_IDS[GameScreen
                                                        .variant][i], false);

                        canvas.clearSpriteView(index);
                    }

                break;
            case 3:

                index = canvas
                        .acquireSlot((short) 0xB, 0x400, false);
                canvas.clearSpriteView(index);

                // Sized from the count in step 2, then refilled by counting again.
                bonusItems = new BonusItem[bonusCount];

                bonusCount = 0;

                for (int i = 0; i < scoreValues[GameScreen.variant].length; i++)
                    if (GameScreen.SPRITE_IDS[GameScreen.variant][i] > -1) {
                        bonusItems[bonusCount] = new BonusItem(0,
                            0,
                            i,
                            isCollectibleType(i),
                            canvas.acquireSlot((short) (this.itemBaseIds
                                    [GameScreen.variant] + i), GameScreen.SPRITE_IDS
                                            [GameScreen.variant][i], false));

                        // Variant 0 type 10 starts on animation 8; every other type starts on 0.
                        if (variant == 0 && i == 10)
                            canvas.getSpriteView
                                    (bonusItems[bonusCount].spriteIndex).setAnimation
                                            (8);
                        else
                            canvas.getSpriteView
                                    (bonusItems[bonusCount].spriteIndex).setAnimation
                                            (0);

                        if (extras[variant][bonusItems
                                [bonusCount].type * 3] > -1) {
                            bonusItems[bonusCount].
                            extraSprite =
                                canvas
                                        .acquireSlot
                                        ((short) 0xB, 0x400, false);

                            canvas.getSpriteView
                                    (bonusItems
                                            [bonusCount].extraSprite)
                                            .setAnimation
                                                    (extras
                                                            [variant][bonusItems
                                                                    [bonusCount].type
                                                                            * 3]);
                        }

                        bonusCount++;
                    }

                break;
            case 4:

                if (GameScreen.variant == 0)
                    canvas.playTone(1);
                else
                    canvas.playTone(2);

                break;

            case 5:
                return true;

            }
            break;
        case MODE_TALLY:

            // The tally sprites and the variant's tally backdrop sprite (15 or 16) load one per
            // step, and the tone starts at step 4.
            switch (resourceID) {

            case 5:

                return true;

            case 0:

                meterSprite = canvas
                        .acquireSlot((short) 0x12, 0x2801, false);
                break;
            case 1:
                sideSprite = canvas
                        .acquireSlot((short) 0x11, 0x2802, false);
                break;
            case 2:

                if (GameScreen.variant == 0)
                    canvas.loadPrimarySprite(15);
                else
                    canvas.loadPrimarySprite(16);
                break;
            case 3:
                topSprite = canvas
                        .acquireSlot((short) 0x13, 0x2800, false);
                break;
            case 4:

                if (GameScreen.variant == 0)
                    canvas.playTone(2);
                else
                    canvas.playTone(1);

                break;

            }

            break;
        }

        return false;
	}

    /**
     * Prepares a new game. It clears particles, sizes the map for the variant, resets the play
     * fields, acquires lane sprites, frees old items, splits the types, picks the target, and
     * builds tiles and weather. pickBonusType reads sortedItems, so prepareBonus must have run
     * first.
     */
    private void resetGame()
        {

        for (int i = 0; i < particles.length; i++)
            particles[i] = -999;

        switch (GameScreen.variant) {

        case 0:
            mapPixelWidth = ((GameCanvasScreen.screenWidth * 2) / tileSize)
                    * tileSize;
            tilesPerRow = mapPixelWidth / tileSize;
            limitX = mapPixelWidth - safeWidth;
            tiles = new int[tilesPerRow * rowCount];
            break;

        // Variant 1 adds two tiles of width, so a 240-pixel screen gives 544.
        case 1:
            mapPixelWidth = ((GameCanvasScreen.screenWidth * 2) / tileSize)
                    * tileSize
                    + (2 * tileSize);
            tilesPerRow = mapPixelWidth / tileSize;
            limitX = mapPixelWidth - safeWidth;
            tiles = new int[tilesPerRow * rowCount];
            break;

        default:

            break;
        }

        bonusElapsed = 0;
        bonusOver = false;

        laneActive[0] = true;
        laneActive[1] = false;
        laneActive[2] = false;

        gameOver = false;
        activeCount = 1;

        difficulty = 3;
        subTimer = 0;
        tick = 0;

        timer = 0;
        stage = 1;
        score = 0;

        // Only lane 0 is re-centred. The camera starts with lane 0 in the middle of the screen.
        positions[0] = mapPixelWidth / 2;
        viewX = positions[0] - (GameCanvasScreen.screenWidth / 2);

        speedLevel = 0;
        velocity = 0;

        steerHeld = false;

        paused = false;
        pauseTime = 0;

        grabbing = false;

        inBonus = false;

        for (int i = 0; i < bodySprites.length; i++) {

            bodySprites[i] = canvas
                    .acquireSlot((short) 0xA, 0x410, false);

            canvas.getSpriteView(bodySprites[i]).setAnimation(0);

            effectSprites[i] = canvas
                    .acquireSlot((short) 0xC, 0x2400, false);

            canvas.getSpriteView(effectSprites[i]).setAnimation(0);

            itemSprites[i] = -1;

            itemActive[i] = false;

            pieceLevels[i] = 0;
        }

        for (int i = 0; i < items.length; i++)
            if (items[i] != null) {

                if (items[i].extraSprite > 0)
                    canvas.clearSpriteView(items[i].extraSprite);

                canvas.clearSpriteView(items[i].spriteIndex);

                items[i] = null;
            }

        // Types are split into scoring (collectibleTypes) and non-scoring (grabbingTypes) for spawning.
        int count = scoreValues[GameScreen.variant].length;

        int ns = 0;

        for (int i = 0; i < count; i++)
            if (isCollectibleType(i)) ns++;

        grabbingTypes = new int[count - ns];
        collectibleTypes = new int[ns];

        int ni = 0, si = 0;

        for (int i = 0; i < count; i++) {
            if (isCollectibleType(i)) {
                collectibleTypes[si] = i;
                si++;
            } else {
                grabbingTypes[ni] = i;
                ni++;
            }
        }

        targetType = pickBonusType();
        
        // The bonus needs ten targets.
        remainingTargets = 10;

        bonusAwarded = false;
        
        chestSprite = canvas.acquireSlot((short) 0xA, 0x410, false);
        canvas.getSpriteView(chestSprite).setAnimation(18);

        collectedCounts = new short[scoreValues[GameScreen.variant].length];

        // Variant 0 has a 96-pixel safe strip and rain. Variant 1 has none and re-arms the star
        // bursts.
        switch (GameScreen.variant) {

        case 0:
            safeWidth = safeTiles * tileSize;
            backgroundColor = 0xFFFFBD;
            initRain();
            break;

        case 1:
            safeWidth = 0;
            backgroundColor = 0xFFFFFF;
            burstTimer = 0;
            burstCount = 0;
            starActive = false;
            break;

        default:

            break;
        }

        // Runs after mapPixelWidth and tiles have been set up above.
        initTiles(GameScreen.variant);

        introDone = false;
        titleDone = false;

        messagePhase = 0;
        }

    /**
     * Drops tiles, sprite views and primary sprites held through the canvas and returns to
     * STATE_INIT, so the next update starts from the title again.
     */
    public void releaseResources()
        {
        if (frames != null) for (int i = 0; i < frames.length; i++)
            frames[i] = null;

        canvas.releaseDynamicTiles();
        canvas.releaseDynamicSpriteViews();
        canvas.clearPrimarySprites();

        logoImage = null;

        GameScreen.state = GameScreen.STATE_INIT;

        for (int i = 0; i < items.length; i++)
            items[i] = null;

        sortedItems = null;
        }

    /**
     * Frees the per-game sprites before a replay, which then acquires them again in resetGame.
     */
    public void releaseSprites()
        {
        for (int i = 0; i < bodySprites.length; i++) {
            if (bodySprites[i] > 0) canvas.clearSpriteView(bodySprites[i]);
            if (effectSprites[i] > 0) canvas.clearSpriteView(effectSprites[i]);
            if (itemSprites[i] > 0) canvas.clearSpriteView(itemSprites[i]);
        }

        canvas.clearSpriteView(chestSprite);

        for (int i = 0; i < items.length; i++)
            if (items[i] != null) {

                if (items[i].extraSprite > 0)
                    canvas.clearSpriteView(items[i].extraSprite);

                canvas.clearSpriteView(items[i].spriteIndex);

                items[i] = null;
            }
        }

    /**
     * Starts a burst: each of the 120 stars gets a fall speed of 1 to 5, a sideways speed of ±1 or
     * ±2, and a random position across the map and screen.
     */
    private void initStars()
        {
        starDx = new short[120];
        starDy = new short[120];
        starX = new short[120];
        starY = new short[120];

        for (int i = 0; i < 120; i++) {
            starDy[i] = (short) (randomInt(starRandom, 5, true) + 1);
            int sign = randomInt(starRandom, 2, true) == 0 ? -1 : 1;
            starDx[i] = (short) (sign * (randomInt(starRandom, 2, true) + 1));
            starX[i] = (short) randomInt(starRandom, mapPixelWidth - 1, true);
            starY[i] = (short) randomInt(starRandom, screenHeight - 1, true);
        }

        starTimer = 0;
        starPhase = 0;
        starCount = 0;
        starActive = true;
        burstTimer = 0;
        }

    /**
     * Moves an active burst through fade-in, hold and fade-out. Otherwise it waits to start the
     * next burst.
     */
    private void updateStars()
        {
        if (starActive) {
            switch (starPhase) {
            case 0:
                // fade in
                starTimer += frameTime;
                // starCount is the computeBarWidth result for starTimer over 20000, with 120 as
                // the full value. Fade-in ends when it reports 120.
                starCount = canvas.computeBarWidth(starTimer, 20000, 120);
                if (starCount == 120) {
                    starTimer = 0;
                    starPhaseLen = 10000 + randomInt(starRandom, 5000, true);
                    starPhase++;
                }
                break;
            case 1:
                // hold
                starTimer += frameTime;
                if (starTimer > starPhaseLen) {
                    // Fade-out counts down from 20000 so the same mapping shrinks starCount to 0.
                    starTimer = 20000;
                    starPhase++;
                }
                break;
            case 2:
                // fade out
                starTimer -= frameTime;
                starCount = canvas.computeBarWidth(starTimer, 20000, 120);
                if (starCount == 0)
                    starActive = false;
                break;
            default:
                break;
            }

            for (int i = 0; i < starCount; i++) {
                // Stars that fall below the screen respawn near the top with new speeds.
                if (starY[i] > screenHeight) {
                    starDy[i] = (short) (randomInt(starRandom, 5, true) + 1);
                    int sign = randomInt(starRandom, 2, true) == 0 ? -1 : 1;
                    starDx[i] = (short) (sign * (randomInt(starRandom, 2, true) + 1));
                    starX[i] = (short) randomInt(starRandom, mapPixelWidth - 1, true);
                    starY[i] = (short) randomInt(starRandom, 10, true);
                }

                // Inside the map, the sideways direction flips with a 1-in-5 chance each frame;
                // outside the map it always flips, turning the star back.
                if (starX[i] <= mapPixelWidth && starX[i] >= 0) {
                    int sign = randomInt(starRandom, 5, true) == 0 ? -1 : 1;
                    starDx[i] = (short) (sign * starDx[i]);
                } else
                    starDx[i] = (short) -starDx[i];

                starX[i] += starDx[i];
                starY[i] += starDy[i];

                // While steering, stars shift by half the scroll against the turn.
                if (steerHeld) {
                    if (steerLeft)
                        starX[i] += scroll / 2;
                    else
                        starX[i] -= scroll / 2;
                }
            }
            return;
        }

        // There are at most three bursts per game; burstCount is reset in resetGame. Once
        // burstTimer has run out, each frame has a 1% chance to start a burst, after which 10–20 s
        // pass before the next can start.
        if (burstCount < 3) {
            if (burstTimer <= 0) {
                if (randomInt(starRandom, 100, true) == 9) {
                    initStars();
                    burstCount++;
                    burstTimer = 10000 + randomInt(starRandom, 10000, true);
                }
            } else
                burstTimer -= frameTime;
        }
        }

    /**
     * Only stars within the view's horizontal span are drawn, shifted by viewX.
     */
    private void drawStarField(Graphics g)
        {
        if (starActive) {
            for (int i = 0; i < starCount; i++) {
                if (starX[i] >= viewX && starX[i] < viewX + screenWidth)
                    GameBaseCanvas.drawImage(g, logoImage, starX[i] - viewX, starY[i], Graphics.LEFT | Graphics.TOP);
            }
        }
        }

    /**
     * Drops start at random bases across 1.5 map widths and 320 pixels. dropCount starts at 249,
     * below 250, so updateRain's ramp recomputes it.
     */
    private void initRain()
        {
        maxX = (short) mapPixelWidth;
        maxY = 320;
        maxX += maxX / 2;

        for (int i = 0; i < 250; i++) {
            dropSpeed[i] = 1;
            dropBaseX[i] = (short) (randomInt(random, maxX, true) + 1);
            dropBaseY[i] = (short) (randomInt(random, maxY, true) + 1);
            dropX[i] = (short) (dropSpeed[i] * windX / 1000 + dropBaseX[i]);
            dropY[i] = dropBaseY[i];
            dropLen[i] = (byte) randomInt(random, 3, true);
        }

        dropCount = 249;
        flashing = false;
        flashTime = 0;
        rainOn = false;
        }

    /**
     * Up to count particles are live. A free slot spawns in the safe strip, within 1.5 screen
     * heights, with a lifetime of 1 to 30 frames. Live ones rise with scroll and age by one each
     * frame, and slots beyond count are freed.
     */
    private void updateParticles(int count)
        {
        // each particle uses four slots: x, y, age, lifetime
        for (int i = 0; i < particles.length; i += 4) {
            if (i < count * 4) {
                if (particles[i] == -999) {
                    particles[i] = (short) randomInt(random, safeWidth, true);
                    particles[i + 1] = (short) randomInt(random, screenHeight * 3 / 2, true);
                    particles[i + 2] = 0;
                    particles[i + 3] = (short) (randomInt(random, 30, true) + 1);
                } else {
                    particles[i + 1] -= scroll;
                    particles[i + 2]++;
                    if (particles[i + 2] >= particles[i + 3])
                        particles[i] = -999;
                }
            } else
                particles[i] = -999;
        }
        }

    /**
     * Rain is on only at speedLevel 1 or 2, with 15 or 30 particles. Level 1 stops ramping
     * dropCount once rainTimer passes 10000, while level 2 keeps ramping. Drops move whether or
     * not rain is shown.
     */
    private void updateRain()
        {
        if (speedLevel == 0) {
            rainOn = false;
            rainTimer = 0;
        } else {
            rainOn = true;
            updateParticles(speedLevel * 15);

            if (dropCount < 250) {
                switch (speedLevel) {
                case 1:
                    if (rainTimer <= 10000) {
                        rainTimer += frameTime;
                        dropCount = canvas.computeBarWidth(rainTimer, 30000, 250);
                    }
                    break;
                case 2:
                    rainTimer += frameTime;
                    dropCount = canvas.computeBarWidth(rainTimer, 30000, 250);
                    break;
                default:
                    break;
                }
            }

            updateFlash();
        }

        for (int i = 0; i < dropCount; i++) {
            dropSpeed[i] += fallSpeed;
            dropX[i] = (short) (dropSpeed[i] * windX / 1000 + dropBaseX[i]);
            dropY[i] = (short) (dropSpeed[i] * windY / 1000 + dropBaseY[i]);

            // A drop respawned at y 1 passes maxY after 34 frames: speed 341 gives 341 * 960 /
            // 1000 + 1 = 328.
            if (dropX[i] < 0 || dropX[i] > maxX || dropY[i] > maxY) {
                dropSpeed[i] = 1;
                dropBaseX[i] = (short) (randomInt(random, maxX, true) + 1);
                dropBaseY[i] = 1;
                dropX[i] = (short) (dropSpeed[i] * windX / 1000 + dropBaseX[i]);
                dropY[i] = (short) (dropSpeed[i] * windY / 1000 + dropBaseY[i]);
            }
        }
        }

    /**
     * Drops are drawn in screen coordinates without viewX, 1 pixel wide and 3 to 5 pixels long.
     */
    private void drawRain(Graphics g)
        {
        if (rainOn) {
            g.setColor(rainColor);

            for (int i = 0; i < dropCount; i++)
                g.fillRect(dropX[i], dropY[i], 1, 3 + dropLen[i]);

            drawFlash(g);
        }
        }

    /**
     * For the first 3 s both overlay frames slide down from -flashLength to 0. After that, every
     * 500 ms, one frame bobs through FLASH_PATTERN while the other stays at 0.
     */
    private void updateFlash()
        {
        if (flashing) {
            if (flashTime >= 500) {
                flashTime = 0;
                flashPhase = (byte) (1 - flashPhase);
            }

            flashTime += frameTime;
            flashIndex = canvas.computeBarWidth(flashTime, 500, FLASH_PATTERN.length - 1);

            if (flashPhase == 0) {
                flashOffsets[0] = 0;
                flashOffsets[1] = FLASH_PATTERN[flashIndex];
            } else {
                flashOffsets[0] = FLASH_PATTERN[flashIndex];
                flashOffsets[1] = 0;
            }
        } else {
            // slide the overlay frames in from above
            Sprite first = canvas.getFrame(25, 0);
            Sprite second = canvas.getFrame(25, 1);

            flashLength = second.height > first.height ? second.height : first.height;

            flashTime += frameTime;

            if (flashTime > 3000) {
                flashTime = 0;
                flashing = true;
                return;
            }

            flashIndex = canvas.computeBarWidth(flashTime, 3000, flashLength);
            flashOffsets[0] = flashOffsets[1] = (short) (-flashLength + flashIndex);
        }
        }

    /**
     * The second frame is drawn 4 pixels above its offset.
     */
    private void drawFlash(Graphics g)
        {
        Sprite first = canvas.getFrame(25, 0);
        Sprite second = canvas.getFrame(25, 1);

        first.draw(g, 0, flashOffsets[0], 0);
        second.draw(g, 0, -4 + flashOffsets[1], 0);
        }

    /**
     * Builds sortedItems once per load: scoring types in ascending score order by selection sort,
     * then non-scoring types in type order. In variant 0 the first two rows are type 1 (500) and
     * type 4 (750), and type 7 (10000) is last of the scoring types.
     */
    private void prepareBonus()
        {
        sortedItems = new BonusItem[bonusItems.length];

        int n = 0;

        unlockedCount = 0;
        lockedCount = 0;

        for (int i = 0; i < bonusItems.length; i++) {
            if (bonusItems[i].collectible) {
                sortedItems[n++] = bonusItems[i];
                unlockedCount++;
            }
        }

        // sort collectible items by ascending score value
        for (int i = 0; i < unlockedCount; i++) {
            int min = i;

            for (int j = i + 1; j < unlockedCount; j++) {
                int type = sortedItems[j].type;
                int minType = sortedItems[min].type;

                if (scoreValues[variant][type] < scoreValues[variant][minType])
                    min = j;
            }

            BonusItem tmp = sortedItems[min];
            sortedItems[min] = sortedItems[i];
            sortedItems[i] = tmp;
        }

        for (int i = 0; i < bonusItems.length; i++) {
            if (!bonusItems[i].collectible) {
                sortedItems[n++] = bonusItems[i];
                lockedCount++;
            }
        }

        // After this call the items are only reachable through sortedItems.
        bonusItems = null;

        cycleTime = 0;
        cursor = 0;
        cursorMoved = false;
        descriptionText = "";
        hintText = "";
        }

    /**
     * Left and right move the cursor with wrap-around; either confirm key starts the intro or
     * play. Scoring entries show text 45 followed by their points, and the others show their name.
     */
    private void updateBonusMenu()
        {
        if (canvas.isLeftPressed()) {
            cursor--;

            if (cursor < 0)
                cursor = (byte) (sortedItems.length - 1);
        } else if (canvas.isRightPressed()) {
            cursor++;

            if (cursor == sortedItems.length)
                cursor = 0;
        } else if (canvas.isSelectPressed() || canvas.isSoftLeftPressed()) {
            if (GameCanvasScreen.autoContinue)
                setState(STATE_BONUS_INTRO);
            else
                setState(STATE_PLAYING);
        }

        cycleTime += frameTime;

        if (cycleTime >= cycleLength)
            cycleTime = 0;

        if (sortedItems[cursor].collectible) {
            descriptionText = canvas.getText((short) 45)
                    + scoreValues[variant][sortedItems[cursor].type];
            panelColor = 0x85BE02;
            panelAccent = 0x6A9704;
        } else {
            descriptionText = canvas.getText(NAME_IDS[variant][sortedItems[cursor].type]);
            panelColor = 0xBE0404;
            panelAccent = 0x950505;
        }
        }

    /**
     * Lays out the menu from frame-layout rects written into canvas.tempCoords. It draws the white
     * preview box, the item centred in an inner box, blinking arrows, a hint for non-scoring items
     * and the coloured description band.
     */
    private void drawBonusMenu(Graphics g)
        {
        drawBackground(g);

        canvas.paintPanel(g, 3, panelPhase, false);

        canvas.getSpriteView(canvas.slotMenu).getTileImage()
                .getFrameLayout(panelPhase, 0, canvas.tempCoords);

        g.setColor(0xFFFFFF);
        // tempCoords holds five ints (x, y, w, h, id) per layout rect; entries 20–23 are the fifth
        // rect, the preview area.
        g.fillRect(canvas.tempCoords[20],
            canvas.tempCoords[21],
            canvas.tempCoords[22],
            canvas.tempCoords[23]);

        g.setColor(PANEL_COLORS[0]);

        // Items that spawn in the safe strip get the safe-strip colour behind them.
        if (spawnColumns[variant][sortedItems[cursor].type] == 0)
            g.setColor(0x94CECE);

        int half = GameCanvasScreen.lineHeight / 2;
        int x = canvas.tempCoords[20] + half;
        int y = canvas.tempCoords[21] + half;
        int w = canvas.tempCoords[22] - 2 * half;
        int h = canvas.tempCoords[23] - half - GameCanvasScreen.lineHeight;

        g.fillRect(x, y, w, h);

        canvas.getFrame(34, 18).draw(g, x + w / 2, y, 0);

        g.setClip(x, y, w, h);

        int itemHeight = canvas.getSpriteView(sortedItems[cursor].spriteIndex).getHeight(0);
        int offsetY = canvas.getSpriteView(sortedItems[cursor].spriteIndex).getOffsetY(0);
        int itemWidth = canvas.getSpriteView(sortedItems[cursor].spriteIndex).getWidth(0);
        int offsetX = canvas.getSpriteView(sortedItems[cursor].spriteIndex).getOffsetX(0);

        // center the item inside the preview box
        int itemX = x + w / 2 + itemWidth / 2 - (itemWidth + offsetX);
        int itemY = y + h / 2 + itemHeight / 2 - (itemHeight + offsetY);

        canvas.getSpriteView(sortedItems[cursor].spriteIndex).draw(g, itemX, itemY, 0);

        g.setClip(0, 0, 240, 320);

        // The arrows show for the first half of each 1000 ms cycle, and only where the cursor can
        // still move.
        if (cycleTime < cycleLength / 2) {
            canvas.applyFontSize((byte) 2);

            if (cursor > 0)
                canvas.drawString(g, "<", canvas.tempCoords[20], y + h / 2, Graphics.TOP | Graphics.HCENTER);

            if (cursor < sortedItems.length - 1)
                canvas.drawString(g, ">", canvas.tempCoords[20] + canvas.tempCoords[22], y + h / 2, Graphics.TOP | Graphics.HCENTER);
        }

        if (!sortedItems[cursor].collectible) {
            canvas.applyFontSize((byte) 0);
            canvas.drawString(g, canvas.getText((short) 87), 120, y + h, Graphics.TOP | Graphics.HCENTER);
        }

        // The description band is centred between rect 4's top and the footer, two lines tall plus
        // 6-pixel borders.
        int top = canvas.tempCoords[16];
        int center = top + (320 - GameCanvasScreen.footerHeight - top) / 2;
        int border = 6;
        int bandHeight = 2 * GameCanvasScreen.lineHeight + 2 * border;
        int bandY = center - bandHeight / 2;

        g.setColor(panelColor);
        g.fillRect(0, bandY, 240, bandHeight);

        g.setColor(panelAccent);
        g.fillRect(0, bandY, 240, border);
        g.fillRect(0, bandY + bandHeight - border, 240, border);

        canvas.applyFontSize((byte) 0);
        canvas.paintWrappedText(g, descriptionText, 120, bandY + bandHeight / 2, 240, true);
        }

    /**
     * Resets the tally state. If any target was collected, that type moves to the front of
     * sortedItems and the rest of the scoring types are sorted again by score, so the tally shows
     * the target first.
     */
    private void prepareBonusSlots()
        {
        currentIndex = 0;
        slideStart = true;
        phaseState = -1;
        phaseTimer = 0;
        rowText = "";
        fillTime = 0;
        halfReached = false;
        fillAmount = 0;
        thresholdIndex = 0;
        fillMax = bonusPoints;
        shaking = false;
        bonusDone = false;
        bonusPhase = false;
        allSlid = false;
        fullReached = false;
        hintShown = false;
        hintArmed = false;

        if (remainingTargets < 10) {
            // bring the target type to the front, then sort the rest
            for (int i = 0; i < unlockedCount; i++) {
                if (sortedItems[i].type == targetType) {
                    BonusItem tmp = sortedItems[0];
                    sortedItems[0] = sortedItems[i];
                    sortedItems[i] = tmp;
                }
            }

            for (int i = 1; i < unlockedCount; i++) {
                int min = i;

                for (int j = i + 1; j < unlockedCount; j++) {
                    int type = sortedItems[j].type;
                    int minType = sortedItems[min].type;

                    if (scoreValues[variant][type] < scoreValues[variant][minType])
                        min = j;
                }

                BonusItem tmp = sortedItems[min];
                sortedItems[min] = sortedItems[i];
                sortedItems[i] = tmp;
            }
        }
        }

    /**
     * Runs one frame of the tally. Rows slide in from the right at 8 pixels per frame, each with
     * its count. A row with a nonzero count stops at a fixed point for a 1 s and 4 s animation,
     * then leaves left. After the last scoring row the rows cycle again without stopping. The
     * meter, side and top sprites react to the fill.
     */
    private void updateBonusCollect()
        {
        switch (phaseState) {
        case -1:
            canvas.getSpriteView(meterSprite).setAnimation(0);
            canvas.getSpriteView(sideSprite).setAnimation(0);

            if (variant == 0)
                canvas.queueTone(2);
            else
                canvas.queueTone(1);

            phaseState++;
            break;
        case 0:
            phaseTimer += frameTime;

            if (phaseTimer > 2000) {
                phaseTimer = 0;
                phaseState++;
            }
            break;
        case 1: {
            // offsetX keeps wide sprites fully off screen at the start and decides when the row
            // has fully left.
            int offsetX = canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).getOffsetX(0);

            if (slideStart) {
                slideStart = false;
                slideX = 240 + Math.abs(offsetX);

                if (!allSlid)
                    canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).setAnimation(0);

                hintShown = false;
            }

            canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).getTileImage()
                    .getFrameRect(0, 0, boxBuf);

            short count = collectedCounts[sortedItems[currentIndex].type];

            rowText = count + " x " + scoreValues[variant][sortedItems[currentIndex].type];

            phaseTimer += frameTime;

            // The 8-pixel steps run only while the row is not paused.
            if (phaseTimer > 1) {
                if (bonusPhase) {
                    bonusTime += frameTime;

                    switch (bonusStep) {
                    case 0:
                        if (bonusTime > 1000) {
                            if (variant == 0 && sortedItems[currentIndex].type == 8)
                                canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).setAnimation(2);
                            else
                                canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).setAnimation(1);

                            bonusStep++;
                        }
                        break;
                    case 1:
                        if (bonusTime > 4000) {
                            bonusPhase = false;
                            bonusDone = true;
                            bonusStep = 0;
                        }
                        break;
                    default:
                        break;
                    }
                } else {
                    phaseTimer = 0;
                    slideX -= 8;
                }

                // The stopping point is frame 7 of sprite 17's x. Rows with a count of 0 never
                // stop.
                if (!bonusDone && !bonusPhase
                        && slideX <= canvas.getFrame(17, 7).posX
                        && collectedCounts[sortedItems[currentIndex].type] > 0) {
                    bonusStep = 0;
                    bonusTime = 0;
                    bonusPhase = true;
                }

                // the item has left the screen: move to the next one
                if (slideX + boxBuf[2] + offsetX + canvas.stringWidth(rowText) < 0) {
                    slideStart = true;
                    currentIndex++;

                    // Once every scoring row has passed, the screen shakes and allSlid keeps
                    // bonusDone set, so later passes do not stop again.
                    if (currentIndex == unlockedCount) {
                        currentIndex = 0;
                        shaking = true;
                        shakeTimer = 0;
                        allSlid = true;
                    }

                    if (!allSlid)
                        bonusDone = false;
                }
            }
            break;
        }
        default:
            break;
        }

        if (hintShown && hintArmed) {
            fillTime += frameTime;
            // Target fill is a tenth of fillMax per collected target. For example,
            // remainingTargets 4 gives 6 * 50000 = 300000 of 500000, reached over 3000 ms.
            int target = (10 - remainingTargets) * (fillMax / 10);
            fillAmount = canvas.computeBarWidth(fillTime, 3000, target);
        }

        // At the end of a meter cycle: above half full, there is a 10% chance of switching to
        // animation 1, or a certain switch past three quarters. At half or less there is a 1%
        // chance of switching back.
        if (canvas.getSpriteView(meterSprite).getFrameIndex() == fillThresholds[thresholdIndex] - 1) {
            if (fillAmount > fillMax >> 1) {
                if (randomInt(random, 100, true) < 10 || fillAmount > 3 * (fillMax / 4)) {
                    thresholdIndex = 1;
                    canvas.getSpriteView(meterSprite).setAnimation(1);
                }
            } else if (randomInt(random, 100, true) < 1) {
                thresholdIndex = 0;
                canvas.getSpriteView(meterSprite).setAnimation(0);
            }
        }

        if (fillAmount > fillMax >> 1) {
            if (!halfReached) {
                halfReached = true;
                canvas.getSpriteView(sideSprite).setAnimation(1);
            }

            if (!fullReached && fillAmount == fillMax) {
                fullReached = true;
                canvas.getSpriteView(topSprite).setAnimation(1);
            }
        }

        // Shaking jitters everything by 0 to 3 pixels. The all-rows shake stops after 1 s, but a
        // fill above three quarters keeps the jitter going.
        if (!shaking && fillAmount <= 3 * (fillMax / 4))
            shakeOffset = 0;
        else {
            shakeOffset = randomInt(random, 4, true);
            shakeTimer += frameTime;

            if (shakeTimer > 1000)
                shaking = false;
        }

        // The hint and fill start once the target row's item shows its collect animation
        // (animation 2 for variant 0 type 8, otherwise 1). Texts 56 to 65 are used, or 66 to 75
        // when five or fewer targets are left.
        if (sortedItems[currentIndex].type == targetType && !hintShown && !hintArmed
                && remainingTargets < 10
                && (variant == 0 && sortedItems[currentIndex].type == 8
                        && canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).getAnimation() == 2
                        || canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).getAnimation() == 1)) {
            hintShown = true;
            hintArmed = true;

            int pick = randomInt(random, 10, true);
            int offset = 0;

            if (remainingTargets <= 5)
                offset = 10;

            hintMessage = canvas.getText((short) (56 + offset + pick));
        }

        canvas.getSpriteView(meterSprite).animate(frameTime);
        canvas.getSpriteView(sideSprite).animate(frameTime);
        canvas.getSpriteView(topSprite).animate(frameTime);

        animateItems(frameTime);
        }

    /**
     * Draws the backdrop and meter with the shake offset, clips the gradient to fillWidth so the
     * bar fills from the left, then draws the top sprite, the current row, the side sprite and any
     * hint below the bar.
     */
    private void drawBonusCollect(Graphics g)
        {
        (variant == 0 ? canvas.getFrame(15, 0) : canvas.getFrame(16, 0)).draw(g, 0, shakeOffset, 0);

        canvas.getSpriteView(meterSprite).draw(g, 0, shakeOffset, 0);

        int barX = 120;
        int barY = 5 + Math.abs(canvas.getSpriteView(topSprite).getOffsetY(0));

        canvas.getSpriteView(topSprite).getTileImage().getFrameLayout(0, 0, canvas.tempCoords);

        fillWidth = canvas.computeBarWidth(fillAmount, fillMax, canvas.tempCoords[2]);

        g.setClip(barX + canvas.tempCoords[0], barY + canvas.tempCoords[1], fillWidth, canvas.tempCoords[3]);

        canvas.paintGradient((byte) 0,
            GameCanvasScreen.accentColorsA,
            g,
            barX + canvas.tempCoords[0],
            barY + canvas.tempCoords[1],
            canvas.tempCoords[2],
            canvas.tempCoords[3]);

        g.setClip(0, 0, 240, 320);

        canvas.getSpriteView(topSprite).draw(g, barX, barY, 0);

        int textY = barY + (canvas.getSpriteView(topSprite).getHeight(0) + canvas.getSpriteView(topSprite).getOffsetY(0));

        if (!slideStart) {
            Sprite frame;

            if (spawnColumns[variant][sortedItems[currentIndex].type] == 0)
                frame = variant == 0 ? canvas.getFrame(15, 1) : canvas.getFrame(16, 1);
            else
                frame = variant == 0 ? canvas.getFrame(15, 2) : canvas.getFrame(16, 2);

            short posY = frame.posY;

            canvas.getSpriteView(sortedItems[currentIndex].spriteIndex)
                    .draw(g, this.slideX, shakeOffset + slideY + posY, 0);

            // During the item's animation its extra sprite is drawn at the stored offsets, and the
            // item is marked collected.
            if (bonusStep == 1 && extras[variant][sortedItems[currentIndex].type * 3] > -1) {
                sortedItems[currentIndex].collected = true;

                canvas.getSpriteView(sortedItems[currentIndex].extraSprite)
                        .draw(g,
                            this.slideX + extras[variant][sortedItems[currentIndex].type * 3 + 1],
                            shakeOffset + slideY + posY - extras[variant][sortedItems[currentIndex].type * 3 + 2],
                            0);
            }

            // The "count x points" text only appears once the item has left animation 0, centred
            // below the sprite.
            if (canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).getAnimation() > 0) {
                int itemBottom = canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).getHeight(0)
                        + canvas.getSpriteView(sortedItems[currentIndex].spriteIndex).getOffsetY(0);
                int rowY = slideY + posY + itemBottom;

                canvas.applyFontSize((byte) 2);
                canvas.drawString(g, rowText, slideX, shakeOffset + rowY, Graphics.TOP | Graphics.HCENTER);
            }
        }

        Sprite side = variant == 0 ? canvas.getFrame(15, 3) : canvas.getFrame(16, 3);

        canvas.getSpriteView(sideSprite).draw(g, side.posX, shakeOffset + side.posY, 0);

        if (hintShown) {
            canvas.applyFontSize((byte) 0);
            canvas.paintWrappedText(g, hintMessage, 120, textY - 5, 240, false);
        }
        }

    private byte pickBonusType()
        {
        // Sets up the five rows of the bonus intro and picks the target from the collectible
        // entries of sortedItems; unlockedCount must be above 0. slideTargetY holds the rows'
        // target y.
        slideStartX = new int[5];
        slideTargetY = new int[5];
        slideCurX = new int[5];
        slideCurY = new int[5];
        slideVisible = new boolean[5];

        slideStartX[0] = 120;
        slideTargetY[0] = GameCanvasScreen.paddedLineHeight >> 1;
        slideStartX[1] = 120;
        slideTargetY[1] = slideTargetY[0] + 2 * GameCanvasScreen.paddedLineHeight;
        slideStartX[2] = 120;
        slideTargetY[2] = (320 - GameCanvasScreen.footerHeight) / 2;
        slideStartX[3] = 120;
        slideTargetY[3] = 320 - GameCanvasScreen.footerHeight - 3 * GameCanvasScreen.paddedLineHeight;
        slideStartX[4] = 120;
        slideTargetY[4] = 320 - GameCanvasScreen.footerHeight - 3 * (GameCanvasScreen.paddedLineHeight / 2);

        // Only the first unlockedCount entries, which are the scoring types, can be picked.
        pickIndex = (byte) randomInt(random, unlockedCount, true);

        bonusDisplayCount = 10;
        introTimer = 0;
        introStep = -1;

        return (byte) sortedItems[pickIndex].type;
        }

    /**
     * Plays the five-row intro. Row 0 drops in at 6 pixels per frame, rows 1 and 3 appear in
     * place, the item row slides in from the right, and row 4 rises from the bottom. The title
     * then flickers for 400 ms. Either key skips to play at any step.
     */
    private void updateBonusIntro()
        {
        switch (introStep) {
        case -1:
            slideCurX[0] = slideStartX[0];
            slideCurY[0] = -GameCanvasScreen.paddedLineHeight;
            slideVisible[0] = true;
            introStep++;
            // falls through
        case 0:
            slideCurY[0] += 6;

            if (slideCurY[0] >= slideTargetY[0]) {
                slideCurY[0] = slideTargetY[0];
                introStep++;
            }
            break;
        case 1:
            slideCurX[1] = slideStartX[1];
            slideCurY[1] = slideTargetY[1];
            slideVisible[1] = true;
            slideVisible[2] = true;
            // The item row starts just off the right edge, including its anchor offset.
            slideCurX[2] = 240 + Math.abs(canvas.getSpriteView(sortedItems[pickIndex].spriteIndex).getOffsetX(0));
            slideCurY[2] = slideTargetY[2];
            introStep++;
            break;
        case 2:
            slideCurX[2] -= 6;

            if (slideCurX[2] <= slideStartX[2]) {
                slideCurX[3] = slideStartX[3];
                slideCurY[3] = slideTargetY[3];
                slideVisible[3] = true;
                slideVisible[4] = true;
                slideCurX[4] = slideStartX[4];
                slideCurY[4] = 320;
                introStep++;
            }
            break;
        case 3:
            slideCurY[4] -= 6;

            if (slideCurY[4] <= slideTargetY[4]) {
                slideCurY[4] = slideTargetY[4];
                introTimer = 0;
                introStep++;
            }
            break;
        case 4:
            introTitle = Integer.toString(bonusPoints);
            scrollOffset = 0;
            introTimer += frameTime;

            // After 400 ms the plain number gets its decoration and the intro stops changing.
            if (introTimer > 400) {
                introTitle = "*** " + Integer.toString(bonusPoints) + " ***";
                introStep++;
                break;
            }

            scrollOffset += randomInt(random, 4, true);
            break;
        default:
            break;
        }

        if (canvas.isSelectPressed() || canvas.isSoftLeftPressed())
            setState(STATE_PLAYING);
        }

    /**
     * Draws the intro rows that are visible at their current positions, each shifted by
     * scrollOffset, over a background chosen by variant.
     */
    private void drawBonusIntro(Graphics g)
        {
        g.setColor(PANEL_COLORS[variant]);

        if (spawnColumns[variant][sortedItems[pickIndex].type] == 0)
            g.setColor(0x94CECE);

        g.fillRect(0, 0, 240, 320);

        if (slideVisible[0]) {
            canvas.paintGradient((byte) 1,
                GameCanvasScreen.accentColorsB,
                g,
                0,
                scrollOffset + slideCurY[0],
                240,
                GameCanvasScreen.lineHeight);

            canvas.applyFontSize((byte) 0);
            canvas.drawString(g, canvas.getText((short) 138), slideCurX[0], scrollOffset + slideCurY[0], Graphics.TOP | Graphics.HCENTER);
        }

        if (slideVisible[1]) {
            canvas.applyFontSize((byte) 2);
            canvas.drawString(g, canvas.getText((short) 139), slideCurX[1], scrollOffset + slideCurY[1], Graphics.TOP | Graphics.HCENTER);
        }

        if (slideVisible[2]) {
            canvas.getSpriteView(sortedItems[pickIndex].spriteIndex).getTileImage()
                    .getFrameRect(0, 0, boxBuf);

            canvas.currentText = bonusDisplayCount + " x ";

            int itemRight = canvas.getSpriteView(sortedItems[pickIndex].spriteIndex).getWidth(0)
                    + canvas.getSpriteView(sortedItems[pickIndex].spriteIndex).getOffsetX(0);
            int itemBottom = canvas.getSpriteView(sortedItems[pickIndex].spriteIndex).getHeight(0)
                    + canvas.getSpriteView(sortedItems[pickIndex].spriteIndex).getOffsetY(0);
            int textX = slideCurX[2] - canvas.stringWidth(canvas.currentText) - itemRight;
            int push = 0;

            // keep the text on screen by pushing the item to the right
            if (textX < GameCanvasScreen.lineHeight >> 1) {
                push = Math.abs(GameCanvasScreen.lineHeight - textX);
                textX = GameCanvasScreen.lineHeight >> 1;
            }

            canvas.getSpriteView(sortedItems[pickIndex].spriteIndex)
                    .draw(g, slideCurX[2] + push, scrollOffset + slideCurY[2] + boxBuf[3] / 2, 0);

            int textY = slideCurY[2] - itemBottom / 2;

            canvas.applyFontSize((byte) 2);
            canvas.drawString(g, canvas.currentText, textX, scrollOffset + textY, Graphics.TOP | Graphics.LEFT);
        }

        if (slideVisible[3])
            canvas.drawString(g, canvas.getText((short) 140), slideCurX[3], scrollOffset + slideCurY[3], Graphics.TOP | Graphics.HCENTER);

        if (slideVisible[4]) {
            canvas.applyFontSize((byte) 0);
            canvas.paintGradient((byte) 1,
                GameCanvasScreen.accentColorsB,
                g,
                0,
                scrollOffset + slideCurY[4],
                240,
                GameCanvasScreen.lineHeight);
            canvas.drawString(g, introTitle, slideCurX[4], scrollOffset + slideCurY[4], Graphics.TOP | Graphics.HCENTER);
        }
        }

    /**
     * Starts a message one line above the top. update() is then blocked until updateMessage lets
     * it go.
     */
    private void showMessage(String message)
        {
        this.message = message;
        this.messageActive = true;
        this.messageY = (short) (-(GameCanvasScreen.lineHeight));
        this.messageX = 0;
        this.messagePhase = 0;
        messageTimer = 0;
        }

    /**
     * Slides the active message down, holds it near the middle until select is pressed, then lets
     * it continue off the bottom. Finishing sets titleDone. It returns true while the message is
     * active.
     */
    private boolean updateMessage()
        {
        if (messageActive) {
            // This timer uses the canvas's static frameTime. It runs from 0 to 1500, then jumps to
            // -1500 and climbs again, so the text alternates every 1.5 s.
            messageTimer += GameCanvasScreen.frameTime;
            if (messageTimer > messageDuration) messageTimer = -messageDuration;

            // phase 1 waits in the middle of the screen for a key press
            if (messagePhase == 1) {
                if (canvas.isSelectPressed()) messagePhase = 2;
                return messageActive;
            }

            messageX += frameTime;
            messageY = (short) canvas.computeBarWidth(messageX,
                500,
                320);

            // The message stops one pixel below the point where a padded line would be centred on
            // y 160. Phase 2 skips this check so the message can move on.
            if (messageY >= 160
                    - GameCanvasScreen.paddedLineHeight / 2
                    && messagePhase != 2) {
                messageY = (short) (160
                        - GameCanvasScreen.paddedLineHeight / 2 + 1);
                messagePhase = 1;
            }

            if (messageY >= 320) {
                titleDone = true;
                messageActive = false;
            }

        }

        return messageActive;
        }

    private void drawMessage(Graphics g)
        {
        if (messageActive) {

            // While messageTimer is negative, text 35 replaces the message.
            canvas.currentText = (messageTimer < 0 ? canvas.getText((short) 35) : message);

            canvas.applyFontSize((byte) 2);

            canvas
                  .paintGradient((byte) 1,
                      GameCanvasScreen.accentColorsC,
                      g,
                      screenWidth >> 1,
                      messageY,
                      240,
                      GameCanvasScreen.lineHeight);

            canvas
                    .drawString(g, canvas.currentText, screenWidth >> 1, messageY, Graphics.TOP | Graphics.HCENTER);
            }
        }

    }
