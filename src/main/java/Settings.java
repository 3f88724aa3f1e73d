/**
 * Global toggles that SoundPlayer checks before playing clips or music.
 */
public class Settings {

	// [0] sound clips, [1] music
	public static boolean options[] = { true, true };

}
