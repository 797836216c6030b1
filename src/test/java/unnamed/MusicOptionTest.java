/*
 * Writes record 109 before the game reads it, then checks the music flag. A middle byte of 1 makes
 * musicOn true at the sound question. In the options, with Music selected, RIGHT and LEFT set the
 * flag and rewrite the middle byte to 1 or 0, while the outer bytes stay 0 and 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicOptionTest {
    @Test
    public void musicToggleIsSavedAndReadBackAtStart() {
        Game.start();
        // a record left by an earlier run with music on
        ResourceLoader.writeRecord(109, new byte[] { 0, 1, 1 });
        Game.key(Game.FIRE);
        Game.await("the sound question", () -> GameCanvas.screen != null && Game.active(3) != null);
        assertTrue("read back at start", GameCanvas.musicOn);
        Game.key(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.menu() != null && GameCanvas.screen.findByKey(5) == null);
        Game.choose(17);
        Game.await("the options", () -> Game.menu().menuId == 17);
        assertEquals("Music", Game.menu().list.getSelectedLabel());
        Game.key(Game.RIGHT);
        Game.await("music on", () -> GameCanvas.musicOn);
        // The save is polled because it may land after the flag changes; loadRecord returns the
        // saved record instead of the resource once one exists.
        Game.await("saved on", () -> java.util.Arrays.equals(new byte[] { 0, 1, 1 }, ResourceLoader.loadRecord(109)));
        Game.key(Game.LEFT);
        Game.await("music off", () -> !GameCanvas.musicOn);
        Game.await("saved off", () -> java.util.Arrays.equals(new byte[] { 0, 0, 1 }, ResourceLoader.loadRecord(109)));
    }
}
