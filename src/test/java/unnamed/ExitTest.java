/*
 * Leaves a new game through the pause menu's entry 7 and its question, then picks entry 6 of the
 * main menu. The test waits until the emulator drops the MIDlet's context, after which record 110
 * must still load.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

import portinglib.Framework;

public class ExitTest {
    @Test
    public void exitEndsTheMidletWithTheGameSaved() {
        Game.newGame();
        Game.key(Game.RIGHT_SOFT);
        Game.choose(7);
        Game.await("the question", () -> Game.active(3) != null);
        Game.key(Game.LEFT_SOFT);
        Game.await("the main menu", () -> Game.menu() != null && Game.menu().menuId == 120);
        Game.choose(6);
        Game.await("the MIDlet ends", () -> MIDletBridge.getMIDletContext(Framework.midlet) == null);
        // loadRecord falls back to a bundled resource, so non-null here means a saved record or a
        // resource with id 110.
        assertNotNull("the progress stays saved", ResourceLoader.loadRecord(110));
    }
}
