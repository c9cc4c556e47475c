/**
 * An item on the playfield, in the item catalogue or in the tally. x is in map coordinates and y
 * in screen coordinates.
 */
public class BonusItem {

    public int x;
    public int y;
    public int type;
    public boolean collectible;
    public boolean collected;
    public boolean onScreen;
    public short spriteIndex;
    // the sprite view shown once the item is collected, -1 for none
    public short extraSprite = -1;
    // -1 until a side is chosen, then 0 for left and 1 for right
    public int drift = -1;
    public int pointsMultiplier;
    public int textOffset;

    public BonusItem(int x, int y, int type, boolean collectible, short spriteIndex) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.collectible = collectible;
        this.spriteIndex = spriteIndex;
    }
}
