/*
 * Drives one game through pause and resume: the right soft key brings up menu 121 and saves record
 * 110, held RIGHT then leaves the hero's x unchanged, and choosing 36 lets it walk.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void menuPausesTheWorldAndResumeGoesOn() {
        Game.newGame();
        Game.key(Game.RIGHT_SOFT);
        Game.await("the pause menu", () -> Game.menu() != null && Game.menu().menuId == 121);
        assertNotNull("progress is saved", ResourceLoader.loadRecord(110));
        // Taken once the menu is up, so any later change could only come from the held key.
        int x = GameWorld.playerNode.posX;
        Game.hold(Game.RIGHT, 500);
        assertTrue(Actor.anyActive);
        assertEquals("the world stands still", x, GameWorld.playerNode.posX);
        Game.choose(36);
        Game.await("play goes on", () -> !Actor.anyActive);
        Game.holdUntil(Game.RIGHT, "the hero walks", () -> GameWorld.playerNode.posX > x);
    }
}
