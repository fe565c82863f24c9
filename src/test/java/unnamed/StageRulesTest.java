/*
 * Tests GameCanvas's combat, reward, levelling, movement and camera rules directly, on a hard new
 * game whose loop is stopped so nothing else changes the state. One enemy is kept in a static
 * field for every test. Before each test, its attributes and the player's are set to the same
 * values, and the equipment slots, window list and damage, drain and crit bonuses are cleared.
 * Damage is read from how much a large starting value drops.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the stage, on a hard new game whose loop is then stopped. */
public class StageRulesTest {

    static Actor enemy;

    @BeforeClass
    public static void startStage() throws Exception {
        Game.newGame(1);
        // Hard starts with playerStats[1] at 100 and playerStats[3] at 35.
        assertEquals(100, GameCanvas.playerStats[1]);
        assertEquals(35, GameCanvas.playerStats[3]);
        GameCanvas.running = false;
        Thread.sleep(300);
        enemy = Game.nearestEnemy();
    }

    @Before
    public void reset() {
        // Three empty equipment slots mean no item effect applies unless a test sets one.
        GameCanvas.equipment = new byte[3][];
        GameCanvas.skillDamageBonus = 0;
        GameCanvas.drainBonus = 0;
        GameCanvas.critBonus = 0;
        GameCanvas.windows.removeAllElements();
        Actor p = GameCanvas.player;
        // Player and enemy get the same values in attributes 14 to 17 and 21, so both attack from
        // equal numbers.
        p.attributes[14] = 300;
        p.attributes[15] = 20;
        p.attributes[16] = 20;
        p.attributes[17] = 1;
        p.attributes[11] = 100;
        p.attributes[12] = 100;
        p.attributes[21] = 0;
        // 30000 leaves room for any hit these tests make, so damage dealt is 30000 minus what
        // remains.
        enemy.attributes[11] = 30000;
        enemy.attributes[14] = 300;
        enemy.attributes[15] = 20;
        enemy.attributes[16] = 20;
        enemy.attributes[17] = 1;
        enemy.attributes[21] = 0;
    }

    @Test
    public void rollDamageStaysWithinItsBoundsAndIsAtLeastOne() {
        int min = 99, max = 0;
        // With arguments 35, 3, 20, 1, 3000 rolls must reach exactly 17 and 23, so the range is 17
        // to 23 inclusive and both ends occur.
        for (int i = 0; i < 3000; i++) {
            int d = GameCanvas.rollDamage((short) 35, (short) 3, (short) 20, (short) 1);
            min = Math.min(min, d);
            max = Math.max(max, d);
        }
        assertEquals(17, min);
        assertEquals(23, max);
        for (int i = 0; i < 300; i++) {
            // Swapping the second and fourth arguments caps rolls at 21. A first argument of 5
            // against a third of 50 is lifted to the floor of 1.
            assertTrue(GameCanvas.rollDamage((short) 35, (short) 1, (short) 20, (short) 3) <= 21);
            assertEquals(1, GameCanvas.rollDamage((short) 5, (short) 1, (short) 50, (short) 1));
        }
    }

    @Test
    public void rollHitAlwaysHitsFrom54AgilityAndNeverBelow40() {
        // With the other arguments fixed at 1, 0, 1, a first argument of 54 hits on every roll and
        // 40 on none.
        for (int i = 0; i < 500; i++) {
            assertTrue(GameCanvas.rollHit((short) 54, (short) 1, (short) 0, (short) 1));
            assertFalse(GameCanvas.rollHit((short) 40, (short) 1, (short) 0, (short) 1));
        }
    }

    @Test
    public void attackSparesTheSameTeamAndTeamNine() {
        // A copy of the enemy, its attributes resized, is the target, starting from 50 in
        // attributes[11].
        Actor friend = Actor.copyActor(enemy);
        Actor.resizeAttributes(friend);
        friend.attributes[11] = 50;
        friend.attributes[28] = 1;
        // Team is read from attributes[28]. The enemy leaves a team-1 target untouched, and the
        // player leaves a team-9 target untouched but hurts a team-1 one.
        GameCanvas.attack(enemy, friend, 0);
        assertEquals(50, friend.attributes[11]);
        friend.attributes[28] = 9;
        GameCanvas.attack(GameCanvas.player, friend, 0);
        assertEquals(50, friend.attributes[11]);
        friend.attributes[28] = 1;
        GameCanvas.attack(GameCanvas.player, friend, 0);
        assertTrue(friend.attributes[11] < 50);
    }

    @Test
    public void aQualityThreeBodyOrFeetItemRemovesCritsAgainstThePlayer() {
        int most = 0;
        // An item in slot 2 with 3 in its third byte keeps the most damage taken over 500 enemy
        // hits at 6 or less.
        GameCanvas.equipment[2] = new byte[] {30, 1, 3, 1};
        for (int i = 0; i < 500; i++) {
            GameCanvas.player.attributes[11] = 100;
            GameCanvas.attack(enemy, GameCanvas.player, 0);
            most = Math.max(most, 100 - GameCanvas.player.attributes[11]);
        }
        assertTrue(most <= 6);
        GameCanvas.equipment[2] = null;
        // most carries over from the first loop, so a value above 6 can only come from a doubled
        // hit in the second.
        for (int i = 0; i < 500; i++) {
            GameCanvas.player.attributes[11] = 100;
            GameCanvas.attack(enemy, GameCanvas.player, 0);
            most = Math.max(most, 100 - GameCanvas.player.attributes[11]);
        }
        assertTrue("a crit doubles the damage", most > 6);
    }

    /** The player hits the enemy from 50 life; the heal must be percent of the damage before a crit. */
    static int assertDrains(int percent) {
        // Healing is the rise from 50. A crit doubles the dealt figure, so the heal may rest on
        // the full or the halved damage; for example, 40 dealt at 10 percent heals 4, or 2 if that
        // hit was a crit.
        enemy.attributes[11] = 30000;
        GameCanvas.player.attributes[11] = 50;
        GameCanvas.attack(GameCanvas.player, enemy, 0);
        int dealt = 30000 - enemy.attributes[11];
        int healed = GameCanvas.player.attributes[11] - 50;
        assertTrue(dealt + " healed " + healed, healed == dealt * percent / 100 || healed == dealt / 2 * percent / 100);
        return healed;
    }

    @Test
    public void aQualityFourWeaponDrainsATenthAndLifestealTrainingItsOwnPercent() {
        // A weapon with 4 in its third byte drains a tenth. attributes[15] at 120 makes hits large
        // enough for a heal of at least 10.
        GameCanvas.equipment[0] = new byte[] {12, 5, 4, 1};
        GameCanvas.player.attributes[15] = 120;
        assertTrue(assertDrains(10) >= 10);
        assertEquals("the weapon leaves the lifesteal bonus", 0, GameCanvas.drainBonus);
        GameCanvas.equipment[0] = null;
        // Without the weapon, a drainBonus of 30 alone heals 30 percent.
        GameCanvas.drainBonus = 30;
        assertDrains(30);
    }

    @Test
    public void aSpawnedActorKeepsTheActiveFlagItWasCopiedWith() {
        // The spawned actor keeps 1 in attributes[0], as copied.
        assertEquals(1, Actor.spawnNpc((byte) 30, (byte) 9, (byte) 0, 1, 1).attributes[0]);
    }

    @Test
    public void theSkillBonusIsSpentOnTheFirstHitOnly() {
        // A 1000 bonus shows up in the first hit and is reset to 0 by it, so a second hit on a
        // refilled enemy stays under 1000.
        GameCanvas.skillDamageBonus = 1000;
        GameCanvas.attack(GameCanvas.player, enemy, 0);
        assertTrue(30000 - enemy.attributes[11] >= 1000);
        assertEquals(0, GameCanvas.skillDamageBonus);
        enemy.attributes[11] = 30000;
        GameCanvas.attack(GameCanvas.player, enemy, 0);
        assertTrue(30000 - enemy.attributes[11] < 1000);
    }

    /**
     * Sets both levels and the victim's attributes[18], zeroes playerStats[6], and returns what
     * awardKill added there.
     */
    static int killFor(int playerLevel, int victimLevel, int victimExp) {
        GameCanvas.player.attributes[17] = (short) playerLevel;
        enemy.attributes[17] = (short) victimLevel;
        enemy.attributes[18] = (short) victimExp;
        GameCanvas.playerStats[6] = 0;
        GameCanvas.awardKill(enemy);
        return GameCanvas.playerStats[6];
    }

    @Test
    public void awardKillScalesExperienceByTheLevelGap() {
        short[] drops = GameCanvas.dropTables[enemy.typeId];
        // An empty drop table keeps drops out of the result; the old table is put back at the end.
        GameCanvas.dropTables[enemy.typeId] = new short[] {0, 0, 0};
        // Level gap 1 with 50 experience gives the full 50; gap 4 gives 20, gap 9 gives 3 and gap
        // 11 gives 1.
        assertEquals(50, killFor(2, 1, 50));
        assertEquals(20, killFor(5, 1, 50));
        assertEquals(3, killFor(12, 3, 50));
        assertEquals(1, killFor(12, 1, 50));
        GameCanvas.dropTables[enemy.typeId] = drops;
    }

    @Test
    public void awardKillWalksTheDropChances() {
        short[] drops = GameCanvas.dropTables[enemy.typeId];
        // A fresh 18-slot inventory makes any drop land in the first slot.
        GameCanvas.inventory = new byte[18][];
        // This table ending in 100 drops item 22. The same table ending in 0 drops nothing.
        GameCanvas.dropTables[enemy.typeId] = new short[] {0, 0, 0, 1, 4, 0, 22, 1, 100};
        killFor(1, 1, 1);
        assertEquals(22, GameCanvas.inventory[0][0]);
        GameCanvas.inventory = new byte[18][];
        GameCanvas.dropTables[enemy.typeId] = new short[] {0, 0, 0, 1, 4, 0, 22, 1, 0};
        killFor(1, 1, 1);
        assertEquals(0, GameCanvas.countItems(GameCanvas.inventory));
        GameCanvas.dropTables[enemy.typeId] = drops;
    }

    @Test
    public void applyDamageAtZeroLifeKillsAndRewardsTheCellOwner() {
        GameCanvas.dropTables[enemy.typeId] = new short[] {0, 0, 0};
        // The enemy is put in actorGrid at its own cell, attributes[19] and attributes[20].
        GameCanvas.actorGrid[enemy.attributes[19]][enemy.attributes[20]] = enemy;
        GameCanvas.playerStats[0] = 1;
        GameCanvas.playerStats[6] = 0;
        // 25 damage on 10 leaves attributes[11] at 0, not below, and sets attributes[21] to 3. It
        // credits the full 7 experience, both fighters being level 1.
        enemy.attributes[11] = 10;
        enemy.attributes[18] = 7;
        GameCanvas.applyDamage(enemy, (short) 25, 0);
        assertEquals(0, enemy.attributes[11]);
        assertEquals(3, enemy.attributes[21]);
        assertEquals(7, GameCanvas.playerStats[6]);
    }

    @Test
    public void levelUpGainsGrowWithTheLevelAndUnlockSkills() {
        // Level 3 with 460 experience: one level-up reaches level 4 and adds 20, 10, 20, 20 and 2
        // to stats 1 to 5. It leaves 10 experience, so 450 was spent, and sets skillLevels[0] to
        // 2.
        short[] stats = {3, 100, 60, 35, 20, 60, 460, 0};
        System.arraycopy(stats, 0, GameCanvas.playerStats, 0, 8);
        GameCanvas.skillLevels = new byte[4];
        assertTrue(GameCanvas.levelUp());
        assertEquals(4, GameCanvas.playerStats[0]);
        assertEquals(120, GameCanvas.playerStats[1]);
        assertEquals(70, GameCanvas.playerStats[2]);
        assertEquals(55, GameCanvas.playerStats[3]);
        assertEquals(40, GameCanvas.playerStats[4]);
        assertEquals(62, GameCanvas.playerStats[5]);
        assertEquals(10, GameCanvas.playerStats[6]);
        assertEquals(2, GameCanvas.skillLevels[0]);
        assertEquals(0, GameCanvas.skillLevels[1]);
        // At level 4, 10 experience is below the 800 needed. With 800, the next level sets
        // skillLevels[1] to 2.
        assertFalse("800 needed at level 4", GameCanvas.levelUp());
        GameCanvas.playerStats[6] = 800;
        assertTrue(GameCanvas.levelUp());
        assertEquals(2, GameCanvas.skillLevels[1]);
    }

    @Test
    public void tileCostBlocksTheEdgeOccupiedCellsAndWallsUnlessNoClip() {
        // Off-map cells cost -1 whether x is -1 or y is mapHeight, the same as an occupied cell.
        // Cell 2,2 costs 1, cell 0,2 costs 0, and noClip raises 0,2 to 1.
        assertEquals(-1, GameCanvas.tileCost(-1, 3));
        assertEquals(-1, GameCanvas.tileCost(3, GameCanvas.mapHeight));
        assertEquals(1, GameCanvas.tileCost(2, 2));
        assertEquals(0, GameCanvas.tileCost(0, 2));
        // actorGrid is indexed [x][y] by the enemy's attributes[19] and [20].
        GameCanvas.actorGrid[enemy.attributes[19]][enemy.attributes[20]] = enemy;
        assertEquals(-1, GameCanvas.tileCost(enemy.attributes[19], enemy.attributes[20]));
        GameCanvas.noClip = true;
        assertEquals(1, GameCanvas.tileCost(0, 2));
        GameCanvas.noClip = false;
    }

    @Test
    public void theCameraCentresClampsAndEases() {
        // The numbers fit a 176 by 208 view centred on the point: 88 - 196 = -108 and 104 - 150 =
        // -46. Past the far edge the camera stops at 176 - 320 = -144 and 208 - 256 = -48, and
        // near the start it stops at 0.
        assertEquals(-144, GameCanvas.centerX(300, (short) 320));
        assertEquals(0, GameCanvas.centerX(50, (short) 320));
        assertEquals(-108, GameCanvas.centerX(196, (short) 320));
        assertEquals(-48, GameCanvas.centerY(300, (short) 256));
        assertEquals(-46, GameCanvas.centerY(150, (short) 256));
        short width = GameCanvas.mapPixelWidth;
        // With mapPixelWidth also set to 100, the view centres the narrow map: (176 - 100) / 2 =
        // 38.
        GameCanvas.mapPixelWidth = 100;
        assertEquals(38, GameCanvas.centerX(50, (short) 100));
        GameCanvas.mapPixelWidth = width;
        // cameraStep maps a distance to a move: 40 gives 8, 6 gives 1, -20 gives -5 and 0 gives 0.
        assertEquals(8, GameCanvas.cameraStep(40));
        assertEquals(1, GameCanvas.cameraStep(6));
        assertEquals(-5, GameCanvas.cameraStep(-20));
        assertEquals(0, GameCanvas.cameraStep(0));
    }

    @Test
    public void anExitFiresOnlyAfterThePlayerStepsOffTheArrivalCell() throws Exception {
        // Scripts are removed so that only the exit trigger can act.
        GameCanvas.scripts.removeAllElements();
        GameCanvas.gameState = 1;
        GameCanvas.pendingAction = 0;
        GameCanvas.currentMap = 1;
        // On the latched arrival cell 18,8 nothing fires. Stepping to 17,8 unlatches, and
        // returning to 18,8 queues pendingAction 10 and loads map 2.
        GameCanvas.triggerLatched = true;
        GameCanvas.player.attributes[19] = 18;
        GameCanvas.player.attributes[20] = 8;
        assertFalse(GameCanvas.checkTriggers());
        assertEquals(0, GameCanvas.pendingAction);
        assertTrue(GameCanvas.triggerLatched);
        GameCanvas.player.attributes[19] = 17;
        GameCanvas.checkTriggers();
        assertFalse(GameCanvas.triggerLatched);
        GameCanvas.player.attributes[19] = 18;
        GameCanvas.checkTriggers();
        assertEquals(10, GameCanvas.pendingAction);
        assertEquals(2, GameCanvas.currentMap);
    }
}
