/*
 * A stand-in for the Nokia phone API (com.nokia.mid.sound), not the real one:
 * only what SoundPlayer calls, so the game builds and runs off the phone.
 */
package com.nokia.mid.sound;

public interface SoundListener {

	void soundStateChanged(Sound s, int event);

}
