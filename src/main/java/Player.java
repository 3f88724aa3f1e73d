/*
 * The player's car as an Actor, with run and career totals kept in static fields that every Player
 * shares. spawnAt places the car, clears the race through reset and sets the countdown. After
 * that, update runs once a frame: it advances the race clock, fuel, progress and the rival
 * warning, and it hands an end code from 0 to 3 to GameScreen.finishRace. take and crash change
 * health, fuel, money and stats, and the two paint methods draw relative to the camera.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player's car, its race and its career.
 */
public class Player extends Actor {

    public static final int FULL_FUEL = 100000;
    public static final byte START_CONTINUES = 3;

    // Career progress, per track (A, B) where saved.
    public static byte continues;
    public static int money;
    public static int score;
    public static boolean hasRadar;
    public static byte[] startContinues = { START_CONTINUES, START_CONTINUES };
    public static int[] startMoney = new int[2];
    public static int[] startScore = new int[2];
    public static boolean[] startRadar = new boolean[2];

    // Race clock.
    public static boolean clockActive = false;
    public static long clockStart = 0L;

    // 256 = 1, one entry per degree.
    public static int[] cosTable = new int[360];
    public static int[] sinTable = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            // Each entry is rounded to the nearest 1/256; cos 60° is 0.5, so entry 60 is floor(128
            // + 0.5) = 128, and entry 0 is 256.
            cosTable[i] = (int) Math.floor(Math.cos(Math.toRadians(i)) * 256 + 0.5);
            sinTable[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

    // Items: engine, tyres, nitro.
    public byte[] items = new byte[3];
    public byte[] savedItems = new byte[3];
    public byte[] startItems = new byte[6];
    public byte[] careerLevels = { 1, 11 };
    public byte[] bestLevels = { 0, 10 };
    public int savedScore;
    public int savedMoney;
    public boolean savedRadar;
    public int[] prices = new int[3];

    // Time (s), pickups, crashes, top speed, nitro used, position, bonus.
    public int[] stats = new int[7];

    public byte keys;
    public int direction;
    public int fuel;
    public int boostCharge;
    // Progress towards the finish, negative; raceLength is the whole way.
    public int progress;
    public int raceLength = 1;
    // Lit while the opponent is ahead.
    public boolean warningOn;

    private final GameScreen screen;
    private long raceMillis;
    private String message;
    private int messageColor;
    private byte messageRow;
    private byte messageTimer;
    private byte crashTimer;

    public Player(byte state, GameScreen screen) {
        super((byte) 0, (byte) 0, 0, 0, (byte) 20, (byte) 20, state, (short) 10, (short) 0);
        this.screen = screen;
    }

    /** Clears the race: a full car standing still. */
    public void reset(byte kind, byte frame) {
        this.kind = kind;
        this.frame = frame;
        health = 1000;
        fuel = FULL_FUEL;
        speed = 0;
        keys = 0;
        steering = 0;
        // -1 means no charge; paintBack draws the flame only while the charge is above 0.
        boostCharge = -1;
        progress = 0;
        warningOn = false;
        contactDepth = 0;
        messageTimer = 0;
        crashTimer = 0;
        raceMillis = 0L;
        clockActive = false;
        for (int i = 0; i < stats.length; i++) {
            stats[i] = 0;
        }
    }

    /** A new arcade run. */
    public void resetRun() {
        continues = START_CONTINUES;
        score = 0;
        money = 0;
        hasRadar = false;
        items[0] = 0;
        items[1] = 0;
        items[2] = 2;
    }

    /** A new career on the track chosen. */
    public void resetCareer() {
        resetRun();
    }

    public void addBonus(short bonus) {
        score += bonus;
        stats[6] += bonus;
    }

    public void spawnAt(int x, int y, short param) {
        super.spawnAt(x, y, param);
        direction = param;
        // The frame comes from the spawn heading; for 90 degrees, toRow gives (180 + 22) / 45 = 4.
        reset(kind, toRow(param));
        GameScreen.countdown = 29;
    }

    public void showMessage(byte row, String text, int color) {
        message = text;
        messageColor = color;
        messageRow = row;
        messageTimer = 25;
    }

    public void onKeyReleased() {
        steering = 0;
    }

    /** Takes a pickup: fuel, repair, or cash with the radar. */
    public void take(Actor item) {
        item.active = false;
        stats[1]++;
        // Kind 8 refills the fuel and kind 9 repairs the car; any other kind pays 100 and sets
        // hasRadar. Every pickup scores 50.
        if (item.kind == 8) {
            fuel = FULL_FUEL;
        } else if (item.kind == 9) {
            health = 1000;
        } else {
            money += 100;
            hasRadar = true;
        }
        score += 50;
        showMessage((byte) 0, "+50", 0xffff00);
    }

    public void crash(int hurt) {
        // Clamped at 0, so update's health <= 0 test ends the race.
        health = Math.max(0, health - hurt);
        stats[2]++;
        crashTimer = 6;
    }

    /** The race rules, once a frame after the car has moved. */
    public void update() {
        // The first update of a race starts the clock and measures raceLength from the spawn y in
        // bounds[1] to the finish line, with a floor of 1.
        if (!clockActive) {
            clockActive = true;
            clockStart = GameScreen.nowMillis;
            raceLength = Math.max(1, Math.abs(Level.finishLineY - bounds[1]));
            if (Level.racers[0] != null) {
                Level.racers[0].marker = 0;
            }
        }
        long dt = GameScreen.nowMillis - clockStart;
        // Only gaps of 1 to 999 ms count, so a pause or a stalled frame adds nothing to the race
        // time; clockStart still moves on every frame.
        if (dt > 0 && dt < 1000) {
            raceMillis += dt;
        }
        clockStart = GameScreen.nowMillis;
        stats[0] = (int) (raceMillis / 1000);
        stats[3] = Math.max(stats[3], Math.abs(speed) >> 1);

        // Each frame burns 40 plus half the absolute speed; at speed -100 that is 90 out of
        // FULL_FUEL.
        fuel = Math.max(0, fuel - 40 - Math.abs(speed) / 2);
        int line = Level.finishLineY;
        // With raceLength 1000 and the car 300 from the line, progress is -700; once the car is
        // more than 1000 away, it stays at 0.
        progress = -Math.max(0, raceLength - Math.abs(line - posY));
        Actor rival = Level.racers[0];
        warningOn = rival != null && Math.abs(line - rival.posY) < Math.abs(line - posY);

        // The checks run in this order, so crossing the line wins even on the frame when health
        // reaches 0, and the rival is checked only if no other end came first.
        if (passed(this, line)) {
            stats[5] = 1;
            score += 1000;
            money += 200;
            end((byte) 0);
        } else if (health <= 0) {
            end((byte) 1);
        } else if (fuel == 0 && speed == 0) {
            end((byte) 2);
        } else if (rival != null && passed(rival, line)) {
            stats[5] = 2;
            end((byte) 3);
        }
    }

    /**
     * Clearing clockActive makes the next update start a new clock.
     */
    private void end(byte code) {
        clockActive = false;
        keys = 0;
        screen.finishRace(code);
    }

    static boolean passed(Actor a, int line) {
        // In mode 5 levels the line is passed at posY >= line; in all other levels it is passed at
        // posY <= line.
        return Level.levelModes[Level.levelIndex] == 5 ? a.posY >= line : a.posY <= line;
    }

    public void updateEffects() {
        if (messageTimer > 0) {
            messageTimer--;
        }
        if (crashTimer > 0) {
            crashTimer--;
        }
    }

    /** Under the car: the nitro flame. */
    public void paintBack(Graphics g, int cameraX, int cameraY) {
        if (boostCharge > 0) {
            short[] f = FRAMES[kind][frame];
            // The flame sits halfway between the rear-right and rear-left points (entries 10 to
            // 13), measured from the pivot.
            int x = posX - cameraX + f[4] + ((f[10] + f[12]) >> 1);
            int y = posY - cameraY + f[5] + ((f[11] + f[13]) >> 1);
            g.setColor(0x0078ff);
            g.fillRect(x - 3, y - 3, 6, 6);
        }
    }

    /** The car, its brake lights, a crash and the last message. */
    public void paintFront(Graphics g, int cameraX, int cameraY) {
        short[] f = FRAMES[kind][frame];
        // The frame's w by h box is centred on the position less the pivot; the clip shows only
        // that box of the sheet, which is drawn shifted back by srcX, srcY.
        int x = posX - cameraX - (f[2] >> 1) - f[4];
        int y = posY - cameraY - (f[3] >> 1) - f[5];
        g.setClip(x, y, f[2], f[3]);
        g.drawImage(template, x - f[0], y - f[1], Graphics.TOP | Graphics.LEFT);
        // The clip is reset to the whole canvas so that later drawing is not cut to the car.
        g.setClip(0, 0, GameScreen.canvasWidth, GameScreen.canvasHeight);
        if ((keys & 0x8) != 0) {
            g.setColor(0xff0000);
            g.fillRect(posX - cameraX + f[10] - 1, posY - cameraY + f[11] - 1, 2, 2);
            g.fillRect(posX - cameraX + f[12] - 1, posY - cameraY + f[13] - 1, 2, 2);
        }
        if (crashTimer > 0) {
            g.drawImage(Resources.sprites[8], posX - cameraX, posY - cameraY, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (messageTimer > 0) {
            g.setColor(messageColor);
            g.drawString(message, posX - cameraX, y - 14 - messageRow * 12, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** A marker inside a car's sprite, whose top left is at x, y. */
    public static void drawIndicator(Graphics g, int x, int y, byte marker) {
        g.setColor(marker == 0 ? 0xffff00 : 0xffffff);
        // The yellow marker 0 is the one update gives to the first racer.
        g.fillTriangle(x + 10, y + 6, x + 6, y + 13, x + 14, y + 13);
    }
}
