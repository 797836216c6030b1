/*
 * FIRE on the main menu's first entry starts a new game. The test accepts either the loading
 * screen or level 30 already loaded. It then checks that the hero exists, script 49 runs, the
 * world is active and no menu is shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameGoesThroughTheLoadingScreenIntoLevel30() {
        Game.toMainMenu(false);
        Game.key(Game.FIRE);
        // The level may load between two polls of waitShown, so reaching level 30 also ends this
        // wait.
        Game.await("the loading screen", () -> GameCanvas.waitShown || GameWorld.currentLevel == 30);
        Game.await("the level", () -> GameWorld.currentLevel == 30);
        Game.endOfTick();
        assertNotNull(GameWorld.playerNode);
        assertEquals("the opening conversation runs", 49, ScriptPlayer.scriptId);
        assertTrue(GameWorld.instance.isActive());
        assertEquals(null, Game.menu());
    }
}
