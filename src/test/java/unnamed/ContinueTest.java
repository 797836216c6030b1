/*
 * Checks that a game saved from the pause menu resumes from Continue. The test walks into level 31
 * and records the hero's x, the coin buffer and the count of key-19 nodes. It adds one kind-52
 * node, leaves through the pause menu's entry 7 and its question, and picks Continue from the main
 * menu. After level 31 reloads, it compares every recorded value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueResumesTheSavedLevelCountersHeroAndPickups() {
        Game.newGame();
        Game.toLevel31();
        Game.walkTo(345);
        Game.key(Game.RIGHT_SOFT);
        Game.await("the pause menu", () -> Game.menu() != null && Game.menu().menuId == 121);
        int x = GameWorld.playerNode.posX;
        int coins = Node.coinBuffer;
        int powers = Game.count(19);
        // a kind-52 node writes no fields of its own, and the nodes after it must still load
        Node.createObject(52, x, 100, 0);
        Game.choose(7);
        Game.await("the question", () -> Game.active(3) != null);
        Game.key(Game.LEFT_SOFT);
        Game.await("the main menu", () -> Game.menu() != null && Game.menu().menuId == 120);
        assertEquals("Continue", Game.menu().list.getSelectedLabel());
        Game.key(Game.FIRE);
        Game.await("the saved level", () -> GameWorld.currentLevel == 31 && GameWorld.playerNode != null);
        // Level 31 can be current before the tick that places the hero has finished, so waiting
        // for one tick keeps the comparisons from reading a half-built level.
        Game.endOfTick();
        assertEquals(x, GameWorld.playerNode.posX);
        assertEquals(coins, Node.coinBuffer);
        assertEquals("the power stays taken", powers, Game.count(19));
        // Exactly one kind-52 node comes back: the one created before the save.
        assertEquals(1, Game.count(52));
    }
}
