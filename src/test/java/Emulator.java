import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the game once in a headless MicroEmulator in this JVM and steps its frames. */
class Emulator {

    static final int SELECT = 20;
    static final int SOFT_LEFT = 21;
    static final int SOFT_RIGHT = 22;

    static GameScreen screen;

    /**
     * One emulator per JVM. Later calls reuse the screen, so tests share its state.
     */
    static synchronized GameScreen start() throws InterruptedException {
        if (screen == null) {
            // The record store lives in memory, so saves last only as long as this JVM.
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Game" });
            awaitScreen(null);
        }
        return screen;
    }

    /** Starts the MIDlet again after Exit, as from the phone's menu (same RMS); the new screen replaces the old. */
    static synchronized GameScreen relaunch() throws InterruptedException {
        GameScreen old = screen;
        // A phone starts the MIDlet with fresh statics; these two would carry over in this class loader:
        GameScreen.running = false; // else the new screen runs race frames before start()
        Resources.menuTopImage = null; // else initLayout skips loading menu2.png, which a race start drops
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        awaitScreen(old);
        return screen;
    }

    private static void awaitScreen(GameScreen old) throws InterruptedException {
        screen = null;
        // Polls up to 100 × 50 ms = 5 s for a new GameScreen, then runs up to 400 frames until the
        // main menu shows.
        for (int i = 0; i < 100 && screen == null; i++) {
            Thread.sleep(50);
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            if (current instanceof GameScreen && current != old) {
                screen = (GameScreen) current;
            }
        }
        for (int i = 0; i < 400 && screen.currentMenu != screen.mainMenu; i++) {
            screen.run();
        }
    }

    /** The main menu, from wherever the last test left the screen. */
    static GameScreen mainMenu() throws InterruptedException {
        start();
        synchronized (screen) {
            // Forces the main menu state, whatever the last test left.
            screen.setMenus((byte) 1, (byte) 19, true, true);
            screen.screenState = screen.stateMenu;
        }
        return screen;
    }

    /** Moves down the main menu to its entry (1 Career, 2 Arcade, 3 High scores, 4 Options, 5 About, 6 Help) and selects it. */
    static GameScreen fromMainMenu(int entry) throws InterruptedException {
        mainMenu();
        // Entry 1 is already highlighted, so entry − 1 DOWN presses reach the target.
        for (int i = 1; i < entry; i++) {
            press(Canvas.DOWN);
        }
        press(SELECT);
        return screen;
    }

    /** Paints the screen once offscreen; text boxes fill menuText only when painted. */
    static void paint() {
        // Cleared so paint draws the menu again and refills menuText.
        GameScreen.menuPainted = false;
        screen.paint(Image.createImage(176, 204).getGraphics());
    }

    /** Reads the settings and high scores from the store again, as the game does when it loads. */
    static void readSettings() {
        Resources.open("settings", (byte) 10, (byte) 20);
    }

    /** Saves a career that has reached the given level of track A and not gone past level 11 of track B. */
    static void saveCareerAt(int level) throws Exception {
        start();
        Player p = GameScreen.player;
        p.careerLevels[1] = 11;
        p.bestLevels[0] = 0;
        p.bestLevels[1] = 10;
        Resources.saveGame(p, (byte) level);
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.run();
        }
    }

    /** A key pressed and released between two frames. */
    static void press(int keyCode) {
        // Under the lock, so no frame runs between press and release.
        synchronized (screen) {
            screen.keyPressed(keyCode);
            screen.keyReleased(keyCode);
        }
    }
}
