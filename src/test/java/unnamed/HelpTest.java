/*
 * Opens help from the main menu entry with code 32 and checks its paging. RIGHT moves helpPage
 * from 0 to 1, and two LEFTs wrap past page 0 to the last page. The left soft key closes the
 * panel, back to menu 120 with entry 32 still selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPagesTurnWithLeftAndRightAndOkClosesIt() {
        Game.toMainMenu(false);
        Game.choose(32);
        Game.await("the help", () -> Game.active(3) != null);
        TitledPanel help = (TitledPanel) Game.active(3);
        assertTrue("arrows show there are more pages", help.showArrows);
        assertEquals(0, GameScreen.helpPage);
        Game.key(Game.RIGHT);
        Game.await("the second page", () -> GameScreen.helpPage == 1);
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        // The last page index is the number of lines wrapText makes of string 28, minus one; for
        // example, 4 lines give page 3.
        Game.await("left from the first page goes to the last", () -> GameScreen.helpPage == Util.wrapText(StringTable.get(28)).length - 1);
        Game.key(Game.LEFT_SOFT);
        Game.await("the help closes", () -> Game.active(3) == null);
        assertEquals(120, Game.menu().menuId);
        assertEquals(32, Game.menu().list.getSelectedCode());
    }
}
