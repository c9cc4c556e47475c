/*
 * Runs a 240×320 MIDP game shell as a state machine driven by onTick and paintScreen. It covers a
 * splash sequence, a bouncing intro, a stack of Menu pages, the GameScreen scene, score tables
 * with name entry, scrolling text pages and an SMS send form. Resources load one step per tick
 * through loadNextResource, and while loading is set both the state logic and normal painting are
 * replaced by the progress bar. Sprites, tile images and sprite views sit in index-addressed
 * tables that acquireSlot fills and the release methods clear. When pageActive is set, keys go to
 * the top Menu, which calls back into handleKey; otherwise the static state picks the update and
 * paint code, and settings (record 1) and two five-entry score tables (record 0) persist through
 * readRecord and writeRecord.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.TextMessage;

/**
 * Builds on GameBaseCanvas, whose input, text, record and frame-timing helpers (updateInput,
 * wasKeyPressed, drawString, readRecord, getFrameTime and others) are used throughout; most
 * geometry here is fixed to 240 by 320 pixels.
 */
public class GameCanvasScreen extends GameBaseCanvas {

    public GameCanvasScreen(MIDlet midLet) {
        super(midLet);
    }

    /**
     * Created by createScene on the first entry to state 7 and reused afterwards; it is updated
     * only in state 7 with no page open, and paintPage also draws it behind a page whose panel is
     * not marked visible.
     */
    public GameScreen scene;

    public static boolean trialMode = false;

    /**
     * Top-level screen state. Values seen here: -1 start, 0, 1, 2 and 4 timed overlays, 3 intro, 5
     * after the menu load, 6 opens the first page, 7 scene, 8 and 14 scrolling text, 9 score
     * tables, 10 name entry, 11 delayed exit, 12 phone entry, 13 a single message panel.
     */
    public static int state = -1;
    private int previousState;

    /**
     * Elapsed time of the last frame from getFrameTime, copied at the start of each onTick; the
     * countdown, slide and blink timers in this class step by it.
     */
    public static int frameTime;

    private boolean loading;
    /**
     * loadStep counts steps within loadPhase; loadPhase 0 is the splash set, 1 the menu set, 2 the
     * scene's own resources, and -1 means nothing is loading.
     */
    private int loadStep;
    private int loadPhase;

    /**
     * Step count per loadPhase, used as the denominator of the progress bar: phase 0 runs steps 0
     * to 4 and phase 1 steps 0 to 3.
     */
    private static final byte[] barSteps = {4, 3, 5, 5, 3};

    /**
     * Font sprites from loader id 4097; fontSpritesAlt is the same set recoloured with data from
     * id 4099, and applyFontSize picks between them.
     */
    private Sprite[] fontSprites;
    private Sprite[] fontSpritesAlt;

    // Handles to sprite displays
    public short slotIcon;
    public short slotMenu;
    public short slotIconAlt;
    public short slotBadge;
    public short slotExtra;
    public short slotHeader;

    public byte languageIndex;

    private TonePlayer tonePlayer;
    /**
     * toneIds and toneModes are indexed by the tone index passed to playTone; only indices 0 to 2
     * have an id, and toneModes also decides in queueTone and onEvent whether a queued tone may
     * start.
     */
    private static final int[] toneIds = {8194, 8192, 8193};

    private static final byte[] toneModes = {-1, -1, -1, -1, 1};

    // -1 means no tone is queued
    private static int pendingToneIndex = -1;

    // -1 means no tone is loaded
    private static int activeTone = -1;

    public boolean vibrationEnabled = false;

    /**
     * Set once the header and menu slots exist, so running load phase 1 again after a game does
     * not acquire them a second time.
     */
    private boolean menuSlotsTaken;
    private boolean textsLoaded;

    public String currentText;
    public String currentLine;

    public boolean exitRequested;

    /**
     * Set at the start of onEvent and cleared at the end of onTick; queueTone reads it to hold
     * back tones whose mode is 1 while it is set.
     */
    public boolean handlingEvent;

    public String downloadUrl;

    public static boolean musicEnabled = true;
    public static boolean autoContinue = true;

    public byte pendingAction = 0;

    /**
     * Font metrics refreshed by every applyFontSize call, so they describe whichever font was
     * selected last; layout code selects its font before reading them.
     */
    public static int lineHeight;
    public static int paddedLineHeight;
    public static int lineGap;

    public static byte currentFontSize;

    private boolean hintShown;

    /**
     * Text ids of the soft-key labels, drawn by paintFooter as getText(93 + id); for example label
     * 3 shows text 96, and -1 hides the label.
     */
    private byte leftLabelId = -1;
    private byte rightLabelId = -1;

    /**
     * Loading bar size in pixels; paintFade centres it at x = 120 - barWidth / 2, which is 60 for
     * the default width of 120.
     */
    private short barWidth = 120;
    private short barHeight = 32;

    public Sprite overlaySprite = null;

    private int overlayColor = 0;

    /**
     * introPhase steps 0 to 4 through updateIntro; scrollX and scrollY are the offsets it animates
     * and the intro and overlay painters read.
     */
    private byte introPhase;
    private int scrollX;
    private int scrollY;
    private int scrollTarget = 0;
    private int scrollDamping = 2;
    private byte scrollDirection = 0;
    private int scrollSpeed = 1;

    public static int screenWidth;
    public static int screenHeight;
    public static int canvasWidth;
    public static int canvasHeight;

    private boolean gameStarted;

    public static int headerTop;
    public static int footerHeight;
    public static int footerY;
    public static int labelBoxWidth;
    public static int labelBoxHeight;
    /**
     * Panel rectangles as x, y, width, height, filled from sprite frame layouts in
     * initFooterLayout; panel 0 comes from the slotIcon tile and panels 1 to 3 from the slotMenu
     * tile.
     */
    public short[][] panelRects = new short[4][4];
    public boolean[] panelVisible = new boolean[4];
    public int[] panelColors = new int[4];

    /**
     * Scratch array that getFrameRect and getFrameLayout write into; each caller reads it straight
     * after its own call, since the next call overwrites it.
     */
    public int[] tempCoords = new int[25];

    private boolean footerShown;

    public static boolean soundEnabled = true;

    private boolean overlayDrawn;

    /**
     * Countdown shared by the timed states 0, 1, 2, 4 and 11 and by intro phases 1 and 3;
     * changeState and updateIntro reload it.
     */
    private int timer;

    /**
     * Holds the last wrapText result as (start, length) pairs; each layout or paint call that
     * wraps text overwrites it.
     */
    public static short[] lineBreaks;
    /**
     * Work buffer for wrapText, room for 50 (start, length) pairs before the result is copied out.
     */
    private static short[] lineBreakBuffer = new short[100];

    // the current content of the menu panel
    private Menu page;
    private boolean pageActive = false;
    /**
     * Menus opened by openPage, newest last; popPage returns to the one below and clearPages
     * empties it.
     */
    private Vector pageStack = new Vector();

    /**
     * Maps a sprite table index to the loader id used by loadPrimarySprite and
     * loadAlternateSprite; indices initResourceIds leaves unset hold 0.
     */
    private short[] resourceIds;
    public final int spriteSlotCount = 80;
    /**
     * Loaded sprite frames per table index; getFrame and getSpriteFrames prefer an
     * alternateSprites entry over the primary one.
     */
    public Sprite[][] primarySprites;
    public Sprite[][] alternateSprites;

    public TileImage[] tileImages;

    public SpriteInstance[] spriteViews;

    /**
     * tileIds records which loader id each tileImages slot holds, -1 when free. instanceTileSlot
     * and instanceResourceId remember, per sprite view, the tile slot and table index that
     * releaseSpriteView frees.
     */
    public short[] tileIds;
    public byte[] instanceTileSlot;
    public byte[] instanceResourceId;

    private short tileCount = 0;
    private short instanceCount = 0;

    /**
     * releaseDynamicSpriteViews keeps the sprite views below this index. With the load order here,
     * these are slotHeader and slotMenu.
     */
    public static short firstFreeTile = 2;

    /**
     * Text table loader id per languageIndex, read by loadLanguage.
     */
    public short[] textTableIds = {5122};

    /**
     * Wrapped lines of the current text page from loadTextLines; textLineFlags marks which lines
     * paintTextList draws as centred headings.
     */
    private Vector textLines = null;
    private Vector textLineFlags = null;

    private int textScrollIndex = 0;

    /**
     * Set by paintTextList when the last line is on screen and cleared by scrolling up;
     * scrollTextList stops moving down while it is set.
     */
    private boolean textAtEnd = false;
    /**
     * 0 makes updateNameEntry rebuild the score layout and 1 means the layout is ready;
     * paintNameEntry draws nothing while it is 0.
     */
    private static byte layoutStep = 0;
    /**
     * Set by checkHighScore when a score reaches the table, cleared when the score is below the
     * fifth entry or once name entry is confirmed; state 5 goes to name entry while it is set.
     */
    private static boolean newRecordPending;
    /**
     * Row counts for the name entry layout: topRows lines for the title and bottomRows rows before
     * the five score rows, which hold the column headings.
     */
    private static byte topRows = 1;
    private static byte bottomRows = 1;
    /**
     * Texts of the score screen: 0 the title, 1 and 2 the column headings, then name and score of
     * row r at 3 + 2r and 4 + 2r for rows 0 to 4; labelX and labelY hold their positions.
     */
    public static String[] displayLines = new String[13];
    public short[] labelX = new short[13];
    public short[] labelY = new short[labelX.length];
    public int selectedRow;
    public int currentChar;
    public int cursorPos;
    public short blinkTick;
    public byte entryPhase;
    /**
     * Last name typed, four characters, saved in the settings record and used as the starting name
     * of a new score.
     */
    public byte[] entryChars = new byte[]{'A', 'A', 'A', 'A'};
    /**
     * Two score sets of five scores each, highest first in the defaults; highScoreNames holds four
     * name bytes per score, row r at r × 4.
     */
    public int[][] highScores;
    public byte[][] highScoreNames;
    public int pendingScore;
    public boolean recordsSaved = false;
    public boolean recordsLoaded = false;
    public byte[] charBuffer = new byte[1];
    public String charString;
    /**
     * Slide animation of the score tables in state 9, advanced by paintNameEntry.
     */
    private int slideOffset;
    private int slideDelta;
    private int slideTimer;
    private int slidePhase;
    private int slideCount;
    private int pauseTimer;
    private byte selectedSide = 0;
    /**
     * Characters from keyPressed for name entry; keyQueueIndex points at the newest entry and is
     * -1 when the queue is empty.
     */
    public int[] keyQueue = new int[5];
    public int keyQueueIndex = -1;
    /**
     * Phone entry steps: 0 typing, 4 sending, 2 waiting for a result, 3 showing it, 5 a follow-up
     * message.
     */
    private byte phoneState = 0;
    private int smsStatus;
    /**
     * Port appended to the SMS address built in updatePhoneEntry.
     */
    private int port = 16500;
    private SmsConnector smsConnection;
    private int smsSendHandle;
    private String phoneNumber;
    private StringBuffer phoneDigits;
    private static short cursorBlink;
    private String groupedDigits;
    /**
     * Three RGB triples for paintGradient, which gives two colour sections across the loading bar.
     */
    private static final int[] gradientPalette = {240, 218, 255, 148, 117, 166, 56, 15, 77};
    public static final int[] accentColorsA = {255, 255, 255, 255, 255, 0, 255, 0, 0};
    public static final int[] accentColorsB = {80, 151, 18, 255, 255, 107, 80, 151, 18};
    public static final int[] accentColorsC = {77, 0, 77, 252, 168, 92, 77, 0, 77};
    /**
     * Section lengths rewritten by each paintGradient call; its length, 2, sets how many colour
     * sections a gradient can have.
     */
    private static short[] gradientSegments = {400, 400};

    /**
     * Event 0 sets up timing, the sprite tables, the tone player and the screen size; event 1 asks
     * to exit; event 5 restarts a queued tone whose mode is -1. Every event is then passed on to
     * the base class.
     */
    public void onEvent(int eventType) {
        handlingEvent = true;
        if (eventType == 0) {
            // The base class gets a 40 frame interval and caps the frame time it reports at 999.
            setFrameInterval(40);
            setMaxFrameTime(999);

            // initResourceIds runs before initSlots and any loading, because acquireSlot and the
            // loaders index primarySprites and resourceIds.
            initResourceIds();

            initSlots();

            // The tone player starts disabled; queueTone enables it only when vibrationEnabled is
            // set.
            tonePlayer = new GameTonePlayer(this, 10);
            tonePlayer.setEnabled(false);
            // Address later opened through platformRequest from page 9.
            downloadUrl = "http://wap.games.example/xhtml/sciagnijType.jsp?type=j2me_game";
            resetScreenSize();
        } else if (eventType == 1) {
            requestExit();
        } else if (eventType == 5) {
            // pendingToneIndex is -1 when nothing is queued, so only a queued tone is replayed.
            if (pendingToneIndex > -1 && toneModes[pendingToneIndex] == -1) {
                tonePlayer.play(0, pendingToneIndex);
            }
        }

        super.onEvent(eventType);
    }

    /**
     * While loadNextResource reports loading, nothing else runs. Otherwise keys go to the open
     * page when pageActive is set, or the state switch runs the current state's update.
     */
    public void onTick() {
        frameTime = getFrameTime();

        updateInput();

        // The tick that finishes loading returns false, so the state logic runs in that same tick;
        // state 5, for example, moves on as soon as the menu load completes.
        if (!loadNextResource()) {
            if (pageActive) {
                int keyCode = -1;

                // Only one key code reaches the page per tick, checked in this order; with no key
                // pressed the page still gets -1.
                if (isSoftRightPressed()) {
                    keyCode = 12;
                } else if (isSoftLeftPressed()) {
                    keyCode = 11;
                } else if (isSelectPressed()) {
                    keyCode = 10;
                } else if (isUpPressed()) {
                    keyCode = 7;
                } else if (isDownPressed()) {
                    keyCode = 8;
                }

                page.handleKey(keyCode);
                updateCommandKeys();
            } else {
                switch (state) {
                    case -1:
                        changeState(0);
                        break;

                    case 0:
                    case 1:
                    case 2:
                    case 4:

                        // overlayDrawn is set by the first paintOverlay, so the countdown starts
                        // only after the overlay has been painted; while loading, paintScreen
                        // draws only the bar, which keeps state 0's count of 500 from running
                        // during the splash load.
                        if (overlayDrawn) {
                            timer -= frameTime;
                        }

                        // On expiry states 0, 1 and 2 move to the next state and 4 goes to 5;
                        // state 2 leads into the intro, state 3.
                        if (timer < 0) {
                            changeState(state + 1);
                        }

                        break;

                    case 3:
                        updateIntro();
                        break;

                    case 5:
                        // After the menu load, a pending record sends play to name entry (state
                        // 10) instead of state 6.
                        if (newRecordPending) {
                            changeState(10);
                        } else {
                            changeState(6);
                        }
                        break;

                    case 7:
                        updateScene();
                        refreshSoftKeys();
                        break;

                    case 8:
                    // States 8 and 14 differ only in text range and alignment; soft right returns
                    // to the pages by setting page mode again.
                    case 14:
                        scrollTextList();

                        if (isSoftRightPressed()) {
                            enablePageMode();
                        }
                        refreshSoftKeys();
                        break;

                    case 9:
                        updateNameEntry(selectedSide);
                        refreshSoftKeys();
                        break;

                    case 10:
                        updateNameEntry(selectedSide);
                        refreshSoftKeys();
                        break;

                    case 11:
                        // State 11 waits 1000 from changeState before saving and quitting.
                        timer -= frameTime;
                        if (timer < 0) {
                            saveAndExit();
                        }
                        break;

                    case 12:
                        updatePhoneEntry();
                        refreshSoftKeys();
                        break;

                    case 13:
                        if (isSoftRightPressed() || isSelectPressed()) {
                            enablePageMode();
                        }
                        refreshSoftKeys();
                        break;
                }
            }
        }

        handlingEvent = false;
    }

    /**
     * Sizes 2 and 6 pick the recoloured sprite font and all others the normal one; the system font
     * is selected only while the font sprites are absent. Returns the new line height.
     */
    public int applyFontSize(byte fontSize) {
        if ((fontSize == 2) || (fontSize == 6)) {
            // Sizes 2 and 6 use the recoloured sprite set. The system font is used only before the
            // font sprites have loaded.
            if (fontSpritesAlt != null) {
                setFontSprites(fontSpritesAlt);
            }
        } else {

            if (fontSprites != null) {
                setFontSprites(fontSprites);
            }
        }

        if (fontSprites == null) {
            selectSystemFont(0);
        }

        lineHeight = getFontHeight();

        // lineGap is an eighth of the line height with integer division: 16 gives 2 and a
        // paddedLineHeight of 18, and heights under 8 give no gap.
        lineGap = lineHeight / 8;

        paddedLineHeight = lineHeight + lineGap;

        currentFontSize = fontSize;

        return lineHeight;
    }

    private void setButtonLabels(byte leftLabelId, byte rightLabelId) {
        this.leftLabelId = leftLabelId;
        this.rightLabelId = rightLabelId;
    }

    /**
     * Labels while a page is open: modes 6 and 10 show only left label 0; a visible page, or any
     * page in state 7, shows labels 0 and 3.
     */
    public void updateCommandKeys() {
        hintShown = false;

        if (pageActive) {
            if ((page.getMode() == 6) || (page.getMode() == 10)) {
                setButtonLabels((byte) 0, (byte) -1);
            } else {
                if (page.isVisible()) {
                    setButtonLabels((byte) 0, (byte) 3);
                } else if (state == 7) {
                    setButtonLabels((byte) 0, (byte) 3);
                } else {
                    setButtonLabels((byte) 0, (byte) -1);
                }
            }
        }
    }

    /**
     * Sets the footer labels for the current state, starting with both hidden. In state 7 the
     * choice follows GameScreen.state, and during play only right label 4 is set together with
     * hintShown, which paintFooter draws as a bare arrow.
     */
    public void refreshSoftKeys() {
        hintShown = false;

        if (pageActive) {
            if (page.isVisible()) {
                setButtonLabels((byte) 0, (byte) 3);
            } else {
                setButtonLabels((byte) 0, (byte) 3);
            }
        } else {
            setButtonLabels((byte) -1, (byte) -1);
            if (state == 7) {
                if (GameScreen.state == GameScreen.STATE_PLAYING) {
                    hintShown = true;
                    setButtonLabels((byte) -1, (byte) 4);
                } else if (GameScreen.state == GameScreen.STATE_PAUSED) {
                    setButtonLabels((byte) 2, (byte) -1);
                } else if (GameScreen.state == GameScreen.STATE_BONUS_MENU) {

                    if (autoContinue) {
                        setButtonLabels((byte) 1, (byte) -1);
                    } else {
                        setButtonLabels((byte) 7, (byte) -1);
                    }

                } else if (GameScreen.state == GameScreen.STATE_SUBMIT_SCORE) {
                    setButtonLabels((byte) 1, (byte) -1);
                } else if (GameScreen.state == GameScreen.STATE_BONUS_INTRO) {
                    setButtonLabels((byte) 7, (byte) -1);
                }
            } else if ((state == 8) || (state == 9) || (state == 14)) {
                setButtonLabels((byte) -1, (byte) 3);
            } else if (state == 12) {
                if (phoneState == 0) {
                    // The send label appears only once exactly 9 digits are typed, the same limit
                    // getPhoneNumber enforces.
                    if (phoneDigits.toString().length() == 9) {
                        setButtonLabels((byte) 6, (byte) 3);
                    } else {
                        setButtonLabels((byte) -1, (byte) 3);
                    }
                } else if (phoneState == 2) {
                    setButtonLabels((byte) -1, (byte) -1);
                } else if (phoneState == 3) {
                    setButtonLabels((byte) -1, (byte) 4);
                }
            } else if (state == 10) {
                if (newRecordPending) {
                    setButtonLabels((byte) 2, (byte) -1);
                } else {
                    setButtonLabels((byte) -1, (byte) 4);
                }
            }
            if (state == 13) {
                setButtonLabels((byte) -1, (byte) 3);
            }
        }
    }

    /**
     * Resets the clip first because the painters below narrow it. While loading, the progress bar
     * covers the screen and nothing else is drawn this frame.
     */
    public void paintScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);

        if (paintFade(graphics, false)) {
            return;
        }

        if (pageActive) {
            paintPage(graphics);
        } else {
            paintState(graphics);
        }

        paintFooter(graphics);
    }

    /**
     * Draws the open page over its panel; the page tag indexes panelRects, panelVisible and
     * panelColors. Mode 7 pages get only sprites 32 and 21 at the origin as backdrop.
     */
    private void paintPage(Graphics graphics) {
        short currentPanel = page.getTag();

        short x = panelRects[currentPanel][0];
        short y = panelRects[currentPanel][1];
        short width = panelRects[currentPanel][2];
        short height = panelRects[currentPanel][3];

        TileImage menuBackdrop = null;

        Sprite leftExtra = getFrame(32, 0);
        Sprite rightExtra = getFrame(21, 0);

        if (page.getMode() == 7) {
            leftExtra.draw(graphics, 0, 0, 0);
            rightExtra.draw(graphics, 0, 0, 0);
        } else {
            // A panel marked visible gets sprite 32 as backdrop; otherwise, in state 7, the scene
            // is painted behind the page, and it is not updated while a page is open.
            if (panelVisible[currentPanel]) {
                leftExtra.draw(graphics, 0, 0, 0);
            } else if (scene != null) {
                if (state == 7) {
                    scene.paint(graphics);
                }
            }
            // Panel 0 uses the slotIcon tile, panels 1 and 2 the slotMenu tile, with frame 1 for
            // panel 2 and frame 0 otherwise.
            if (currentPanel == 0) {
                menuBackdrop = getSpriteView(slotIcon).getTileImage();
            } else if (currentPanel == 2) {
                menuBackdrop = getSpriteView(slotMenu).getTileImage();
            } else if (currentPanel == 1) {
                menuBackdrop = getSpriteView(slotMenu).getTileImage();
            }

            graphics.setColor(panelColors[currentPanel]);
            graphics.fillRect(x, y, width, height);

            menuBackdrop.drawFrame(graphics, (currentPanel == 2) ? 1 : 0, 0, 0, 0);

            if (panelVisible[currentPanel]) {
                getSpriteView(slotBadge).getTileImage().drawFrame(graphics, 0, 0, 0, 0);

                if (currentPanel != 1) {
                    getSpriteView(slotIconAlt).getTileImage().drawFrame(graphics, 0, 0, 0, 0);
                }
            }
        }
        page.paint(graphics);
    }

    /**
     * Paints the screen when no page is open. States without a case here, such as -1, 5, 6 and 11,
     * draw nothing of their own.
     */
    private void paintState(Graphics graphics) {
        switch (state) {
            case -1:
            case 5:
            case 6:
            default:
                break;

            case 0:
            case 1:
            case 2:
            case 4:
                paintOverlay(graphics, state);
                break;

            case 3:
                paintIntro(graphics);
                break;

            case 7:
                scene.paint(graphics);
                break;

            case 8:
                paintTextList(graphics, Graphics.TOP | Graphics.HCENTER);
                break;

            case 9:
            case 10:
                paintNameEntry(graphics);
                break;

            case 13:
            {
                applyFontSize((byte) 2);

                // Centre of panel 1, around which text 52 is centred both ways.
                int xMidPoint = panelRects[1][0] + (panelRects[1][2] / 2);
                int yMidPoint = panelRects[1][1] + (panelRects[1][3] / 2);

                paintPanel(graphics, 1, 0, true);
                paintWrappedText(graphics, getText((short) 52), xMidPoint, yMidPoint, panelRects[1][2], true);
            }
            break;

            case 12:
                paintPhoneEntry(graphics);
                break;

            case 14:
                paintTextList(graphics, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Draws the footer bar with its two text labels, except during play, where only the hint arrow
     * may show. Nothing is drawn until initFooterLayout sets footerShown.
     */
    private void paintFooter(Graphics graphics) {
        if (!footerShown || (page.getMode() == 7 && state == 6)) {
            return;
        }
        // Centres a text line in the footer: with lineHeight 14, footerHeight is 16 and the labels
        // sit at y = 320 - 8 - 7 = 305.
        int labelY = 320 - (footerHeight / 2) - (lineHeight / 2);

        // The full footer shows whenever a page is open, outside state 7, or in the paused, bonus
        // menu, submit score and bonus intro scene states.
        if (isPageMode() || state != 7 || GameScreen.state == GameScreen.STATE_PAUSED
                || GameScreen.state == GameScreen.STATE_BONUS_MENU || GameScreen.state == GameScreen.STATE_SUBMIT_SCORE
                || GameScreen.state == GameScreen.STATE_BONUS_INTRO) {
            graphics.setColor(1579032);
            graphics.fillRect(0, 320 - footerHeight, 240, footerHeight);

            TileImage footerImage = getSpriteView(slotHeader).getTileImage();
            footerImage.drawFrame(graphics, 0, 0, 320 - footerY, 0);
            footerImage.drawFrame(graphics, 1, ((240 - labelBoxWidth) / 2), 320 - (footerHeight / 2) - (labelBoxHeight / 2), 0);

            applyFontSize((byte) 5);

            if (leftLabelId != -1) {
                currentText = getText((short) (93 + leftLabelId));
                drawString(graphics, currentText, 4, labelY, Graphics.TOP | Graphics.LEFT);
            }

            if (rightLabelId != -1) {
                currentText = getText((short) (93 + rightLabelId));
                // The right label is right-aligned by hand with a 4-pixel margin, matching the
                // left label at x = 4.
                drawString(graphics, currentText, (240 - stringWidth(currentText) - 4), labelY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (hintShown) {
                applyFontSize((byte) 6);
                if (rightLabelId == 4) {
                    currentText = "»";
                    drawString(graphics, currentText, (240 - stringWidth(currentText)) - 4, labelY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    // draws the loading bar, or slides the finished bar in when fade is set
    private boolean paintFade(Graphics graphics, boolean fade) {
        // Runs only while loading or when called with fade; returning true makes paintScreen skip
        // all other drawing.
        if (!loading && !fade) {
            return false;
        }

        if (state == -1) {
            selectSystemFont(4);
        } else {
            applyFontSize((byte) 1);
        }

        int barX = (120 - (barWidth >> 1));
        int barY = 160;
        int barStep = 0;
        int totalBarSteps = 1;
        int xOffset = 0;

        // With fade, xOffset = 240 + scrollX slides the black screen and empty bar in from the
        // right as intro phase 4 moves scrollX toward -240; scrollX -100 gives xOffset 140.
        // Without fade the bar shows loadStep out of barSteps for the phase.
        if (fade) {
            xOffset = 240 + scrollX;
            barX += xOffset;
        } else {
            barStep = loadStep;
            totalBarSteps = barSteps[loadPhase];
        }

        graphics.setColor(0);
        graphics.fillRect(xOffset, 0, 240, 320);

        graphics.setColor(16777215);

        if (textsLoaded) {
            drawString(graphics, getText((short) 91), xOffset + 120, (160 - ((3 * lineHeight) / 2)), Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setClip(barX - 1, barY - 1, barWidth + 2, barHeight + 2);

        graphics.setColor(16777215);

        drawRectOutline(graphics, barX - 1, barY - 1, barWidth + 1, barHeight + 1);

        // Phase 1 at step 2 of 3 with barWidth 120 fills 79 pixels; see computeBarWidth.
        int barWidthFilled = computeBarWidth(barStep, totalBarSteps, barWidth);

        if (!fade) {
            graphics.setColor(gradientPalette[0], gradientPalette[1], gradientPalette[2]);

            graphics.fillRect(barX, barY, barWidthFilled, 1); // top most pixel of loading bar

            graphics.setColor(14483456);

            graphics.fillRect(barX, barY + 1, barWidthFilled, (barHeight - 2));

            // The gradient is painted over the full bar width but clipped to the filled part, so
            // the colours stay in place while the fill grows.
            graphics.setClip(barX, barY + 1, barWidthFilled, (barHeight - 2)); // keep clip rect inside border

            paintGradient((byte) 0, gradientPalette, graphics, barX, barY + 1, barWidth, barHeight - 2);

            graphics.setClip(0, 0, 240, 320);

            graphics.setColor(56, 15, 85); // low color of bar

            graphics.fillRect(barX, (barY + barHeight) - 1, barWidthFilled, 1);
        }

        return true;
    }

    /**
     * Fills the screen with overlayColor and draws overlaySprite at (120 + scrollX, 160) when one
     * is set.
     */
    private void paintOverlay(Graphics graphics, int overlayType) {
        // The colour and sprite are chosen once per overlayDrawn reset. overlayType 0 keeps
        // whatever overlaySprite already holds.
        if (!overlayDrawn) {
            switch (overlayType) {
                case 0:
                    overlayColor = 16777215;
                    break;

                case 1:
                    overlayColor = 16777215;
                    overlaySprite = getFrame(20, 0);
                    break;

                case 2:
                    overlaySprite = getFrame(20, 1);
                    overlayColor = 16777215;
                    break;

                case 3:
                    overlayColor = 16777215;
                    overlaySprite = getFrame(30, 0);
                    break;

                case 4:
                    overlaySprite = getFrame(20, 2);
                    overlayColor = 16777215;
                    break;

                default:
                    break;
            }

            overlayDrawn = true;
        }

        graphics.setColor(overlayColor);
        graphics.fillRect(0, 0, 240, 320);
        if (overlaySprite != null) {
            overlaySprite.draw(graphics, scrollX + 120, 160, 0);
        }
    }

    /**
     * Animates the intro: phase 0 drops sprite 30 and bounces it until it settles at 320, 1 holds,
     * 2 drops it again, 3 holds, and 4 slides everything left before entering state 5.
     */
    private void updateIntro() {
        int scrollTo = 320;

        switch (introPhase) {
            case 0: // bounce the logo down until it settles
                // Falling uses an accelerating step: from scrollY 0 and speed 1 it moves 1, 2, 3
                // and so on, passing 320 after 25 ticks at 325 with speed 26.
                if ((scrollY < scrollTo) && (scrollDirection == 0)) {
                    scrollY += scrollSpeed++;
                } else if ((scrollY >= scrollTo) && (scrollDirection == 0)) {
                    scrollDirection = 1;
                    // Each landing halves the remaining gap to 320, so the targets run 160, 240,
                    // 280, 300, 310, 315, 317, 318.
                    scrollTarget = scrollTarget + (Math.abs((scrollTo - scrollTarget) / scrollDamping));

                    // At target 318 the gap of 2 is within scrollDamping, which ends the bounce
                    // and starts a hold of 3000.
                    if (Math.abs((320 - scrollTarget)) <= scrollDamping) {
                        introPhase++;
                        timer = 3000;
                    }
                } else if ((scrollY > scrollTarget) && (scrollDirection == 1)) {
                    scrollY -= scrollSpeed--;
                } else if ((scrollY <= scrollTarget) && (scrollDirection == 1)) {
                    scrollDirection = 0;

                    // The rising speed counts down; on landing it drops one more when it is a
                    // multiple of 3.
                    if (scrollSpeed % 3 == 0) {
                        --scrollSpeed;
                    }
                }
                break;

            case 1:
                timer -= frameTime;
                if (timer < 0) {
                    introPhase++;
                    scrollY = 0;
                    scrollSpeed = 1;
                }
                break;

            case 2:
                scrollY += scrollSpeed++;

                if (scrollY > 320) {
                    timer = 3000;
                    introPhase++;
                }
                break;

            case 3:
                timer -= frameTime;
                if (timer < 0) {
                    scrollX = 0;
                    scrollSpeed = 1;
                    introPhase++;
                }
                break;

            case 4:
                // Once scrollX reaches -240 the slide is over and the menu load starts through
                // state 5.
                scrollX -= scrollSpeed++;

                if (scrollX <= -240) {
                    scrollX = 0;
                    changeState(5);
                }
                break;
        }
    }

    /**
     * Resetting overlayDrawn each frame makes paintOverlay reapply the colour and sprite of the
     * given type, after which phases 0 and 2 draw sprite 30 at the animated height.
     */
    private void paintIntro(Graphics graphics) {
        switch (introPhase) {
            case 0:
                overlayDrawn = false;
                paintOverlay(graphics, 2);
                overlaySprite = getFrame(30, 0);
                overlaySprite.draw(graphics, 120, scrollY - (overlaySprite.height / 2), 0);
                break;

            case 1:
                overlayDrawn = false;
                paintOverlay(graphics, 3);
                break;

            case 2:
                overlayDrawn = false;
                paintOverlay(graphics, 4);
                overlaySprite = getFrame(30, 0);
                overlaySprite.draw(graphics, 120, 160 + scrollY, 0);
                break;

            case 3:
                overlayDrawn = false;
                paintOverlay(graphics, 4);
                break;

            case 4:
                paintOverlay(graphics, 4);
                // In phase 4 the overlay slides left with scrollX while paintFade draws the
                // loading screen entering from the right.
                paintFade(graphics, true);
                break;
        }
    }

    /**
     * Scales progress/maxProgress to width through thousandths and clamps to 0..width; maxProgress
     * of 0 or less gives 0. Example: 2 of 3 over 120 gives 2000 / 3 = 666, then 666 × 120 / 1000 =
     * 79.
     */
    public int computeBarWidth(int progress, int maxProgress, int width) {
        if (maxProgress <= 0) {
            return 0;
        }

        int bar = (progress * 1000) / maxProgress;
        bar = (bar * width) / 1000;

        if (bar > width) {
            bar = width;
        }
        if (bar < 0) {
            bar = 0;
        }

        return bar;
    }

    public void resetScreenSize() {
        screenWidth = 240;
        screenHeight = 320;

        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
    }

    /**
     * Builds the GameScreen on first use only and hands it the fixed 240×320 size each time.
     */
    private void createScene() {
        resetScreenSize();

        if (scene == null) {
            scene = new GameScreen(this);
        }
        scene.setScreenSize(240, 320, canvasWidth, canvasHeight);
    }

    /**
     * Runs exit work for the state being left, then entry work for the new one. Leaving 7
     * overrides the requested state with 5, so every exit from the scene reloads the menu
     * resources and then goes on to 6 or to name entry.
     */
    public void changeState(int newState) {
        previousState = GameCanvasScreen.state;

        // release what the state being left has loaded
        switch (GameCanvasScreen.state) {
            // The first change out of -1 starts the splash load, which runs while state 0 waits.
            case -1:
                startLoading(0);
                break;

            case 5:
                // Sprites 20 and 30 serve the overlays and the intro, so they are dropped only on
                // the first pass, before gameStarted is set.
                if (!gameStarted) {
                    clearSprite(20);
                    clearSprite(30);
                    overlaySprite = null;
                }
                break;

            case 7:
                stopAllTones();
                scene.releaseResources();
                newState = 5;
                break;
        }

        GameCanvasScreen.state = newState;

        switch (newState) {
            // Timed states: 0 waits 500 and 1 to 4 wait 3000, each counted only after its overlay
            // is painted.
            case 0:
                timer = 500;
                break;

            case 1:
            case 4:
            case 2:
            case 3:
                timer = 3000;
                overlayDrawn = false;
                break;

            case 5:
                startLoading(1);
                break;

            case 6:
                // The first entry opens page 6; later entries open page 0 and restart tone 0. Page
                // 6's handler itself calls changeState(6), which then takes the second branch.
                boolean startedBefore = gameStarted;
                gameStarted = true;

                if (!startedBefore) {
                    clearPages(6);
                } else {
                    clearPages(0);

                    playTone(0);

                    queueTone(0);
                }
                break;

            case 7:
                stopAllTones();
                // Clears the sprite views and tile slots from firstFreeTile up and every primary
                // sprite before building the scene.
                releaseDynamicSpriteViews();
                releaseDynamicTiles();
                clearPrimarySprites();
                createScene();
                break;

            case 8:
                // State 8 shows texts 109 to 135 centred, state 14 texts 146 to 169 left-aligned.
                loadTextLines(109, 135);
                break;

            case 9:
                selectedSide = 0;
                slideCount = 2;
                slideDelta = 0;
                slideTimer = 0;
                pauseTimer = 0;
                slidePhase = 0;
            // State 9 falls through so that it also resets layoutStep.
            case 10:
                layoutStep = 0;

                break;

            case 11:
                timer = 1000;
                break;

            case 12:
                phoneState = 0;
                phoneDigits = new StringBuffer();

                break;

            case 14:
                loadTextLines(146, 169);
                break;
        }
    }

    /**
     * Measures footer and panel geometry from the header, icon and menu tiles, so it needs those
     * slots acquired first; load phase 1 calls it at step 2.
     */
    private void initFooterLayout() {
        applyFontSize((byte) 5);

        headerTop = lineHeight;
        // The footer is one line of font 5 plus two pixels.
        footerHeight = headerTop + 1 + 1;

        TileImage backdropImage = getSpriteView(slotHeader).getTileImage();
        backdropImage.getFrameRect(0, 0, tempCoords);

        // footerY adds the height of header frame 0 to the footer height.
        footerY = footerHeight + tempCoords[3];

        backdropImage.getFrameRect(1, 0, tempCoords);

        labelBoxWidth = tempCoords[2];
        labelBoxHeight = tempCoords[3];

        footerShown = true;

        getSpriteView(slotIcon).getTileImage().getFrameLayout(0, 0, tempCoords);
        int color = 14862465;

        // Panels 0 and 1 start visible, 2 and 3 hidden; all four share one colour.
        panelRects[0][0] = (short) tempCoords[0];
        panelRects[0][1] = (short) tempCoords[1];
        panelRects[0][2] = (short) tempCoords[2];
        panelRects[0][3] = (short) tempCoords[3];
        panelVisible[0] = true;
        panelColors[0] = color;

        TileImage stencil = getSpriteView(slotMenu).getTileImage();
        stencil.getFrameLayout(0, 0, tempCoords);
        panelRects[1][0] = (short) tempCoords[0];
        panelRects[1][1] = (short) tempCoords[1];
        panelRects[1][2] = (short) tempCoords[2];
        panelRects[1][3] = (short) tempCoords[3];
        panelVisible[1] = true;
        panelColors[1] = color;

        stencil.getFrameLayout(1, 0, tempCoords);
        panelRects[2][0] = (short) tempCoords[0];
        panelRects[2][1] = (short) tempCoords[1];
        panelRects[2][2] = (short) tempCoords[2];
        panelRects[2][3] = (short) tempCoords[3];
        panelVisible[2] = false;
        panelColors[2] = color;

        stencil.getFrameLayout(2, 0, tempCoords);
        panelRects[3][0] = (short) tempCoords[0];
        panelRects[3][1] = (short) tempCoords[1];
        panelRects[3][2] = (short) tempCoords[2];
        panelRects[3][3] = (short) tempCoords[3];
        panelVisible[3] = false;
        panelColors[3] = color;
    }

    public void playSound(short soundId) {
        if (soundEnabled) {
            playSoundEffect(soundId);
        }
    }

    /**
     * Does one load step per call and returns whether loading is still on. Phases 0 and 1 advance
     * loadStep after each step and end with finishLoading; phase 2 asks the scene to load step
     * loadStep until it reports completion.
     */
    private boolean loadNextResource() {
        switch (loadPhase) {
            case 0: // splash screen resources
                switch (loadStep) {
                    case 0:
                        // Fonts load first so the loading screen's text can use them from the next
                        // frame on.
                        fontSprites = ResourceLoader.loadSprites(4097);

                        fontSpritesAlt = ResourceLoader.loadRecoloredSprites(4097, ResourceLoader.loadResourceData(4099));

                        break;

                    case 1:
                        // Texts load here, after which paintFade shows text 91 above the bar.
                        loadLanguage(languageIndex);
                        loadSettingsRecord();
                        break;

                    case 2:
                        initRecords();
                        break;

                    case 3:
                        loadPrimarySprite(20);

                        loadPrimarySprite(30);
                        break;

                    // finishLoading sets loadStep to 0 and the increment below leaves it at 1;
                    // startLoading resets it before the next phase.
                    case 4:
                        finishLoading();
                    default:
                        break;
                }
                loadStep++;
                break;

            case 1: // menu resources
                switch (loadStep) {
                    case 0:
                        if (!menuSlotsTaken) {
                            // Header and menu are taken before any other view, so they keep their
                            // views when releaseDynamicSpriteViews runs.
                            slotHeader = acquireSlot((short) 38, 4096, true);
                            slotMenu = acquireSlot((short) 34, 2048, true);
                            menuSlotsTaken = true;
                        }
                        break;

                    case 1:
                        loadPrimarySprite(32);

                        slotIcon = acquireSlot((short) 33, 2050, false);
                        slotIconAlt = acquireSlot((short) 36, 2051, false);
                        break;

                    case 2:
                        slotBadge = acquireSlot((short) 35, 2052, false);
                        slotExtra = acquireSlot((short) 37, 2049, false);

                        loadPrimarySprite(21);

                        // initFooterLayout needs the header, menu and icon views acquired in steps
                        // 0 and 1.
                        initFooterLayout();
                        break;

                    case 3:
                        finishLoading();
                    default:
                        break;
                }
                loadStep++;
                break;

            case 2: // the scene loads its own resources
                // The scene returns true once it has loaded everything; until then each call moves
                // to the next step.
                if (scene.loadResource(loadStep)) {
                    finishLoading();
                } else {
                    loadStep++;
                }
                break;
        }

        return loading;
    }

    /**
     * startLoading and startPreload share this reset; GameScreen.mode carries the preload code
     * only during phase 2 and is -1 otherwise.
     */
    public void startLoading(int phase) {
        loading = true;
        loadStep = 0;
        loadPhase = phase;

        GameScreen.mode = -1;
    }

    public void startPreload(int preLoadCode) {
        loading = true;
        loadStep = 0;
        loadPhase = 2;

        GameScreen.mode = preLoadCode;
    }

    public void finishLoading() {
        loadStep = 0;
        loading = false;
        loadPhase = -1;

        GameScreen.mode = -1;
    }

    private void updateScene() {
        scene.update(frameTime);
    }

    // returns pairs of (start, length) for each wrapped line
    public short[] wrapText(String text, int maxWidth, boolean force) {
        // Without force, text that fits maxWidth comes back as the single pair (0, length).
        // Otherwise words end after a space, a '|' or the last character and join the line while
        // it stays narrower than maxWidth; a word that does not fit closes the line and starts the
        // next one.
        if (!force && stringWidth(text) <= maxWidth) {
            short[] result = new short[2];
            result[1] = (short) text.length();
            return result;
        }

        int wordStart = 0;
        int lineCount = 0;
        short lineStart = 0;
        lineBreakBuffer[1] = (short) text.length();
        String line = "";
        String word = "";
        int wordLength = 0;

        for (int i = 0; i < text.length(); i++) {
            // wordStart + wordLength equals i here, so the characters are read in order.
            char ch = text.charAt(wordStart + wordLength);
            word += ch;
            wordLength++;

            // Example with force: 'AB CD EF', where 'AB CD ' fits but 'AB CD EF' does not, yields
            // the pairs (0, 6) and (6, 2).
            if (ch == ' ' || i == text.length() - 1 || ch == '|') {
                if (stringWidth(line + word) < maxWidth && ch != '|') {
                    line += word;
                } else {
                    short lineLength = (short) line.length();
                    lineBreakBuffer[lineCount * 2] = lineStart;
                    lineBreakBuffer[lineCount * 2 + 1] = lineLength;

                    // When the overflowing word ends in a space, the closed line's length drops by
                    // one; a '|' also removes the marker from the word and steps lineStart past
                    // it.
                    if (ch == ' ' || ch == '|') {
                        lineBreakBuffer[lineCount * 2 + 1]--;

                        if (ch == '|') {
                            word = word.substring(0, word.length() - 1);
                            lineStart++;
                        }
                    }

                    lineStart += lineLength;
                    lineCount++;
                    line = word;
                }

                wordStart += wordLength;
                wordLength = 0;
                word = "";
            }
        }

        // The text after lineStart becomes the last line, so the result has at least one pair; an
        // empty text gives (0, 0).
        lineBreakBuffer[lineCount * 2] = lineStart;
        lineBreakBuffer[lineCount * 2 + 1] = (short) (text.length() - lineStart);
        lineCount++;

        short[] result = new short[lineCount * 2];
        System.arraycopy(lineBreakBuffer, 0, result, 0, result.length);
        return result;
    }

    /**
     * Drops the top page and shows the one below, re-entering mode 1 when that page is in it; with
     * one page or none left, the stack is cleared and page 0 reopened.
     */
    public void popPage() {
        page = null;

        if (pageStack.size() > 1) {
            pageStack.removeElementAt(pageStack.size() - 1);
            page = (Menu) pageStack.elementAt(pageStack.size() - 1);

            if (page.getMode() == 1) {
                page.enterMode(1);
            }
        } else {
            clearPages(0);
        }
    }

    /**
     * -1 empties the stack without opening a page; its callers pair it with disablePageMode.
     */
    private void clearPages(int menuType) {
        pageStack.removeAllElements();

        if (menuType != -1) {
            openPage(menuType);
        }
    }

    public void enablePageMode() {
        pageActive = true;
    }

    private void disablePageMode() {
        pageActive = false;
    }

    private boolean isPageMode() {
        return pageActive;
    }

    /**
     * page is a menu id and action an item id. Actions run only when chosen is true, and the
     * result is 0 in every case.
     */
    public int handleKey(int page, int action, int key, boolean chosen) {
        int result = 0;

        // Page 0 actions: 0, 1, 6 and 12 open pages 7, 1, 2 and 9; 2, 3, 4 and 5 leave page mode
        // for states 9, 14, 12 and 8.
        switch (page) {
            default:
                break;

            case 0:
            {
                if (chosen) {
                    switch (action) {
                        case 0:
                            openPage(7);
                            break;

                        case 4:
                            disablePageMode();
                            changeState(12);
                            break;

                        case 1:
                            openPage(1);
                            break;

                        case 2:
                            disablePageMode();
                            changeState(9);
                            break;

                        case 3:
                            disablePageMode();
                            changeState(14);

                            break;

                        case 5:
                            disablePageMode();
                            changeState(8);
                            break;

                        case 6:
                            openPage(2);
                            break;

                        case 12:
                            openPage(9);
                            break;
                    }
                }
                break;
            }

            // Any choice on page 6 calls changeState(6), which, with gameStarted now set, replaces
            // it with page 0; action 9 also turns on vibration and starts tone 0.
            case 6:
                if (chosen) {

                    switch (action) {
                        case 9:
                            setVibrationEnabled(true);
                            playTone(0);
                            queueTone(0);
                            break;
                    }

                    changeState(6);
                }
                break;

            case 7:
                if (chosen) {
                    switch (action) {
                        case 0:
                        case 1:
                            // In trial mode choice 1 leads to message state 13; otherwise the
                            // choice becomes the GameScreen variant and state 7 starts with the
                            // page stack emptied.
                            if (trialMode && action == 1) {
                                disablePageMode();
                                changeState(13);
                                break;
                            }
                            GameScreen.setVariant((byte) action);
                            disablePageMode();
                            clearPages(-1);
                            changeState(7);
                            break;
                    }
                }
                break;

            case 1:
            case 4:
                if (chosen) {
                    switch (action) {
                        case 13:
                            openPage(8);
                            break;

                        // Turning vibration on requeues the pending tone; turning it off disables
                        // the tone player.
                        case 17: // toggle vibration
                            vibrationEnabled = !vibrationEnabled;

                            setVibrationEnabled(vibrationEnabled);
                            if (vibrationEnabled) {
                                queueTone(-1);
                            } else {
                                stopTone();
                            }

                            break;

                        case 18: // toggle sound
                            soundEnabled = !soundEnabled;

                            // Sound 100 plays after the toggle, so it is heard only when sound has
                            // just been switched on.
                            playSound((short) 100);
                            break;

                        case 20: // toggle music
                            musicEnabled = !musicEnabled;
                            break;
                    }
                }
                break;

            case 2:
                if (chosen) {
                    switch (action) {
                        case 8:
                            popPage();
                            break;

                        case 7:
                            saveAndExit();
                            break;
                    }
                }
                break;

            case 3:
                if (chosen) {
                    switch (action) {
                        case 15:
                            disablePageMode();
                            clearPages(-1);
                            break;

                        case 16:
                            openPage(4);
                            break;

                        case 19:
                            openPage(5);
                            break;
                    }
                }
                // Soft right also closes page 3, which requestExit opens during play, and the
                // scene resumes.
                if (isSoftRightPressed()) {
                    disablePageMode();
                    clearPages(-1);
                }
                break;

            case 5:
                if (chosen) {
                    switch (action) {
                        // Page 5 action 7 leaves the scene through changeState(6); since state 7
                        // is being left, that becomes state 5 and a menu reload.
                        case 7:
                            disablePageMode();
                            clearPages(-1);
                            changeState(6);
                            break;
                    }
                }
                break;

            case 8:
                if (chosen) {
                    switch (action) {
                        case 30: // delete scores
                            clearRecords();

                            popPage();
                            break;
                    }
                }
                break;

            case 9:
                if (chosen) {
                    switch (action) {
                        case 7:
                            // If the platform accepts the request, state 11 saves and quits after
                            // its wait; otherwise the page is closed.
                            if (platformRequest(downloadUrl)) {
                                disablePageMode();
                                changeState(11);
                            } else {
                                popPage();
                            }
                            break;
                    }
                }
                break;

            case 10:
                if (chosen) {
                    switch (action) {
                        case 7:
                            // Action 7 asks the scene for a replay; any choice on page 10 closes
                            // the page stack.
                            scene.setState(GameScreen.STATE_REPLAY);
                            break;
                    }

                    disablePageMode();
                    clearPages(-1);
                }
                break;
        }

        return result;
    }

    /**
     * Writes the score record only when scores were read or written before, writes settings every
     * time, then sets app state 3.
     */
    private void saveAndExit() {
        if (recordsLoaded) {
            writeRecords();
        }

        saveSettings();

        setAppState(3);
    }

    /**
     * Creates a Menu for menuType on the panel chosen below, pushes it and enters its mode. Pages
     * 3, 4, 5 and 10 use panel 2, pages 9 and 11 panel 1, all others panel 0.
     */
    public void openPage(int menuType) {
        pageActive = true;

        page = new Menu(this);

        short x = panelRects[0][0];
        short y = panelRects[0][1];
        short width = panelRects[0][2];
        short height = panelRects[0][3];
        int panelType = 0;
        boolean panelVisible = this.panelVisible[0];

        switch (menuType) {
            default:
                break;

            case 3:
            case 4:
            case 5:
            case 10:
                x = panelRects[2][0];
                y = panelRects[2][1];
                width = panelRects[2][2];
                height = panelRects[2][3];
                panelType = 2;
                panelVisible = this.panelVisible[2];
                break;

            case 9:
            case 11:
                x = panelRects[1][0];
                y = panelRects[1][1];
                width = panelRects[1][2];
                height = panelRects[1][3];
                panelType = 1;
                panelVisible = this.panelVisible[1];
                break;
        }

        pageStack.addElement(page);

        page.init(x, y, width, height, (byte) 2, (byte) 3, (short) panelType, panelVisible);

        page.enterMode(menuType);
    }

    /**
     * Allocates the 80-entry sprite tables and fills the index-to-loader map; indices not listed
     * keep id 0.
     */
    private void initResourceIds() {
        primarySprites = new Sprite[spriteSlotCount][];
        alternateSprites = new Sprite[spriteSlotCount][];

        resourceIds = new short[spriteSlotCount];

        resourceIds[20] = 3072;
        resourceIds[30] = 3073;
        resourceIds[32] = 2053;
        resourceIds[33] = 2056;
        resourceIds[34] = 2054;
        resourceIds[35] = 2058;
        resourceIds[36] = 2057;
        resourceIds[37] = 2055;
        resourceIds[21] = 2059;
        resourceIds[38] = 5120;
        resourceIds[0] = 1041;
        resourceIds[1] = 6157;
        resourceIds[10] = 1057;
        resourceIds[11] = 7168;
        resourceIds[12] = 9217;
        resourceIds[13] = 1056;
        resourceIds[15] = 10245;
        resourceIds[16] = 10246;
        resourceIds[17] = 10247;
        resourceIds[18] = 10244;
        resourceIds[19] = 10243;
        resourceIds[40] = 1043;
        resourceIds[52] = 1055;
        resourceIds[41] = 1046;
        resourceIds[42] = 1045;
        resourceIds[43] = 1053;
        resourceIds[44] = 1042;
        resourceIds[45] = 1047;
        resourceIds[46] = 1044;
        resourceIds[47] = 1051;
        resourceIds[48] = 1048;
        resourceIds[49] = 1049;
        resourceIds[50] = 1054;
        resourceIds[51] = 1052;
        resourceIds[53] = 1050;
        resourceIds[68] = 6168;
        resourceIds[69] = 6159;
        resourceIds[71] = 6166;
        resourceIds[67] = 6158;
        resourceIds[70] = 6169;
        resourceIds[64] = 6167;
        resourceIds[60] = 6162;
        resourceIds[61] = 6165;
        resourceIds[62] = 6164;
        resourceIds[63] = 6163;
        resourceIds[65] = 6161;
        resourceIds[66] = 6160;
        resourceIds[25] = 6156;
    }

    public void loadPrimarySprite(int resourceIndex) {
        Sprite[] sprite = ResourceLoader.loadSprites(resourceIds[resourceIndex]);
        primarySprites[resourceIndex] = sprite;
    }

    public void loadAlternateSprite(int resourceIndex) {
        Sprite[] sprite = ResourceLoader.loadSprites(resourceIds[resourceIndex]);
        alternateSprites[resourceIndex] = sprite;
    }

    public void clearPrimarySprites() {
        for (int i = 0; i < primarySprites.length; i++) {
            primarySprites[i] = null;
        }
    }

    public void clearSprite(int resourceIndex) {
        primarySprites[resourceIndex] = null;
    }

    /**
     * Returns the alternate frames when loaded, else the primary ones, else null.
     */
    public Sprite[] getSpriteFrames(int resourceIndex) {
        Sprite[] sprite = alternateSprites[resourceIndex];

        if (sprite == null) {
            sprite = primarySprites[resourceIndex];
        }

        if (sprite == null) {
            return null;
        }

        return sprite;
    }

    /**
     * Same lookup as getSpriteFrames for one frame; null when neither table holds the index, and
     * frame must lie within the array.
     */
    public Sprite getFrame(int resourceIndex, int frame) {
        Sprite[] sprite = alternateSprites[resourceIndex];

        if (sprite == null) {
            sprite = primarySprites[resourceIndex];
        }

        if (sprite == null) {
            return null;
        }

        return sprite[frame];
    }

    /**
     * Allocates 25 tile slots, of which acquireSlot fills only 1 to 24, and 120 sprite views; tile
     * ids start at -1 so no loader id matches a free slot.
     */
    private void initSlots() {
        tileImages = new TileImage[25];
        tileIds = new short[25];

        spriteViews = new SpriteInstance[120];
        instanceTileSlot = new byte[120];
        instanceResourceId = new byte[120];

        for (int i = 0; i < 25; i++) {
            tileIds[i] = -1;
        }
    }

    /**
     * Finds or loads the tile image with loader id tileRow and attaches a new sprite view to it,
     * returning the view index. A newly loaded tile also loads the sprites of resourceIndex into
     * the alternate or primary table, unless primarySprites already holds them, and hands them to
     * the tile.
     */
    public short acquireSlot(short resourceIndex, int tileRow, boolean alternate) {
        short slot = -1;

        // A tile already loaded for the same id is reused, so several views can share one tile.
        for (short i = 0; i < 25; i++) {
            if (tileIds[i] == tileRow) {
                slot = i;
                break;
            }
        }

        TileImage tile = null;

        if (slot == -1) {
            for (short i = 1; i < 25; i++) {
                if (tileImages[i] == null) {
                    tileImages[i] = ResourceLoader.loadTileImage(tileRow);
                    tileIds[i] = (short) tileRow;
                    slot = i;

                    tile = tileImages[slot];

                    // When the primary sprites are already loaded, the new tile gets no sprites
                    // set here.
                    if (primarySprites[resourceIndex] == null) {
                        if (alternate) {
                            loadAlternateSprite(resourceIndex);

                            tileImages[i].setSprites(alternateSprites[resourceIndex]);
                        } else {
                            loadPrimarySprite(resourceIndex);

                            tileImages[i].setSprites(primarySprites[resourceIndex]);
                        }
                    }

                    this.tileCount++;
                    break;
                }
            }
        } else {
            tile = tileImages[slot];
        }

        // Takes the first free view; with all 120 in use it returns -1. If no tile slot was free,
        // the view gets a null tile and slot -1 is stored.
        for (short i = 0; i < 120; i++) {
            if (spriteViews[i] == null) {
                spriteViews[i] = new SpriteInstance();

                spriteViews[i].setTileImage(tile);

                this.instanceCount++;
                this.instanceResourceId[i] = (byte) resourceIndex;
                this.instanceTileSlot[i] = (byte) slot;

                return i;
            }
        }

        return -1;
    }

    public SpriteInstance getSpriteView(int spriteViewIndex) {
        return spriteViews[spriteViewIndex];
    }

    public void releaseDynamicTiles() {
        // Frees tile slots from firstFreeTile upward. Sprite views are cleared separately by
        // releaseDynamicSpriteViews.
        for (int i = firstFreeTile; i < 25; i++) {
            releaseTile(i);
        }
    }

    /**
     * Releasing an empty slot does nothing, so tileCount counts only filled slots.
     */
    public void releaseTile(int tileIndex) {
        if (tileImages[tileIndex] != null) {
            tileImages[tileIndex] = null;
            tileIds[tileIndex] = -1;

            this.tileCount--;
        }
    }

    /**
     * Also releases the view's tile slot and the primary sprites of its table index, even when
     * other views share that tile.
     */
    public void releaseSpriteView(int spriteViewIndex) {
        clearSpriteView(spriteViewIndex);

        releaseTile(instanceTileSlot[spriteViewIndex]);
        clearSprite(instanceResourceId[spriteViewIndex]);
    }

    /**
     * Views below firstFreeTile, the header and menu views, are kept.
     */
    public void releaseDynamicSpriteViews() {
        for (int i = firstFreeTile; i < 120; i++) {
            clearSpriteView(i);
        }
    }

    public void clearSpriteView(int spriteViewIndex) {
        if (spriteViews[spriteViewIndex] != null) {
            spriteViews[spriteViewIndex] = null;

            this.instanceCount--;
        }
    }

    /**
     * Skips setAnimation when the frame is unchanged.
     */
    public void setFrameIfChanged(SpriteInstance spriteInstance, int newFrame) {
        if (spriteInstance.getAnimation() != newFrame) {
            spriteInstance.setAnimation(newFrame);
        }
    }

    public String getText(short textLabelId) {
        return getResourceText(textLabelId);
    }

    /**
     * Setting textsLoaded lets paintFade draw text 91.
     */
    private void loadLanguage(byte language) {
        this.languageIndex = language;
        loadStrings(textTableIds[this.languageIndex]);

        textsLoaded = true;
    }

    /**
     * Held checks: each direction accepts the game key or its keypad digit, 2 up, 8 down, 4 left,
     * 6 right; the Pressed versions below do the same for single presses, with 5 also meaning
     * select.
     */
    public boolean isUpHeld() {
        if (isKeyDown((byte) UP)) {
            return true;
        }
        if (isKeyDown((byte) (KEY_DIGIT + 2))) {
            return true;
        }

        return false;
    }

    public boolean isDownHeld() {
        if (isKeyDown((byte) DOWN)) {
            return true;
        }
        if (isKeyDown((byte) (KEY_DIGIT + 8))) {
            return true;
        }

        return false;
    }

    public boolean isLeftHeld() {
        if (isKeyDown((byte) LEFT)) {
            return true;
        }
        if (isKeyDown((byte) (KEY_DIGIT + 4))) {
            return true;
        }

        return false;
    }

    public boolean isRightHeld() {
        if (isKeyDown((byte) RIGHT)) {
            return true;
        }
        if (isKeyDown((byte) (KEY_DIGIT + 6))) {
            return true;
        }

        return false;
    }

    public boolean isUpPressed() {
        boolean result = false;

        result |= wasKeyPressed((byte) UP);
        result |= wasKeyPressed((byte) (KEY_DIGIT + 2));

        return result;
    }

    public boolean isDownPressed() {
        if (wasKeyPressed((byte) DOWN)) {
            return true;
        }
        if (wasKeyPressed((byte) (KEY_DIGIT + 8))) {
            return true;
        }

        return false;
    }

    public boolean isLeftPressed() {
        if (wasKeyPressed((byte) LEFT)) {
            return true;
        }
        if (wasKeyPressed((byte) (KEY_DIGIT + 4))) {
            return true;
        }

        return false;
    }

    public boolean isRightPressed() {
        if (wasKeyPressed((byte) RIGHT)) {
            return true;
        }
        if (wasKeyPressed((byte) (KEY_DIGIT + 6))) {
            return true;
        }

        return false;
    }

    public boolean isSelectPressed() {
        if (wasKeyPressed((byte) FIRE)) {
            return true;
        }
        if (wasKeyPressed((byte) (KEY_DIGIT + 5))) {
            return true;
        }

        return false;
    }

    public boolean isSoftLeftPressed() {
        return wasKeyPressed(KEY_SOFT_LEFT);
    }

    public boolean isSoftRightPressed() {
        return wasKeyPressed(KEY_SOFT_RIGHT);
    }

    /**
     * Splits texts textStartIndex to textEndIndex, inclusive, into lines that fit panel 1's width
     * and records a heading flag per line. Font 2 is selected first because wrapText measures with
     * the current font.
     */
    public void loadTextLines(int textStartIndex, int textEndIndex) {
        applyFontSize((byte) 2);

        textLines = new Vector();
        textLineFlags = new Vector();

        for (short i = 0; i < textEndIndex - textStartIndex + 1; i++) {
            currentText = getText((short) (textStartIndex + i));

            // A text equal to 'ver. ' gets a fixed version string appended.
            if (currentText.equals("ver. ")) {
                currentText += "1.0.6";
            }

            // a trailing "^" marks a centred heading
            boolean hasSymbol = false;

            if (currentText.indexOf("^") != -1) {
                hasSymbol = true;

                currentText = currentText.substring(0, currentText.length() - 1);
            }

            // No force here, so a text that fits becomes a single line.
            lineBreaks = wrapText(currentText, panelRects[1][2], false);

            for (byte line = 0; line < (lineBreaks.length >> 1); line++) {
                short lineIndex = lineBreaks[line * 2];

                currentLine = currentText.substring(lineIndex, lineIndex + lineBreaks[line * 2 + 1]);

                if (hasSymbol) {
                    textLineFlags.addElement(new Boolean(true));
                } else {
                    textLineFlags.addElement(new Boolean(false));
                }

                textLines.addElement(currentLine);
            }
        }

        // A second pass removes the last character of any line containing '|'.
        for (short i = 0; i < textLines.size(); i++) {
            currentText = (String) textLines.elementAt(i);

            if (currentText.indexOf("|") != -1) {
                textLines.setElementAt(currentText.substring(0, currentText.length() - 1), i);

                textLineFlags.addElement(new Boolean(true));
            } else {
                textLineFlags.addElement(new Boolean(false));
            }
        }

        textScrollIndex = 0;
        textAtEnd = false;
    }

    /**
     * Moves one line per tick while up or down is held. Down stops once textAtEnd is set by
     * paintTextList; moving up from the end clears it so down works again.
     */
    public void scrollTextList() {
        if (isDownHeld()) {
            if (!textAtEnd) {
                textScrollIndex++;
            }
        } else if (isUpHeld()) {
            if (textAtEnd) {
                if (textScrollIndex != 0) {
                    --textScrollIndex;
                    textAtEnd = false;
                }
            } else {
                if (textScrollIndex != 0) {
                    --textScrollIndex;
                }
            }
        }
    }

    /**
     * Draws as many lines as panel 1's height holds from textScrollIndex on; headings are centred
     * in font 2, other lines use font 3 at anchor, centred when anchor includes HCENTER. A
     * 200-pixel panel with lineHeight 16 shows 12 lines.
     */
    public void paintTextList(Graphics graphics, int anchor) {
        paintPanel(graphics, 1, 0, true);

        applyFontSize((byte) 2);

        int textListIndex = textScrollIndex;
        int count = panelRects[1][3] / lineHeight;
        short x = panelRects[1][0];
        short y = panelRects[1][1];

        for (int i = 0; i < count; ++i) {
            if (((Boolean) textLineFlags.elementAt(textListIndex)).booleanValue()) {
                applyFontSize((byte) 2);

                drawString(graphics, (String) textLines.elementAt(textListIndex), x + (panelRects[1][2] / 2), y + (i * lineHeight), Graphics.HCENTER | Graphics.TOP);
            } else {
                applyFontSize((byte) 3);

                int textPosition = 0;

                if (anchor == (Graphics.HCENTER | Graphics.TOP)) {
                    textPosition = (panelRects[1][2] / 2);
                }

                drawString(graphics, (String) textLines.elementAt(textListIndex), x + textPosition, y + (i * lineHeight), anchor);
            }

            textListIndex++;

            // Reaching the last line sets textAtEnd, which stops further scrolling down.
            if (textListIndex == textLines.size()) {
                textAtEnd = true;
                break;
            }
        }

        paintTextArrows(graphics);
    }

    /**
     * Optionally paints sprite 32 as backdrop, fills the panel rectangle with its colour, then
     * draws the frame art: menu and badge tiles at spriteframe for panels 1 to 3, icon tile frame
     * 1 for any other panel.
     */
    public void paintPanel(Graphics graphics, int panelType, int spriteframe, boolean clearScreen) {
        if (clearScreen) {
            Sprite backdrop = getFrame(32, 0);
            backdrop.draw(graphics, 0, 0, 0);
        }

        graphics.setColor(panelColors[panelType]);
        graphics.fillRect(panelRects[panelType][0], panelRects[panelType][1], panelRects[panelType][2], panelRects[panelType][3]);

        if (panelType == 1 || panelType == 3 || panelType == 2) {
            getSpriteView(slotMenu).getTileImage().drawFrame(graphics, spriteframe, 0, 0, 0);

            getSpriteView(slotBadge).getTileImage().drawFrame(graphics, spriteframe, 0, 0, 0);

        } else {
            getSpriteView(slotIcon).getTileImage().drawFrame(graphics, 1, 0, 0, 0);
        }
    }

    /**
     * Shows '»' while more lines follow and '«' once scrolled down, at positions read from entries
     * 10 and 11 and entries 5 and 6 of the menu tile's frame 0 layout.
     */
    private void paintTextArrows(Graphics graphics) {
        TileImage extraBackdrop = getSpriteView(slotMenu).getTileImage();

        extraBackdrop.getFrameLayout(0, 0, tempCoords);

        applyFontSize((byte) 2);

        if (textAtEnd && textScrollIndex == 0) {
            // nothing to scroll
        } else if (!textAtEnd && textScrollIndex == 0) {
            drawString(graphics, "»", tempCoords[10], tempCoords[11], Graphics.TOP | Graphics.LEFT);
        } else if (!textAtEnd && textScrollIndex != 0) {
            drawString(graphics, "«", tempCoords[5], tempCoords[6], Graphics.TOP | Graphics.LEFT);
            drawString(graphics, "»", tempCoords[10], tempCoords[11], Graphics.TOP | Graphics.LEFT);
        } else {
            drawString(graphics, "«", tempCoords[5], tempCoords[6], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Defaults are built first, so the tables are filled even when record 0 does not exist.
     */
    private void initRecords() {
        createRecordArrays();

        if (hasSavedRecords()) {
            readRecords();
        }
    }

    /**
     * Default tables: each set has five scores, highest first, and 20 name bytes, four per score.
     */
    private void createRecordArrays() {
        highScores = new int[][]{{3445120, 1345400, 423400, 20000, 2000}, {3547800, 1956999, 205100, 15000, 4510}};
        highScoreNames = new byte[][]{{'A', 88, 'E', 'L', 108, 101, 111, 110, 101, 100, 'i', '_', 'c', 'c', 'c', 'c', 'f', 'k', 'f', 'k'}, {'A', 88, 'E', 'L', 101, 100, 'E', 'k', 'd', 'd', 'd', 'd', 110, 110, 110, 111, 'k', 'f', 'k', 'f'}};
    }

    private boolean hasSavedRecords() {
        if (readRecord(0) != null) {
            return true;
        }

        return false;
    }

    /**
     * Record 1 layout: language index, the four entryChars, music flag, sound flag, one byte each;
     * saveSettings writes the same order.
     */
    private void loadSettingsRecord() {
        if (readRecord(1) != null) {
            readPos = 0;

            readBuffer = readRecord(1);

            languageIndex = readByte();

            for (int i = 0; i < entryChars.length; i++) {
                entryChars[i] = readByte();
            }

            musicEnabled = (readByte() == 1);
            soundEnabled = (readByte() == 1);

            readBuffer = null;
        }
    }

    private void saveSettings() {
        writePos = 0;

        // 7 bytes: 1 for the language, 4 for the name, and 1 each for music and sound.
        int byteSize = 1;

        byteSize += entryChars.length;

        byteSize += 1;
        byteSize += 1;

        writeBuffer = new byte[byteSize];

        writeByte(languageIndex);

        for (int i = 0; i < entryChars.length; i++) {
            writeByte(entryChars[i]);
        }

        writeByte(musicEnabled ? (byte) 1 : (byte) 0);
        writeByte(soundEnabled ? (byte) 1 : (byte) 0);

        writeRecord(1, writeBuffer);
        writeBuffer = null;
    }

    /**
     * Record 0 layout per set, set 0 first: five ints then 20 name bytes; writeRecords keeps the
     * same order.
     */
    private void readRecords() {
        int i = 0;
        byte j = 0;

        readPos = 0;
        readBuffer = readRecord(0);
        for (i = 0; i < 2; i++) {
            for (j = 0; j < highScores[i].length; j++) {
                highScores[i][j] = readInt();
            }
            for (j = 0; j < highScoreNames[i].length; j++) {
                highScoreNames[i][j] = readByte();
            }
        }
        readBuffer = null;

        recordsLoaded = true;
    }

    private void writeRecords() {
        int i = 0;
        byte j = 0;

        writePos = 0;

        // Sized for both sets, each five ints plus 20 name bytes.
        writeBuffer = new byte[80];
        for (i = 0; i < 2; i++) {
            for (j = 0; j < highScores[i].length; j++) {
                writeInt(highScores[i][j]);
            }
            for (j = 0; j < highScoreNames[i].length; j++) {
                writeByte(highScoreNames[i][j]);
            }
        }

        writeRecord(0, writeBuffer);
        writeBuffer = null;

        recordsSaved = true;
        recordsLoaded = true;
    }

    /**
     * Deletes record 0 when it exists and puts the default tables back in memory.
     */
    public void clearRecords() {
        if (readRecord(0) != null) {
            writeRecord(0, null);

            recordsLoaded = false;
        }

        highScores = null;
        highScoreNames = null;

        createRecordArrays();
    }

    /**
     * Called by states 9 and 10. Layout step 0 positions the texts; then entryPhase 0 inserts any
     * pending score and fills the name and score texts, 1 waits for soft right, and 2 edits the
     * name in selectedRow.
     */
    public void updateNameEntry(byte nameEntryType) {
        switch (layoutStep) {
            case 0:
                applyFontSize((byte) 0);

                displayLines[0] = getText((short) (48 + nameEntryType));
                displayLines[1] = getText((short) 46);
                displayLines[2] = getText((short) 47);

                // The left column (heading 1 and names) starts a gap left of centre, the gap being
                // one 'M' plus the wider of four 'M's and heading 1; the right column (heading 2
                // and scores) starts one 'M' right of centre.
                int glyphWidth = stringWidth("M");
                int scoreColumnGap = glyphWidth;
                int highScoreListWidth = (glyphWidth * 4) > stringWidth(displayLines[1]) ? (glyphWidth * 4) : stringWidth(displayLines[1]);

                scoreColumnGap += highScoreListWidth;
                paddedLineHeight = lineHeight;

                // paddedLineHeight drops the gap here. With one top and one bottom row the block
                // is 7 lines tall, plus one per extra wrapped title line, and it is centred
                // vertically in panel 1.
                int highScoreListHeight = ((topRows + bottomRows) + 5) * paddedLineHeight;
                lineBreaks = wrapText(displayLines[0], panelRects[1][2], false);
                highScoreListHeight += ((lineBreaks.length >> 1) - 1) * paddedLineHeight;

                int listCenterX = panelRects[1][0] + (panelRects[1][2] / 2);
                int listPosY = (panelRects[1][1] + (panelRects[1][3] / 2)) - (highScoreListHeight >> 1);

                labelX[0] = (short) (listCenterX - (stringWidth(displayLines[0]) / 2));
                labelY[0] = (short) listPosY;

                listPosY += (topRows * paddedLineHeight);

                // firstScoreIndex is 1 here, so the loop places indices 1 to 12 in six rows: the
                // heading pair, then five name and score pairs.
                int firstScoreIndex = 3 - (bottomRows * 2);

                for (int i = firstScoreIndex; i < firstScoreIndex + 2 * (5 + bottomRows); i += 2) {
                    labelX[i] = (short) (listCenterX - (scoreColumnGap));
                    labelY[i] = (short) (listPosY);

                    labelX[i + 1] = (short) (listCenterX + glyphWidth);
                    labelY[i + 1] = (short) (listPosY);

                    listPosY += paddedLineHeight;
                }

                layoutStep++;
                entryPhase = 0;
                break;

            case 1:
                break;

            default:
                return;
        }

        if (entryPhase == 0) {
            // A score below the fifth entry cancels the pending record, so the table is only
            // shown.
            if (pendingScore < highScores[nameEntryType][4]) {
                newRecordPending = false;
            }

            // Insertion example: scores 100, 80, 60, 40, 20 with pending 70 stop at row 2, shift
            // 60 and 40 to rows 3 and 4 and drop 20, giving 100, 80, 70, 60, 40. An equal score
            // takes that row without shifting.
            if (newRecordPending) {
                // insert the new score into the table
                for (int i = 0; i < 5; i++) {
                    if (pendingScore == highScores[nameEntryType][i]) {
                        selectedRow = i;
                        break;
                    } else if (pendingScore > highScores[nameEntryType][i]) {
                        selectedRow = i;

                        // Names move with their scores, four bytes per row.
                        for (int k = 4; k >= (selectedRow + 1); --k) {
                            highScores[nameEntryType][k] = highScores[nameEntryType][k - 1];

                            for (int l = 0; l < 4; l++) {
                                highScoreNames[nameEntryType][k * 4 + l] = highScoreNames[nameEntryType][(k - 1) * 4 + l];
                            }
                        }

                        break;
                    }
                }

                // The new row starts with the last name used, and editing begins at its first
                // character.
                highScores[nameEntryType][selectedRow] = pendingScore;

                for (int i = 0; i < 4; i++) {
                    highScoreNames[nameEntryType][selectedRow * 4 + i] = entryChars[i];
                }

                cursorPos = 0;
                entryPhase = 2;
            } else {
                entryPhase = 1;
            }

            for (int i = 0; i < 5; i++) {
                displayLines[3 + i * 2] = "";

                for (int k = 0; k < 4; k++) {
                    displayLines[3 + i * 2] += charToString(highScoreNames[nameEntryType][i * 4 + k]);
                }

                displayLines[3 + i * 2 + 1] = "" + highScores[nameEntryType][i];
            }
        } else if (entryPhase == 1) {
            // In state 9 soft right returns to the pages; in state 10 it saves the tables and goes
            // to state 6.
            if (state == 9) {
                if (isSoftRightPressed()) {
                    enablePageMode();
                }
            } else {
                if (isSoftRightPressed()) {
                    writeRecords();
                    changeState(6);
                }
            }
        } else if (entryPhase == 2) {
            int scoreIndex = selectedRow * 4;

            currentChar = highScoreNames[nameEntryType][scoreIndex + cursorPos];

            // Typed characters take priority over arrow editing; each fills the current position
            // and moves the cursor right, stopping at the last of the four.
            int typedKey = nextKey();

            if (typedKey != -666) {
                // nextKey reads the queue from the newest entry.
                while (typedKey != -666) {
                    highScoreNames[nameEntryType][scoreIndex + cursorPos] = (byte) typedKey;

                    cursorPos++;
                    if (cursorPos > 3) {
                        cursorPos = 3;
                    }

                    typedKey = nextKey();
                }
            } else {
                // Up and down cycle through codes 32 to 122, wrapping at both ends, so up from 122
                // gives 32 and down from 32 gives 122.
                if (isUpPressed()) {
                    currentChar += 1;
                    if (currentChar > 122) {
                        currentChar = 32;
                    }

                    highScoreNames[nameEntryType][scoreIndex + cursorPos] = (byte) currentChar;
                }

                if (isDownPressed()) {
                    currentChar -= 1;
                    if (currentChar < 32) {
                        currentChar = 122;
                    }

                    highScoreNames[nameEntryType][scoreIndex + cursorPos] = (byte) currentChar;
                }

                if (isLeftPressed()) {
                    cursorPos -= 1;
                    if (cursorPos < 0) {
                        cursorPos = 0;
                    }
                }

                if (isRightPressed()) {
                    cursorPos += 1;
                    if (cursorPos == 4) {
                        cursorPos = 3;
                    }
                }
            }

            currentText = "";

            // blinkTick counts 0 to 14, and the cursor shows as '_' for the first 7 counts.
            if (++blinkTick >= 15) {
                blinkTick = 0;
            }

            for (int i = 0; i < 4; i++) {
                if (i == cursorPos && blinkTick < 7) {
                    currentText += "_";
                } else {
                    currentText += charToString(highScoreNames[nameEntryType][scoreIndex + i]);
                }
            }

            displayLines[3 + selectedRow * 2] = currentText;

            // Confirming copies the name into entryChars for next time and returns to phase 0,
            // which rebuilds the texts and, with no record pending, moves on to phase 1.
            if (isSelectPressed() || isSoftLeftPressed()) {
                newRecordPending = false;
                entryPhase = 0;

                for (int i = 0; i < 4; i++) {
                    entryChars[i] = highScoreNames[nameEntryType][selectedRow * 4 + i];
                }
            }

        }
    }

    /**
     * Reuses one byte buffer; the String is decoded with the platform's default encoding.
     */
    private String charToString(byte binChar) {
        charBuffer[0] = binChar;
        charString = new String(charBuffer);
        return charString;
    }

    /**
     * Draws the texts laid out by updateNameEntry in panel 1, sliding them sideways in state 9. In
     * state 10 the selected row uses font 2 and other score rows font 0; in state 9 every score
     * row uses font 0.
     */
    private void paintNameEntry(Graphics graphics) {
        if (layoutStep == 0) {
            return;
        }

        applyFontSize((byte) 2);

        paintPanel(graphics, 1, 0, true);

        // State 9 cycle: slideCount starts at 2, so a pause of 3000 comes first; then the table
        // slides out left over 1000, selectedSide flips with layoutStep reset, the other set
        // slides in from the right, and slideCount is back at 2. The timers advance here, in
        // paint.
        if (state == 9) {
            // slide the table out and back in, switching sides in between
            if (slideCount < 2) {
                graphics.setClip(panelRects[1][0], panelRects[1][1], panelRects[1][2], panelRects[1][3]);

                short panelWidth = panelRects[1][2];
                slideTimer += frameTime;

                if (slidePhase == 0) {
                    // With a panel width of 200 and slideTimer 500, the offset is 100 and
                    // slideDelta -100.
                    slideOffset = computeBarWidth(slideTimer, 1000, panelWidth);

                    if (slideOffset >= panelWidth) {
                        slidePhase = 1;
                        slideTimer = 0;
                        slideCount++;
                        // Flipping the side and clearing layoutStep makes the next updateNameEntry
                        // lay out the other score set.
                        selectedSide = (byte) (1 - selectedSide);
                        layoutStep = 0;
                    }
                } else {
                    slideOffset = computeBarWidth(1000 - slideTimer, 1000, panelWidth);

                    if (slideOffset <= 0) {
                        slidePhase = 0;
                        slideTimer = 0;
                        slideCount++;
                    }
                }

                slideDelta = (slidePhase == 0) ? -slideOffset : slideOffset;
            } else {
                pauseTimer += frameTime;

                if (pauseTimer > 3000) {
                    pauseTimer = 0;
                    slideCount = 0;
                }
            }
        } else {
            slideDelta = 0;
        }

        int listCenterX = panelRects[1][0] + (panelRects[1][2] / 2);
        int currentY = labelY[0];

        if (topRows != 0) {
            lineBreaks = wrapText(displayLines[0], panelRects[1][2], false);

            for (int i = 0; i < (lineBreaks.length >> 1); i++) {
                drawSubstring(graphics, displayLines[0], lineBreaks[i * 2], lineBreaks[i * 2 + 1],
                        listCenterX + slideDelta, currentY, Graphics.TOP | Graphics.HCENTER);

                currentY += lineHeight;
            }
        }

        int columnIndex = 0;

        // names and scores come in pairs, one row at a time
        for (int i = 3 - (bottomRows * 2); i < labelX.length; i++) {
            currentText = displayLines[i];

            // The title and heading rows, i up to 2, always use font 2.
            if ((i > 2) && ((state != 10) || ((i != 3 + (selectedRow * 2)) && (i != 3 + (selectedRow * 2) + 1)))) {
                applyFontSize((byte) 0);
            } else {
                applyFontSize((byte) 2);
            }

            int labelWidth = stringWidth(currentText);
            int labelX = this.labelX[i];

            // A label that would reach the right edge is moved to end 2 pixels inside it.
            labelX = ((labelX + labelWidth) < 240) ? this.labelX[i] : (240 - labelWidth) - 2;

            drawString(graphics, currentText, labelX + slideDelta, currentY, Graphics.TOP | Graphics.LEFT);

            columnIndex++;

            if (columnIndex == 2) {
                columnIndex = 0;

                currentY += lineHeight;
            }
        }

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * A score equal to the fifth entry also qualifies, such as 2000 against a last entry of 2000.
     * Records the set and score for name entry.
     */
    public boolean checkHighScore(byte recordSet, int playerScore) {
        if (playerScore >= highScores[recordSet][4]) {
            newRecordPending = true;
            selectedSide = recordSet;
            pendingScore = playerScore;
            return true;
        }
        return false;
    }

    /**
     * Pops the newest queued character, or -666 when the queue is empty.
     */
    public int nextKey() {
        if (keyQueueIndex >= 0) {
            return keyQueue[keyQueueIndex--];
        }

        return -666;
    }

    /**
     * Phone entry flow: 0 collects 9 digits and soft left starts sending (4); 4 opens the
     * connection and sends; 2 polls until a status arrives; 3 shows the result.
     */
    private void updatePhoneEntry() {
        switch (phoneState) {
            case 0:
                if ((getPhoneNumber().length() == 9) && isSoftLeftPressed()) {
                    phoneNumber = phoneDigits.toString();

                    phoneState = 4;
                }

                if (isSoftRightPressed()) {
                    enablePageMode();
                }
                break;

            case 2: // wait until the message has a result
                // A handle of 0 means no send is outstanding; a nonzero poll result ends the wait
                // and closes the connection.
                if (smsSendHandle != 0) {
                    smsStatus = smsConnection.pollStatus(smsSendHandle);

                    if (smsStatus != 0) {
                        smsSendHandle = 0;
                        smsConnection.close();
                        phoneState = 3;
                    }
                }

                break;

            case 3:
                if (state == 15) {
                    if (smsStatus == 1) {
                        if (isSoftLeftPressed()) {
                            phoneState = 5;
                        }
                    } else if (isSoftRightPressed()) {
                        popPage();
                        enablePageMode();
                    }

                } else {
                    if (isSoftRightPressed()) {
                        enablePageMode();
                    }
                }
                break;

            case 4: // open the connection and send the message
                // In state 15 the message and number come from texts 44 and 43; otherwise the
                // message is text 142 and the number is the typed one.
                String smsText = "text_not_defined";
                String smsAddress = "addres_not_defined";

                if (state == 15) {
                    smsText = getText((short) 44);
                    phoneNumber = getText((short) 43);
                    smsAddress = "sms://" + phoneNumber + ":" + port;
                } else {
                    smsText = getText((short) 142);
                    smsAddress = "sms://" + phoneNumber + ":" + port;
                }

                smsConnection = SmsConnector.open(smsAddress);

                if (smsConnection != null) {
                    String descriptor = smsConnection.getDestination();

                    if (descriptor != null) {
                        phoneNumber = descriptor;
                    }

                    TextMessage message = (TextMessage) smsConnection.newMessage("text");

                    // The message is sent only when getStatus returns 1.
                    smsStatus = smsConnection.getStatus();

                    if (smsStatus == 1) {
                        message.setAddress(smsAddress);
                        message.setPayloadText(smsText);

                        smsSendHandle = smsConnection.send(message);
                    }

                    if (smsSendHandle != 0) {
                        phoneState = 2;
                    } else {
                        // Nothing is on its way, so the result shows the failure at once.
                        smsStatus = SmsConnector.FAILED;
                        smsConnection.close();
                        phoneState = 3;
                    }
                } else {
                    // With no connection, status 1 is set, so the result screen shows text 106,
                    // the same text as a status of 1 after a send.
                    smsStatus = 1;
                    phoneState = 3;
                }
                break;

            case 5:
                if (isSoftRightPressed()) {
                    popPage();
                    enablePageMode();
                }

                break;
        }
    }

    /**
     * In state 12 this also reads keys, adding at most one digit and removing at most one per
     * call, so updatePhoneEntry calls it once per tick; in other states it only returns the
     * digits.
     */
    public String getPhoneNumber() {
        if (state == 12) {
            // Takes at most one digit per tick, up to 9 digits. Keys KEY_DIGIT + i enter digit i, and
            // the lowest pressed key wins.
            if (phoneDigits.length() < 9) {
                for (int i = 0; i < 10; i++) {
                    if (wasKeyPressed((byte) (KEY_DIGIT + i))) {
                        phoneDigits.append("0123456789".charAt(i));
                        break;
                    }
                }
            }

            // Key code 4, clear or left deletes the last digit; with no digits it does nothing.
            if ((wasKeyPressed((byte) 4)) || (wasKeyPressed(KEY_CLEAR)) || (wasKeyPressed((byte) LEFT))) {
                if (phoneDigits.length() > 0) {
                    phoneDigits.deleteCharAt(phoneDigits.length() - 1);
                }
            }
        }

        return phoneDigits.toString();
    }

    /**
     * Phase 0 draws the prompt texts, an input box and a blinking cursor; phases 2, 3 and 5 draw
     * one centred message.
     */
    private void paintPhoneEntry(Graphics graphics) {
        applyFontSize((byte) 2);

        paintPanel(graphics, 1, 0, true);

        int x = panelRects[1][0] + (panelRects[1][2] / 2);
        int labelY = panelRects[1][1];

        if (phoneState == 0) {
            // use a smaller gap when the panel is short
            int actualLineGap = lineHeight;

            // Panels shorter than 7 lines use a quarter-line gap between the texts.
            if ((7 * lineHeight) > panelRects[1][3]) {
                actualLineGap = lineHeight >> 2;
            }

            currentText = getText((short) 104);

            labelY += paintWrappedText(graphics, currentText, x, labelY, panelRects[1][2], false) + actualLineGap;

            applyFontSize((byte) 0);

            currentText = getText((short) 105);

            labelY += paintWrappedText(graphics, currentText, x, labelY, panelRects[1][2], false) + actualLineGap;

            applyFontSize((byte) 2);

            int subGlyphWidth = stringWidth("0");
            // The box is 12 '0' widths wide: 9 digits, 2 group spaces and a one-glyph margin on
            // the left.
            int glyphWidth = (subGlyphWidth * 12);

            // draw the text box
            graphics.setColor(244, 214, 148);
            graphics.fillRect(x - (glyphWidth / 2), labelY, glyphWidth, paddedLineHeight);

            int glyphStartX = (x - (glyphWidth / 2)) + subGlyphWidth;

            groupedDigits = "";
            currentText = phoneDigits.toString();

            // Digits are grouped by three, so '123456789' shows as '123 456 789'.
            for (int i = 0; i < currentText.length(); i++) {
                if (i > 0 && i % 3 == 0) {
                    groupedDigits += " ";
                }

                groupedDigits += currentText.charAt(i);
            }

            drawString(graphics, groupedDigits, glyphStartX, labelY, Graphics.TOP | Graphics.LEFT);

            // blinking cursor
            cursorBlink += frameTime;

            // cursorBlink runs from -500 up to 500 and the cursor shows while it is negative, so
            // it is on for about 500 of frame time and off for about 500.
            if (cursorBlink > 500) {
                cursorBlink = -500;
            }

            if (cursorBlink < 0) {
                graphics.setColor(0);
                graphics.fillRect(glyphStartX + stringWidth(groupedDigits), labelY + 2, 4, GameCanvasScreen.lineHeight - 2);
            }
        } else if (phoneState == 2) {
            applyFontSize((byte) 0);

            int centerY = (panelRects[1][1] + (panelRects[1][3] / 2));

            paintWrappedText(graphics, getText((short) 108), x, centerY, panelRects[1][2], true);
        } else if (phoneState == 3) {
            if (smsStatus == 1) {
                currentText = getText((short) 106);
            } else {
                currentText = getText((short) 107);
            }

            applyFontSize((byte) 0);

            int centerY = (panelRects[1][1] + (panelRects[1][3] / 2));

            paintWrappedText(graphics, currentText, x, centerY, panelRects[1][2], true);
        } else if (phoneState == 5) {
            applyFontSize((byte) 0);

            int centerY = (panelRects[1][1] + (panelRects[1][3] / 2));

            paintWrappedText(graphics, getText((short) 34), x, centerY, panelRects[1][2], true);
        }
    }

    /**
     * Draws force-wrapped text centred on x and returns its height, lines × lineHeight. With
     * center, y is the middle: 3 lines at lineHeight 16 start 24 above y and return 48.
     */
    public int paintWrappedText(Graphics graphics, String text, int x, int y, int width, boolean center) {
        lineBreaks = wrapText(text, width, true);

        int currentY = 0;

        if (center) {
            y -= ((lineBreaks.length >> 1) * lineHeight) / 2;
        }

        for (int i = 0; i < (lineBreaks.length >> 1); i++) {
            drawSubstring(graphics, text, lineBreaks[i * 2], lineBreaks[i * 2 + 1],
                    x, y + currentY, Graphics.TOP | Graphics.HCENTER);

            currentY += lineHeight;
        }

        return currentY;
    }

    /**
     * During play, exit opens page 3 over the scene before setting exitRequested.
     */
    private void requestExit() {
        if (state == 7 && GameScreen.state == GameScreen.STATE_PLAYING) {
            openPage(3);
        }

        exitRequested = true;
    }

    /**
     * Characters typed on a keyboard go to name entry through keyQueue, at most its 5 slots. Digits
     * stay keypad keys.
     */
    protected synchronized void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        // Only state 10 queues keys, and only codes above '9' up to 'z'; the queue holds 5 and
        // later keys are dropped while it is full.
        if (state == 10 && keyCode > '9' && keyCode <= 'z' && keyQueueIndex < keyQueue.length - 1) {
            keyQueue[++keyQueueIndex] = keyCode;
        }
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    public void setVibrationEnabled(boolean flag) {
        vibrationEnabled = flag;
    }

    /**
     * Remembers toneIndex unless it is -1, which reuses the pending one. The tone starts only when
     * vibration is on and the player was disabled; mode 1 tones are not started while
     * handlingEvent is set.
     */
    public void queueTone(int toneIndex) {
        if (toneIndex != -1) {
            pendingToneIndex = toneIndex;
        }

        if (pendingToneIndex == -1) {
            return;
        }

        if (handlingEvent && toneModes[pendingToneIndex] == 1) {

        } else {
            if (vibrationEnabled) {
                boolean wasEnabled = tonePlayer.isEnabled();

                tonePlayer.setEnabled(true);

                if (!wasEnabled) {
                    tonePlayer.play(0, pendingToneIndex);
                }
            }
        }
    }

    public void stopTone() {
        if (tonePlayer != null) {
            tonePlayer.setEnabled(false);
        }
    }

    /**
     * Releases any loaded tone before preparing the new one, so only the latest tone stays
     * prepared.
     */
    public void playTone(int toneIndex) {
        stopAllTones();

        tonePlayer.prepare(toneIndex, toneIds[toneIndex], toneModes[toneIndex], 0);

        activeTone = toneIndex;
    }

    /**
     * When a tone was loaded, this also clears the queued tone, so onEvent 5 will not replay it.
     */
    public void stopAllTones() {
        if (activeTone != -1) {
            stopTone();
            tonePlayer.release(activeTone);

            activeTone = -1;

            pendingToneIndex = -1;
        }
    }

    /**
     * Splits the range into gradientSegments.length sections and fades linearly between
     * consecutive RGB triples in colors, one line per pixel. Direction 0 draws vertical lines
     * along the width, 1 horizontal lines down the height.
     */
    public void paintGradient(byte direction, int[] colors, Graphics graphics, int startX, int startY, int width, int height) {
        int range = width;
        if (direction == 1) {
            range = height;
        }

        int sectionIndex = 0;

        for (sectionIndex = 0; sectionIndex < gradientSegments.length; sectionIndex++) {
            gradientSegments[sectionIndex] = (short) (range / gradientSegments.length);
        }

        // The remainder goes to the last section: a range of 121 gives 60 and 61.
        gradientSegments[sectionIndex - 1] += (range % gradientSegments.length);

        // colors.length / 3 - 1 sections are drawn, which must not exceed the segment count; the
        // 9-entry palette gives 2.
        for (int i = 0; i < (colors.length / 3) - 1; i++) {
            int redStart = colors[i * 3 + 0];
            int greenStart = colors[i * 3 + 1];
            int blueStart = colors[i * 3 + 2];

            int redEnd = colors[(i + 1) * 3 + 0];
            int greenEnd = colors[(i + 1) * 3 + 1];
            int blueEnd = colors[(i + 1) * 3 + 2];

            short sectionLength = gradientSegments[i];

            // per-pixel colour steps in thousandths
            int redOffset = 1000 * (redEnd - redStart) / sectionLength;
            int greenOffset = 1000 * (greenEnd - greenStart) / sectionLength;
            int blueOffset = 1000 * (blueEnd - blueStart) / sectionLength;

            int redOffsetTotal = 0;
            int greenOffsetTotal = 0;
            int blueOffsetTotal = 0;

            // Example: red 240 to 218 over 60 pixels steps by 1000 × -22 / 60 = -366 thousandths,
            // reaching 240 - 21 = 219 at the last pixel.
            for (int s = 0; s < sectionLength; s++) {
                redOffsetTotal += redOffset;
                greenOffsetTotal += greenOffset;
                blueOffsetTotal += blueOffset;

                // Masking with 0xff keeps each channel within 0 to 255.
                graphics.setColor((redStart + redOffsetTotal / 1000) & 0xff,
                        (greenStart + greenOffsetTotal / 1000) & 0xff,
                        (blueStart + blueOffsetTotal / 1000) & 0xff);

                if (direction == 0) {
                    drawLine(graphics, startX + s, startY, startX + s, startY + height);
                } else {
                    drawLine(graphics, 0, startY + s, width, startY + s);
                }
            }

            if (direction == 0) {
                startX += sectionLength;
            } else {
                startY += sectionLength;
            }
        }
    }
}
