/*
 * Launches to the main menu with music off and expects entry 30 selected and level 0. It then
 * waits until the picture holds more than three colours.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void launcherStartsTheGameToTheMainMenu() {
        GameScreen menu = Game.toMainMenu(false);
        assertEquals(false, GameCanvas.musicOn);
        assertEquals(30, menu.list.getSelectedCode());
        assertEquals(0, GameWorld.currentLevel);
        Game.await("the picture shows the menu", () -> Game.colours() > 3);
    }
}
