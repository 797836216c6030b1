package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorTest {
    @Test
    public void aDoorSavesTheLevelAndLeadsToTheMarkerAndBack() {
        Game.newGame();
        Game.toLevel31();
        assertEquals("the coins on the way are taken", 3, Node.coinBuffer);
        assertNotNull("level 30 is saved", ResourceLoader.loadRecord(141));
        assertTrue("at marker 1", Math.abs(GameWorld.playerNode.posX - 300) < 30);
        Game.walkTo(360);
        // a jump carries the hero right into the door; a held right key would walk it on from
        // marker 2 into level 30's own door
        for (int i = 0; i < 30 && GameWorld.currentLevel != 30; i++) {
            Game.hold(Game.UP, 200);
        }
        Game.await("back on level 30", () -> GameWorld.currentLevel == 30);
        Game.endOfTick();
        assertTrue("at marker 2", Math.abs(GameWorld.playerNode.posX - 440) < 30);
        assertEquals("taken coins stay taken", 0, Game.count(7));
        assertEquals(3, Node.coinBuffer);
    }
}
