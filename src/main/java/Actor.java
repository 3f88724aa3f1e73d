import javax.microedition.lcdui.Image;

/**
 * Anything placed on a level: cars, pickups and props.
 */
public class Actor {

    /* Per kind, per frame: srcX, srcY, w, h, pivot x, y, then the front-left,
     * front-right, rear-right and rear-left points (from /s0d.dat). */
    public static short[][][] FRAMES;

    public byte kind;
    public byte frame;
    public Image template;
    public int posX;
    public int posY;
    public int originX;
    public int originY;
    // Spawn point and size: x, y, w, h.
    public int[] bounds;

    public int health = 1000;
    public boolean visible = true;
    public boolean active = true;
    public boolean linked = false;
    public byte marker = -1;
    public byte steering = 0;
    public byte state;
    public byte variant;
    public int contactDepth = 0;
    public int contactLimit;

    // Speed in 1/32 pixel per frame; forward is negative.
    public short speed = 0;
    public short baseSpeed = 0;
    public short param = 0;
    public short startParam = 0;
    public short moveRange;
    public short moveStep;
    public byte moveMode;
    public byte moveDelay;
    public byte moveCount;

    /**
     * Position, origin and the first two bounds values all start at the spawn point; bounds keeps
     * w and h as given.
     */
    public Actor(byte kind, byte imageIndex, int x, int y, byte w, byte h, byte state, short contactLimit,
            short moveRange) {
        this.kind = kind;
        // Resources.sprites must already be loaded, since the image is looked up here by index.
        this.template = Resources.sprites[imageIndex];
        this.posX = x;
        this.posY = y;
        this.originX = x;
        this.originY = y;
        this.bounds = new int[] { x, y, w, h };
        this.state = state;
        this.contactLimit = contactLimit;
        this.moveRange = moveRange;
    }

    /** Frame (rotation row) for a direction in degrees. */
    public static byte toRow(short param) {
        // Brings any angle into 0..359 first, because Java's % keeps the sign, then rounds to the
        // nearest of 16 rows of 22.5 degrees. 90 gives (180 + 22) / 45 = 4; -10 becomes 350, (700
        // + 22) / 45 = 16, and % 16 wraps it to 0.
        return (byte) ((((param % 360) + 360) % 360 * 2 + 22) / 45 % 16);
    }

    /**
     * Only the spawn record and the direction change; posX and posY stay where they are until
     * moveTo.
     */
    public void spawnAt(int x, int y, short param) {
        bounds[0] = x;
        bounds[1] = y;
        this.param = param;
        this.startParam = param;
    }

    public void moveTo(int x, int y) {
        posX = x;
        posY = y;
    }
}
