/*
 * Tracks playback of one animation of a TileImage. animate adds elapsed milliseconds and advances
 * the step, wrapping at the animation's length. Each draw or box query maps the current step to a
 * frame through the TileImage. setTileImage must come before animate, draw or any box or size
 * query.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One playing view of a TileImage: the animation it shows and the step it has reached. Animations
 * loop.
 */
public class SpriteInstance {

    private TileImage tileImage;
    private int animation;
    private int step;
    private int elapsed;
    /**
     * Scratch space for getFrameRect, reused by each size and offset query; only its first four
     * ints are written.
     */
    private int[] rect = new int[5];

    public void setTileImage(TileImage tileImage) {
        this.tileImage = tileImage;
    }

    public TileImage getTileImage() {
        return tileImage;
    }

    /**
     * Starts the animation from its first step.
     */
    public void setAnimation(int animation) {
        this.animation = animation;
        step = 0;
        elapsed = 0;
    }

    public int getAnimation() {
        return animation;
    }

    /**
     * The step reached inside the current animation.
     */
    public int getFrameIndex() {
        return step;
    }

    private int frame() {
        return tileImage.getAnimationFrame(animation, step);
    }

    public void animate(int time) {
        int stepTime = tileImage.getStepTime(animation);

        elapsed += time;

        // Leftover time carries over: with a step time of 100, 250 ms elapsed advances two steps
        // and keeps 50. A step time of 0 or less never advances.
        while (stepTime > 0 && elapsed >= stepTime) {
            elapsed -= stepTime;
            step = (step + 1) % tileImage.getAnimationLength(animation);
        }
    }

    public void draw(Graphics graphics, int x, int y, int flags) {
        tileImage.drawFrame(graphics, frame(), x, y, flags);
    }

    public void getCollisionBox(int[] out, int box) {
        tileImage.getCollisionBox(frame(), box, out);
    }

    public void getBoundingBox(int[] out) {
        tileImage.getBoundingBox(frame(), out);
    }

    public int getWidth(int part) {
        tileImage.getFrameRect(frame(), part, rect);
        return rect[2];
    }

    public int getHeight(int part) {
        tileImage.getFrameRect(frame(), part, rect);
        return rect[3];
    }

    public int getOffsetX(int part) {
        tileImage.getFrameRect(frame(), part, rect);
        return rect[0];
    }

    public int getOffsetY(int part) {
        tileImage.getFrameRect(frame(), part, rect);
        return rect[1];
    }
}
