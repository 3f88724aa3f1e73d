/*
 * Loads eight sound clips from one resource stream when constructed and plays them through a
 * single shared Sound object. A new clip interrupts the current one only when its priority is
 * higher. When that Sound stops, the listener callback resets the idle flag and the priority to
 * zero, so any later clip with a positive priority can play.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;
import java.io.InputStream;

public class SoundPlayer implements SoundListener {

	private volatile int idle = 1;
	private com.nokia.mid.sound.Sound sound = null;
	private volatile int currentPriority = 0;

	static int SOUND_COUNT = 8;

	static byte clips[][] = new byte[SOUND_COUNT][];
	/**
	 * Clips are read back-to-back from the resource in index order, so each size must match the
	 * byte length of its clip in the stream.
	 */
	int clipSizes[] = { 53, 54, 53, 11836, 1400, 50, 1320, 1084 };
	int clipTypes[] = { 1, 1, 1, 5, 5, 1, 5, 5 };
	byte clipPriorities[] = { 4, 4, 4, 3, 3, 4, 3, 3 };

	public static boolean soundEnabled = false;

	public void soundStateChanged(com.nokia.mid.sound.Sound s, int event) {
		if ((s == sound) && (event == com.nokia.mid.sound.Sound.SOUND_STOPPED)) {
			setIdle(1);
			currentPriority = 0;
		}
	}

	synchronized private void setIdle(int i) {
		idle = i;
	}

	public void stopPlayback() {
		sound.stop();
		currentPriority = 0;
	}

	/* non-looping sounds only */
	public void playClip(int i) {
		if (!Settings.options[0]) return;
		// The comparison is strict: a priority-3 clip cannot interrupt a playing priority-4 clip,
		// and equal priorities never interrupt each other.
		if (clipPriorities[i] > currentPriority) {
			try {
				if (idle == 0) {
					sound.stop();
				}
				sound.init(clips[i], clipTypes[i]);
				sound.play(1);
				setIdle(0);
				currentPriority = clipPriorities[i];
			} catch (Exception e) {
			}
		}
	}

	void tick(int i, long soundProgress) {
		if (!Settings.options[1]) return;
	}

	public void loadClips() {
		try {

			InputStream is = null;

			is = this.getClass().getResourceAsStream("Ott.dat");

			for (int i = 0; i < SOUND_COUNT; i++) {
				clips[i] = new byte[clipSizes[i]];
				new DataInputStream(is).readFully(clips[i]);
			}

			is.close();

			is = null;
			System.gc();

		} catch (Exception e) {
		}

	}

	public SoundPlayer() {
		loadClips();
		sound = new com.nokia.mid.sound.Sound(clips[0],
				com.nokia.mid.sound.Sound.FORMAT_TONE);
		sound.setSoundListener(this);
		currentPriority = 0;
	}

}
