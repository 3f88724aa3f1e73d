/*
 * JUnit tests of the menus reached from launch, run on the one headless GameScreen from Emulator.
 * Each test walks the menus with key presses and checks the current menu, the soft key set, the
 * painted text and the stored settings. Tests that need an open career first save one with
 * Emulator.saveCareerAt, and exitEndsTheMidlet relaunches the MIDlet after Exit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    static final int SELECT = Emulator.SELECT;
    static final int BACK = Emulator.SOFT_RIGHT;

    @Test
    public void launchShowsMainMenu() throws Exception {
        GameScreen s = Emulator.start();
        assertSame(s.mainMenu, s.currentMenu);
        assertSame(s.mainSoftKeys, s.currentSoftKeys);
        assertEquals("Main menu", Resources.text(s.mainMenu[0]));
    }

    @Test
    public void soundToggleIsStored() throws Exception {
        GameScreen s = Emulator.fromMainMenu(4);
        assertSame(s.optionsMenu, s.currentMenu);
        boolean before = Resources.soundEnabled;
        Emulator.press(SELECT);
        assertEquals(!before, Resources.soundEnabled);
        // Putting the flag back by hand before readSettings shows that the toggle was stored, not
        // only changed in memory.
        Resources.soundEnabled = before;
        Emulator.readSettings();
        assertEquals(!before, Resources.soundEnabled);
        // Toggling again leaves the setting as it was for later tests.
        Emulator.press(SELECT);
        assertEquals(before, Resources.soundEnabled);
        Emulator.press(BACK);
        assertSame(s.mainMenu, s.currentMenu);
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        GameScreen s = Emulator.fromMainMenu(6);
        assertSame(s.helpMenu, s.currentMenu);
        assertSame(s.backKeys, s.currentSoftKeys);
        Emulator.paint();
        assertEquals(Resources.text((short) -121), s.menuText);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.DOWN);
        // The help text is longer than the screen, so down scrolls it and two presses of up return
        // it to offset 0.
        assertTrue(s.textOffset > 0);
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.UP);
        assertEquals(0, s.textOffset);
        Emulator.press(BACK);
        assertSame(s.mainMenu, s.currentMenu);
        // Back keeps the main menu's selectedIndex at 6 instead of resetting it.
        assertEquals(6, s.selectedIndex);

        Emulator.fromMainMenu(5);
        assertSame(s.aboutMenu, s.currentMenu);
        Emulator.paint();
        assertEquals(Resources.text((short) -96), s.menuText);
        Emulator.press(Canvas.DOWN);
        assertEquals("the text fits: no scrolling", 0, s.textOffset);
        Emulator.press(BACK);
        assertSame(s.mainMenu, s.currentMenu);
    }

    @Test
    public void highScoresSwitchBetweenCareerAndArcade() throws Exception {
        GameScreen s = Emulator.fromMainMenu(3);
        assertSame(s.highScoreMenu, s.currentMenu);
        assertEquals(-118, s.highScoreMenu[11]);
        Emulator.paint();
        assertEquals(Resources.formatTable(true), s.menuText);
        Emulator.press(Canvas.RIGHT);
        assertEquals(-117, s.highScoreMenu[11]);
        Emulator.paint();
        assertTrue(s.menuText.startsWith("\\lGreen Valley\n"));
        Emulator.press(Canvas.LEFT);
        assertEquals(-118, s.highScoreMenu[11]);
        // Left and right both swap between the two tables, so the ids alternate either way.
        Emulator.press(Canvas.LEFT);
        assertEquals(-117, s.highScoreMenu[11]);
        Emulator.press(BACK);
        assertSame(s.mainMenu, s.currentMenu);
    }

    @Test
    public void arcadeOffersOpenLevelsAndCarsThenStarts() throws Exception {
        // A career saved at level 1 leaves arcade levels 1 and 2 and car 1 open.
        Emulator.saveCareerAt(1);
        GameScreen s = Emulator.mainMenu();
        // Clears the arcade level and car selections that earlier tests may have moved.
        s.arcadeMenu[11] = 0;
        s.arcadeMenu[19] = 0;
        Emulator.fromMainMenu(2);
        assertSame(s.arcadeMenu, s.currentMenu);
        assertSame(s.selectBackKeys, s.currentSoftKeys);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.RIGHT);
        assertSame("level 3 is locked", s.backKeys, s.currentSoftKeys);
        Emulator.press(SELECT);
        assertSame(s.arcadeMenu, s.currentMenu);
        Emulator.press(Canvas.LEFT);
        assertSame(s.selectBackKeys, s.currentSoftKeys);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.RIGHT);
        assertSame("car 2 is locked", s.backKeys, s.currentSoftKeys);
        Emulator.press(Canvas.LEFT);
        assertSame(s.selectBackKeys, s.currentSoftKeys);

        Emulator.press(SELECT);
        assertSame(s.levelIntroMenu, s.currentMenu);
        assertSame(s.startBackKeys, s.currentSoftKeys);
        Emulator.paint();
        assertEquals(Resources.text((short) -62), s.menuText);
        // Holding the screen's lock keeps any frame from running between the press and the check,
        // so stateMessage is still seen; one frame then moves on to stateGame.
        synchronized (s) {
            Emulator.press(Emulator.SOFT_LEFT);
            assertEquals(s.stateMessage, s.screenState);
        }
        Emulator.frames(1);
        assertEquals(s.stateGame, s.screenState);
        assertEquals(2, Level.levelNumber);
        assertEquals(1, Level.carNumber);
    }

    @Test
    public void careerStartsNewOrContinuesSavedTrack() throws Exception {
        Emulator.saveCareerAt(1);
        GameScreen s = Emulator.fromMainMenu(1);
        assertSame(s.careerStartMenu, s.currentMenu);
        // The id in careerStartMenu[7] follows the chosen track: -66 with level 1, -65 with level
        // 11.
        assertEquals(-66, s.careerStartMenu[7]);
        assertEquals(1, Level.levelNumber);
        Emulator.press(Canvas.RIGHT);
        assertEquals(-65, s.careerStartMenu[7]);
        assertEquals(11, Level.levelNumber);
        Emulator.press(Canvas.LEFT);
        assertEquals(-66, s.careerStartMenu[7]);
        assertEquals(1, Level.levelNumber);
        Emulator.press(SELECT);
        assertSame(s.levelIntroMenu, s.currentMenu);
        Emulator.paint();
        assertEquals(Resources.text((short) -63), s.menuText);

        // Once a career is saved past level 1, Career opens the slot menu, and its second entry
        // resumes at level 3.
        Emulator.saveCareerAt(3);
        Emulator.fromMainMenu(1);
        assertSame(s.careerSlotMenu, s.currentMenu);
        Emulator.press(Canvas.DOWN);
        Emulator.press(SELECT);
        assertSame(s.levelIntroMenu, s.currentMenu);
        assertEquals(3, Level.levelNumber);
        Emulator.paint();
        assertEquals(Resources.text((short) -61), s.menuText);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameScreen s = Emulator.mainMenu();
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Game);
        // Back on the main menu ends the MIDlet; relaunch then shows a new screen at the main
        // menu.
        Emulator.press(BACK);
        assertFalse("the MIDlet is destroyed, MicroEmulator's launcher shows",
                    MIDletBridge.getCurrentMIDlet() instanceof Game);
        GameScreen again = Emulator.relaunch();
        assertNotSame(s, again);
        assertSame(again.mainMenu, again.currentMenu);
    }
}
