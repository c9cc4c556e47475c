import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Engine canvas: a thread ticks onTick and paints paintScreen into a back buffer once per frame
 * interval. Keys are kept as byte indices: game actions keep their own value (1 up, 2 left, 5
 * right, 6 down, 8 fire), digit i is 16 + i, clear is 15 and the soft keys are 27 and 29.
 */
public abstract class GameBaseCanvas extends Canvas implements Runnable {

    public static final byte KEY_CLEAR = 15;
    public static final byte KEY_DIGIT = 16;
    public static final byte KEY_SOFT_LEFT = 27;
    public static final byte KEY_SOFT_RIGHT = 29;

    protected MIDlet midlet;

    private Thread loop;
    private volatile boolean running;
    private int frameInterval = 40;
    private int maxFrameTime = 999;
    private int frameTime;
    private Image buffer;

    // one bit per key index: held now, pressed since the last updateInput, pressed this tick
    private int keysHeld;
    private int keysLatched;
    private int keysPressed;

    private Sprite[] fontSprites;
    private Font systemFont = Font.getDefaultFont();

    private String[] texts;

    // Record buffers: read and write one record at a time with readByte/readInt and
    // writeByte/writeInt. Ints take 4 bytes, high byte first.
    public byte[] readBuffer;
    public int readPos;
    public byte[] writeBuffer;
    public int writePos;

    public GameBaseCanvas(MIDlet midlet) {
        this.midlet = midlet;
    }

    public abstract void onTick();

    public abstract void paintScreen(Graphics graphics);

    /**
     * Event 0 comes once from start, before the first tick. Event 1 comes from hideNotify and
     * event 5 from showNotify.
     */
    public void onEvent(int eventType) {
    }

    public void start() {
        onEvent(0);

        buffer = Image.createImage(240, 320);
        running = true;
        loop = new Thread(this);
        loop.start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        long last = System.currentTimeMillis();

        while (running) {
            long now = System.currentTimeMillis();

            frameTime = (int) Math.min(now - last, maxFrameTime);
            last = now;

            synchronized (this) {
                onTick();

                if (running) {
                    paintScreen(buffer.getGraphics());
                }
            }

            repaint();

            long wait = frameInterval - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics graphics) {
        if (buffer != null) {
            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected synchronized void hideNotify() {
        onEvent(1);
    }

    protected synchronized void showNotify() {
        onEvent(5);
    }

    public void setFrameInterval(int interval) {
        frameInterval = interval;
    }

    public void setMaxFrameTime(int time) {
        maxFrameTime = time;
    }

    /**
     * Milliseconds since the previous tick, at most the max frame time.
     */
    public int getFrameTime() {
        return frameTime;
    }

    private int keyIndex(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return KEY_DIGIT + keyCode - '0';
        }

        switch (keyCode) {
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
            case -8:
                return KEY_CLEAR;
        }

        try {
            int action = getGameAction(keyCode);

            if (action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE) {
                return action;
            }
        } catch (IllegalArgumentException e) {
        }

        return -1;
    }

    protected synchronized void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);

        if (index != -1) {
            keysHeld |= 1 << index;
            keysLatched |= 1 << index;
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);

        if (index != -1) {
            keysHeld &= ~(1 << index);
        }
    }

    /**
     * Takes the keys pressed since the last call as this tick's presses.
     */
    public synchronized void updateInput() {
        keysPressed = keysLatched;
        keysLatched = 0;
    }

    public boolean isKeyDown(byte key) {
        return (keysHeld & (1 << key)) != 0;
    }

    public boolean wasKeyPressed(byte key) {
        return (keysPressed & (1 << key)) != 0;
    }

    /**
     * Text is drawn with these glyphs from now on; frame i is the glyph of character 32 + i.
     */
    public void setFontSprites(Sprite[] sprites) {
        fontSprites = sprites;
    }

    /**
     * Text is drawn with the system font in the given style from now on.
     */
    public void selectSystemFont(int style) {
        fontSprites = null;
        systemFont = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
    }

    private Sprite glyph(char ch) {
        if (ch < 32 || ch - 32 >= fontSprites.length) {
            return null;
        }

        return fontSprites[ch - 32];
    }

    public int getFontHeight() {
        if (fontSprites == null) {
            return systemFont.getHeight();
        }

        return glyph('M').height;
    }

    public int charWidth(char ch) {
        if (fontSprites == null) {
            return systemFont.charWidth(ch);
        }

        Sprite sprite = glyph(ch);
        return (sprite == null) ? 0 : sprite.width;
    }

    public int stringWidth(String text) {
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
        }

        return width;
    }

    public void drawString(Graphics graphics, String text, int x, int y, int anchor) {
        drawString(graphics, text.toCharArray(), 0, text.length(), x, y, anchor);
    }

    public void drawString(Graphics graphics, String text, short offset, short length, int x, int y, int anchor) {
        drawString(graphics, text.toCharArray(), offset, length, x, y, anchor);
    }

    public void drawSubstring(Graphics graphics, String text, short offset, short length, int x, int y, int anchor) {
        drawString(graphics, text.toCharArray(), offset, length, x, y, anchor);
    }

    /**
     * Anchors: LEFT, HCENTER or RIGHT with TOP, BASELINE or BOTTOM (BASELINE counts as BOTTOM).
     */
    public void drawString(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        int width = 0;

        for (int i = offset; i < offset + length; i++) {
            width += charWidth(chars[i]);
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }

        if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= getFontHeight();
        }

        if (fontSprites == null) {
            graphics.setFont(systemFont);
            graphics.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        for (int i = offset; i < offset + length; i++) {
            Sprite sprite = glyph(chars[i]);

            if (sprite != null) {
                sprite.draw(graphics, x, y, 0);
                x += sprite.width;
            }
        }
    }

    /**
     * A one-pixel outline covering width + 1 by height + 1 pixels, as Graphics.drawRect does.
     */
    public static void drawRectOutline(Graphics graphics, int x, int y, int width, int height) {
        graphics.drawRect(x, y, width, height);
    }

    public static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * True when the two rectangles share at least one pixel.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    private static String recordStoreName(int record) {
        return "record" + record;
    }

    /**
     * Returns the stored record, or null when it has never been written.
     */
    public byte[] readRecord(int record) {
        try {
            RecordStore store = RecordStore.openRecordStore(recordStoreName(record), false);

            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Stores the record; null deletes it.
     */
    public void writeRecord(int record, byte[] data) {
        try {
            if (data == null) {
                RecordStore.deleteRecordStore(recordStoreName(record));
                return;
            }

            RecordStore store = RecordStore.openRecordStore(recordStoreName(record), true);

            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // a full or missing store leaves the record as it was
        }
    }

    public byte readByte() {
        return readBuffer[readPos++];
    }

    public int readInt() {
        int value = 0;

        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (readByte() & 0xff);
        }

        return value;
    }

    public void writeByte(byte value) {
        writeBuffer[writePos++] = value;
    }

    public void writeInt(int value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            writeByte((byte) (value >> shift));
        }
    }

    /**
     * Loads a string table: a UTF-8 text file with one text per line, the line number being the
     * text id.
     */
    public void loadStrings(short resourceId) {
        String table;

        try {
            table = new String(ResourceLoader.loadResourceData(resourceId), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            table = new String(ResourceLoader.loadResourceData(resourceId));
        }

        int count = 1;

        for (int i = 0; i < table.length(); i++) {
            if (table.charAt(i) == '\n') {
                count++;
            }
        }

        texts = new String[count];

        int start = 0;

        for (int i = 0; i < count; i++) {
            int end = table.indexOf('\n', start);

            if (end == -1) {
                end = table.length();
            }

            texts[i] = table.substring(start, end);
            start = end + 1;
        }
    }

    /**
     * Returns the text, or an empty string for an id the table does not hold.
     */
    public String getResourceText(short textId) {
        if (texts == null || textId < 0 || textId >= texts.length) {
            return "";
        }

        return texts[textId];
    }

    /**
     * Plays a short tone; the sound id is the MIDI note. A device without sound stays silent.
     */
    public void playSoundEffect(short soundId) {
        try {
            Manager.playTone(soundId, 100, 100);
        } catch (MediaException e) {
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Hands the URL to the device. Returns true when the device took it.
     */
    public boolean platformRequest(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * State 3 ends the MIDlet: the frame loop stops and the device is told.
     */
    public void setAppState(int appState) {
        if (appState == 3) {
            stop();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Loads the PNG image of the resource, or returns null when it cannot be read.
     */
    public Image loadImage(int resourceId) {
        try {
            return Image.createImage("/res/" + resourceId);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
