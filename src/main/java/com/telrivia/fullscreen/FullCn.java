/*
 * Full-screen canvas base whose key callbacks remap key codes before passing them to the
 * upper-case hooks, which do nothing by default. Subclasses override those hooks, and the reported
 * size is fixed at 176 by 205.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

	private int translateMotoKeyToNokiaFull(int i) {

		// Each listed code and its negation map to the same negative code, so 5 or -5 becomes -4;
		// unlisted codes pass through unchanged.
		switch (i) {
		case -1:
		case 1:
			return -1;
		case -2:
		case 2:
			return -3;

		case -5:
		case 5:
			return -4;
		case -6:
		case 6:
			return -2;

		case -20:
		case 20:
			return -5;
		case -21:
		case 21:
			return -6;
		case -22:
		case 22:
			return -7;
		}

		return i;
	}

	public void KEYPRESSED(int keyCode) {
	}

	public void keyPressed(int keyCode) {
		KEYPRESSED(translateMotoKeyToNokiaFull(keyCode));
	}

	public void KEYRELEASED(int keyCode) {
	}

	public void keyReleased(int keyCode) {
		KEYRELEASED(translateMotoKeyToNokiaFull(keyCode));
	}

	public void KEYREPEATED(int keyCode) {
	}

	public void keyRepeated(int keyCode) {
		KEYREPEATED(translateMotoKeyToNokiaFull(keyCode));
	}

	public int getWidth() {
		return 176;
	}

	public int getHeight() {
		return 205;
	}

	protected FullCn() {
		setFullScreenMode(true);
	}

}
