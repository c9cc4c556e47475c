import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the resource files, one per resource id, named /res/<id>. Sprite sets, tile images and
 * recolour tables are text: integers separated by white space, colours written as 0xRRGGBB.
 *
 * A sprite set is a count, then width, height, posX, posY and colour for each frame. The art is
 * not drawn: every frame is a box of its colour in one image strip.
 *
 * A tile image is a frame count, then for each frame its parts (a count, then sprite, x and y per
 * part), its collision boxes (a count, then x, y, width and height per box) and its layout
 * rectangles (a count, then x, y, width, height and id per rectangle); then an animation count,
 * and for each animation the milliseconds per step, the step count and the frame of each step.
 */
public class ResourceLoader {

    static InputStream open(int resourceId) {
        return ResourceLoader.class.getResourceAsStream("/res/" + resourceId);
    }

    /**
     * Returns the bytes of the resource, or an empty array when it is missing.
     */
    public static byte[] loadResourceData(int resourceId) {
        InputStream in = open(resourceId);
        byte[] data = new byte[0];

        if (in == null) {
            return data;
        }

        try {
            byte[] chunk = new byte[1024];
            int read;

            while ((read = in.read(chunk)) > 0) {
                byte[] grown = new byte[data.length + read];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(chunk, 0, grown, data.length, read);
                data = grown;
            }

            in.close();
        } catch (IOException e) {
        }

        return data;
    }

    /**
     * Parses white-space separated integers; a token starting with 0x is hexadecimal.
     */
    static int[] parseNumbers(byte[] data) {
        int[] numbers = new int[data.length / 2 + 1];
        int count = 0;
        int i = 0;

        while (i < data.length) {
            if (data[i] <= ' ') {
                i++;
                continue;
            }

            int start = i;

            while (i < data.length && data[i] > ' ') {
                i++;
            }

            String token = new String(data, start, i - start);

            if (token.startsWith("0x")) {
                numbers[count++] = Integer.parseInt(token.substring(2), 16);
            } else {
                numbers[count++] = Integer.parseInt(token);
            }
        }

        int[] result = new int[count];
        System.arraycopy(numbers, 0, result, 0, count);
        return result;
    }

    public static Sprite[] loadSprites(int resourceId) {
        return loadRecoloredSprites(resourceId, null);
    }

    /**
     * Loads a sprite set with its colours replaced through the recolour table: pairs of colours,
     * the first replaced by the second. A null table keeps the colours.
     */
    public static Sprite[] loadRecoloredSprites(int resourceId, byte[] recolorTable) {
        int[] numbers = parseNumbers(loadResourceData(resourceId));
        int[] colorPairs = (recolorTable == null) ? new int[0] : parseNumbers(recolorTable);

        int count = numbers[0];
        int stripWidth = 1;
        int stripHeight = 1;

        for (int i = 0; i < count; i++) {
            stripWidth += numbers[1 + i * 5];
            stripHeight = Math.max(stripHeight, numbers[2 + i * 5]);
        }

        Image strip = Image.createImage(stripWidth, stripHeight);
        Graphics graphics = strip.getGraphics();
        Sprite[] sprites = new Sprite[count];
        int x = 0;

        for (int i = 0; i < count; i++) {
            int at = 1 + i * 5;
            int color = numbers[at + 4];

            for (int p = 0; p + 1 < colorPairs.length; p += 2) {
                if (colorPairs[p] == color) {
                    color = colorPairs[p + 1];
                    break;
                }
            }

            graphics.setColor(color);
            graphics.fillRect(x, 0, numbers[at], numbers[at + 1]);

            sprites[i] = new Sprite(strip, x, 0, numbers[at], numbers[at + 1], numbers[at + 2], numbers[at + 3]);
            x += numbers[at];
        }

        return sprites;
    }

    public static TileImage loadTileImage(int resourceId) {
        return new TileImage(parseNumbers(loadResourceData(resourceId)));
    }
}
