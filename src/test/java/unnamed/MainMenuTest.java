/*
 * Checks the main menu's list. New game, code 30, starts selected, and DOWN reaches Options, whose
 * code is -17. Two UPs wrap to the last entry, code 6, and DOWN wraps back to New game.
 */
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
        Game.await("Options", () -> menu.list.getSelectedCode() == -17);
        Game.key(Game.UP);
        Game.key(Game.UP);
        Game.await("the selection wraps to the last entry", () -> menu.list.getSelectedCode() == 6);
        Game.key(Game.DOWN);
        Game.await("New game", () -> menu.list.getSelectedCode() == 30);
        // Fewer than five rows of font 0 fit in the list's visible height, so the list scrolls and
        // shows arrows.
        assertTrue("fewer rows show than there are entries, so the list scrolls",
                menu.list.visibleHeight < 5 * Graphics.fontHeight(0) && SettingsMenu.showArrows);
        // claimSoftKeys returns true for the main menu.
        assertTrue("the main menu has no Back", menu.claimSoftKeys());
    }
}
