/*
 * Drives the high-score tables of the running MIDlet: viewing both sides, inserting scores through
 * name entry, saving them to record 0, keeping them across a restart and deleting them. enterScore
 * opens name entry straight away for a chosen score, save confirms the name and stores the table,
 * and name reads a four-character name by side and rank. The record is also read byte by byte to
 * check its layout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: b shifts the rows of side 0, c writes zBAB, which d then types over, and e
 * deletes everything.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

    static GameCanvasScreen canvas;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        canvas = Emulator.startToMainMenu(false);
    }

    /** Opens name entry for a score, as the end of a game does through the menu load. */
    static void enterScore(int side, int score) throws Exception {
        // pageActive is cleared so that state 10 shows name entry rather than a menu page; the
        // lock keeps a tick from running between the three steps.
        synchronized (canvas) {
            Emulator.setField(canvas, "pageActive", false);
            // checkHighScore picks the rank that the score takes, which the tests then read from
            // selectedRow.
            canvas.checkHighScore((byte) side, score);
            canvas.changeState(10);
        }
        Emulator.waitFor("name entry", 3000, () -> canvas.entryPhase == 2);
    }

    static String name(int side, int rank) {
        // Names are kept as four characters per rank in one array per side: rank 2 spans
        // characters 8 to 11.
        return new String(canvas.highScoreNames[side], rank * 4, 4);
    }

    /** Confirms the name and saves the table with the right soft key. */
    static void save() throws Exception {
        Emulator.press(Emulator.SELECT);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the main menu", 3000, () -> Emulator.pageMode() == 0);
    }

    @Test
    public void a_viewSlidesFromOneTableToTheOther() throws Exception {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForState(9, 3000);
        // The view moves to side 1 on its own; no key is pressed before this wait.
        Emulator.waitFor("the second table", 8000, () -> (Byte) Emulator.field(canvas, "selectedSide") == 1);
        Thread.sleep(200); // the tick that lays out the new side takes no key
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(0);
    }

    @Test
    public void b_newScoreTakesItsRankAndLowerRowsMoveDown() throws Exception {
        // 1999 is below 2000, the lowest built-in score of side 0, so no rank is offered.
        assertFalse(canvas.checkHighScore((byte) 0, 1999));
        enterScore(0, 500000);
        // 500000 lies between 1345400 and 423400, so it takes rank 2; the rows below move down and
        // 2000 drops out.
        assertEquals(2, canvas.selectedRow);
        save();
        assertArrayEquals(new int[] {3445120, 1345400, 500000, 423400, 20000}, canvas.highScores[0]);
        assertEquals("AAAA", name(0, 2));
        assertEquals("edi_", name(0, 3));
    }

    @Test
    public void c_tieReplacesItsRowAndCharactersWrap() throws Exception {
        // Equal to the side-1 score at rank 1, so it replaces that row instead of pushing it down.
        enterScore(1, 1956999);
        assertEquals(1, canvas.selectedRow);
        synchronized (canvas) {
            // Index 4 is the first character of rank 1; a space there lets DOWN show the wrap to
            // 'z'.
            canvas.highScoreNames[1][4] = ' ';
        }
        Emulator.press(Emulator.DOWN); // ' ' wraps to 'z'
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.UP); // 'A' + 1
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.DOWN); // 'A' + 1
        save();
        assertArrayEquals(new int[] {3547800, 1956999, 205100, 15000, 4510}, canvas.highScores[1]);
        assertEquals("zBAB", name(1, 1));

        // 80 bytes: per side five 4-byte scores, high byte first, then five 4-byte names
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(canvas.readRecord(0)));
        assertEquals(80, canvas.readRecord(0).length);
        // Side 0 fills the first 40 bytes; two ints of side 1 are read, then 12 bytes for its
        // other three scores and 4 bytes for the rank 0 name, so readByte gives the first
        // character of rank 1.
        record.skipBytes(40);
        assertEquals(3547800, record.readInt());
        assertEquals(1956999, record.readInt());
        record.skipBytes(12 + 4);
        assertEquals('z', record.readByte());
    }

    @Test
    public void d_gameScoreNamedWithLettersIsKeptAfterRestart() throws Exception {
        GameTest.canvas = canvas;
        GameScreen game = GameTest.startGame();
        synchronized (canvas) {
            // 2000000 is below 3445120 but above every other score of side 0, so it lands at rank
            // 1.
            game.score = 2000000;
        }
        // A grab item on the only lane ends the game.
        GameTest.place(game, false, 14);
        int score = GameTest.endToNameEntry(game);
        Emulator.waitFor("name entry", 3000, () -> canvas.entryPhase == 2);
        Emulator.press('b');
        Emulator.press('o');
        save();
        assertEquals(score, canvas.highScores[0][1]);

        // The in-memory record store outlives the MIDlet, while restart gives a new canvas with
        // fresh static fields.
        canvas = Emulator.restart();
        Emulator.startToMainMenu(false);
        assertEquals(score, canvas.highScores[0][1]);
        assertEquals("boAB", name(0, 1)); // typed over the last name, zBAB
    }

    @Test
    public void e_deleteRestoresTheBuiltInTables() throws Exception {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForPage(1);
        Emulator.press(Emulator.SELECT); // Reset scores, shown once the table is loaded
        Emulator.waitForPage(8);
        Emulator.press(Emulator.UP); // Yes
        Emulator.press(Emulator.SELECT);
        Emulator.waitForPage(1);
        // With record 0 gone, the tables are back to their built-in values.
        assertNull(canvas.readRecord(0));
        assertEquals(3445120, canvas.highScores[0][0]);
        assertEquals(2000, canvas.highScores[0][4]);
    }
}
