import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game once in a headless MicroEmulator in this JVM and steps its frames. */
class Emulator {

    static GameScreen screen;

    static synchronized GameScreen start() throws InterruptedException {
        if (screen == null) {
            Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Game" });
            for (int i = 0; i < 100 && screen == null; i++) {
                Thread.sleep(50);
                screen = (GameScreen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            }
            frames(220);
        }
        return screen;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            screen.run();
        }
    }

    static void press(int keyCode) {
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
    }
}
