/*
 * Calls GameCanvas's static rule methods directly on one easy game. The game loop is stopped, so
 * nothing moves or regenerates between calls. BeforeClass starts the game and keeps its player.
 * Before each test, the inventory and equipment are emptied, the windows and queued attacks are
 * cleared and the stats are applied to the player again, so each test builds the state it checks.
 * Items are byte arrays: [0] type, [1] value, [2] quality for gear, [3] count.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of items, skills, training and saves, on an easy game whose loop is stopped. */
public class InGameRulesTest {

    /**
     * This is the player of the started game. Tests that replace GameCanvas.player put this one
     * back.
     */
    static Actor player;

    @BeforeClass
    public static void startStage() throws Exception {
        Game.newGame(0);
        // Clearing running stops the loop. The sleep gives a tick in progress time to end before
        // the tests change state.
        GameCanvas.running = false;
        Thread.sleep(300);
        player = GameCanvas.player;
    }

    @Before
    public void reset() {
        // The inventory has 18 slots and there are 3 equipment slots: 0 holds the weapon and 2 the
        // shoes, as useItemConsumesCapsAndSwapsGear shows.
        GameCanvas.inventory = new byte[18][];
        GameCanvas.equipment = new byte[3][];
        GameCanvas.windows.removeAllElements();
        GameCanvas.pendingAttacks.removeAllElements();
        // Rebuilds the player's attributes from playerStats now that nothing is equipped.
        GameCanvas.applyStatsToPlayer();
    }

    @Test
    public void createItemGivesPotionValuesAndScalesGearByQuality() {
        // Potions come out with fixed values and a count of 1, whatever quality is passed.
        assertArrayEquals(new byte[] {0, 100, 3, 1}, GameCanvas.createItem(0, 1));
        assertArrayEquals(new byte[] {3, 60, 4, 1}, GameCanvas.createItem(3, 0));
        assertArrayEquals(new byte[] {8, 60, 2, 1}, GameCanvas.createItem(8, 3));
        // Gear values are random, so each range is checked 200 times. With quality 1 type 14 stays
        // within 11 to 15, and with quality 3 within 22 to 37. Type 30 with quality 0 gives 3 to
        // 6, and type 23 with quality 2 gives 7 to 15.
        for (int i = 0; i < 200; i++) {
            byte[] plain = GameCanvas.createItem(14, 1);
            assertTrue(plain[1] >= 11 && plain[1] <= 15);
            assertEquals(1, plain[2]);
            byte[] good = GameCanvas.createItem(14, 3);
            assertTrue(good[1] >= 22 && good[1] <= 37);
            assertEquals(3, good[2]);
            byte[] poor = GameCanvas.createItem(30, 0);
            assertTrue(poor[1] >= 3 && poor[1] <= 6);
            byte[] armour = GameCanvas.createItem(23, 2);
            assertTrue(armour[1] >= 7 && armour[1] <= 15);
        }
    }

    @Test
    public void addItemStacksConsumablesUnderAHundredAndReportsTheLastSlot() {
        byte[][] items = GameCanvas.inventory;
        // 60 + 30 stacks to 90 in slot 0. Adding 10 more would reach 100, so that stack opens slot
        // 1 instead.
        assertTrue(GameCanvas.addItem(new byte[] {2, 50, 4, 60}, items));
        assertTrue(GameCanvas.addItem(new byte[] {2, 50, 4, 30}, items));
        assertEquals(90, items[0][3]);
        assertTrue(GameCanvas.addItem(new byte[] {2, 50, 4, 10}, items));
        assertEquals(2, GameCanvas.countItems(items));
        // Gear never stacks: each one takes its own slot, giving 4 filled slots.
        assertTrue(GameCanvas.addItem(new byte[] {12, 9, 1, 1}, items));
        assertTrue(GameCanvas.addItem(new byte[] {12, 9, 1, 1}, items));
        assertEquals(4, GameCanvas.countItems(items));
        // Slots 4 to 16 are filled, leaving only the last slot.
        for (int i = 4; i < 17; i++) {
            assertTrue(GameCanvas.addItem(new byte[] {13, 9, 1, 1}, items));
        }
        // The 18th item is still stored, but addItem returns false because the inventory is now
        // full. One more item is refused outright.
        assertFalse("the last slot fills the inventory", GameCanvas.addItem(new byte[] {14, 9, 1, 1}, items));
        assertEquals(14, items[17][0]);
        assertFalse(GameCanvas.addItem(new byte[] {15, 9, 1, 1}, items));
    }

    @Test
    public void useItemConsumesCapsAndSwapsGear() {
        GameCanvas.inventory[0] = new byte[] {3, 60, 4, 2};
        GameCanvas.inventory[1] = new byte[] {5, 100, 4, 1};
        GameCanvas.inventory[2] = new byte[] {12, 9, 1, 1};
        player.attributes[11] = 120;
        // At 120 of 150 life, a 60-point potion gives only 30. The message carries a leading
        // space, and the stack drops from 2 to 1.
        assertEquals(" \u751f\u547d+30", GameCanvas.useItem((byte) 0));
        assertEquals(1, GameCanvas.inventory[0][3]);
        player.attributes[11] = 10;
        // From 10 life, a 100-point item stops at 150. The emptied slot is filled by packing: slot
        // 2's item moves to slot 1.
        GameCanvas.useItem((byte) 1);
        assertEquals(150, player.attributes[11]);
        assertEquals(12, GameCanvas.inventory[1][0]);
        player.attributes[13] = 85;
        GameCanvas.inventory[3] = new byte[] {10, 100, 2, 1};
        // A stamina item gives +5 here, and its single use empties slot 3.
        assertEquals("\u4f53\u529b+5", GameCanvas.useItem((byte) 3));
        assertNull(GameCanvas.inventory[3]);

        // Using gear swaps it with what is worn: the sword goes to equipment[0] and the worn type
        // 11 takes its slot. Using the slot again swaps them back.
        GameCanvas.equipment[0] = new byte[] {11, 2, 1, 1};
        byte[] sword = GameCanvas.inventory[1];
        GameCanvas.useItem((byte) 1);
        assertSame(sword, GameCanvas.equipment[0]);
        assertEquals(11, GameCanvas.inventory[1][0]);
        GameCanvas.useItem((byte) 1);
        assertEquals(11, GameCanvas.equipment[0][0]);
        assertSame(sword, GameCanvas.inventory[1]);
        byte[] shoes = {31, 7, 1, 1};
        GameCanvas.inventory[1] = shoes;
        // Shoes go to equipment[2]. Since nothing was worn there, the slot is left empty.
        GameCanvas.useItem((byte) 1);
        assertSame(shoes, GameCanvas.equipment[2]);
        assertNull("nothing was worn, so the slot empties", GameCanvas.inventory[1]);
    }

    @Test
    public void removeItemTakesOneAndPacksTheSlots() {
        GameCanvas.inventory[0] = new byte[] {2, 50, 4, 2};
        GameCanvas.inventory[1] = new byte[] {12, 9, 1, 1};
        // The first removal lowers the count from 2 to 1. The second takes the last one, and the
        // type 12 item packs down into slot 0.
        GameCanvas.removeItem(GameCanvas.inventory, (byte) 0);
        assertEquals(1, GameCanvas.inventory[0][3]);
        GameCanvas.removeItem(GameCanvas.inventory, (byte) 0);
        assertEquals(12, GameCanvas.inventory[0][0]);
        assertNull(GameCanvas.inventory[1]);
    }

    @Test
    public void applyEquipmentAddsValuesAndTwentyPercentForQualityThree() {
        // Quality 3 adds 20% of the base stat on top of the value. For example, with s[3] = 20,
        // attribute 15 = 20 + 12 + 4 = 36. Quality 1 adds only the value. Slot 0 feeds attribute
        // 15, slot 1 attribute 16 and slot 2 attribute 14.
        GameCanvas.equipment = new byte[][] {{12, 12, 3, 1}, {22, 5, 1, 1}, {31, 4, 3, 1}};
        GameCanvas.applyEquipment();
        short[] s = GameCanvas.playerStats;
        assertEquals(s[3] + 12 + s[3] * 20 / 100, player.attributes[15]);
        assertEquals(s[4] + 5, player.attributes[16]);
        assertEquals(s[5] + 4 + s[5] * 20 / 100, player.attributes[14]);
        // A second call gives the same numbers, so each call starts again from playerStats.
        GameCanvas.applyEquipment();
        assertEquals("no stacking", s[4] + 5, player.attributes[16]);
        GameCanvas.equipment[0] = null;
        GameCanvas.inventory[0] = GameCanvas.createItem(0, 1);
        // With slot 0 emptied, using the type 0 item from createItem(0, 1) leaves attribute 16 as
        // it was and adds 25 to attribute 14.
        GameCanvas.useItem((byte) 0);
        assertEquals("a type-0 weapon keeps the body item", s[4] + 5, player.attributes[16]);
        assertEquals(s[5] + 25 + 4 + s[5] * 20 / 100, player.attributes[14]);
    }

    @Test
    public void usePotionTakesTheBestOfItsKindOnlyWhenNotFull() {
        GameCanvas.inventory[0] = new byte[] {1, 20, 4, 1};
        GameCanvas.inventory[1] = new byte[] {3, 60, 4, 1};
        GameCanvas.inventory[2] = new byte[] {6, 20, 2, 1};
        GameCanvas.inventory[3] = new byte[] {8, 60, 2, 1};
        // At full life nothing is drunk, so all four items remain.
        GameCanvas.usePotion(true);
        assertEquals(4, GameCanvas.countItems(GameCanvas.inventory));
        player.attributes[11] = 10;
        // usePotion(true) takes the strongest life potion, type 3 worth 60: life goes from 10 to
        // 70, and type 6 packs into slot 1. usePotion(false) does the same with the stamina items.
        GameCanvas.usePotion(true);
        assertEquals(70, player.attributes[11]);
        assertEquals(1, GameCanvas.inventory[0][0]);
        assertEquals(6, GameCanvas.inventory[1][0]);
        player.attributes[13] = 10;
        GameCanvas.usePotion(false);
        assertEquals(70, player.attributes[13]);
        assertEquals(2, GameCanvas.countItems(GameCanvas.inventory));
    }

    @Test
    public void useSkillSpendsStaminaQueuesTargetsAndRefusesWhenShort() {
        // Skill levels are indexed from 0, while useSkill takes index plus one.
        GameCanvas.skillLevels = new byte[] {1, 0, 3, 0};
        player.attributes[13] = 30;
        // Skill 1 costs 25 stamina (30 to 5). It queues two entries in pendingAttacks: a 12-byte
        // array of target cells, then the player as the attacker.
        GameCanvas.useSkill(1);
        assertEquals(5, player.attributes[13]);
        byte[] targets = (byte[]) GameCanvas.pendingAttacks.elementAt(0);
        assertEquals(12, targets.length);
        assertSame(player, GameCanvas.pendingAttacks.elementAt(1));
        // The rolled damage bonus falls between 31 and 42.
        assertTrue(GameCanvas.skillDamageBonus > 30 && GameCanvas.skillDamageBonus <= 42);
        // At 5 stamina the skill is refused with a message window, and the queue stays at 2
        // entries. Skill 2's level is 0, so it queues nothing.
        GameCanvas.useSkill(1);
        assertEquals("not enough stamina", 1, GameCanvas.windows.size());
        assertEquals(2, GameCanvas.pendingAttacks.size());
        GameCanvas.useSkill(2);
        assertEquals("unlearned", 2, GameCanvas.pendingAttacks.size());
        player.attributes[13] = 80;
        player.attributes[10] = 6;
        player.attributes[21] = 0;
        // Skill 3 costs 70 (80 to 10). Its targets run from x-1 at byte 0 to x+2 at byte 9, with y
        // at byte 10.
        GameCanvas.useSkill(3);
        assertEquals(10, player.attributes[13]);
        targets = (byte[]) GameCanvas.pendingAttacks.elementAt(2);
        assertEquals(Game.x() - 1, targets[0]);
        assertEquals(Game.x() + 2, targets[9]);
        assertEquals(Game.y(), targets[10]);
        short x = player.attributes[19];
        // x is set to 17 only for this call and restored right after. The queued cells keep 17 and
        // 18.
        player.attributes[19] = 17;
        player.attributes[13] = 30;
        GameCanvas.useSkill(1);
        player.attributes[19] = x;
        targets = (byte[]) GameCanvas.pendingAttacks.elementAt(4);
        assertEquals("x past the 16-cell height stays", 17, targets[3]);
        assertEquals(18, targets[9]);
    }

    @Test
    public void applyTrainingBonusTurnsLevelsIntoBonuses() {
        // Training 0 and 2 give 3 per level (2 gives 6, 1 gives 3), and training 3 gives 10 per
        // level (3 gives 30).
        GameCanvas.trainingLevels = new byte[] {2, 0, 1, 3};
        GameCanvas.applyTrainingBonus();
        assertEquals(6, GameCanvas.critBonus);
        assertEquals(0, GameCanvas.drainBonus);
        assertEquals(3, GameCanvas.stunBonus);
        assertEquals(30, GameCanvas.recoveryBonus);
        // Applying low levels again lowers the bonuses, so other tests do not run with these.
        GameCanvas.trainingLevels = new byte[] {1, 0, 0, 0};
        GameCanvas.applyTrainingBonus();
    }

    @Test
    public void recoveryTrainingShortensTheRegenerationPeriod() throws Exception {
        // With recoveryBonus 10, one updateFrame call raises life from 1 to 2. The bonus is reset
        // before the assertion so later tests keep the normal period.
        GameCanvas.recoveryBonus = 10;
        player.attributes[11] = 1;
        // the tick takes gameTime / 25 to 366, one past period 365: halfway between its multiples
        GameCanvas.gameTime = 9100;
        GameCanvas.updateFrame();
        GameCanvas.recoveryBonus = 0;
        assertEquals(2, player.attributes[11]);
    }

    @Test
    public void thePlayerSurvivesASaveAndLoad() throws Exception {
        // The test fills the inventory, equipment, skills, shortcut and flags, saves them, wipes
        // them, loads the bytes and checks each value. It ends by saving again to get the same
        // bytes.
        GameCanvas.inventory[0] = new byte[] {2, 50, 4, 3};
        GameCanvas.inventory[1] = new byte[] {12, 9, 2, 1};
        GameCanvas.equipment = new byte[][] {{11, 3, 1, 1}, null, {31, 4, 3, 1}};
        GameCanvas.skillLevels = new byte[] {1, 2, 0, 0};
        GameCanvas.shortcutSkill = 2;
        // Flags 1 and 3 check that positive and negative ints both come back.
        GameCanvas.flags[1] = 5;
        GameCanvas.flags[3] = -1;
        player.attributes[11] = 77;
        byte[] saved = GameCanvas.savePlayerState();
        GameCanvas.inventory = new byte[18][];
        GameCanvas.equipment = new byte[3][];
        GameCanvas.skillLevels = new byte[4];
        GameCanvas.flags = new int[4];
        GameCanvas.loadPlayerState(saved);
        assertEquals(77, GameCanvas.player.attributes[11]);
        assertEquals(3, GameCanvas.inventory[0][3]);
        assertEquals(12, GameCanvas.inventory[1][0]);
        assertNull(GameCanvas.equipment[1]);
        assertEquals(31, GameCanvas.equipment[2][0]);
        assertEquals(2, GameCanvas.skillLevels[1]);
        assertEquals(2, GameCanvas.shortcutSkill);
        assertEquals(5, GameCanvas.flags[1]);
        assertEquals(-1, GameCanvas.flags[3]);
        assertArrayEquals(saved, GameCanvas.savePlayerState());
        // Loading creates a new player actor in actors. It is taken out, and the player kept by
        // the class goes back in its place.
        GameCanvas.actors.removeElement(GameCanvas.player);
        GameCanvas.player = player;
    }

    @Test
    public void theWorldSurvivesASaveAndLoadWithTheTimer() throws Exception {
        GameCanvas.flags[0] = 9;
        GameCanvas.timerActive = true;
        // Starting an 800 timer and then moving gameTime on by 300 makes the save store the 500
        // still left. Loading then sets gameTime back to 0.
        GameCanvas.setQuestTimer(800);
        GameCanvas.gameTime += 300;
        Actor enemy = Game.nearestEnemy();
        // A changed life on the nearest enemy shows that the enemy's own state is saved.
        enemy.attributes[11] = 3;
        byte[] saved = GameCanvas.saveGameState();
        GameCanvas.flags[0] = 0;
        GameCanvas.loadGameState(saved);
        assertEquals(9, GameCanvas.flags[0]);
        assertEquals(500, GameCanvas.timerDuration);
        assertTrue(GameCanvas.timerActive);
        assertEquals(0, GameCanvas.gameTime);
        // After the load, actors holds the map's two other actors but not the player. The player
        // is added back and the grid rebuilt, so later tests see the map as before.
        assertEquals(2, GameCanvas.actors.size());
        Actor loaded = (Actor) GameCanvas.actors.elementAt(0);
        assertEquals(3, loaded.attributes[11]);
        assertEquals(enemy.attributes[19], loaded.attributes[19]);
        assertEquals(enemy.typeId, loaded.typeId);
        GameCanvas.timerActive = false;
        GameCanvas.actors.addElement(player);
        GameCanvas.rebuildActorGrid();
    }
}
