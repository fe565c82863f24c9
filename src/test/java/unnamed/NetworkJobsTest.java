/*
 * Runs the game's upload, password download and level download against a local gateway.Server on
 * port 7000. The server serves level packages from a temporary folder that starts with only 1.pkg.
 * The tests run in name order and share one game, the record store and the server. a and b need no
 * stored player. c finishes map 2's chapter so that a player record exists, uploads it and gets it
 * back by password. d uses the download list that the finished chapter opens. e stops the server
 * and checks that each transfer fails the same way.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** Upload, download and level download through the server's stand-in, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkJobsTest {

    static final String SERVER = "\u670d\u52a1\u5668\u4fe1\u606f";
    /**
     * The folder is created and deleted by hand, because a static field is not a JUnit rule.
     */
    static TemporaryFolder levels = new TemporaryFolder();
    static gateway.Server server;

    /** The stand-in serves only level 1, so level 2 of the bundled list is one it doesn't have. */
    @BeforeClass
    public static void startServer() throws Exception {
        levels.create();
        // The test reads the package from stubs/levels, so it must be run from the project root.
        Files.copy(new File("stubs/levels/1.pkg").toPath(), new File(levels.getRoot(), "1.pkg").toPath());
        server = new gateway.Server(levels.getRoot());
        server.start(7000);
    }

    @AfterClass
    public static void stopServer() {
        // The server is stopped only in e.
        levels.delete();
    }

    /** Function settings, then entry index of its submenu. */
    static void functionSettings(int index) throws Exception {
        // Main menu entry 3 opens the function settings submenu. Entry 0 there uploads and entry 1
        // asks for a password to download.
        Game.toMainMenu();
        Game.choose(3);
        Game.waitForWindow("function settings", "\u4e0a\u4f20\u8d44\u6599");
        Game.choose(index);
    }

    /** The server's message, once the wait dialog gives way to it; the dialog is then closed. */
    static String serverMessage() throws Exception {
        // The wait dialog comes first, with any text. The job is finished when pendingDialog is on
        // top, pendingAction is back to 0 and the dialog shows its lines.
        Game.waitForWindow("the wait dialog", null);
        Game.waitFor("the server's message", () -> {
            MenuWindow top = Game.top();
            return top != null && top == GameCanvas.pendingDialog && GameCanvas.pendingAction == 0
                    && top.items != null && top.state == 2;
        }, 15000);
        // Joining the lines rebuilds a message that the dialog split for display.
        StringBuffer text = new StringBuffer();
        String[] lines = GameCanvas.pendingDialog.items;
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the message to close", () -> GameCanvas.windows.size() == 0, 3000);
        return text.toString();
    }

    /** The main menu's first entry, which opens the download list once a chapter is done. */
    static void downloadList() throws Exception {
        // Entry 0 of the main menu opens the list with purpose 2 only after a chapter is done, so
        // this works only after c.
        Game.toMainMenu();
        Game.choose(0);
        Game.waitFor("the download list", () -> Game.top() != null && Game.top().purpose == 2 && Game.top().state == 2, 5000);
    }

    static void password(String text) throws Exception {
        // The password form replaces the canvas on the display. Command priority 3 submits it, and
        // Game.command waits until the canvas is shown again.
        Game.waitFor("the password form", () -> GameCanvas.display.getCurrent() instanceof Form, 5000);
        GameCanvas.passwordField.setString(text);
        Game.command(3);
    }

    @Test
    public void a_uploadWithoutAStoredPlayerShowsNoData() throws Exception {
        functionSettings(0);
        // With no stored player, the upload shows a message and then returns to the submenu by
        // itself. The right soft key closes the submenu.
        Game.waitForWindow("no data", "\u65e0\u9ec4\u98de\u9e3f\u6570\u636e");
        Game.waitForWindow("the submenu again", "\u4e0a\u4f20\u8d44\u6599");
        Game.press(Game.RIGHT_SOFT);
    }

    @Test
    public void b_anEmptyPasswordReturnsAndAWrongOneShowsTheServersMessage() throws Exception {
        // a ends on the main menu, so the test waits for the menu to come back there first.
        Game.waitFor("the main menu again", () -> Game.top() != null && Game.top().items[0].equals(GameCanvas.mainMenu()[0]), 5000);
        functionSettings(1);
        // An empty password goes straight back to the canvas with no transfer started and no
        // window open.
        password("");
        assertSame(GameCanvas.instance, GameCanvas.display.getCurrent());
        assertEquals(0, GameCanvas.pendingAction);
        Game.waitFor("no window", () -> GameCanvas.windows.size() == 0, 3000);

        functionSettings(1);
        password("1");
        assertTrue(serverMessage().startsWith("\u5bc6\u7801\u9519\u8bef"));
    }

    @Test
    public void c_anUploadedPlayerComesBackByItsPassword() throws Exception {
        Game.newGame(0);
        // endChapter leaves the download list open; it is closed first.
        Game.endChapter();
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the list to close", () -> GameCanvas.windows.size() == 0, 3000);
        // Record 1 of saveuser is the stored player that the upload sends.
        byte[] stored = GameCanvas.readRecord("saveuser", 1);
        functionSettings(0);
        // The server's reply to an upload contains a six-digit password.
        Matcher password = Pattern.compile("\\d{6}").matcher(serverMessage());
        assertTrue(password.find());

        // Overwriting the record with one byte shows that the download writes the whole record
        // back.
        GameCanvas.writeRecord("saveuser", new byte[] {9});
        functionSettings(1);
        password(password.group());
        assertTrue(serverMessage().startsWith("\u9ec4\u98de\u9e3f\u6570\u636e\u4e0b\u8f7d\u6210\u529f"));
        assertArrayEquals(stored, GameCanvas.readRecord("saveuser", 1));
    }

    @Test
    public void d_aLevelTheServerLacksOrThatCantBeStoredShowsItsMessageAndAKnownOneInstallsAndStarts() throws Exception {
        downloadList();
        // List entry 1 is a level that the folder lacks, and the server's message names level 2.
        Game.choose(1);
        assertTrue(serverMessage().contains("2"));

        // A three-byte 2.pkg exists now, so the server sends it, but the game fails to store it
        // and shows an error.
        Files.write(new File(levels.getRoot(), "2.pkg").toPath(), new byte[] {0, 9, 1});
        downloadList();
        Game.choose(1);
        assertTrue("a package that can't be stored", serverMessage().startsWith("\u5b89\u88c5\u5173\u5361\u51fa\u9519"));

        downloadList();
        short level = GameCanvas.playerStats[0];
        // Entry 0 installs level 1 and starts it on a 16-cell-wide map. The player keeps their
        // level, and PIP_XYJ, downloadedVersion and the first short of DLIST all read 2.
        Game.choose(0);
        Game.waitFor("the package's map", () -> GameCanvas.gameState == 1 && GameCanvas.mapWidth == 16 && !GameCanvas.loading, 15000);
        Game.readArrival();
        assertEquals(2, GameCanvas.readRecord("PIP_XYJ", 1)[0]);
        assertEquals(2, GameCanvas.downloadedVersion);
        assertEquals(2, Game.x());
        assertEquals(level, GameCanvas.playerStats[0]);
        assertEquals(2, GameCanvas.dataStream(GameCanvas.readRecord("DLIST", 1)).readShort());
    }

    @Test
    public void e_withTheStandInStoppedEachTransferEndsInNetworkBusy() throws Exception {
        // With the server stopped, the test first quits to the title through in-game menu entry 5
        // and its confirmation, because d left the game on the stage.
        server.stop();
        Game.press(Game.LEFT_SOFT);
        Game.waitForWindow("the in-game menu", null);
        Game.choose(5);
        Game.waitFor("the confirmation", () -> Game.top() != null && Game.top().purpose == 4 && Game.top().state == 2, 5000);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the title", () -> GameCanvas.gameState == 0, 5000);
        // The upload and the password download both end in this same text.
        String busy = "\u7f51\u7edc\u5fd9,\u8bf7\u7a0d\u5019\u518d\u8bd5";
        functionSettings(0);
        assertEquals(busy, serverMessage());
        functionSettings(1);
        password("123456");
        assertEquals(busy, serverMessage());
    }
}
