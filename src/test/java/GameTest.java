import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Variant 0 through the real MIDlet; the rule tests arrange items and timers between ticks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    static GameCanvasScreen canvas;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        canvas = Emulator.startToMainMenu(false);
    }

    /** From the main menu (cursor on Play) through the catalogue and the intro into play. */
    static GameScreen startGame() throws Exception {
        Emulator.press(Emulator.SELECT);
        Emulator.waitForPage(7);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the item catalogue", 10000, () -> GameScreen.state == 7);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SELECT);
        return intoPlay();
    }

    static GameScreen intoPlay() throws Exception {
        Emulator.waitFor("the bonus intro", 5000, () -> GameScreen.state == 11);
        Emulator.press(Emulator.SELECT);
        dismissMessage(8);
        Emulator.waitFor("play", 5000, () -> GameScreen.state == 3 && canvas.scene.titleDone);
        return canvas.scene;
    }

    /** Messages stop in the middle of the screen and wait for select. */
    static void dismissMessage(int gameState) throws Exception {
        Emulator.waitFor("the message of state " + gameState, 150000,
                () -> GameScreen.state == gameState && canvas.scene.messagePhase == 1);
        Emulator.press(Emulator.SELECT);
    }

    /** From the game-over message through page 10 (No) and the tally to name entry; returns the score. */
    static int endToNameEntry(GameScreen game) throws Exception {
        dismissMessage(4);
        Emulator.waitForPage(10);
        int score = game.score;
        Emulator.press(Emulator.SELECT); // No
        Emulator.waitFor("the tally", 5000, () -> GameScreen.state == 10 && !(Boolean) Emulator.field(canvas, "loading"));
        Thread.sleep(2000); // the items slide in
        Emulator.press(Emulator.SELECT);
        Emulator.waitForState(10, 10000);
        return score;
    }

    /** A new game: from the menu, or through the play-again command of page 10. */
    static GameScreen play() throws Exception {
        if (GameCanvasScreen.state != 7) {
            return startGame();
        }
        if (Emulator.pageMode() == 10) {
            Emulator.press(Emulator.UP); // Yes, play again
            Emulator.press(Emulator.SELECT);
        } else {
            synchronized (canvas) {
                canvas.scene.setState((byte) 5); // what page 10's Yes does
            }
        }
        return intoPlay();
    }

    /** Moves every item far below the screen, so that nothing reaches a lane by chance. */
    static void parkItems(GameScreen game) {
        synchronized (canvas) {
            for (int i = 0; i < game.items.length; i++) {
                if (game.items[i] != null) {
                    game.items[i].y = 5000;
                }
            }
        }
    }

    /**
     * Puts an uncollected item of the given kind just below (or above) lane 0. While there is none,
     * the items are parked and one is sent above the screen, where the game frees it and spawns a
     * new random item in its slot.
     */
    static BonusItem place(GameScreen game, boolean scoring, int dy) throws Exception {
        Emulator.waitFor("an item", 5000, () -> find(game, scoring) != null || recycle(game));
        synchronized (canvas) {
            BonusItem item = find(game, scoring);
            item.x = game.positions[0];
            item.y = game.positions[1] + dy;
            return item;
        }
    }

    static boolean recycle(GameScreen game) {
        parkItems(game);
        synchronized (canvas) {
            for (BonusItem item : game.items) {
                if (item != null) {
                    item.y = -100;
                    break;
                }
            }
        }
        return false;
    }

    static BonusItem find(GameScreen game, boolean scoring) {
        synchronized (canvas) {
            for (BonusItem item : game.items) {
                if (item != null && !item.collected && game.isCollectibleType(item.type) == scoring) {
                    return item;
                }
            }
            return null;
        }
    }

    static void nextStage(GameScreen game, int lanes) throws Exception {
        int stage = game.stage;
        synchronized (canvas) {
            game.timer = 12000 * game.activeCount - 1;
        }
        Emulator.waitFor("stage " + (stage + 1), 5000,
                () -> game.stage == stage + 1 && game.activeCount == lanes && !game.transitioning && !game.paused);
    }

    @Test
    public void a_collectFromAboveAndGrabEndsLanes() throws Exception {
        GameScreen game = play();
        parkItems(game);
        nextStage(game, 2);

        // an item that the lane meets from above scores once per lane
        int score = game.score;
        BonusItem item = place(game, true, 14);
        Emulator.waitFor("the item collected", 3000, () -> item.collected);
        assertEquals(2, item.pointsMultiplier);
        assertTrue(game.score - score >= 2 * game.scoreValues[0][item.type]);
        assertEquals(1, GameScreen.collectedCounts[item.type]);

        // an item above the lane is passed, not collected
        BonusItem above = place(game, true, -14);
        Thread.sleep(500);
        assertFalse(above.collected);

        // a grab item takes the lane; with two lanes play goes on with one
        place(game, false, 14);
        Emulator.waitFor("the lane grabbed", 5000, () -> game.activeCount == 1 && !game.grabbing);
        assertEquals(1, game.stage);
        assertEquals(3, GameScreen.state);

        // grabbing the last lane ends the game
        place(game, false, 14);
        dismissMessage(4);
        Emulator.waitForPage(10);
    }

    @Test
    public void b_gradientStaysInsideItsBand() throws Exception {
        Image image = Image.createImage(240, 40);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 40);
        canvas.paintGradient((byte) 1, GameCanvasScreen.accentColorsC, graphics, 0, 10, 240, 15);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, 24, 1, 1);
        assertTrue((pixel[0] & 0xffffff) != 0);
        image.getRGB(pixel, 0, 1, 5, 25, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);
    }

    @Test
    public void c_lanesFollowStageTimeUntilTheBonusRound() throws Exception {
        GameScreen game = play();
        parkItems(game);
        nextStage(game, 2);
        nextStage(game, 3);
        assertEquals(game.positions[0] - 32, game.positions[2]);
        assertEquals(game.positions[0] + 32, game.positions[4]);

        // stage 4 pulls the lanes together into the one-lane bonus round
        synchronized (canvas) {
            game.timer = 36000 - 1;
        }
        Emulator.waitFor("the bonus round", 5000, () -> game.inBonus && !game.transitioning);
        assertEquals(1, game.activeCount);

        // after 12 s of bonus round play is back in stage 1 at three quarters of the difficulty
        int difficulty = game.difficulty;
        synchronized (canvas) {
            game.timer = 12000 - 1;
        }
        Emulator.waitFor("stage 1", 5000, () -> game.stage == 1 && !game.inBonus);
        assertTrue(game.difficulty < difficulty);
    }

    @Test
    public void d_pauseRowsAndHiding() throws Exception {
        play();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(3);
        Emulator.press(Emulator.SELECT); // Continue
        Emulator.waitForState(7, 3000);

        canvas.hideNotify(); // the MIDlet being hidden pauses too
        Emulator.waitForPage(3);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForPage(4); // options without the catalogue and reset rows
        assertEquals(2, ((short[]) Emulator.field(Emulator.field(canvas, "page"), "items")).length / 4);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(3); // back on its Options row
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForPage(5);
        Emulator.press(Emulator.UP); // Yes
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the main menu", 10000, () -> GameCanvasScreen.state == 6 && Emulator.pageMode() == 0);
    }

    @Test
    public void e_playAgainKeepsTheSpriteViews() throws Exception {
        play();
        int used = usedViews();
        for (int i = 0; i < 20; i++) {
            play();
            assertEquals(used, usedViews());
        }
    }

    /** Sprite views in use, less those of the items on the playfield. */
    static int usedViews() {
        synchronized (canvas) {
            int used = 0;
            for (SpriteInstance view : canvas.spriteViews) {
                used += view == null ? 0 : 1;
            }
            for (BonusItem item : canvas.scene.items) {
                used -= item == null ? 0 : (item.extraSprite > -1 ? 2 : 1);
            }
            return used;
        }
    }

    @Test
    public void f_wholeGameToNameEntry() throws Exception {
        synchronized (canvas) {
            canvas.changeState(6); // leaves the game for the menu load
        }
        Emulator.waitFor("the main menu", 10000, () -> Emulator.pageMode() == 0);
        GameScreen game = startGame();
        int x = game.positions[0];
        Emulator.hold(Emulator.LEFT, 300);
        assertTrue(game.positions[0] < x);
        Emulator.hold(Emulator.RIGHT, 300);
        Emulator.waitFor("points enough for the table", 30000, () -> game.score > 5000);

        // grab items meet the lanes until the last one is taken and the game ends
        long end = System.currentTimeMillis() + 60000;
        while (GameScreen.state != 4 && System.currentTimeMillis() < end) {
            if (!game.grabbing) {
                place(game, false, 14);
            }
            Thread.sleep(500);
        }
        int score = endToNameEntry(game);
        assertEquals(score, canvas.pendingScore);
        assertTrue(Emulator.failures.isEmpty());
    }
}
