/*
 * Drives whole races through the emulator and checks how they end. race starts an arcade level and
 * lets the countdown run. drive steps frames until the game state is left and returns
 * Level.finishPosition. held parks a started race in the menu state, so Physics.move and
 * Player.update run only when a test calls them.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RaceTest {

    GameScreen s;
    Player p;
    /**
     * Only ever OR-ed in drive, so it stays true once any frame has had a second racer.
     */
    boolean traffic;

    /** Arcade: the level's intro, then Start, through the countdown. */
    void race(int level) throws Exception {
        s = Emulator.start();
        p = GameScreen.player;
        GameScreen.careerMode = false;
        Level.levelNumber = (byte) level;
        Level.levelIndex = (byte) (level - 1);
        // The menu is shown before key 21 is pressed, so that press reaches it.
        s.setMenus((byte) 7, (byte) 22, true, true);
        s.screenState = s.stateMenu;
        Emulator.press(21);
        Emulator.frames(1);
        assertEquals(s.stateGame, s.screenState);
        assertTrue(GameScreen.countdown > 20);
        Emulator.frames(30);
    }

    /** Runs frames until the race ends; returns the finish code. */
    int drive(int maxFrames) {
        // If maxFrames runs out before the race ends, the assertion below fails.
        for (int i = 0; i < maxFrames && s.screenState == s.stateGame; i++) {
            Emulator.frames(1);
            traffic |= Level.racers[1] != null;
        }
        assertEquals(s.stateMenu, s.screenState);
        // The codes expected here are 0 for a win, 1 when health is gone, 2 when fuel is gone and
        // 3 when the opponent finishes first.
        return Level.finishPosition;
    }

    @Test
    public void countdownThenDriveToTheFinish() throws Exception {
        race(1);
        assertEquals(0, GameScreen.countdown);
        assertEquals(Resources.text((short) 16), GameScreen.scrollText);
        int fuel = p.fuel;
        s.keyPressed(Canvas.UP);
        s.keyPressed(20);
        Emulator.frames(20);
        // Driving forward makes both speed and progress negative.
        assertTrue(p.speed < -100);
        assertEquals(1, p.items[2]);
        assertTrue(p.fuel < fuel);
        assertTrue(p.progress < 0);
        assertEquals(0, drive(3000));
        s.keyReleased(Canvas.UP);
        assertTrue(traffic);
        assertSame(s.resultsMenu, s.currentMenu);
        assertEquals(1, p.stats[5]);
        assertTrue(p.score >= 1000);
    }

    @Test
    public void downhillLevelFinishesAtTheBottom() throws Exception {
        race(14);
        int y = p.posY;
        s.keyPressed(Canvas.UP);
        assertEquals(0, drive(3000));
        s.keyReleased(Canvas.UP);
        // Starting above pixel 512 and ending within 128 pixels of the bottom shows the car
        // crossed the whole level.
        assertTrue(p.posY >= Level.pixelHeight - 128 && y < 512);
    }

    @Test
    public void healthGoneOrFuelGoneLoses() throws Exception {
        race(1);
        p.health = 0;
        assertEquals(1, drive(2));
        assertSame(s.continueMenu, s.currentMenu);
        race(1);
        p.fuel = 0;
        assertEquals(2, drive(2));
    }

    @Test
    public void opponentFirstLoses() throws Exception {
        race(2);
        Actor rival = Level.racers[0];
        assertEquals(4, rival.kind);
        int y = rival.posY;
        assertEquals(3, drive(3000));
        assertTrue(rival.posY < y);
        assertEquals(2, p.stats[5]);
    }

    @Test
    public void pauseResumeRestartAndMainMenu() throws Exception {
        race(1);
        Emulator.press(22);
        assertSame(s.pauseMenu, s.currentMenu);
        assertEquals(s.stateMenu, s.screenState);
        Emulator.press(21);
        assertEquals(s.stateGame, s.screenState);
        s.hideNotify();
        assertSame(s.pauseMenu, s.currentMenu);
        // Health is lowered so the restart chosen below shows up as health back at 1000.
        p.health = 500;
        Emulator.press(Canvas.DOWN);
        Emulator.press(21);
        Emulator.frames(1);
        assertEquals(s.stateGame, s.screenState);
        assertEquals(1000, p.health);
        assertTrue(GameScreen.countdown > 20);
        Emulator.press(22);
        for (int i = 0; i < 4; i++) {
            Emulator.press(Canvas.DOWN);
        }
        Emulator.press(21);
        assertSame(s.mainMenu, s.currentMenu);
    }

    /** A race whose loop is held, so that Physics runs only when called. */
    void held(int level) throws Exception {
        race(level);
        s.screenState = s.stateMenu;
        p.direction = 90;
        p.keys = 0;
        p.speed = 0;
    }

    @Test
    public void obstaclesAndPropsBounceTheCarBackAndHurt() throws Exception {
        held(1);
        int x = 0;
        int y = 0;
        // Walks 32-pixel cells row by row from y 64 until it finds one with surface 0 above a cell
        // whose surface is not 0.
        for (y = 64; Physics.surface(x, y) != 0 || Physics.surface(x, y + 32) == 0; ) {
            x += 32;
            if (x >= Level.pixelWidth) {
                x = 0;
                y += 32;
            }
        }
        // (y | 31) + 5 lies 5 pixels into the cell below; for example, y 96 gives 127 + 5 = 132.
        // The move at -320 must leave posY there, reverse the speed and drop health below 860.
        p.moveTo(x, (y | 31) + 5);
        p.speed = -320;
        Physics.move(p);
        assertEquals((y | 31) + 5, p.posY);
        assertTrue(p.speed > 0);
        assertTrue(p.health < 1000 - 40 - 100);
        assertEquals(1, p.stats[2]);

        Actor prop = (Actor) Level.props.elementAt(0);
        for (int i = 0; prop.kind < 15; i++) {
            prop = (Actor) Level.props.elementAt(i);
        }
        // This places the car 12 pixels below the prop's bottom bound, so the move is blocked as
        // it was at the wall and stats[2] counts a second hit.
        p.moveTo(prop.posX + 4, prop.posY + prop.bounds[3] + 12);
        p.speed = -320;
        Physics.move(p);
        assertEquals(prop.posY + prop.bounds[3] + 12, p.posY);
        assertEquals(2, p.stats[2]);
    }

    @Test
    public void pickupIsTakenOnce() throws Exception {
        held(1);
        Actor item = (Actor) Level.pickups.elementAt(0);
        p.fuel = 10;
        p.health = 10;
        int score = p.score;
        p.moveTo(item.posX + 8, item.posY + 8);
        // The second move over the item must not take it again, so the score rises by 50 only
        // once.
        Physics.move(p);
        Physics.move(p);
        assertFalse(item.active);
        assertEquals(1, p.stats[1]);
        assertEquals(score + 50, p.score);
        assertTrue(p.fuel == Player.FULL_FUEL || p.health == 1000);
    }

    @Test
    public void fuelBurnsFasterAtSpeedAndGrassHalvesTopSpeed() throws Exception {
        held(1);
        int fuel = p.fuel;
        p.update();
        int idle = fuel - p.fuel;
        p.speed = -200;
        p.update();
        // The burn at speed -200 must exceed the idle burn by exactly 100.
        assertEquals(idle + 100, fuel - p.fuel - idle);
        p.moveTo(8, p.posY);
        p.keys = 0x4;
        for (int i = 0; i < 40; i++) {
            Physics.move(p);
            p.moveTo(8, p.posY);
        }
        // Held at x 8 for 40 moves, speed must settle at half the car's top speed; for example,
        // car 1 gives -(176 + 16) / 2 = -96.
        assertEquals(-(176 + 16 * Level.carNumber) / 2, p.speed);
    }

    @Test
    public void allTwentyLevelsLoad() throws Exception {
        held(1);
        for (byte n = 1; n <= 20; n++) {
            // Exactly the listed levels carry one enemy.
            assertTrue("level " + n, Level.loadLevel(n));
            assertEquals(n == 2 || n == 3 || n == 5 || n == 6 || n == 8 || n == 10 || n == 12 || n == 15
                    || n == 17 || n == 19 || n == 20, Level.enemyCount == 1);
            assertTrue(Level.pickupCount > 0 && Level.propCount > 0);
        }
        assertEquals("", GameScreen.errorMessage);
    }
}
