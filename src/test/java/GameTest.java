import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {

    /** From the main menu through the catalogue and the intro into play. */
    static GameScreen startGame() throws Exception {
        Emulator.press(Emulator.SELECT);
        Emulator.waitForPage(7);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the item catalogue", 10000, () -> GameScreen.state == 7);
        GameCanvasScreen canvas = Emulator.start();
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the bonus intro", 5000, () -> GameScreen.state == 11);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the get-ready message", 5000, () -> GameScreen.state == 8 && canvas.scene.messagePhase == 1);
        Emulator.press(Emulator.SELECT);
        Emulator.waitFor("the get-ready message to end", 5000, () -> GameScreen.state == 3 && canvas.scene.titleDone);
        return canvas.scene;
    }

    @Test
    public void wholeGameFromMenuToNameEntry() throws Exception {
        Emulator.startToMainMenu(false);
        GameScreen game = startGame();

        Emulator.hold(Emulator.LEFT, 600);
        Emulator.waitFor("points", 5000, () -> game.score > 0);

        Emulator.waitFor("game over", 120000, () -> Emulator.pageMode() == 10);
        int score = game.score;
        Emulator.press(Emulator.SELECT); // the cursor starts on No
        Emulator.waitFor("the tally", 5000, () -> GameScreen.state == 10 && Emulator.pageMode() == -1);
        Thread.sleep(3000);
        Emulator.press(Emulator.SELECT);
        Emulator.waitForState(10, 10000);
        assertEquals(score, Emulator.start().pendingScore);
        assertTrue(Emulator.failures.isEmpty());
    }
}
