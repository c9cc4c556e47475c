import javax.microedition.lcdui.Graphics;

/**
 * Animation data over a sprite set: frames made of sprite parts, each with collision boxes and
 * layout rectangles, and animations that step through frames. The file layout is described in
 * ResourceLoader.
 */
public class TileImage {

    private Sprite[] sprites;

    // per frame: sprite, x, y of each part; x, y, w, h of each box; x, y, w, h, id of each rect
    private int[][] parts;
    private int[][] boxes;
    private int[][] layouts;

    private int[] stepTimes;
    private int[][] animations;

    public TileImage(int[] numbers) {
        int at = 0;
        int frameCount = numbers[at++];

        parts = new int[frameCount][];
        boxes = new int[frameCount][];
        layouts = new int[frameCount][];

        for (int f = 0; f < frameCount; f++) {
            parts[f] = new int[numbers[at++] * 3];
            at = copy(numbers, at, parts[f]);

            boxes[f] = new int[numbers[at++] * 4];
            at = copy(numbers, at, boxes[f]);

            layouts[f] = new int[numbers[at++] * 5];
            at = copy(numbers, at, layouts[f]);
        }

        int animationCount = numbers[at++];

        stepTimes = new int[animationCount];
        animations = new int[animationCount][];

        for (int a = 0; a < animationCount; a++) {
            stepTimes[a] = numbers[at++];
            animations[a] = new int[numbers[at++]];
            at = copy(numbers, at, animations[a]);
        }
    }

    private static int copy(int[] numbers, int at, int[] target) {
        System.arraycopy(numbers, at, target, 0, target.length);
        return at + target.length;
    }

    public void setSprites(Sprite[] sprites) {
        this.sprites = sprites;
    }

    public void drawFrame(Graphics graphics, int frame, int x, int y, int flags) {
        int[] frameParts = parts[frame];

        for (int i = 0; i < frameParts.length; i += 3) {
            sprites[frameParts[i]].draw(graphics, x + frameParts[i + 1], y + frameParts[i + 2], flags);
        }
    }

    /**
     * Writes x, y, width and height of one part of the frame, relative to the point the frame is
     * drawn at.
     */
    public void getFrameRect(int frame, int part, int[] out) {
        Sprite sprite = sprites[parts[frame][part * 3]];

        out[0] = parts[frame][part * 3 + 1] + sprite.posX;
        out[1] = parts[frame][part * 3 + 2] + sprite.posY;
        out[2] = sprite.width;
        out[3] = sprite.height;
    }

    /**
     * Writes the frame's layout rectangles from the given one on, five ints each: x, y, width,
     * height and id. Stops when out is full.
     */
    public void getFrameLayout(int frame, int first, int[] out) {
        int start = first * 5;
        int length = Math.min(layouts[frame].length - start, out.length);

        System.arraycopy(layouts[frame], start, out, 0, length);
    }

    /**
     * Writes the box around all parts of the frame; a frame with no parts gives width 0.
     */
    public void getBoundingBox(int frame, int[] out) {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        for (int part = 0; part < parts[frame].length / 3; part++) {
            getFrameRect(frame, part, out);

            left = Math.min(left, out[0]);
            top = Math.min(top, out[1]);
            right = Math.max(right, out[0] + out[2]);
            bottom = Math.max(bottom, out[1] + out[3]);
        }

        if (parts[frame].length == 0) {
            left = top = right = bottom = 0;
        }

        out[0] = left;
        out[1] = top;
        out[2] = right - left;
        out[3] = bottom - top;
    }

    public void getCollisionBox(int frame, int box, int[] out) {
        System.arraycopy(boxes[frame], box * 4, out, 0, 4);
    }

    public int getAnimationFrame(int animation, int step) {
        return animations[animation][step];
    }

    public int getAnimationLength(int animation) {
        return animations[animation].length;
    }

    public int getStepTime(int animation) {
        return stepTimes[animation];
    }
}
