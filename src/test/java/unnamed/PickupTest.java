/*
 * Walks a new game to 240 and checks that coins add to Node.coinBuffer at once. Then, on level 31,
 * it takes the power, presses the left soft key until no message is left and fires. gemCount must
 * rise by three only after every critter of kind 56 is gone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {
    @Test
    public void coinsCountAtOnceAndGemsWhenTheyReachTheCounter() {
        Game.newGame();
        Game.walkTo(240);
        assertTrue("a coin", Node.coinBuffer > 0);
        assertEquals("one counted for each taken", 3 - Game.count(7), Node.coinBuffer);
        Game.toLevel31();
        Game.walkTo(345);
        assertTrue("the power", Node.powerTimer > 0);
        Game.walkTo(260);
        Game.await("the message", () -> Game.active(3) != null);
        while (Game.active(3) != null) {
            Game.key(Game.LEFT_SOFT);
        }
        Game.walkTo(160);
        int gems = Node.gemCount;
        Game.key(Game.FIRE);
        Game.await("the critters are beaten", () -> Game.count(56) == 0);
        // Read as soon as the last critter is beaten: the gems are still flying, so the total
        // still equals the value saved before firing.
        assertEquals("gems fly before they count", gems, Node.gemCount);
        Game.await("three gems arrive", () -> Node.gemCount == gems + 3);
    }
}
