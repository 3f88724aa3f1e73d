/*
 * Runs the game on a full-screen MIDP canvas in a cooperative loop. run() advances one frame of
 * state (loading steps, physics and camera during a race, auto-scrolling menu text, the switch
 * from message screen to race) and calls repaint(). paint() then draws whatever screenState
 * selects and queues run() again through callSerially, so the two keep alternating. Menus and soft
 * key sets are byte arrays of four-byte entries; keyPressed and the draw methods interpret them,
 * while setMenus and restoreState keep a stack of earlier menus in savedState. initLayout must run
 * during loading before any menu or HUD is drawn, because it derives the layout fields and the
 * player from the loaded images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends Canvas implements Runnable {

    // Set while run() switches from the message screen to the game.
    protected boolean transitioning = false;
    public static Image backBuffer = null;

    final int smallStep;
    final int largeStep;
    short pauseLimit;
    /**
     * Time of the last countdown tick on the continue screen; finishRace sets it and drawTextBox
     * compares against it so timerTicks drops once per second.
     */
    long stateTimer;
    /**
     * Seconds left on the continue screen, starting at 9; it is filled into the continue text, and
     * when it falls below zero the results screen is forced.
     */
    byte timerTicks;
    /**
     * Set at the end of initLayout; showNotify restarts music only once this is true.
     */
    boolean layoutReady;
    /**
     * Text of the last caught error, written by the catch blocks of run and paintStatusBar so a
     * failing frame does not stop the loop.
     */
    public static String errorMessage = "";
    public static byte errorCode = 0;
    public static boolean ready = false;

    /**
     * Status bar geometry set in initLayout from the height of sprite sheet 10; every gauge is a
     * clipped window into that same sheet, so these positions must stay aligned with it.
     */
    public int hudTop;
    public int hudHeight;
    int hudLeft;
    int hudRightX;
    int hudBottom;
    int gaugeX;
    int gaugeX2;
    int hudScoreY;

    /**
     * Menu palette as 0xRRGGBB values: colorSelected fills rows, colorCursor and colorText colour
     * a selected row's segments, and colorDisabledHi and colorAccent mark locked arcade entries
     * and an unavailable retry.
     */
    protected int colorPanel;
    protected int colorMenuBg;
    protected int colorSelected;
    protected int colorCursor;
    protected int colorText;
    protected int colorHighlight;
    protected int colorCaret;
    protected int colorGaugeBg;
    protected int colorDisabled;
    protected int colorDisabledHi;
    protected int colorAccent;

    /**
     * Spacing in pixels: textPadding above and below label text, itemGap between rows and
     * segments, imagePadding around image entries and their selection boxes.
     */
    protected byte textPadding;
    protected byte itemGap;
    protected byte imagePadding;

    /**
     * Menu layout in pixels, filled by initLayout from the header and footer image heights;
     * panelHeight is the space left between the title row and the soft key bar.
     */
    protected int topBarHeight;
    protected int bottomBarHeight;
    protected int softKeyBarHeight;
    protected int topBarMid;
    protected int textIndent;
    protected int lineHeight;
    /**
     * Recomputed by drawMenuBackground on every menu paint from the entries of currentMenu;
     * keyPressed uses it to decide when scrollPos must move.
     */
    protected int visibleRowsCount;
    /**
     * Index of the first entry drawn below the title; entry 0 is the title, so the smallest useful
     * value is 1.
     */
    protected int scrollPos;
    protected int panelX;
    /**
     * Y of the first drawn entry, chosen so the visible rows sit centred in the panel.
     */
    protected int listTop;
    protected int panelWidth;
    protected int panelHeight;
    protected int titleX;
    protected int titleY;
    protected int titleWidth;
    protected int titleHeight;
    protected int softKeyLeft;
    protected int softKeyTop;
    protected int softKeyRight;
    protected int softKeyHeight;
    /**
     * Scroll bar track and thumb; thumbY and thumbH are rewritten by every drawScrollBar call,
     * while thumbX and thumbW come from initLayout.
     */
    protected int scrollBarX;
    protected int scrollAreaTop;
    protected int scrollBarW;
    protected int scrollAreaHeight;
    protected int thumbX;
    protected int thumbY;
    protected int thumbW;
    protected int thumbH;
    /**
     * Total pixel height of the wrapped menuText, measured once each time the text is rebuilt;
     * pageDown stops against it.
     */
    protected int textHeight;
    /**
     * Number of whole font rows that fit in the text box, set by drawTextBox.
     */
    protected int lineCount;
    protected int selectedRowOffset;
    /**
     * Pixels of text scrolled off the top of the text box; pageUp and pageDown change it by one
     * bold font height.
     */
    protected int textOffset;
    /**
     * Text box rectangle derived in initLayout; drawMenuItems passes textBoxWidth as the width of
     * text boxes and the character grid.
     */
    protected int textBoxLeft;
    protected int textBoxTop;
    protected int textBoxWidth;
    protected int textBoxHeight;
    /**
     * The name grid shows codes from firstChar up to but not including lastChar: 'A' through 'Z'
     * plus 91 and 92, which drawCharGrid shows as space and '<'. That is 28 cells.
     */
    protected int firstChar;
    protected int lastChar;
    protected int charStart;
    /**
     * Character code under the grid cursor; setMenus and initLayout put it back on firstChar.
     */
    protected int cursor;
    /**
     * Grid shape, recomputed by drawList on every paint from the box size and the widest
     * character.
     */
    protected int gridColumns;
    protected int gridVisibleRows;
    protected int charMaxW;
    protected int charH;
    /**
     * First grid row drawn; the cursor keys in keyPressed move it so the cursor row stays visible.
     */
    protected int gridTopRow;
    protected int gridTotalRows;
    protected int padY;
    protected int padX;

    /**
     * The three typed name characters; '_' marks an empty slot, and clearInput fills all three
     * with it.
     */
    protected char[] inputBuffer;
    /**
     * Next slot to fill, from 0 to 3; 3 means the name is full.
     */
    protected byte inputPos;
    /**
     * Half-height of the slider arrows; the left arrow leaves it at its largest value so the right
     * arrow can draw the same triangle mirrored.
     */
    protected byte arrowPos;

    /**
     * Widths of the three segments of a button row; initLayout recomputes the last one so the row
     * spans the canvas.
     */
    protected short[] softKeyWidths;
    /**
     * Widths of the five segments of a slider row: cap, left arrow, bar, right arrow, cap;
     * initLayout recomputes the middle one.
     */
    protected short[] bracketWidths;
    /**
     * Width of one shop column with padding, set while drawing the shop image and used to centre
     * the price labels.
     */
    protected short textBoxW;
    /**
     * Left edge of each of the three shop columns, recorded by drawMenuEntry so drawItemLabel can
     * put a price under each column.
     */
    protected short[] columnX;

    /**
     * Text code that the message screen draws while a level loads.
     */
    protected byte pendingState;
    /**
     * False while enterState is loading a level; run leaves the message screen for the race only
     * once it is true again.
     */
    protected boolean stateReady;

    public static long frameMillis = 0L;
    /**
     * Start of the current one-second window; once a full second has passed, run copies frameCount
     * into lastFps and starts a new window.
     */
    public static long fpsWindowStart = 0L;
    public static byte frameCount = 0;
    public static byte lastFps = 0;
    /**
     * paint redraws the menu only while this is false, so any change to menu state must clear it
     * or the screen keeps the old picture.
     */
    public static boolean menuPainted = false;

    /**
     * Frame time of the last key press; run waits 500 ms after it before auto-repeating text
     * scrolling.
     */
    public long lastKeyMillis;

    public static String lastText = "";

    /**
     * Set by start(); until then paint and run do nothing but keep the loop alive.
     */
    protected static boolean running = false;

    // Menus: four bytes per entry (text code, entry type, extra, value); entry 0 is the title.
    public final byte[] mainMenu = new byte[] { -93, 3, 0, 0, -118, 1, 0, 0, -117, 1, 0, 0, -114, 1, 0, 0, -97, 1, 0, 0,
        -112, 1, 0, 0, -113, 1, 0, 0 };
    /**
     * Pause menu; its entry with code 30 starts the level again and is drawn greyed out when
     * player.continues is 0.
     */
    public byte[] pauseMenu = new byte[] { -22, 3, 0, 0, -115, 1, 0, 0, 30, 1, 0, 0, -103, 1, 0, 0, -112, 1, 0, 0, -93, 1, 0,
        0 };
    public byte[] optionsMenu = new byte[] { -97, 3, 0, 0, -103, 1, 0, 0 };
    /**
     * Entries 2 and 4 are sliders whose extra byte is the top code of the range and whose value is
     * the offset from the entry's code; bytes 11 and 19 hold those values, read as level and car
     * number minus one.
     */
    public byte[] arcadeMenu = new byte[] { -117, 3, 0, 0, 36, 3, 0, 0, -90, 2, -71, 0, 37, 3, 0, 0, -70, 2, -67, 0 };
    /**
     * Entry 1 is a two-picture image entry whose value byte 7 follows the slider in entry 3 (-66
     * or -65); selectLevelFromMenu turns byte 7 into starting level 1 or 11.
     */
    public byte[] careerStartMenu = new byte[] { -91, 3, 0, 0, -128, 5, 11, -66, -128, 6, 0, 0, -66, 2, -65, 0 };
    /**
     * Buttons -66 and -65 continue the first or second saved career; drawItemLabel appends the
     * stored level to each.
     */
    public byte[] careerSlotMenu = new byte[] { -92, 3, 0, 0, -94, 1, 0, 0, -66, 1, 0, 0, -65, 1, 0, 0 };
    public byte[] levelIntroMenu = new byte[] { -90, 3, 0, 0, -63, 4, 0, 0 };
    public byte[] helpMenu = new byte[] { -113, 3, 0, 0, -121, 4, 0, 0 };
    public byte[] aboutMenu = new byte[] { -112, 3, 0, 0, -96, 4, 0, 0 };
    public byte[] extraMenu = new byte[] { -43, 3, 0, 0, -41, 1, 0, 0, -42, 1, 0, 0 };
    public byte[] continueMenu = new byte[] { -40, 3, 0, 0, -39, 4, 0, 0 };
    public byte[] resultsMenu = new byte[] { -38, 3, 0, 0, -37, 4, 0, 0 };
    public byte[] levelDoneMenu = new byte[] { -36, 3, 0, 0, -15, 4, 0, 0 };
    /**
     * Byte 11 is the value of the three-column image entry (-33 to -31) and follows the slider in
     * entry 4; subtracting -33 gives the item index 0, 1 or 2 for buying and pricing.
     */
    public byte[] shopMenu = new byte[] { -35, 3, 0, 0, -34, 3, 0, 0, -128, 5, 12, -33, -30, 3, 0, 0, -33, 2, -31, 0 };
    public byte[] gameDoneMenu = new byte[] { -29, 3, 0, 0, -15, 4, 0, 0 };
    public byte[] gameOverMenu = new byte[] { -100, 3, 0, 0, -27, 4, 0, 0 };
    /**
     * Entry 1 is a label that shows inputBuffer, entry 2 the character grid that fills it.
     */
    public byte[] nameEntryMenu = new byte[] { -19, 3, 0, 0, -20, 8, 0, 0, -128, 7, 0, 0 };
    /**
     * Byte 7 is the slider value choosing between two tables, and byte 11 is the text code the
     * text box shows; submitName presets both.
     */
    public byte[] highScoreMenu = new byte[] { -18, 3, 0, 0, -118, 2, -117, 0, -114, 4, 0, -118 };

    /**
     * True when the last race was lost; a lost boss race is not counted as failed.
     */
    public boolean raceFailed;
    /**
     * Chosen on the main menu; it decides whether progress is saved, how continues work and which
     * table a score goes to.
     */
    public static boolean careerMode;

    // Soft key sets: left label, right label, last pressed key.
    public final byte[] mainSoftKeys = { -126, -124, 0 };
    /**
     * Slot 2 of each soft key set is written by keyPressed and cleared by keyReleased, so run can
     * tell which key is still held.
     */
    public final byte[] selectBackKeys = { -126, -125, 0 };
    public final byte[] backKeys = { -128, -125, 0 };
    public final byte[] startBackKeys = { -127, -125, 0 };
    public final byte[] continueQuitKeys = { -26, -25, 0 };
    public final byte[] leftNextKeys = new byte[] { -24, -128, 0 };
    public final byte[] buyNextKeys = { -23, -24, 0 };
    public final byte[] rightNextKeys = new byte[] { -128, -24, 0 };
    public final byte[] doneKeys = { -126, -21, 0 };

    /**
     * The menu being shown and navigated; both keyPressed and the draw methods tell menus apart by
     * comparing this reference with the menu fields.
     */
    public byte[] currentMenu;
    /**
     * Labels of the active soft keys; select and back actions in keyPressed branch on these codes,
     * not on the menu.
     */
    public byte[] currentSoftKeys;
    /**
     * Stack of four-byte frames (menu code, soft key code, selectedIndex, scrollPos), newest
     * first; null or empty means there is nothing to go back to.
     */
    public byte[] savedState;
    public byte menuFlag = 0;
    byte spareState = 0;
    public static byte spareCounter = 0;
    public static byte[] spareTable = { 1, 0, 0, 0, 0 };
    /**
     * Index of the highlighted entry; it only rests on button or slider entries, or on 0 when a
     * menu has none.
     */
    public byte selectedIndex = 1;

    /**
     * Values that screenState takes, 0 to 3; they are instance fields that are only read, not
     * constants.
     */
    public byte stateGame = 0;
    public byte stateLoading = 1;
    public byte stateMenu = 2;
    public byte stateMessage = 3;

    public byte lastMenuCode = 0;
    boolean needsSave = false;
    /**
     * Milliseconds paint slept to fill the last race frame, or a negative value when the frame
     * overran.
     */
    public static long frameDelay = 0L;
    /**
     * Counts run calls in the loading state; work happens at steps 0, 1, 144 and 216, so loading
     * lasts about 217 frames.
     */
    public short loadStep = 0;
    byte pendingAction = 0;
    /**
     * Selects what run updates and what paint draws: race, loading, menu or message.
     */
    public byte screenState = 0;
    public static byte raceFlag = 0;
    /**
     * Logical screen size, equal to the canvas size set in the constructor.
     */
    public static int screenW;
    public static int screenH;

    /**
     * Top-left of the view in level pixels; updateCamera recomputes these each race frame and
     * clamps them to the level bounds.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int cameraRight = cameraX + screenW;
    public static int cameraBottom = cameraX + screenH;
    /**
     * Camera position before the last update, saved by run and enterState just before
     * updateCamera.
     */
    public static int prevCameraX = 0;
    public static int prevCameraY = 0;

    public static byte zoomLevel = 1;
    boolean pendingRedraw;
    /**
     * Canvas size is fixed by the constructor at 176 by 204 rather than read from the device.
     */
    public static int canvasWidth;
    /**
     * HUD anchors derived from the canvas: with width 176 and height 204 these are 166, 156, 146,
     * lowerEdge 174 and centerX 88.
     */
    public static int nitroRight;
    public static int iconsRight;
    public static int farRight;
    public static int canvasHeight;
    public static int lowerEdge;
    public static int centerX;

    private Game game;
    /**
     * Small monospace font set at the start of every paint.
     */
    public static Font bodyFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public Font defaultFont;
    public Font boldFont;
    /**
     * The one player, created by initLayout and shared by the static camera code.
     */
    public static Player player;
    /**
     * Picture for tag 99 in menu text; setMenus loads it when menu 15 opens and enterState drops
     * it.
     */
    private static Image outroImage;
    private static short outroH;
    private static short outroW;

    /**
     * Cached text box contents; setting it to null makes the next drawTextBox rebuild and
     * remeasure it.
     */
    String menuText;
    String lastMenuText;

    /**
     * Static initializers run while screenW and screenH are still 0, so these hold 0 until the
     * constructor assigns them again.
     */
    public static short quarterW = (short) (screenW >> 2);
    public static short quarterH = (short) (screenH >> 2);
    public static short halfW = (short) (screenW >> 1);
    public static short halfH = (short) (screenH >> 1);

    public final byte maxScrollSteps;

    /**
     * Blink phase of the low fuel warning; paintStatusBar flips it every fourth call.
     */
    boolean blinkOn;
    byte blinkTimer;

    public final byte cursorTimeout;

    /**
     * Up to 15 rows of x, y and colour for flashing racers, filled by paintSprite during the race
     * paint and drawn as minimap markers afterwards.
     */
    public int[][] glints;

    public byte glintCount;

    /**
     * True while run executes; paint returns at once while it is set so a frame is never drawn
     * from half-updated state.
     */
    boolean busy;
    /**
     * camShift eases toward targetShift by 3 pixels per frame and widens the camera lead in
     * updateCamera.
     */
    public static byte targetShift = 0;
    public static byte camShift = 0;
    /**
     * Frames of pre-race countdown; while it is positive run does not move anything.
     */
    public static byte countdown = 0;

    // Time stamp taken once per frame in run().
    public static long nowMillis = 0L;

    /**
     * Number of paints the scroll text stays on screen; paintScroll stops once scrollTextPos
     * reaches it.
     */
    static short scrollTextEnd = -150;

    /**
     * Paints done since setScrollText; compared with scrollTextEnd.
     */
    static short scrollTextPos;

    /**
     * Black box with a white border, 30 pixels narrower than the canvas, drawn behind the scroll
     * text.
     */
    public static Image scrollBuffer = null;

    public static String scrollText = "";

    /**
     * Current x of the scroll text; paintScroll moves it 3 pixels left on each paint.
     */
    public static short scrollTextX = -200;

    /**
     * Sets defaults and fixes the logical canvas size; everything that needs loaded images waits
     * for initLayout.
     */
    public GameScreen(Game g) {
        smallStep = 7;
        largeStep = 19;
        pauseLimit = 5000;
        layoutReady = false;
        colorPanel = 0xFF2600;
        colorMenuBg = 0xFF8B00;
        colorSelected = 0xFF2600;
        colorCursor = 0xD51600;
        colorText = 0x931700;
        colorHighlight = 0xFF8B00;
        colorCaret = 0xFFFF00;
        colorGaugeBg = 0;
        colorDisabled = 0x666666;
        colorDisabledHi = 0xD51600;
        colorAccent = 0xFF2600;
        textPadding = 1;
        itemGap = 2;
        imagePadding = 2;
        firstChar = 65;
        lastChar = 93;
        charStart = 0;
        cursor = 0;
        gridColumns = 0;
        gridVisibleRows = 0;
        charMaxW = 0;
        charH = 0;
        gridTopRow = 0;
        gridTotalRows = 0;
        padY = 0;
        padX = 0;
        inputBuffer = new char[3];
        inputPos = 0;
        arrowPos = 0;
        // The 158 and 140 defaults equal what initLayout computes for a 176 pixel canvas with a 2
        // pixel gap.
        softKeyWidths = new short[] { 6, 8, 158 };
        bracketWidths = new short[] { 6, 8, 140, 8, 6 };
        textBoxW = 0;
        columnX = new short[] { 0, 0, 0 };
        pendingState = 0;
        stateReady = false;
        lastKeyMillis = 0L;
        pendingRedraw = false;
        menuText = null;
        lastMenuText = null;
        maxScrollSteps = 25;
        blinkOn = false;
        blinkTimer = 0;
        cursorTimeout = 15;
        glints = null;
        glintCount = 0;
        busy = false;
        game = g;
        setFullScreenMode(true);

        // 160 * 11 / 10 gives 176 and 170 * 12 / 10 gives 204.
        canvasWidth = (160 * 11) / 10;
        canvasHeight = (170 * 12) / 10;
        nitroRight = canvasWidth - 10;
        iconsRight = canvasWidth - 20;
        farRight = canvasWidth - 30;
        lowerEdge = canvasHeight - 30;
        centerX = canvasWidth >> 1;
        screenH = canvasHeight;
        screenW = canvasWidth;
        backBuffer = Image.createImage(canvasWidth, canvasHeight);
        // Recomputed here because the static initializers ran while screenW and screenH were 0.
        quarterW = (short) (screenW >> 2);
        quarterH = (short) (screenH >> 2);
        halfW = (short) (screenW >> 1);
        halfH = (short) (screenH >> 1);
        defaultFont = Font.getDefaultFont();
        // Bold variant of the default font with the same face and size; all menu text, widths and
        // row heights use it.
        boldFont = Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());

        // One menu row is the bold font height plus textPadding above and below, e.g. 13 + 2 = 15
        // for a 13 pixel font.
        lineHeight = boldFont.getHeight() + (textPadding << 1);

        // The scroll bar is half as wide as a line of the default font.
        scrollBarW = defaultFont.getHeight() >> 1;
    }

    /**
     * Runs once, in loading step 1 after images, language and frames are loaded; it creates the
     * player and turns image and font sizes into the layout fields that menus, the HUD and the
     * scroll box use.
     */
    public void initLayout() {
        player = new Player((byte) 1, this);

        // The header and footer images are loaded here only if Resources did not supply them
        // already; load errors are swallowed.
        if (Resources.menuTopImage == null) {
            try {
                Resources.menuTopImage = Image.createImage("/menu1.png");
                Resources.menuBottomImage = Image.createImage("/menu2.png");
            } catch (Exception e) {}
        }

        topBarHeight = Resources.menuTopImage.getHeight() + 2;
        bottomBarHeight = Resources.menuBottomImage.getHeight() + 5;
        // The soft key bar covers the footer image plus a third of its height and fixed margins: a
        // 30 pixel image gives 30 + 5 + 4 + 10 + 1 = 50.
        softKeyBarHeight = Resources.menuBottomImage.getHeight() + 5 + 2 + 2
                           + Resources.menuBottomImage.getHeight() / 3 + 1;
        topBarMid = topBarHeight >> 1;

        softKeyLeft = 0;
        softKeyHeight = bottomBarHeight;
        softKeyTop = canvasHeight - softKeyHeight;
        softKeyRight = canvasWidth;
        titleX = 0;
        titleY = topBarHeight + itemGap;
        titleWidth = canvasWidth;
        titleHeight = lineHeight;
        panelX = 0;
        panelWidth = canvasWidth;
        // Panel height is what remains after the header, title row, soft key bar and two gaps,
        // plus one pixel.
        panelHeight = canvasHeight - softKeyBarHeight - topBarHeight - titleHeight - (itemGap << 1) + 1;
        // Unaligned labels start 27% in: 47 pixels on a 176 pixel canvas.
        textIndent = canvasWidth * 27 / 100;
        scrollBarX = canvasWidth - itemGap - scrollBarW;
        scrollAreaTop = topBarHeight + titleHeight + scrollBarW;
        scrollAreaHeight = panelHeight - (scrollBarW << 1);
        thumbW = scrollBarW - 2;
        thumbX = scrollBarX + 1;
        textBoxLeft = itemGap;
        textBoxTop = topBarHeight + titleHeight + (itemGap << 1);
        textBoxWidth = canvasWidth - textBoxLeft - scrollBarW - (itemGap << 1);
        textBoxHeight = panelHeight - (itemGap << 1) - 1;

        padY = 2;
        padX = 2;
        // The grid uses one cell width for every character, so the widest bold character in the
        // range is measured once.
        charMaxW = measureCharWidth();
        charH = boldFont.getHeight();

        charStart = firstChar;
        cursor = firstChar;

        // The slider bar fills what the two caps, two arrows and four gaps leave: 176 - 12 - 16 -
        // 8 = 140.
        bracketWidths[2] = (short) (canvasWidth - (bracketWidths[0] << 1) - (bracketWidths[1] << 1) - (itemGap << 2));
        // The button bar fills what the two short segments and two gaps leave: 176 - 6 - 8 - 4 =
        // 158.
        softKeyWidths[2] = (short) (canvasWidth - softKeyWidths[0] - softKeyWidths[1] - (itemGap << 1));

        hudHeight = Resources.sprites[10].getHeight();
        // The status sheet sits flush with the bottom of the canvas.
        hudTop = canvasHeight - Resources.sprites[10].getHeight();
        hudBottom = canvasHeight - 2;
        // Bottom edge of the fuel gauge, 67 pixels below the top of the sheet; the gauge grows
        // upward from it.
        hudScoreY = hudTop + 67;
        hudLeft = 0;
        hudRightX = canvasWidth - 12;
        gaugeX = hudLeft + 2;
        // The progress gauge column starts 3 pixels right of the right HUD column.
        gaugeX2 = hudRightX + 3;

        player.reset((byte) 0, (byte) 0);

        // The box is drawn once here and only copied to the screen by paintScroll.
        scrollBuffer = Image.createImage(canvasWidth - 30, 25);

        Graphics g = scrollBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, scrollBuffer.getWidth(), scrollBuffer.getHeight());
        g.setColor(0xffffff);
        g.drawRect(0, 0, scrollBuffer.getWidth() - 1, scrollBuffer.getHeight() - 1);
        layoutReady = true;

        // Room for 15 markers; glintCount is reset at the start of each race paint.
        glints = new int[15][3];
        glintCount = 0;
        // Forces the first menu paint after layout.
        menuPainted = false;
    }

    /**
     * Enters the loading state and runs the first frame directly; every later frame is queued by
     * paint through callSerially.
     */
    public void start() {
        running = true;
        this.screenState = this.stateLoading;
        loadStep = 0;
        run();
    }

    /**
     * Loads level targetState and places the camera on the player. With newGame true the score,
     * money, radar and items are restored from the snapshot taken on the last entry; with false a
     * new snapshot is taken from the current values. In career mode progress is saved under
     * targetState. stateReady is false during the load so run does not enter the race early.
     */
    public void enterState(byte targetState, boolean newGame) {
        // Asks for garbage collection before the level data is loaded.
        System.gc();
        if (newGame) {
            player.score = player.savedScore;
            player.money = player.savedMoney;
            player.hasRadar = player.savedRadar;
            for (int i = 0; i < player.items.length; i++) {
                player.items[i] = player.savedItems[i];
            }
        } else {
            player.savedScore = player.score;
            player.savedMoney = player.money;
            player.savedRadar = player.hasRadar;
            for (int i = 0; i < player.items.length; i++) {
                player.savedItems[i] = player.items[i];
            }
        }
        stateReady = false;
        if (outroImage != null) {
            outroImage = null;
        }
        Level.loadLevel(targetState);
        raceFlag = 0;
        // Previous and new camera are set together so the first frame starts from the player's
        // position without easing.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        updateCamera(player.direction);
        try {
            if (careerMode) {
                // Save errors are ignored; the level still starts.
                Resources.saveGame(player, targetState);
            }
        } catch (Exception e) {}
        stateReady = true;
        if (careerMode && newGame) {
            // A career retry shows a player message built from "-1 " and text 38.
            player.showMessage((byte) 0, "-1 " + Resources.text((short) 38), 65535);
        }
        synchronized (this) {
        }
    }

    /**
     * Records the finishing result, where 0 counts as a win, and opens the matching menu. A boss
     * win adds a 100 bonus and a boss loss is not counted as failed. The difficulty used for
     * prices and item caps is chosen from the next level's number.
     */
    public void finishRace(byte result) {
        Level.finishPosition = result;
        int bossLevel = 0;

        // Marks the race as a boss race when the level number is in bossLevels.
        for (byte i = 0; i < Level.bossLevels.length; i++) {
            if (Level.levelNumber == Level.bossLevels[i]) {
                bossLevel = 1;
                break;
            }
        }
        raceFailed = result != 0;
        if (bossLevel != 0) {
            if (!raceFailed) {
                player.addBonus((short) 100);
            } else {
                raceFailed = false;
            }
        }
        Level.difficulty = 1;
        // Difficulty 2 applies when the next level is 6 to 10 or 16 or above; e.g. after level 5
        // the next is 6, so difficulty becomes 2.
        if ((Level.levelNumber + 1 <= 10 && Level.levelNumber + 1 >= 6) || Level.levelNumber + 1 >= 16) {
            Level.difficulty = 2;
        }
        if (raceFailed) {
            if (raceFailed) {
                // With no continues left the results menu opens at once; otherwise the continue
                // menu starts its countdown from 9 seconds.
                if (player.continues <= 0) {
                    setMenus((byte) 12, (byte) 24, true, true);
                } else {
                    setMenus((byte) 11, (byte) 25, true, true);
                    stateTimer = System.currentTimeMillis();
                    timerTicks = 9;
                }
            } else {
                setMenus((byte) 11, (byte) 25, true, true);
                stateTimer = System.currentTimeMillis();
                timerTicks = 9;
            }
        } else {
            setMenus((byte) 12, (byte) 24, true, true);
        }
        resumeGame(true);
    }

    /**
     * Shows the current menu with entry 1 selected and optionally restarts music; if the race
     * clock is running, its start moves to the current frame time.
     */
    public void resumeGame(boolean r) {
        if (r) {
            synchronized (this) {
                Resources.playMusic(1);
            }
        }
        this.screenState = this.stateMenu;
        selectedIndex = 1;
        menuFlag = 1;
        if (Player.clockActive) {
            Player.clockStart = nowMillis;
        }
    }

    /**
     * In a race, direction keys set bits in player.keys (1 right, 2 left, 4 up, 8 down, 0x10 for
     * key 20 and 5), and diagonal number keys set two bits; codes 21 and 22 pause. In menus, keys
     * move the selection, change sliders, move the grid cursor or scroll text, and select or back
     * actions branch on the soft key label codes.
     */
    public void keyPressed(int keyCode) {
        lastKeyMillis = nowMillis;
        if (currentSoftKeys != null) {
            // Negative device codes are turned into game actions before they are stored in slot 2,
            // which run reads for auto-repeat scrolling.
            int gameAction = keyCode;
            if (gameAction < 0) {
                gameAction = getGameAction(keyCode);
            }
            currentSoftKeys[2] = (byte) gameAction;
        }
        if (screenState == stateGame) {
            // Codes 21 and 22, which the menu branch treats as left and right soft keys, pause a
            // race by opening menu 2 with soft keys 20.
            if (keyCode != 21 && keyCode != 22) {
                if (keyCode < 0) {
                    keyCode = getGameAction(keyCode);
                }
            } else {
                setMenus((byte) 2, (byte) 20, true, true);
                resumeGame(true);
            }
            switch (keyCode) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                player.keys |= 0x4;
                break;

            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                player.keys |= 0x2;
                break;

            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                player.keys |= 0x1;
                break;

            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                player.keys |= 0x8;
                break;

            case 20:
            case Canvas.KEY_NUM5:
                player.keys |= 0x10;
                break;

            case Canvas.KEY_NUM1:
                // Diagonals combine two bits: key 1 gives 0x6 (up and left), 3 gives 0x5, 7 gives
                // 0xa, 9 gives 0x9.
                player.keys |= 0x6;
                break;

            case Canvas.KEY_NUM3:
                player.keys |= 0x5;
                break;

            case Canvas.KEY_NUM7:
                player.keys |= 0xa;
                break;

            case Canvas.KEY_NUM9:
                player.keys |= 0x9;
                break;

            default:
                break;
            }
        } else if (screenState == stateMenu) {
            // Any key in a menu forces a repaint of the menu.
            menuPainted = false;
            // Code and type of the selected entry; each entry is four bytes, so entry n starts at
            // n * 4.
            byte optionCode = currentMenu[(selectedIndex << 2)];
            byte optionType = currentMenu[(selectedIndex << 2) + 1];

            // Codes -20, -21 and 23 are folded into 20 so they act as select; 21 and 22 stay raw
            // because they mean the soft keys.
            if (keyCode == -20 || keyCode == -21 || keyCode == 23) {
                keyCode = 20;
            } else if (keyCode != 21 && keyCode != 22 && keyCode < 0) {
                keyCode = getGameAction(keyCode);
            }

            // Menus with a text box use up and down to scroll the text rather than to move the
            // selection.
            boolean textScroll = hasTextBox(currentMenu);
            switch (keyCode) {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                if (textScroll) {
                    pageUp();
                } else if (currentMenu == nameEntryMenu) {
                    // Up moves one grid row but never before firstChar: with 11 columns, cursor 70
                    // would give 59, so it stops at 65; the view scrolls up when the cursor row
                    // goes above gridTopRow.
                    cursor = cursor - gridColumns < firstChar ? firstChar : cursor - gridColumns;
                    if ((cursor - firstChar) / gridColumns < gridTopRow) {
                        gridTopRow--;
                    }
                } else {
                    // Selection wraps; on a wrap to the last entry scrollPos jumps so that entry
                    // is at the bottom: with 6 items and 4 visible rows, scrollPos becomes 6 - 4 +
                    // 1 = 3.
                    selectedIndex = prevSelectable(selectedIndex, (byte) (selectedIndex - 1), currentMenu);
                    if (selectedIndex == (currentMenu.length >> 2) - 1) {
                        scrollPos = ((currentMenu.length - 4) >> 2) - visibleRowsCount <= 0 ? 1
                                    : ((currentMenu.length - 4) >> 2) - visibleRowsCount + 1;
                    } else if (selectedIndex < scrollPos) {
                        scrollPos--;
                    }
                }
                break;

            case Canvas.LEFT:
            case Canvas.KEY_NUM4:
                if (optionType == 2) {
                    byte optionMax = currentMenu[(selectedIndex << 2) + 2];
                    byte optionVal = currentMenu[(selectedIndex << 2) + 3];
                    // Left lowers the slider value and wraps from 0 to the top: on the arcade
                    // level slider (-90 to -71) value 0 becomes 19.
                    currentMenu[(selectedIndex << 2) + 3] = (byte) (
                            (optionCode + optionVal - 1 < optionCode) ? optionMax - optionCode : (optionVal - 1));
                    // Some menus mirror the slider elsewhere: the career picture and the high
                    // score text box take code plus value, the shop recomputes prices and soft
                    // keys, and the arcade menu updates its soft keys.
                    if (currentMenu == careerStartMenu) {
                        currentMenu[7] = (byte) (optionCode + currentMenu[(selectedIndex << 2) + 3]);
                        selectLevelFromMenu(careerMode);
                    } else if (currentMenu == highScoreMenu) {
                        currentMenu[11] = (byte) (optionCode + currentMenu[(selectedIndex << 2) + 3]);
                        textOffset = 0;
                    } else if (currentMenu == shopMenu) {
                        currentMenu[11] = (byte) (optionCode + currentMenu[(selectedIndex << 2) + 3]);
                        updatePrices();
                    } else if (currentMenu == arcadeMenu) {
                        updateArcadeKeys();
                    }
                } else if (currentMenu == nameEntryMenu) {
                    // Left moves one cell but not before firstChar.
                    cursor = cursor - 1 < firstChar ? firstChar : cursor - 1;
                    if ((cursor - firstChar) / gridColumns < gridTopRow) {
                        gridTopRow--;
                    }
                }
                break;

            case Canvas.RIGHT:
            case Canvas.KEY_NUM6:
                if (optionType == 2) {
                    byte optionMax = currentMenu[(selectedIndex << 2) + 2];
                    byte optionVal = currentMenu[(selectedIndex << 2) + 3];
                    // Right raises the value and wraps past the top: on the level slider value 19
                    // gives -90 + 20 = -70, beyond -71, so it returns to 0.
                    currentMenu[(selectedIndex << 2) + 3] = (byte) ((optionCode + optionVal + 1 > optionMax) ? 0
                                                                    : (optionVal + 1));
                    if (currentMenu == careerStartMenu) {
                        currentMenu[7] = (byte) (optionCode + currentMenu[(selectedIndex << 2) + 3]);
                        selectLevelFromMenu(careerMode);
                    } else if (currentMenu == highScoreMenu) {
                        currentMenu[11] = (byte) (optionCode + currentMenu[(selectedIndex << 2) + 3]);
                        textOffset = 0;
                    } else if (currentMenu == shopMenu) {
                        currentMenu[11] = (byte) (optionCode + currentMenu[(selectedIndex << 2) + 3]);
                        updatePrices();
                    } else if (currentMenu == arcadeMenu) {
                        updateArcadeKeys();
                    }
                } else if (currentMenu == nameEntryMenu) {
                    // Right stops on the last cell, code 92.
                    cursor = cursor + 1 >= lastChar ? lastChar - 1 : cursor + 1;
                    int curRow = (cursor - firstChar) / gridColumns;
                    // The view scrolls down only when the cursor row passes the last visible row.
                    if (curRow > gridVisibleRows - 1 && curRow > gridTopRow + gridVisibleRows - 1) {
                        gridTopRow++;
                    }
                }
                break;

            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                if (textScroll) {
                    pageDown();
                } else if (currentMenu == nameEntryMenu) {
                    cursor = cursor + gridColumns >= lastChar ? lastChar - 1 : cursor + gridColumns;
                    int curRow = (cursor - firstChar) / gridColumns;
                    if (curRow > gridVisibleRows - 1 && curRow > gridTopRow + gridVisibleRows - 1) {
                        gridTopRow++;
                    }
                } else {
                    // Down wraps from the last selectable entry to the first; landing on entry 1
                    // resets scrollPos, otherwise the list scrolls one row when the selection
                    // moves below the window.
                    selectedIndex = nextSelectable(selectedIndex, (byte) (selectedIndex + 1), currentMenu);
                    if (selectedIndex == 1) {
                        scrollPos = 1;
                    } else if (selectedIndex >= (scrollPos + visibleRowsCount)
                               && selectedIndex - visibleRowsCount <= scrollPos) {
                        scrollPos++;
                    }
                }
                break;

            case 20:
            case 21:
            case Canvas.KEY_NUM5:
                // Select keys act on the left soft key label, so the same key starts, selects,
                // continues, goes on or buys depending on the menu.
                switch (currentSoftKeys[0]) {

                case -127:
                    // The start key on the level intro resets the run in arcade mode, shows the
                    // message screen, then loads the level; run switches to the race once
                    // enterState sets stateReady.
                    if (currentMenu == levelIntroMenu) {
                        if (!careerMode) {
                            player.resetRun();
                        }
                        setPendingState((byte) -105);
                        this.enterState(Level.levelNumber, false);
                    }
                    break;

                case -126:
                    switch (optionCode) {
                    // Career: a saved game opens the slot menu; otherwise the career start menu
                    // opens with the first picture chosen and the matching start level.
                    case -118:
                        careerMode = true;
                        int loaded = -1;
                        try {
                            loaded = Resources.loadGame(player);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A negative result from loadGame, or an exception, means nothing was
                        // loaded.
                        if (loaded > -1) {
                            setMenus((byte) 5, (byte) 20, false, true);
                            break;
                        }
                        careerStartMenu[7] = -66;
                        setMenus((byte) 6, (byte) 20, false, true);
                        selectLevelFromMenu(careerMode);
                        break;

                    case -117:
                        careerMode = false;
                        try {
                            Resources.loadGame(player);
                        } catch (Exception e) {}
                        // setMenus clears every slider, so the chosen level and car bytes are
                        // saved first and put back after.
                        byte saveVal = arcadeMenu[11];
                        byte saveVal2 = arcadeMenu[19];
                        setMenus((byte) 4, (byte) 20, false, true);
                        arcadeMenu[11] = saveVal;
                        arcadeMenu[19] = saveVal2;
                        updateArcadeKeys();
                        break;

                    case -115:
                        screenState = stateGame;
                        break;

                    case -114:
                        // Opens the high score screen through submitName with a score of -1000,
                        // without first returning to the main menu.
                        submitName(-1000, false, true);
                        break;

                    case -113:
                        setMenus((byte) 8, (byte) 21, false, true);
                        break;

                    case -112:
                        setMenus((byte) 9, (byte) 21, false, true);
                        break;

                    // Each option toggle is stored at once through saveRecords.
                    case -104:
                        Resources.vibrationOn = !Resources.vibrationOn;
                        Resources.saveRecords();
                        break;

                    case -103:
                        Resources.soundEnabled = !Resources.soundEnabled;
                        Resources.saveRecords();
                        // Music follows the sound setting right away.
                        synchronized (this) {
                            if (!Resources.soundEnabled) {
                                Resources.stopMusic();
                            } else {
                                Resources.playMusic(1);
                            }
                        }
                        break;

                    case -97:
                        setMenus((byte) 3, (byte) 20, false, true);
                        break;

                    case -94:
                        careerStartMenu[7] = -66;
                        setMenus((byte) 6, (byte) 20, false, true);
                        selectLevelFromMenu(careerMode);
                        break;

                    // Returns to the main menu and drops the menu stack.
                    case -93:
                        setMenus((byte) 1, (byte) 19, true, true);
                        break;

                    case -40:
                        setMenus((byte) 11, (byte) 25, true, true);
                        break;

                    case 30:
                        // A career retry needs a continue: the save is reloaded, the start values
                        // for the current career half are applied and one continue is spent. An
                        // arcade retry resets health, score, money and radar. In both, enterState
                        // with true then restores score, money, radar and items from the snapshot
                        // taken when the level was entered.
                        if (careerMode) {
                            if (player.continues == 0) {
                                break;
                            }
                            try {
                                Resources.loadGame(player);
                            } catch (Exception e) {}
                            updateProgress();
                            player.continues--;
                        } else {
                            player.health = 1000;
                            player.score = 0;
                            player.money = 0;
                            player.hasRadar = false;
                        }
                        setPendingState((byte) -105);
                        this.enterState(Level.levelNumber, true);
                        break;

                    default:
                        if (currentMenu == careerStartMenu || currentMenu == arcadeMenu
                                || currentMenu == careerSlotMenu) {
                            // Slot -66 resumes at careerLevels[0], slot -65 at careerLevels[1],
                            // and both reset to that half's start values.
                            if ((optionCode == -66 || optionCode == -65) && currentMenu == careerSlotMenu) {
                                Level.levelNumber = optionCode == -66 ? player.careerLevels[0] : player.careerLevels[1];
                                Level.levelIndex = (byte) (Level.levelNumber - 1);
                                updateProgress();
                                setMenus((byte) 7, (byte) 22, false, true);
                            } else if (currentMenu == arcadeMenu) {
                                // Arcade starts only when both the chosen level and car are
                                // unlocked.
                                if (selectLevelFromMenu(careerMode) > -1) {
                                    setMenus((byte) 7, (byte) 22, false, true);
                                }
                            } else {
                                // Selecting on the career start menu begins a new career at the
                                // level chosen by the picture.
                                player.resetCareer();
                                setMenus((byte) 7, (byte) 22, false, true);
                            }
                        } else if (currentMenu == nameEntryMenu) {
                            // Code 92 deletes the last character; any other code fills the next
                            // empty slot, with 91 typed as a space. E.g. inputPos 2 and cursor 'K'
                            // gives slot 2 = 'K' and inputPos 3, after which typing is ignored.
                            if (cursor == 92) {
                                inputPos = (byte) (inputPos > 0 ? inputPos - 1 : 0);
                                inputBuffer[inputPos] = '_';
                            } else if (inputPos < 3 && inputBuffer[inputPos] == '_') {
                                char v = (char) cursor;
                                if (cursor == 91) {
                                    v = ' ';
                                }
                                inputBuffer[inputPos] = v;
                                inputPos = (byte) (inputPos + 1 >= 3 ? 3 : inputPos + 1);
                            }
                        }
                        break;
                    }
                    break;

                case -26:
                    // Continue on the continue menu spends one continue and restarts the level
                    // from the snapshot.
                    player.continues--;
                    setPendingState((byte) -105);
                    this.enterState(Level.levelNumber, true);
                    this.screenState = this.stateGame;
                    break;

                case -24:
                    if (currentMenu == resultsMenu) {
                        // After a won race in career mode, levels other than 10 and 20 go to the
                        // level-done menu and grant the level's reward item (-1 means none), while
                        // 10 and 20 end a career half with a save under its starting level, 1 or
                        // 11. Arcade wins go to score entry, a career loss with continues not yet
                        // marked -10 goes to game over, and every other case goes to score entry.
                        if (!raceFailed && player.continues >= 0) {
                            if (careerMode) {
                                if (Level.levelNumber != 10 && Level.levelNumber != 20) {
                                    setMenus((byte) 13, (byte) 24, true, true);
                                    if (Level.levelRewards[Level.levelIndex] != -1) {
                                        player.items[Level.levelRewards[Level.levelIndex]]++;
                                    }
                                } else {
                                    setMenus((byte) 15, (byte) 24, true, true);
                                    byte slot = 1;
                                    if (Level.levelNumber == 20) {
                                        slot = 11;
                                    }
                                    try {
                                        if (careerMode) {
                                            Resources.saveGame(player, slot);
                                        }
                                    } catch (Exception e) {}
                                }
                            } else {
                                submitName(player.score, true, careerMode);
                            }
                        } else if (careerMode && player.continues != -10) {
                            setMenus((byte) 16, (byte) 24, true, true);
                        } else {
                            submitName(player.score, true, careerMode);
                        }
                    } else if (currentMenu == gameOverMenu || currentMenu == gameDoneMenu) {
                        submitName(player.score, true, careerMode);
                    } else if (currentMenu == levelDoneMenu) {
                        // Level done on levels other than 10 and 20 moves on and opens the shop
                        // with the first column selected.
                        if (Level.levelNumber != 10 && Level.levelNumber != 20) {
                            advanceLevel();
                            setMenus((byte) 14, (byte) 26, true, true);
                            shopMenu[11] = -33;
                            updatePrices();
                        } else {
                            setMenus((byte) 15, (byte) 24, true, true);
                        }
                    }
                    break;

                case -23:
                    if (currentMenu == shopMenu) {
                        // Buying needs enough money and fewer items than the cap: 4 on difficulty
                        // 2 or for item 2, otherwise 2. E.g. on difficulty 1 with two of item 0,
                        // nothing is bought.
                        byte buyIndex = (byte) (currentMenu[11] - -33);
                        int maxBuy = Math.max(2, Level.difficulty != 2 && buyIndex != 2 ? 2 : 4);
                        if (player.money - player.prices[buyIndex] >= 0) {
                            if (player.items[buyIndex] < maxBuy) {
                                player.money -= player.prices[buyIndex];
                                player.items[buyIndex]++;
                            }
                        }
                        // Prices and soft keys are refreshed after every attempt.
                        updatePrices();
                    }
                    break;

                default:
                    break;
                }
                break;

            case 22:
                switch (currentSoftKeys[1]) {
                // Back from the pause menu resumes the race; elsewhere it returns to the menu on
                // top of the stack.
                case -125:
                    if (currentMenu == pauseMenu) {
                        screenState = stateGame;
                    } else {
                        restoreState();
                    }
                    break;

                case -124:
                    Resources.stopMusic();
                    game.quit();
                    break;

                case -25:
                    // -10 marks that the player gave up on continuing, which the results logic
                    // treats differently from running out.
                    player.continues = -10;
                    setMenus((byte) 12, (byte) 24, true, true);
                    break;

                case -24:
                    // Next in the shop goes to the level intro and keeps the shop on the stack.
                    if (currentMenu == shopMenu) {
                        setMenus((byte) 7, (byte) 22, false, true);
                    }
                    break;

                case -21:
                    // The name is the characters before the first '_'; an empty name becomes
                    // "---", levels 11 to 20 are stored with level 1, and arcade mode clears the
                    // score before the table is shown.
                    if (currentMenu == nameEntryMenu) {
                        int j;
                        for (j = 0; j < inputBuffer.length && inputBuffer[j] != '_'; j++) {
                        }
                        String name = new String(inputBuffer, 0, j);
                        byte level = 0;
                        if (name.length() == 0) {
                            name = "---";
                        }
                        if (Level.levelNumber >= 11 && Level.levelNumber <= 20) {
                            level = 1;
                        }
                        Resources.insertEntry(careerMode, player.score, level, Level.levelNumber, name);
                        if (!careerMode) {
                            player.score = 0;
                        }
                        submitName(-1000, true, careerMode);
                    }
                    break;

                default:
                    break;
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Clears the bits that the released key set, whatever the screen state; diagonal keys clear
     * both of their bits, and releasing key 20 or 5 also sets boostCharge to -1.
     */
    public void keyReleased(int keyCode) {
        if (currentSoftKeys != null) {
            currentSoftKeys[2] = 0;
        }
        player.onKeyReleased();
        if (keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }
        switch (keyCode) {
        case Canvas.UP:
        case Canvas.KEY_NUM2:
            player.keys &= ~0x4;
            break;

        case Canvas.LEFT:
        case Canvas.KEY_NUM4:
            player.keys &= ~0x2;
            break;

        case Canvas.RIGHT:
        case Canvas.KEY_NUM6:
            player.keys &= ~0x1;
            break;

        case Canvas.DOWN:
        case Canvas.KEY_NUM8:
            player.keys &= ~0x8;
            break;

        case 20:
        case Canvas.KEY_NUM5:
            player.keys &= ~0x10;
            player.boostCharge = -1;
            break;

        case Canvas.KEY_NUM1:
            player.keys = (byte) ((player.keys & ~0x4) & ~0x2);
            break;

        case Canvas.KEY_NUM3:
            player.keys = (byte) ((player.keys & ~0x4) & ~0x1);
            break;

        case Canvas.KEY_NUM7:
            player.keys = (byte) ((player.keys & ~0x8) & ~0x2);
            break;

        case Canvas.KEY_NUM9:
            player.keys = (byte) ((player.keys & ~0x8) & ~0x1);
            break;

        default:
            break;
        }
    }

    /**
     * Draws the race HUD by clipping small windows of sprite sheet 10 at different offsets: health
     * column, fuel gauge with a moving marker, right column and warning, race progress, boost bar,
     * item icons, then score and money with a one pixel shadow.
     */
    public void paintStatusBar(Graphics g) {
        int i = 0;

        try {
            if (player.hasRadar) {
                // Without radar the top 5 pixels of the left column are clipped away.
                g.setClip(hudLeft, hudTop, 13, hudHeight);
            } else {
                g.setClip(hudLeft, hudTop + 5, 13, hudHeight - 5);
            }
            g.drawImage(Resources.sprites[10], hudLeft, hudTop, Graphics.TOP | Graphics.LEFT);

            // Lost health is painted from the bottom up over the column: health 750 out of 1000
            // gives 48 - 36 = 12 pixels.
            int lGauge = 48 - 48 * player.health / 1000;
            if (lGauge != 0) {
                g.setClip(gaugeX, hudBottom - lGauge, 7, lGauge);
                g.drawImage(Resources.sprites[10], gaugeX - 32, hudTop, Graphics.TOP | Graphics.LEFT);
            }

            // Fuel as 0 to 48 pixels of gauge and as a percentage; half a tank gives 24 pixels and
            // 50.
            int fuelLevel = player.fuel * 48 / Player.FULL_FUEL;
            int markerOffset = 115;
            int fuelPercent = player.fuel * 100 / Player.FULL_FUEL;
            // markerOffset picks which row of the sheet supplies the two pixel marker: 115
            // normally, 106 below 25% fuel, and alternating 90 and 106 below 15%, together with a
            // blinking centred message.
            if (fuelPercent < 25) {
                if (fuelPercent < 15) {
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                    g.setColor(0);
                    String d;
                    if (fuelPercent == 0) {
                        d = Resources.text((short) -16);
                    } else {
                        d = Resources.text((short) -17);
                    }
                    g.drawString(d, (canvasWidth >> 1) + 1, 24, Graphics.TOP | Graphics.HCENTER);
                    if (!blinkOn) {
                        g.setColor(0xff0000);
                        markerOffset = 90;
                    } else {
                        g.setColor(0x00ff00);
                        markerOffset = 106;
                    }
                    // The colour flips every fourth status bar paint.
                    blinkTimer++;
                    if (blinkTimer > 3) {
                        blinkOn = !blinkOn;
                        blinkTimer = 0;
                    }
                    g.drawString(d, canvasWidth >> 1, 23, Graphics.TOP | Graphics.HCENTER);
                } else {
                    markerOffset = 106;
                }
            }

            // The gauge is drawn from the sheet over fuelLevel + 1 rows ending at hudScoreY.
            int gaugeTop = hudScoreY - fuelLevel;
            g.setClip(gaugeX, gaugeTop, 13, fuelLevel + 1);
            g.drawImage(Resources.sprites[10], gaugeX - 32, hudTop, Graphics.TOP | Graphics.LEFT);
            g.setClip(gaugeX, gaugeTop, 7, 2);
            g.drawImage(Resources.sprites[10], gaugeX - 32, gaugeTop - markerOffset, Graphics.TOP | Graphics.LEFT);

            g.setClip(hudRightX, hudTop, 12, hudHeight);
            g.drawImage(Resources.sprites[10], hudRightX - 13, hudTop, Graphics.TOP | Graphics.LEFT);

            if (player.warningOn) {
                g.setClip(hudRightX, hudTop, 12, 11);
                g.drawImage(Resources.sprites[10], hudRightX - 25, hudTop, Graphics.TOP | Graphics.LEFT);
            }

            // Progress is drawn only while negative, scaled to 114 pixels of the race length.
            if (player.progress < 0) {
                int abs = Math.abs(player.progress * 114 / player.raceLength);
                g.setClip(gaugeX2, hudBottom - abs, 7, abs);
                g.drawImage(Resources.sprites[10], gaugeX2 - 25, hudTop, Graphics.TOP | Graphics.LEFT);
            }

            if (player.boostCharge > 0) {
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.setColor(0, 120, 255);
                // Two pixels per boost unit, right-aligned at nitroRight.
                int barW = player.boostCharge << 1;
                g.fillRect(nitroRight - barW, 19, barW, 2);
            }

            // One icon per item 2 held, each 15 pixels further left.
            for (byte b = 0; b < player.items[2]; b++) {
                int iconX = iconsRight - b * 15;
                g.setClip(iconX, 7, 14, 10);
                g.drawImage(Resources.sprites[10], iconX - 25, -3, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);

            g.setColor(0);
            String scoreText = Integer.toString(player.score);
            String moneyText = "$" + Integer.toString(player.money);
            g.drawString(scoreText, canvasWidth - 5, 25, Graphics.TOP | Graphics.RIGHT);
            g.drawString(moneyText, canvasWidth - 5, 43, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0xffff00);
            g.drawString(scoreText, canvasWidth - 6, 24, Graphics.TOP | Graphics.RIGHT);
            g.setColor(0x00ff00);
            g.drawString(moneyText, canvasWidth - 6, 42, Graphics.TOP | Graphics.RIGHT);

        } catch (Exception e) {
            // Errors are recorded rather than thrown so the frame and the callSerially chain
            // continue.
            errorMessage = "PaintStatusBar:" + i + " " + e.toString();
        }
    }

    /**
     * Draws one frame for the current screenState and then queues run() with callSerially, which
     * keeps the update-draw loop going. Race frames are padded with sleep to about 60 ms. Menus
     * are redrawn only after menuPainted has been cleared.
     */
    public synchronized void paint(Graphics g) {
        if (busy) {
            return;
        }
        // Reset each paint so only race frames report a sleep.
        frameDelay = 0L;
        try {
            long frameStart = 0L;
            g.setFont(bodyFont);
            if (running) {
                if (this.screenState == this.stateGame) {
                    frameStart = System.currentTimeMillis();

                    Level.paintLevel(g);

                    g.setColor(0);
                    // Props and pickups are drawn in list order before the player; pickups also
                    // need to be active.
                    for (short i = 0; i < Level.propCount; i++) {
                        Actor k = (Actor) Level.props.elementAt(i);
                        if (k.visible) {
                            paintSprite(g, k);
                        }
                    }
                    for (short i = 0; i < Level.pickupCount; i++) {
                        Actor k = (Actor) Level.pickups.elementAt(i);
                        if (k.visible && k.active) {
                            paintSprite(g, k);
                        }
                    }

                    player.paintBack(g, cameraX, cameraY);

                    // paintSprite refills glints while racers are drawn, so the minimap below only
                    // shows markers from this frame.
                    glintCount = 0;
                    // Racer slots are fixed at 11; empty or off-screen slots are skipped.
                    for (short i = 0; i < 11; i++) {
                        if (Level.racers[i] != null && Level.racers[i].visible) {
                            paintSprite(g, Level.racers[i]);
                        }
                    }
                    player.paintFront(g, cameraX, cameraY);

                    paintStatusBar(g);
                    // The minimap fills the left 12 by 74 pixels, with a black line on its right
                    // edge.
                    if (player.hasRadar) {
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.setColor(0);
                        g.drawLine(12, 0, 12, 73);
                        g.setClip(0, 0, 12, 74);
                        Level.paintMinimap(g, player.posX, player.posY);
                        // With a single opponent it is marked in red.
                        if (Level.enemyCount == 1) {
                            Level.drawMapMarker(g, Level.racers[0].posX, Level.racers[0].posY,
                                                0xff0000);
                        }
                        for (byte k = 0; k < glintCount; k++) {
                            Level.drawMapMarker(g, glints[k][0], glints[k][1], glints[k][2]);
                        }
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                    }

                    // During the countdown the single opponent gets a level-specific label 30
                    // pixels above it, drawn twice for a shadow.
                    if (countdown > 0 && Level.enemyCount == 1) {
                        int sx = Level.racers[0].posX - cameraX;
                        int sy = Level.racers[0].posY - cameraY - 30;
                        g.setColor(0);
                        g.drawString(Resources.text((short) (52 + Level.levelIndex)), sx + 1, sy + 1 + 1,
                                     Graphics.TOP | Graphics.HCENTER);
                        g.setColor(0xffff00);
                        g.drawString(Resources.text((short) (52 + Level.levelIndex)), sx, sy + 1,
                                     Graphics.TOP | Graphics.HCENTER);
                    }

                    // If drawing took 45 ms the thread sleeps 15 ms; if it took 70 ms it only
                    // yields.
                    frameDelay = 60L - (System.currentTimeMillis() - frameStart);
                    if (frameDelay > 0L) {
                        try {
                            Thread.sleep(frameDelay);
                        } catch (InterruptedException ie) {}
                    } else {
                        Thread.yield();
                    }
                } else if (screenState == stateLoading) {
                    // The loading splash fills a white screen until step 144; afterwards the intro
                    // image is centred inside the menu frame.
                    if (loadStep <= 144) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, canvasWidth, canvasHeight);
                        g.drawImage(Resources.splashImage, canvasWidth / 2, canvasHeight / 2,
                                    Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        drawMenuBackground(g, true);
                        g.drawImage(Resources.splashImage, canvasWidth >> 1,
                                    ((canvasHeight - topBarHeight - softKeyBarHeight) >> 1) + topBarHeight,
                                    Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else if (screenState == stateMenu && !menuPainted) {
                    drawMenuBackground(g, false);
                    drawMenuItems(g);
                    paintSoftKeys(g);
                    menuPainted = true;
                } else if (this.screenState == stateMessage) {
                    drawMenuBackground(g, true);
                    drawLabelRow(g, pendingState, (short) 0, 0, canvasWidth >> 1);
                    menuPainted = false;
                }
            }
            // The scroll text is drawn over any screen; paintScroll itself only draws during a
            // race.
            paintScroll(g);
        } catch (Exception e) {}
        // Runs run() after this paint, so frames alternate strictly between update and drawing.
        game.display.callSerially(this);
    }

    /**
     * Marks an actor visible when it lies within 64 pixels outside the camera rectangle; e.g. with
     * cameraX 100, an actor at x 40 is visible and one at x 36 is not.
     */
    public static void updateVisibility(Vector v) {
        for (short i = 0; i < v.size(); i++) {
            Actor t = (Actor) v.elementAt(i);

            if (t.posY > cameraY - 64 && t.posY < cameraBottom + 64
                    && t.posX > cameraX - 64 && t.posX < cameraRight + 64) {
                t.visible = true;
            } else {
                t.visible = false;
            }
        }
    }

    /**
     * Draws one actor by clipping its frame out of the template image. Each FRAMES row holds
     * source x and y, width, height, an anchor offset and four points at indices 6 to 13. Kinds
     * below 7 are placed by centre and offset and get blinking point markers; kind 5 also gets two
     * coloured squares.
     */
    private void paintSprite(Graphics g, Actor t) {
        int x = t.posX - cameraX;
        int y = t.posY - cameraY;

        // Kinds below 7 treat the position as the frame centre, shifted by the offset in columns 4
        // and 5.
        if (t.kind < 7) {
            x -= (Actor.FRAMES[t.kind][t.frame][2] >> 1);
            y -= (Actor.FRAMES[t.kind][t.frame][3] >> 1);
            x -= Actor.FRAMES[t.kind][t.frame][4];
            y -= Actor.FRAMES[t.kind][t.frame][5];
        }

        int w = Actor.FRAMES[t.kind][t.frame][2];
        int h = Actor.FRAMES[t.kind][t.frame][3];
        int xt = x;
        int yt = y;

        // The clip is trimmed to the canvas while xt and yt keep the untrimmed corner: x -10 with
        // width 30 gives a clip at 0 that is 20 wide.
        if (x < 0) {
            x = 0;
            w += xt;
        }

        if (y < 0) {
            y = 0;
            h += yt;
        }

        if ((x + w) > canvasWidth) {
            w = canvasWidth - x;
        }
        if ((y + h) > canvasHeight) {
            h = canvasHeight - y;
        }

        // Kind 5 gets two 5x5 squares, each at the average of three anchor-relative points.
        if (t.kind == 5) {
            int gx1 = t.posX - Actor.FRAMES[t.kind][t.frame][4]
                      + ((Actor.FRAMES[t.kind][t.frame][10] + Actor.FRAMES[t.kind][t.frame][4]
                          + Actor.FRAMES[t.kind][t.frame][8]) / 3);
            int gy1 = t.posY - Actor.FRAMES[t.kind][t.frame][5]
                      + ((Actor.FRAMES[t.kind][t.frame][11] + Actor.FRAMES[t.kind][t.frame][5]
                          + Actor.FRAMES[t.kind][t.frame][9]) / 3);
            int gx2 = t.posX - Actor.FRAMES[t.kind][t.frame][4]
                      + ((Actor.FRAMES[t.kind][t.frame][12] + Actor.FRAMES[t.kind][t.frame][4]
                          + Actor.FRAMES[t.kind][t.frame][6]) / 3);
            int gy2 = t.posY - Actor.FRAMES[t.kind][t.frame][5]
                      + ((Actor.FRAMES[t.kind][t.frame][13] + Actor.FRAMES[t.kind][t.frame][5]
                          + Actor.FRAMES[t.kind][t.frame][7]) / 3);

            int gc1 = 0x000055;
            int gc2 = 0x550000;
            // In states 2 and 5 one square flashes on a 511 ms cycle, and its position and colour
            // are recorded for the minimap.
            if (t.state == 2 || t.state == 5) {
                if ((nowMillis + 128L) % 511L >= 255L) {
                    gc1 = 0x0088ff;
                    glints[glintCount][2] = gc1;
                } else {
                    gc2 = 0xff3333;
                    glints[glintCount][2] = gc2;
                }
                if (glintCount < 15) {
                    glints[glintCount][0] = t.posX;
                    glints[glintCount][1] = t.posY;
                    glintCount++;
                }
            }

            g.setColor(gc1);
            g.fillRect(gx2 - cameraX - 1, gy2 - cameraY - 1, 5, 5);
            g.setColor(gc2);
            g.fillRect(gx1 - cameraX - 2, gy1 - cameraY - 2, 5, 5);
        }

        g.setClip(x, y, w, h);

        short srcX = Actor.FRAMES[t.kind][t.frame][0];
        short srcY = Actor.FRAMES[t.kind][t.frame][1];
        // Drawing the whole template shifted by the source position leaves only the wanted frame
        // inside the clip.
        g.drawImage(t.template, xt - srcX, yt - srcY, Graphics.TOP | Graphics.LEFT);

        if (t.marker > -1) {
            Player.drawIndicator(g, xt, yt, t.marker);
        }

        g.setClip(0, 0, canvasWidth, canvasHeight);

        // For kinds below 7, for half of each 511 ms cycle, points 6/7 and 12/13 are marked when
        // steering is negative and points 8/9 and 10/11 when it is positive; both pairs are marked
        // when speed is 0.
        if (t.kind < 7 && (nowMillis % 511L) >= 255L) {
            g.setColor(0xFFBB00);

            if (t.steering < 0 || t.speed == 0) {
                int px = t.posX - Actor.FRAMES[t.kind][t.frame][4] + Actor.FRAMES[t.kind][t.frame][6];
                int py = t.posY - Actor.FRAMES[t.kind][t.frame][5] + Actor.FRAMES[t.kind][t.frame][7];
                g.drawRect(px - cameraX - 1, py - cameraY, 1, 1);
                px = t.posX - Actor.FRAMES[t.kind][t.frame][4] + Actor.FRAMES[t.kind][t.frame][12];
                py = t.posY - Actor.FRAMES[t.kind][t.frame][5] + Actor.FRAMES[t.kind][t.frame][13];
                g.drawRect(px - cameraX - 1, py - cameraY, 1, 1);
            }

            if (t.steering > 0 || t.speed == 0) {
                int px = t.posX - Actor.FRAMES[t.kind][t.frame][4] + Actor.FRAMES[t.kind][t.frame][8];
                int py = t.posY - Actor.FRAMES[t.kind][t.frame][5] + Actor.FRAMES[t.kind][t.frame][9];
                g.drawRect(px - cameraX, py - cameraY, 1, 1);
                px = t.posX - Actor.FRAMES[t.kind][t.frame][4] + Actor.FRAMES[t.kind][t.frame][10];
                py = t.posY - Actor.FRAMES[t.kind][t.frame][5] + Actor.FRAMES[t.kind][t.frame][11];
                g.drawRect(px - cameraX, py - cameraY, 1, 1);
            }
        }

        // Red marks appear while contactDepth exceeds a nonzero contactLimit.
        if (t.kind < 7 && (t.contactDepth > t.contactLimit) && t.contactLimit != 0) {
            g.setColor(0xff0000);
            int px = t.posX - Actor.FRAMES[t.kind][t.frame][4] + Actor.FRAMES[t.kind][t.frame][12];
            int py = t.posY - Actor.FRAMES[t.kind][t.frame][5] + Actor.FRAMES[t.kind][t.frame][13];
            g.drawRect(px - cameraX - 2, py - cameraY, 1, 1);
            px = t.posX - Actor.FRAMES[t.kind][t.frame][4] + Actor.FRAMES[t.kind][t.frame][10];
            py = t.posY - Actor.FRAMES[t.kind][t.frame][5] + Actor.FRAMES[t.kind][t.frame][11];
            g.drawRect(px - cameraX + 1, py - cameraY, 1, 1);
        }
    }

    // Centers the camera ahead of the player in the given direction and clamps it to the level.
    private static void updateCamera(int player) {

        // Levels of mode 3 set the lead target to -(30 * 17) / 10 = -51.
        if (Level.levelModes[Level.levelIndex] == 3) {
            targetShift = -(30 * 17) / 10;
        }

        // The lead moves 3 pixels per frame; from 0 it reaches -51 in 17 frames.
        if (targetShift > camShift) {
            camShift = (byte) (camShift + 3);
        } else if (targetShift < camShift) {
            camShift = (byte) (camShift - 3);
        }

        int tx = GameScreen.player.posX;
        int fy = GameScreen.player.posY;

        // The sine and cosine tables are scaled by 256, hence >> 8: with x 500, halfW 88, quarterW
        // 44, no lead and cos 256, cameraX = 500 - 88 - 44 = 368.
        cameraX = tx - halfW - (((quarterW + camShift) * Player.cosTable[player]) >> 8);
        if (cameraX < 0) {
            cameraX = 0;
        }

        // Above 20 boost units the camera shakes by 0 or 1 pixel with the parity of boostCharge.
        if (GameScreen.player.boostCharge > 20) {
            cameraX += GameScreen.player.boostCharge % 2;
        }

        cameraRight = cameraX + screenW;
        // Clamped on the right so the view never shows past the level width.
        if (cameraRight > Level.pixelWidth) {
            cameraRight = Level.pixelWidth;
            cameraX = cameraRight - screenW;
        }

        cameraY = fy - halfH - (((quarterH + camShift) * Player.sinTable[player]) >> 8);
        // The level scroll speed follows the vertical direction: -(10 * sin) >> 8.
        Level.setScrollSpeed((short) (-(10 * Player.sinTable[player]) >> 8));

        if (cameraY < 0) {
            cameraY = 0;
        }

        cameraBottom = cameraY + screenH;
        // Clamped at the bottom like the right edge.
        if (cameraBottom > Level.pixelHeight) {
            cameraBottom = Level.pixelHeight;
            cameraY = cameraBottom - screenH;
        }
    }

    /**
     * Music resumes on return only after layout is ready.
     */
    public void showNotify() {
        if (layoutReady) {
            Resources.playMusic(1);
        }
    }

    /**
     * Being hidden during a race opens the pause menu without starting music, and music stops in
     * every state.
     */
    public void hideNotify() {
        if (screenState == stateGame) {
            setMenus((byte) 2, (byte) 20, true, true);
            resumeGame(false);
        }
        Resources.stopMusic();
    }

    /** One frame of state update; paint() schedules the next call via callSerially. */
    public synchronized void run() {
        // Blocks paint while this frame's state changes.
        busy = true;
        int step = 0;

        try {
            if (running) {
                // Requests the paint for this frame first; that paint will queue the next run.
                repaint();

                nowMillis = System.currentTimeMillis();
                // Frame rate bookkeeping in one-second windows.
                if (fpsWindowStart + 1000L < nowMillis) {
                    fpsWindowStart = nowMillis;
                    lastFps = frameCount;
                    frameCount = 0;
                }
                if (screenState == stateGame) {
                    // While counting down, nothing moves and the scroll text shows countdown / 10
                    // + 1: 30 shows 4, 29 to 20 show 3, and at 0 text 16 is shown.
                    if (countdown == 0) {
                        Physics.move(player);
                        player.update();

                        // Order matters: the player moves first, then the camera follows, then the
                        // rest of the physics steps, then prop and pickup visibility is updated
                        // against the new camera.
                        prevCameraX = cameraX;
                        prevCameraY = cameraY;
                        updateCamera(player.direction);
                        Physics.step();
                        updateVisibility(Level.props);
                        updateVisibility(Level.pickups);
                    } else {
                        setScrollText("" + (countdown / 10 + 1));
                        countdown--;
                        if (countdown == 0) {
                            setScrollText(Resources.text((short) 16));
                        }
                    }
                    player.updateEffects();
                } else if (screenState == stateLoading) {
                    // Loading spreads work over frames: step 0 the splash, step 1 resources and
                    // layout, step 144 the intro image, step 216 the main menu.
                    if (loadStep == 0) {
                        Resources.splashImage = Image.createImage("/cs.png");
                    } else if (loadStep == 1) {
                        try {
                            try {
                                // If opening the settings store fails, onResourcesLoaded is
                                // skipped but the other loads still run.
                                Resources.open("settings", (byte) 10, (byte) 20);
                                onResourcesLoaded();
                            } catch (Exception e) {}
                            Resources.loadImages();
                            Resources.loadLang();
                            Level.loadTileTypes();
                            Level.loadFrames();
                        } catch (Exception e) {}
                        initLayout();
                    } else if (loadStep == 144) {
                        Resources.splashImage = Image.createImage("/intro.png");
                    } else if (loadStep == 216) {
                        Resources.splashImage = null;

                        synchronized (this) {
                            Resources.playMusic(1);
                        }
                        setMenus((byte) 1, (byte) 19, true, true);
                        menuFlag = 0;
                        this.screenState = stateMenu;
                    }
                    loadStep++;
                } else if (this.screenState == this.stateMenu) {
                    // While a key stays held more than 500 ms on a text box menu, the text scrolls
                    // one font row per frame.
                    if (hasTextBox(currentMenu) && currentSoftKeys != null
                            && (System.currentTimeMillis() - lastKeyMillis) > 500L) {
                        menuPainted = false;
                        switch (currentSoftKeys[2]) {
                        case Canvas.UP:
                        case Canvas.KEY_NUM2:
                            pageUp();
                            break;
                        case Canvas.DOWN:
                        case Canvas.KEY_NUM8:
                            pageDown();
                            break;
                        default:
                            break;
                        }
                    }
                    try {
                        // Sleeping 25 ms slows the menu loop, which has little to update.
                        Thread.sleep(25L);
                    } catch (Exception e) {}
                } else if (this.screenState == this.stateMessage && stateReady) {
                    transitioning = true;
                    this.screenState = this.stateGame;
                    Resources.menuBottomImage = null;
                    transitioning = false;
                }
            }
        } catch (RuntimeException e) {
            errorMessage = "GameCanvas.Run : " + step;
        } catch (Exception e) {
            errorMessage = "GameCanvas.Run : " + step;
            System.out.println(errorMessage);
            e.printStackTrace();
        }
        // Frees paint to draw this frame.
        busy = false;
    }

    /**
     * Draws the left and right soft key labels at the ends of the soft key strip, centred
     * vertically on the bold font.
     */
    public void paintSoftKeys(Graphics g) {
        if (currentSoftKeys != null) {
            g.setFont(boldFont);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(colorText);
            int yOff = softKeyTop + (softKeyHeight >> 1) - (boldFont.getHeight() >> 1) + (textPadding >> 1);
            int xOff = softKeyLeft + 2;
            g.drawString(Resources.text(currentSoftKeys[0]), xOff, yOff + 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(Resources.text(currentSoftKeys[1]), softKeyRight - 2, yOff + 1,
                         Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Fills the box, builds menuText from the entry code if it is missing (and on every call for
     * the high score menu), then draws the text at textOffset with a scroll bar. On the continue
     * menu it also counts timerTicks down once per second and clears menuText so the new count is
     * filled in.
     */
    private void drawTextBox(Graphics g, int x, int y, int width, int height, byte selectedOption) {
        // Whole bold rows that fit: a 100 pixel box with a 13 pixel font holds 99 / 13 = 7.
        lineCount = (height - 1) / boldFont.getHeight();
        g.setColor(colorSelected);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);
        g.setClip(0, 0, canvasWidth, canvasHeight);

        if (menuText == null || currentMenu == highScoreMenu) {
            switch (selectedOption) {
                case -118:
                case -117:
                    // Codes -118 and -117 show the two score tables.
                    menuText = Resources.formatTable(selectedOption == -118);
                    break;
                case -63:
                    // Level-specific text: the code is offset by the level index.
                    menuText = Resources.text((short) (selectedOption + Level.levelIndex));
                    textOffset = 0;
                    break;
                case -39:
                    menuText = Resources.text(selectedOption);
                    menuText = fillTemplate(menuText,
                                            new String[] { Resources.text((short) (18 + (Level.finishPosition - 1))),
                                                           Integer.toString(timerTicks),
                                                           Integer.toString(player.continues) });
                    textOffset = 0;
                    break;
                case -37:
                    menuText = Resources.text(selectedOption);
                    menuText = fillTemplate(menuText, new String[] {
                        String.valueOf(player.stats[0]), String.valueOf(player.stats[5]),
                        String.valueOf(player.stats[3]), String.valueOf(player.stats[4]),
                        String.valueOf(player.stats[1]), String.valueOf(player.stats[2]),
                        String.valueOf(player.stats[6]), String.valueOf(player.score) });
                    textOffset = 0;
                    break;
                case -27:
                    menuText = new StringBuffer().append(Resources.text((short) (18 + (Level.finishPosition - 1))))
                               .append("\n")
                               .append(Resources.text(selectedOption)).toString();
                    textOffset = 0;
                    break;
                case -15:
                    menuText = Resources.text((short) (selectedOption + Level.levelIndex));
                    // A finished boss level replaces the text with the position and boss text 31 +
                    // i.
                    for (byte i = 0; i < Level.bossLevels.length; i++) {
                        if (Level.levelNumber == Level.bossLevels[i] && Level.finishPosition != 0) {
                            menuText = new StringBuffer()
                                    .append(Resources.text((short) (18 + (Level.finishPosition - 1)))).append("\n")
                                    .append(Resources.text((short) (31 + i))).toString();
                            break;
                        }
                    }
                    // Levels in carUnlocks append text 40 filled with text -69 + nn, where entries
                    // 3 to 5 are folded onto 0 to 2.
                    for (byte i = 0; i < Level.carUnlocks.length; i++) {
                        if (Level.levelNumber == Level.carUnlocks[i]) {
                            byte nn = i;
                            if (i >= 3) {
                                nn = (byte) (i - 3);
                            }
                            if ((nn == 0 && (Level.levelNumber == Level.carUnlocks[0]
                                             || Level.levelNumber == Level.carUnlocks[3]))
                                    || (nn == 1 && (Level.levelNumber == Level.carUnlocks[1]
                                                    || Level.levelNumber == Level.carUnlocks[4]))
                                    || (nn == 2 && (Level.levelNumber == Level.carUnlocks[2]
                                                    || Level.levelNumber == Level.carUnlocks[5]))) {
                                menuText = new StringBuffer()
                                        .append(menuText)
                                        .append(fillTemplate(Resources.text((short) 40),
                                                             new String[] { Resources.text((short) (-69 + nn)) }))
                                        .toString();
                            }
                        }
                    }
                    textOffset = 0;
                    break;
                default:
                    menuText = Resources.text(selectedOption);
                    textOffset = 0;
                    break;
            }
            // Measured with the same width drawWrappedText gets, so scrolling limits match the
            // drawn lines.
            textHeight = measureTextHeight(g, menuText, width - itemGap);
        }
        g.setColor(colorText);
        // Visible rows are centred vertically in the box.
        int textY = y + ((height - lineCount * boldFont.getHeight()) >> 1);

        int t = lineCount * boldFont.getHeight();
        drawWrappedText(g, menuText, x + itemGap, textY, width - itemGap, t,
                        lineCount * boldFont.getHeight(), textOffset);

        // The bar shows the visible height t against the whole text height, with its end at
        // textOffset + t.
        drawScrollBar(g, scrollBarX, y, scrollBarW, height, t, textHeight, textOffset + t);
        if (currentMenu == continueMenu && System.currentTimeMillis() - stateTimer > 1000L) {
            stateTimer = System.currentTimeMillis();
            menuText = null;
            timerTicks--;
            if (timerTicks < 0) {
                // Running out of time counts like giving up: continues become -10 and the results
                // menu opens.
                player.continues = -10;
                setMenus((byte) 12, (byte) 24, true, true);
            }
        }
    }

    /**
     * Fits as many cells as the box allows and draws the grid with a row-based scroll bar. With
     * width 150 and widest character 9, there are 150 / 13 = 11 columns and (93 - 65 - 1) / 11 + 1
     * = 3 rows.
     */
    private void drawList(Graphics g, int x, int y, int width, int height, int pos) {
        gridColumns = width / (charMaxW + (padX << 1));
        gridVisibleRows = height / (charH + (padY << 1));
        gridTotalRows = (lastChar - firstChar - 1) / gridColumns + 1;

        g.setColor(colorSelected);
        g.setClip(x, y, width, height);
        g.fillRect(x, y, width, height);

        g.setColor(colorText);

        drawCharGrid(g, x, y, width, height, pos);
        drawScrollBar(g, scrollBarX, y, scrollBarW, height, gridVisibleRows, gridTotalRows,
                      gridTopRow + gridVisibleRows);
    }

    /**
     * Draws a thumb whose length is pos / total of the track and whose bottom sits at scroll /
     * total. With pos 7, total 20, scroll 10 and height 100, the thumb is 35 long ending at 50,
     * then shrunk by 2. A total of 0 fills the whole track.
     */
    private void drawScrollBar(Graphics g, int x, int y, int width, int height, int pos, int total, int scroll) {
        g.setClip(x, y, width, height);
        int a = Math.min(Math.max(scroll, pos), total);
        int b = Math.min(pos, total);
        int startY = total > 0 ? a * 100 / total : 100;
        int length = total > 0 ? b * 100 / total : 100;

        thumbH = length * height / 100;
        thumbY = y + startY * height / 100 - thumbH + 1;
        thumbH = Math.max(thumbH - 2, 1);
        g.setColor(colorPanel);
        g.fillRect(x, y, width, height);
        g.setColor(colorText);
        g.fillRect(thumbX, thumbY, thumbW, thumbH);
    }

    /**
     * Works out how many rows the current menu needs and where the list starts, then paints the
     * background, header and footer bars and images. Text box and grid entries claim the rest of
     * the panel, image entries their height plus padding, and others one row; the sum in pixels is
     * turned into rows and capped by what the panel holds.
     */
    private void drawMenuBackground(Graphics g, boolean isSelectScreen) {
        int visible = 0;
        if (currentMenu != null) {
            for (int i = 1; i < (currentMenu.length >> 2); i++) {
                switch (currentMenu[(i << 2) + 1]) {
                case 4:
                case 7:
                    // This sets visible to panelHeight + itemGap, so the menu is sized to the full
                    // panel.
                    visible += panelHeight - visible + itemGap;
                    break;
                case 5:
                    byte imgIndex = currentMenu[(i << 2) + 2];
                    visible += Resources.sprites[imgIndex].getHeight() + (imagePadding << 1) + itemGap;
                    break;
                default:
                    visible += lineHeight + itemGap;
                    break;
                }
            }
            // E.g. six buttons with 15 pixel rows and 2 pixel gaps: 6 * 17 - 2 = 100 pixels, 100 /
            // 15 = 6 rows.
            visible = (visible - itemGap) / lineHeight;
        }
        visibleRowsCount = Math.min(panelHeight / (lineHeight + itemGap), visible);
        // Leftover panel height is split above and below: a 120 pixel panel with 6 rows of 17
        // starts (120 - 100) / 2 = 10 pixels lower.
        listTop = titleY + titleHeight + itemGap
                  + ((panelHeight - (visibleRowsCount * (lineHeight + itemGap) - itemGap)) >> 1);

        g.setColor(colorMenuBg);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.setColor(colorPanel);
        g.fillRect(0, 0, canvasWidth, topBarMid - 2);
        g.drawLine(0, topBarMid, canvasWidth, topBarMid);
        g.drawLine(0, topBarHeight - 1, canvasWidth, topBarHeight - 1);
        g.drawLine(0, canvasHeight - softKeyBarHeight, canvasWidth, canvasHeight - softKeyBarHeight);
        g.drawLine(0, canvasHeight - bottomBarHeight - 4, canvasWidth, canvasHeight - bottomBarHeight - 4);
        g.drawLine(0, canvasHeight - bottomBarHeight - 2, canvasWidth, canvasHeight - bottomBarHeight - 2);
        g.fillRect(0, canvasHeight - bottomBarHeight, canvasWidth, canvasHeight - bottomBarHeight);
        if (Resources.menuTopImage != null) {
            g.drawImage(Resources.menuTopImage, canvasWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        }
        if (isSelectScreen && Resources.menuBottomImage != null) {
            g.drawImage(Resources.menuBottomImage, canvasWidth / 2, canvasHeight - 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // Entry types: 1 button, 2 slider, 3 and 8 label, 4 text box, 5 image, 7 character grid.
    private void drawMenuItems(Graphics g) {
        int arrW;
        int rowY = listTop;
        g.setColor(colorSelected);
        g.setClip(panelX, listTop, panelWidth, panelHeight);

        // Entry 0 is always drawn as the title, outside the scrolling list.
        drawLabelRow(g, currentMenu[0], (short) 0, titleX, titleY);

        // Draws up to visibleRowsCount entries starting at scrollPos; rowY moves one row and gap
        // per entry, with larger steps for tall entries.
        for (int i = 0; i < visibleRowsCount && i < ((currentMenu.length - 4) >> 2); i++) {
            int currentIndex = scrollPos + i;
            int x = panelX;
            byte currentType = currentMenu[(currentIndex << 2) + 1];
            byte currentCode = currentMenu[currentIndex << 2];
            if (currentType == 1) {
                drawButtonRow(g, currentCode, rowY, currentIndex == selectedIndex, (short) currentIndex);
            } else if (currentType == 2) {
                drawSlider(g, (byte) (currentCode + currentMenu[(currentIndex << 2) + 3]),
                           rowY, currentIndex == selectedIndex, (short) currentIndex);
            } else if (currentType == 3) {
                drawLabelRow(g, currentCode, (short) currentIndex, x, rowY);
            } else if (currentType == 4) {
                // The high score text box shows the code in its value byte, which the slider and
                // submitName set.
                if (currentMenu == highScoreMenu) {
                    currentCode = currentMenu[(currentIndex << 2) + 3];
                }
                // A text box takes all remaining visible rows: with 6 rows at i = 0 and a 13 pixel
                // font, 6 * 17 - 2 = 100 pixels.
                arrW = (visibleRowsCount - i) * (boldFont.getHeight() + (itemGap << 1)) - itemGap;
                drawTextBox(g, x, rowY, textBoxWidth, arrW, currentCode);
                // Removes one row here because the common step below adds one back.
                rowY = rowY + arrW - lineHeight;
            } else if (currentType == 5) {
                // Image rows advance by the image height plus padding.
                rowY += drawMenuEntry(g, currentMenu[(currentIndex << 2) + 2],
                                      currentMenu[(currentIndex << 2) + 3], x, rowY, panelWidth, panelHeight)
                        - lineHeight + (imagePadding << 1);
            } else if (currentType == 8) {
                drawLabelRow(g, currentCode, (short) currentIndex, x, rowY);
            } else if (currentType == 7) {
                arrW = (visibleRowsCount - i) * (boldFont.getHeight() + (itemGap << 1)) - itemGap;
                drawList(g, x + itemGap, rowY, textBoxWidth, arrW, cursor);
                rowY = rowY + arrW - lineHeight;
            }
            rowY = rowY + lineHeight + itemGap;
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Widest bold character in the grid range, so every cell gets the same width.
     */
    private int measureCharWidth() {
        int width = 0;
        for (int i = firstChar; i < lastChar; i++) {
            int tmp = boldFont.charWidth((char) i);
            if (tmp > width) {
                width = tmp;
            }
        }
        return width;
    }

    // Codes 91 and 92 are drawn as space and '<' (delete).
    private int drawCharGrid(Graphics g, int x, int y, int width, int height, int pos) {
        g.setClip(x, y, width, height);
        // Spare width and height are split on both sides so the grid is centred.
        int extraW = width - gridColumns * (charMaxW + (padX << 1));
        int extraH = height - Math.min(gridTotalRows, gridVisibleRows) * (charH + (padY << 1));

        int xPos = x + padX + (extraW >> 1);
        int yPos = y + padY + (extraH >> 1);
        g.setFont(boldFont);
        // Starts at the first character of gridTopRow and stops at the end of the range or when
        // another row would not fit.
        for (int i = firstChar + gridTopRow * gridColumns; i < lastChar
                && yPos + charH + (padY << 1) < y + height; i++) {
            // The cursor cell gets a filled box and the highlight colour.
            if (i == pos) {
                g.setColor(colorCursor);
                g.fillRect(xPos - (padX >> 1), yPos - (padY >> 1), charMaxW + padX, charH + padY);
                g.setColor(colorHighlight);
            } else {
                g.setColor(colorText);
            }
            int tmp = i;
            if (i == 91) {
                tmp = 32;
            } else if (i == 92) {
                tmp = 60;
            }
            g.drawChar((char) tmp, xPos + (charMaxW >> 1), yPos + boldFont.getBaselinePosition(),
                       Graphics.HCENTER | Graphics.BASELINE);
            xPos += charMaxW + (padX << 1);
            // Wraps to the next row when the next cell would pass the right edge.
            if (xPos + (extraW >> 1) > x + width) {
                yPos += charH + (padY << 1);
                xPos = x + padX + (extraW >> 1);
            }
        }
        return gridTopRow + gridColumns * gridVisibleRows;
    }

    // Draws wrapped text with \l, \c, \r alignment markers and <n> image tags.
    private void drawWrappedText(Graphics g, String text, int x, int y, int width, int height,
                                 int total, int scroll) {
        // t keeps the top of the box for clipping while y moves with each row.
        int t = y;
        int r1 = 0;
        int currentTextOffset = 0;
        // Starting scroll pixels higher lets rows above the view be laid out and clipped away.
        y -= scroll;
        int textX;
        short rightMark = -1;
        short centerMark = -1;
        short leftMark = -1;
        int align;
        g.setClip(x, t, width, height);
        // Lines are wrapped from the start of the text on every call, and r1 counts their pixel
        // tops until the bottom of the view is passed.
        while (r1 < scroll + total) {
            String line = wrapText(g, text, currentTextOffset, width);
            int rowHeight = measureLine(line);
            short lfIndex = (short) line.indexOf('\n');
            // Alignment markers are two characters: a backslash followed by r, c or l. Found
            // positions are kept until a line ends with a newline, so they apply to all the
            // wrapped lines of a paragraph.
            if (rightMark == -1) {
                rightMark = (short) line.indexOf("\\r");
            }
            if (centerMark == -1) {
                centerMark = (short) line.indexOf("\\c");
            }
            if (leftMark == -1) {
                leftMark = (short) line.indexOf("\\l");
            }

            // A row is drawn if any part of it overlaps the visible range.
            if ((r1 >= scroll && r1 < scroll + total)
                    || (r1 + rowHeight > scroll && r1 + rowHeight < scroll + total)
                    || (r1 <= scroll && r1 + rowHeight >= scroll + total)) {

                int tag = parseTag(line);
                // A line with a numeric tag shows a centred image instead of text: tag 99 is the
                // outro picture, any other is frame 0 of that kind from its sprite sheet; the clip
                // is trimmed to the text box by hand.
                if (tag != -1) {
                    short imgH;
                    short imgW;
                    if (tag == 99) {
                        imgH = outroH;
                        imgW = outroW;
                    } else {
                        imgH = Actor.FRAMES[tag][0][3];
                        imgW = Actor.FRAMES[tag][0][2];
                    }
                    short clipW = imgW;
                    short clipH = imgH;
                    int tx = x + (width >> 1) - (imgW >> 1);
                    int ty = y;

                    int tx2 = tx;
                    int ty2 = ty;

                    if (tx < x) {
                        clipW -= x - tx;
                        tx = x;
                    }

                    if (ty < t) {
                        clipH -= t - ty;
                        ty = t;
                    }

                    if (tx + clipW > x + width) {
                        clipW -= tx2 + imgW - (x + width);
                    }

                    if (ty + clipH > t + height) {
                        clipH -= ty2 + imgH - (t + height);
                    }
                    g.setClip(tx, ty, clipW, clipH);

                    if (tag == 99) {
                        g.drawImage(outroImage, tx2, ty2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        short p = Actor.FRAMES[tag][0][0];
                        short q = Actor.FRAMES[tag][0][1];
                        g.drawImage(Resources.sprites[Level.spriteImages[tag]], tx2 - p, ty2 - q,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(x, t, width, height);
                } else if (rightMark != -1 && centerMark != -1 && leftMark != -1) {
                    g.drawString(stripMarkup(line.substring(leftMark, centerMark), true), x, y + 1,
                                 Graphics.TOP | Graphics.LEFT);
                    String rs = line.substring(centerMark, rightMark);
                    align = Graphics.LEFT;
                    int tx = x + (width >> 1) - (boldFont.getHeight() >> 1);
                    g.drawString(stripMarkup(rs, true), tx, y + 1, Graphics.TOP | align);
                    g.drawString(stripMarkup(line.substring(rightMark, line.length()), true), x + width, y + 1,
                                 Graphics.TOP | Graphics.RIGHT);
                } else if (rightMark > -1 && leftMark > -1) {
                    g.drawString(stripMarkup(line.substring(leftMark, rightMark), true), x, y,
                                 Graphics.TOP | Graphics.LEFT);
                    g.drawString(stripMarkup(line.substring(rightMark, line.length()), true), x + width, y,
                                 Graphics.TOP | Graphics.RIGHT);
                } else {
                    // Otherwise a single marker decides the alignment of the whole line.
                    if (rightMark != -1 && rightMark < currentTextOffset + line.length()) {
                        align = Graphics.RIGHT;
                        textX = x + width;
                    } else if (centerMark != -1 && centerMark < currentTextOffset + line.length()) {
                        align = Graphics.HCENTER;
                        textX = x + (width >> 1);
                    } else {
                        textX = x;
                        align = Graphics.LEFT;
                    }
                    g.drawString(stripMarkup(line, true), textX, y + 1, Graphics.TOP | align);
                }
            }
            // A newline ends the paragraph, so the next line looks for markers again.
            if (lfIndex > -1) {
                centerMark = -1;
                rightMark = -1;
                leftMark = -1;
            }
            currentTextOffset += line.length();
            r1 += rowHeight;
            y += rowHeight;
        }
    }

    // Opens a menu; unless reset, the current menu is pushed onto savedState.
    protected void setMenus(byte menuCode, byte keysCode, boolean reset, boolean selectNext) {
        // Menu 15 needs the outro picture for tag 99 in its text.
        if (menuCode == 15) {
            try {
                outroImage = Image.createImage("/outro.png");
                outroW = (short) outroImage.getWidth();
                outroH = (short) outroImage.getHeight();
            } catch (Exception e) {}
        }
        // The new menu's text box must build its own text.
        menuText = null;
        byte[] se = null;
        int i = 0;
        // Unless reset, the current menu, soft keys, selection and scroll are pushed in front of
        // the stack: an 8 byte stack becomes 12. With reset the stack is dropped, so back has
        // nothing to return to.
        if (!reset) {
            if ((savedState != null) && (savedState.length > 0)) {
                se = new byte[4 + savedState.length];
                se[i++] = menuCode(currentMenu);
                se[i++] = menuCode(currentSoftKeys);
                se[i++] = selectedIndex;
                se[i++] = (byte) scrollPos;
                for (int j = 0; j < savedState.length; j++) {
                    se[i + j] = savedState[j];
                }
            } else {
                se = new byte[4];
                se[i++] = menuCode(currentMenu);
                se[i++] = menuCode(currentSoftKeys);
                se[i++] = selectedIndex;
                se[i++] = (byte) scrollPos;
            }
        }
        savedState = se;
        // An unknown code gives null.
        currentMenu = menuForCode(menuCode);
        currentSoftKeys = menuForCode(keysCode);
        inputPos = 0;

        cursor = firstChar;

        // selectNext clears every slider value, so callers that want to keep them must save them
        // first, as the arcade branch does. Selection then starts at the first button or slider
        // from entry 1; a menu without one selects entry 0.
        if (selectNext) {
            for (byte b3 = 0; b3 < (currentMenu.length >> 2); b3++) {
                if (currentMenu[(b3 << 2) + 1] == 2) {
                    currentMenu[(b3 << 2) + 3] = 0;
                }
            }
            selectedIndex = nextSelectable((byte) 0, (byte) 1, currentMenu);
            scrollPos = 1;
        }
    }

    /**
     * Pops the top frame and restores that menu, soft keys, selection and scroll. With an empty
     * stack the current menu stays. In both cases text box state is reset and the menu screen
     * shown.
     */
    protected void restoreState() {
        byte[] se = null;

        if ((savedState != null) && (savedState.length > 0)
                && (savedState.length % 4 == 0)) {
            // Popping the last frame leaves an empty array, which setMenus treats like no stack.
            se = new byte[savedState.length - 4];
            currentMenu = menuForCode(savedState[0]);
            currentSoftKeys = menuForCode(savedState[1]);
            selectedIndex = savedState[2];
            scrollPos = savedState[3];
            for (int i = 0; i < savedState.length - 4; i++) {
                se[i] = savedState[i + 4];
            }
        }
        savedState = se;
        screenState = stateMenu;
        menuText = null;
        selectedRowOffset = 0;
        textOffset = 0;
    }

    /**
     * Reverse of menuForCode by reference; anything not listed gives 0, which menuForCode turns
     * back into null.
     */
    private byte menuCode(byte[] menu) {
        if (menu == mainMenu) {
            return 1;
        }
        if (menu == optionsMenu) {
            return 3;
        }
        if (menu == pauseMenu) {
            return 2;
        }
        if (menu == mainSoftKeys) {
            return 19;
        }
        if (menu == selectBackKeys) {
            return 20;
        }
        if (menu == backKeys) {
            return 21;
        }
        if (menu == arcadeMenu) {
            return 4;
        }
        if (menu == startBackKeys) {
            return 22;
        }
        if (menu == careerStartMenu) {
            return 6;
        }
        if (menu == careerSlotMenu) {
            return 5;
        }
        if (menu == levelIntroMenu) {
            return 7;
        }
        if (menu == helpMenu) {
            return 8;
        }
        if (menu == aboutMenu) {
            return 9;
        }
        if (menu == extraMenu) {
            return 10;
        }
        if (menu == continueQuitKeys) {
            return 25;
        }
        if (menu == leftNextKeys) {
            return 24;
        }
        if (menu == buyNextKeys) {
            return 26;
        }
        if (menu == continueMenu) {
            return 11;
        }
        if (menu == resultsMenu) {
            return 12;
        }
        if (menu == levelDoneMenu) {
            return 13;
        }
        if (menu == shopMenu) {
            return 14;
        }
        if (menu == gameDoneMenu) {
            return 15;
        }
        if (menu == gameOverMenu) {
            return 16;
        }
        if (menu == nameEntryMenu) {
            return 17;
        }
        if (menu == doneKeys) {
            return 27;
        }
        if (menu == highScoreMenu) {
            return 18;
        }
        if (menu == rightNextKeys) {
            return 28;
        }
        return 0;
    }

    /**
     * Codes 1 to 18 are menus and 19 to 28 soft key sets; 23 has no set and gives null.
     */
    private byte[] menuForCode(byte menuCode) {
        byte[] menu;
        switch (menuCode) {
        case 1:
            menu = mainMenu;
            break;
        case 2:
            menu = pauseMenu;
            break;
        case 3:
            menu = optionsMenu;
            break;
        case 4:
            menu = arcadeMenu;
            break;
        case 5:
            menu = careerSlotMenu;
            break;
        case 6:
            menu = careerStartMenu;
            break;
        case 7:
            menu = levelIntroMenu;
            break;
        case 8:
            menu = helpMenu;
            break;
        case 9:
            menu = aboutMenu;
            break;
        case 10:
            menu = extraMenu;
            break;
        case 11:
            menu = continueMenu;
            break;
        case 12:
            menu = resultsMenu;
            break;
        case 13:
            menu = levelDoneMenu;
            break;
        case 14:
            menu = shopMenu;
            break;
        case 15:
            menu = gameDoneMenu;
            break;
        case 16:
            menu = gameOverMenu;
            break;
        case 17:
            menu = nameEntryMenu;
            break;
        case 18:
            menu = highScoreMenu;
            break;
        case 19:
            menu = mainSoftKeys;
            break;
        case 20:
            menu = selectBackKeys;
            break;
        case 21:
            menu = backKeys;
            break;
        case 22:
            menu = startBackKeys;
            break;
        case 24:
            menu = leftNextKeys;
            break;
        case 25:
            menu = continueQuitKeys;
            break;
        case 26:
            menu = buyNextKeys;
            break;
        case 27:
            menu = doneKeys;
            break;
        case 28:
            menu = rightNextKeys;
            break;
        default:
            menu = null;
            break;
        }
        return menu;
    }

    /**
     * Draws an image entry and returns its height; other kinds draw nothing and return 0. Kind 11
     * shows the two halves of sprite 11 side by side with a box around the one chosen by value
     * (-65 left, -66 right). Kind 12 shows the three thirds of sprite 12 as shop columns, each
     * with a four-step bar of items held, a box around the column chosen by value (-33 to -31),
     * and its x recorded for the price labels.
     */
    private int drawMenuEntry(Graphics g, byte kind, byte value, int x, int y, int width, int height) {
        Image img;
        int itemHeight = 0;
        int itemWidth;
        int x8;
        int yd = y + imagePadding;

        switch (kind) {
        case 11:
            img = Resources.sprites[kind];
            itemWidth = img.getWidth() >> 1;
            itemHeight = img.getHeight();
            x8 = x + (panelWidth >> 1) - itemWidth - (imagePadding << 1);
            g.setClip(x8, yd, itemWidth, itemHeight);
            g.drawImage(img, x8, yd, Graphics.TOP | Graphics.LEFT);
            if (value == -65) {
                g.setClip(x8 - imagePadding, yd - imagePadding, itemWidth + (imagePadding << 1) + 1,
                          itemHeight + (imagePadding << 1) + 1);
                g.drawRect(x8 - imagePadding, yd - imagePadding, itemWidth + (imagePadding << 1),
                           itemHeight + (imagePadding << 1));
            }
            g.setClip(x8 + itemWidth + (imagePadding << 2), yd, itemWidth, itemHeight);
            // Drawing the whole image further right with the clip on the second slot shows its
            // right half.
            g.drawImage(img, x8 + (imagePadding << 2), yd, Graphics.TOP | Graphics.LEFT);
            if (value == -66) {
                g.setClip(x8 + itemWidth + (imagePadding << 2) - imagePadding, yd - imagePadding,
                          itemWidth + (imagePadding << 1) + 1, itemHeight + (imagePadding << 1) + 1);
                g.drawRect(x8 + itemWidth + (imagePadding << 2) - imagePadding, yd - imagePadding,
                           itemWidth + (imagePadding << 1), itemHeight + (imagePadding << 1));
            }
            break;

        case 12:
            img = Resources.sprites[kind];
            itemWidth = img.getWidth() / 3;
            itemHeight = img.getHeight();
            // Column pitch is one slice plus 6 pixels with padding 2.
            short itemPad = (short) (itemWidth + (imagePadding << 2) - imagePadding);
            x8 = x + (panelWidth >> 1) - itemWidth - (imagePadding << 2) - (itemWidth >> 1) + imagePadding;
            int y7 = yd + 25;

            int cx = x8 + 2;
            int caretW = 7;
            int caretH = 3;
            int originalColor = g.getColor();
            textBoxW = (short) (itemWidth + (imagePadding << 1));
            for (int h2 = 0; h2 < 3; h2++) {
                columnX[h2] = (short) (x8 - imagePadding);
                g.setClip(x8, yd, itemWidth, itemHeight);
                g.setColor(colorGaugeBg);
                g.fillRect(cx, y7, caretW * 4, caretH);

                g.setColor(colorCaret);

                int filled;
                if (h2 != 2) {
                    // The bar shows items held up to the cap: for items 0 and 1, 2 at difficulty 1
                    // and 4 above; for item 2 always 4.
                    filled = Math.min(player.items[h2], Level.difficulty > 1 ? 4 : 2);
                } else {
                    filled = Math.min(player.items[h2], 4);
                }
                g.fillRect(cx, y7, caretW * filled, caretH);
                // At difficulty 1 the last two steps of items 0 and 1 are greyed out.
                if (Level.difficulty == 1 && h2 < 2) {
                    g.setColor(this.colorDisabled);
                    g.fillRect(cx + caretW * 2, y7, caretW * 2, caretH);
                }
                g.setColor(originalColor);
                // Shifting the image left by one slice per column puts slice h2 inside the clip.
                g.drawImage(img, x8 - itemWidth * h2, yd, Graphics.TOP | Graphics.LEFT);
                if (value == -33 + h2) {
                    g.setClip(x8 - imagePadding, yd - imagePadding, itemWidth + (imagePadding << 1) + 1,
                              itemHeight + (imagePadding << 1) + 1);
                    g.drawRect(x8 - imagePadding, yd - imagePadding, itemWidth + (imagePadding << 1),
                               itemHeight + (imagePadding << 1));
                }
                x8 += itemPad;
                cx += itemPad;
            }
            break;

        default:
            break;
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        return itemHeight;
    }

    /**
     * Draws the three segments of a button row, 6 + 2 + 8 + 2 + 158 = 176 pixels wide, and its
     * label; when selected the outer segments take colorCursor and the middle one colorText.
     */
    private void drawButtonRow(Graphics g, byte op, int yPos, boolean sel, short index) {
        int xBase = panelX;
        int y = yPos;
        for (int i = 0; i < softKeyWidths.length; i++) {
            if (sel) {
                if (i > 0 && i < softKeyWidths.length - 1) {
                    g.setColor(colorText);
                } else {
                    g.setColor(colorCursor);
                }
            } else {
                g.setColor(colorSelected);
            }
            g.fillRect(xBase, y, softKeyWidths[i], lineHeight);
            xBase += softKeyWidths[i] + itemGap;
        }

        drawItemLabel(g, op, yPos, sel, index);
    }

    /**
     * Draws a full-width title-style row and restores the caller's clip, because drawMenuItems
     * calls it inside the panel clip.
     */
    private void drawLabelRow(Graphics g, byte op, short index, int xPos, int yPos) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(xPos, yPos, titleWidth, titleHeight);
        g.setColor(colorSelected);
        g.fillRect(xPos, yPos, titleWidth, titleHeight);
        drawItemLabel(g, op, yPos, false, index);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds a label from the text code, adding on or off text, level numbers, money or the typed
     * name as the code requires, chooses the colour (highlight when selected, greyed for locked
     * arcade entries or an unavailable retry) and aligns it by its marker. Code -30 is drawn once
     * under each shop column with that item's price, or "-" when there is none.
     */
    private void drawItemLabel(Graphics g, byte op, int y, boolean selected, short index) {
        String label;

        switch (op) {
        case -104:
            if (Resources.vibrationOn) {
                label = Resources.text(op) + Resources.text((short) -102);
                break;
            }
            label = Resources.text(op) + Resources.text((short) -101);
            break;
        case -103:
            if (Resources.soundEnabled) {
                label = Resources.text(op) + Resources.text((short) -102);
                break;
            }
            label = Resources.text(op) + Resources.text((short) -101);
            break;
        case -90:
            label = Resources.text(op);
            if (currentMenu == levelIntroMenu) {
                label = Resources.text((short) (op + Level.levelIndex));
            }
            break;
        case -66:
        case -65:
            label = Resources.text(op);
            if (currentMenu == careerSlotMenu) {
                // The second slot shows its level counted from 11: careerLevels[1] = 12 shows L2,
                // while the first slot shows its level as stored.
                String suffix = " [L" + String.valueOf(player.careerLevels[1] - 11 + 1) + "]";
                if (op == -66) {
                    suffix = " [L" + String.valueOf(player.careerLevels[0]) + "]";
                }
                label += suffix;
            }
            break;
        case -34:
            label = Resources.text(op);
            label = fillTemplate(label, new String[] { Integer.toString(player.money) });
            break;
        case -20:
            label = "\\c" + new String(inputBuffer);
            break;
        default:
            label = Resources.text(op);
            break;
        }
        int color = colorText;
        if (selected) {
            color = colorHighlight;
        }
        // Codes -90 to -71 are the arcade level slider and -70 to -67 the car slider; they are
        // centred and greyed while that level or car is locked.
        if (currentMenu == arcadeMenu && op >= -90 && op <= -71) {
            label = "\\c" + label;
            if (!canSelectLevel((byte) (arcadeMenu[11] + 1))) {
                color = colorDisabledHi;
                if (selected) {
                    color = colorAccent;
                }
            }
        }
        if (currentMenu == pauseMenu && op == 30 && player != null && player.continues == 0) {
            color = colorDisabledHi;
            if (selected) {
                color = colorAccent;
            }
        }
        if (currentMenu == arcadeMenu && op >= -70 && op <= -67) {
            label = "\\c" + label;
            if (!canSelectCar((byte) (arcadeMenu[19] + 1))) {
                color = colorDisabledHi;
                if (selected) {
                    color = colorAccent;
                }
            }
        }

        int align = Graphics.LEFT;
        int x = panelX + textIndent;
        // A \c marker centres the label and \r aligns it right; otherwise it starts at textIndent.
        if (label.indexOf("\\c") > -1) {
            align = Graphics.HCENTER;
            x = panelX + (panelWidth >> 1);
        } else if (label.indexOf("\\r") > -1) {
            align = Graphics.RIGHT;
            x = panelX + panelWidth;
        }
        g.setColor(color);
        g.setFont(boldFont);
        if (op != -30) {
            g.drawString(stripMarkup(label, false), x, y + textPadding + boldFont.getBaselinePosition() + 1,
                         Graphics.BASELINE | align);
        } else {
            for (int i = 0; i < columnX.length; i++) {
                g.drawString(label + (player.prices[i] > 0 ? Integer.toString(player.prices[i]) : "-"),
                             columnX[i] + (textBoxW >> 1), y + textPadding + boldFont.getBaselinePosition() + 1,
                             Graphics.HCENTER | Graphics.BASELINE);
            }
        }
    }

    /**
     * Draws the five segments of a slider row, with triangles as the two arrow segments, and its
     * label. With a 15 pixel row the left arrow grows over 7 columns to half-height 6 and the
     * right arrow shrinks from 6 back to 0. Unselected rows keep colorSelected in every segment.
     */
    private void drawSlider(Graphics g, byte code, int y, boolean selected, short selectedIndex) {
        int x = panelX;
        int z = colorSelected;
        for (int i = 0; i < bracketWidths.length; i++) {
            if (selected) {
                if (i != 1 && i != bracketWidths.length - 2) {
                    z = colorCursor;
                } else {
                    z = colorText;
                }
            }
            g.setColor(z);

            if (i == 1) {
                int startX = x;
                arrowPos = 0;
                int middle = y + (lineHeight >> 1);
                for (int m = 0; arrowPos < (lineHeight >> 1) && m < bracketWidths[i]; m++) {
                    g.drawLine(x, middle - arrowPos, x, middle + arrowPos);
                    arrowPos++;
                    x++;
                }
                arrowPos--;
                x = startX;
            } else if (i == bracketWidths.length - 2) {
                int startX = x;
                int middle = y + (lineHeight >> 1);
                for (int m = 0; arrowPos >= 0 && m < bracketWidths[i]; m++) {
                    g.drawLine(x, middle - arrowPos, x, middle + arrowPos);
                    arrowPos--;
                    x++;
                }
                x = startX;
            } else {
                g.fillRect(x, y, bracketWidths[i], lineHeight);
            }

            x = x + bracketWidths[i] + itemGap;
        }
        drawItemLabel(g, code, y, selected, selectedIndex);
    }

    /**
     * Scrolls up one bold row while any offset remains.
     */
    private void pageUp() {
        if (textOffset > 0) {
            textOffset -= boldFont.getHeight();
        }
    }

    /**
     * Scrolls down one row while the next step still ends within the text: with textHeight 130, 7
     * rows of 13, the offset goes up to 39, which shows the last row at the bottom.
     */
    private void pageDown() {
        if (textOffset + (lineCount + 1) * boldFont.getHeight() <= textHeight) {
            textOffset += boldFont.getHeight();
        }
    }

    /**
     * True when any entry, the title included, is a text box.
     */
    private boolean hasTextBox(byte[] menu) {
        int size = menu.length >> 2;
        for (int j = 0; j < size; j++) {
            if (menu[(j << 2) + 1] == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps the text exactly as drawWrappedText does and adds the height of each line.
     */
    protected int measureTextHeight(Graphics g, String s, int w) {
        int h = 0;
        int length = s.length();
        String text;
        for (int r = 0; r < length; r += text.length()) {
            text = wrapText(g, s, r, w);
            h += measureLine(text);
        }
        return h;
    }

    // Returns the piece of s starting at offset that fits into one line of the given width.
    public String wrapText(Graphics g, String s, int offset, int width) {
        // Adds word widths, each with one space, until the line is full or a newline is reached,
        // and returns the piece from offset to the break.
        int lineWidth = 0;
        int pos = offset;
        int end = pos;
        boolean lineDone = false;
        int length = s.length();
        int start = pos;
        int spaceWidth = boldFont.charWidth(' ');
        do {
            int old = end;
            int newline = s.indexOf('\n', pos);
            int space = s.indexOf(' ', pos);
            int tagStart = s.indexOf('<', pos);
            int tagEnd;
            // A tag that begins before both the next space and the next newline ends the piece
            // just after its '>', so the tag starts no new words on that line.
            if (tagStart > -1 && tagStart < space && tagStart < newline
                    && (tagEnd = s.indexOf('>', tagStart + 1)) > -1) {
                pos = tagEnd + 1;
                break;
            }
            // The next break is whichever of space or newline comes first; a newline also ends the
            // line.
            if (newline > 0 && space > 0) {
                if (space < newline) {
                    end = space;
                } else {
                    end = newline;
                    lineDone = true;
                }
            } else if (newline > 0) {
                end = newline;
                lineDone = true;
            } else if (space > 0) {
                end = space;
            } else {
                end = s.length();
            }
            String text = stripMarkup(s.substring(pos, end), true);
            lineWidth += boldFont.stringWidth(text) + spaceWidth;
            pos = end + 1;
            // On overflow the piece ends before the last word: with 7 pixel letters, a 4 pixel
            // space and width 60, "GO FAST NOW" reaches 18, 50, then 75, so "GO FAST" is returned.
            // A first word wider than the line is cut by characters instead.
            if (lineWidth > width && lineWidth - spaceWidth > width) {
                if (old <= offset) {
                    int w = 0;
                    int t = offset;
                    do {
                        char c = s.charAt(t++);
                        if (c == '\n') {
                            // end of paragraph
                            break;
                        }
                        w += boldFont.charWidth(c);
                    } while (w < width);
                    pos = t;
                    break;
                }
                pos = old;
                break;
            }
            // A line that fits only without its trailing space is complete.
            if (lineWidth > width && lineWidth - spaceWidth < width) {
                lineDone = true;
            }
            // Reaching the end of the string ends the piece there.
            if (end < 0 || end >= length) {
                pos = end;
                break;
            }
        } while (!lineDone);
        return s.substring(start, pos);
    }

    // Height of one wrapped line; a line with an image tag takes whole font rows for the image.
    private int measureLine(String line) {
        int lineHeight = 0;
        int tag = parseTag(line);
        if (tag != -1) {
            short t1;
            if (tag == 99) {
                t1 = outroH;
            } else {
                t1 = Actor.FRAMES[tag][0][3];
            }
            // An image line takes its height in whole font rows plus one: a 50 pixel image with a
            // 13 pixel font gives (3 + 1) * 13 = 52.
            lineHeight += t1 / boldFont.getHeight() + 1;
            lineHeight *= boldFont.getHeight();
        } else {
            lineHeight += boldFont.getHeight();
        }
        return lineHeight;
    }

    /**
     * Opens name entry if findSlot reports a slot for the score; otherwise shows the high score
     * table for the given mode. isNewGame first resets to the main menu so back from the table
     * lands there.
     */
    private void submitName(int mode, boolean isNewGame, boolean isHardcore) {
        if (Resources.findSlot(isHardcore, Level.levelNumber, mode) != -1) {
            clearInput();
            setMenus((byte) 17, (byte) 27, true, true);
        } else {
            if (isNewGame) {
                setMenus((byte) 1, (byte) 19, true, true);
            }
            setMenus((byte) 18, (byte) 21, false, true);
            // Presets the table slider and the text box code to the chosen mode.
            highScoreMenu[7] = (byte) (isHardcore ? 0 : 1);
            highScoreMenu[11] = isHardcore ? (byte) -118 : (byte) -117;
            textOffset = 0;
        }
    }

    /**
     * Returns the number between the first '<' and the next '>', or -1 when there is no such pair
     * or it is not a number.
     */
    private int parseTag(String line) {
        int tag = -1;
        int startTag = line.indexOf('<', 0);
        int endTag = line.indexOf('>', startTag + 1);
        if (startTag > -1 && endTag > -1) {
            try {
                tag = Integer.parseInt(line.substring(startTag + 1, endTag));
            } catch (Exception e) {
                tag = -1;
            }
        }
        return tag;
    }

    private String stripMarkup(String s, boolean trim) {
        String result = s;

        int end = result.indexOf("\\r");
        if (end > -1) {
            result = result.substring(0, end) + result.substring(end + 2, result.length());
        }

        end = s.indexOf("\\c");
        if (end > -1) {
            result = result.substring(0, end) + result.substring(end + 2, result.length());
        }

        end = s.indexOf("\\l");
        if (end > -1) {
            result = result.substring(0, end) + result.substring(end + 2, result.length());
        }

        // Only the first tag is cut, from '<' through the following '>'.
        end = result.indexOf('<');
        if (end > -1) {
            int end2 = result.indexOf('>', end + 1);
            result = result.substring(0, end) + result.substring(end2 + 1, result.length());
        }
        // Trimming drops spaces left at the ends by the wrapping.
        if (trim) {
            result = result.trim();
        }
        return result;
    }

    /**
     * Finds the first button or slider from option onward, wrapping past the end to 0; reaching
     * current again returns it. E.g. in a menu with 7 entries, moving down from 6 tries 7, wraps
     * to 0 (a label) and returns 1.
     */
    private byte nextSelectable(byte current, byte option, byte[] menu) {
        if (option == current || menu == null) {
            return option;
        } else if (option >= (menu.length >> 2)) {
            return nextSelectable(current, (byte) 0, menu);
        } else {
            byte type = menu[(option << 2) + 1];
            if (type == 1 || type == 2) {
                return option;
            } else {
                return nextSelectable(current, (byte) (option + 1), menu);
            }
        }
    }

    /**
     * Same search backward: option 0 or below wraps to the last entry.
     */
    private byte prevSelectable(byte current, byte option, byte[] menu) {
        if (option == current || menu == null) {
            return option;
        } else if (option <= 0) {
            return prevSelectable(current, (byte) ((menu.length >> 2) - 1), menu);
        } else {
            byte type = menu[(option << 2) + 1];
            if (type == 1 || type == 2) {
                return option;
            } else {
                return prevSelectable(current, (byte) (option - 1), menu);
            }
        }
    }

    /**
     * '_' marks every slot empty for the next name.
     */
    private void clearInput() {
        for (int i = 0; i < inputBuffer.length; i++) {
            inputBuffer[i] = '_';
        }
    }

    // Replaces %0, %1, ... with the given arguments.
    public String fillTemplate(String template, String[] args) {
        String s = template;

        int a = 0;
        for (int i = 0; i < args.length; i++) {
            String sym = "%" + i;
            // The search continues from the previous match, so placeholders are expected in order;
            // "%0 of %1" with "3" and "5" gives "3 of 5". A placeholder that is not found is
            // skipped.
            a = s.indexOf(sym, a);
            if (a > -1) {
                s = s.substring(0, a) + args[i] + s.substring(a + sym.length(), s.length());
            }
        }
        return s;
    }

    /**
     * Career start picks level 1 for picture -66 and 11 otherwise. In arcade mode the slider
     * values plus one give the level and car; -1 is returned if either is locked. Otherwise
     * levelIndex is updated and the level number returned.
     */
    private int selectLevelFromMenu(boolean reset) {
        if (currentMenu == careerStartMenu && reset) {
            Level.levelNumber = 11;
            if (currentMenu[7] == -66) {
                Level.levelNumber = 1;
            }
        } else if (currentMenu == arcadeMenu && !reset) {
            byte c = (byte) (arcadeMenu[11] + 1);
            byte d = (byte) (arcadeMenu[19] + 1);

            if (!canSelectLevel(c)) {
                return -1;
            }
            Level.levelNumber = c;

            if (!canSelectCar(d)) {
                return -1;
            }
            Level.carNumber = d;
        }
        Level.levelIndex = (byte) (Level.levelNumber - 1);
        return Level.levelNumber;
    }

    /**
     * Resets continues, money, score, radar and items to the stored start values of the career
     * half containing the current level: index 1 and startItems 3 to 5 from level 11, index 0 and
     * startItems 0 to 2 below it.
     */
    public void updateProgress() {
        if (Level.levelNumber >= 11) {
            player.continues = player.startContinues[1];
            player.money = player.startMoney[1];
            player.score = player.startScore[1];
            player.hasRadar = player.startRadar[1];
            player.items[0] = player.startItems[3];
            player.items[1] = player.startItems[4];
            player.items[2] = player.startItems[5];
        } else {
            player.continues = player.startContinues[0];
            player.money = player.startMoney[0];
            player.score = player.startScore[0];
            player.hasRadar = player.startRadar[0];
            player.items[0] = player.startItems[0];
            player.items[1] = player.startItems[1];
            player.items[2] = player.startItems[2];
        }
    }

    /**
     * A level is open up to one past the best reached in its half: with bestLevels[0] = 4, levels
     * 1 to 5 are open.
     */
    public boolean canSelectLevel(byte level) {
        return (level >= 1 && level <= 10 && level <= player.bestLevels[0] + 1)
                    || (level >= 11 && level <= 20 && level <= player.bestLevels[1] + 1);
    }

    /**
     * Car 1 is always open; car n from 2 to 4 opens when either best level passes carUnlocks[n -
     * 2] or carUnlocks[n + 1].
     */
    public boolean canSelectCar(byte option) {
        return (option == 2 && (player.bestLevels[0] > Level.carUnlocks[0] || player.bestLevels[1] > Level.carUnlocks[3]))
                    || (option == 3 && (player.bestLevels[0] > Level.carUnlocks[1] || player.bestLevels[1] > Level.carUnlocks[4]))
                    || (option == 4 && (player.bestLevels[0] > Level.carUnlocks[2] || player.bestLevels[1] > Level.carUnlocks[5]))
                    || option == 1;
    }

    /**
     * Moves to the next level, refilling items 0 and 1 to 2 on reaching level 6 or 16, and moves
     * one further past each boss level in bossLevels whose bossBeaten flag is false.
     */
    public void advanceLevel() {
        Level.levelNumber++;
        if (Level.levelNumber == 6 || Level.levelNumber == 16) {
            player.items[0] = 2;
            player.items[1] = 2;
        }
        for (byte i = 0; i < Level.bossLevels.length; i++) {
            if (Level.levelNumber == Level.bossLevels[i] && !Level.bossBeaten[i]) {
                Level.levelNumber++;
            }
        }
        Level.levelIndex = (byte) (Level.levelNumber - 1);
    }

    /**
     * Shows the message screen with text kind while a level loads.
     */
    private void setPendingState(byte kind) {
        this.pendingState = kind;
        this.screenState = stateMessage;
        repaint();
    }

    /**
     * The select key is offered only when both the chosen car and level are unlocked.
     */
    public void updateArcadeKeys() {
        byte levels = (byte) (arcadeMenu[11] + 1);

        if (canSelectCar((byte) (arcadeMenu[19] + 1)) && canSelectLevel(levels)) {
            currentSoftKeys = selectBackKeys;
        } else {
            currentSoftKeys = backKeys;
        }
    }

    /**
     * Sets the three shop prices and soft keys. Items 0 and 1 cost a table value picked by whether
     * the count is odd, times difficulty; item 2 costs 50 times difficulty, e.g. 100 on difficulty
     * 2. A price of -1 means the item is at its cap.
     */
    public void updatePrices() {
        player.prices[0] = Level.priceTableA[player.items[0] % 2] * Level.difficulty;
        player.prices[1] = Level.priceTableB[player.items[1] % 2] * Level.difficulty;
        player.prices[2] = 50 * Level.difficulty;

        player.prices[0] = player.items[0] >= 4 || (player.items[0] >= 2 && Level.difficulty < 2) ? -1 : player.prices[0];
        player.prices[1] = player.items[1] >= 4 || (player.items[1] >= 2 && Level.difficulty < 2) ? -1 : player.prices[1];
        player.prices[2] = player.items[2] >= 4 ? -1 : player.prices[2];

        // Reads the selected column from byte 11 of the current menu, so this assumes the shop is
        // showing; Buy appears only for a positive price the player can afford.
        byte index = (byte) (currentMenu[11] - -33);
        if (player.prices[index] <= 0 || player.prices[index] > player.money) {
            currentSoftKeys = rightNextKeys;
        } else {
            currentSoftKeys = buyNextKeys;
        }
    }

    /*
     * Sets the text that scrolls across the bottom of the game screen.
     */
    public static void setScrollText(String text) {
        // Short texts start near the centre, at 83, and longer ones at 44; the text stays for two
        // paints per character, e.g. "3" is shown for 2 paints.
        short i = (short) text.length();

        scrollText = text;

        if (i < 10) {
            scrollTextX = (short) (centerX - 5);
        } else {
            scrollTextX = (short) (centerX >> 1);
        }

        scrollTextEnd = (short) (i * 2);
        scrollTextPos = 0;
    }

    /**
     * During a race, draws the scroll box at (15, 178) and the text clipped inside it, moving 3
     * pixels left per paint until scrollTextEnd paints have passed.
     */
    public void paintScroll(Graphics g) {
        if (screenState == stateGame && scrollTextPos < scrollTextEnd) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawImage(scrollBuffer, 15, 178, Graphics.TOP | Graphics.LEFT);
            g.setClip(20, 181, canvasWidth - 40, 25);
            g.setColor(0xFFFF00);
            g.drawString(scrollText, scrollTextX, 182, Graphics.TOP | Graphics.LEFT);
            scrollTextX -= 3;
            scrollTextPos++;
        }
    }

    /**
     * Empty; loading step 1 calls it once after the settings store opens.
     */
    public void onResourcesLoaded() {
    }
}
