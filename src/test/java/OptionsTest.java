/*
 * Tests the first-run answer, the rows of the options page and how settings carry over an exit and
 * restart. Helper methods read the current page's items, which hold four shorts per row with the
 * id at offset 1, and itemToggled, indexed by row, which tells whether a row shows its alternate
 * label. Each test continues from the settings the previous one left, ending with Exit, a restart
 * and a new game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first-run question, the options page and the settings kept across a restart. The tests
 * run in name order on one MIDlet: each goes on from the settings the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    private static GameCanvasScreen canvas;

    private static Menu page() throws Exception {
        return (Menu) Emulator.field(canvas, "page");
    }

    private static short[] items() throws Exception {
        return (short[]) Emulator.field(page(), "items");
    }

    /** The row of the page with the given item id, or -1. */
    private static int row(int id) throws Exception {
        short[] items = items();
        for (int i = 0; i < items.length / 4; i++) {
            if (items[i * 4 + 1] == id) {
                return i;
            }
        }
        return -1;
    }

    private static boolean toggled(int id) throws Exception {
        // itemToggled is indexed by row, so an id missing from the page gives -1 and an
        // ArrayIndexOutOfBoundsException.
        return ((boolean[]) Emulator.field(page(), "itemToggled"))[row(id)];
    }

    private static boolean tonePlayerOn() throws Exception {
        return ((TonePlayer) Emulator.field(canvas, "tonePlayer")).isEnabled();
    }

    private static void openOptions() throws Exception {
        Emulator.choose(1);
        Emulator.waitForPage(1);
    }

    @Test
    public void aFirstRunYesTurnsTheTonePlayerOn() throws Exception {
        // Answering the first-run question with true selects the row that turns vibration and the
        // tone player on.
        canvas = Emulator.startToMainMenu(true);
        assertTrue(canvas.isVibrationEnabled());
        assertTrue(tonePlayerOn());
    }

    @Test
    public void bOptionRowsToggleTheirSettingAndLabel() throws Exception {
        openOptions();
        // Row 13 appears only once a score record exists; test c writes one before the restart.
        assertEquals(-1, row(13)); // no score record loaded yet
        assertFalse(toggled(17));

        // Row 17 switches vibration and the tone player together, and each choice flips both.
        Emulator.choose(17);
        Emulator.waitFor("the tone player off", 2000, () -> !canvas.isVibrationEnabled() && !tonePlayerOn());
        assertTrue(toggled(17));
        Emulator.choose(17);
        Emulator.waitFor("the tone player on", 2000, () -> canvas.isVibrationEnabled() && tonePlayerOn());
        assertFalse(toggled(17));

        Emulator.choose(18);
        Emulator.waitFor("sound off", 2000, () -> !GameCanvasScreen.soundEnabled);
        Emulator.choose(20);
        Emulator.waitFor("the catalogue off", 2000, () -> !GameCanvasScreen.musicEnabled);

        // Opened again, the rows of the options that are off show their alternate labels.
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(0);
        openOptions();
        // Row 17 was switched back on, so only rows 18 and 20 keep their alternate labels.
        assertFalse(toggled(17));
        assertTrue(toggled(18));
        assertTrue(toggled(20));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(0);
        assertTrue(Emulator.failures.isEmpty());
    }

    @Test
    public void cSettingsSavedOnExitAreReadAfterARestart() throws Exception {
        MIDlet game = Emulator.midlet();
        Emulator.choose(6);
        Emulator.waitForPage(2);
        Emulator.choose(7);
        Emulator.waitFor("the MIDlet to end", 5000, () -> Emulator.midlet() != game);
        // language 0, the name characters, music (catalogue) off, sound off
        assertArrayEquals(new byte[] {0, 'A', 'A', 'A', 'A', 0, 0}, canvas.readRecord(1));
        // Only the presence of a record 0 matters here: it makes row 13 show in the options after
        // the restart.
        canvas.writeRecord(0, new byte[80]); // as if an earlier run had saved scores

        Emulator.restart();
        canvas = Emulator.startToMainMenu(false);
        assertFalse(canvas.isVibrationEnabled());
        assertFalse(tonePlayerOn());
        assertFalse(GameCanvasScreen.soundEnabled);
        assertFalse(GameCanvasScreen.musicEnabled);
        openOptions();
        assertTrue(row(13) != -1);
        assertTrue(toggled(17));
        assertTrue(toggled(18));
        assertTrue(toggled(20));
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(0);
    }

    @Test
    public void dWithoutTheCatalogueAGameOpensOnTheBonusIntro() throws Exception {
        Emulator.choose(0);
        Emulator.waitForPage(7);
        Emulator.press(Emulator.SELECT);
        // Either state ends the wait, so that reaching the catalogue (state 7) fails the assertion
        // rather than timing out.
        Emulator.waitFor("the game", 10000, () -> GameScreen.state == 7 || GameScreen.state == 11);
        assertEquals(11, GameScreen.state);
        assertTrue(Emulator.failures.isEmpty());
    }
}
