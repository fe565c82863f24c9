/*
 * Checks the packet format that Actor signs and validates, and how GameCanvas installs a
 * downloaded package and reads its index back. The packet test signs a buffer, then breaks one
 * part at a time while keeping the other parts valid. The package tests build a download byte by
 * byte with DataOutputStream and check, for each resource name, whether it is read from the
 * package or from the bundled pack. They also check that a broken index is thrown away. The game
 * is started once, up to the end of its splash, before any test runs.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the server's jobs rest on: packets, and the package a level download installs. */
public class NetworkRulesTest {

    @BeforeClass
    public static void startGame() throws Exception {
        // Starts the game once for the class and waits up to 20 seconds for splashStage to reach
        // 2, so every test runs on a game that is past its splash.
        Game.start();
        Game.waitFor("the splash", () -> GameCanvas.splashStage == 2, 20000);
    }

    @Test
    public void signPacketMakesAValidPacketAndEachBrokenPartIsRefused() {
        // Twelve bytes. After signPacket, bytes 0 to 2 must hold the header, byte 5 the length 12,
        // and all bytes must sum to zero modulo 256.
        byte[] packet = {0, 0, 0, 7, 0, 0, 0, 85, 0, 10, 20, 30};
        Actor.signPacket(packet);
        assertEquals("SWK", new String(packet, 0, 3));
        assertEquals(12, packet[5]);
        int sum = 0;
        for (byte b : packet) {
            sum += b;
        }
        // The cast keeps only the low eight bits, so the check is that the sum wraps round to
        // zero.
        assertEquals(0, (byte) sum);
        assertTrue(Actor.isValidPacket(packet));

        byte[] header = packet.clone();
        header[1] = 'X';
        // 'X' is one more than 'W', so taking one from byte 8 keeps the sum at zero; only the
        // header is wrong.
        header[8] -= 'X' - 'W';
        assertFalse(Actor.isValidPacket(header));
        byte[] length = packet.clone();
        // Byte 5 loses one and byte 8 gains one, so the checksum still holds and only the length
        // disagrees.
        length[5]--;
        length[8]++;
        assertFalse(Actor.isValidPacket(length));
        byte[] checksum = packet.clone();
        // One changed data byte leaves the header and length intact and breaks only the sum.
        checksum[10]++;
        assertFalse(Actor.isValidPacket(checksum));
        // A seven-byte array with the header and a length byte equal to its size is refused, and
        // so is null.
        assertFalse(Actor.isValidPacket(new byte[] {'S', 'W', 'K', 0, 0, 7, -3}));
        assertFalse(Actor.isValidPacket(null));
    }

    /**
     * Writes one record the way DataOutputStream does: a big-endian two-byte length, then the
     * bytes.
     */
    static void record(DataOutputStream out, byte[] data) throws Exception {
        out.writeShort(data.length);
        out.write(data);
    }

    @Test
    public void installDownloadStoresThePackageWhoseEntriesReadResourcePrefers() throws Exception {
        // The index record holds a name count, then each name as writeUTF writes it. The data
        // records follow in the same order as these names.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream names = new DataOutputStream(index);
        names.writeShort(2);
        names.writeUTF("menu.s");
        names.writeUTF("DLIST");
        byte[] dlist = {0, 1, 0, 9, 0, 1, 'x'};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Nine leading bytes come before the first record; 9 is also the third argument given to
        // installDownload.
        out.write(new byte[9]);
        // Record order is a version byte, then the index, then one record per indexed name. A zero
        // length closes the package.
        record(out, new byte[] {2});
        record(out, index.toByteArray());
        record(out, new byte[] {5, 6});
        record(out, dlist);
        out.writeShort(0);
        GameCanvas.writeRecord("savegame", new byte[] {1});
        GameCanvas.saveVersion = 2;

        // The version record {2} becomes downloadedVersion. menu.s now reads from the package.
        // arrow.s is not in the index, so it still reads from the bundled pack. DLIST lands as
        // record 1 of its own store.
        GameCanvas.installDownload("PIP_XYJ", bytes.toByteArray(), 9);
        assertEquals(2, GameCanvas.downloadedVersion);
        assertArrayEquals(new byte[] {5, 6}, GameCanvas.readResource("menu.s"));
        assertArrayEquals(TitleRulesTest.packEntry("arrow.s"), GameCanvas.readResource("arrow.s"));
        assertArrayEquals(dlist, GameCanvas.readRecord("DLIST", 1));
        // Installing also removes the savegame store, lowers saveVersion from 2 to 1 and leaves
        // {1} as record 1 of XYJ_No.
        assertFalse(GameCanvas.storeExists("savegame"));
        assertEquals(1, GameCanvas.saveVersion);
        assertArrayEquals(new byte[] {1}, GameCanvas.readRecord("XYJ_No", 1));
    }

    @Test
    public void aBrokenIndexDeletesThePackageAndLeavesThePack() throws Exception {
        GameCanvas.deleteStore("PIP_XYJ");
        // Record 1 holds a version. Record 2 is an index whose count claims four names but which
        // ends after one more byte, so reading it must fail.
        GameCanvas.writeRecord("PIP_XYJ", new byte[] {3});
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("PIP_XYJ", false);
        store.addRecord(new byte[] {0, 4, 0}, 0, 3);
        store.closeRecordStore();
        // Cleared first, so the null checked below can only come from loadPackageIndex.
        GameCanvas.packageEntries = null;

        GameCanvas.loadPackageIndex();
        // A failed index read leaves no entries and deletes the package store, and menu.s falls
        // back to the pack.
        assertNull(GameCanvas.packageEntries);
        assertFalse(GameCanvas.storeExists("PIP_XYJ"));
        assertArrayEquals(TitleRulesTest.packEntry("menu.s"), GameCanvas.readResource("menu.s"));
    }
}
