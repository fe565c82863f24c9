package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TitleJobsTest {

    @Test
    public void startShowsLogosSplashAndMainMenu() throws Exception {
        MenuWindow menu = Game.toMainMenu();
        assertTrue(GameCanvas.secondLogoShown);
        assertEquals(6, menu.items.length);
    }
}
