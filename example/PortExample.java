/*
 * A MIDlet that shows on a white screen the last code that arrived through a FullCn subclass as a
 * press, a release and a repeat, and plays one of eight clips for the keys '1' to '8'. startApp
 * builds the SoundPlayer only once, so a resume keeps it, but it shows a fresh key canvas on every
 * start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import com.telrivia.fullscreen.FullCn;

/* Shows the Nokia code each key arrives as through FullCn; keys 1..8 play SoundPlayer's clips; the right soft key (-7) ends. */
public class PortExample extends MIDlet {

	SoundPlayer sounds;

	class Keys extends FullCn {

		String pressed = "", released = "", repeated = "";

		public void KEYPRESSED(int keyCode) {
			pressed = "" + keyCode;
			// Subtracting '1' turns the keys '1' to '8' into clip indices 0 to 7; for example, '3'
			// (51) plays clip 2.
			if (keyCode >= '1' && keyCode <= '8') sounds.playClip(keyCode - '1');
			if (keyCode == -7) {
				destroyApp(true);
				notifyDestroyed();
			}
			repaint();
		}

		public void KEYRELEASED(int keyCode) {
			released = "" + keyCode;
			repaint();
		}

		public void KEYREPEATED(int keyCode) {
			repeated = "" + keyCode;
			repaint();
		}

		protected void paint(Graphics g) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.drawString("KEYPRESSED " + pressed, 4, 4, Graphics.TOP | Graphics.LEFT);
			g.drawString("KEYRELEASED " + released, 4, 24, Graphics.TOP | Graphics.LEFT);
			g.drawString("KEYREPEATED " + repeated, 4, 44, Graphics.TOP | Graphics.LEFT);
			g.drawString("1..8: clip, right soft: end", 4, 84, Graphics.TOP | Graphics.LEFT);
		}

	}

	protected void startApp() {
		if (sounds == null) sounds = new SoundPlayer();
		Display.getDisplay(this).setCurrent(new Keys());
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

}
