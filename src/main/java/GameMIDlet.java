import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game canvas full screen and stops its frame loop when the MIDlet is destroyed.
 */
public class GameMIDlet extends MIDlet {

    private GameCanvasScreen canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvasScreen(this);
            canvas.setFullScreenMode(true);
            canvas.start();
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
    }
}
