/*
 * Walks one easy new game through the stage in order: the entry point and starting stats, stepping
 * and blocking, the camera and the animated tile, killing both enemies for a level, crossing to
 * map 2 and back, and dying to the title. NAME_ASCENDING runs the a_ to f_ methods in sequence.
 * Each relies on the map and player position that the one before left.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The stage's jobs, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageJobsTest {

    @Test
    public void a_newGameEasyLoadsMapOneOnItsEntryPoint() throws Exception {
        // Easy starts on map 1 at cell 3,3, with playerStats[1] and the player's attributes[11]
        // both at 150.
        Game.newGame(0);
        assertEquals(1, GameCanvas.currentMap);
        assertEquals(3, Game.x());
        assertEquals(3, Game.y());
        assertEquals(150, GameCanvas.playerStats[1]);
        assertEquals(150, GameCanvas.player.attributes[11]);
    }

    @Test
    public void b_walkingMovesACellAtATimeAndWallsAndNpcsBlock() throws Exception {
        assertTrue(Game.step(Canvas.RIGHT));
        assertEquals(4, Game.x());
        assertEquals(6, GameCanvas.player.attributes[10]);
        assertTrue(Game.step(Canvas.UP));
        assertTrue(Game.step(Canvas.UP));
        assertEquals(1, Game.y());
        // From row 3, two steps up reach row 1, and a third is stopped by the wall.
        assertFalse("the wall above", Game.step(Canvas.UP));
        // Key code 54 is the character 6. Holding it walks right until release, and the 200 ms
        // pause lets the held move end before the next step.
        GameCanvas.instance.keyPressed(54);
        Game.waitFor("key 6 to walk right", () -> Game.x() == 5, 2000);
        GameCanvas.instance.keyReleased(54);
        Thread.sleep(200);
        // The occupied cell at 6,1 blocks the step, so x stays 5.
        assertFalse("the npc at 6,1", Game.step(Canvas.RIGHT));
        assertEquals(5, Game.x());
    }

    @Test
    public void c_theCameraFollowsAndTheAnimatedTileAlternates() throws Exception {
        short before = GameCanvas.cameraY;
        Game.walkTo(5, 8);
        // Walking down from row 1 to row 8 must scroll the camera, lowering cameraY.
        Game.waitFor("the camera to scroll down", () -> GameCanvas.cameraY < before, 3000);
        // The slot's frame is compared by identity, so any swap of the frame object counts as the
        // tile changing.
        Actor frame = GameCanvas.tileFrames[GameCanvas.animatedTileSlot];
        Game.waitFor("the water to change", () -> GameCanvas.tileFrames[GameCanvas.animatedTileSlot] != frame, 2000);
    }

    @Test
    public void d_fightingKillsEnemiesForExperienceAndALevel() throws Exception {
        Actor enemy = Game.nearestEnemy();
        Game.kill(enemy);
        // The kill is over when the enemy leaves the actor list. By then playerStats[0] is 2 and
        // skillLevels[0] is 1.
        Game.waitFor("the soul and the level", () -> !GameCanvas.actors.contains(enemy), 5000);
        assertEquals(2, GameCanvas.playerStats[0]);
        assertEquals(1, GameCanvas.skillLevels[0]);
        Game.kill(Game.nearestEnemy());
        // Map 1 holds only these two enemies here, so none is left.
        assertNull(Game.nearestEnemy());
    }

    @Test
    public void e_anExitLoadsTheOtherMapAndTheArrivalCellWaits() throws Exception {
        Game.walkTo(17, 8);
        // Stepping right from 17,8 loads map 2 with the player at 1,5.
        Game.step(Canvas.RIGHT);
        Game.waitFor("map 2", () -> GameCanvas.currentMap == 2 && GameCanvas.pendingAction == 0 && !GameCanvas.fading, 10000);
        assertEquals(1, Game.x());
        assertEquals(5, Game.y());
        // A second spent on the arrival cell does not send the player back. Stepping off and back
        // on does, landing at 18,8 on map 1.
        Thread.sleep(1000);
        assertEquals(2, GameCanvas.currentMap);
        assertTrue(Game.step(Canvas.RIGHT));
        assertTrue(Game.step(Canvas.LEFT));
        Game.waitFor("map 1", () -> GameCanvas.currentMap == 1 && GameCanvas.pendingAction == 0 && !GameCanvas.fading, 10000);
        assertEquals(18, Game.x());
        assertEquals(8, Game.y());
    }

    @Test
    public void f_deathFadesToGameOverAndReturnsToTheTitle() throws Exception {
        GameCanvas.applyDamage(GameCanvas.player, (short) 10000, 0);
        // pendingAction 11 follows the fade, and the title comes after it.
        Game.waitFor("game over", () -> GameCanvas.pendingAction == 11 && !GameCanvas.fading, 5000);
        Game.waitFor("the title", () -> GameCanvas.gameState == 0, 5000);
        Game.toMainMenu();
    }
}
