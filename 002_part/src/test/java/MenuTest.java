import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void launchShowsMainMenu() throws Exception {
        GameScreen s = Emulator.start();
        assertSame(s.mainMenu, s.currentMenu);
        assertSame(s.mainSoftKeys, s.currentSoftKeys);
        assertEquals("Main menu", Resources.text(s.mainMenu[0]));
    }
}
