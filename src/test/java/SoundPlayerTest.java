/*
 * Checks SoundPlayer's priority rule after replacing its private sound field, by reflection, with
 * a subclass. That subclass keeps the clip given to init and copies it to played when play is
 * called. A clip interrupts a playing one only at a higher priority. Once the sound reports
 * SOUND_STOPPED, the priority drops to 0 and idle to 1. With the sound option off, nothing plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class SoundPlayerTest {

	private SoundPlayer player;
	private byte played[]; // the clip last started

	/* SoundPlayer's sound, swapped for one that only notes the clip it is told to play */
	@Before
	public void setUp() throws Exception {
		// options[0] is the sound switch that silentWhileSoundIsOff turns off; tearDown sets it
		// back.
		Settings.options[0] = true;
		player = new SoundPlayer();
		assertEquals(11836, SoundPlayer.clips[3].length); // read from Ott.dat
		field("sound").set(player, new Sound(null, Sound.FORMAT_TONE) {
			byte clip[];

			public void init(byte data[], int type) {
				clip = data;
			}

			// Only play sets played, so it names the clip last started, not just the last one
			// loaded.
			public void play(int loop) {
				played = clip;
			}

			public void stop() {
			}
		});
	}

	@After
	public void tearDown() {
		Settings.options[0] = true;
	}

	private Field field(String name) throws Exception {
		Field f = SoundPlayer.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private int get(String name) throws Exception {
		return field(name).getInt(player);
	}

	private void reportStopped() throws Exception {
		// Sends the stop event in the same way the sound reports it to its listener.
		player.soundStateChanged((Sound) field("sound").get(player), Sound.SOUND_STOPPED);
	}

	@Test
	public void higherPriorityInterrupts() throws Exception {
		player.playClip(3); // priority 3
		assertSame(SoundPlayer.clips[3], played);
		player.playClip(0); // priority 4, while 3 plays
		assertSame(SoundPlayer.clips[0], played);
		assertEquals(4, get("currentPriority"));
		assertEquals(0, get("idle"));
	}

	@Test
	public void lowerOrEqualWaitsUntilStopped() throws Exception {
		player.playClip(0); // priority 4
		player.playClip(1); // 4: equal
		player.playClip(3); // 3: lower
		assertSame(SoundPlayer.clips[0], played);
		assertEquals(4, get("currentPriority"));
		reportStopped();
		assertEquals(0, get("currentPriority"));
		assertEquals(1, get("idle"));
		player.playClip(3);
		assertSame(SoundPlayer.clips[3], played);
		player.playClip(4); // 3: equal
		assertSame(SoundPlayer.clips[3], played);
		player.stopPlayback();
		// After stopPlayback, a clip of equal priority can start.
		player.playClip(4);
		assertSame(SoundPlayer.clips[4], played);
	}

	@Test
	public void silentWhileSoundIsOff() throws Exception {
		Settings.options[0] = false;
		for (int i = 0; i < SoundPlayer.SOUND_COUNT; i++)
			player.playClip(i);
		assertNull(played);
		assertEquals(0, get("currentPriority"));
		assertEquals(1, get("idle"));
	}

}
