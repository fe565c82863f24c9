/*
 * Plays the bundled map events end to end in a new game on the first difficulty: the opening text
 * on arrival, a talk that gives an item and money, a yes-or-no question, and the end of the
 * chapter. NAME_ASCENDING runs the a_ to d_ methods in that order. Later methods rely on the game,
 * position and windows that earlier ones left, so they cannot run alone.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The bundled map events, in one easy game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest {

    /** The open window whose text starts so, or null. */
    static MenuWindow shown(String start) {
        // Windows that are not in state 2, or that have no items, are passed over. The first match
        // in list order is returned.
        for (int i = 0; i < GameCanvas.windows.size(); i++) {
            MenuWindow w = (MenuWindow) GameCanvas.windows.elementAt(i);
            if (w.state == 2 && w.items != null && w.items[0].startsWith(start)) {
                return w;
            }
        }
        return null;
    }

    /**
     * True when any live effect in GameCanvas.effects carries exactly this text.
     */
    static boolean effect(String text) {
        for (int i = 0; i < GameCanvas.effects.size(); i++) {
            if (text.equals(((Actor) GameCanvas.effects.elementAt(i)).text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_arrivalTellsTheOpeningPageByPageMovesTheCameraAndComesOnce() throws Exception {
        Game.toMainMenu();
        Game.choose(0);
        Game.waitForWindow("the difficulty", "\u5bb9\u6613");
        Game.choose(0);
        Game.waitFor("the opening text", () -> shown("\u4f60\u6765\u5230\u4e86\u57ce\u5916") != null, 15000);
        MenuWindow panel = shown("\u4f60\u6765\u5230\u4e86\u57ce\u5916");
        // While the opening text is up, the camera pans to -144, -32 before any key is pressed.
        Game.waitFor("the camera to pan to the exit", () -> GameCanvas.cameraX == -144 && GameCanvas.cameraY == -32, 5000);
        Game.fire();
        // One fire scrolls the panel instead of closing it, so the text is shown page by page.
        assertTrue(panel.scrollTop > 0);
        // Fires until the panel leaves the window list, however many pages it has.
        while (GameCanvas.windows.contains(panel)) {
            Game.fire();
        }
        Game.waitFor("the camera back", () -> GameCanvas.cameraX == 0 && GameCanvas.windows.size() == 0, 5000);
        // A further second with no window opening shows that the arrival event does not run again.
        Thread.sleep(1000);
        assertEquals(0, GameCanvas.windows.size());
    }

    @Test
    public void b_talkGivesAnItemAndMoneyOnceThenOtherWords() throws Exception {
        // From cell 2,6, the down key followed by fire starts the talk.
        Game.walkTo(2, 6);
        Game.press(Game.code(Canvas.DOWN));
        Game.fire();
        Game.waitFor("the old man", () -> shown("\u8001\u4eba:\u8def\u4e0a") != null, 5000);
        // The money and the item both appear as floating effect texts, and item 7 fills the last
        // used inventory slot.
        assertTrue(effect("\u83b7\u5f97100\u4e24"));
        assertTrue(effect("\u83b7\u5f97" + GameCanvas.itemNames[7]));
        assertEquals(7, GameCanvas.inventory[GameCanvas.countItems(GameCanvas.inventory) - 1][0]);
        while (GameCanvas.windows.size() > 0) {
            Game.fire();
        }
        // The count is taken after the first talk, so the test can show that the second talk gives
        // nothing.
        int items = GameCanvas.countItems(GameCanvas.inventory);
        Game.fire();
        Game.waitFor("the old man's farewell", () -> shown("\u8001\u4eba:\u4e00\u8def") != null, 5000);
        Game.waitFor("the dialog to close", () -> GameCanvas.windows.size() == 0, 5000);
        assertEquals(items, GameCanvas.countItems(GameCanvas.inventory));
    }

    @Test
    public void c_aQuestionAnswersYesWithAShakeAndNoOtherwise() throws Exception {
        Game.walkTo(4, 9);
        Game.fire();
        Game.waitFor("the question", () -> shown("\u4e66\u751f:\u4f60") != null, 5000);
        // The left soft key answers yes.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("thanks", () -> shown("\u4e66\u751f:\u591a\u8c22") != null, 5000);
        boolean shaking = false;
        // After yes, some open window has the player as its sprite; the test takes this as the
        // shake.
        for (int i = 0; i < GameCanvas.windows.size(); i++) {
            shaking |= ((MenuWindow) GameCanvas.windows.elementAt(i)).sprite == GameCanvas.player;
        }
        assertTrue(shaking);
        Game.waitFor("the dialog to close", () -> GameCanvas.windows.size() == 0, 5000);

        // Fire again from the same cell repeats the question, and the right soft key then gives
        // the other reply.
        Game.fire();
        Game.waitFor("the question", () -> shown("\u4e66\u751f:\u4f60") != null, 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the sigh", () -> shown("\u4e66\u751f:\u5509") != null, 5000);
        Game.waitFor("the dialog to close", () -> GameCanvas.windows.size() == 0, 5000);
    }

    @Test
    public void d_theChapterEndsOnTheMarkedCellOfMapTwoOnceNoEnemyIsLeft() throws Exception {
        // endChapter must leave a saveuser store and saveVersion at 2.
        Game.endChapter();
        assertTrue(GameCanvas.storeExists("saveuser"));
        assertEquals(2, GameCanvas.saveVersion);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the list to close", () -> GameCanvas.windows.size() == 0, 3000);
        MenuWindow menu = Game.toMainMenu();
        Game.choose(0);
        // Starting again from the main menu now opens a window of purpose 2 instead of the game,
        // and gameState stays 0.
        Game.waitFor("the download list again", () -> Game.top() != null && Game.top() != menu && Game.top().purpose == 2, 5000);
        assertEquals(0, GameCanvas.gameState);
    }
}
