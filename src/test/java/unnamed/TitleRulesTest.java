/*
 * Tests that check the title's groundwork against one running game: reading named pack entries,
 * the stores written on first start, seeding of the package store, text wrapping, a sound effect
 * when music is missing, and how settings are saved. The one-time setup starts the game and waits
 * for splash stage 2, so every test sees the stores and static fields that startup has filled.
 * packEntry reads the pack on its own, giving the expected bytes for GameCanvas.readResource.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the title's jobs rest on: the pack, the stores made at start, wrapping, settings. */
public class TitleRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // Started once for the class, so all tests share one game and its static state.
        Game.start();
        // past the second logo, the last pack read of the title
        Game.waitFor("the splash", () -> GameCanvas.splashStage == 2, 20000);
    }

    /** The pack's bytes of one entry, read straight from the file by its index. */
    static byte[] packEntry(String name) throws Exception {
        // The directory opens with a two-byte big-endian size in bytes, followed by 16-byte
        // entries: a 12-byte padded name, a two-byte offset and a two-byte size.
        DataInputStream in = new DataInputStream(TitleRulesTest.class.getResourceAsStream("/1.png"));
        byte[] all = new byte[in.available()];
        in.readFully(all);
        // A header of 0x00 0x40 means 64 bytes, which gives 4 entries at 2, 18, 34 and 50.
        int count = ((all[0] & 0xff) << 8 | all[1] & 0xff) / 16;
        for (int i = 0; i < count; i++) {
            int at = 2 + 16 * i;
            if (new String(all, at, 12).trim().equals(name)) {
                int offset = (all[at + 12] & 0xff) << 8 | all[at + 13] & 0xff;
                int size = (all[at + 14] & 0xff) << 8 | all[at + 15] & 0xff;
                // The offset counts from the start of the file, not from the end of the directory.
                return Arrays.copyOfRange(all, offset, offset + size);
            }
        }
        return null;
    }

    @Test
    public void readResourceSkipsForwardReopensBackwardAndAnswersNullForUnknownNames() throws Exception {
        // Jumping back to earlier names and repeating b3 makes the reader skip forward and also go
        // back.
        String[] order = {"menu.s", "DLIST", "b3", "arrow.p", "ms_logo.p", "b3", "chars.s"};
        for (String name : order) {
            assertArrayEquals(name, packEntry(name), GameCanvas.readResource(name));
        }
        assertNull(GameCanvas.readResource("nothing"));
    }

    @Test
    public void theFirstStartWritesTheVersionStoresAndTheEmptyPackage() throws Exception {
        assertArrayEquals(new byte[] {0, 85}, GameCanvas.readRecord("Version", 1));
        assertArrayEquals(new byte[] {1}, GameCanvas.readRecord("PIP_XYJ", 1));
        assertArrayEquals(new byte[] {0, 0}, GameCanvas.readRecord("PIP_XYJ", 2));
        // The first start leaves the package with no entries.
        assertEquals(0, GameCanvas.packageEntries.length);
        // DLIST is copied from the pack into its own store.
        assertArrayEquals(packEntry("DLIST"), GameCanvas.readRecord("DLIST", 1));
        assertEquals(1, GameCanvas.downloadedVersion);
    }

    @Test
    public void initPackageStoreSeedsAMissingPackageAndResetsTheVersion() throws Exception {
        GameCanvas.writeRecord("savegame", new byte[] {1});
        GameCanvas.deleteStore("PIP_XYJ");
        // A stale version, so the test can see that seeding resets it to 1.
        GameCanvas.saveVersion = 3;
        GameCanvas.initPackageStore();
        assertArrayEquals(new byte[] {1}, GameCanvas.readRecord("PIP_XYJ", 1));
        assertEquals(1, GameCanvas.saveVersion);
        assertArrayEquals(new byte[] {1}, GameCanvas.readRecord("XYJ_No", 1));
        // Seeding a missing package also deletes any saved game.
        assertFalse(GameCanvas.storeExists("savegame"));
        // an existing package is left as it is
        GameCanvas.writeRecord("savegame", new byte[] {1});
        GameCanvas.initPackageStore();
        assertTrue(GameCanvas.storeExists("savegame"));
    }

    @Test
    public void wrapTextBreaksAtNewlinesAndWidthAndTakesAnOverwideCharacterAlone() {
        javax.microedition.lcdui.Font font = GameScreen.secondaryFont;
        assertArrayEquals(new String[] {"ab", "cd"}, GameCanvas.wrapText("ab\ncd", 500, font));
        String text = "one two three four five six";
        // A width of "one two" forces the six words onto more than two lines.
        String[] lines = GameCanvas.wrapText(text, font.stringWidth("one two"), font);
        assertTrue(lines.length > 2);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= font.stringWidth("one two"));
            joined.append(lines[i]);
        }
        // Spaces are dropped before comparing, because a break may keep or drop the space at a
        // line's end.
        assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
        // A width of 1 is narrower than any character, so each W gets its own line.
        assertArrayEquals(new String[] {"W", "W"}, GameCanvas.wrapText("WW", 1, font));
    }

    @Test
    public void aSoundEffectPlaysOnWhenTheMusicFailedToLoad() {
        javax.microedition.media.Player music = GameScreen.players[0];
        // A null player stands for music that failed to load; the test passes if playTrack throws
        // nothing.
        GameScreen.players[0] = null;
        GameCanvas.settings = new boolean[] {true, true, true};
        try {
            GameScreen.playTrack(2, 1);
        } finally {
            GameScreen.players[0] = music;
        }
    }

    @Test
    public void settingsAreStoredAsBitsOnlyWhenChanged() throws Exception {
        GameCanvas.deleteStore("settings");
        GameCanvas.settings = new boolean[] {true, true, true};
        // Type 2 is Choice.MULTIPLE, so each item can be checked on its own.
        GameCanvas.optionsGroup = new javax.microedition.lcdui.ChoiceGroup("", 2, new String[] {"a", "b"}, null);
        GameCanvas.optionsGroup.setSelectedIndex(0, true);
        GameCanvas.optionsGroup.setSelectedIndex(1, true);
        GameCanvas.saveSettings();
        // Both items are checked, matching the stored settings, so nothing is written; the group
        // is still cleared.
        assertFalse(GameCanvas.storeExists("settings"));
        assertNull(GameCanvas.optionsGroup);

        GameCanvas.optionsGroup = new javax.microedition.lcdui.ChoiceGroup("", 2, new String[] {"a", "b"}, null);
        GameCanvas.optionsGroup.setSelectedIndex(0, true);
        GameCanvas.optionsGroup.setSelectedIndex(1, false);
        GameCanvas.saveSettings();
        // Item 1 is now unchecked, so only bits 0 and 2 stay set: 1 + 4 = 5.
        assertArrayEquals(new byte[] {5}, GameCanvas.readRecord("settings", 1));
        GameCanvas.settings = new boolean[] {false, true, false};
        // Bit i of the byte becomes settings[i], so 5 gives true, false, true.
        GameCanvas.loadSettings();
        assertTrue(Arrays.equals(new boolean[] {true, false, true}, GameCanvas.settings));
    }
}
