/*
 * Loads one level's tile map, palette rows and entity list from resource files into static state,
 * then draws the tiled playfield and a scrolling minimap from that state. Actor.FRAMES must
 * already be filled, as loadFrames does, before loadLevel runs, because item and prop placement
 * reads frame offsets from it. loadLevel sets the theme colours, builds the slope tile image,
 * reads the level and palette data, and spawns actors into pickups, props, racers, hotspots and
 * the player. It then calls buildMinimap. paintLevel and paintMinimap read only these statics each
 * frame, and drawMapMarker reuses the offsets that paintMinimap last stored.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so only one level is held at a time and all callers share it; loadLevel
 * replaces the previous level's arrays and empties its vectors.
 */
public class Level {

    /* ============================================================
     * Static config and runtime state
     * ============================================================ */
    public static byte levelNumber = 0;
    /**
     * Zero-based form of levelNumber, set by loadLevel and used to index themeIds and levelModes.
     */
    public static byte levelIndex;
    /**
     * Read while placing the player start: values up to 2 select entity type 1, larger values type
     * 7, unless GameScreen.ready is set.
     */
    public static byte difficulty;
    public static final byte[] bossLevels = {4, 8, 14, 18};
    public static final boolean[] bossBeaten = {false, false, false, false};
    public static final byte[] carUnlocks = {2, 5, 9, 12, 15, 19};
    public static byte carNumber = 1;
    public static byte finishPosition = -1;
    /**
     * Theme per level, indexed by levelIndex, with values 1 to 3. The value minus one picks a
     * column of each colour table, and the raw value names the sheet /t<theme>.png. For example,
     * level 4 has theme 1, so it uses column 0 and /t1.png.
     */
    public static byte[] themeIds = {1, 3, 2, 1, 2, 3, 2, 1, 1, 1, 3, 1, 2, 3, 1, 3, 2, 1, 1, 1};
    /**
     * Mode per level, indexed by levelIndex. Mode 5 moves the finish line to 128 pixels above the
     * bottom of the level, and mode 4 stops paintLevel from drawing the finish strip.
     */
    public static final byte[] levelModes = {0, 0, 1, 3, 0, 2, 1, 4, 0, 0, 0, 0, 1, 5, 0, 2, 1, 6, 2, 0};
    public static final byte[] levelParams = {0, 0, 0, -60, 0, 90, 0, -120, 0, 0, 0, 0, 0, -60, 0, 90, 0, 0, 120, 0};
    public static final byte[] levelRewards = {-1, 0, -1, -1, -1, 1, -1, -1, -1, -1, -1, 1, -1, -1, -1, 0, -1, -1, -1, -1};
    public static final short[] priceTableA = {100, 140};
    public static final short[] priceTableB = {80, 100};
    public static final byte[] spriteImages = {0, 1, 2, 3, 4, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 9, 9, 9};

    /* Tile map */
    public static byte[] tileMap;
    public static byte[] tileData;
    /**
     * These start at 32 but loadLevel overwrites them, first from the level file and then from
     * /lp.dat, so the palette values are the ones kept; cellIndex and the drawing loops still step
     * by shiftX and shiftY.
     */
    public static short tileWidth = 32;
    public static short tileHeight = 32;
    public static short cellWidth = 16;
    public static short cellHeight = 16;
    /**
     * Shifting a pixel coordinate right by 5 gives its tile column or row, and shifting left by 5
     * turns a column or row back into pixels, so one step is 32 pixels.
     */
    public static byte shiftX = 5;
    public static byte shiftY = 5;

    /* Level dimensions */
    public static Image overlayImage = null;
    /**
     * Reset by loadLevel to sheetHeight / tileWidth.
     */
    public static short tilesAcross = 16;
    /**
     * A cell index holds the column in its low 4 bits (cellMask) and the row above them, so 16
     * columns make one row; tileAt splits the index at bit 8, so each tileMap entry covers 16 such
     * rows.
     */
    public static short cellShift = 4;
    public static short cellMask = 15;
    /**
     * Read first from the level file; it is the tileMap length, the number of entity groups and a
     * factor of tileDataSize.
     */
    public static short rowCount;
    public static short levelWidth;
    public static short levelHeight;
    /**
     * Read from /lp.dat. sheetWidth is the byte length of each palette row copied into tileData.
     * sheetHeight and sheetDepth are multiplied into pixelWidth and pixelHeight, and sheetDepth is
     * also the vertical pixel span of one entity group.
     */
    public static short sheetWidth;
    public static short sheetHeight;
    public static short sheetDepth;
    /**
     * Set to rowCount * sheetWidth; paintLevel's run merging stops before idx + runLen reaches it.
     */
    public static short tileDataSize;
    public static short pixelHeight;
    public static short pixelWidth;

    /* Entities */
    public static byte[] tileTypes;
    /**
     * Holds actors of kinds 7 to 10 placed by loadLevel; buildMinimap plots kinds 7, 8 and 9 from
     * it.
     */
    public static Vector pickups;
    /**
     * Sizes are taken after loading; a byte holds counts only up to 127.
     */
    public static byte pickupCount;
    public static Vector props;
    public static byte propCount;
    public static byte enemyCount;
    public static byte spawnCount;
    /**
     * Eleven slots, but loadLevel fills only slot 0, with the first enemy whose kind is 4.
     */
    public static Actor[] racers;
    /**
     * Maps entity types 21, 22 and 23 to the kind stored as a hotspot's third value.
     */
    public static final byte[] trafficKinds = {2, 3, 4};
    /**
     * Indexed as [map row][slot][field]: 32 rows, five slots per used row, and each hotspot holds
     * x, y and kind; rows with no hotspot stay null.
     */
    public static short[][][] hotspots;

    /* Color tables */
    public static final int[] fillColors = {32768, 10584915, 14478830};
    public static final int[] lineColors = {3355443, 10053171, 12312029};
    public static final int[] highlightColors = {14518306, 6697728, 10070700};
    public static final int[] textColors = {8947848, 10053171, 16777215};
    public static final int[] shadowColors = {2105376, 8605485, 11124671};

    /**
     * Fill colours the background and slope image, line colours slope stripes and filled runs,
     * highlight colours diagonals and run edges, and text colours the icon strokes.
     */
    public static int fillColor;
    public static int lineColor;
    public static int highlightColor;
    public static int textColor;
    public static int shadowColor;

    /* Minimap */
    public static Image minimap = null;
    /**
     * The tileMap index under the camera's top-left corner, refreshed by each paintLevel call.
     */
    public static byte currentRow = 0;
    /**
     * World y of the checkered finish strip: 128, or pixelHeight - 128 in mode 5.
     */
    public static int finishLineY = 0;
    public static int minimapHeight = 300;
    public static int minimapScaleX;
    public static int minimapScaleY;
    /**
     * Set to 74 - minimapHeight, so the unshifted minimap's bottom edge lands at screen y 74.
     */
    public static short minimapOffset;
    /**
     * setScrollSpeed stores its argument plus 13.
     */
    public static short scrollSpeed = 3;

    /* ============================================================
     * Tile classification and cell indexing
     * ============================================================ */
    public static boolean isSolid(byte tile) {
        // Codes 10 to 31 are solid. Of these, 10 to 13 are the slope cells of tileImages[0], and
        // codes 14 and up are drawn as filled runs. Negative codes are empty.
        return tile >= 10 && tile <= 31;
    }

    public static boolean isHazard(byte tile) {
        // Hazards are a subset of solid tiles; 12, for example, is solid but not a hazard.
        return tile >= 14 && tile <= 31;
    }

    public static short cellIndex(int x, int y) {
        // Packs a world pixel into a cell index. For x 100, y 300: 100 >> 5 = 3 and 300 >> 5 = 9,
        // then 9 << 4 = 144, so the cell is 147.
        return (short) ((x >> shiftX) + (y >> shiftY << cellShift));
    }

    public static short pixelOffset(short cell) {
        // Keeps the column bits and scales them to pixels, so cell 147 gives 3 * 32 = 96, the
        // tile's left edge.
        return (short) ((cell & cellMask) << shiftX);
    }

    public static short toPixels(short cell) {
        // Drops the column bits and scales the row, so cell 147 gives 9 * 32 = 288, the tile's top
        // edge.
        return (short) (cell >> cellShift << shiftY);
    }

    /* ============================================================
     * Asset loading — tile types and per-type sprite stats are
     * read from resource files.
     * ============================================================ */
    public static void loadTileTypes() throws Exception {
        // Any object's class can reach getResourceAsStream; the leading slash resolves the file
        // from the resource root. The format is one count byte followed by that many type bytes.
        Object loader = new Object();
        InputStream is = loader.getClass().getResourceAsStream("/td.dat");
        DataInputStream dis = new DataInputStream(is);
        // A count byte above 127 reads as negative, and the array allocation then throws.
        byte count = dis.readByte();
        tileTypes = new byte[count];
        for (short i = 0; i < count; i++) {
            tileTypes[i] = dis.readByte();
        }
        dis.close();
        dis = null;
    }

    /**
     * Reads /s0d.dat into Actor.FRAMES: a group count byte, then for each group a row count, then
     * 14 shorts per row.
     */
    public static void loadFrames() throws Exception {
        Object loader = new Object();
        InputStream is = loader.getClass().getResourceAsStream("/s0d.dat");
        DataInputStream dis = new DataInputStream(is);
        byte groups = dis.readByte();
        Actor.FRAMES = new short[groups][][];
        for (short i = 0; i < groups; i++) {
            // The row count is stored as a short but narrowed to a byte, so only its low 8 bits
            // are used.
            byte rows = (byte) dis.readShort();
            Actor.FRAMES[i] = new short[rows][];
            for (int j = 0; j < rows; j++) {
                Actor.FRAMES[i][j] = new short[14];
                // loadLevel reads fields 2 and 3 as the size of the linked companion, and fields 4
                // and 5 as the anchor offset it subtracts from item and prop positions.
                Actor.FRAMES[i][j][0] = dis.readShort();
                Actor.FRAMES[i][j][1] = dis.readShort();
                Actor.FRAMES[i][j][2] = dis.readShort();   // size.w
                Actor.FRAMES[i][j][3] = dis.readShort();   // size.h
                // The five offset pairs fill indices 4 to 13; for k = 2 that is 8 and 9.
                for (int k = 0; k < 5; k++) {
                    Actor.FRAMES[i][j][4 + k * 2] = dis.readShort();  // offX[k]
                    Actor.FRAMES[i][j][5 + k * 2] = dis.readShort();  // offY[k]
                }
            }
        }
        dis.close();
        dis = null;
    }

    /* ============================================================
     * Load level by number
     * ============================================================ */
    public static boolean loadLevel(byte num) {
        int loopIndex = 0;
        // Cleared so that the finish strip is rebuilt below for the new level.
        overlayImage = null;
        finishPosition = -1;
        levelNumber = num;
        levelIndex = (byte) (levelNumber - 1);
        // This stays false unless every entity group parses; exceptions inside the try are caught
        // and reported through GameScreen.errorMessage and errorCode instead.
        boolean success = false;
        // Only levels up to 20 have table entries; a larger number returns before any asset is
        // touched.
        if (levelNumber > 20) {
            return false;
        }
        // Theme values 1 to 3 become table index 0 to 2.
        fillColor = fillColors[themeIds[levelIndex] - 1];
        lineColor = lineColors[themeIds[levelIndex] - 1];
        highlightColor = highlightColors[themeIds[levelIndex] - 1];
        textColor = textColors[themeIds[levelIndex] - 1];
        shadowColor = shadowColors[themeIds[levelIndex] - 1];
        try {
            Resources.tileImages[0] = null;
            // Builds four 32 by 32 slope tiles side by side; paintLevel draws them for codes 10 to
            // 13, with code - 10 as the column.
            Resources.tileImages[0] = Image.createImage(128, 32);
            Graphics g = Resources.tileImages[0].getGraphics();
            g.setColor(fillColor);
            g.fillRect(0, 0, Resources.tileImages[0].getWidth(), Resources.tileImages[0].getHeight());
            g.setColor(lineColor);
            // Rising strokes from (p, 31) to (p + 31, 0) shade the band between the first two
            // diagonals: the lower right half of cell 0 and the upper left half of cell 1.
            for (int p = 1; p < 32; p++) {
                g.drawLine(p, 31, 31 + p, 0);
            }
            // Falling strokes shade the upper right half of cell 2 and the lower left half of cell
            // 3 in the same way.
            for (int p = 65; p < 96; p++) {
                g.drawLine(p, 0, p + 31, 31);
            }
            // Each cell then gets its own diagonal in the highlight colour along the slope edge.
            g.setColor(highlightColor);
            g.drawLine(0, 31, 31, 0);
            g.drawLine(32, 31, 63, 0);
            g.drawLine(64, 0, 95, 31);
            g.drawLine(96, 0, 127, 31);
            // Image 1 is the themed sheet that paintLevel reads at five tiles per row for codes 0
            // to 9.
            Resources.tileImages[1] = Image.createImage("/t" + themeIds[num - 1] + ".png");
            Object loader = new Object();
            InputStream is;
            // Level 20 reads the data file of level 10, while its theme and mode still come from
            // index 19.
            if (num == 20) {
                is = loader.getClass().getResourceAsStream("/l10.dat");
            } else {
                is = loader.getClass().getResourceAsStream("/l" + num + ".dat");
            }
            loader = null;
            DataInputStream dis = new DataInputStream(is);
            // The header holds rowCount, width and height as shorts, then tile width and height as
            // bytes, which the palette header below overrides.
            rowCount = dis.readShort();
            levelWidth = dis.readShort();
            levelHeight = dis.readShort();
            tileWidth = dis.readByte();
            tileHeight = dis.readByte();
            tileMap = new byte[rowCount];
            int bytesRead = 0;
            int state = 0;
            // read can return fewer bytes than asked, so the loop continues until rowCount bytes
            // are in or the stream ends.
            do {
                state = dis.read(tileMap, bytesRead, rowCount - bytesRead);
                bytesRead += state;
            } while (state != -1 && bytesRead < rowCount);
            // /lp.dat is shared by every level. Its header is three shorts and two bytes, followed
            // by the palette rows.
            InputStream paletteStream = new Object().getClass().getResourceAsStream("/lp.dat");
            DataInputStream paletteReader = new DataInputStream(paletteStream);
            sheetWidth = paletteReader.readShort();
            sheetHeight = paletteReader.readShort();
            sheetDepth = paletteReader.readShort();
            tileWidth = paletteReader.readByte();
            tileHeight = paletteReader.readByte();
            tilesAcross = (short) (sheetHeight / tileWidth);
            // Exactly 39 rows of sheetWidth bytes are copied, with an 8-byte gap skipped before
            // each row after the first, so row r starts at r * sheetWidth in tileData.
            tileData = new byte[sheetWidth * 39];
            int dataLen = 39;
            for (int rowIdx = 0; rowIdx < dataLen; rowIdx++) {
                if (rowIdx > 0) {
                    paletteReader.skipBytes(8);
                }
                bytesRead = 0;
                state = 0;
                int rowOffset = rowIdx * sheetWidth;
                do {
                    state = paletteReader.read(tileData, rowOffset + bytesRead, sheetWidth - bytesRead);
                    bytesRead += state;
                } while (state != -1 && bytesRead < sheetWidth);
            }
            tileDataSize = (short) (rowCount * sheetWidth);
            // For example, levelHeight 640, tileHeight 32 and sheetDepth 512 give pixelHeight 20 *
            // 512 = 10240.
            pixelHeight = (short) (levelHeight / tileHeight * sheetDepth);
            pixelWidth = (short) (levelWidth / tileWidth * sheetHeight);
            // An existing vector is emptied instead of being reallocated.
            if (pickups == null) {
                pickups = new Vector();
            } else {
                pickups.removeAllElements();
            }
            if (props == null) {
                props = new Vector();
            } else {
                props.removeAllElements();
            }
            hotspots = new short[32][][];
            enemyCount = 0;
            spawnCount = 0;
            racers = new Actor[11];
            int rowCounter = 0;
            try {
                // One entity group per tileMap entry. Each group is a short count, followed by
                // entries that start with a type byte, x and y shorts, and width and height bytes.
                for (; rowCounter < rowCount; rowCounter++) {
                    short entryCount = dis.readShort();
                    for (short entry = 0; entry < entryCount; entry++) {

                        /* Each entry holds type, position and size, followed
                         * by fields that depend on the type. */

                        byte entityType = dis.readByte();
                        short entityX = dis.readShort();
                        // Groups are stored from the bottom of the level upward. With rowCount 10
                        // and sheetDepth 512, a y of 40 in group 0 becomes 40 + 9 * 512 = 4648.
                        int colRow = rowCount - rowCounter - 1;
                        short entityY = (short) (dis.readShort() + colRow * sheetDepth);
                        byte bwW = dis.readByte();
                        byte bwH = dis.readByte();

                        // Types 1 and 7 are player starts, handled in the last branch. Any type
                        // outside every range consumes only the seven shared bytes.
                        if (entityType - 1 != 0 && entityType - 1 != 6) {
                            if (entityType >= 1 && entityType <= 5) {
                                // The enemy is centred on its tile by adding half the tile width
                                // to x.
                                Actor enemy = new Actor(entityType, (byte) (entityType - 1),
                                        entityX + tileWidth / 2, entityY, bwW, bwH, (byte) 1, (short) 10,
                                        (short) 20);
                                // Only kind 4 reads extra fields (a short, four bytes and a
                                // short); for other enemy types the file must hold none, or the
                                // following entries misalign.
                                if (enemy.kind == 4) {
                                    if (levelNumber == 5) {
                                        enemy.template = Resources.sprites[6];
                                    }
                                    enemy.moveRange = dis.readShort();
                                    enemy.moveStep = 0;
                                    // The stored byte is scaled by -32, so 3 becomes a speed of
                                    // -96.
                                    enemy.speed = (short) (dis.readByte() * -32);
                                    enemy.baseSpeed = enemy.speed;
                                    enemy.moveMode = dis.readByte();
                                    enemy.moveDelay = dis.readByte();
                                    enemy.moveCount = dis.readByte();
                                    enemy.param = dis.readShort();
                                    enemy.startParam = enemy.param;
                                    enemy.frame = Actor.toRow(enemy.param);
                                    // Only the first kind-4 enemy is kept in racers[0]; later ones
                                    // are built but not stored.
                                    if (enemyCount < 1) {
                                        racers[enemyCount] = enemy;
                                        enemyCount++;
                                    }
                                }
                            } else if (entityType > 20 && entityType < 30) {
                                // Hotspots are grouped per map row, up to five per row
                                byte row = (byte) (rowCount - rowCounter - 1);
                                // This uses the same bottom-up row number as the y offset; the
                                // first hotspot in a row allocates that row's five slots.
                                if (hotspots[row] == null) {
                                    hotspots[row] = new short[5][];
                                }
                                byte slot;
                                // Walks to the first empty slot, so hotspots fill slots in file
                                // order.
                                for (slot = 0; hotspots[row][slot] != null; slot++) {
                                }
                                hotspots[row][slot] = new short[3];
                                hotspots[row][slot][0] = entityX;
                                hotspots[row][slot][1] = entityY;
                                hotspots[row][slot][2] = trafficKinds[entityType - 21];
                            } else if (entityType > 50 && entityType < 60) {
                                // Types 51 to 59 pass 8 to 16 as the first argument; type 51
                                // passes 8, and type 55 passes 12.
                                Actor item = new Actor((byte) (entityType - 51 + 8), (byte) 7, entityX, entityY,
                                        bwW, bwH, (byte) 4, (short) 0, (short) 0);
                                item.speed = -1;
                                // Kinds 11 and 12 read one extra variant byte and are shifted so
                                // the frame's anchor offset lands on the stored point; originX and
                                // originY record that start.
                                if (item.kind == 12 || item.kind == 11) {
                                    item.variant = dis.readByte();
                                    item.posX -= Actor.FRAMES[item.kind][item.frame][4];
                                    item.posY -= Actor.FRAMES[item.kind][item.frame][5];
                                    item.originX = item.posX;
                                    item.originY = item.posY;
                                    item.state = 0;
                                }
                                // Kinds 7 to 10 are pickups and appear on the minimap; every other
                                // item kind becomes a prop.
                                if (item.kind != 7 && item.kind != 8 && item.kind != 9 && item.kind != 10) {
                                    props.addElement(item);
                                } else {
                                    pickups.addElement(item);
                                    if (item.kind == 9 || item.kind == 8) {
                                        // Types 8 and 9 get a linked type-14 companion at their edge
                                        short linkedX = (short) (entityX + 2);
                                        if (item.kind == 9) {
                                            linkedX = (short) (entityX + bwW - 2);
                                        }
                                        // Built with the item's arguments, then switched to kind
                                        // 14, sized from frame 0 of group 14 and flagged as
                                        // linked. It goes into props, so pickupCount and the
                                        // minimap leave it out.
                                        Actor linked = new Actor((byte) (entityType - 51 + 8), (byte) 7, linkedX,
                                                entityY + (bwH >> 1), (byte) Actor.FRAMES[14][0][2],
                                                (byte) Actor.FRAMES[14][0][3], (byte) 4, (short) 0, (short) 0);
                                        linked.speed = -1;
                                        linked.state = 0;
                                        linked.kind = 14;
                                        linked.param = 0;
                                        // Its param starts at 100 beside a kind-9 item and at 0
                                        // beside a kind-8 item.
                                        if (item.kind == 9) {
                                            linked.param = 100;
                                        }
                                        linked.frame = 0;
                                        linked.originX = linked.posX;
                                        linked.originY = linked.posY;
                                        linked.linked = true;
                                        props.addElement(linked);
                                    }
                                }
                            } else if (entityType > 80 && entityType < 90) {
                                // Types 81 to 89 pass 16 to 24, always become props and are
                                // shifted by their frame's anchor offset like kinds 11 and 12.
                                Actor prop = new Actor((byte) (entityType - 81 + 11 + 5), (byte) 9, entityX,
                                        entityY, bwW, bwH, (byte) 4, (short) 0, (short) 0);
                                prop.posX -= Actor.FRAMES[prop.kind][prop.frame][4];
                                prop.posY -= Actor.FRAMES[prop.kind][prop.frame][5];
                                prop.speed = -1;
                                props.addElement(prop);
                            }
                        } else {
                            /* Player start (types 1 and 7). Unless GameScreen.ready
                             * is set, the difficulty decides the player sprite. */
                            if (!GameScreen.ready) {
                                if (difficulty <= 2) {
                                    entityType = 1;
                                } else {
                                    entityType = 7;
                                }
                            }
                            // Type 1 uses sprite 0 and kind 0, and type 7 uses sprite 6 and kind
                            // 6; markerColor becomes the player's dot in paintMinimap.
                            if (entityType - 1 == 0) {
                                GameScreen.player.template = Resources.sprites[0];
                                GameScreen.player.kind = 0;
                                markerColor = 16747009;
                            } else {
                                GameScreen.player.template = Resources.sprites[6];
                                GameScreen.player.kind = 6;
                                markerColor = 16702722;
                            }
                            // Player starts carry one extra short for spawnAt; x is centred on the
                            // tile like enemies, and the frame follows the resulting param.
                            short startParam = dis.readShort();
                            GameScreen.player.spawnAt(entityX + (tileWidth / 2), entityY, startParam);
                            GameScreen.player.frame = Actor.toRow(GameScreen.player.param);
                            GameScreen.player.moveTo(GameScreen.player.bounds[0], GameScreen.player.bounds[1]);
                        }
                    }
                }
                // Both streams are closed only when every group has parsed.
                paletteStream.close();
                dis.close();
                success = true;
            } catch (Exception x) {
                x.printStackTrace();
                GameScreen.errorCode = 1;
                throw new Exception();
            }
            // This is always true here because the field was cleared at entry. It builds a 128 by
            // 8 strip of 4-pixel squares that alternate between the top and bottom halves, forming
            // a checkered band.
            if (overlayImage == null) {
                int dotSize = 4;
                overlayImage = Image.createImage(128, 8);
                Graphics overlayG = overlayImage.getGraphics();
                overlayG.setColor(16777215);
                overlayG.fillRect(0, 0, pixelWidth, 10);
                overlayG.setColor(0);
                int maxX = overlayImage.getWidth() / dotSize;
                for (int dx = 0; dx < maxX; dx++) {
                    int dy = dx % 2 * dotSize;
                    overlayG.fillRect(dx * dotSize, dy, dotSize, dotSize);
                }
                // Mode 5 places the finish 128 pixels above pixelHeight, and every other mode 128
                // pixels below the top.
                if (levelModes[levelIndex] == 5) {
                    finishLineY = pixelHeight - 128;
                } else {
                    finishLineY = 128;
                }
            }
            // Counted after all items, including the linked companions in props, have been added.
            pickupCount = (byte) pickups.size();
            propCount = (byte) props.size();
            // Runs last because it reads the tile data, the pixel sizes and pickupCount set above.
            buildMinimap();
        } catch (Exception e) {
            GameScreen.errorMessage = "loadLevel:" + loopIndex;
            GameScreen.errorCode = 1;
        }
        return success;
    }

    /* ============================================================
     * Minimap construction
     * Samples the tile map at reduced scale to build a small
     * navigation overview and plots pickup positions on it.
     * ============================================================ */
    public static void buildMinimap() {
        minimap = null;
        // One minimap pixel covers 32 world pixels vertically, and the width is always 16 columns.
        // With pixelHeight 9600 and pixelWidth 512: height 300, scaleX 32, scaleY 32.
        minimapHeight = pixelHeight / 32;
        // 17 pixels wide: 16 map columns plus a one-pixel border at x 16.
        minimap = Image.createImage(17, minimapHeight);
        minimapScaleX = pixelWidth / 16;
        minimapScaleY = pixelHeight / minimapHeight;
        Graphics g = minimap.getGraphics();
        g.setColor(12632256);
        g.fillRect(0, 0, 16, minimapHeight);
        g.setColor(0);
        g.drawLine(16, 0, 16, minimapHeight);
        // Columns 0 and 15 keep the background. Each inner pixel samples the tile at its scaled
        // world point and is plotted only for solid codes: hazards in colour 0, other solid tiles
        // in 5592405.
        for (int mx = 1; mx < 15; mx++) {
            for (int my = 0; my < minimapHeight; my++) {
                byte tile = tileAt(cellIndex(mx * minimapScaleX, my * minimapScaleY));
                if (tile >= 0 && isSolid(tile)) {
                    if (isHazard(tile)) {
                        g.setColor(0);
                    } else {
                        g.setColor(5592405);
                    }
                    g.drawLine(mx, my, mx, my);
                }
            }
        }
        minimapOffset = (short) (-minimapHeight + 74);
        int markerSize = 4;
        int half = markerSize / 2;
        // Markers are 4 pixels square, centred horizontally on the scaled x and hanging below the
        // scaled y. Kinds 8, 9 and 7 each get their own colour, and kind 10 is not plotted.
        for (int index = 0; index < pickupCount; index++) {
            Actor item = (Actor) pickups.elementAt(index);
            if (item.kind == 8) {
                g.setColor(16711680);
                g.fillRect(item.posX / minimapScaleX - half, item.posY / minimapScaleY, markerSize, markerSize);
            } else if (item.kind == 9) {
                g.setColor(65280);
                g.fillRect(item.posX / minimapScaleX - half, item.posY / minimapScaleY, markerSize, markerSize);
            } else if (item.kind == 7) {
                g.setColor(255);
                g.fillRect(item.posX / minimapScaleX - half, item.posY / minimapScaleY, markerSize, markerSize);
            }
        }
    }

    public static void setScrollSpeed(short spd) {
        scrollSpeed = (short) (spd + 13);
    }

    /**
     * Where paintMinimap last drew the map; drawMapMarker reuses these so extra dots line up with
     * it.
     */
    static int drawOffsetY = 0;
    static byte drawOffsetX = 0;

    public static void paintMinimap(Graphics g, int screenX, int screenY) {
        if (minimap != null) {
            // Converts the world point to minimap pixels; with both scales at 32, (160, 3200)
            // gives mapX 4 and mapY 100.
            int mapY = screenY / minimapScaleY;
            int mapX = screenX / minimapScaleX - 1;
            int markerY = minimapOffset + mapY;
            drawOffsetY = minimapOffset;
            // Shift the map down so the marker stays at least 50 pixels from the top
            if (markerY < 50) {
                // The map shifts down by the shortfall but never so far that its top passes screen
                // y 0, and the marker moves only by the shift actually applied. With offset -226
                // and mapY 10: markerY -216, diff 266, drawOffsetY 40 clamped to 0, diff 226,
                // markerY 10.
                int diff = 50 - markerY;
                drawOffsetY = drawOffsetY + diff;
                if (drawOffsetY > 0) {
                    diff = diff - drawOffsetY;
                    drawOffsetY = 0;
                }
                markerY = markerY + diff;
            }
            // The map normally sits 2 pixels left of the screen edge and slides near either side,
            // which keeps the marker between x 0 and 10. mapX 1 gives offset -1 and marker x 0,
            // and mapX 14 gives offset -4 and marker x 10.
            drawOffsetX = -2;
            if (mapX < 2) {
                drawOffsetX = (byte) (-mapX);
            } else if (mapX > 12) {
                drawOffsetX = (byte) (drawOffsetX - (mapX - 12));
            }
            g.drawImage(minimap, drawOffsetX, drawOffsetY, Graphics.TOP | Graphics.LEFT);
            g.setColor(markerColor);
            g.fillRect(mapX + drawOffsetX, markerY, 3, 3);
        }
    }

    public static int markerColor = 0;

    /**
     * Applies paintMinimap's scaling and stored offsets to another world point without repeating
     * its vertical clamping, so it belongs after that call in the same frame.
     */
    public static void drawMapMarker(Graphics g, int xPos, int yPos, int color) {
        int mapX = xPos / minimapScaleX - 1;
        int mapY = yPos / minimapScaleY;
        g.setColor(color);
        g.fillRect(mapX + drawOffsetX, drawOffsetY + mapY, 3, 3);
    }

    /* ============================================================
     * Tile lookup — two-step: row pointer, then column within row.
     * ============================================================ */
    public static byte tileAt(short cell) {
        // cell >> 8 picks the tileMap entry, whose value selects a 256-byte block of tileData, and
        // the low 8 bits index within it. With tileMap[0] = 3, cell 147 reads tileData[3 * 256 +
        // 147], which is tileData[915].
        return tileData[(tileMap[cell >> 8] << 8) + (cell & 0xff)];
    }

    /* ============================================================
     * Level rendering
     * ============================================================ */
    public static void paintLevel(Graphics g) {
        int errStep = 0;
        try {
            // Clearing the canvas to the fill colour means empty, negative codes need no drawing.
            g.setColor(fillColor);
            g.fillRect(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
            // Snaps the camera's corner to its tile's corner, so drawing starts at or before the
            // screen edge and screen positions can be negative.
            short worldCell = cellIndex(GameScreen.cameraX, GameScreen.cameraY);
            short startX = pixelOffset(worldCell);
            short worldY = toPixels(worldCell);
            currentRow = (byte) (worldCell >> 8);
            // Rows step by tileHeight, and columns step by the width of the run just handled.
            for (; worldY < GameScreen.cameraBottom; worldY += tileHeight) {
                byte runLen;
                for (short worldX = startX; worldX < GameScreen.cameraRight; worldX += (short) (runLen << shiftX)) {
                    short idx = cellIndex(worldX, worldY);
                    byte code = tileAt(idx);
                    runLen = 1;
                    // continue still runs the column step, with runLen 1.
                    if (code < 0) {
                        continue;
                    }
                    int imageIndex = 1;
                    int tilesPerRow = 5;
                    // Code 7 maps to row 1, column 2 of image 1; code 12 becomes 2, which is row
                    // 0, column 2 of image 0.
                    if (code >= 10) {
                        imageIndex = 0;
                        code -= 10;
                        tilesPerRow = 4;
                    }
                    byte tileRow = (byte) (code / tilesPerRow);
                    byte tileCol = (byte) (code - tileRow * tilesPerRow);
                    short screenX = (short) (worldX - GameScreen.cameraX);
                    short screenY = (short) (worldY - GameScreen.cameraY);
                    // Merge horizontally adjacent matching tiles into one run
                    if (imageIndex == 0) {
                        // Filled codes 14 and up absorb any following codes 14 to 28, so one
                        // rectangle covers them; slope codes 10 to 13 never merge.
                        if (code > 3) {
                            for (; idx + runLen < tileDataSize && tileAt((short) (idx + runLen)) >= 14
                                    && tileAt((short) (idx + runLen)) <= 28
                                    && worldX + (runLen << shiftX) < GameScreen.cameraRight; runLen++) {
                            }
                        }
                    } else {
                        // Sheet tiles merge while the next cell holds the next code in the same
                        // sheet row; code 5 at column 0 can be followed by 6, 7, 8 and 9. Both
                        // kinds of merging stop at the camera's right edge.
                        for (; runLen < tilesPerRow - tileCol && idx + runLen < tileDataSize
                                && tileAt((short) (idx + runLen)) == code + runLen
                                && worldX + (runLen << shiftX) < GameScreen.cameraRight; runLen++) {
                        }
                    }
                    short drawX = screenX;
                    short drawY = screenY;
                    short drawW = (short) (runLen << shiftX);
                    short drawH = tileHeight;
                    // Since imageIndex is only 0 or 1, this branch handles filled codes 14 and up,
                    // and the other handles sheet tiles and slopes.
                    if (imageIndex != 1 && (imageIndex != 0 || code >= 4)) {
                        g.setColor(lineColor);
                        g.fillRect(drawX, drawY, drawW, drawH);
                        // Skipped in mode 4, and otherwise drawn only while the finish line can be
                        // in view, and only if its screen y falls within this run's height,
                        // clipped to the run's width.
                        if (levelModes[levelIndex] != 4 && (levelModes[levelIndex] != 5 && GameScreen.cameraY < finishLineY || levelModes[levelIndex] == 5 && GameScreen.cameraBottom > finishLineY)) {
                            int overlayY = finishLineY - GameScreen.cameraY;
                            if (overlayY >= drawY && overlayY <= drawY + drawH) {
                                g.setClip(drawX, overlayY, drawW, overlayImage.getHeight());
                                g.drawImage(overlayImage, drawX, overlayY, Graphics.TOP | Graphics.LEFT);
                                g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
                            }
                        }
                        // A run gets a highlight edge at either end when the tile there is one of
                        // the listed codes; the right edge assumes 32 pixels per tile.
                        byte firstTile = tileAt(idx);
                        g.setColor(highlightColor);
                        if (firstTile == 20 || firstTile == 14 || firstTile == 25) {
                            g.drawLine(screenX, screenY, screenX, screenY + tileHeight);
                        }
                        byte lastTile = tileAt((short) (idx + runLen - 1));
                        if (lastTile == 22 || lastTile == 17 || lastTile == 28) {
                            g.drawLine(screenX + (32 * runLen) - 1, screenY, screenX + (32 * runLen) - 1, screenY + tileHeight);
                        }
                        g.setColor(textColor);
                        // Codes 29 to 31 add two-pixel-thick marks in the text colour: 29 a
                        // 12-pixel vertical bar on the tile's right edge, 30 a diagonal rising
                        // rightward through the left edge's midpoint, and 31 one rising leftward
                        // through the right edge's midpoint.
                        for (short iconIdx = 0; iconIdx < runLen; iconIdx++) {
                            switch (tileAt((short) (idx + iconIdx))) {
                                case 29:
                                    g.drawLine(drawX + (iconIdx * 32) + 32, drawY + 16 + 6,
                                            drawX + (iconIdx * 32) + 32, (drawY + 16) - 6);
                                    g.drawLine((drawX + (iconIdx * 32) + 32) - 1, drawY + 16 + 6,
                                            (drawX + (iconIdx * 32) + 32) - 1, (drawY + 16) - 6);
                                    break;
                                case 30:
                                    int px = drawX + (iconIdx * 32);
                                    int h = 5;
                                    g.drawLine(px - h, (drawY + 16) + h, px + h, (drawY + 16) - h);
                                    g.drawLine(px - h, (drawY + 16) + h + 1, px + h, ((drawY + 16) - h) + 1);
                                    break;
                                case 31:
                                    int px2 = drawX + ((iconIdx + 1) * 32);
                                    int h2 = 5;
                                    g.drawLine(px2 + h2, (drawY + 16) + h2, px2 - h2, (drawY + 16) - h2);
                                    g.drawLine(px2 + h2, (drawY + 16) + h2 + 1, px2 - h2, ((drawY + 16) - h2) + 1);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // Clips to the run, trimming any part left of or above the canvas, then
                        // draws the whole sheet shifted so the wanted tile lands at the run; a
                        // merged run shows consecutive sheet tiles in one draw. For code 7 the
                        // sheet goes to screenX - 64, screenY - 32.
                        int clipStartX = drawX;
                        int clipStartY = drawY;
                        int clipCW = drawW;
                        int clipCH = drawH;
                        if (screenX < 0) {
                            clipStartX = 0;
                            clipCW += screenX;
                        }
                        if (screenY < 0) {
                            clipStartY = 0;
                            clipCH += screenY;
                        }
                        g.setClip(clipStartX, clipStartY, clipCW, clipCH);
                        short srcX = (short) (screenX - (tileCol << shiftX));
                        short srcY = (short) (screenY - (tileRow << shiftY));
                        g.drawImage(Resources.tileImages[imageIndex], srcX, srcY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
                    }
                }
            }
            g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        } catch (Exception ex) {
            // Errors leave the frame partly drawn and are reported through errorMessage.
            GameScreen.errorMessage = "L.p: " + errStep + " " + ex.toString();
        }
    }

}
