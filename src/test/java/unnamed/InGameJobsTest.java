/*
 * One easy game, run through JUnit in name order, so each test starts where the one before left
 * the stage. a starts the game; the others open the in-game menu with the left soft key, pick
 * entries with Game.choose and check the windows and the static GameCanvas fields that each job
 * changes. Some tests swap GameCanvas.inventory for an empty or full array and put it back before
 * the next step. The Before method refills the player's life before each test, and h relies on the
 * skill shortcut that d sets.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu's jobs and the stage's keys, in one easy game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameJobsTest {

    /**
     * STATUS is the first entry of the in-game menu and is used to recognise that menu. BUY is the
     * first entry when the menu is opened on a shop's cell, as g does at 6,2 and 9,2.
     */
    static final String STATUS = "\u67e5\u770b\u5c5e\u6027", BUY = "\u4e70\u5165";

    /** The map's enemies keep hitting the player while these tests stand about: a full life each time. */
    @org.junit.Before
    public void heal() {
        // Before a starts the game there may be no player, so the refill is skipped.
        if (GameCanvas.player != null) {
            // Copies attribute 12 into attribute 11, the life that enemies wear down, so life is
            // full again.
            GameCanvas.player.attributes[11] = GameCanvas.player.attributes[12];
        }
    }

    /**
     * One press of the left soft key opens the menu. The wait ends only when the top window has
     * reached state 2 and shows `first` as its first item.
     */
    static MenuWindow openMenu(String first) throws Exception {
        Game.press(Game.LEFT_SOFT);
        return Game.waitForWindow("the in-game menu", first);
    }

    /**
     * Opens the menu at STATUS, moves to index and confirms. The entry's window is whatever opens
     * on top of the menu.
     */
    static MenuWindow menuEntry(int index) throws Exception {
        MenuWindow menu = openMenu(STATUS);
        Game.choose(index);
        // The menu itself is also in state 2, so the wait must exclude it or it would return at
        // once.
        Game.waitFor("the entry's window", () -> Game.top() != null && Game.top() != menu && Game.top().state == 2, 5000);
        return Game.top();
    }

    /**
     * Each right soft press closes the top window. This loop has no time limit of its own, only
     * the waits inside press.
     */
    static void closeAll() throws Exception {
        while (GameCanvas.windows.size() > 0) {
            Game.press(Game.RIGHT_SOFT);
        }
    }

    /**
     * Messages are windows whose first line is the text itself, so the text doubles as the first
     * item to wait for.
     */
    static MenuWindow message(String text) throws Exception {
        return Game.waitForWindow(text, text);
    }

    @Test
    public void a_theLeftSoftKeyOpensTheMenuAndTheRightClosesIt() throws Exception {
        // Difficulty 0 is easy; newGame returns once map 1's opening text is read.
        Game.newGame(0);
        MenuWindow menu = openMenu(STATUS);
        // The menu has six entries. Index 5 leads to the quit confirmation that h uses.
        assertEquals(6, menu.items.length);
        assertEquals("\u5185\u529f\u5fc3\u6cd5", menu.items[3]);
        Game.press(Game.RIGHT_SOFT);
        // An empty window stack means the right soft key closed the only window.
        Game.waitFor("the menu to close", () -> GameCanvas.windows.size() == 0, 3000);
    }

    @Test
    public void b_statusListsTheStatsAndScrolls() throws Exception {
        MenuWindow status = menuEntry(0);
        assertEquals("\u751f\u547d:150/150", status.items[0]);
        assertEquals(GameCanvas.itemName(GameCanvas.equipment[2]), status.items[status.items.length - 1]);
        // Down scrolls the status text by one line instead of moving a cursor.
        Game.down();
        assertEquals(1, status.scrollTop);
        closeAll();
    }

    @Test
    public void c_inventoryUsesEquipsAndDrops() throws Exception {
        // The list's subWindow shows the selected item's name in its first line, so Down makes it
        // show inventory[1].
        MenuWindow list = menuEntry(1);
        assertEquals(GameCanvas.itemName(GameCanvas.inventory[0]), list.subWindow.items[0]);
        Game.down();
        assertEquals(GameCanvas.itemName(GameCanvas.inventory[1]), list.subWindow.items[0]);
        // Back on slot 0; the left soft key opens the use window.
        Game.press(Game.code(Canvas.UP));
        Game.press(Game.LEFT_SOFT);
        Game.waitForWindow("use", "\u4f7f\u7528");
        // Life is lowered to 100 because a potion does nothing at full life, as f shows.
        GameCanvas.player.attributes[11] = 100;
        Game.press(Game.LEFT_SOFT);
        // The potion gives 50 life, and its stack goes from three to 2.
        message("\u751f\u547d+50");
        assertEquals(2, GameCanvas.inventory[0][3]);
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);

        // Equipping swaps the two items: the weapon moves into equipment[0], and the item that was
        // worn (type 11) takes its inventory slot. Attribute 15 becomes the base stat
        // playerStats[3] plus the weapon's value.
        byte[] weapon = GameCanvas.inventory[1];
        menuEntry(1);
        Game.choose(1);
        Game.waitForWindow("equip or drop", "\u88c5\u5907");
        Game.choose(0);
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
        assertSame(weapon, GameCanvas.equipment[0]);
        assertEquals(GameCanvas.playerStats[3] + weapon[1], GameCanvas.player.attributes[15]);
        assertEquals(11, GameCanvas.inventory[1][0]);

        // Drop is option 1 of the same equip-or-drop window; it leaves two filled slots.
        menuEntry(1);
        Game.choose(2);
        Game.waitForWindow("equip or drop", "\u88c5\u5907");
        Game.choose(1);
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
        assertEquals(2, GameCanvas.countItems(GameCanvas.inventory));

        // With an empty inventory, the inventory entry shows a message instead of a list. The real
        // inventory is put back before the message closes.
        byte[][] items = GameCanvas.inventory;
        GameCanvas.inventory = new byte[18][];
        openMenu(STATUS);
        Game.choose(1);
        message("\u8eab\u4e0a\u65e0\u4efb\u4f55\u9053\u5177!");
        GameCanvas.inventory = items;
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
    }

    @Test
    public void d_theSkillsWindowSetsALearnedSkillAsTheShortcut() throws Exception {
        // Skill 0 is unlearned, so confirming it leaves the window open and the shortcut at 0.
        MenuWindow skills = menuEntry(2);
        Game.press(Game.LEFT_SOFT);
        assertTrue("an unlearned skill does nothing", GameCanvas.windows.contains(skills));
        assertEquals(0, GameCanvas.shortcutSkill);
        closeAll();
        // Learning skill 1 lets it be chosen. The shortcut stores index plus one, so it becomes 2.
        GameCanvas.skillLevels[1] = 1;
        menuEntry(2);
        Game.choose(1);
        message("\u628a" + GameCanvas.skillNames[1] + "\u8bbe\u7f6e\u4e3a\u5feb\u6377\u6280\u80fd");
        assertEquals(2, GameCanvas.shortcutSkill);
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
    }

    @Test
    public void e_trainingSpendsPointsWithKeySevenAndAppliesOnConfirm() throws Exception {
        MenuWindow training = menuEntry(3);
        assertEquals(GameCanvas.trainingNames[0], training.subWindow.items[2]);
        // One press of 7 raises training 0 to level 2 and sets playerStats[7] to 2.
        Game.press(55);
        assertEquals(2, GameCanvas.trainingLevels[0]);
        assertEquals(2, GameCanvas.playerStats[7]);
        Game.press(Game.code(Canvas.RIGHT));
        assertEquals(GameCanvas.trainingNames[1], training.subWindow.items[2]);
        // Training 1 stays at level 0 after the 7 key.
        Game.press(55);
        assertEquals(0, GameCanvas.trainingLevels[1]);
        Game.press(Game.code(Canvas.LEFT));
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the window to close", () -> GameCanvas.windows.size() == 0, 3000);
        // Bonuses are applied only when the window is confirmed: level 2 of training 0 gives a
        // crit bonus of 6, as InGameRulesTest shows.
        assertEquals(6, GameCanvas.critBonus);
    }

    @Test
    public void f_potionAndSkillKeys() throws Exception {
        // Key 49 (the 1 key) drinks a life potion. At full life it opens no window.
        Game.press(49);
        Thread.sleep(300);
        assertEquals("full life: nothing", 0, GameCanvas.windows.size());
        GameCanvas.player.attributes[11] = 40;
        Game.press(49);
        message("\u751f\u547d+50");
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
        // A type 7 item is put in the first empty slot, and key 51 (the 3 key) drinks it to
        // restore stamina, attribute 13.
        GameCanvas.inventory[GameCanvas.countItems(GameCanvas.inventory)] = GameCanvas.createItem(7, 4);
        GameCanvas.player.attributes[13] = 10;
        Game.press(51);
        message("\u4f53\u529b+40");
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);

        // Key 57 (the 9 key) uses a skill costing 25 stamina. The wait accepts one point above 60
        // - 25.
        GameCanvas.skillLevels[0] = 1;
        GameCanvas.player.attributes[13] = 60;
        Game.press(57);
        Game.waitFor("the skill", () -> GameCanvas.player.attributes[13] <= 60 - 25 + 1, 3000);
        GameCanvas.player.attributes[13] = 10;
        // With only 10 stamina, key 55 opens a refusal message instead.
        Game.press(55);
        message("\u4f53\u529b\u4e0d\u591f");
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
    }

    @Test
    public void g_shopsListTheirStockAndRefuseWhenFullOrEmpty() throws Exception {
        // The shop at 6,2 lists startItems. The route to the weapon shop at 9,2 passes 8,2 first.
        Game.walkTo(6, 2);
        openMenu(BUY);
        Game.choose(0);
        MenuWindow shop = Game.waitForWindow("the medicine shop", null);
        assertSame(GameCanvas.startItems, shop.entries);
        assertEquals(GameCanvas.itemName(GameCanvas.startItems[0]), shop.subWindow.items[0]);
        closeAll();
        Game.walkTo(8, 2);
        Game.walkTo(9, 2);
        openMenu(BUY);
        Game.choose(0);
        shop = Game.waitForWindow("the weapon shop", null);
        assertSame(GameCanvas.shopItems, shop.entries);
        // itemCount is 6 for the weapon shop's stock.
        assertEquals(6, shop.itemCount);
        closeAll();

        // Entry 1 of the shop menu refuses an empty inventory, and entry 0 refuses an inventory
        // whose 18 slots are all filled.
        byte[][] items = GameCanvas.inventory;
        GameCanvas.inventory = new byte[18][];
        openMenu(BUY);
        Game.choose(1);
        message("\u8eab\u4e0a\u65e0\u4efb\u4f55\u9053\u5177!");
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
        for (int i = 0; i < 18; i++) {
            GameCanvas.inventory[i] = GameCanvas.createItem(12, 1);
        }
        openMenu(BUY);
        Game.choose(0);
        message("\u9053\u5177\u5df2\u6ee1!\u8bf7\u5148\u6574\u7406");
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
        GameCanvas.inventory = items;
        // Leaving the shop cell lets h open the menu at STATUS.
        Game.walkTo(9, 4);
    }

    @Test
    public void h_saveThenBackToTheTitleThenContinue() throws Exception {
        // Entry 4 with option 0 saves the game. Life, x and the actor count are recorded
        // afterwards so the load can be compared with them.
        menuEntry(4);
        Game.choose(0);
        message("\u6e38\u620f\u5b58\u76d8\u6210\u529f");
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
        short life = GameCanvas.player.attributes[11];
        int x = Game.x(), enemies = GameCanvas.actors.size();

        openMenu(STATUS);
        Game.choose(5);
        // Entry 5 opens a confirmation window with purpose 4. The right soft key returns to the
        // menu with the cursor still on entry 5, so the left soft key opens the confirmation
        // again, and a second left soft press confirms it and leads to the title.
        Game.waitFor("the confirmation", () -> Game.top() != null && Game.top().purpose == 4 && Game.top().state == 2, 5000);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForWindow("the menu again", STATUS);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the confirmation", () -> Game.top() != null && Game.top().purpose == 4 && Game.top().state == 2, 5000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the title", () -> GameCanvas.gameState == 0, 5000);

        Game.toMainMenu();
        // Main menu entry 2 loads the save and puts the game straight back on the stage.
        Game.choose(2);
        message("\u6e38\u620f\u8bfb\u76d8\u6210\u529f");
        assertEquals(1, GameCanvas.gameState);
        assertEquals(1, GameCanvas.currentMap);
        assertEquals(life, GameCanvas.player.attributes[11]);
        assertEquals(x, Game.x());
        assertEquals(enemies, GameCanvas.actors.size());
        // The shortcut set in d was stored in the save.
        assertEquals(2, GameCanvas.shortcutSkill);
    }
}
