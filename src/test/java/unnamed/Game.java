package unnamed;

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
        waitFor(what, () -> top() != null && top().state == 2 && top().items != null
                && (firstItem == null || firstItem.equals(top().items[0])), 15000);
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

    /** Moves the cursor of the top menu to index and confirms with the left soft key. */
    public static void choose(int index) throws Exception {
        MenuWindow menu = top();
        while (menu.cursor != index) {
            down();
        }
        press(LEFT_SOFT);
    }
}
