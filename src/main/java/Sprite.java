import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite set: a region of an image, its size, and the offset of its top-left
 * corner from the point it is drawn at.
 */
public class Sprite {

    public Image image;
    public short regionX;
    public short regionY;
    public short width;
    public short height;
    public short posX;
    public short posY;

    public Sprite(Image image, int regionX, int regionY, int width, int height, int posX, int posY) {
        this.image = image;
        this.regionX = (short) regionX;
        this.regionY = (short) regionY;
        this.width = (short) width;
        this.height = (short) height;
        this.posX = (short) posX;
        this.posY = (short) posY;
    }

    /**
     * Draws the frame with its top-left corner at (x + posX, y + posY). flags is a
     * javax.microedition.lcdui.game.Sprite transform, 0 for none.
     */
    public void draw(Graphics graphics, int x, int y, int flags) {
        if (width > 0 && height > 0) {
            graphics.drawRegion(image, regionX, regionY, width, height, flags, x + posX, y + posY,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
}
