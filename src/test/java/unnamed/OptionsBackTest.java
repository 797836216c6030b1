/*
 * Opens the options from the main menu and checks their title. The right soft key then returns to
 * menu 120 with the Options entry, code -17, selected again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsBackTest {
    @Test
    public void backLeavesOptionsForTheMainMenuWithOptionsSelected() {
        Game.toMainMenu(false);
        Game.choose(17);
        Game.await("the options", () -> Game.menu() != null && Game.menu().menuId == 17);
        assertEquals("Options", Game.menu().list.getTitle());
        Game.key(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.menu() != null && Game.menu().menuId == 120);
        // Options is stored as -17, the negative of the code that choose(17) matched.
        Game.await("Options selected", () -> Game.menu().list.getSelectedCode() == -17);
    }
}
