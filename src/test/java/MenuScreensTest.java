/*
 * Checks the Help and About text screens, the switching of a Menu between modes, and Exit from the
 * main menu, all on one MIDlet. The help test holds keys to scroll and compares textScrollIndex
 * with the number of text lines less the rows the panel can show. The exit test confirms the
 * question, then checks that the game loop thread ends and that the settings record has been
 * written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, About and Exit from the main menu. The exit test ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {

    private static GameCanvasScreen canvas;

    @BeforeClass
    public static void startToMainMenu() throws Exception {
        canvas = Emulator.startToMainMenu(false);
    }

    /** The item id of the row under the page's cursor. */
    private static int scrollIndex() throws Exception {
        // Reads textScrollIndex, which the help test expects at 0 at the top and at lines minus
        // rows at the end.
        return (Integer) Emulator.field(canvas, "textScrollIndex");
    }

    @Test
    public void helpScrollsToItsLastLineAndBackAboutShowsTheVersion() throws Exception {
        Emulator.choose(3);
        Emulator.waitForState(14, 5000);
        int lines = ((Vector<?>) Emulator.field(canvas, "textLines")).size();
        // Rows that fit the panel: its height divided by lineHeight, so a 200-pixel panel with
        // 20-pixel lines shows 10.
        int rows = canvas.panelRects[1][3] / GameCanvasScreen.lineHeight;
        assertTrue(lines > rows);

        // Scrolling stops with the last line on the bottom row.
        Emulator.hold(Emulator.DOWN, 3000);
        assertTrue((Boolean) Emulator.field(canvas, "textAtEnd"));
        assertEquals(lines - rows, scrollIndex());
        Emulator.hold(Emulator.UP, 3000);
        assertEquals(0, scrollIndex());
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(0);

        Emulator.choose(5);
        Emulator.waitForState(8, 5000);
        Vector<?> about = (Vector<?>) Emulator.field(canvas, "textLines");
        assertEquals("About", about.get(0));
        assertTrue(about.contains("ver. 1.0.6"));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(0);
        assertTrue(Emulator.failures.isEmpty());
    }

    @Test
    public void aPageEntersAnotherModeAfterHidingARowOfTheFirst() throws Exception {
        Menu page = new Menu(canvas);
        synchronized (canvas) {
            // Both calls go to the same Menu, so the second mode starts from what the first left
            // behind.
            page.enterMode(0); // hides id 4, which the shop page does not have
            page.enterMode(2);
        }
        short[] items = (short[]) Emulator.field(page, "items");
        // Twelve shorts make three rows of four, and items[9] is the id of the third row.
        assertEquals(12, items.length);
        assertEquals(8, items[9]);
    }

    @Test
    public void zExitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        MIDlet game = Emulator.midlet();
        // Record 1 does not exist before Exit, so the check at the end shows that Exit writes it.
        assertNull(canvas.readRecord(1));
        Emulator.choose(6);
        Emulator.waitForPage(2);
        // The cursor starts on No (id 8), so choose(7) has to move up to reach Yes.
        assertEquals(8, Emulator.rowId()); // the question starts on No
        Emulator.choose(7);

        Emulator.waitFor("the MIDlet to end", 5000, () -> Emulator.midlet() != game);
        // The old canvas still holds its loop thread after the MIDlet ends, so the thread can be
        // joined here.
        Thread loop = (Thread) Emulator.field(canvas, "loop");
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertEquals(7, canvas.readRecord(1).length);
    }
}
