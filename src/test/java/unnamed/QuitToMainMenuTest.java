/*
 * Chooses entry 7 of menu 121 and answers the question it raises twice. The right soft key says
 * No, which keeps menu 121 and level 30. Fire brings the question back, and the left soft key then
 * reaches menu 120, with no player node, record 110 kept and Continue selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class QuitToMainMenuTest {
    @Test
    public void mainMenuAsksAndOnlyYesLeavesTheLevel() {
        Game.newGame();
        Game.key(Game.RIGHT_SOFT);
        Game.choose(7);
        Game.await("the question", () -> Game.active(3) != null);
        Game.key(Game.RIGHT_SOFT);
        Game.await("No closes it", () -> Game.active(3) == null);
        assertEquals(121, Game.menu().menuId);
        assertEquals(30, GameWorld.currentLevel);
        Game.key(Game.FIRE);
        Game.await("the question", () -> Game.active(3) != null);
        Game.key(Game.LEFT_SOFT);
        Game.await("the main menu", () -> Game.menu() != null && Game.menu().menuId == 120);
        assertEquals(null, GameWorld.playerNode);
        assertNotNull(ResourceLoader.loadRecord(110));
        assertEquals("Continue", Game.menu().list.getSelectedLabel());
    }
}
