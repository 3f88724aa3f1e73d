/*
 * A stand-in for the Nokia phone API (com.nokia.mid.sound), not the real one:
 * only what SoundPlayer calls, so the game builds and runs off the phone.
 * WAV clips go to the JSR-135 media API; every clip ends after its own
 * duration even where that API plays nothing (no audio device).
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;
	public static final int SOUND_STOPPED = 1;

	private byte data[];
	private int type;
	private SoundListener listener;
	private Player player;
	private int plays;
	private int playing; // number of the play under way, 0 when none

	public Sound(byte data[], int type) {
		init(data, type);
	}

	public void init(byte data[], int type) {
		this.data = data;
		this.type = type;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	/* plays the clip once: SoundPlayer never asks for more */
	public void play(int loop) {
		stop();
		synchronized (this) {
			final int n = ++plays;
			playing = n;
			if (type == FORMAT_WAV) {
				try {
					player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
					player.addPlayerListener(new PlayerListener() {
						public void playerUpdate(Player p, String event, Object o) {
							if (PlayerListener.END_OF_MEDIA.equals(event)) end(n);
						}
					});
					player.start();
				} catch (Exception e) {
					player = null;
				}
			}
			// MicroEmulator's player may play nothing without saying so: end on time anyway
			final long ms = duration();
			new Thread() {
				public void run() {
					try {
						Thread.sleep(ms);
					} catch (InterruptedException e) {
					}
					end(n);
				}
			}.start();
		}
	}

	public void stop() {
		end(playing);
	}

	private void end(int n) {
		Player p;
		synchronized (this) {
			if (n == 0 || n != playing) return;
			playing = 0;
			p = player;
			player = null;
		}
		if (p != null) {
			try {
				p.close();
			} catch (Exception e) {
			}
		}
		if (listener != null) listener.soundStateChanged(this, SOUND_STOPPED);
	}

	/* WAV: data bytes / byte rate of its 44-byte header; tone: 10 ms a byte */
	private long duration() {
		if (type == FORMAT_WAV && data.length > 44) {
			long rate = le(28);
			if (rate > 0) return le(40) * 1000 / rate;
		}
		return data.length * 10L;
	}

	private long le(int i) {
		return (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (long) (data[i + 3] & 0xff) << 24;
	}

}
