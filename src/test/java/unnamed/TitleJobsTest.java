/*
 * Drives the title screen through the shared Game helpers, in name order: logos and splash up to
 * the six-item main menu, the help form and back, the options form and its stored settings,
 * clearing progress, continuing without a save, and exit. Each method first returns to the main
 * menu. e_ relies on d_ having deleted the saves.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen's jobs, in one game, each starting from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleJobsTest {

    static void command(int priority) throws Exception {
        Game.command(priority);
    }

    @Test
    public void a_startShowsLogosSplashAndMainMenu() throws Exception {
        MenuWindow menu = Game.toMainMenu();
        // secondLogoShown shows that the start got past both logos.
        assertTrue(GameCanvas.secondLogoShown);
        assertEquals(6, menu.items.length);
    }

    @Test
    public void b_helpOpensTheFormAndBackReturns() throws Exception {
        Game.toMainMenu();
        // Item 4 opens a Form with this title. Command 0 returns the display to the canvas, with
        // the main menu on top again.
        Game.choose(4);
        Game.waitFor("the help form", () -> GameCanvas.display.getCurrent() instanceof Form, 5000);
        assertEquals("\u5e2e\u52a9\u5173\u4e8e", ((Form) GameCanvas.display.getCurrent()).getTitle());
        command(0);
        Game.waitFor("the canvas", () -> GameCanvas.display.getCurrent() == GameCanvas.instance, 5000);
        assertEquals(GameCanvas.mainMenu()[0], Game.top().items[0]);
    }

    @Test
    public void c_optionsStoreAChangeAndBackKeepsThem() throws Exception {
        Game.toMainMenu();
        Game.choose(3);
        // Item 3 opens the function settings window and its item 2 the options form; optionsGroup
        // is set once that form exists.
        Game.waitForWindow("function settings", "\u4e0a\u4f20\u8d44\u6599");
        Game.choose(2);
        Game.waitFor("the options form", () -> GameCanvas.optionsGroup != null, 5000);
        // Index 0 starts selected. Selecting index 1 and pressing command 0 turns settings[1] on.
        assertTrue(GameCanvas.optionsGroup.isSelected(0));
        GameCanvas.optionsGroup.setSelectedIndex(1, false);
        command(0);
        assertTrue(GameCanvas.settings[1]);

        // Cleared so the wait below sees the newly built form, not the old group.
        GameCanvas.optionsGroup = null;
        Game.choose(2);
        Game.waitFor("the options form", () -> GameCanvas.optionsGroup != null, 5000);
        GameCanvas.optionsGroup.setSelectedIndex(0, false);
        // After command 2, settings[0] is off and the stored byte is 6, which has bits 1 and 2 set
        // for settings[1] and settings[2].
        command(2);
        assertFalse(GameCanvas.settings[0]);
        assertEquals(6, GameCanvas.readRecord("settings", 1)[0]);
        // Setting settings[0] by hand and reloading shows that loadSettings reads the stored off
        // value and keeps the other two on.
        GameCanvas.settings[0] = true;
        GameCanvas.loadSettings();
        assertFalse(GameCanvas.settings[0]);
        assertTrue(GameCanvas.settings[1] && GameCanvas.settings[2]);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForWindow("the main menu again", GameCanvas.mainMenu()[0]);
    }

    @Test
    public void d_clearProgressCancelsThenDeletesSaves() throws Exception {
        Game.toMainMenu();
        // Both save stores are created first so that their deletion can be seen.
        GameCanvas.writeRecord("saveuser", new byte[] {1});
        GameCanvas.writeRecord("savegame", new byte[] {1});
        Game.choose(1);
        Game.waitFor("the confirmation", () -> Game.top() != null && Game.top().purpose == 3 && Game.top().state == 2, 5000);
        // The right soft key cancels, and the saves stay.
        Game.press(Game.RIGHT_SOFT);
        Game.waitForWindow("the main menu again", GameCanvas.mainMenu()[0]);
        assertTrue(GameCanvas.storeExists("saveuser"));

        Game.choose(1);
        Game.waitFor("the confirmation", () -> Game.top() != null && Game.top().purpose == 3 && Game.top().state == 2, 5000);
        // The left soft key confirms. Both stores go, Version record 1 reads 0, 85 and XYJ_No
        // record 1 reads 1.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the saves to go", () -> !GameCanvas.storeExists("saveuser"), 5000);
        assertFalse(GameCanvas.storeExists("savegame"));
        assertArrayEquals(new byte[] {0, 85}, GameCanvas.readRecord("Version", 1));
        assertArrayEquals(new byte[] {1}, GameCanvas.readRecord("XYJ_No", 1));
    }

    @Test
    public void e_continueWithoutASaveReportsAndReopensTheMenu() throws Exception {
        Game.toMainMenu();
        // Item 2 with no saveuser store shows a dialog that closes by itself. The main menu then
        // returns with gameState still 0.
        Game.choose(2);
        MenuWindow dialog = Game.waitForWindow("the no-save dialog", "\u6ca1\u6709\u5b58\u76d8\u6e38\u620f");
        Game.waitFor("the dialog to close", () -> !GameCanvas.windows.contains(dialog), 5000);
        Game.waitForWindow("the main menu again", GameCanvas.mainMenu()[0]);
        assertEquals(0, GameCanvas.gameState);
    }

    @Test
    public void f_exitEndsTheMidlet() throws Exception {
        Game.toMainMenu();
        // Item 5 sets exiting.
        Game.choose(5);
        Game.waitFor("the exit", () -> GameCanvas.exiting, 5000);
    }
}
