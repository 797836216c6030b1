package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void upAndDownMoveTheSelectionAndWrap() {
        GameScreen menu = Game.toMainMenu(false);
        assertEquals("New game", menu.list.getSelectedLabel());
        Game.key(Game.DOWN);
        assertEquals(-17, menu.list.getSelectedCode());
        Game.key(Game.UP);
        Game.key(Game.UP);
        assertEquals("the selection wraps to the last entry", 6, menu.list.getSelectedCode());
        Game.key(Game.DOWN);
        assertEquals(30, menu.list.getSelectedCode());
        assertTrue("fewer rows show than there are entries, so the list scrolls",
                menu.list.originX < 5 * Graphics.fontHeight(0) && SettingsMenu.showArrows);
        assertTrue("the main menu has no Back", menu.isBlocking());
    }
}
