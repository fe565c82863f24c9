package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

/** Starts the real MIDlet headless, as the host does, and drives it with keys. */
public class Game {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static void start() throws Exception {
        if (GameCanvas.instance != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "app.MidletHolder"});
        waitFor("the game canvas", () -> GameCanvas.instance != null && GameCanvas.windows != null, 20000);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(25);
        }
    }

    /** Runs the command of the current form that has this priority, then waits for the canvas. */
    public static void command(int priority) throws Exception {
        GameCanvas.instance.commandAction(new Command("", Command.OK, priority), GameCanvas.display.getCurrent());
        waitFor("the canvas", () -> GameCanvas.instance.isShown(), 5000);
        Thread.sleep(200);
    }

    public static int code(int gameAction) {
        return GameCanvas.instance.getKeyCode(gameAction);
    }

    /** Holds a key past two ticks, then lets go. */
    public static void press(int keyCode) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(200);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(100);
    }

    public static void fire() throws Exception {
        press(code(Canvas.FIRE));
    }

    public static void down() throws Exception {
        press(code(Canvas.DOWN));
    }

    /** The top window, once it is open and taking keys. */
    public static MenuWindow top() {
        int n = GameCanvas.windows.size();
        return n == 0 ? null : (MenuWindow) GameCanvas.windows.elementAt(n - 1);
    }

    public static MenuWindow waitForWindow(String what, String firstItem) throws Exception {
        waitFor(what, () -> top() != null && top().state == 2
                && (firstItem == null || top().items != null && firstItem.equals(top().items[0])), 15000);
        return top();
    }

    /** From the start to the main menu: waits for the title, then presses a key. */
    public static MenuWindow toMainMenu() throws Exception {
        start();
        waitFor("the title", () -> GameCanvas.gameState == 0 && GameCanvas.splashStage == 2 && GameCanvas.fadeStep >= 15, 20000);
        while (top() == null) {
            fire();
        }
        return waitForWindow("the main menu", GameCanvas.mainMenu()[0]);
    }

    /** Starts a new game from the main menu, easy (choice 0) or hard (1), and waits for map 1. */
    public static void newGame(int difficulty) throws Exception {
        toMainMenu();
        choose(0);
        waitForWindow("the difficulty", "\u5bb9\u6613");
        choose(difficulty);
        waitFor("the stage", () -> GameCanvas.gameState == 1 && !GameCanvas.loading && GameCanvas.player != null, 15000);
        readArrival();
    }

    /** Turns the pages of map 1's opening text and waits for the camera to come back. */
    public static void readArrival() throws Exception {
        waitFor("the arrival text", () -> GameCanvas.isFlagSet((byte) 1), 5000);
        byte[] arrival = (byte[]) GameCanvas.scripts.elementAt(0);
        waitFor("the arrival to end", () -> {
            if (top() != null && top().items != null && top().state == 2) {
                fire();
            }
            return GameCanvas.windows.size() == 0 && arrival[1] == 4;
        }, 20000);
    }

    static short x() {
        return GameCanvas.player.attributes[19];
    }

    static short y() {
        return GameCanvas.player.attributes[20];
    }

    /** Holds the arrow key until the player's cell changes; false when it did not within 700 ms. */
    public static boolean step(int gameAction) throws Exception {
        int x = x(), y = y();
        GameCanvas.instance.keyPressed(code(gameAction));
        long end = System.currentTimeMillis() + 700;
        while ((x() == x && y() == y) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        GameCanvas.instance.keyReleased(code(gameAction));
        Thread.sleep(80);
        return x() != x || y() != y;
    }

    /** Walks to the cell, across first, then along, killing an enemy in the way; fails when it is blocked too often. */
    public static void walkTo(int tx, int ty) throws Exception {
        for (int tries = 0; x() != tx || y() != ty; tries++) {
            assertTrue("walking to " + tx + "," + ty + " from " + x() + "," + y(), tries < 80);
            boolean moved = false;
            if (x() != tx) {
                moved = step(x() < tx ? Canvas.RIGHT : Canvas.LEFT);
            }
            if (!moved && y() != ty) {
                moved = step(y() < ty ? Canvas.DOWN : Canvas.UP);
            }
            Actor enemy = moved ? null : nearestEnemy();
            if (enemy != null && distance(enemy) == 1) {
                kill(enemy);
            }
            waitFor("no window", () -> GameCanvas.windows.size() == 0 || x() == tx && y() == ty, 10000);
        }
    }

    /** The nearest live enemy, or null. */
    public static Actor nearestEnemy() {
        Actor best = null;
        for (int i = 0; i < GameCanvas.actors.size(); i++) {
            Actor a = (Actor) GameCanvas.actors.elementAt(i);
            if (a.attributes[28] == 1 && a.attributes[21] != 3 && (best == null || distance(a) < distance(best))) {
                best = a;
            }
        }
        return best;
    }

    static int distance(Actor a) {
        return Math.abs(a.attributes[19] - x()) + Math.abs(a.attributes[20] - y());
    }

    /** Walks up to the enemy and hits it with fire until its life is gone. */
    public static void kill(Actor enemy) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (enemy.attributes[11] > 0) {
            assertTrue("killing the enemy", System.currentTimeMillis() < end);
            waitFor("no window", () -> GameCanvas.windows.size() == 0, 10000);
            int dx = enemy.attributes[19] - x(), dy = enemy.attributes[20] - y();
            int toward = Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? Canvas.RIGHT : Canvas.LEFT) : (dy > 0 ? Canvas.DOWN : Canvas.UP);
            if (Math.abs(dx) + Math.abs(dy) == 1) {
                press(code(toward));
                fire();
            } else if (!step(toward)) {
                step(dx == 0 || Math.abs(dy) > Math.abs(dx) ? (dx >= 0 ? Canvas.RIGHT : Canvas.LEFT) : (dy >= 0 ? Canvas.DOWN : Canvas.UP));
            }
        }
    }

    /** From map 1: through the exit to map 2, kills its enemy and steps onto the end mark. */
    public static void endChapter() throws Exception {
        walkTo(17, 8);
        step(Canvas.RIGHT);
        waitFor("map 2", () -> GameCanvas.currentMap == 2 && GameCanvas.pendingAction == 0 && !GameCanvas.fading, 10000);
        kill(nearestEnemy());
        waitFor("no enemy", () -> GameCanvas.findActor(-1, -1, (byte) 1, (byte) -1) == null, 5000);
        walkTo(11, 12);
        waitFor("the download list", () -> GameCanvas.gameState == 0 && top() != null && top().purpose == 2 && top().state == 2, 5000);
    }

    /** Moves the cursor of the top menu to index and confirms with the left soft key. */
    public static void choose(int index) throws Exception {
        MenuWindow menu = top();
        for (int tries = 0; menu.cursor != index; tries++) {
            assertTrue("moving the cursor to " + index, tries < 20);
            down();
        }
        press(LEFT_SOFT);
    }
}
