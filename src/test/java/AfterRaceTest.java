/*
 * JUnit tests of what follows the end of a race, run on the one headless GameScreen from Emulator.
 * Each test sets the static level, career and player fields, calls finishRace with a code as
 * Player.update would, then presses keys. It checks the current menu, the soft key set, the
 * painted text, money, items and the saved scores. All tests share static state, so each starts
 * from the main menu and sets the fields its checks read.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class AfterRaceTest {

    // leftNextKeys {Next, -}, continueQuitKeys {Continue, Quit}, buyNextKeys {Buy, Next}, doneKeys {Select, Done}
    static final int NEXT = Emulator.SOFT_LEFT;
    static final int CONTINUE = Emulator.SOFT_LEFT;
    static final int QUIT = Emulator.SOFT_RIGHT;
    static final int BUY = Emulator.SOFT_LEFT;
    static final int SHOP_NEXT = Emulator.SOFT_RIGHT;
    static final int DONE = Emulator.SOFT_RIGHT;

    GameScreen s;
    Player p;

    @Before
    public void mainMenu() throws Exception {
        s = Emulator.mainMenu();
        p = GameScreen.player;
    }

    /** The race at this level ends as Player.update ends it: 0 won, 1 crashed, 2 out of fuel, 3 opponent first. */
    void raceEnds(int code, int level, boolean career) {
        GameScreen.careerMode = career;
        Level.levelNumber = (byte) level;
        // levelIndex is kept one below levelNumber, as advanceLevel also keeps it.
        Level.levelIndex = (byte) (level - 1);
        // Called under the screen's lock, as Emulator.press does, so it cannot run alongside any
        // other holder of that lock.
        synchronized (s) {
            s.finishRace((byte) code);
        }
    }

    /** A second of the continue countdown, as the painted screen counts it. */
    void secondPasses() {
        synchronized (s) {
            // Taking 1001 ms off the timer makes the next paint count just over a second, so
            // timerTicks drops by one, from 9 to 8.
            s.stateTimer -= 1001;
            Emulator.paint();
        }
    }

    @Test
    public void arcadeWinShowsResultsThenNameEntryOrTable() throws Exception {
        // Level 2's best is 1000 in statValues[1], so a score of 1234 leads to name entry, while
        // 999 later goes straight to the table.
        Resources.statValues[1] = 1000;
        Player.continues = 3;
        Player.score = 1234;
        p.stats[0] = 42;
        raceEnds(0, 2, false);
        assertSame(s.resultsMenu, s.currentMenu);
        assertSame(s.leftNextKeys, s.currentSoftKeys);
        Emulator.paint();
        assertTrue(s.menuText.startsWith("\\lTime \\r42 s\n"));
        assertTrue(s.menuText.endsWith("\\lScore \\r1234"));
        Emulator.press(NEXT);
        assertSame("beats level 2's best", s.nameEntryMenu, s.currentMenu);
        assertSame(s.doneKeys, s.currentSoftKeys);

        Player.score = 999;
        raceEnds(0, 2, false);
        Emulator.press(NEXT);
        assertSame(s.highScoreMenu, s.currentMenu);
        // This is the same id MenuTest reaches by pressing right on the high score screen.
        assertEquals(-117, s.highScoreMenu[11]);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertSame(s.mainMenu, s.currentMenu);
    }

    @Test
    public void nameEntryTypesDeletesAndSaves() throws Exception {
        Resources.statValues[1] = 0;
        Player.continues = 3;
        Player.score = 777;
        raceEnds(0, 2, false);
        Emulator.press(NEXT);
        Emulator.paint();
        // The cursor holds the character of the grid cell; it starts at 'A', and pressing left
        // from there leaves it in place.
        assertEquals('A', s.cursor);
        Emulator.press(Canvas.LEFT);
        assertEquals('A', s.cursor);
        Emulator.press(Emulator.SELECT);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.DOWN);
        // Down moves one grid row, which adds gridColumns to the cursor.
        assertEquals('B' + s.gridColumns, s.cursor);
        Emulator.press(Canvas.UP);
        Emulator.press(Emulator.SELECT);
        // Thirty presses to the right stop on the '<' cell. Selecting '<' deletes the last letter
        // and leaves '_' in its place, so "AB " becomes "AB_".
        for (int i = 0; i < 30; i++) {
            Emulator.press(Canvas.RIGHT);
        }
        assertEquals("the '<' cell", 92, s.cursor);
        Emulator.press(Canvas.LEFT);
        Emulator.press(Emulator.SELECT);
        assertEquals("AB ", new String(s.inputBuffer));
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Emulator.SELECT);
        assertEquals("AB_", new String(s.inputBuffer));

        Emulator.press(DONE);
        assertSame(s.highScoreMenu, s.currentMenu);
        // Saving the name clears the score; the name is listed as "AB " under level 2's title.
        assertEquals(0, Player.score);
        Emulator.paint();
        assertTrue(s.menuText.contains("\\lFrosty Pass\n\\lAB \\r777\n"));

        Player.score = 800;
        raceEnds(0, 2, false);
        Emulator.press(NEXT);
        Emulator.press(DONE);
        // With no name typed, the save stores "---" for the new best of 800.
        assertEquals("---", Resources.statNames[1]);
        assertEquals(800, Resources.statValues[1]);
    }

    @Test
    public void lostRaceCountsDownThenContinues() throws Exception {
        Player.continues = 3;
        raceEnds(1, 2, false);
        assertSame(s.continueMenu, s.currentMenu);
        assertSame(s.continueQuitKeys, s.currentSoftKeys);
        Emulator.paint();
        // The countdown starts at 9 and shows how many continues are left.
        assertEquals(Resources.text((short) 18) + "\nContinue? 9\nContinues left: 3", s.menuText);
        secondPasses();
        assertEquals(8, s.timerTicks);
        Emulator.paint();
        assertTrue(s.menuText.contains("Continue? 8\n"));

        Emulator.press(CONTINUE);
        // Continue spends one continue and reloads the same level; finishPosition at -1 shows that
        // the level was loaded again.
        assertEquals(2, Player.continues);
        assertEquals(s.stateGame, s.screenState);
        assertEquals(2, Level.levelNumber);
        assertEquals("the level was loaded again", -1, Level.finishPosition);
    }

    @Test
    public void quitCountdownOrNoContinuesEndTheRun() throws Exception {
        for (int i = 0; i < 10; i++) {
            Resources.scores[i] = 0;
        }
        // Level 3's best is 5000, so a score of 100 goes from results straight to the table.
        Resources.statValues[2] = 5000;
        Player.score = 100;

        Player.continues = 3;
        raceEnds(3, 3, false);
        Emulator.paint();
        assertTrue(s.menuText.startsWith(Resources.text((short) 20) + "\n"));
        Emulator.press(QUIT);
        assertSame(s.resultsMenu, s.currentMenu);
        Emulator.press(NEXT);
        assertSame("below level 3's best", s.highScoreMenu, s.currentMenu);

        Player.continues = 2;
        raceEnds(2, 3, true);
        // Nine seconds bring timerTicks to 0 while the menu is still shown; the tenth second ends
        // the countdown as a quit.
        for (int i = 0; i < 9; i++) {
            secondPasses();
        }
        assertEquals(0, s.timerTicks);
        assertSame(s.continueMenu, s.currentMenu);
        secondPasses();
        assertSame(s.resultsMenu, s.currentMenu);
        Emulator.press(NEXT);
        assertSame("a career quit skips game over", s.nameEntryMenu, s.currentMenu);

        // With no continues left, a loss goes straight to results, then to game over, then to name
        // entry.
        Player.continues = 0;
        raceEnds(1, 3, true);
        assertSame(s.resultsMenu, s.currentMenu);
        Emulator.press(NEXT);
        assertSame(s.gameOverMenu, s.currentMenu);
        Emulator.paint();
        assertEquals(Resources.text((short) 18) + "\n" + Resources.text((short) -27), s.menuText);
        Emulator.press(NEXT);
        assertSame(s.nameEntryMenu, s.currentMenu);
    }

    @Test
    public void careerWinGoesThroughLevelDoneAndShop() throws Exception {
        Player.continues = 3;
        Player.money = 500;
        p.items[0] = 0;
        p.items[1] = 0;
        // The win gives a first engine. In the shop that engine costs 140 (500 to 360) and the
        // first tyre costs 80 (360 to 280), the same difficulty-1 prices the price test checks.
        raceEnds(0, 2, true);
        Emulator.press(NEXT);
        assertSame(s.levelDoneMenu, s.currentMenu);
        assertEquals("level 2's reward: an engine", 1, p.items[0]);
        Emulator.paint();
        assertTrue(s.menuText.startsWith(Resources.text((short) -14)));
        assertTrue(s.menuText.endsWith("New car unlocked: " + Resources.text((short) -69)));

        Emulator.press(NEXT);
        assertSame(s.shopMenu, s.currentMenu);
        assertEquals(3, Level.levelNumber);
        assertSame(s.buyNextKeys, s.currentSoftKeys);
        Emulator.press(BUY);
        assertEquals(360, Player.money);
        assertEquals(2, p.items[0]);
        assertSame("two engines at most before level 6", s.rightNextKeys, s.currentSoftKeys);
        // The buy key is gone at two engines, so this press changes nothing.
        Emulator.press(BUY);
        assertEquals(360, Player.money);
        // Right moves the selection to tyres; the next buy raises items[1].
        Emulator.press(Canvas.RIGHT);
        assertEquals(-32, s.shopMenu[11]);
        Emulator.press(BUY);
        assertEquals(280, Player.money);
        assertEquals(1, p.items[1]);

        Emulator.press(SHOP_NEXT);
        assertSame(s.levelIntroMenu, s.currentMenu);
        Emulator.paint();
        assertEquals(Resources.text((short) -61), s.menuText);
    }

    @Test
    public void careerLevelStartIsSavedAndReadBack() throws Exception {
        GameScreen.careerMode = true;
        Player.continues = 2;
        Player.money = 300;
        Player.score = 900;
        p.items[0] = 1;
        p.items[1] = 1;
        p.items[2] = 3;
        p.careerLevels[1] = 11;
        p.bestLevels[0] = 0;
        p.bestLevels[1] = 10;
        // Entering state 5 with career mode on saves the level start that the rest of the test
        // reads back.
        s.enterState((byte) 5, false);

        // The game started again: a fresh Player (its progress statics cleared), the store read again.
        GameScreen.player = p = new Player((byte) 1, s);
        Player.continues = 0;
        Player.money = 0;
        Player.score = 0;
        Emulator.readSettings();
        Emulator.fromMainMenu(1);
        assertSame(s.careerSlotMenu, s.currentMenu);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Emulator.SELECT);
        assertSame(s.levelIntroMenu, s.currentMenu);
        assertEquals(5, Level.levelNumber);
        assertEquals(2, Player.continues);
        assertEquals(300, Player.money);
        assertEquals(900, Player.score);
        assertArrayEquals(new byte[] { 1, 1, 3 }, p.items);

        // Selection indices count from 0, so 5 and 1 pick level 6 and car 2.
        s.arcadeMenu[11] = 5;
        s.arcadeMenu[19] = 1;
        Emulator.fromMainMenu(2);
        assertSame("level 6, car 2", s.selectBackKeys, s.currentSoftKeys);
        Emulator.press(Canvas.RIGHT);
        assertSame("level 7", s.backKeys, s.currentSoftKeys);
        Emulator.press(Canvas.LEFT);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.RIGHT);
        assertSame("car 3", s.backKeys, s.currentSoftKeys);
    }

    @Test
    public void finishingTrackAShowsTheOutroThenNameEntry() throws Exception {
        for (int i = 0; i < 10; i++) {
            Resources.scores[i] = 0;
        }
        Player.continues = 3;
        Player.score = 5000;
        // Level 10 ends track A; winning it in career shows the outro and sets track A back to
        // level 1.
        raceEnds(0, 10, true);
        Emulator.press(NEXT);
        assertSame(s.gameDoneMenu, s.currentMenu);
        // outroImage is a private static field, so reflection reads it to check that the outro was
        // loaded.
        Field outro = GameScreen.class.getDeclaredField("outroImage");
        outro.setAccessible(true);
        assertNotNull(outro.get(null));
        Emulator.paint();
        assertEquals(Resources.text((short) -6), s.menuText);
        assertTrue(s.menuText.startsWith("<99>\n"));
        assertEquals("track A starts over", 1, p.careerLevels[0]);
        Emulator.press(NEXT);
        assertSame(s.nameEntryMenu, s.currentMenu);
    }

    /**
     * Sets the three item counts, recomputes the prices and returns them; -1 marks an item that
     * cannot be bought.
     */
    int[] pricesFor(int engines, int tyres, int nitros) {
        p.items[0] = (byte) engines;
        p.items[1] = (byte) tyres;
        p.items[2] = (byte) nitros;
        s.updatePrices();
        return p.prices;
    }

    @Test
    public void shopPricesAndLimitsFollowDifficulty() {
        s.setMenus((byte) 14, (byte) 26, true, true);
        s.shopMenu[11] = -33;
        Player.money = 1000;
        Level.difficulty = 1;
        // At difficulty 1, two engines, two tyres or four nitros stop buying that item, and an
        // engine costs 100, then 140.
        assertArrayEquals(new int[] { 100, 80, 50 }, pricesFor(0, 0, 0));
        assertArrayEquals(new int[] { 140, 100, 50 }, pricesFor(1, 1, 3));
        assertArrayEquals(new int[] { -1, -1, -1 }, pricesFor(2, 2, 4));
        assertSame(s.rightNextKeys, s.currentSoftKeys);

        Level.difficulty = 2;
        // Difficulty 2 doubles the base prices and allows a third engine and a third tyre.
        assertArrayEquals(new int[] { 200, 160, 100 }, pricesFor(2, 2, 3));
        assertSame(s.buyNextKeys, s.currentSoftKeys);
        assertArrayEquals(new int[] { 280, 200, 100 }, pricesFor(3, 3, 0));
        assertArrayEquals(new int[] { -1, -1, -1 }, pricesFor(4, 4, 4));
        // With 199 money, the selected engine at 200 is too dear, so only Next is offered.
        Player.money = 199;
        assertArrayEquals(new int[] { 200, 160, 100 }, pricesFor(0, 0, 0));
        assertSame("too dear", s.rightNextKeys, s.currentSoftKeys);
    }

    @Test
    public void advanceLevelResetsPartsAndSkipsBonusLevels() {
        p.items[0] = 4;
        p.items[1] = 3;
        p.items[2] = 1;
        Level.levelNumber = 5;
        s.advanceLevel();
        assertEquals(6, Level.levelNumber);
        assertEquals(5, Level.levelIndex);
        // Moving to level 6 brings engines and tyres down to 2 and keeps nitro as it is.
        assertArrayEquals(new byte[] { 2, 2, 1 }, p.items);

        Level.levelNumber = 3;
        s.advanceLevel();
        assertEquals("bonus level 4 skipped", 5, Level.levelNumber);
        Level.levelNumber = 3;
        // Level 4 is skipped unless bossBeaten[0] is set; finally restores the flag so that later
        // tests see it cleared.
        Level.bossBeaten[0] = true;
        try {
            s.advanceLevel();
        } finally {
            Level.bossBeaten[0] = false;
        }
        assertEquals(4, Level.levelNumber);
    }
}
