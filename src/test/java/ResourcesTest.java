/*
 * Checks the career score table, the per-level best table, saving both to the record store, career
 * save slots and unlock rules. knownTables reads the settings and then overwrites both tables with
 * known values. Scores run from 1000 down to 100 with names N0 to N9, and all 20 level entries are
 * 0 with the name ---. That lets each test predict slot numbers and formatted text exactly.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class ResourcesTest {

    GameScreen s;
    Player p;

    @Before
    public void knownTables() throws Exception {
        s = Emulator.mainMenu();
        p = GameScreen.player;
        // Settings are read before the overwrite, so stored tables cannot replace the known
        // values.
        Emulator.readSettings();
        for (int i = 0; i < 10; i++) {
            Resources.scores[i] = 100 * (10 - i);
            Resources.scoreNames[i] = "N" + i;
        }
        for (int i = 0; i < 20; i++) {
            Resources.statValues[i] = 0;
            Resources.statNames[i] = "---";
        }
    }

    @Test
    public void findSlotCareerRowOrArcadeLevel() {
        // A career row needs a score above its own, so 100 only ties the last row and gets -1.
        assertEquals(0, Resources.findSlot(true, (byte) 1, 1001));
        assertEquals(1, Resources.findSlot(true, (byte) 1, 950));
        assertEquals("no lower score", -1, Resources.findSlot(true, (byte) 1, 100));

        // Level entries accept a tie: with 300 stored for level 3 (index 2), a score of 300 still
        // returns 3, the level number.
        Resources.statValues[2] = 300;
        assertEquals(3, Resources.findSlot(false, (byte) 3, 301));
        assertEquals(3, Resources.findSlot(false, (byte) 3, 300));
        assertEquals(-1, Resources.findSlot(false, (byte) 3, 299));
    }

    @Test
    public void insertEntryAndFormatTable() {
        // 950 lands in row 1, the rows below shift down one, and the last value, 100, drops off.
        Resources.insertEntry(true, 950, (byte) 1, (byte) 13, "ABC");
        assertArrayEquals(new int[] { 1000, 950, 900, 800, 700, 600, 500, 400, 300, 200 }, Resources.scores);
        assertEquals("ABC", Resources.scoreNames[1]);
        assertEquals("N1", Resources.scoreNames[2]);
        assertEquals("track B", 1, Resources.scoreIcons[1]);
        assertEquals("its third level", 3, Resources.scoreModes[1]);
        // Each row is the name, then the score, with the \l and \r markers in front and a newline
        // at the end.
        assertTrue(Resources.formatTable(true).startsWith("\\lN0 \\r1000\n\\lABC \\r950\n\\lN1 \\r900\n"));

        // Level 2 is stored at index 1, and the arcade table prints each level's name line above
        // its entry.
        Resources.insertEntry(false, 420, (byte) 0, (byte) 2, "XYZ");
        assertEquals(420, Resources.statValues[1]);
        assertEquals("XYZ", Resources.statNames[1]);
        assertTrue(Resources.formatTable(false)
                .startsWith("\\lGreen Valley\n\\l--- \\r0\n\\lFrosty Pass\n\\lXYZ \\r420\n\\lDune Run\n"));
    }

    @Test
    public void settingsAndScoresAreReadBack() throws Exception {
        boolean sound = Resources.soundEnabled;
        boolean vibration = Resources.vibrationOn;
        Resources.soundEnabled = !sound;
        Resources.vibrationOn = !vibration;
        // The flags are saved flipped, then put back in memory and the tables damaged, so whatever
        // readSettings restores must come from the store.
        Resources.saveRecords();
        Resources.soundEnabled = sound;
        Resources.vibrationOn = vibration;
        Resources.scores[0] = 0;
        Resources.statNames[4] = "?";

        Emulator.readSettings();
        assertEquals(!sound, Resources.soundEnabled);
        assertEquals(!vibration, Resources.vibrationOn);
        assertEquals(1000, Resources.scores[0]);
        assertEquals("---", Resources.statNames[4]);
        RecordStore store = RecordStore.openRecordStore("settings", false);
        assertEquals("one record, however often it is read", 1, store.getNumRecords());
        store.closeRecordStore();

        // The original flags are saved again so other tests see them.
        Resources.soundEnabled = sound;
        Resources.vibrationOn = vibration;
        Resources.saveRecords();
    }

    @Test
    public void careerSaveAndLoadPerTrack() throws Exception {
        Player.continues = 2;
        Player.money = 350;
        Player.score = 1200;
        Player.hasRadar = true;
        p.items[0] = 1;
        p.items[1] = 2;
        p.items[2] = 3;
        p.careerLevels[1] = 11;
        p.bestLevels[0] = 0;
        p.bestLevels[1] = 10;
        Resources.saveGame(p, (byte) 4);
        // These are zeroed after saving, so loadGame must refill track 0's start values from the
        // store.
        Player.startContinues[0] = 0;
        Player.startMoney[0] = 0;
        Player.startScore[0] = 0;
        Player.startRadar[0] = false;

        Player fresh = new Player((byte) 1, s);
        assertEquals("past the first level", 0, Resources.loadGame(fresh));
        assertEquals(2, Player.startContinues[0]);
        assertEquals(350, Player.startMoney[0]);
        assertEquals(1200, Player.startScore[0]);
        assertTrue(Player.startRadar[0]);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Arrays.copyOf(fresh.startItems, 3));
        // Level 4 replaces track A's entry, track B keeps 11, and its best level of 10 is raised
        // to 11.
        assertArrayEquals(new byte[] { 4, 11 }, fresh.careerLevels);
        assertArrayEquals(new byte[] { 4, 11 }, fresh.bestLevels);

        // Saving levels 1 and 11 puts each track back at its first level; continues is 1 only for
        // the track B save.
        Resources.saveGame(p, (byte) 1);
        Player.continues = 1;
        Resources.saveGame(p, (byte) 11);
        assertEquals("both tracks at their first level", -1, Resources.loadGame(fresh));
        assertArrayEquals("the best levels stay", new byte[] { 4, 11 }, fresh.bestLevels);
        assertEquals(1, Player.startContinues[1]);
        assertEquals("track A's progress kept", 2, Player.startContinues[0]);
        Resources.saveGame(p, (byte) 12);
        assertEquals(0, Resources.loadGame(fresh));
    }

    @Test
    public void unlockRulesFollowBestLevels() {
        // A level opens up to one past its track's best: best 3 allows level 4, and best 10 allows
        // 11 on the second track, while level 0 is refused.
        p.bestLevels[0] = 3;
        p.bestLevels[1] = 10;
        assertTrue(s.canSelectLevel((byte) 4));
        assertFalse(s.canSelectLevel((byte) 5));
        assertTrue(s.canSelectLevel((byte) 11));
        assertFalse(s.canSelectLevel((byte) 12));
        assertFalse(s.canSelectLevel((byte) 0));
        assertTrue(s.canSelectCar((byte) 1));
        assertTrue("past level 2", s.canSelectCar((byte) 2));
        assertFalse(s.canSelectCar((byte) 3));

        p.bestLevels[0] = 0;
        p.bestLevels[1] = 19;
        assertFalse(s.canSelectLevel((byte) 2));
        assertTrue(s.canSelectLevel((byte) 20));
        assertFalse(s.canSelectLevel((byte) 21));
        assertTrue("past level 15", s.canSelectCar((byte) 3));
        assertFalse(s.canSelectCar((byte) 4));
        p.bestLevels[1] = 20;
        assertTrue("past level 19", s.canSelectCar((byte) 4));
    }
}
