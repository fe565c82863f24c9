/*
 * Checks runScript and runAllScripts on small scripts built in place: blocks that stop on a
 * failure or a success, negation, flag bits, a pass counter, once-only and resume ops, and the
 * map-change op with its arrival latch. A hard new game supplies the stage. Its loop is then
 * stopped so only the tests touch the script state. Each script has four header bytes: byte 1
 * holds where the next pass starts and byte 3 holds the counter. Flags are reset before each test.
 * Text panel wrapping and scriptString's numbering are checked on the same stage.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** runScript's rules, on script bytes built here, in a stage whose loop is stopped. */
public class ScriptRulesTest {

    @BeforeClass
    public static void startStage() throws Exception {
        Game.newGame(1);
        // Stops the game loop; the 300 ms sleep gives it time to stop before the tests change its
        // state.
        GameCanvas.running = false;
        Thread.sleep(300);
    }

    @Before
    public void clearFlags() {
        // Four ints give 128 flag bits. Flag n is bit n mod 32 of flags[n / 32].
        GameCanvas.flags = new int[4];
    }

    /**
     * Truncates each int to a byte, so negative op codes such as -7 can be written plainly.
     */
    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /** Runs the op body[0] with its operands, as a block does; the body starts at byte 4. */
    static boolean run(int... body) throws Exception {
        // Byte 4 holds the op. scriptPos 5 points just past it, where runScript reads the first
        // operand.
        byte[] script = new byte[4 + body.length];
        System.arraycopy(bytes(body), 0, script, 4, body.length);
        GameCanvas.script = script;
        GameCanvas.scriptPos = 5;
        return GameCanvas.runScript(script[4]);
    }

    static boolean flag(int id) {
        return GameCanvas.isFlagSet((byte) id);
    }

    /** Makes body the only script, as loadScripts would, and returns its bytes. */
    static byte[] only(int... body) {
        byte[] script = new byte[4 + body.length];
        System.arraycopy(bytes(body), 0, script, 4, body.length);
        // The next pass starts at byte 4, the first body byte.
        script[1] = 4;
        GameCanvas.scripts = new Vector();
        GameCanvas.scripts.addElement(script);
        return script;
    }

    @Test
    public void blockOneStopsOnAFailureAndBlockThreeOnASuccessBothSkippingToTheEnd() throws Exception {
        // Op 1 sits at byte 4 and its operand 4 at byte 5. Bytes 6 to 9 test flag 5 and set flag
        // 6, and the block ends at 10. With flag 5 clear, op 20 fails, so block one returns false
        // at once and scriptPos jumps to 10 without setting flag 6.
        assertFalse(run(1, 4, 20, 5, -7, 6));
        assertFalse(flag(6));
        assertEquals(10, GameCanvas.scriptPos);
        GameCanvas.setFlag((byte) 5);
        assertTrue(run(1, 4, 20, 5, -7, 6));
        assertTrue(flag(6));

        GameCanvas.clearFlag((byte) 6);
        // Block three stops at the first success. With flag 5 still set, op 20 succeeds and flag 6
        // stays clear. Once flag 5 is cleared, the op fails, the set op runs and the block returns
        // true.
        assertTrue(run(3, 4, 20, 5, -7, 6));
        assertFalse(flag(6));
        assertEquals(10, GameCanvas.scriptPos);
        GameCanvas.clearFlag((byte) 5);
        assertTrue(run(3, 4, 20, 5, -7, 6));
        assertTrue(flag(6));
    }

    @Test
    public void opTwoNegatesTheNextOpAndTakesItsOperands() throws Exception {
        // Flag 37 is clear, so the negated op 20 is true. scriptPos 7 shows that op 2 consumed op
        // 20 and its operand.
        assertTrue(run(2, 20, 37));
        assertEquals(7, GameCanvas.scriptPos);
        GameCanvas.setFlag((byte) 37);
        // 37 = 32 + 5, so flag 37 is bit 5 of flags[1], which makes it 32.
        assertEquals(32, GameCanvas.flags[1]);
        assertFalse(run(2, 20, 37));
    }

    @Test
    public void flagsAreSetClearedAndTested() throws Exception {
        run(-7, 100);
        assertTrue(run(20, 100));
        // 100 = 96 + 4, so flag 100 is bit 4 of flags[3].
        assertEquals(1 << 4, GameCanvas.flags[3]);
        run(-8, 100);
        assertFalse(run(20, 100));
    }

    @Test
    public void theCounterLetsOpOneTwentyTwoPassAsOftenAsLoaded() throws Exception {
        // -6 loads the current script's counter, byte 3, with 2. Op 122 then passes twice, taking
        // one each time, and fails once the counter reaches 0.
        run(-6, 2);
        assertEquals(2, GameCanvas.script[3]);
        assertTrue(GameCanvas.runScript((byte) 122));
        assertTrue(GameCanvas.runScript((byte) 122));
        assertFalse(GameCanvas.runScript((byte) 122));
        assertEquals(0, GameCanvas.script[3]);
    }

    @Test
    public void opOneTwentyIsTrueOnlyOnTheFirstOfPassesThatReachIt() throws Exception {
        // Flag 9 set: the first pass is true and the second false. A pass with flag 9 clear is
        // false, and the next pass with it set is true again.
        only(3, 20, 9, 120);
        GameCanvas.setFlag((byte) 9);
        assertTrue(GameCanvas.runAllScripts());
        assertFalse(GameCanvas.runAllScripts());
        GameCanvas.clearFlag((byte) 9);
        assertFalse(GameCanvas.runAllScripts());
        GameCanvas.setFlag((byte) 9);
        assertTrue(GameCanvas.runAllScripts());
    }

    @Test
    public void resumePointsMoveTheNextPass() throws Exception {
        // Each pass starts at script[1]. The asserts trace it from 4 to 8, 13, 17 and back to 4,
        // each pass setting only the next of flags 10 to 13.
        byte[] script = only(3, -7, 10, -120, 4, -122, 2, -7, 11, 3, -7, 12, -120, 5, -7, 13, -121, 0, 4);
        GameCanvas.runAllScripts();
        assertTrue(flag(10));
        assertEquals(8, script[1]);
        GameCanvas.runAllScripts();
        assertTrue("-122 steps onto its block", flag(11));
        assertEquals(13, script[1]);
        // Flag 12 waits for the third pass, so the second pass stops before the block that sets
        // it.
        assertFalse(flag(12));
        GameCanvas.runAllScripts();
        assertTrue(flag(12));
        assertEquals(17, script[1]);
        GameCanvas.runAllScripts();
        assertTrue(flag(13));
        assertEquals(4, script[1]);
    }

    @Test
    public void opMinusFifteenRespectsTheArrivalLatch() throws Exception {
        int map = GameCanvas.currentMap;
        // While latched, -15 only records that the trigger was touched and returns false without
        // queuing anything.
        GameCanvas.triggerLatched = true;
        GameCanvas.triggerTouched = false;
        assertFalse(run(-15, 2, 0));
        assertTrue(GameCanvas.triggerTouched);
        assertEquals(0, GameCanvas.pendingAction);
        GameCanvas.triggerLatched = false;
        // Unlatched, it queues pendingAction 10 and switches currentMap to its operand 2.
        assertTrue(run(-15, 2, 0));
        assertEquals(10, GameCanvas.pendingAction);
        assertEquals(2, GameCanvas.currentMap);
        // Put back by hand, since the reset before each test covers only the flags.
        GameCanvas.pendingAction = 0;
        GameCanvas.currentMap = map;
    }

    @Test
    public void aTextPanelWrapsToTheRoomBesideAnNpcPortrait() {
        // A long unbroken digit string forces wrapping. The panel is taken off the window list so
        // it does not stay open.
        MenuWindow panel = MenuWindow.createTextPanel("1111111111111111111111111111111111111111111111111111", (byte) 1, (byte) 4);
        GameCanvas.windows.removeElement(panel);
        // The room is 176 less the frame widths of characterSprites[0] and npcSprite and a gap of
        // 4. Each wrapped line must fit it in secondaryFont.
        int room = 176 - GameCanvas.characterSprites[0].getFrameWidth() - 4 - GameCanvas.npcSprite.getFrameWidth();
        for (int i = 0; i < panel.items.length; i++) {
            assertTrue(panel.items[i], GameScreen.secondaryFont.stringWidth(panel.items[i]) <= room);
        }
    }

    @Test
    public void scriptStringCountsFromThirtyTwoAndNamesIdsPastTheEnd() {
        // Ids start at 32, so id 33 is scriptStrings[1]. The first id past the table, 32 plus its
        // length, comes back as ?: followed by the id.
        assertEquals(GameCanvas.scriptStrings[1], GameCanvas.scriptString(33));
        int past = 32 + GameCanvas.scriptStrings.length;
        assertEquals("?: " + past, GameCanvas.scriptString(past));
    }
}
