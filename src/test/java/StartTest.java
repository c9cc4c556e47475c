import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startReachesMainMenuWhoseCursorWrapsAndOpensPages() throws Exception {
        GameCanvasScreen canvas = Emulator.startToMainMenu(false);

        assertEquals(6, GameCanvasScreen.state);
        assertTrue(GameCanvasScreen.footerHeight > 0);

        // Down then select opens Options; the right soft key closes it again.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForPage(1);
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.waitForPage(0);

        // Up from the first row wraps to the last one, Exit, whose question then shows.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForPage(2);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForPage(0);
        assertEquals(0, Emulator.failures.size());
    }
}
