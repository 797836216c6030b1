/*
 * Calls destroyApp on the running MIDlet through the emulator and reads record 110 back as a data
 * stream. It checks that the second byte is level 31, and that the hero's current x follows after
 * a fixed run of skipped bytes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

import portinglib.Framework;

public class DestroyTest {
    @Test
    public void destroyingTheMidletSavesTheRunningGame() throws Exception {
        Game.newGame();
        Game.toLevel31();
        Game.walkTo(340);
        int x = GameWorld.playerNode.posX;
        MIDletBridge.getMIDletAccess(Framework.midlet).destroyApp(true);
        DataInputStream progress = new DataInputStream(new ByteArrayInputStream(ResourceLoader.loadRecord(110)));
        // The first byte is skipped; the level byte follows it.
        progress.skipBytes(1);
        assertEquals("saved on level 31", 31, progress.readByte());
        // the hero's record follows the counters and the script state
        progress.skipBytes(15 + 5 + 2 + 1 + 4 + 8 + 8 + 5 + 3);
        // The byte before the x is 30, the hero node's key as ConversationTest checks it.
        assertEquals(30, progress.readByte());
        assertEquals("where the hero stands now", x, progress.readShort());
    }
}
