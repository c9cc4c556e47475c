import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Variant 1, which no menu row selects, from the main menu to the name entry of its table. */
public class VariantOneTest {

    @Test
    public void variantOneRunsToItsEnd() throws Exception {
        GameCanvasScreen canvas = GameTest.canvas = Emulator.startToMainMenu(false);
        synchronized (canvas) { // what page 7's row does, with variant 1
            Field pageActive = GameCanvasScreen.class.getDeclaredField("pageActive");
            pageActive.setAccessible(true);
            pageActive.setBoolean(canvas, false);
            ((Vector<?>) Emulator.field(canvas, "pageStack")).removeAllElements();
            GameScreen.setVariant((byte) 1);
            canvas.changeState(7);
        }
        Emulator.waitFor("the item catalogue", 10000, () -> GameScreen.state == 7);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SELECT);
        GameScreen game = GameTest.intoPlay();
        assertEquals(1, GameScreen.variant);
        assertEquals(544, game.mapPixelWidth);
        assertEquals(12, GameScreen.collectedCounts.length); // its 12 item types
        assertNotNull(game.logoImage);

        synchronized (canvas) {
            game.score = 5000; // above the lowest of side 1's default table, 4510
        }
        GameTest.place(game, false, 14); // a grab item takes the only lane
        int score = GameTest.endToNameEntry(game);
        Emulator.waitFor("the score in side 1's table", 5000,
                () -> Arrays.stream(canvas.highScores[1]).anyMatch(s -> s == score));
        assertTrue(Arrays.stream(canvas.highScores[0]).noneMatch(s -> s == score));
        assertTrue(Emulator.failures.isEmpty());
    }
}
