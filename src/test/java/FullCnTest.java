/*
 * JUnit tests that a FullCn subclass gets translated key codes. Seven small codes and their
 * negatives each arrive as one fixed negative code in all three key callbacks; other codes pass
 * through unchanged. The canvas measures 176 by 205.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

import com.telrivia.fullscreen.FullCn;

public class FullCnTest {

	/* a Canvas needs MicroEmulator's device: start it, with no window, unless another test already has */
	@BeforeClass
	public static void startEmulator() {
		// The emulator may already be running from another test class, so a second Headless start
		// is skipped.
		if (DeviceFactory.getDevice() == null)
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "PortExample" });
	}

	static class Keys extends FullCn {
		int pressed, released, repeated;

		public void KEYPRESSED(int keyCode) {
			pressed = keyCode;
		}

		public void KEYRELEASED(int keyCode) {
			released = keyCode;
		}

		public void KEYREPEATED(int keyCode) {
			repeated = keyCode;
		}

		protected void paint(Graphics g) {
		}
	}

	/**
	 * Calls the public Canvas key methods and reads back what the KEY callbacks stored.
	 */
	private void assertArrives(Keys keys, int motorola, int nokia) {
		keys.keyPressed(motorola);
		keys.keyReleased(motorola);
		keys.keyRepeated(motorola);
		assertEquals("pressed " + motorola, nokia, keys.pressed);
		assertEquals("released " + motorola, nokia, keys.released);
		assertEquals("repeated " + motorola, nokia, keys.repeated);
	}

	@Test
	public void motorolaCodesArriveAsNokiaCodes() {
		Keys keys = new Keys();
		int motorola[] = { 1, 2, 5, 6, 20, 21, 22 };
		int nokia[] = { -1, -3, -4, -2, -5, -6, -7 };
		for (int i = 0; i < motorola.length; i++) {
			assertArrives(keys, motorola[i], nokia[i]);
			// A code and its negative map to the same result; for example, both 20 and -20 arrive
			// as -5.
			assertArrives(keys, -motorola[i], nokia[i]);
		}
	}

	@Test
	public void otherCodesArriveUnchanged() {
		Keys keys = new Keys();
		int others[] = { '0', '1', '5', '9', '*', '#', 3, -3, -4, -7, 0 };
		for (int i = 0; i < others.length; i++)
			assertArrives(keys, others[i], others[i]);
	}

	@Test
	public void screenIs176By205() {
		Keys keys = new Keys();
		assertEquals(176, keys.getWidth());
		assertEquals(205, keys.getHeight());
	}

}
