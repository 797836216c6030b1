/*
 * Lets the hero be hurt on level 31 until health reaches zero, then checks the game-over path. A
 * dialog with code 3584 appears, and OK returns to a main menu with level 0. Record 110 is gone,
 * so loadRecord returns null, and New game is selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void damageEndsTheGameAndOkWipesTheSave() {
        Game.newGame();
        Game.toLevel31();
        Game.walkTo(260);
        Game.await("the message", () -> Game.active(3) != null);
        // Presses the left soft key until neither a script nor a dialog remains.
        while (ScriptPlayer.isRunning() || Game.active(3) != null) {
            Game.key(Game.LEFT_SOFT);
        }
        Game.walkTo(100);
        Game.await("a hit", () -> Node.health < 24);
        // Health starts at 24, the maximum HudTest checks, and the first hit must leave 22.
        assertTrue(Node.health == 22);
        // Waits up to a minute, longer than await's 15 seconds, for the dialog; if it never comes,
        // the zero-health assertion fails.
        long end = System.currentTimeMillis() + 60000;
        while (Game.active(3) == null && System.currentTimeMillis() < end) {
            Game.pause(100);
        }
        assertEquals(0, Node.health);
        assertEquals(3584, ((Dialog) Game.active(3)).code);
        Game.key(Game.LEFT_SOFT);
        Game.await("the main menu", () -> Game.menu() != null && Game.menu().menuId == 120);
        assertEquals(0, GameWorld.currentLevel);
        assertNull("the save is wiped", ResourceLoader.loadRecord(110));
        assertEquals("New game", Game.menu().list.getSelectedLabel());
    }
}
